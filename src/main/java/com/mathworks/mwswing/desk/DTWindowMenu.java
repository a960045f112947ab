/*
 * Builds and maintains the Window menu of a desktop frame, keeping its items in step with the
 * desktop's singleton and group lists. From the top, the menu holds the document-container items,
 * then the base items (close-all and the navigation block), then the singleton section, an
 * optional shared-documents item and the group section. The window registry fills in document
 * entries on populate. fFirstSingletonIndex, fSingletonCount and getFirstGroupIndex locate the
 * sections, so any insert or removal above a section must move these counters. The list-listener
 * callbacks, setDocumentContainer and VanishingMenuItem.setEnabled each edit the layout and then
 * refresh the separators and merge tags.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.ChildAction;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJCheckBoxMenuItem;
import com.mathworks.mwswing.MJMenuItem;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Window menu of a desktop frame.
 */
class DTWindowMenu extends DTMenu implements DTNotifyingList.Listener {

    protected Desktop fDesktop;

    protected DTFrame fFrame;

    protected DTDocumentContainer fDocumentContainer;

    protected Component fSingletonSeparator;

    protected Component fGroupSeparator;

    /**
     * Items kept at the top below any container items: 1 for close-all plus 5 for the navigation
     * block, so the value is 0, 1, 5 or 6.
     */
    protected int fBaseItemCount;

    /**
     * Menu index of the first singleton item. Each item inserted or removed above the singletons,
     * including container items at index 0 and the Mac singleton separator, moves it by one.
     */
    protected int fFirstSingletonIndex;

    /**
     * All singleton items, hidden or not; fShowingSingletonCount counts only the enabled, visible
     * ones and decides whether the separator shows.
     */
    protected int fSingletonCount;

    protected int fShowingSingletonCount;

    /**
     * The same pair of counts, for group items.
     */
    protected int fGroupCount;

    protected int fShowingGroupCount;

    /**
     * Created only when the desktop can have a main frame; populate sets its enabled state.
     */
    protected Action fCloseAllDocumentsAction;

    /**
     * Section tags for VanishingMenuItem, telling its setEnabled which showing count and separator
     * to update.
     */
    private static final int SINGLETON = 1;
    private static final int GROUP = 2;

    /**
     * The steps run in this order because each one fixes the indexes the next relies on:
     * close-all, navigation, singletons, groups.
     */
    public DTWindowMenu(Desktop desktop, DTFrame frame) {
        super(desktop.getString("menu.Window"), true);

        setName("DesktopWindowMenu");
        DTMenuMergeTag.WINDOW.setTag(this);

        fDesktop = desktop;
        fFrame = frame;

        // Close-all sits at index 0 and counts as the single base item, so singletons start after
        // it.
        if (fDesktop.canHaveMainFrame()) {
            fCloseAllDocumentsAction = new CloseAllDocumentsAction();
            add(fCloseAllDocumentsAction);
            fBaseItemCount = 1;
            fFirstSingletonIndex = 1;
        }

        addNavigationActions();

        addSingletons();
        // Items are built before the listener is registered, so later list changes arrive with
        // list indexes that map onto these items.
        fDesktop.getSingletons().addListener(this);

        addGroups();
        fDesktop.getNotifyingGroups().addListener(this);
    }

    private void addSingletons() {
        // A separator is needed only when base items sit above, and the singleton start moves past
        // it. With no base items none is added here, though on a Mac updateSingletonSeparator may
        // insert one later.
        if (fBaseItemCount > 0) {
            addSeparator();
            // JMenu.addSeparator returns nothing, so the new separator is read back as the last
            // component.
            fSingletonSeparator = getMenuComponent(getMenuComponentCount() - 1);
            fFirstSingletonIndex++;
        }

        List singletons = fDesktop.getSingletons();
        JMenuItem item = null;
        int n = singletons.size();
        for (int i = 0; i < n; i++) {
            DTClient client = (DTClient) singletons.get(i);
            item = new VanishingMenuItem(SINGLETON, client.getSelectAction());
            fSingletonCount++;
            // A disabled action gives a hidden item, counted in the total but not in the showing
            // count.
            if (item.isEnabled()) {
                fShowingSingletonCount++;
            }
            add(item);
        }
        // Only the last singleton gets the LAST_SINGLETON merge tag; nothing is tagged when the
        // list is empty.
        if (item != null) {
            item.putClientProperty("MenuMergeTagKey", DTMenuMergeTag.LAST_SINGLETON);
        }
        updateSingletonSeparator();
    }

