package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/** Runs code on the event thread and finds components in showing windows, for the GUI tests. */
public final class SwingTestSupport
{
    public interface Task
    {
        void run() throws Exception;
    }

    private SwingTestSupport()
    {
    }

    public static void onEdt(Task task) throws Exception
    {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Waits up to 10 s for a showing component of the type, other than <code>not</code>. */
    public static <T> T waitFor(Class<T> type, Object not) throws Exception
    {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                T found = find(w, type, not);
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no showing " + type.getSimpleName());
    }

    private static <T> T find(Component c, Class<T> type, Object not)
    {
        if (type.isInstance(c) && c != not && c.isShowing()) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, not);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hides and disposes every window, such as dialogs a failed test left open. */
    public static void disposeWindows() throws Exception
    {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    public static KeyEvent press(Component c, int code, int modifiers)
    {
        return new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED);
    }
}
