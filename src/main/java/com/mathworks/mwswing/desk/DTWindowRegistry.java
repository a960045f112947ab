package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJMenuItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * The application's window model, shared by all desktops: the registered desktops and the
 * windows (activators) that can be listed in a Window menu, activated and closed.
 */
public class DTWindowRegistry {

    private static final DTWindowRegistry sInstance = new DTWindowRegistry();

    /** Client property of a menu holding the components populate added to it */
    private static final String ITEMS_KEY = "DTWindowRegistryItems";

    private final List<Desktop> fDesktops = new ArrayList<Desktop>();
    private final Map<DTWindowActivator, ActivationAction> fActions = new LinkedHashMap<DTWindowActivator, ActivationAction>();

    private DTWindowRegistry() {
    }

    public static DTWindowRegistry getInstance() {
        return sInstance;
    }

    public synchronized void addDesktop(Desktop desktop) {
        if (!fDesktops.contains(desktop)) {
            fDesktops.add(desktop);
        }
    }

    public synchronized void removeDesktop(Desktop desktop) {
        fDesktops.remove(desktop);
    }

    /** Registers a window; it is visible (listed) until setVisible says otherwise. */
    public synchronized void addActivator(DTWindowActivator activator) {
        if (!fActions.containsKey(activator)) {
            fActions.put(activator, new ActivationAction(activator));
        }
    }

    public synchronized void removeActivator(DTWindowActivator activator) {
        fActions.remove(activator);
    }

    public synchronized void setVisible(DTWindowActivator activator, boolean visible) {
        ActivationAction action = fActions.get(activator);
        if (action != null) {
            action.fVisible = visible;
        }
    }

    /** Updates the listed name of a window after its title changed. */
    public synchronized void nameChange(DTWindowActivator activator) {
        ActivationAction action = fActions.get(activator);
        if (action != null) {
            action.updateName();
        }
    }

    public synchronized boolean hasAnyVisible() {
        for (ActivationAction action: fActions.values()) {
            if (action.fVisible) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new, modifiable list of the registered windows that are closers, listed or not.
     */
    public synchronized List<DTWindowCloser> getClosers() {
        List<DTWindowCloser> closers = new ArrayList<DTWindowCloser>();
        for (DTWindowActivator activator: fActions.keySet()) {
            if (activator instanceof DTWindowCloser) {
                closers.add((DTWindowCloser) activator);
            }
        }
        return closers;
    }

    /** Closes, without asking, every registered closer not excluded from shutdown. */
    public void closeAll() {
        for (DTWindowCloser closer: getClosers()) {
            if (!(closer instanceof DTShutdownExcludedCloser)) {
                closer.close();
            }
        }
    }

    /** Returns a transaction that asks, then closes, every listed (visible) window that is a closer. */
    public synchronized DTCloseTransaction getCloseAllListedTransaction() {
        List<DTWindowCloser> closers = new ArrayList<DTWindowCloser>();
        for (ActivationAction action: fActions.values()) {
            if (action.fVisible && action.fActivator instanceof DTWindowCloser) {
                closers.add((DTWindowCloser) action.fActivator);
            }
        }
        return new DTCloseTransaction(closers);
    }

    /**
     * Appends to the menu, after a separator, an item for each other registered desktop and each
     * listed window, grouped by group name with a separator between groups. Items added by an
     * earlier call are removed first.
     */
    public void populate(JMenu menu) {
        depopulate(menu);
        Desktop own = menu instanceof DTWindowMenu ? ((DTWindowMenu) menu).fDesktop : null;
        List<DTWindowActivator> listed = new ArrayList<DTWindowActivator>();
        synchronized (this) {
            for (Desktop desktop: fDesktops) {
                if (desktop != own) {
                    listed.add(desktop);
                }
            }
            for (ActivationAction action: fActions.values()) {
                if (action.fVisible) {
                    listed.add(action.fActivator);
                }
            }
        }
        // Group by group name, groups in order of first appearance.
        Map<String, List<DTWindowActivator>> groups = new LinkedHashMap<String, List<DTWindowActivator>>();
        for (DTWindowActivator activator: listed) {
            groups.computeIfAbsent(String.valueOf(activator.getGroupName()), k -> new ArrayList<DTWindowActivator>()).add(activator);
        }
        List<Component> added = new ArrayList<Component>();
        for (List<DTWindowActivator> group: groups.values()) {
            JSeparator separator = new JPopupMenu.Separator();
            menu.add(separator);
            added.add(separator);
            for (DTWindowActivator activator: group) {
                JMenuItem item = new MJMenuItem(getAction(activator));
                menu.add(item);
                added.add(item);
            }
        }
        menu.putClientProperty(ITEMS_KEY, added);
    }

    /** Removes from the menu the items the last populate added. */
    public void depopulate(JMenu menu) {
        Object added = menu.getClientProperty(ITEMS_KEY);
        if (added instanceof List) {
            for (Object c: (List<?>) added) {
                menu.remove((Component) c);
                if (c instanceof JMenuItem) {
                    ((JMenuItem) c).setAction(null);
                }
            }
            menu.putClientProperty(ITEMS_KEY, null);
        }
    }

    private synchronized ActivationAction getAction(DTWindowActivator activator) {
        ActivationAction action = fActions.get(activator);
        return action != null ? action : new ActivationAction(activator);
    }

    /** Brings its window to the front; named by the window's short title. */
    public static class ActivationAction extends MJAbstractAction {
        private final DTWindowActivator fActivator;
        private boolean fVisible = true;

        ActivationAction(DTWindowActivator activator) {
            fActivator = activator;
            updateName();
        }

        void updateName() {
            setName(fActivator.getShortTitle(), false);
        }

        public void actionPerformed(ActionEvent e) {
            fActivator.activate();
        }
    }
}
