package com.mathworks.mwswing.desk;

import java.beans.PropertyChangeListener;

/**
 * Implemented by a client component that supplies its DTClientProperty values itself; other
 * JComponents supply them as client properties keyed by the DTProperty. Changes are reported as
 * PropertyChangeEvents named by the property's toString.
 */
public interface DTClientPropertyProvider {
    Object getClientProperty(DTProperty property);

    void putClientProperty(DTProperty property, Object value);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
