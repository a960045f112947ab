package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Asserts that item changes of a showing component happen on the event thread.
 */
public class ItemSafetyListener implements ItemListener
{
    private final Component fComponent;

    public ItemSafetyListener(Component component)
    {
        fComponent = component;
    }

    public void itemStateChanged(ItemEvent event)
    {
        if (fComponent.isShowing()) {
            MJUtilities.assertIsEventThread();
        }
    }
}
