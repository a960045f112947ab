package com.mathworks.mwswing.desk;

/**
 * Marks a registered closer that closing the desktop leaves open.
 */
public interface DTShutdownExcludedCloser extends DTWindowCloser {
}