    private void addGroups() {
        List groups = fDesktop.getGroups();
        // The group separator is always added here; updateGroupSeparator then hides it, or on a
        // Mac removes it, when no group is showing.
        addSeparator();
        fGroupSeparator = getMenuComponent(getMenuComponentCount() - 1);

        JMenuItem item = null;
        int n = groups.size();
        for (int i = 0; i < n; i++) {
            DTGroup group = (DTGroup) groups.get(i);
            item = new VanishingMenuItem(GROUP, group.getSelectAction());
            fGroupCount++;
            if (item.isEnabled()) {
                fShowingGroupCount++;
            }
            add(item);
        }
        if (item != null) {
            item.putClientProperty("MenuMergeTagKey", DTMenuMergeTag.LAST_GROUP);
        }
        updateGroupSeparator();
    }

    private void addNavigationActions() {
        if ((fFrame instanceof DTMultipleClientFrame) && fDesktop.isWindowNavigationMenuEnabled()) {
            addSeparator();
            add(new NextToolAction());
            add(new PrevToolAction());
            add(new NextTabAction());
            add(new PrevTabAction());
            // Five for the separator and four actions, which both move the singleton start and
            // count as base items. Example: with close-all as well, the base count is 6 and
            // singletons start at 6, before their separator.
            fFirstSingletonIndex += 5;
            fBaseItemCount += 5;
        }
    }

    /**
     * Inserts an item for a new singleton or group at the menu position matching its list index,
     * then refreshes counts, separator and tag.
     */
    public void objectAdded(DTNotifyingList list, Object object, int index) {
        if (object instanceof DTClient) {
            final DTClient client = (DTClient) object;
            JMenuItem item = new VanishingMenuItem(SINGLETON, client.getSelectAction());
            // A list index maps directly to a menu index inside the singleton section.
            add(item, fFirstSingletonIndex + index);
            fSingletonCount++;
            if (item.isEnabled()) {
                fShowingSingletonCount++;
                updateSingletonSeparator();
            }
            updateLastSingletonTag();
        } else if (object instanceof DTGroup) {
            DTGroup group = (DTGroup) object;
            JMenuItem item = new VanishingMenuItem(GROUP, group.getSelectAction());
            // getFirstGroupIndex already allows for the shared-documents item and a removed Mac
            // separator.
            add(item, getFirstGroupIndex() + index);
            fGroupCount++;
            if (item.isEnabled()) {
                fShowingGroupCount++;
                updateGroupSeparator();
            }
            updateLastGroupTag();
        }
    }

    public void objectRemoved(DTNotifyingList list, Object object, int index) {
        if (object instanceof DTClient) {
            // Example: list index 2 with fFirstSingletonIndex 7 gives menu index 9.
            index += fFirstSingletonIndex;
            JMenuItem item = (JMenuItem)getMenuComponent(index);
            // The item is fetched before the separator update because on a Mac that update can
            // remove the singleton separator and shift every index. The later remove goes by
            // reference and still finds it.
            if (item.isEnabled()) {
                fShowingSingletonCount--;
                updateSingletonSeparator();
            }
            remove(item);
            MJUtilities.dispose(item);
            // The total drops only after removal, so updateLastSingletonTag sees the new range.
            fSingletonCount--;
            updateLastSingletonTag();
        } else if (object instanceof DTGroup) {
            index += getFirstGroupIndex();
            JMenuItem item = (JMenuItem)getMenuComponent(index);
            if (item.isEnabled()) {
                fShowingGroupCount--;
                updateGroupSeparator();
            }
            remove(item);
            MJUtilities.dispose(item);
            fGroupCount--;
            updateLastGroupTag();
        }
    }

