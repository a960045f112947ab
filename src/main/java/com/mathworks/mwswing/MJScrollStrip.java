package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A strip that shows a view along one axis and scrolls it when it is too long. Arrow buttons
 * at both ends appear only then; the view scrolls while one is pressed, or, with scroll on mouse
 * over, while the mouse is on it.
 */
public class MJScrollStrip extends JComponent
{
    private static final int ARROW_SIZE = 14;
    private static final int STEP = 6;

    private final boolean fHorizontal;
    private final JViewport fViewport = new JViewport();
    private final JButton fBackButton;
    private final JButton fForwardButton;
    private final Timer fTimer;
    private boolean fScrollOnMouseOver;
    private int fDirection;

    /**
     * @param axis <code>BoxLayout.X_AXIS</code> or <code>BoxLayout.Y_AXIS</code>
     */
    public MJScrollStrip(int axis, Component view)
    {
        fHorizontal = axis == BoxLayout.X_AXIS;
        fViewport.setOpaque(false);
        fViewport.setView(view);
        fBackButton = createArrow(fHorizontal ? SwingConstants.WEST : SwingConstants.NORTH, -1);
        fForwardButton = createArrow(fHorizontal ? SwingConstants.EAST : SwingConstants.SOUTH, 1);
        add(fBackButton);
        add(fViewport);
        add(fForwardButton);
        fTimer = new Timer(30, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                scrollTo(getPosition() + fDirection * STEP);
            }
        });
    }

    private JButton createArrow(int direction, final int sign)
    {
        final JButton button = new BasicArrowButton(direction);
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        button.setVisible(false);
        button.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                ButtonModel model = button.getModel();
                if (model.isEnabled() && (model.isPressed() || (fScrollOnMouseOver && model.isRollover()))) {
                    fDirection = sign;
                    fTimer.start();
                } else if (fDirection == sign) {
                    fTimer.stop();
                    fDirection = 0;
                }
            }
        });
        return button;
    }

    /**
     * Sets whether the view scrolls while the mouse is over an arrow button, without a press.
     */
    public void setScrollOnMouseOver(boolean scroll)
    {
        fScrollOnMouseOver = scroll;
    }

    /**
     * Scrolls the least needed to show the component, which lies within the view.
     */
    public void ensureVisible(Component component)
    {
        Rectangle r = SwingUtilities.convertRectangle(component.getParent(), component.getBounds(),
                                                      fViewport.getView());
        int start = fHorizontal ? r.x : r.y;
        int end = start + (fHorizontal ? r.width : r.height);
        int position = getPosition();
        if (start < position) {
            scrollTo(start);
        } else if (end > position + getExtent()) {
            scrollTo(end - getExtent());
        }
    }

    /** The view's preferred size and the insets; the arrow buttons are not counted. */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension size = fViewport.getView().getPreferredSize();
        Insets insets = getInsets();
        return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
    }

    @Override
    public void doLayout()
    {
        Insets in = getInsets();
        int width = getWidth() - in.left - in.right;
        int height = getHeight() - in.top - in.bottom;
        Dimension view = fViewport.getView().getPreferredSize();
        boolean overflow = fHorizontal ? view.width > width : view.height > height;
        int arrow = overflow ? ARROW_SIZE : 0;
        fBackButton.setVisible(overflow);
        fForwardButton.setVisible(overflow);
        if (fHorizontal) {
            fBackButton.setBounds(in.left, in.top, arrow, height);
            fViewport.setBounds(in.left + arrow, in.top, width - 2 * arrow, height);
            fForwardButton.setBounds(in.left + width - arrow, in.top, arrow, height);
        } else {
            fBackButton.setBounds(in.left, in.top, width, arrow);
            fViewport.setBounds(in.left, in.top + arrow, width, height - 2 * arrow);
            fForwardButton.setBounds(in.left, in.top + height - arrow, width, arrow);
        }
        fViewport.doLayout();
        scrollTo(overflow ? getPosition() : 0);
    }

    private int getPosition()
    {
        Point p = fViewport.getViewPosition();
        return fHorizontal ? p.x : p.y;
    }

    private int getExtent()
    {
        Dimension d = fViewport.getExtentSize();
        return fHorizontal ? d.width : d.height;
    }

    /** Moves the view to the position, kept within range, and updates the arrow buttons. */
    private void scrollTo(int position)
    {
        Dimension view = fViewport.getViewSize();
        int max = Math.max(0, (fHorizontal ? view.width : view.height) - getExtent());
        position = Math.max(0, Math.min(position, max));
        fViewport.setViewPosition(fHorizontal ? new Point(position, 0) : new Point(0, position));
        fBackButton.setEnabled(position > 0);
        fForwardButton.setEnabled(position < max);
    }
}
