package com.mathworks.util;

/**
 * Process-wide defaults and event helpers.
 */
public final class FactoryUtils {

    private FactoryUtils() {
    }

    /**
     * @return the folder that file and folder choosers start in: the working directory
     */
    public static String getDirectorySeed() {
        return System.getProperty("user.dir");
    }

    /**
     * Called by a thread that waits for work queued on the event thread.
     * @return true when the waiting thread should stop waiting (it has been interrupted)
     */
    public static boolean processPendingEvents() {
        return Thread.currentThread().isInterrupted();
    }
}
