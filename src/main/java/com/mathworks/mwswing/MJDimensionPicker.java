package com.mathworks.mwswing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;

/**
 * Picks a grid size (columns x rows) by moving the mouse over a grid of cells and clicking.
 * It is shown as a popup of its own ({@link #show}) or as an item of a menu. The cells that a
 * given number of items (the occupancy) would fill are marked within the picked size. With auto
 * grow, the grid gets a column or row more when the mouse reaches its last one.
 */
public class MJDimensionPicker extends JComponent
{
    private static final int CELL = 16;
    private static final int GAP = 2;
    private static final int INITIAL_SIZE = 4;
    private static final int MAX_SIZE = 10;

    private int fColumns = INITIAL_SIZE;
    private int fRows = INITIAL_SIZE;
    private int fOccupancy;
    private boolean fAutoGrow;
    private Dimension fSelection = new Dimension(0, 0);
    private JMenu fInvokingMenu;
    private JPopupMenu fPopup;

    public MJDimensionPicker()
    {
        setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
        MouseAdapter mouse = new MouseAdapter() {
            public void mouseMoved(MouseEvent e)
            {
                track(e);
            }

            public void mouseDragged(MouseEvent e)
            {
                track(e);
            }

            public void mouseExited(MouseEvent e)
            {
                select(0, 0);
            }

            public void mouseReleased(MouseEvent e)
            {
                track(e);
                if (fSelection.width > 0) {
                    pick();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** Sets the number of items the picked grid is for; the cells they fill are marked. */
    public void setOccupancy(int occupancy)
    {
        fOccupancy = occupancy;
        repaint();
    }

    public void setAutoGrowEnabled(boolean enabled)
    {
        fAutoGrow = enabled;
    }

    /**
     * Sets the menu the picker is an item of (null when it is not in one); the menus close when
     * a size is picked.
     */
    public void setInvokingMenu(JMenu menu)
    {
        fInvokingMenu = menu;
    }

    /** @return the last size picked or pointed at: width columns, height rows */
    public Dimension getSelectedSize()
    {
        return new Dimension(fSelection);
    }

    public void addActionListener(ActionListener listener)
    {
        listenerList.add(ActionListener.class, listener);
    }

    /**
     * Shows the picker in a popup menu at the point of the invoker.
     */
    public void show(Component invoker, int x, int y)
    {
        fPopup = new JPopupMenu();
        fPopup.add(this);
        fPopup.show(invoker, x, y);
    }

    @Override
    public Dimension getPreferredSize()
    {
        Insets insets = getInsets();
        return new Dimension(insets.left + insets.right + fColumns * (CELL + GAP) - GAP,
                             insets.top + insets.bottom + fRows * (CELL + GAP) + getLabelHeight());
    }

    private int getLabelHeight()
    {
        return getFontMetrics(getLabelFont()).getHeight() + GAP;
    }

    private Font getLabelFont()
    {
        return (getFont() != null) ? getFont() : UIManager.getFont("MenuItem.font");
    }

    private void track(MouseEvent e)
    {
        Insets insets = getInsets();
        int column = Math.min((e.getX() - insets.left) / (CELL + GAP) + 1, fColumns);
        int row = Math.min((e.getY() - insets.top) / (CELL + GAP) + 1, fRows);
        boolean inside = e.getX() >= insets.left && e.getY() >= insets.top;
        int columns = Math.min(MAX_SIZE, Math.max(fColumns, column + 1));
        int rows = Math.min(MAX_SIZE, Math.max(fRows, row + 1));
        if (inside && fAutoGrow && (columns != fColumns || rows != fRows)) {
            fColumns = columns;
            fRows = rows;
            revalidate();
            JPopupMenu popup = (fInvokingMenu != null) ? fInvokingMenu.getPopupMenu() : fPopup;
            if (popup != null && popup.isVisible()) {
                popup.pack();
            }
        }
        select(inside ? column : 0, inside ? row : 0);
    }

    private void select(int columns, int rows)
    {
        if (columns != fSelection.width || rows != fSelection.height) {
            fSelection = new Dimension(columns, rows);
            repaint();
        }
    }

    /** Closes the popup or the menus and tells the listeners. */
    private void pick()
    {
        if (fInvokingMenu != null) {
            MenuSelectionManager.defaultManager().clearSelectedPath();
        } else if (fPopup != null) {
            fPopup.setVisible(false);
        }
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                            fSelection.width + "x" + fSelection.height);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Insets insets = getInsets();
        Color selected = UIManager.getColor("MenuItem.selectionBackground");
        Color filled = UIManager.getColor("MenuItem.selectionForeground");
        int marked = fOccupancy;
        for (int row = 0; row < fRows; row++) {
            for (int column = 0; column < fColumns; column++) {
                int x = insets.left + column * (CELL + GAP);
                int y = insets.top + row * (CELL + GAP);
                boolean inSelection = column < fSelection.width && row < fSelection.height;
                g.setColor(inSelection ? selected : Color.WHITE);
                g.fillRect(x, y, CELL, CELL);
                g.setColor(Color.GRAY);
                g.drawRect(x, y, CELL - 1, CELL - 1);
                if (inSelection && marked-- > 0) {
                    g.setColor(filled);
                    g.fillRect(x + 4, y + 4, CELL - 8, CELL - 8);
                }
            }
        }
        String text = (fSelection.width > 0) ? fSelection.width + " x " + fSelection.height : "";
        g.setFont(getLabelFont());
        g.setColor(UIManager.getColor("MenuItem.foreground"));
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(text, insets.left, insets.top + fRows * (CELL + GAP) + metrics.getAscent());
    }
}
