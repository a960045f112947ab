package com.mathworks.mwswing.desk;

import java.util.EventListener;

/**
 * Hears the events of a client (DTClientAdapter also hears resizing).
 */
public interface DTClientListener extends EventListener {
    void clientActivating(DTClientEvent event);

    void clientActivated(DTClientEvent event);

    void clientDeactivated(DTClientEvent event);

    void clientDocking(DTClientEvent event);

    void clientDocked(DTClientEvent event);

    void clientUndocking(DTClientEvent event);

    void clientUndocked(DTClientEvent event);

    void clientRelocated(DTClientEvent event);

    void clientOpened(DTClientEvent event);

    /**
     * A listener may veto or defer the close through the client's VETO_CLOSE and DEFER_CLOSE
     * properties; a deferred answer goes later through the event's data.
     */
    void clientClosing(DTClientEvent event);

    void clientClosed(DTClientEvent event);
}