    public void objectMoved(DTNotifyingList list, Object object, int from, int to) {
        if (object instanceof DTClient) {
            // A move changes neither counts nor separators, only the position and which item
            // carries the last-item tag.
            from += fFirstSingletonIndex;
            to += fFirstSingletonIndex;
            Component item = getMenuComponent(from);
            remove(from);
            add(item, to);
            updateLastSingletonTag();
        } else if (object instanceof DTGroup) {
            from += getFirstGroupIndex();
            to += getFirstGroupIndex();
            Component item = getMenuComponent(from);
            remove(from);
            add(item, to);
            updateLastGroupTag();
        }
    }

    /**
     * Left empty, so a whole-list reorder does not rearrange the menu.
     */
    public void objectsReordered(DTNotifyingList list) {}

    void setDocumentContainer(DTDocumentContainer container) {
        // Setting the same container again changes nothing.
        if (fDocumentContainer == container) {
            return;
        }

        if (fDocumentContainer != null) {
            // Strip the items of the previous document container from the top of the menu
            while (fFirstSingletonIndex > fBaseItemCount + (fSingletonSeparator != null ? 1 : 0)) {
                // Container items all sit above the base items, so taking index 0 until the
                // singleton start is back to base items plus separator removes exactly those.
                // Example: 11 container items over 6 base items and a separator put singletons at
                // 18; 11 removals bring that to 7.
                Component item = getMenuComponent(0);
                remove(0);
                if (item instanceof JMenuItem) {
                    Action action = ((JMenuItem)item).getAction();
                    // Clears the parent of ChildAction wrappers, such as the tile-select one built
                    // below.
                    if (action instanceof ChildAction) {
                        ((ChildAction)action).setParent(null);
                    }
                    MJUtilities.dispose((AbstractButton)item);
                }
                fFirstSingletonIndex--;
            }
            // Checked against the old container before fDocumentContainer is replaced; the
            // shared-documents item sits right after the last singleton.
            if ((fDocumentContainer.getGroup() == null) && fFrame.isMainFrame()) {
                remove(fFirstSingletonIndex + fSingletonCount);
            }
        }

        fDocumentContainer = container;

        if (fDocumentContainer != null) {
            DTGroup group = fDocumentContainer.getGroup();
            // Each item is inserted at index 0, so the list is built bottom-up. The container's
            // close-all ends up just above the base items, and the tile menu, when present, ends
            // up at the very top. Every insertion moves fFirstSingletonIndex by one.
            insert(container.getCloseAllAction(), 0);
            fFirstSingletonIndex++;
            if (fFrame.isMainFrame() && fDesktop.getDocumentContainment() == Desktop.PER_FRAME) {
                // Added only for a main frame when documents are contained per frame.
                insert(((DTMultipleClientFrame)fFrame).getSharedDocuments().getUndockAction(), 0);
                fFirstSingletonIndex++;
            }
            // Cascade and minimize-all need no group, or a group that permits floating.
            if (group == null || group.permitUserFloat()) {
                insert(fDocumentContainer.getMinimizeAllAction(), 0);
                insert(fDocumentContainer.getCascadeAction(), 0);
                fFirstSingletonIndex += 2;
            }
            if (group == null || group.permitUserTile() || group.permitUserFloat()) {
                // The separator and the maximize item count as two.
                insertSeparator(0);
                insert(new MJCheckBoxMenuItem(fDocumentContainer.getMaximizeAction()), 0);
                fFirstSingletonIndex += 2;
            }
            if (group == null || group.permitUserFloat()) {
                insert(new MJCheckBoxMenuItem(fDocumentContainer.getFloatAction()), 0);
                fFirstSingletonIndex++;
            }
            if (group == null || group.permitUserTile()) {
                insert(new MJCheckBoxMenuItem(fDocumentContainer.getSplitNorthSouthAction()), 0);
                insert(new MJCheckBoxMenuItem(fDocumentContainer.getSplitEastWestAction()), 0);
                // Wraps the tile-select action so the check box that fired it is unchecked again
                // after it runs, leaving a one-shot command in a check-box item.
                ChildAction tileSelectAction = new ChildAction(fDocumentContainer.getTileSelectAction()) {
                    public void actionPerformed(ActionEvent e) {
                        super.actionPerformed(e);
                        ((AbstractButton)e.getSource()).getModel().setSelected(false);
                    }
                };
                insert(new MJCheckBoxMenuItem(tileSelectAction), 0);
                fFirstSingletonIndex += 3;
                // The tile submenu is left out only on a Mac with the apple.laf.useScreenMenuBar
                // property set to true.
                if (!PlatformInfo.isMacintosh() ||
                    !"true".equals(System.getProperty("apple.laf.useScreenMenuBar"))) {
                    insert(fDocumentContainer.createTileMenu(), 0);
                    fFirstSingletonIndex++;
                }
            }
            if ((fDocumentContainer.getGroup() == null) && fFrame.isMainFrame()) {
                // Placed after the last singleton and not counted in fFirstSingletonIndex;
                // getFirstGroupIndex adds one for it under the same condition.
                insert(((DTMultipleClientFrame)fFrame).getSharedDocuments().getSelectAction(),
                       fFirstSingletonIndex + fSingletonCount);
            }
        }

        // Runs in every case, since the separator rule also depends on whether a container is set.
        updateSingletonSeparator();
    }

