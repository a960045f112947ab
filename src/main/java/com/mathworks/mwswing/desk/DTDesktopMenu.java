/*
 * Builds the Desktop menu for one desktop frame and keeps it in step with the desktop's clients,
 * groups and tool bars. The menu is laid out in sections from the top: actions for the current
 * client and its group, then the layout items and separator, then singleton toggles, then group
 * toggles each followed by their indented singleton toggles, then tool bar toggles, and last the
 * status bar, titles and document bar entries. The private index helpers find each section's start
 * by summing the counter fields, so every insert or remove must adjust the matching counter.
 * setClient rebuilds the top section, the notifying-list callbacks insert, remove and move
 * toggles, and menuSelected fills in the tool bar toggles each time the menu is first opened for a
 * client.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.ChildAction;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJCheckBoxMenuItem;
import com.mathworks.mwswing.MJComboBox;
import com.mathworks.mwswing.MJDialog;
import com.mathworks.mwswing.MJMenu;
import com.mathworks.mwswing.MJMenuItem;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJRadioButtonMenuItem;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.util.PlatformInfo;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Listens both to its own menu events and to the desktop's notifying lists. The section counters
 * below must always equal the number of components actually present in each section, or every
 * later index computation will point at the wrong item.
 */
class DTDesktopMenu extends MJMenu implements MenuListener, DTNotifyingList.Listener {

    private Desktop fDesktop;
    private DTFrame fFrame;
    private DTClient fClient;
    private DTGroup fGroup;
    private DTDocumentContainer fDocumentContainer;

    private MJMenu fLayoutMenu;
    private ToolBarMenu fToolBarMenu;
    private MJMenu fDocumentBarMenu;

    private MJMenuItem fStartDesktopItem;
    private JMenuItem fStatusBarToggleItem;
    private JSeparator fStartDesktopSeparator;
    /**
     * Separator that ends the group section; it stays null while absent and getFirstToolBarIndex
     * counts it only when present.
     */
    private Component fGroupSeparator;

    private int fClientItemCount;           // count of items belonging to client
    private int fLayoutItemCount;           // count of layout submenu, save and organize items
    private int fSingletonItemCount;        // count of singleton toggle items 
    private int fGroupItemCount;            // count of group toggle items
    private int fGroupSingletonItemCount;   // count of group singleton toggle items
    private int fToolBarItemCount;          // count of toggle items belonging to tool bar menu
    /**
     * True once menuSelected has added the inline tool bar toggles for the current client;
     * setClient clears it so they are rebuilt on the next open.
     */
    private boolean fToolBarItemsAdded;

    /**
     * Kept so menuSelected can enable it only while at least one user layout exists.
     */
    private Action fOrganizeLayoutsAction;

