package com.mathworks.mwswing;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Asserts that property changes of a showing component happen on the event thread.
 */
public class PropertySafetyListener implements PropertyChangeListener
{
    private final Component fComponent;

    public PropertySafetyListener(Component component)
    {
        fComponent = component;
    }

    public void propertyChange(PropertyChangeEvent event)
    {
        if (fComponent.isShowing()) {
            MJUtilities.assertIsEventThread();
        }
    }
}
