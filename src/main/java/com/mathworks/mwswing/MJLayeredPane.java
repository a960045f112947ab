package com.mathworks.mwswing;

import javax.swing.JLayeredPane;

/**
 * The layered pane class to use in place of <code>JLayeredPane</code>.
 */
public class MJLayeredPane extends JLayeredPane
{
}
