package com.mathworks.mwswing.desk;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;

import javax.swing.JToolBar;

/**
 * Internal frame of a client: holds the client's component and its toolbars. A group frame that
 * shows a document's toolbars borrows them while the document is docked in the group.
 */
class DTClientFrame extends DTInternalFrame {

    private DTClient fClient;
    private Component fComponent;
    private boolean fToolBarsLent;

    DTClientFrame(DTClient client) {
        fClient = client;
        setName(client.getName() + "ClientFrame");
        updateClientComponent();
        client.addPropertyListener(this);
    }

    DTClient getClient() {
        return fClient;
    }

    DTOccupant getOccupant() {
        return fClient;
    }

    /**
     * Shows the client's current component, and the toolbars that come with it.
     */
    void updateClientComponent() {
        Component component = fClient.getComponent();
        if (component != fComponent) {
            replaceChild(fComponent, component);
        }
        installToolBars();
    }

    /** Hands the toolbars to a group frame, which shows them instead. */
    void borrowToolBars() {
        fToolBarsLent = true;
        fToolBarContainer.removeAllToolBars();
    }

    void returnToolBars() {
        fToolBarsLent = false;
        installToolBars();
    }

    private void installToolBars() {
        if (fToolBarsLent) {
            return;
        }
        fToolBarContainer.removeAllToolBars();
        JToolBar[] toolBars = fClient.getToolBars();
        String[] keys = fClient.getToolBarKeys();
        String[] labels = fClient.getToolBarLabels();
        for (int i = 0; toolBars != null && i < toolBars.length; i++) {
            fToolBarContainer.addToolBar(toolBars[i], keys[i], labels[i]);
        }
        fAppliedToolBarState = null;
        applyToolBarState();
        fToolBarContainer.setOfferToggles(fClient.offerToolBarToggles());
        revalidate();
    }

    /** Lent toolbars take the state in the group frame that shows them. */
    void applyToolBarState() {
        if (!fToolBarsLent) {
            super.applyToolBarState();
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        if (e.getSource() != fClient) {
            return;
        }
        String name = e.getPropertyName();
        if (fTitleBar != null && (DTProperty.TITLE.toString().equals(name)
                || DTClientProperty.SHORT_TITLE.toString().equals(name))) {
            fTitleBar.setTitle(fClient.getTitle());
            fTitleBar.setShortTitle(fClient.getShortTitle());
        } else if (fTitleBar != null && (DTProperty.ICON.toString().equals(name)
                || DTProperty.SMALL_ICON.toString().equals(name))) {
            fTitleBar.setIcon(fClient.getSmallIcon());
        } else if (DTClientProperty.TOOL_BAR.toString().equals(name)) {
            installToolBars();
        } else if (DTClientProperty.OFFER_TOOLBAR_TOGGLES.toString().equals(name)) {
            fToolBarContainer.setOfferToggles(fClient.offerToolBarToggles());
        }
    }

    /* DTContainer methods: the frame holds its client only. */

    public void add(DTOccupant occupant, DTLocation location) {
    }

    /**
     * Lets go of the client's component and toolbars, as the client is flushed.
     */
    public void remove(DTOccupant occupant) {
        if (occupant == fClient) {
            replaceChild(fComponent, null);
            fToolBarContainer.removeAllToolBars();
            fClient.removePropertyListener(this);
        }
    }

    public DTSelectable getNext(DTSelectable selectable, boolean unfurled) {
        return null;
    }

    public DTSelectable getPrevious(DTSelectable selectable, boolean unfurled) {
        return null;
    }

    public void replaceChild(Component oldChild, Component newChild) {
        if (oldChild != fComponent) {
            return;
        }
        if (fComponent != null) {
            fContentPane.remove(fComponent);
        }
        fComponent = newChild;
        if (newChild != null) {
            fContentPane.add(newChild, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    public void toFront(DTOccupant occupant, DTContainer.Scope scope) {
    }
}
