package com.mathworks.mwswing.desk;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Window of one undocked client. It shows the client's internal frame without its title bar,
 * the client's status bar, and a menu bar merged with the client's own. Removing the client
 * disposes the window.
 */
public class DTSingleClientFrame extends DTFrame implements PropertyChangeListener {

    private DTClient fClient;

    public DTSingleClientFrame(Desktop desktop, String title) {
        super(desktop, title);
        setName("DesktopClientFrame");
    }

    public DTClient getClient() {
        return fClient;
    }

    /** The toolbars are those of the client's internal frame. */
    public DTToolBarContainer getToolBarContainer() {
        return fClient == null ? null : fClient.getInternalFrame().getToolBarContainer();
    }

    public void addClient(DTClient client, DTLocation location) {
        boolean added = fClient != client;
        client.setLocation(place(client, location));
        installMenuBarOf(client, added);
    }

    public void addClientHidden(DTClient client, DTLocation location) {
        boolean added = fClient != client;
        client.setLocationHidden(place(client, location));
        installMenuBarOf(client, added);
    }

    /** The menu bar of a client new to this window is built once the client has its location. */
    private void installMenuBarOf(DTClient client, boolean added) {
        if (added) {
            installMenuBar(client, client.getGroup());
        }
    }

    /**
     * Shows the client in this window at the location, or at its last undocked location when
     * none or a docked one is given. Returns the location used.
     */
    private DTLocation place(DTClient client, DTLocation location) {
        if (location == null || location.isDocked()) {
            location = client.getLastUndockedLocation() != null ? client.getLastUndockedLocation()
                                                                : new DTFloatingLocation(true);
        }
        if (fClient != client) {
            // A client shown before in another window of its own leaves that window.
            DTLocation old = client.getLocation();
            if (old != null && old.getFrame() instanceof DTSingleClientFrame && old.getFrame() != this) {
                old.getFrame().removeClient(client);
            }
            fClient = client;
            setName(client.getName() + "Frame");
            setTitle(client.getTitle());
            setFrameIcon(client.getIcon() != null ? client.getIcon() : client.getSmallIcon());
            DTInternalFrame internalFrame = client.getInternalFrame();
            internalFrame.setTitleBarVisible(false);
            internalFrame.setBorderVisible(false);
            setCenter(internalFrame);
            setStatusBar(client.getStatusBar());
            setStatusBarVisible(client.wasStatusBarVisible());
            client.addPropertyListener(this);
        }
        location.setFrame(this);
        location.setContainer(null);
        applyLocation(location);
        return location;
    }

    public void removeClient(DTClient client) {
        if (client != fClient) {
            return;
        }
        saveState();
        client.removePropertyListener(this);
        client.getInternalFrame().setBorderVisible(true);
        client.getInternalFrame().setTitleBarVisible(true);
        setCenter(null);
        setStatusBar(null);
        fLocation = null;
        client.setLocation(null);
        fClient = null;
        dispose();
    }

    public void saveState() {
        if (fClient != null && hasStatusBar()) {
            fClient.saveStatusBarVisible(isStatusBarVisible());
        }
    }

    protected void attemptClose() {
        if (fClient != null) {
            fClient.attemptClose();
        }
    }

    protected void frameActivated() {
        if (fClient != null && !fClient.isSelected()) {
            fClient.setSelected(true, false);
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        String name = e.getPropertyName();
        if (DTProperty.TITLE.toString().equals(name)) {
            setTitle(fClient.getTitle());
        } else if (DTProperty.ICON.toString().equals(name)) {
            setFrameIcon(fClient.getIcon());
        } else if (DTProperty.STATUS_BAR.toString().equals(name)) {
            setStatusBar(fClient.getStatusBar());
        } else if (DTProperty.MENU_BAR.toString().equals(name)) {
            installMenuBar(fClient, fClient.getGroup());
        }
    }
}
