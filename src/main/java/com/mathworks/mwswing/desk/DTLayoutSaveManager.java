package com.mathworks.mwswing.desk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Saves the desktop's layout to its default file shortly after the layout changes (a client or
 * group opens, closes, docks, undocks, moves or is resized, or the main frame moves or is
 * resized), when the desktop's layout save policy is UPON_CHANGE. A burst of changes gives one
 * save.
 */
public class DTLayoutSaveManager {

    /** Delay, in milliseconds, between the last change and the save */
    static final int SAVE_DELAY = 1000;

    private final Desktop fDesktop;
    private boolean fSaveEnabled;
    private DTLocation fMainFrameLocation;
    private final Timer fTimer;

    private final ClientListener fClientListener = new ClientListener();
    private final GroupListener fGroupListener = new GroupListener();
    /** Held here because locations keep their listeners weakly */
    private final DTLocation.Listener fLocationListener = new DTLocation.Listener() {
        public void locationChanged(DTLocation location, DTLocation.ChangeType change) {
            layoutChanged();
        }
    };

    public DTLayoutSaveManager(Desktop desktop) {
        fDesktop = desktop;
        fTimer = new Timer(SAVE_DELAY, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        fTimer.setRepeats(false);
    }

    /** Switches saving on or off; switching it off drops a pending save. */
    public void setSaveEnabled(boolean enabled) {
        fSaveEnabled = enabled;
        if (!enabled) {
            fTimer.stop();
        }
    }

    /** Sets the location the main frame keeps up to date as it moves and is resized. */
    public void setMainFrameLocation(DTLocation location) {
        if (fMainFrameLocation != null) {
            fMainFrameLocation.removeChangeListener(fLocationListener);
        }
        fMainFrameLocation = location;
        if (location != null) {
            location.addChangeListener(fLocationListener);
        }
    }

    public void addClient(DTClient client) {
        client.addClientListener(fClientListener);
    }

    public void removeClient(DTClient client) {
        client.removeClientListener(fClientListener);
    }

    public void addGroup(DTGroup group) {
        group.addListener(fGroupListener);
    }

    public void removeGroup(DTGroup group) {
        group.removeListener(fGroupListener);
    }

    private void layoutChanged() {
        if (fSaveEnabled && fDesktop.getLayoutSavePolicy() == Desktop.LayoutSavePolicy.UPON_CHANGE) {
            fTimer.restart();
        }
    }

    /**
     * Saves unless saving was switched off, the policy changed, or the desktop is closing or has
     * no main frame though it can have one. A restore or clear in progress postpones the save.
     */
    private void save() {
        if (!fSaveEnabled || fDesktop.getLayoutSavePolicy() != Desktop.LayoutSavePolicy.UPON_CHANGE ||
            fDesktop.isClosing() || (!fDesktop.hasMainFrame() && fDesktop.canHaveMainFrame())) {
            return;
        }
        if (fDesktop.isRestoringLayout() || fDesktop.isClearingLayout()) {
            fTimer.restart();
        } else {
            fDesktop.saveLayout(null);
        }
    }

    private class ClientListener extends DTClientAdapter {
        public void clientDocked(DTClientEvent e) { layoutChanged(); }
        public void clientUndocked(DTClientEvent e) { layoutChanged(); }
        public void clientRelocated(DTClientEvent e) { layoutChanged(); }
        public void clientResized(DTClientEvent e) { layoutChanged(); }
        public void clientOpened(DTClientEvent e) { layoutChanged(); }
        public void clientClosed(DTClientEvent e) { layoutChanged(); }
    }

    private class GroupListener extends DTGroupAdapter {
        public void groupDocked(DTGroupEvent e) { layoutChanged(); }
        public void groupUndocked(DTGroupEvent e) { layoutChanged(); }
        public void groupRelocated(DTGroupEvent e) { layoutChanged(); }
        public void groupResized(DTGroupEvent e) { layoutChanged(); }
        public void groupOpened(DTGroupEvent e) { layoutChanged(); }
        public void groupClosed(DTGroupEvent e) { layoutChanged(); }
    }
}
