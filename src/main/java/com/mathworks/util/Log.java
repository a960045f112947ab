package com.mathworks.util;

/**
 * Writes diagnostic messages and exceptions to the standard error stream.
 */
public final class Log {

    private Log() {
    }

    public static void logException(Throwable t) {
        t.printStackTrace();
    }

    public static void printLn(String message) {
        System.err.println(message);
    }
}
