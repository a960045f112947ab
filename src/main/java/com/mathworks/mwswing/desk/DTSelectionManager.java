package com.mathworks.mwswing.desk;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the selection of a desktop's clients: at most one client is selected, each selection
 * gets the next selection order, and (while enabled and not locked) a client is selected when
 * the keyboard focus moves into it.
 */
public class DTSelectionManager implements PropertyChangeListener {

    private final Desktop fDesktop;
    private final List<DTClient> fClients = new ArrayList<DTClient>();
    private DTClient fSelected;
    private int fLastOrder;
    private int fLockCount;
    private boolean fEnabled;
    private Component fHiddenFocusOwner;

    /** Selects the client that holds the new permanent focus owner. */
    private final PropertyChangeListener fFocusListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (followsFocus(e) && e.getNewValue() instanceof Component) {
                DTClient client = findClient((Component) e.getNewValue());
                if (client != null && !client.isSelected() && client.getLocation() != null) {
                    client.setSelected(true, false);
                }
            }
        }
    };

    public DTSelectionManager(Desktop desktop) {
        fDesktop = desktop;
    }

    /**
     * Whether a permanent focus change may select: enabled, not locked, and not the move AWT makes
     * on its own when the focus owner is hidden (a document leaving a maximized pane, before the
     * newly selected one takes the focus). Reads the losing owner from the event, so every focus
     * listener may call it.
     */
    boolean followsFocus(PropertyChangeEvent e) {
        if (e.getOldValue() instanceof Component) {
            Component old = (Component) e.getOldValue();
            fHiddenFocusOwner = old.isShowing() ? null : old;
        }
        return fEnabled && fLockCount == 0 && (fHiddenFocusOwner == null || fHiddenFocusOwner.isShowing());
    }

    /**
     * Switches selection tracking on or off. While off, focus changes select no client and
     * selections take no selection order.
     */
    public void setEnabled(boolean enabled) {
        if (enabled == fEnabled) {
            return;
        }
        fEnabled = enabled;
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        if (enabled) {
            kfm.addPropertyChangeListener("permanentFocusOwner", fFocusListener);
        } else {
            kfm.removePropertyChangeListener("permanentFocusOwner", fFocusListener);
        }
    }

    /** Locks the selection: focus changes select no client until a matching unlock. Locks nest. */
    public void lock() {
        fLockCount++;
    }

    public void unlock() {
        if (fLockCount > 0) {
            fLockCount--;
        }
    }

    public void add(DTClient client) {
        if (!fClients.contains(client)) {
            fClients.add(client);
            client.addPropertyListener(this);
            fLastOrder = Math.max(fLastOrder, client.getSelectionOrder());
            if (client.isSelected()) {
                fSelected = client;
            }
        }
    }

    public void remove(DTClient client) {
        if (fClients.remove(client)) {
            client.removePropertyListener(this);
        }
        if (fSelected == client) {
            fSelected = null;
        }
    }

    /** Returns the order to give the next selected occupant; every call returns a higher one. */
    public int getNextSelectionOrder() {
        return ++fLastOrder;
    }

    public DTClient getSelectedClient() {
        return fSelected;
    }

    /** Deselects the selected client, if any. */
    public void clearSelection() {
        DTClient selected = fSelected;
        fSelected = null;
        if (selected != null && selected.isSelected()) {
            selected.setSelected(false);
        }
    }

    /** Returns the client with the highest selection order, or null if none was ever selected. */
    public DTClient getMostRecentlySelected() {
        DTClient recent = null;
        int order = 0;
        for (DTClient client: fClients) {
            if (client.getSelectionOrder() > order) {
                order = client.getSelectionOrder();
                recent = client;
            }
        }
        return recent;
    }

    /**
     * Renumbers the selection orders of the clients 1, 2, 3... keeping their relative order.
     * Clients never selected (order 0 or less) keep their order.
     */
    public void normalizeSelectionOrder(List<DTClient> clients) {
        List<DTClient> selected = new ArrayList<DTClient>();
        synchronized (clients) {
            for (DTClient client: clients) {
                if (client.getSelectionOrder() > 0) {
                    selected.add(client);
                }
            }
        }
        selected.sort(Comparator.comparingInt(DTClient::getSelectionOrder));
        for (int i = 0; i < selected.size(); i++) {
            selected.get(i).setSelectionOrder(i + 1);
        }
    }

    /**
     * Tracks the "Occupant Selected" property of the clients: a newly selected client deselects
     * the previous one and, while enabled, takes the next selection order.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (!DTOccupant.SELECTED_PROPERTY.equals(e.getPropertyName()) || !(e.getSource() instanceof DTClient)) {
            return;
        }
        DTClient client = (DTClient) e.getSource();
        if (Boolean.TRUE.equals(e.getNewValue())) {
            DTClient previous = fSelected;
            fSelected = client;
            if (fEnabled) {
                client.setSelectionOrder(getNextSelectionOrder());
            }
            if (previous != null && previous != client && previous.isSelected()) {
                previous.setSelected(false);
            }
        } else if (fSelected == client) {
            fSelected = null;
        }
    }

    private DTClient findClient(Component c) {
        for (; c != null; c = c.getParent()) {
            DTClient client = fDesktop.fComponentToClientMap.get(c);
            if (client != null) {
                return client;
            }
        }
        return null;
    }

    /** Orders occupants by selection order, the most recently selected first. */
    public static class OrderComparator implements Comparator<DTOccupant> {
        public int compare(DTOccupant a, DTOccupant b) {
            return Integer.compare(b.getSelectionOrder(), a.getSelectionOrder());
        }
    }
}
