package com.mathworks.mwswing.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Makes borders that show when the keyboard focus is inside a component.
 */
public final class FocusBorderFactory
{
    private static final Border sBorder = new FocusBorder();

    private FocusBorderFactory()
    {
    }

    /**
     * @return a border that draws a focus rectangle while the component or one of its descendants
     *         has the focus, and leaves the same space blank otherwise; the component is to be
     *         repainted when the focus comes or goes
     */
    public static Border create()
    {
        return sBorder;
    }

    private static class FocusBorder extends AbstractBorder
    {
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (owner != null && SwingUtilities.isDescendingFrom(owner, c)) {
                Color color = UIManager.getColor("Focus.color");
                g.setColor((color != null) ? color : UIManager.getColor("textHighlight"));
                g.drawRect(x, y, width - 1, height - 1);
            }
        }

        public Insets getBorderInsets(Component c, Insets insets)
        {
            insets.set(2, 2, 2, 2);
            return insets;
        }
    }
}
