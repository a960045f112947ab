package com.mathworks.mwswing;

import com.mathworks.util.Log;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A repaint manager that logs Swing components being changed off the event thread. A repaint()
 * called directly, which is thread-safe, is not reported.
 */
public class CheckThreadViolationRepaintManager extends RepaintManager
{
    private final boolean fCheckInvisible;

    /**
     * @param checkInvisible <code>true</code> to check components that are not showing too
     */
    public CheckThreadViolationRepaintManager(boolean checkInvisible)
    {
        fCheckInvisible = checkInvisible;
    }

    @Override
    public synchronized void addInvalidComponent(JComponent component)
    {
        checkThread(component);
        super.addInvalidComponent(component);
    }

    @Override
    public void addDirtyRegion(JComponent component, int x, int y, int w, int h)
    {
        checkThread(component);
        super.addDirtyRegion(component, x, y, w, h);
    }

    private void checkThread(JComponent component)
    {
        if (SwingUtilities.isEventDispatchThread() || !(fCheckInvisible || component.isShowing())) {
            return;
        }
        Exception violation = new IllegalStateException("Swing component used off the event thread: "
                                                        + component.getClass().getName());
        // A repaint() called by application code is allowed; one called by Swing itself, as in
        // setText, shows a change of state off the event thread.
        boolean repaint = false;
        boolean fromSwing = false;
        for (StackTraceElement element : violation.getStackTrace()) {
            if (repaint && element.getClassName().startsWith("javax.swing.")) {
                fromSwing = true;
            }
            if ("repaint".equals(element.getMethodName())) {
                repaint = true;
                fromSwing = false;
            }
        }
        if (!repaint || fromSwing) {
            Log.logException(violation);
        }
    }
}
