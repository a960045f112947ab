/*
 * Implements every DTGroupListener callback as empty, plus groupResized, which the interface
 * lacks, so subclasses override only the events they need.
 */
package com.mathworks.mwswing.desk;

/**
 * A DTGroupListener that does nothing, to extend; it also hears resizing.
 */
public class DTGroupAdapter implements DTGroupListener {
    public void groupActivating(DTGroupEvent event) {}
    public void groupActivated(DTGroupEvent event) {}
    public void groupDeactivated(DTGroupEvent event) {}
    public void groupDocking(DTGroupEvent event) {}
    public void groupDocked(DTGroupEvent event) {}
    public void groupUndocking(DTGroupEvent event) {}
    public void groupUndocked(DTGroupEvent event) {}
    public void groupRelocated(DTGroupEvent event) {}
    /**
     * Not declared in DTGroupListener, so it is reached only through a DTGroupAdapter reference or
     * a subclass.
     */
    public void groupResized(DTGroupEvent event) {}
    public void groupOpened(DTGroupEvent event) {}
    public void groupClosing(DTGroupEvent event) {}
    public void groupClosed(DTGroupEvent event) {}
}
