package com.mathworks.mwswing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.event.MenuListener;

/**
 * The menu class to use in place of <code>JMenu</code>.
 */
public class MJMenu extends JMenu
{
    public MJMenu()
    {
        super();
    }

    public MJMenu(String text)
    {
        super(text);
    }

    public MJMenu(Action action)
    {
        super(action);
    }

    /**
     * Lets go of what the menu's items hold on to (submenus are disposed in turn) and removes the
     * menu listeners. The items stay in the menu, and the menu keeps its own action.
     */
    public void dispose()
    {
        for (Component item : getMenuComponents()) {
            if (item instanceof MJMenu) {
                ((MJMenu) item).dispose();
            } else if (item instanceof AbstractButton) {
                MJUtilities.dispose((AbstractButton) item);
            }
        }
        for (MenuListener listener : getMenuListeners()) {
            removeMenuListener(listener);
        }
    }
}
