/*
 * Shows one client's internal frame, stripped of its title bar and border, in a dialog owned by a
 * DTFrame. The constructor picks an undocked location and clears its frame and container. It then
 * places the window, keeps the location's frame bounds in step with every move and resize, and
 * registers with a multiple-client owner. Only after that is the location handed to the client.
 * dispose undoes these steps once, and asks the client to close when the user closes the window.
 */
package com.mathworks.mwswing.desk;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Window that keeps an undocked singleton above its owner frame. The client's location has no
 * frame; disposing the window takes the client out of it.
 */
class DTOnTopWindow extends JDialog {

    private DTClient fClient;
    private DTFrame fOwner;
    private DTLocation fLocation;
    private boolean fIsDisposed;

    DTOnTopWindow(Desktop desktop, DTFrame owner, DTClient client, DTLocation location) {
        super(owner);
        fClient = client;
        fOwner = owner;
        setName(client.getName() + "OnTopWindow");
        setTitle(client.getTitle());
        // Closing the window does not hide or dispose it; windowClosing leaves the decision to the
        // client's attemptClose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                fClient.attemptClose();
            }

            public void windowActivated(WindowEvent e) {
                // Activating the window reselects the client, but only while it still has a
                // location and is not already selected.
                if (fClient.getLocation() != null && !fClient.isSelected()) {
                    fClient.setSelected(true, false);
                }
            }
        });
        DTInternalFrame internalFrame = client.getInternalFrame();
        internalFrame.setTitleBarVisible(false);
        internalFrame.setBorderVisible(false);
        getContentPane().add(internalFrame, BorderLayout.CENTER);

        // A null or docked location cannot hold this window. It is replaced by the client's last
        // undocked location, or else by a new floating one.
        if (location == null || location.isDocked()) {
            location = client.getLastUndockedLocation() != null ? client.getLastUndockedLocation()
                                                                : new DTFloatingLocation(true);
        }
        location.setFrame(null);
        location.setContainer(null);
        fLocation = location;
        DTFrame.placeWindow(this, location, desktop);
        // Records the bounds that placeWindow chose, since the component listener below fires only
        // on later moves and resizes.
        location.setFrameBounds(getBounds());
        addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                fLocation.setFrameBounds(getBounds());
            }

            public void componentResized(ComponentEvent e) {
                fLocation.setFrameBounds(getBounds());
            }
        });
        if (owner instanceof DTMultipleClientFrame) {
            ((DTMultipleClientFrame) owner).addOnTopWindow(this);
        }
        client.setLocation(location);
    }

    DTClient getClient() {
        return fClient;
    }

    public void dispose() {
        // The flag makes the cleanup run only once even if dispose is called again. super.dispose
        // still runs every time.
        if (!fIsDisposed) {
            fIsDisposed = true;
            if (fOwner instanceof DTMultipleClientFrame) {
                ((DTMultipleClientFrame) fOwner).removeOnTopWindow(this);
            }
            getContentPane().removeAll();
            if (fClient.hasInternalFrame()) {
                fClient.getInternalFrame().setBorderVisible(true);
                fClient.getInternalFrame().setTitleBarVisible(true);
            }
            // The location is cleared only if the client still has the one this window gave it, so
            // a location set elsewhere since then is kept.
            if (fClient.getLocation() == fLocation) {
                fClient.setLocation(null);
            }
        }
        super.dispose();
    }
}
