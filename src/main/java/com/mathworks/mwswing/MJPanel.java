package com.mathworks.mwswing;

import javax.swing.JPanel;

/**
 * The panel class to use in place of <code>JPanel</code>.
 */
public class MJPanel extends JPanel
{
}
