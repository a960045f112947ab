package com.mathworks.mwswing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * The button class to use in place of <code>JButton</code>.
 */
public class MJButton extends JButton
{
    public MJButton(Action action)
    {
        super(action);
    }
}