    /**
     * Main frames get the layout items, ungrouped singletons and all groups; other frames get only
     * the singletons of their own group and, when no main frame exists yet but one can be created,
     * a Start Desktop item.
     */
    public DTDesktopMenu(Desktop desktop, DTFrame frame, DTClient client, DTGroup group) {
        super(desktop.getString("menu.Desktop"));
        setName("DesktopMenu");
        DTMenuMergeTag.DESKTOP.setTag(this);

        fDesktop = desktop;
        fFrame = frame;
        fGroup = group;
        if (frame.isMainFrame()) {
            fLayoutMenu = new LayoutMenu();
            add(fLayoutMenu);
            add(new SaveLayoutAction());
            fOrganizeLayoutsAction = new OrganizeLayoutsAction();
            add(fOrganizeLayoutsAction);
            addSeparator();
            // Matches the three items just added: the layout submenu, Save Layout and Organize
            // Layouts. Their separator is not counted here; getFirstSingletonIndex adds one for
            // it.
            fLayoutItemCount = 3;

            DTNotifyingList singletons = fDesktop.getSingletons();
            singletons.addListener(this);
            if (singletons.size() > 0) {
                for (int i = 0, msize = singletons.size() ; i < msize ; i++) {
                    // Only singletons without a group get a top-level toggle here; grouped
                    // singletons are listed under their group's toggle below.
                    if (((DTClient) singletons.get(i)).getGroup() == null) {
                        add(new ToggleItem((DTClient) singletons.get(i)));
                        fSingletonItemCount++;
                    }
                }
                // The separator is added only when at least one singleton toggle was added;
                // objectAdded inserts it later when the first singleton arrives.
                if (fSingletonItemCount > 0) {
                    addSeparator();
                }
            }

            // Records whether any group toggle is visible, since the separator after the group
            // section is added only in that case.
            boolean foundOne = false;
            DTNotifyingList groups = fDesktop.getNotifyingGroups();
            groups.addListener(this);
            if (groups.size() > 0) {
                for (int i = 0, msize = groups.size() ; i < msize ; i++) {
                    ToggleItem item = new ToggleItem((DTGroup) groups.get(i));
                    add(item);
                    if (item.isVisible()) {
                        foundOne = true;
                    }
                    fGroupItemCount++;
                    for (Object singleton : ((DTGroup) groups.get(i)).getSingletons()) {
                        // Each group's singletons are placed directly after its toggle, indented;
                        // getGroupIndex, objectAdded and objectRemoved all rely on this adjacency.
                        add(new ToggleItem((DTClient) singleton, true));
                        fGroupSingletonItemCount++;
                    }
                }
                if (foundOne) {
                    addSeparator();
                    // The separator is kept by reference so updateGroupSeparator can later remove
                    // it without recomputing its index.
                    fGroupSeparator = getMenuComponent(getMenuComponentCount() - 1);
                }
            }
        } else {
            // In non-main frames the singleton separator sits above the singletons, unlike the
            // main frame where it sits below them.
            if (group != null) {
                DTNotifyingList singletons = group.getSingletons();
                singletons.addListener(this);
                if (singletons.size() > 0) {
                    addSeparator();
                    for (int i = 0, msize = singletons.size() ; i < msize ; i++) {
                        add(new ToggleItem((DTClient) singletons.get(i)));
                        fSingletonItemCount++;
                    }
                }
            }
            // The Start Desktop item exists only while there is no main frame and one can be
            // created; mainFrameCreated removes it and mainFrameDestroyed puts it back.
            if (fDesktop.hasMainFrame() || !fDesktop.canHaveMainFrame()) {
                // nothing
            } else {
                fStartDesktopItem = new MJMenuItem(fDesktop.getString("menuitem.StartDesktop"));
                fStartDesktopItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        fDesktop.initMainFrame(false);
                    }
                });
                add(fStartDesktopItem);
                fStartDesktopSeparator = new JSeparator();
                add(fStartDesktopSeparator);
            }
        }

        // setClient inserts the client-specific items at index 0, so they end up above everything
        // built so far.
        setClient(client);

        // With a customizable tool bar the toggles live in a submenu; otherwise menuSelected adds
        // them inline in this menu.
        if (fFrame.getToolBarContainer() != null && fFrame.getToolBarContainer().isAnyToolBarCustomizable()) {
            fToolBarMenu = new ToolBarMenu();
            add(fToolBarMenu);
        }

        // Starts hidden; menuSelected shows it only while the frame has a status bar that is not
        // visible. It is never added on the Macintosh.
        fStatusBarToggleItem = new MJCheckBoxMenuItem(fFrame.getToggleStatusBarAction());
        fStatusBarToggleItem.setVisible(false);
        if (!PlatformInfo.isMacintosh()) {
            add(fStatusBarToggleItem);
        }
        
        if (fFrame.isMainFrame()) {
            // The cast assumes a main frame is always a DTMultipleClientFrame, as the other casts
            // in this class do.
            add(new MJCheckBoxMenuItem(((DTMultipleClientFrame) fFrame).getToggleTitlesAction()));
        }
        
        addMenuListener(this);
    }

    /**
     * Rebuilds the top section for the given client. Passing the same non-null client does
     * nothing, while null always rebuilds; refreshClient clears fClient to force a rebuild for the
     * same client.
     */
    void setClient(DTClient client) {
        if (client == fClient && fClient != null) {
            return;
        }

        fClient = client;

        /* Remove toggle tool bar items (including any separator) */
        if (fToolBarMenu != null) {
            // The tool bar submenu is emptied so that its next opening rebuilds it for the new
            // client.
            fToolBarMenu.clear();
        } else if (fToolBarItemCount > 0) {
            // The inline toggles must be removed before the client section below, because
            // getFirstToolBarIndex includes the current fClientItemCount. They are removed from
            // last to first so the remaining indices stay valid, and this count includes the
            // separator added by menuSelected in non-main frames.
            int first = getFirstToolBarIndex();
            int i = first + fToolBarItemCount - 1;
            while (fToolBarItemCount > 0) {
                Component item = getMenuComponent(i);
                remove(i);
                if (item instanceof JMenuItem) {
                    Action action = ((JMenuItem) item).getAction();
                    // Toggles made by addToolBarToggles wrap the container's actions in
                    // ChildActions; their parent link is cleared before the item is disposed.
                    if (action instanceof ChildAction) {
                        ((ChildAction) action).setParent(null);
                    }
                    MJUtilities.dispose((AbstractButton) item);
                }
                i -= 1;
                fToolBarItemCount -= 1;
            }
        }
        fToolBarItemsAdded = false;

        /* Remove all items from main chunk. */
        if (fClientItemCount > 0) {
            // The client section always starts at index 0, so index 0 is removed repeatedly; the
            // count includes the trailing separator inserted at the end of this method.
            while (fClientItemCount > 0) {
                Component item = getMenuComponent(0);
                remove(0);
                if (item instanceof JMenuItem) {
                    MJUtilities.dispose((AbstractButton) item);
                }
                fClientItemCount -= 1;
            }
        }

        /* Determine proper group to use for move and resize actions and for
         * undock action in main frames.
         */
        DTGroup group = fGroup;
        // With a client, its own group is used; with no client, the frame is treated as a
        // DTMultipleClientFrame and its selection replaces fGroup when it is a group.
        if (fClient != null) {
            group = fClient.getGroup();
        } else {
            DTSelectable selection = ((DTMultipleClientFrame) fFrame).getSelection();
            if (selection instanceof DTGroup) {
                group = (DTGroup) selection;
            }
        }

        /* Add client move and resize actions */
        if (fClient != null && fFrame instanceof DTMultipleClientFrame && !PlatformInfo.isMacintosh()) {
            // Everything in this method is inserted at index 0, so the last insertion ends up at
            // the top. The final order from the top is: document-container group undock, group
            // minimize, group maximize, dock-all, group dock or undock, group move, group resize,
            // client minimize, client maximize, client dock or undock, client move, client resize,
            // then the separator.
            insert(fClient.getResizeAction(), 0);
            fClientItemCount += 1;
            insert(fClient.getMoveAction(), 0);
            fClientItemCount += 1;
        }
        
        /* Determine whether the group can be docked/undocked in a main frame */
        boolean canUndockGroupInMainFrame = fDesktop.hasMainFrame() && fFrame instanceof DTMultipleClientFrame &&
                                            group != null && group.getLocation() != null &&
                                            group.getTitle() != null &&
                                            (group.getLocation().isDocked() == false ||
                                             group.permitUserUndock());
        
        /* Add client dock/undock action */
        if (fClient != null && fClient.isDockable() && fClient.getLocation() != null &&
            (fClient.getLocation().isDocked() == false || fClient.permitUserUndock()) &&
            ((fClient.isSingleton() == false) || fDesktop.hasMainFrame() || fClient.getGroup() != null)) {
            boolean isDocked = fClient.getLocation().isDocked();
            // When both the client and its group are docked and the group item is also shown, the
            // client's undock action is wrapped in a ChildAction whose ACCELERATOR_KEY is set to
            // ChildAction.NULL_VALUE instead of being inserted directly.
            if (isDocked && canUndockGroupInMainFrame && group.getLocation().isDocked()) {
                ChildAction action = new ChildAction(fClient.getUndockAction());
                action.putValue(Action.ACCELERATOR_KEY, ChildAction.NULL_VALUE);
                insert(action, 0);
            } else {
                insert(isDocked ? fClient.getUndockAction() : fClient.getDockAction(), 0);
            }
            fClientItemCount += 1;
        }
        
        /* Add client minimize/maximize actions */
        if (fClient != null && fFrame instanceof DTMultipleClientFrame && fClient.isSingleton()) {
            if (fClient.permitUserMaximize()) {
                insert(fClient.getMaximizeAction(), 0);
                fClientItemCount += 1;
            }
            if (fClient.permitUserMinimize()) {
                insert(fClient.getMinimizeAction(), 0);
                fClientItemCount += 1;
            }
        }
        /* Add group resize/move actions */
        if (fFrame.isMainFrame()) {
            if (group != null && group.getLocation() != null &&
                !PlatformInfo.isMacintosh()) {
                insert(group.getResizeAction(), 0);
                fClientItemCount += 1;
                insert(group.getMoveAction(), 0);
                fClientItemCount += 1;
            }
        }

        /* Add group dock/undock action */
        if (canUndockGroupInMainFrame) {
            insert(group.getLocation().isDocked() ? group.getUndockAction() : group.getDockAction(), 0);
            fClientItemCount += 1;
        }

        /* Add dock-all action */
        if (fClient != null && fClient.getGroup() != null &&
            fFrame instanceof DTSingleClientFrame) {
            insert(fClient.getGroup().getDockAllAction(), 0);
            fClientItemCount += 1;
        }

        /* Add group maximize/minimize action */
        if (fFrame.isMainFrame()) {
            if (group != null && group.getLocation() != null) {
                if (group.permitUserMaximize()) {
                    insert(group.getMaximizeAction(), 0);
                    fClientItemCount += 1;
                }
                if (group.permitUserMinimize()) {
                    insert(group.getMinimizeAction(), 0);
                    fClientItemCount += 1;
                }
            }
        }

        /* Add group undock action when document container selected in main frame */
        if (fClient == null && fFrame.isMainFrame()) {
            DTSelectable selection = ((DTMultipleClientFrame) fFrame).getSelection();
            if (selection instanceof DTDocumentContainer) {
                DTDocumentContainer container = (DTDocumentContainer) selection;
                if (container.getGroup() != null) {
                    insert(container.getGroup().getUndockAction(), 0);
                    fClientItemCount += 1;
                }
            }
        }

        // Only main frames get a separator after this section. The post-increment inserts it at
        // the old count, directly after the last item, and counts it so the next setClient removes
        // it too.
        if (fClientItemCount > 0 && fFrame.isMainFrame()) {
            insertSeparator(fClientItemCount++);
        }
    }

    /**
     * Clearing fClient defeats the early return in setClient, so the current client's items are
     * rebuilt even if the client is unchanged.
     */
    void refreshClient(DTClient client) {
        fClient = null;
        setClient(client);
    }
    
    /**
     * Removes the Start Desktop entries and rebuilds the client section, since several of its
     * conditions depend on whether a main frame exists.
     */
    void mainFrameCreated() {
        if (fStartDesktopItem != null) {
            remove(fStartDesktopItem);
            remove(fStartDesktopSeparator);
            fStartDesktopItem = null;
            fStartDesktopSeparator = null;
        }
        refreshClient(fClient);
    }

    void mainFrameDestroyed() {
        refreshClient(fClient);
        // Recreated only if it is absent, so repeated calls do not add a second Start Desktop
        // item.
        if (fStartDesktopItem == null) {
            fStartDesktopItem = new MJMenuItem(fDesktop.getString("menuitem.StartDesktop"));
            fStartDesktopItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    fDesktop.initMainFrame(false);
                }
            });
            // Where the constructor puts them, after the singletons: the separator is inserted
            // first and the item then at the same index, so the item ends up directly above it.
            int index = getFirstToolBarIndex();
            insertSeparator(index);
            fStartDesktopSeparator = (JSeparator) getMenuComponent(index);
            insert(fStartDesktopItem, index);
        }
    }

    void setDocumentContainer(DTDocumentContainer container) {
        if (fDocumentContainer == container) {
            return;
        }

        DTDocumentContainer oldContainer = fDocumentContainer;
        fDocumentContainer = container;

        // The document-container group undock item is recognised by its action at index 0. If only
        // the separator is left after removing it (count drops to 1), the separator goes too: a
        // count of 2 becomes 1, the separator is removed and the count is set to 0.
        if (oldContainer != null) {
            if (oldContainer.getGroup() != null && fClient == null &&
                fClientItemCount > 0) {
                Component item = getMenuComponent(0);
                if (item instanceof JMenuItem &&
                    ((JMenuItem) item).getAction() == oldContainer.getGroup().getUndockAction()) {
                    remove(0);
                    if (--fClientItemCount == 1) {
                        remove(0);
                        fClientItemCount = 0;
                    }
                }
            }
        }

        // The document bar submenu is appended at the end while a document container is set and
        // removed when the container becomes null.
        boolean documentFrame = fDocumentContainer != null;
        if (!documentFrame && fDocumentBarMenu != null) {
            remove(fDocumentBarMenu);
            fDocumentBarMenu = null;
        } else if (documentFrame && fDocumentBarMenu == null) {
            fDocumentBarMenu = new DocumentBarMenu();
            add(fDocumentBarMenu);
        }
    }

    /**
     * Unregisters from the same lists the constructor registered with: the desktop's singletons
     * and groups for a main frame, otherwise the group's singletons.
     */
    public void dispose() {
        super.dispose();
        if (fFrame.isMainFrame()) {
            fDesktop.getSingletons().removeListener(this);
            fDesktop.getNotifyingGroups().removeListener(this);
        } else if (fGroup != null) {
            fGroup.getSingletons().removeListener(this);
        }
    }

    private int getFirstSingletonIndex() {
        // For example, 5 client items (four actions plus their separator) and 3 layout items give
        // 5 + 3 + 1 = 9.
        return fClientItemCount    // start with client-specific items
             + fLayoutItemCount + (fLayoutItemCount > 0 ? 1 : 0);   // adds layout items and separator
    }

    /**
     * The menu index of the singleton at that index of the list. The section's separator is below
     * the singletons in the main frame, and above them in other frames, where menuSelected puts
     * one above the tool bar toggles.
     */
    private int getSingletonIndex(int index) {
        // For example, in a non-main frame with no layout items and 2 client items, list index 0
        // maps to menu index 3, just below the separator at 2.
        return getFirstSingletonIndex() + (fFrame.isMainFrame() ? 0 : 1) + index;
    }

    private int getFirstGroupIndex() {
        // For example, with the first singleton at 9 and 2 singleton toggles, the group section
        // starts at 9 + 2 + 1 = 12.
        return getFirstSingletonIndex() + fSingletonItemCount + (fSingletonItemCount > 0 ? 1 : 0);  // adds their singleton items and the separator
    }

    /**
     * Scans from the start of the group section while the components are ToggleItems; group
     * singleton toggles are ToggleItems too, so the scan passes them and stops at the separator or
     * the tool bar toggles. Returns -1 if the group's toggle is not found.
     */
    private int getGroupIndex(DTGroup group) {
        for (int i = getFirstGroupIndex() ; i < getMenuComponentCount() ; i++) {
            Component item = getMenuComponent(i);
            if (!(item instanceof ToggleItem)) {
                break;
            }
            if (((ToggleItem) item).getAction() == group.getToggleAction()) {
                return i;
            }
        }
        return -1;
    }

    private int getFirstToolBarIndex() {
        // In non-main frames this is also where the Start Desktop item and its separator sit.
        return getFirstGroupIndex() + fGroupItemCount + (fGroupSeparator != null ? 1 : 0) + fGroupSingletonItemCount;  // adds group items, separator, and group singleton items
    }

    private void updateGroupSeparator() {
        // The separator is shown only while at least one group or group singleton toggle is
        // visible, and it is created or removed on demand. fGroupSeparator stays null while it is
        // absent.
        boolean visible = false;
        // The range covers the group toggles and the group singleton toggles but not the
        // separator, which comes after them.
        int start = getFirstGroupIndex();
        int end = start + fGroupItemCount + fGroupSingletonItemCount;
        for (int i = start ; i < end ; i++) {
            if (getMenuComponent(i).isVisible()) {
                visible = true;
            }
        }
        if (visible && fGroupSeparator == null) {
            // Inserting at end puts the separator directly after the last group entry.
            insertSeparator(end);
            fGroupSeparator = getMenuComponent(end);
        } else if (!visible && fGroupSeparator != null) {
            remove(fGroupSeparator);
            fGroupSeparator = null;
        }
    }

    /**
     * Called by the notifying lists; index is the object's position in the list that changed.
     */
    public void objectAdded(DTNotifyingList list, Object obj, int index) {
        if (obj instanceof DTClient) {
            DTClient client = (DTClient) obj;
            // fGroup is null in the main frame, so there this branch handles ungrouped singletons;
            // in other frames it handles the singletons of the frame's group.
            if (client.getGroup() == fGroup) {
                // The first singleton also brings in the section's separator, at the start of the
                // section: the item then goes on the side getSingletonIndex gives.
                if (fSingletonItemCount == 0) {
                    insertSeparator(getFirstSingletonIndex());
                }
                add(new ToggleItem(client), getSingletonIndex(index));
                fSingletonItemCount += 1;

            } else {
                // Otherwise the client is a grouped singleton; it goes after its group's toggle at
                // its position in the group's own list, and nothing is added if either the toggle
                // or the client cannot be found.
                int gIndex = getGroupIndex(client.getGroup());
                if (gIndex == -1) {
                    return;
                }
                gIndex += 1;
                int singletonIndex = client.getGroup().getSingletons().indexOf(client);
                if (singletonIndex == -1) {
                    return;
                }
                add(new ToggleItem(client, true), gIndex + singletonIndex);
                fGroupSingletonItemCount += 1;
            }

        } else if (obj instanceof DTGroup) {
            DTGroup newGroup = (DTGroup) obj;
            // Counts the toggle and singleton items of every other group, so the new toggle goes
            // after all of them. For example, existing groups with 1 and 0 singletons give count
            // 3, placing the new toggle at the first group index plus 3.
            List groups = fDesktop.getNotifyingGroups();
            int count = 0;
            for (int i = 0, msize = groups.size() ; i < msize ; i++) {
                DTGroup oldGroup = (DTGroup) groups.get(i);
                if (oldGroup != newGroup) {
                    count += oldGroup.getSingletons().size() + 1;   // + 1 for its toggle item
                }
            }
            ToggleItem item = new ToggleItem((DTGroup) obj);
            add(item, getFirstGroupIndex() + count);
            fGroupItemCount += 1;
            // The new toggle may be visible, so the group separator may now be needed.
            updateGroupSeparator();
        }
    }

    public void objectRemoved(DTNotifyingList list, Object obj, int index) {
        if (obj instanceof DTClient) {
            DTClient client = (DTClient) obj;
             if (client.getGroup() == fGroup) {
                // Maps the list index to the menu index the same way objectAdded did.
                int mIndex = getSingletonIndex(index);
                JMenuItem item = (JMenuItem) getMenuComponent(mIndex);
                remove(mIndex);
                fSingletonItemCount -= 1;
                MJUtilities.dispose(item);

                // In both layouts the separator then sits at the section's start: in the main
                // frame it has moved up into the emptied slots, and in other frames it was always
                // there.
                if (fSingletonItemCount == 0) {
                    remove(getFirstSingletonIndex());  // the separator
                }

             } else {
                int gIndex = getGroupIndex(client.getGroup());
                if (gIndex == -1) {
                    return;
                }

                // Returns without change if the client can no longer be found in its group's list.
                int singletonIndex = client.getGroup().getSingletons().indexOf(client);
                if (singletonIndex == -1) {
                    return;
                }
                // The + 1 skips the group's own toggle.
                int mIndex = gIndex + singletonIndex + 1;
                JMenuItem item = (JMenuItem) getMenuComponent(mIndex);
                remove(mIndex);
                fGroupSingletonItemCount -= 1;
                MJUtilities.dispose(item);
            }

        } else if (obj instanceof DTGroup) {
            // Only the group's toggle is removed here, not its singleton toggles; objectMoved
            // detaches those itself before calling this.
            int gIndex = getGroupIndex((DTGroup) obj);
            JMenuItem item = (JMenuItem) getMenuComponent(gIndex);
            remove(gIndex);
            fGroupItemCount -= 1;
            MJUtilities.dispose(item);
            updateGroupSeparator();
        }
    }

    public void objectMoved(DTNotifyingList list, Object obj, int oldIndex, int newIndex) {
        if (obj instanceof DTClient) {
            DTClient client = (DTClient) obj;
            int oldMIndex, newMIndex;
            if (client.getGroup() == fGroup) {
                oldMIndex = getSingletonIndex(oldIndex);
                newMIndex = getSingletonIndex(newIndex);
            } else {
                // As in objectAdded: after the group's toggle, at the index in the group's own list.
                oldMIndex = newMIndex = getGroupIndex(client.getGroup()) + 1 + client.getGroup().getSingletons().indexOf(client);
            }
            // The remove happens before the add, so adding at newMIndex gives list order. For
            // example, singletons at menu 10, 11 and 12 moving from 0 to 2: after removing 10 the
            // others shift up, and adding at 12 puts the moved item last.
            Component item = getMenuComponent(oldMIndex);
            remove(oldMIndex);
            add(item, newMIndex);

        } else if (obj instanceof DTGroup) {
            DTGroup group = (DTGroup) obj;
            // The group's singleton toggles are detached first, then the toggle is removed and
            // re-added through the callbacks, and finally the detached items are put back after
            // the toggle's new position in their original order.
            Component[] gItems = new Component[group.getSingletons().size()];
            int newGIndex = getGroupIndex(group) + 1;
            for (int i = 0 ; i < gItems.length ; i++) {
                gItems[i] = getMenuComponent(newGIndex);
                remove(newGIndex);
            }
            objectRemoved(list, obj, oldIndex);
            objectAdded(list, obj, newIndex);
            newGIndex = getGroupIndex(group) + 1;
            for (int i = 0 ; i < gItems.length ; i++, newGIndex++) {
                add(gItems[i], newGIndex);
            }
        }
    }

    public void objectsReordered(DTNotifyingList list) {
        // no-op
    }

    /**
     * The layout submenu is enabled only when any layout exists, and Organize Layouts only when a
     * user layout exists.
     */
    public void menuSelected(MenuEvent ev) {
        if (fLayoutMenu != null) {
            fLayoutMenu.setEnabled(fDesktop.getLayoutLibrary().layoutCount() > 0);
        }
        if (fOrganizeLayoutsAction != null) {
            fOrganizeLayoutsAction.setEnabled(fDesktop.getLayoutLibrary().userLayoutCount() > 0);
        }

        // Inline toggles are built only when there is no tool bar submenu, and only once per
        // client until setClient clears fToolBarItemsAdded.
        if (fToolBarMenu == null && !fToolBarItemsAdded) {
            // Captured before any toggles are added, so the separator inserted below ends up above
            // them.
            int separator = getFirstToolBarIndex();
            // check container specific to this window
            if (fFrame.isMainFrame() ||             // we are main or...
                fClient == null)                    // there is no client
            {
                addToolBarToggles(fFrame.getToolBarContainer());
                if (fFrame.isMainFrame() && fClient == null) {       // main frame and no client
                    DTSelectable selectable = ((DTMultipleClientFrame) fFrame).getSelection();
                    if (selectable instanceof DTGroup ||
                        selectable instanceof DTDocuments) {
                        addToolBarToggles(((DTOccupant) selectable).getInternalFrame().getToolBarContainer());
                    }
                }
            }
            // check container associated with active client
            if (fClient != null && fClient.offerToolBarToggles()) {
                if (fFrame instanceof DTSingleClientFrame) {
                    addToolBarToggles(fClient.getInternalFrame().getToolBarContainer());
                } else {
                    DTGroup group = fClient.getGroup();
                    if (group != null && group.hasDocumentContainer()) {
                        addToolBarToggles(group.getInternalFrame().getToolBarContainer());
                    }
                    if (fFrame.isMainFrame() && fClient.getToolBars().length > 0) {
                        addToolBarToggles(fClient.getInternalFrame().getToolBarContainer());
                    }
                }
            }
            // insert separator
            if (!fFrame.isMainFrame() && fToolBarItemCount > 0) {
                insertSeparator(separator);
                fToolBarItemCount += 1;
            }
            fToolBarItemsAdded = true;
        }

        // The toggle is offered only while the frame has a status bar that is hidden.
        boolean showStatusBarToggle = fFrame.hasStatusBar() && !fFrame.isStatusBarVisible();
        fStatusBarToggleItem.setVisible(showStatusBarToggle);
        fStatusBarToggleItem.setEnabled(showStatusBarToggle);

        // Drops one trailing separator so the menu does not end with one, for example when the
        // section after it is empty.
        int count = getMenuComponentCount();
        if (count <= 0) {
            return;
        }
        Component item = getMenuComponent(count - 1);
        if (item instanceof JSeparator) {
            remove(count - 1);
        }
    }

    /**
     * Appends one check box per toggle action at the end of the inline tool bar section. Each
     * action is wrapped in a ChildAction renamed through addTheWordToolBar, and setClient later
     * clears that wrapper's parent.
     */
    private void addToolBarToggles(DTToolBarContainer container) {
        if (container == null) {
            return;
        }

        List actions = container.getToggleActions();
        int where = getFirstToolBarIndex() + fToolBarItemCount;
        for (int i = 0 ; i < actions.size() ; i++) {
            ChildAction childAction = new ChildAction((Action) actions.get(i));
            childAction.setName(container.addTheWordToolBar(childAction.getName()));
            add(new MJCheckBoxMenuItem(childAction), where++);
            fToolBarItemCount += 1;
        }
    }

    public void menuDeselected(MenuEvent ev) {
    }

    public void menuCanceled(MenuEvent ev) {
    }

    /**
     * Check box bound to a client's or group's toggle action; it is visible only while that action
     * is enabled.
     */
    private class ToggleItem extends MJCheckBoxMenuItem {

        /**
         * Set only for group toggles, so that enabling changes also refresh the group separator.
         */
        boolean iIsGroupItem;

        ToggleItem(DTClient client) {
            this(client, false);
        }

        ToggleItem(DTClient client, boolean indent) {
            super(client.getToggleAction());
            if (indent) {
                // Group singleton toggles are indented with three leading spaces to show that they
                // belong to the group toggle above them.
                setText("   " + getText());
            }
            setVisible(client.getToggleAction().isEnabled());
        }

        ToggleItem(DTGroup group) {
            super(group.getToggleAction());
            iIsGroupItem = true;
            setVisible(group.getToggleAction().isEnabled());
        }

        /**
         * Swing calls this when the bound action's enabled state changes; visibility follows the
         * new state, and a group item also re-evaluates whether the group separator is needed.
         */
        public void setEnabled(boolean enabled) {
            if (enabled != isEnabled()) {
                super.setEnabled(enabled);
                setVisible(enabled);
                if (iIsGroupItem) {
	                updateGroupSeparator();
                }
            }
        }
    }

    /**
     * Filled with one restore item per layout each time it opens and emptied again when it closes,
     * so the list always reflects the library.
     */
    class LayoutMenu extends MJMenu implements MenuListener {

        LayoutMenu() {
            super(fDesktop.getString("menu.DesktopLayout"));
            setName("LayouytMenu");
            addMenuListener(this);
        }

        public void menuSelected(MenuEvent ev) {
            DTLayoutLibrary library = fDesktop.getLayoutLibrary();
            // A separator is needed only when there are factory layouts, and it is placed before
            // the first user layout.
            boolean needSeparator = library.factoryLayoutCount() > 0;
            for (int i = 0, msize = library.layoutCount() ; i < msize ; i++) {
                if (needSeparator && library.isUserLayout(i)) {
                    addSeparator();
                    needSeparator = false;      /* at most 1 separator */
                }
                add(new RestoreLayoutAction(i));
            }
        }

        public void menuDeselected(MenuEvent ev) {
            this.removeAll();
        }

        public void menuCanceled(MenuEvent ev) {
            // Cancel is handled like deselect so the items are removed either way.
            menuDeselected(ev);
        }
    }

    class SaveLayoutAction extends MJAbstractAction {

        SaveLayoutAction() {
            super(fDesktop.getString("menuitem.SaveLayout"));
            setComponentName("SaveLayout");
        }

        /**
         * Asks for a layout name in an editable combo box listing the user layouts, asks for
         * confirmation before overwriting an existing name, then saves the layout.
         */
        public void actionPerformed(ActionEvent ev) {
            final DTLayoutLibrary library = fDesktop.getLayoutLibrary();

            final MJComboBox comboBox = new MJComboBox();
            comboBox.setEditable(true);
            comboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent ev) {
                    int keyCode = ev.getKeyCode();
                    // Enter means OK, and Escape means Cancel unless the popup is open. The
                    // enclosing JOptionPane is found by walking up the parents, and setting its
                    // value closes the dialog.
                    if (keyCode == KeyEvent.VK_ENTER ||
                        (keyCode == KeyEvent.VK_ESCAPE && !comboBox.isPopupVisible())) {
                        Object component;
                        for (component = ev.getSource() ;
                             !(component instanceof JOptionPane) && component != null ;
                             component = ((Component) component).getParent());
                        if (component != null) {
                            int value = keyCode == KeyEvent.VK_ENTER ?
                                        JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION;
                            ((JOptionPane) component).setValue(value);
                        }
                        ev.consume();
                    } else if (keyCode == KeyEvent.VK_UP) {
                        // With the popup open and the first entry (or nothing) selected, Up hides
                        // the popup and clears the selection; this is deferred with invokeLater so
                        // it runs after the combo box has handled the key itself.
                        if (comboBox.isPopupVisible() && comboBox.getSelectedIndex() < 1) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    comboBox.hidePopup();
                                    comboBox.setSelectedIndex(-1);
                                }
                            });
                        }
                    }
                }
            });

            for (int i = 0, msize = library.userLayoutCount() ; i < msize ; i++) {
                comboBox.addItem(library.getUserLayoutName(i));
            }
            comboBox.setSelectedIndex(-1);
            Component editorComponent = comboBox.getEditor().getEditorComponent();
            // Restricts what can be typed or pasted as a layout name.
            if (editorComponent instanceof JTextComponent) {
                ((JTextComponent) editorComponent).setDocument(new LayoutNameDocument());
            }

            Object[] message = new Object[] {
                fDesktop.getString("message.EnterLayoutName"),
                comboBox
            };
            JOptionPane pane = new MJOptionPane(message, JOptionPane.PLAIN_MESSAGE,
                                                JOptionPane.OK_CANCEL_OPTION) {

                // Intercepts OK: for an existing user layout name, answering No returns without
                // setting a value, so the dialog stays open for another name. Any other answer
                // lets the value through.
                public void setValue(Object value) {
                    if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION) {
                        String name = (String) comboBox.getEditor().getItem();
                        if (name != null && library.hasUserLayoutName(name)) {
                            if (MJOptionPane.showConfirmDialog(this,
                                                               MessageFormat.format(fDesktop.getString("message.OverwriteLayout"),
                                                                                    new Object[] {name}),
                                                               fDesktop.getString("title.LayoutExists"),
                                                               JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                                return;
                            }
                        }
                    }
                    super.setValue(value);
                }
            };
            // The cast relies on MJOptionPane creating an MJDialog; focus is given to the combo
            // box's editor.
            final MJDialog dialog = (MJDialog) pane.createDialog(getFrame(ev), fDesktop.getString("title.SaveLayout"));
            dialog.setFocusTarget(comboBox.getEditor().getEditorComponent());
            dialog.show();

            // Anything but OK, including closing the window, is treated as cancel.
            Object value = pane.getValue();
            if (!(value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION)) {
                /* Cancel button */
                return;
            }
            String name = (String) comboBox.getEditor().getItem();
            // An empty name is ignored without a message.
            if (name == null || name.length() == 0) {
                return;
            }

            // saveLayout reports failure by returning false, which is shown in an error dialog.
            if (!fDesktop.saveLayout(name)) {
                MJOptionPane.showMessageDialog(getFrame(ev),
                                               fDesktop.getString("error.FailureDuringSave"),
                                               fDesktop.getString("title.LayoutSaveError"),
                                               JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Restores the layout at a fixed index in the library; LayoutMenu rebuilds these actions on
     * each opening, so the index matches the current list.
     */
    class RestoreLayoutAction extends MJAbstractAction {

        int fLayoutIndex;

        RestoreLayoutAction(int layoutIndex) {
            setName(fDesktop.getLayoutLibrary().getLayoutName(layoutIndex));
            setComponentName("RestoreLayout" + getName());
            fLayoutIndex = layoutIndex;
        }

        public void actionPerformed(ActionEvent ev) {
            // A wait cursor is shown while the layout is restored, and the previous cursor is put
            // back afterwards.
            Cursor previousCursor = fFrame.getCursor();
            fFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            fDesktop.restoreLayout(fLayoutIndex);
            fFrame.setCursor(previousCursor);
        }
    }

    class OrganizeLayoutsAction extends MJAbstractAction {

        OrganizeLayoutsAction() {
            super(fDesktop.getString("menuitem.OrganizeLayouts"));
            setComponentName("OrganizeLayouts");
        }

        public void actionPerformed(ActionEvent ev) {
            new DTOrganizeLayoutsDialog(fDesktop.getLayoutLibrary(), fDesktop, getFrame(ev)).setVisible(true);
        }
    }

    class LayoutNameDocument extends PlainDocument {

        /**
         * If any inserted character is outside the allowed set (Java identifier characters, space,
         * period, plus, minus and ampersand), the whole string is rejected with a beep; pasting
         * "a/b" inserts nothing.
         */
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            for (int i = 0 ; i < str.length() ; i++) {
                char ch = str.charAt(i);
                if (!Character.isJavaIdentifierPart(ch) &&
                    ch != ' ' && ch != '.' && ch != '+' && ch != '-' && ch != '&') {
                    MJUtilities.beep();
                    return;
                }
            }
            super.insertString(offs, str, a);
        }
    }

    /**
     * Tool bar submenu used when a customizable tool bar exists; it chooses containers as
     * menuSelected does and always ends with a Customize item.
     */
    class ToolBarMenu extends MJMenu implements MenuListener {

        ToolBarMenu() {
            super(fDesktop.getString("menu.ToolBars"));
            addMenuListener(this);
        }

        public void menuSelected(MenuEvent ev) {
            // Built only when empty; clear() empties it when the client changes so the next
            // opening rebuilds it.
            if (getMenuComponentCount() == 0) {
                // check container specific to this window
                if (fFrame.isMainFrame() ||             // we are main or...
                    fClient == null)                    // there is no client
                {
                    addToolBarToggles(fFrame.getToolBarContainer());
                    if (fFrame.isMainFrame() && fClient == null) {       // main frame and no client
                        DTSelectable selectable = ((DTMultipleClientFrame) fFrame).getSelection();
                        if (selectable instanceof DTGroup ||
                            selectable instanceof DTDocuments) {
                            addToolBarToggles(((DTOccupant) selectable).getInternalFrame().getToolBarContainer());
                        }
                    }
                }
                // check container associated with active client
                if ((fClient != null) && fClient.offerToolBarToggles()) {
                    if (fFrame instanceof DTSingleClientFrame) {
                        addToolBarToggles(fClient.getInternalFrame().getToolBarContainer());
                    } else {
                        DTGroup group = fClient.getGroup();
                        if (group != null && group.hasDocumentContainer()) {
                            addToolBarToggles(group.getInternalFrame().getToolBarContainer());
                        }
                        if (fFrame.isMainFrame() && fClient.getToolBars().length > 0) {
                            addToolBarToggles(fClient.getInternalFrame().getToolBarContainer());
                        }
                    }
                }
                // The separator above Customize is added only when there are toggles above it.
                if (getMenuComponentCount() > 0) {
                    addSeparator();
                }
                MJMenuItem customize = new MJMenuItem(fDesktop.getString("menuitem.Customize"));
                customize.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        fFrame.getDesktop().showToolBarCustomizationPanel(null);
                    }
                });
                add(customize);
            }
        }

        /**
         * Unlike the outer method, the container's actions are added directly, without a
         * ChildAction wrapper or a renamed label.
         */
        private void addToolBarToggles(DTToolBarContainer container) {
            if (container == null) {
                return;
            }

            List actions = container.getToggleActions();
            for (int i = 0 ; i < actions.size() ; i++) {
                add(new MJCheckBoxMenuItem((Action) actions.get(i)));
            }
        }

        /**
         * After dispose and removeAll, the menu re-registers itself if it is no longer among its
         * listeners, so it keeps rebuilding when opened.
         */
        private void clear() {
            dispose();
            removeAll();
            if (!Arrays.asList(getMenuListeners()).contains(this)) {
                addMenuListener(this);
            }
        }

        public void menuDeselected(MenuEvent ev) {
        }

        public void menuCanceled(MenuEvent ev) {
        }
    }

    /**
     * Filled from the current document container each time it opens and emptied after it closes.
     */
    class DocumentBarMenu extends MJMenu implements MenuListener {

        DocumentBarMenu() {
            super(fDesktop.getString("menu.DocumentBar"));
            addMenuListener(this);
        }

        public void menuSelected(MenuEvent ev) {
            if (fDocumentContainer == null) {
                return;
            }
            Action action;
            // The alphabetize and adjust-width items are added only when the document bar provides
            // those actions.
            if ((action = fDocumentContainer.getDocumentBar().getAlphabetizeAction()) != null) {
                add(new MJCheckBoxMenuItem(action));
            }
            if ((action = fDocumentContainer.getDocumentBar().getAdjustWidthAction()) != null) {
                // Adjust width is disabled while the bar is not visible or its position is set to
                // hidden.
                if (!fDocumentContainer.getDocumentBar().isVisible() ||
                    fDocumentContainer.getBarPosition() == DTDocumentContainer.HIDE_DOCUMENT_BAR) {
                    action.setEnabled(false);
                }
                add(action);
            }
            add(new BarPositionMenu());
            add(new ButtonMoveMenu());
        }

        /**
         * The teardown is deferred with invokeLater so it runs after the current menu event has
         * been handled; the listener is re-added afterwards if it is missing.
         */
        public void menuDeselected(MenuEvent ev) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dispose();
                    removeAll();
                    if (!Arrays.asList(getMenuListeners()).contains(DocumentBarMenu.this)) {
                        addMenuListener(DocumentBarMenu.this);
                    }
                }
            });
        }

        public void menuCanceled(MenuEvent ev) {
            menuDeselected(ev);
        }
    }

    /**
     * Five radio items in one ButtonGroup, so only one bar position is selected at a time; the
     * hide option is set apart by a separator. Built on the first opening only.
     */
    class BarPositionMenu extends MJMenu implements MenuListener {

        BarPositionMenu() {
            super(fDesktop.getString("menu.BarPosition"));
            addMenuListener(this);
        }

        public void menuSelected(MenuEvent ev) {
            if (getMenuComponentCount() == 0) {
                ButtonGroup group = new ButtonGroup();
                MJRadioButtonMenuItem item;
                group.add(item = new MJRadioButtonMenuItem(fDocumentContainer.getBarToNorthAction()));
                add(item);
                group.add(item = new MJRadioButtonMenuItem(fDocumentContainer.getBarToSouthAction()));
                add(item);
                group.add(item = new MJRadioButtonMenuItem(fDocumentContainer.getBarToEastAction()));
                add(item);
                group.add(item = new MJRadioButtonMenuItem(fDocumentContainer.getBarToWestAction()));
                add(item);
                addSeparator();
                group.add(item = new MJRadioButtonMenuItem(fDocumentContainer.getBarHideAction()));
                add(item);
            }
        }

        public void menuDeselected(MenuEvent ev) {
        }

        public void menuCanceled(MenuEvent ev) {
        }
    }

    /**
     * Requires a document container. It names the selected document in its label and is disabled
     * when the bar is not visible, is hidden, or has no selected document.
     */
    class ButtonMoveMenu extends MJMenu implements MenuListener {

        ButtonMoveMenu() {
            assert fDocumentContainer != null;

            DTClient client = fDocumentContainer.getDocumentBar().getSelectedDocument();
            if (!fDocumentContainer.getDocumentBar().isVisible() ||
                fDocumentContainer.getBarPosition() == DTDocumentContainer.HIDE_DOCUMENT_BAR ||
                client == null) {
                setText(fDesktop.getString("menu.MoveOnBar"));
                setEnabled(false);
            } else {
                setText(MessageFormat.format(fDesktop.getString("menu.MoveThisOnBar"),
                                             new Object[] {client.getShortTitle()}));
            }
            addMenuListener(this);
        }

        public void menuSelected(MenuEvent ev) {
            // The move actions are added on the first opening only.
            if (getMenuComponentCount() == 0) {
                Action[] documentMoveActions = fDocumentContainer.getDocumentBar().getDocumentMoveActions();
                for (Action action : documentMoveActions) {
                    add(action);
                }
            }
        }

        public void menuDeselected(MenuEvent ev) {
        }

        public void menuCanceled(MenuEvent ev) {
        }
    }
}
