package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.RootPaneContainer;

/**
 * Shows the wait cursor over a whole window, over its children too. The window's glass pane
 * is shown with the cursor and takes the mouse while the wait lasts; a component without a glass
 * pane gets the cursor itself. Calls nest: the wait ends with the clear that matches the first
 * setWait.
 */
public final class GlobalCursor
{
    private static final Map<Component, Wait> sWaits = new WeakHashMap<Component, Wait>();

    private static final MouseAdapter sMouseBlocker = new MouseAdapter() {
    };

    /** What a wait replaced on the component that shows the cursor. */
    private static class Wait
    {
        int iCount;
        Cursor iCursor;
        boolean iWasVisible;
    }

    private GlobalCursor()
    {
    }

    /**
     * Shows the wait cursor over the window (a root pane container such as a JFrame).
     */
    public static void setWait(Component component)
    {
        Component target = getTarget(component);
        Wait wait = sWaits.get(target);
        if (wait == null) {
            wait = new Wait();
            wait.iCursor = target.isCursorSet() ? target.getCursor() : null;
            wait.iWasVisible = target.isVisible();
            sWaits.put(target, wait);
            target.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (target != component) {
                target.addMouseListener(sMouseBlocker);
                target.setVisible(true);
            }
        }
        wait.iCount++;
    }

    /**
     * Ends a wait begun by {@link #setWait} for the same window; what the cursor was is put back
     * when the first wait ends.
     */
    public static void clear(Component component)
    {
        Component target = getTarget(component);
        Wait wait = sWaits.get(target);
        if (wait == null || --wait.iCount > 0) {
            return;
        }
        sWaits.remove(target);
        target.setCursor(wait.iCursor);
        if (target != component) {
            target.removeMouseListener(sMouseBlocker);
            target.setVisible(wait.iWasVisible);
        }
    }

    /**
     * @return the glass pane of the root pane container, or else the component itself
     */
    private static Component getTarget(Component component)
    {
        Component glass = (component instanceof RootPaneContainer)
                ? ((RootPaneContainer) component).getGlassPane() : null;
        return (glass != null) ? glass : component;
    }
}
