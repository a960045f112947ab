/*
 * Gives an empty body to every DTClientListener callback, so a subclass overrides only the events
 * it cares about.
 */
package com.mathworks.mwswing.desk;

/**
 * A DTClientListener that does nothing, to extend; it also hears resizing.
 */
public class DTClientAdapter implements DTClientListener {
    public void clientActivating(DTClientEvent event) {}
    public void clientActivated(DTClientEvent event) {}
    public void clientDeactivated(DTClientEvent event) {}
    public void clientDocking(DTClientEvent event) {}
    public void clientDocked(DTClientEvent event) {}
    public void clientUndocking(DTClientEvent event) {}
    public void clientUndocked(DTClientEvent event) {}
    public void clientRelocated(DTClientEvent event) {}
    /**
     * This callback is not part of DTClientListener; it stands for event type 9, resized.
     */
    public void clientResized(DTClientEvent event) {}
    public void clientOpened(DTClientEvent event) {}
    public void clientClosing(DTClientEvent event) {}
    public void clientClosed(DTClientEvent event) {}
}
