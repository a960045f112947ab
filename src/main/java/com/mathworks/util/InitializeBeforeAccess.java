package com.mathworks.util;

/**
 * An object that is filled in, then finished, and read only after it is finished.
 */
public interface InitializeBeforeAccess {

    /** Marks the end of initialization; the object may be read from now on. */
    void initializationFinished();

    /** @throws IllegalStateException once initialization has finished */
    void checkMutable() throws IllegalStateException;

    /** @throws IllegalStateException while initialization has not finished */
    void checkImmutable() throws IllegalStateException;
}
