package com.mathworks.mwswing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * The menu item class to use in place of <code>JMenuItem</code>.
 */
public class MJMenuItem extends JMenuItem
{
    public MJMenuItem(String text)
    {
        super(text);
    }

    public MJMenuItem(Action action)
    {
        super(action);
    }
}
