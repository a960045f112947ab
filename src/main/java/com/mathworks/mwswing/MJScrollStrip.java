package com.mathworks.mwswing;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;

import com.jidesoft.swing.SimpleScrollPane;

/**
 * A strip that shows a view along one axis and scrolls it when it is too long: a JIDE
 * <code>SimpleScrollPane</code>, whose arrow buttons at the ends take the place of a scroll bar.
 * The view scrolls while one is pressed, or, with scroll on mouse over, while the mouse is on it.
 */
public class MJScrollStrip extends SimpleScrollPane
{
    /**
     * @param axis <code>BoxLayout.X_AXIS</code> or <code>BoxLayout.Y_AXIS</code>
     */
    public MJScrollStrip(int axis, Component view)
    {
        super(view, axis == BoxLayout.X_AXIS ? VERTICAL_SCROLLBAR_NEVER : VERTICAL_SCROLLBAR_AS_NEEDED,
              axis == BoxLayout.X_AXIS ? HORIZONTAL_SCROLLBAR_AS_NEEDED : HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Sets whether the view scrolls while the mouse is over an arrow button, without a press.
     */
    public void setScrollOnMouseOver(boolean scroll)
    {
        setScrollOnRollover(scroll);
    }

    /**
     * Scrolls the least needed to show the component, which lies within the view.
     */
    public void ensureVisible(Component component)
    {
        getViewport().scrollRectToVisible(
                SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), getViewport()));
    }
}
