package com.mathworks.mwswing.desk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * Borders of the desktop's toolbar area.
 */
public final class DTBorderFactory {

    private DTBorderFactory() {
    }

    /** Border of a toolbar container: an etched line below the rows of toolbars. */
    public static Border createToolBarContainerBorder() {
        return BorderFactory.createCompoundBorder(new AbstractBorder() {
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                paintLine(g, x, y + height - 2, width);
            }

            public Insets getBorderInsets(Component c, Insets insets) {
                insets.set(0, 0, 2, 0);
                return insets;
            }
        }, BorderFactory.createEmptyBorder(1, 0, 1, 0));
    }

    /** Border of a toolbar in a container; see BasicToolBarBorder. */
    public static Border createToolBarBorder() {
        return new BasicToolBarBorder();
    }

    /** Paints an etched horizontal line. */
    private static void paintLine(Graphics g, int x, int y, int width) {
        g.setColor(color("controlShadow", Color.GRAY));
        g.drawLine(x, y, x + width - 1, y);
        g.setColor(color("controlLtHighlight", Color.WHITE));
        g.drawLine(x, y + 1, x + width - 1, y + 1);
    }

    private static Color color(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    /**
     * Border of a toolbar: an etched separator line at the top when the toolbar wants one (it is
     * not in the first row), and a grip at the left edge, x from 2 to 7, when it wants one (it
     * can be dragged). The wishes are client properties of the toolbar.
     */
    public static class BasicToolBarBorder extends AbstractBorder {
        private static final String SEPARATOR_KEY = "DTWantSeparator";
        private static final String GRIP_KEY = "DTWantGrip";

        public static void setWantSeparator(JComponent c, boolean want) {
            setWish(c, SEPARATOR_KEY, want);
        }

        public static void setWantGrip(JComponent c, boolean want) {
            setWish(c, GRIP_KEY, want);
        }

        public static boolean wantGrip(Component c) {
            return c instanceof JComponent && Boolean.TRUE.equals(((JComponent) c).getClientProperty(GRIP_KEY));
        }

        static boolean wantSeparator(Component c) {
            return c instanceof JComponent && Boolean.TRUE.equals(((JComponent) c).getClientProperty(SEPARATOR_KEY));
        }

        private static void setWish(JComponent c, String key, boolean want) {
            if (want != Boolean.TRUE.equals(c.getClientProperty(key))) {
                c.putClientProperty(key, want);
                c.revalidate();
                c.repaint();
            }
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (wantSeparator(c)) {
                paintLine(g, x, y, width);
            }
            if (wantGrip(c)) {
                int top = y + (wantSeparator(c) ? 2 : 0) + 3;
                for (int gy = top; gy < y + height - 3; gy += 3) {
                    for (int gx = x + 2; gx < x + 7; gx += 3) {
                        g.setColor(color("controlLtHighlight", Color.WHITE));
                        g.fillRect(gx, gy, 1, 1);
                        g.setColor(color("controlShadow", Color.GRAY));
                        g.fillRect(gx + 1, gy + 1, 1, 1);
                    }
                }
            }
        }

        public Insets getBorderInsets(Component c, Insets insets) {
            insets.set(wantSeparator(c) ? 3 : 1, wantGrip(c) ? 9 : 2, 1, 2);
            return insets;
        }
    }
}