    private void updateSingletonSeparator() {
        // Shows when any singleton is visible, or for a main frame in PER_FRAME containment with a
        // container set.
        boolean show = (fShowingSingletonCount > 0) ||
                       ((fDocumentContainer != null) && fFrame.isMainFrame() && (fDesktop.getDocumentContainment() == Desktop.PER_FRAME));
        // Off a Mac the separator is only hidden, so indexes stay fixed. On a Mac it is physically
        // inserted or removed, and the singleton start moves with it.
        if (!PlatformInfo.isMacintosh()) {
            if (fSingletonSeparator != null) {
                fSingletonSeparator.setVisible(show);
            }
        } else {
            if (show && (fSingletonSeparator == null)) {
                // The separator goes right before the first singleton, which then moves one place
                // down.
                int index = fFirstSingletonIndex;
                insertSeparator(index);
                fSingletonSeparator = getMenuComponent(index);
                fFirstSingletonIndex++;
            } else if (!show && (fSingletonSeparator != null)) {
                remove(fSingletonSeparator);
                fSingletonSeparator = null;
                fFirstSingletonIndex--;
            }
        }
    }

    private void updateGroupSeparator() {
        // Shows only while at least one group item is enabled.
        boolean show = fShowingGroupCount > 0;
        if (!PlatformInfo.isMacintosh()) {
            if (fGroupSeparator != null) {
                fGroupSeparator.setVisible(show);
            }
        } else {
            if (show && (fGroupSeparator == null)) {
                // The group separator goes directly before the first group item, after the last
                // singleton item and the shared-documents item when present.
                int index = getFirstGroupIndex() - 1;
                insertSeparator(index);
                fGroupSeparator = getMenuComponent(index);
            } else if (!show && (fGroupSeparator != null)) {
                remove(fGroupSeparator);
                fGroupSeparator = null;
            }
        }
    }

    private void updateLastSingletonTag() {
        // Example: start 7 with 3 singletons gives last index 9, so 7 and 8 are cleared and 9 is
        // tagged. With no singletons the loop runs zero times and nothing is tagged.
        int lastIndex = fFirstSingletonIndex + fSingletonCount - 1;
        for (int index = fFirstSingletonIndex; index < lastIndex; index++) {
            ((JComponent)getMenuComponent(index)).putClientProperty("MenuMergeTagKey", null);
        }
        if (fSingletonCount > 0) {
            ((JComponent)getMenuComponent(lastIndex)).putClientProperty("MenuMergeTagKey",
                                                                        DTMenuMergeTag.LAST_SINGLETON);
        }
    }

