package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Shows the wait cursor over a whole window, over its children too. The window's glass pane
 * is shown with the cursor and takes the mouse while the wait lasts; a window without a glass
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
        boolean iIsGlassPane;
    }

    private GlobalCursor()
    {
    }

    /**
     * Shows the wait cursor over the window of the component (or over the window it is).
     */
    public static void setWait(Component component)
    {
        Component target = getTarget(component);
        Wait wait = sWaits.get(target);
        if (wait == null) {
            wait = new Wait();
            wait.iCursor = target.isCursorSet() ? target.getCursor() : null;
            wait.iWasVisible = target.isVisible();
            wait.iIsGlassPane = target != getWindow(component);
            sWaits.put(target, wait);
            target.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (wait.iIsGlassPane) {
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
        if (wait.iIsGlassPane) {
            target.removeMouseListener(sMouseBlocker);
            target.setVisible(wait.iWasVisible);
        }
    }

    /**
     * @return the glass pane of the component's window, or else {@link #getWindow}
     */
    private static Component getTarget(Component component)
    {
        Component window = getWindow(component);
        Component glass = (window instanceof RootPaneContainer)
                ? ((RootPaneContainer) window).getGlassPane() : null;
        return (glass != null) ? glass : window;
    }

    /**
     * @return the component if it is a window or a root pane container, else its window (the
     *         component itself when it has none)
     */
    private static Component getWindow(Component component)
    {
        if (component instanceof Window || component instanceof RootPaneContainer) {
            return component;
        }
        Window window = SwingUtilities.getWindowAncestor(component);
        return (window != null) ? window : component;
    }
}
