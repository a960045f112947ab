/*
 * Tracks one flag that goes from false to true once, refusing writes after it flips and reads
 * before.
 */
package com.mathworks.util;

/**
 * Keeps the finished flag of an {@link InitializeBeforeAccess} object.
 */
public class InitializationHelper implements InitializeBeforeAccess {

    /**
     * Starts false, and no code here sets it back, so a finished object stays finished.
     */
    private boolean fFinished;

    public void initializationFinished() {
        fFinished = true;
    }

    public void checkMutable() throws IllegalStateException {
        if (fFinished) {
            throw new IllegalStateException("The object can no longer be changed: its initialization has finished");
        }
    }

    public void checkImmutable() throws IllegalStateException {
        if (!fFinished) {
            throw new IllegalStateException("The object cannot be read before its initialization has finished");
        }
    }
}
