package com.mathworks.mwswing.desk;

import java.util.EventListener;

/**
 * Hears the events of a group (DTGroupAdapter also hears resizing).
 */
public interface DTGroupListener extends EventListener {
    void groupActivating(DTGroupEvent event);

    void groupActivated(DTGroupEvent event);

    void groupDeactivated(DTGroupEvent event);

    void groupDocking(DTGroupEvent event);

    void groupDocked(DTGroupEvent event);

    void groupUndocking(DTGroupEvent event);

    void groupUndocked(DTGroupEvent event);

    void groupRelocated(DTGroupEvent event);

    void groupOpened(DTGroupEvent event);

    /**
     * A listener may veto or defer the close through the group provider's VETO_CLOSE and
     * DEFER_CLOSE properties; a deferred answer goes later through the event's data.
     */
    void groupClosing(DTGroupEvent event);

    void groupClosed(DTGroupEvent event);
}
