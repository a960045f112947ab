/*
 * Shows one toggle button per docked document of the groups it is given and keeps them in step
 * with those groups by listening to each group's docked-document list and rebuilding on every
 * change. rebuild reuses buttons by document identity, listens to each shown document's properties
 * and stops listening when its button goes. getLayoutOrder feeds both getPreferredSize and
 * doLayout, inserting gaps between groups and before the new-document button. fSelectedDocument is
 * set by clientSelected and by a button's popup, and the move actions reorder the selected
 * document in its group's list, which in turn triggers a rebuild through the listener.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The bar of document buttons of a document container, one button per docked document, group by
 * group in each group's document order. Pressing a button selects its document, dragging it drags
 * the document, and dragging the bar itself moves it to another side of the container.
 */
class DTDocumentBar extends JComponent implements DTNotifyingList.Listener<DTClient>, PropertyChangeListener
{
    /** Space between groups and around the new-document button. */
    private static final int GAP = 4;
    /**
     * Smallest width doLayout gives a horizontal button when squeezing, and the starting value for
     * the adjust-width action's search.
     */
    private static final int MIN_BUTTON_WIDTH = 24;

    private final DTDocumentContainer fContainer;
    /**
     * When true, getLayoutOrder puts a GAP-sized gap between consecutive groups.
     */
    private final boolean fShowsSeveralGroups;
    private int fOrientation;
    /**
     * Caps each button's width in both getPreferredSize and doLayout; the adjust-width action
     * overwrites it.
     */
    private int fMaxWidth;
    /**
     * Groups in bar order; addGroup's contains check keeps each group in the list once.
     */
    private final List<DTGroup> fGroups = new ArrayList<DTGroup>();
    /**
     * Keyed by reference, not equals; after each rebuild it holds exactly the docked documents of
     * fGroups.
     */
    private final Map<DTClient, DocumentButton> fButtons = new IdentityHashMap<DTClient, DocumentButton>();
    private JButton fNewButton;
    /**
     * May name a document that has no button, in which case getSelectedDocument returns null.
     */
    private DTClient fSelectedDocument;
    private MJAbstractAction fAlphabetizeAction;
    private MJAbstractAction fAdjustWidthAction;
    /**
     * Built once and cached, so key bindings keep the same action objects.
     */
    private Action[] fHypotheticalMoveActions;

