package com.mathworks.mwswing;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;

/**
 * Runs code on the event dispatch thread and waits for it.
 */
public final class SynchronousInvokeUtility
{
    private SynchronousInvokeUtility()
    {
    }

    /**
     * Runs the adapter on the event dispatch thread and returns only after it has run (at once
     * when called on that thread). An interrupt does not end the wait; it is kept for the caller.
     * A runtime exception or error thrown by the runnable is thrown again here.
     */
    public static void queueSynchronousEvent(SynchronousEventAdapter adapter)
    {
        if (EventQueue.isDispatchThread()) {
            adapter.run();
            return;
        }
        Object lock = new Object();
        InvocationEvent event = new InvocationEvent(Toolkit.getDefaultToolkit(), adapter, lock, true);
        boolean interrupted = false;
        synchronized (lock) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
            while (!event.isDispatched()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        Throwable thrown = event.getThrowable();
        if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        } else if (thrown instanceof Error) {
            throw (Error) thrown;
        }
    }

    /**
     * The unit of work queued by {@link SynchronousInvokeUtility#queueSynchronousEvent}.
     */
    public static class SynchronousEventAdapter implements Runnable
    {
        private final Runnable fRunnable;

        public SynchronousEventAdapter(Runnable runnable)
        {
            fRunnable = runnable;
        }

        public void run()
        {
            fRunnable.run();
        }
    }
}
