package com.mathworks.mwswing;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The scroll pane class to use in place of <code>JScrollPane</code>.
 */
public class MJScrollPane extends JScrollPane
{
    public MJScrollPane(Component view)
    {
        super(view);
    }
}