    /**
     * @param orientation SwingConstants.HORIZONTAL or VERTICAL
     * @param maxWidth the widest a button may be
     * @param noGroup whether the container has no group of its own, so documents of several groups
     * show, with a gap between groups
     */
    DTDocumentBar(DTDocumentContainer container, int orientation, int maxWidth, boolean noGroup)
    {
        fContainer = container;
        fOrientation = orientation;
        fMaxWidth = maxWidth;
        fShowsSeveralGroups = noGroup;
        setName("DocumentBar");
        // A plain press that is neither a popup trigger nor a popup precursor starts a bar drag;
        // the popup trigger is checked on both press and release because platforms report it on
        // either.
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e)
            {
                if (e.isPopupTrigger()) {
                    showBarMenu(e);
                } else if (!MJUtilities.isPopupPrecursor(e)) {
                    fContainer.startBarDrag(DTDocumentBar.this);
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger()) {
                    showBarMenu(e);
                }
            }
        });
    }

    /**
     * Replaces any earlier new-document button, so only one is a child; its text is hidden when
     * the action has a small icon, leaving just the icon.
     */
    void setNewAction(Action action)
    {
        if (fNewButton != null) {
            remove(fNewButton);
        }
        fNewButton = new JButton(action);
        fNewButton.setName("NewDocument");
        fNewButton.setFocusable(false);
        fNewButton.setMargin(new Insets(1, 1, 1, 1));
        fNewButton.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        add(fNewButton);
        revalidate();
        repaint();
    }

    // -----------------------------------------------------------------------
    // Groups and documents

    void addGroup(DTGroup group)
    {
        // Adding a group twice does nothing, so the bar never registers twice on the same list.
        if (!fGroups.contains(group)) {
            fGroups.add(group);
            group.getDockedDocuments().addListener(this);
            rebuild();
        }
    }

    void removeGroup(DTGroup group)
    {
        // Stops listening only if the group was actually on the bar.
        if (fGroups.remove(group)) {
            group.getDockedDocuments().removeListener(this);
            rebuild();
        }
    }

    Iterator<DTGroup> getGroupIterator()
    {
        // Iterates a copy, so callers may add or remove groups while iterating.
        return new ArrayList<DTGroup>(fGroups).iterator();
    }

    int getGroupCount()
    {
        return fGroups.size();
    }

    /** @return the documents in bar order */
    Iterator<DTClient> getClientIterator()
    {
        // Concatenates the groups' docked lists in group order, e.g. groups [a1, a2] and [b1] give
        // a1, a2, b1.
        List<DTClient> docs = new ArrayList<DTClient>();
        for (DTGroup group : fGroups) {
            docs.addAll(group.getDockedDocuments());
        }
        return docs.iterator();
    }

    boolean isEmpty()
    {
        // True with no groups too.
        return !getClientIterator().hasNext();
    }

    /** Marks the document's button as the selected one. */
    void clientSelected(DTClient doc)
    {
        // A null doc deselects every button; buttons are matched by reference.
        fSelectedDocument = doc;
        for (DocumentButton button : fButtons.values()) {
            button.setSelected(button.iDoc == doc);
        }
    }

    DTClient getSelectedDocument()
    {
        // Null once the remembered document no longer has a button on the bar.
        return fButtons.containsKey(fSelectedDocument) ? fSelectedDocument : null;
    }

    /**
     * Every list change, whatever its index, rebuilds the whole bar.
     */
    public void objectAdded(DTNotifyingList list, DTClient doc, int index)
    {
        rebuild();
    }

    public void objectRemoved(DTNotifyingList list, DTClient doc, int index)
    {
        rebuild();
    }

    public void objectMoved(DTNotifyingList list, DTClient doc, int from, int to)
    {
        rebuild();
    }

    public void objectsReordered(DTNotifyingList list)
    {
        rebuild();
    }

    /** Updates a button when its document's title or icon changes. */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Null when the event's source is not a document with a button; selection changes are
        // skipped since clientSelected shows selection.
        DocumentButton button = fButtons.get(e.getSource());
        if (button != null && !DTOccupant.SELECTED_PROPERTY.equals(e.getPropertyName())) {
            button.update();
            revalidate();
            repaint();
        }
    }

    /** Makes one button per document, reusing existing ones, in bar order. */
    private void rebuild()
    {
        // Reused buttons are taken out of this copy, so whatever is left afterwards belongs to
        // documents no longer on the bar.
        Map<DTClient, DocumentButton> old = new IdentityHashMap<DTClient, DocumentButton>(fButtons);
        fButtons.clear();
        for (Iterator<DTClient> it = getClientIterator(); it.hasNext();) {
            DTClient doc = it.next();
            DocumentButton button = old.remove(doc);
            if (button == null) {
                button = new DocumentButton(doc);
                // The property listener is added only with a new button and removed only when its
                // button is dropped, so each shown document is registered once.
                doc.addPropertyListener(this);
            }
            fButtons.put(doc, button);
        }
        for (DocumentButton button : old.values()) {
            button.iDoc.removePropertyListener(this);
            remove(button);
        }
        // Adding a component that is already a child moves it to the end, so this pass leaves the
        // children in bar order.
        for (Iterator<DTClient> it = getClientIterator(); it.hasNext();) {
            DocumentButton button = fButtons.get(it.next());
            button.setSelected(button.iDoc == fSelectedDocument);
            add(button);
        }
        // Re-added last, so it stays after every document button.
        if (fNewButton != null) {
            add(fNewButton);
        }
        revalidate();
        repaint();
    }

    // -----------------------------------------------------------------------
    // Orientation, size and layout

    void setOrientation(int orientation)
    {
        if (orientation != fOrientation) {
            fOrientation = orientation;
            revalidate();
            repaint();
        }
    }

    int getOrientation()
    {
        return fOrientation;
    }

    int getMaxWidth()
    {
        return fMaxWidth;
    }

    private boolean isHorizontal()
    {
        return fOrientation == SwingConstants.HORIZONTAL;
    }

    /** @return the buttons in order, with null where a gap goes between groups */
    private List<Component> getLayoutOrder()
    {
        // E.g. two groups with several groups shown and a new button: [a1, a2, null, b1, null,
        // new]; no gap before the first group, and documents without a button are skipped.
        List<Component> order = new ArrayList<Component>();
        for (DTGroup group : fGroups) {
            if (fShowsSeveralGroups && !order.isEmpty()) {
                order.add(null);
            }
            for (DTClient doc : group.getDockedDocuments()) {
                if (fButtons.containsKey(doc)) {
                    order.add(fButtons.get(doc));
                }
            }
        }
        if (fNewButton != null) {
            order.add(null);
            order.add(fNewButton);
        }
        return order;
    }

    @Override
    public Dimension getPreferredSize()
    {
        // An explicitly set preferred size wins over the computed one.
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Insets insets = getInsets();
        int along = 0;
        int across = 0;
        for (Component c : getLayoutOrder()) {
            // A gap counts GAP each way; widths are capped. E.g. horizontal, one group, buttons 80
            // and 150 wide, all 20 high, max 120: along = 80 + 120 = 200, across = 20.
            Dimension size = c == null ? new Dimension(GAP, GAP) : c.getPreferredSize();
            int width = Math.min(size.width, fMaxWidth);
            along += isHorizontal() ? width : size.height;
            across = Math.max(across, isHorizontal() ? size.height : width);
        }
        return isHorizontal()
            ? new Dimension(along + insets.left + insets.right, across + insets.top + insets.bottom)
            : new Dimension(across + insets.left + insets.right, along + insets.top + insets.bottom);
    }

    /**
     * Buttons take their preferred length up to the maximum width; in a horizontal bar too short
     * for them all, they share the room in proportion.
     */
    @Override
    public void doLayout()
    {
        Insets insets = getInsets();
        List<Component> order = getLayoutOrder();
        // A vertical bar has unbounded room, so it is never scaled.
        int room = isHorizontal() ? getWidth() - insets.left - insets.right : Integer.MAX_VALUE;
        int wanted = 0;
        for (Component c : order) {
            wanted += c == null ? GAP : Math.min(c.getPreferredSize().width, fMaxWidth);
        }
        // E.g. room 150, wanted 200: scale 0.75, so a button capped at 120 gets 90. Gaps keep
        // their full GAP and no button goes below MIN_BUTTON_WIDTH, so the row can end past the
        // inner width.
        float scale = isHorizontal() && wanted > room ? room / (float) wanted : 1f;
        int pos = isHorizontal() ? insets.left : insets.top;
        for (Component c : order) {
            if (c == null) {
                pos += GAP;
            } else if (isHorizontal()) {
                int w = Math.max(MIN_BUTTON_WIDTH, (int) (Math.min(c.getPreferredSize().width, fMaxWidth) * scale));
                c.setBounds(pos, insets.top, w, getHeight() - insets.top - insets.bottom);
                pos += w;
            } else {
                // Vertical buttons take the full inner width and their uncapped preferred height.
                int h = c.getPreferredSize().height;
                c.setBounds(insets.left, pos, getWidth() - insets.left - insets.right, h);
                pos += h;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Actions

    /** A check box action that keeps the documents of every group on the bar in title order. */
    Action getAlphabetizeAction()
    {
        if (fAlphabetizeAction == null) {
            // If every group is alphabetized this turns it off for all, otherwise on for all.
            fAlphabetizeAction = new MJAbstractAction(fContainer.getDesktop().getString("action.AlphabetizeDocuments")) {
                public void actionPerformed(ActionEvent e)
                {
                    boolean alphabetize = !isAlphabetized();
                    for (DTGroup group : fGroups) {
                        group.setAlphabetizeDocuments(alphabetize);
                    }
                    setSelected(alphabetize);
                }
            };
            fAlphabetizeAction.setComponentName("AlphabetizeDocuments");
        }
        // Refreshed on every fetch, since groups or their settings may have changed since the last
        // one.
        fAlphabetizeAction.setSelected(isAlphabetized());
        return fAlphabetizeAction;
    }

    private boolean isAlphabetized()
    {
        for (DTGroup group : fGroups) {
            if (!group.getAlphabetizeDocuments()) {
                return false;
            }
        }
        // With no groups the bar counts as not alphabetized.
        return !fGroups.isEmpty();
    }

    /** An action that sets the maximum width to that of the widest button, so no title is cut. */
    Action getAdjustWidthAction()
    {
        if (fAdjustWidthAction == null) {
            fAdjustWidthAction = new MJAbstractAction(fContainer.getDesktop().getString("action.AdjustBarWidth")) {
                public void actionPerformed(ActionEvent e)
                {
                    // Only document buttons are measured; the container is revalidated too because
                    // the bar's own preferred size changes.
                    int widest = MIN_BUTTON_WIDTH;
                    for (DocumentButton button : fButtons.values()) {
                        widest = Math.max(widest, button.getPreferredSize().width);
                    }
                    fMaxWidth = widest;
                    revalidate();
                    fContainer.revalidate();
                    fContainer.repaint();
                }
            };
            fAdjustWidthAction.setComponentName("AdjustBarWidth");
        }
        fAdjustWidthAction.setEnabled(true);
        return fAdjustWidthAction;
    }

    /**
     * @return the actions that move the selected document to the beginning, back one, on one and
     * to the end of its group's buttons, enabled where that is possible now
     */
    Action[] getDocumentMoveActions()
    {
        Action[] actions = createMoveActions();
        for (Action action : actions) {
            // Built fresh on each call, so the enabled states match the selection at the moment a
            // menu is shown.
            action.setEnabled(((MoveAction) action).targetIndex() != -1);
        }
        return actions;
    }

    /**
     * @return move actions for key bindings: always enabled, they act on whichever document is
     * selected when they run. Each has an accelerator, and its name serves as the binding key.
     */
    Action[] getHypotheticalDocumentMoveActions()
    {
        if (fHypotheticalMoveActions == null) {
            // Unlike getDocumentMoveActions, enabled state is never updated here; actionPerformed
            // rechecks targetIndex each time it runs.
            fHypotheticalMoveActions = createMoveActions();
        }
        return fHypotheticalMoveActions;
    }

    private Action[] createMoveActions()
    {
        // Ctrl+Shift with Home, Page Up, Page Down and End; the MIN_VALUE and MAX_VALUE deltas
        // mean to the beginning and to the end.
        int mask = InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK;
        return new Action[] {
            new MoveAction("action.MoveDocumentToBeginning", KeyEvent.VK_HOME, mask, Integer.MIN_VALUE),
            new MoveAction("action.MoveDocumentBack", KeyEvent.VK_PAGE_UP, mask, -1),
            new MoveAction("action.MoveDocumentForward", KeyEvent.VK_PAGE_DOWN, mask, 1),
            new MoveAction("action.MoveDocumentToEnd", KeyEvent.VK_END, mask, Integer.MAX_VALUE)
        };
    }

    /**
     * Moves the selected document within its group's documents. Nothing moves while the group is
     * alphabetized.
     */
    private class MoveAction extends MJAbstractAction
    {
        private final int iDelta;

        MoveAction(String key, int keyCode, int modifiers, int delta)
        {
            super(fContainer.getDesktop().getString(key));
            iDelta = delta;
            // E.g. "action.MoveDocumentBack" gives the component name "MoveDocumentBack".
            setComponentName(key.substring(key.indexOf('.') + 1));
            setAccelerator(KeyStroke.getKeyStroke(keyCode, modifiers));
        }

        /** @return the new index of the selected document in its group, or -1 if it cannot move */
        int targetIndex()
        {
            DTClient doc = getSelectedDocument();
            // Also -1 when the selected document has no button, since getSelectedDocument then
            // returns null.
            if (doc == null || doc.getGroup() == null || doc.getGroup().getAlphabetizeDocuments()) {
                return -1;
            }
            List<DTClient> docs = doc.getGroup().getDockedDocuments();
            int index = docs.indexOf(doc);
            // Computed in long so index plus delta cannot overflow. E.g. four documents, selected
            // at 0: back gives -1, forward 1, end 3, and beginning 0, which equals index and so
            // yields -1.
            long target = iDelta == Integer.MIN_VALUE ? 0 : iDelta == Integer.MAX_VALUE ? docs.size() - 1 : (long) index + iDelta;
            return target < 0 || target >= docs.size() || target == index ? -1 : (int) target;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Recomputed at run time, so a cached key-bound action acts on the current selection.
            int target = targetIndex();
            if (target != -1) {
                DTClient doc = getSelectedDocument();
                List<DTClient> docs = doc.getGroup().getDockedDocuments();
                // Removing first makes target the final position: [a, b, c] with b moved forward
                // gives target 2, then [a, c], then [a, c, b]; each list change rebuilds the bar.
                docs.remove(doc);
                docs.add(target, doc);
            }
        }
    }

    private void showBarMenu(MouseEvent e)
    {
        // Built anew on every popup.
        JPopupMenu menu = new JPopupMenu();
        menu.add(fContainer.getBarToNorthAction());
        menu.add(fContainer.getBarToSouthAction());
        menu.add(fContainer.getBarToEastAction());
        menu.add(fContainer.getBarToWestAction());
        menu.add(fContainer.getBarHideAction());
        menu.addSeparator();
        // The check box item shows the alphabetize action's selected state.
        menu.add(new JCheckBoxMenuItem(getAlphabetizeAction()));
        menu.add(getAdjustWidthAction());
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    // -----------------------------------------------------------------------
    // Drag and drop

    void addDropTargetListener(DropTargetListener listener) throws TooManyListenersException
    {
        // The drop target is created on first use; a DropTarget holds one listener, so a second
        // add throws TooManyListenersException.
        if (getDropTarget() == null) {
            setDropTarget(new DropTarget());
        }
        getDropTarget().addDropTargetListener(listener);
    }

    void removeDropTargetListener(DropTargetListener listener)
    {
        if (getDropTarget() != null) {
            getDropTarget().removeDropTargetListener(listener);
        }
    }

    /**
     * The button of one document. A press selects the document; a drag past a few pixels drags
     * the document to another place; the popup offers the document's close and undock actions.
     */
    private class DocumentButton extends JToggleButton
    {
        final DTClient iDoc;
        /**
         * The left press that may become a drag; cleared on release and when a drag starts, so one
         * press starts at most one drag.
         */
        private MouseEvent iPress;

        DocumentButton(DTClient doc)
        {
            iDoc = doc;
            setName("DocumentButton" + doc.getShortTitle());
            setFocusable(false);
            setMargin(new Insets(1, 2, 1, 2));
            setHorizontalAlignment(LEADING);
            update();
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e)
                {
                    if (e.isPopupTrigger()) {
                        showMenu(e);
                    } else if (SwingUtilities.isLeftMouseButton(e)) {
                        // Selection goes through the document itself; the button's toggle state is
                        // set again on release.
                        iPress = e;
                        iDoc.setSelected(true);
                    }
                }

                public void mouseReleased(MouseEvent e)
                {
                    iPress = null;
                    // Sets the toggle state from fSelectedDocument, so a click shows the bar's
                    // selection rather than a plain toggle.
                    setSelected(iDoc == fSelectedDocument);
                    if (e.isPopupTrigger()) {
                        showMenu(e);
                    }
                }
            });
            addMouseMotionListener(new MouseAdapter() {
                public void mouseDragged(MouseEvent e)
                {
                    // A drag counts only after the pointer moves more than 4 pixels from the press
                    // point.
                    if (iPress != null && e.getPoint().distance(iPress.getPoint()) > 4) {
                        iPress = null;
                        fContainer.startClientDrag(iDoc, DocumentButton.this);
                    }
                }
            });
        }

        void update()
        {
            // The button shows the constrained title, and the tooltip the full one.
            setText(iDoc.getConstrainedTitle());
            setIcon(iDoc.getSmallIcon());
            setToolTipText(iDoc.getTitle());
        }

        private void showMenu(MouseEvent e)
        {
            // Set directly, without touching button states, so the move actions in this menu act
            // on this button's document.
            fSelectedDocument = iDoc;
            JPopupMenu menu = new JPopupMenu();
            menu.add(iDoc.getCloseAction());
            menu.add(fContainer.getCloseAllExceptAction(iDoc));
            menu.add(fContainer.getCloseSelectAction(iDoc));
            // The undock entry is offered only when the document permits a user undock.
            if (iDoc.permitUserUndock()) {
                menu.addSeparator();
                menu.add(iDoc.getUndockAction());
            }
            menu.addSeparator();
            for (Action action : getDocumentMoveActions()) {
                menu.add(action);
            }
            menu.show(this, e.getX(), e.getY());
        }
    }
}
