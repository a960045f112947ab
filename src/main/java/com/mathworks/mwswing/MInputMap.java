package com.mathworks.mwswing;

import javax.swing.InputMap;

/**
 * The input map class to use in place of <code>InputMap</code>.
 */
public class MInputMap extends InputMap
{
}
