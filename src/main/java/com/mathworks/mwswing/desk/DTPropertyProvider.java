package com.mathworks.mwswing.desk;

import java.beans.PropertyChangeListener;

/**
 * The occupants' uniform view of their properties. Changes are reported as PropertyChangeEvents
 * named by the property's toString.
 */
interface DTPropertyProvider {
    /**
     * @return the value set, or null if none (the caller then takes the default)
     */
    Object getProperty(DTProperty property);

    void putProperty(DTProperty property, Object value);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
