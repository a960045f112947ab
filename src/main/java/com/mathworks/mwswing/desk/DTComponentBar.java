package com.mathworks.mwswing.desk;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A bar that lines its components up in a row or column, in a layout order of its own that the
 * user can change by dragging a component along the bar. The layout order can differ from the
 * container order.
 */
public class DTComponentBar extends JPanel
{
    /**
     * Told when a component has moved to another place in the layout order.
     */
    public interface LayoutListener
    {
        void componentMoved(DTComponentBar componentBar, Component component, int sourceIndex, int targetIndex);
    }

    private final int fOrientation;
    private final List<Component> fLayoutOrder = new ArrayList<Component>();
    private final List<LayoutListener> fListeners = new ArrayList<LayoutListener>();
    private final Dragger fDragger = new Dragger();

    /** @param orientation SwingConstants.HORIZONTAL or VERTICAL */
    public DTComponentBar(int orientation)
    {
        fOrientation = orientation;
        setLayout(new BarLayout());
    }

    public void addLayoutListener(LayoutListener listener)
    {
        fListeners.add(listener);
    }

    /** @return the components in layout order */
    public Iterator<Component> iterator()
    {
        return new ArrayList<Component>(fLayoutOrder).iterator();
    }

    /** Adds a component at a place in the layout order. */
    public void addToLayout(Component component, int layoutIndex)
    {
        add(component);
        fLayoutOrder.remove(component);
        fLayoutOrder.add(Math.max(0, Math.min(layoutIndex, fLayoutOrder.size())), component);
        revalidate();
    }

    public Component getComponentAtLayoutIndex(int layoutIndex)
    {
        return fLayoutOrder.get(layoutIndex);
    }

    /** @return the place of the component in the layout order, or -1 */
    public int layoutIndexOf(Component component)
    {
        return fLayoutOrder.indexOf(component);
    }

    /** Moves a component from one place in the layout order to another, and tells the listeners. */
    public void moveComponent(int sourceIndex, int targetIndex)
    {
        if (sourceIndex == targetIndex) {
            return;
        }
        Component component = fLayoutOrder.remove(sourceIndex);
        fLayoutOrder.add(targetIndex, component);
        revalidate();
        repaint();
        for (LayoutListener listener : new ArrayList<LayoutListener>(fListeners)) {
            listener.componentMoved(this, component, sourceIndex, targetIndex);
        }
    }

    @Override
    protected void addImpl(Component component, Object constraints, int index)
    {
        super.addImpl(component, constraints, index);
        if (!fLayoutOrder.contains(component)) {
            fLayoutOrder.add(component);
        }
        component.addMouseListener(fDragger);
        component.addMouseMotionListener(fDragger);
    }

    @Override
    public void remove(int index)
    {
        Component component = getComponent(index);
        fLayoutOrder.remove(component);
        component.removeMouseListener(fDragger);
        component.removeMouseMotionListener(fDragger);
        super.remove(index);
    }

    @Override
    public void removeAll()
    {
        while (getComponentCount() > 0) {
            remove(getComponentCount() - 1);
        }
    }

    /** Lays the components out along the bar in layout order, at their preferred sizes. */
    private class BarLayout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            Insets insets = getInsets();
            int along = 0;
            int across = 0;
            for (Component c : fLayoutOrder) {
                Dimension d = c.getPreferredSize();
                along += fOrientation == SwingConstants.HORIZONTAL ? d.width : d.height;
                across = Math.max(across, fOrientation == SwingConstants.HORIZONTAL ? d.height : d.width);
            }
            return fOrientation == SwingConstants.HORIZONTAL
                ? new Dimension(along + insets.left + insets.right, across + insets.top + insets.bottom)
                : new Dimension(across + insets.left + insets.right, along + insets.top + insets.bottom);
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return preferredLayoutSize(parent);
        }

        public void layoutContainer(Container parent)
        {
            Insets insets = getInsets();
            int pos = fOrientation == SwingConstants.HORIZONTAL ? insets.left : insets.top;
            for (Component c : fLayoutOrder) {
                Dimension d = c.getPreferredSize();
                if (fOrientation == SwingConstants.HORIZONTAL) {
                    c.setBounds(pos, insets.top, d.width, getHeight() - insets.top - insets.bottom);
                    pos += d.width;
                } else {
                    c.setBounds(insets.left, pos, getWidth() - insets.left - insets.right, d.height);
                    pos += d.height;
                }
            }
        }
    }

    /**
     * Moves a dragged component to the place of another once the pointer passes that one's middle.
     */
    private class Dragger extends MouseInputAdapter
    {
        public void mouseDragged(MouseEvent e)
        {
            int source = fLayoutOrder.indexOf(e.getComponent());
            if (!SwingUtilities.isLeftMouseButton(e) || source == -1) {
                return;
            }
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), DTComponentBar.this);
            boolean horizontal = fOrientation == SwingConstants.HORIZONTAL;
            int pos = horizontal ? p.x : p.y;
            int target = source;
            for (int i = 0; i < fLayoutOrder.size(); i++) {
                Component c = fLayoutOrder.get(i);
                int middle = horizontal ? c.getX() + c.getWidth() / 2 : c.getY() + c.getHeight() / 2;
                if (i > source && pos >= middle || i < source && pos < middle && target == source) {
                    target = i;
                }
            }
            if (target != source) {
                moveComponent(source, target);
                validate();
            }
        }
    }
}
