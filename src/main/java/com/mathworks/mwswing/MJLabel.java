/*
 * A JLabel subclass whose constructors pass text, icon and horizontal alignment straight to
 * JLabel's matching constructors, adding no state or behaviour of its own.
 */
package com.mathworks.mwswing;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The label class to use in place of <code>JLabel</code>.
 */
public class MJLabel extends JLabel
{
    public MJLabel(String text)
    {
        super(text);
    }

    public MJLabel(String text, int horizontalAlignment)
    {
        super(text, horizontalAlignment);
    }

    public MJLabel(String text, Icon icon, int horizontalAlignment)
    {
        super(text, icon, horizontalAlignment);
    }

    public MJLabel(Icon icon)
    {
        super(icon);
    }
}
