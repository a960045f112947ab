package com.mathworks.mwswing.desk;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Menu bar of a desktop frame: the Desktop and Window menus, merged with the menu bar of the
 * frame's client or group. A menu of that bar tagged DTMenuMergeTag.DESKTOP marks where the
 * Desktop menu goes; one tagged WINDOW is merged into the Window menu. Without tags both go last.
 */
public class DTMenuBar extends JMenuBar {

    private DTDesktopMenu fDesktopMenu;
    private DTWindowMenu fWindowMenu;
    private JMenuBar fSource;
    private Component[] fSourceMenus;

    public DTMenuBar(Desktop desktop, DTFrame frame, DTClient client, DTGroup group) {
        setName("DesktopMenuBar");
        fDesktopMenu = new DTDesktopMenu(desktop, frame, client, group);
        fWindowMenu = new DTWindowMenu(desktop, frame);
        fSource = getMergeSource(client, group);
        boolean desktopAdded = false;
        boolean windowAdded = false;
        if (fSource != null) {
            fSourceMenus = fSource.getComponents();
            for (Component c : fSourceMenus) {
                if (!(c instanceof JMenu)) {
                    continue;
                }
                JMenu menu = (JMenu) c;
                Object tag = menu.getClientProperty("MenuMergeTagKey");
                if (tag == DTMenuMergeTag.DESKTOP && !desktopAdded) {
                    add(fDesktopMenu);
                    desktopAdded = true;
                } else if (tag == DTMenuMergeTag.WINDOW && !windowAdded) {
                    fWindowMenu.merge(menu);
                    add(fWindowMenu);
                    windowAdded = true;
                } else {
                    add(menu);
                }
            }
        }
        if (!desktopAdded) {
            add(fDesktopMenu, windowAdded ? getComponentIndex(fWindowMenu) : getMenuCount());
        }
        if (!windowAdded) {
            add(fWindowMenu);
        }
    }

    /**
     * The menu bar to merge: the client's when it allows merging, else its group's.
     */
    static JMenuBar getMergeSource(DTClient client, DTGroup group) {
        if (client != null) {
            if (client.getMenuBar() != null) {
                return client.isMenuMergeEnabled() ? client.getMenuBar() : null;
            }
            group = client.getGroup();
        }
        return group == null ? null : group.getMenuBar();
    }

    JMenuBar getMergeSource() {
        return fSource;
    }

    void setClient(DTClient client) {
        fDesktopMenu.setClient(client);
    }

    void setDocumentContainer(DTDocumentContainer container) {
        fDesktopMenu.setDocumentContainer(container);
        fWindowMenu.setDocumentContainer(container);
    }

    void mainFrameCreated() {
        fDesktopMenu.mainFrameCreated();
    }

    void mainFrameDestroyed() {
        fDesktopMenu.mainFrameDestroyed();
    }

    /**
     * Disposes the desktop menus and gives the borrowed menus back to their menu bar, in order.
     */
    void dispose() {
        removeAll();
        fDesktopMenu.dispose();
        fWindowMenu.dispose();
        if (fSource != null) {
            fSource.removeAll();
            for (Component c : fSourceMenus) {
                fSource.add(c);
            }
            fSource.revalidate();
        }
    }
}
