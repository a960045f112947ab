/*
 * While enabled, a toolkit-wide listener sees every mouse wheel event. When the deepest component
 * under the pointer in the event's window is unrelated to the event's source, the listener
 * consumes the event and dispatches a copy to that component, with the point converted to its
 * coordinates.
 */
package com.mathworks.mwswing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

/**
 * Sends mouse wheel events to the component under the mouse pointer rather than to the component
 * they were delivered to (on Windows the wheel can go to the focused component).
 */
public final class MouseWheelRedirector
{
    /**
     * Non-null exactly while the listener is installed, so it serves as both the enabled flag and
     * the handle for removal.
     */
    private static AWTEventListener sListener = null;

    private MouseWheelRedirector()
    {
    }

    public static synchronized void setEnabled(boolean enabled)
    {
        // Enabling or disabling twice returns here, so the listener is never added twice.
        if (enabled == (sListener != null)) {
            return;
        }
        if (enabled) {
            sListener = new AWTEventListener()
            {
                public void eventDispatched(AWTEvent event)
                {
                    // The cast holds because the listener is registered with only the wheel event
                    // mask.
                    redirect((MouseWheelEvent) event);
                }
            };
            Toolkit.getDefaultToolkit().addAWTEventListener(sListener, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        } else {
            Toolkit.getDefaultToolkit().removeAWTEventListener(sListener);
            sListener = null;
        }
    }

    private static void redirect(MouseWheelEvent event)
    {
        Component source = event.getComponent();
        Window window = source instanceof Window ? (Window) source : SwingUtilities.getWindowAncestor(source);
        if (event.isConsumed() || window == null) {
            return;
        }
        Point p = SwingUtilities.convertPoint(source, event.getPoint(), window);
        Component target = SwingUtilities.getDeepestComponentAt(window, p.x, p.y);
        // Skipped when the target is the source, lies inside it, or contains it. The copy
        // dispatched below has the target as its source, so it stops here rather than being
        // redirected again.
        if (target == null || SwingUtilities.isDescendingFrom(target, source)
                || SwingUtilities.isDescendingFrom(source, target)) {
            return;
        }
        event.consume();
        // Window point (300,200) with the target at (250,150) in the window gives (50,50).
        p = SwingUtilities.convertPoint(window, p, target);
        target.dispatchEvent(new MouseWheelEvent(target, event.getID(), event.getWhen(), event.getModifiersEx(),
                p.x, p.y, event.getXOnScreen(), event.getYOnScreen(), event.getClickCount(), event.isPopupTrigger(),
                event.getScrollType(), event.getScrollAmount(), event.getWheelRotation(), event.getPreciseWheelRotation()));
    }
}
