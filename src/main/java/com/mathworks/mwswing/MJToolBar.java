package com.mathworks.mwswing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The tool bar class to use in place of <code>JToolBar</code>. A tool bar is armed while the
 * window part it belongs to is selected.
 */
public class MJToolBar extends JToolBar
{
    private boolean fArmed;

    /**
     * Adds a toggle button for the action, made as <code>JToolBar.add(Action)</code> makes its
     * buttons: the action's text is hidden when it has an icon. It does not take the focus.
     * @return the new button, an {@link MJToggleButton}
     */
    public JToggleButton addToggle(Action action)
    {
        MJToggleButton button = new MJToggleButton(action);
        button.setHideActionText(action.getValue(Action.SMALL_ICON) != null
                                 || action.getValue(Action.LARGE_ICON_KEY) != null);
        button.setFocusTraversable(false);
        add(button);
        return button;
    }

    /**
     * Sets whether the tool bar is armed and fires the "armed" property change when it changes.
     */
    public void setArmed(boolean armed)
    {
        boolean old = fArmed;
        fArmed = armed;
        firePropertyChange("armed", old, armed);
    }

    /**
     * Lets go of what the buttons hold on to, their actions and listeners.
     */
    public void dispose()
    {
        for (Component component : getComponents()) {
            if (component instanceof AbstractButton) {
                MJUtilities.dispose((AbstractButton) component);
            }
        }
    }
}
