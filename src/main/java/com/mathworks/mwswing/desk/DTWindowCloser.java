package com.mathworks.mwswing.desk;

/**
 * A window that a DTCloseTransaction asks for approval and then closes.
 */
public interface DTWindowCloser {
    /**
     * @return whether the window may close now
     */
    boolean canClose();

    void close();
}