    private void updateLastGroupTag() {
        int firstIndex = getFirstGroupIndex();
        // The same clear-then-tag pass as for singletons, starting from the first group index.
        int lastIndex = firstIndex + fGroupCount - 1;
        for (int index = firstIndex; index < lastIndex; index++) {
            ((JComponent)getMenuComponent(index)).putClientProperty("MenuMergeTagKey", null);
        }
        if (fGroupCount > 0) {
            ((JComponent)getMenuComponent(lastIndex)).putClientProperty("MenuMergeTagKey",
                                                                        DTMenuMergeTag.LAST_GROUP);
        }
    }

    private void updateLastDocumentTag() {
        boolean found = false;
        // Walks up from the bottom. The lowest item with an activation action gets LAST_DOCUMENT
        // and the ones above it are cleared. Separators and items with no action are skipped, and
        // the walk stops at the first item whose action is of another kind.
        for (int i = getMenuComponentCount() - 1; i >= 0; i--) {
            Component item = getMenuComponent(i);
            if (item instanceof JMenuItem) {
                Action action = ((JMenuItem)item).getAction();
                if (action != null) {
                    if (action instanceof DTWindowRegistry.ActivationAction) {
                        ((JMenuItem)item).putClientProperty("MenuMergeTagKey",
                                                            (found) ? null : DTMenuMergeTag.LAST_DOCUMENT);
                        found = true;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    private int getFirstGroupIndex() {
        // The +1 skips the group separator (and the shared-documents item before it when present).
        // On a Mac with no group showing, that separator has been removed, so nothing is skipped.
        int index = fFirstSingletonIndex + fSingletonCount + 1;
        // Adds one for the shared-documents item, under the same condition setDocumentContainer
        // uses to insert it.
        if (fDocumentContainer != null && fDocumentContainer.getGroup() == null && fFrame.isMainFrame()) {
            index++;
        }
        if (PlatformInfo.isMacintosh() && (fShowingGroupCount == 0)) {
        	index--;
        }
        return index;
    }

    public void dispose() {
        // The listeners come off first, so no list change reaches a menu being torn down.
        // setDocumentContainer(null) then strips the container items before the superclass
        // disposal.
        fDesktop.getSingletons().removeListener(this);
        fDesktop.getNotifyingGroups().removeListener(this);
        fDesktop.getWindowRegistry().depopulate(this);
        setDocumentContainer(null);
        super.dispose();
    }

    void merge(JMenu containerMenu) {
        merge(this, containerMenu);
        // Marks the menu as merged, using a flag kept by the superclass.
        fHasBeenMerged = true;
    }

    protected void populate() {
        if (fCloseAllDocumentsAction != null) {
            // Close-all documents is enabled when the registry reports a visible window or any
            // group item is showing.
            fCloseAllDocumentsAction.setEnabled(fDesktop.getWindowRegistry().hasAnyVisible() || fShowingGroupCount > 0);
        }
        fDesktop.getWindowRegistry().populate(this);
        // Runs after populate, so the tag reflects the menu as populated.
        updateLastDocumentTag();
    }

    /**
     * Repopulates on every call, with no check.
     */
    protected void populateIfNecessary() { populate(); }

    /**
     * Menu item that is visible only while enabled, and keeps its section's showing count and
     * separator in step when its action's enabled state changes.
     */
    class VanishingMenuItem extends MJMenuItem {

        int fType;
        /**
         * Stays false while the superclass constructor runs, because fields are only assigned
         * after it returns. Any setEnabled call made from there is not counted: the code that
         * creates the item counts it itself through isEnabled(). Nor is one made once the item is
         * out of the menu, such as the re-enabling by MJUtilities.dispose.
         */
        boolean fSuperDone;

        VanishingMenuItem(int type, Action action) {
            super(action);
            // fType is assigned only after super returns, so any setEnabled made during
            // construction matches neither SINGLETON nor GROUP.
            fType = type;
            fSuperDone = true;
        }

        public void setEnabled(boolean enabled) {
            // Acts only on a real change, so a repeated call leaves the counts alone; disabling
            // also hides the item and enabling shows it again.
            if (enabled != isEnabled()) {
                super.setEnabled(enabled);
                setVisible(enabled);
                // Counted only for an item already placed in a menu, so the showing counts match
                // the visible items.
                if (fSuperDone && getParent() != null) {
                    if (fType == SINGLETON) {
                        if (enabled) {
                            fShowingSingletonCount++;
                        } else {
                            fShowingSingletonCount--;
                        }
                        updateSingletonSeparator();
                    } else if (fType == GROUP) {
                        if (enabled) {
                            fShowingGroupCount++;
                        } else {
                            fShowingGroupCount--;
                        }
                        updateGroupSeparator();
                    }
                }
            }
        }
    }

    class CloseAllDocumentsAction extends MJAbstractAction {
        CloseAllDocumentsAction() {
            super(fDesktop.getString("action.CloseAllDocuments"));
            setComponentName("CloseAll");
            DTMenuMergeTag.CLOSE_ALL.setTag(this);
            // Starts disabled; populate sets its state each time the menu is populated.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e){
            // Closing runs as the registry's close-all-listed transaction.
            fDesktop.getWindowRegistry().getCloseAllListedTransaction().start();
        }
    }

    private class NextToolAction extends MJAbstractAction {
        private NextToolAction() {
            super(fDesktop.getString("action.NextTool"));
            setComponentName("NextTool");
            // Ctrl+Tab.
            setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            // The cast holds because navigation actions are added only for a
            // DTMultipleClientFrame; a null frame action is ignored.
            Action action = ((DTMultipleClientFrame)fFrame).getNextToolAction();
            if (action != null) {
                action.actionPerformed(e);
            }
        }
    }

    private class PrevToolAction extends MJAbstractAction {
        private PrevToolAction() {
            super(fDesktop.getString("action.PrevTool"));
            setComponentName("PrevTool");
            // Adding CTRL_MASK and SHIFT_MASK combines the two modifier bits, giving
            // Ctrl+Shift+Tab.
            setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK+InputEvent.SHIFT_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            Action action = ((DTMultipleClientFrame)fFrame).getPrevToolAction();
            if (action != null) {
                action.actionPerformed(e);
            }
        }
    }

    private class NextTabAction extends MJAbstractAction {
        private NextTabAction() {
            super(fDesktop.getString("action.NextTab"));
            setComponentName("NextTab");
            setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            // Searches upward from the selected client's component. The nearest
            // DTDocumentContainer gets its next-document action; failing that, the nearest
            // DTTabbedPane gets its next-tab action. With neither, or with no selected client,
            // nothing happens.
            DTClient client = ((DTMultipleClientFrame)fFrame).getSelectedClient();
            if (client != null) {
            Component component = client.getComponent();
            Container container = SwingUtilities.getAncestorOfClass(DTDocumentContainer.class,
                                                                    component);
            if (container != null) {
                ((DTDocumentContainer)container).getNextDocumentAction().actionPerformed(e);
            } else {
                container = SwingUtilities.getAncestorOfClass(DTTabbedPane.class, component);
                if (container != null) {
                    ((DTTabbedPane)container).getNextTabAction().actionPerformed(e);
                }
            }
            }
        }
    }

    private class PrevTabAction extends MJAbstractAction {
        private PrevTabAction() {
            super(fDesktop.getString("action.PrevTab"));
            setComponentName("PrevTab");
            setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            // Mirrors NextTabAction, using the previous-document and previous-tab actions.
            DTClient client = ((DTMultipleClientFrame) fFrame).getSelectedClient();
            if (client != null) {
                Component component = client.getComponent();
                Container container = SwingUtilities.getAncestorOfClass(DTDocumentContainer.class, component);
                if (container != null) {
                    ((DTDocumentContainer) container).getPrevDocumentAction().actionPerformed(e);
                } else {
                    container = SwingUtilities.getAncestorOfClass(DTTabbedPane.class, component);
                    if (container != null) {
                        ((DTTabbedPane) container).getPrevTabAction().actionPerformed(e);
                    }
                }
            }
        }
    }
}
