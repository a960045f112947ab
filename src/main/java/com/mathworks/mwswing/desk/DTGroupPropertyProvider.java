package com.mathworks.mwswing.desk;

import java.beans.PropertyChangeListener;

/**
 * Supplies the DTGroupProperty values of a group (see DTGroupBase). Changes are reported as
 * PropertyChangeEvents named by the property's toString.
 */
public interface DTGroupPropertyProvider {
    Object getGroupProperty(DTProperty property);

    void putGroupProperty(DTProperty property, Object value);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
