package com.mathworks.mwswing;

import javax.swing.JCheckBox;

/**
 * The check box class to use in place of <code>JCheckBox</code>.
 */
public class MJCheckBox extends JCheckBox
{
}
