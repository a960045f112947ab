package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Frame holding several clients: the desktop's main frame, or the frame of an undocked group.
 * <p>
 * The main frame nests its occupants (groups in their group frames, ungrouped singletons in
 * their client frames, and under PER_FRAME containment the shared documents) in a
 * DTNestingContainer by the paths of their DTNestedLocations; with docked minimizing and
 * maximizing enabled that sits in a DTBorderContainer. A client added to the main frame goes to
 * its group's frame (the group is docked first if needed), under PER_FRAME a document goes to the
 * shared documents (where its group then shows, until its last document there goes), and any
 * other client is nested itself. An undocked group's frame shows the
 * group frame and puts every client there. Removing a client takes it out of where it was put;
 * the frame stays.
 * <p>
 * The frame keeps the selection among its internal frames: selecting one deselects the others
 * that neither contain it nor lie in it, and the menu bar follows the innermost one.
 */
public class DTMultipleClientFrame extends DTFrame {

    private static final String FRAME_TAG = "Frame";

    private boolean fIsMain;
    private DTGroup fGroup;
    private DTNestingContainer fNest;
    private DTBorderContainer fBorders;
    private DTDocuments fSharedDocuments;
    /** The occupants placed directly in this frame */
    private List<DTOccupant> fOccupants = new ArrayList<DTOccupant>();
    private List<DTInternalFrame> fSelectedFrames = new ArrayList<DTInternalFrame>();
    private List<DTOnTopWindow> fOnTopWindows = new ArrayList<DTOnTopWindow>();
    private JLabel fStatusText;
    private boolean fTitlesVisible = true;
    private final MJAbstractAction fToggleTitlesAction = new MJAbstractAction("Titles", true) {
        public void actionPerformed(ActionEvent e) {
            setTitlesVisible(!fTitlesVisible);
        }
    };
    private final Action fNextToolAction = new MJAbstractAction() {
        public void actionPerformed(ActionEvent e) {
            selectTool(1);
        }
    };
    private final Action fPrevToolAction = new MJAbstractAction() {
        public void actionPerformed(ActionEvent e) {
            selectTool(-1);
        }
    };

    public DTMultipleClientFrame(Desktop desktop, String title, Icon icon, DTGroup group, boolean isMain) {
        super(desktop, title);
        fIsMain = isMain;
        fGroup = isMain ? null : group;
        setName(isMain ? "DesktopMainFrame" : title + "Frame");
        fToggleTitlesAction.setComponentName("ToggleTitles");
        setFrameIcon(icon);
        fToolBarContainer = new DTToolBarContainer();
        getContentPane().add(fToolBarContainer, BorderLayout.NORTH);
        if (isMain) {
            fStatusText = new JLabel(" ");
            fStatusText.setName("StatusText");
            fStatusText.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            setStatusBar(fStatusText);
            fLocation = new DTFloatingLocation(true);
            fLocation.setFrame(this);
            fNest = new DTNestingContainer(desktop, getContentPane());
            fNest.setFrame(this);
            if (desktop.isDockedMinMaxSupportedAndEnabled()) {
                fBorders = new DTBorderContainer(desktop, null, null);
                fBorders.setFrame(this);
                fBorders.setCenterComponent(fNest);
                setCenter(fBorders);
            } else {
                setCenter(fNest);
            }
        } else if (fGroup != null) {
            // The group leaves the frame that holds it, as a layout restore moves it here.
            if (fGroup.getContainingFrame() instanceof DTMultipleClientFrame) {
                ((DTMultipleClientFrame) fGroup.getContainingFrame()).removeGroup(fGroup);
            }
            DTGroupFrame groupFrame = fGroup.getGroupFrame();
            groupFrame.setTitleBarVisible(false);
            groupFrame.setBorderVisible(false);
            setCenter(groupFrame);
            setStatusBar(fGroup.getStatusBar());
            DTLocation location = fGroup.getLastUndockedLocation();
            if (location == null) {
                location = new DTFloatingLocation(true);
            }
            location.setFrame(this);
            location.setContainer(null);
            applyLocation(location);
            fGroup.setContainingFrame(this);
            fOccupants.add(fGroup);
            fGroup.setLocation(location);
            adoptDocuments(fGroup);
        }
        installMenuBar(null, fGroup);
    }

    public boolean isMainFrame() {
        return fIsMain;
    }

    /** The location that follows the main frame's bounds. */
    DTFloatingLocation getLocationToUpdate() {
        return (DTFloatingLocation) fLocation;
    }

    boolean contains(DTOccupant occupant) {
        return fOccupants.contains(occupant);
    }

    /* Clients */

    public void addClient(DTClient client, DTLocation location) {
        DTGroup group = client.getGroup();
        int containment = fDesktop.getDocumentContainment();
        if (fGroup != null) {
            addToGroupFrame(fGroup, client, location);
        } else if (!client.isSingleton() && containment == Desktop.PER_FRAME) {
            createSharedDocuments();
            if (!contains(fSharedDocuments)) {
                addDocuments(fSharedDocuments, null);
            }
            DTDocumentContainer container = fSharedDocuments.getDocumentContainer();
            if (fDesktop.isRestoringLayout()) {
                container.beginRestore();
            }
            container.add(client, location);
            // The group shows where its documents are, unless it is docked here itself.
            if (group != null && group.getLocation() == null && fSharedDocuments.getLocation() != null) {
                DTLocation groupLocation = DTLocation.clone(fSharedDocuments.getLocation());
                groupLocation.setFrame(this);
                groupLocation.setContainer(container);
                if (group.getContainingFrame() != this) {
                    group.setContainingFrame(this);
                }
                group.setLocation(groupLocation);
            }
        } else if (group != null && (client.isSingleton() || containment == Desktop.PER_GROUP)) {
            if (!contains(group)) {
                addGroup(group, null);
            }
            addToGroupFrame(group, client, location);
        } else {
            addOccupant(client, location);
        }
        // A client that comes back selected (a layout restore re-adds it) is the selection again.
        if (client.isSelected() && SwingUtilities.isDescendingFrom(client.getInternalFrame(), this)) {
            internalFrameSelected(client.getInternalFrame(), true);
        }
    }

    private void addToGroupFrame(DTGroup group, DTClient client, DTLocation location) {
        DTGroupFrame groupFrame = group.getGroupFrame();
        if (!client.isSingleton() && fDesktop.isRestoringLayout()) {
            groupFrame.beginRestore();
        }
        groupFrame.add(client, location);
    }

    public void removeClient(DTClient client) {
        DTLocation location = client.getLocation();
        if (location == null) {
            return;
        }
        DTGroup group = client.getGroup();
        if (contains(client)) {
            removeOccupant(client);
        } else if (fSharedDocuments != null && location.getContainer() == fSharedDocuments.getDocumentContainer()) {
            fSharedDocuments.getDocumentContainer().remove(client);
            // A group shown only by its shared documents closes with the last of them.
            if (group != null && !contains(group) && group.getLocation() != null
                    && group.getLocation().getContainer() == location.getContainer()
                    && group.getDockedDocuments().isEmpty()) {
                group.setLocation(null);
            }
        } else if (group != null && group.hasInternalFrame() && contains(group)) {
            group.getGroupFrame().remove(client);
        } else if (location.getContainer() != null) {
            location.getContainer().remove(client);
        }
        if (fSelectedFrames.remove(client.hasInternalFrame() ? client.getInternalFrame() : null)) {
            updateMenuBar(null);
        }
        if (client.getLocation() == location) {
            location.setContainer(null);
            client.setLocation(null);
        }
    }

    /**
     * Shows the client without selecting it, so the frame is not activated: it is brought to the
     * front of its container, and the menus follow it.
     */
    void mergeClient(DTClient client) {
        moveToFront(client, DTContainer.Scope.NEST);
        updateMenuBar(client);
    }

    /* Groups and shared documents */

    /**
     * Docks the group here, at its last docked location or the desktop's default one.
     */
    void addGroup(DTGroup group, DTLocation location) {
        if (contains(group)) {
            return;
        }
        if (location == null) {
            location = group.getLastDockedLocation();
            if (location == null || location.isMaximized() || location.isMinimized()) {
                location = fDesktop.getDefaultGroupDockLocation();
            }
        }
        if (group.getContainingFrame() != this) {
            group.setContainingFrame(this);
        }
        addOccupant(group, location);
        group.setContainingFrame(this); // now placed: fires the pending opened event
        adoptDocuments(group);
    }

    /** The documents a group brings along are now in this frame. */
    private void adoptDocuments(DTGroup group) {
        for (DTClient document : group.getDockedDocuments()) {
            if (document.getLocation() != null) {
                document.getLocation().setFrame(this);
            }
        }
    }

    void removeGroup(DTGroup group) {
        if (!contains(group)) {
            return;
        }
        if (group == fGroup) {
            setCenter(null);
            fOccupants.remove(group);
            if (group.getLocation() != null && group.getLocation().getFrame() == this) {
                group.setLocation(null);
            }
            group.getGroupFrame().setTitleBarVisible(true);
            group.getGroupFrame().setBorderVisible(true);
        } else {
            removeOccupant(group);
        }
        if (group.hasInternalFrame()) {
            fSelectedFrames.remove(group.getInternalFrame());
        }
    }

    DTDocuments getSharedDocuments() {
        return fSharedDocuments;
    }

    DTDocumentContainer getSharedDocumentContainer() {
        return fSharedDocuments == null ? null : fSharedDocuments.getDocumentContainer();
    }

    /** Returns the shared documents, made on first use. */
    DTDocuments createSharedDocuments() {
        if (fSharedDocuments == null) {
            fSharedDocuments = new DTDocuments(fDesktop, this, null);
        }
        return fSharedDocuments;
    }

    /**
     * Makes the shared documents from saved state. Shared documents that exist already take
     * their place unless they hold documents, in which case they are kept.
     */
    DTDocuments createSharedDocuments(Object state) {
        if (fSharedDocuments != null && !fSharedDocuments.getDocumentContainer().isEmpty()) {
            return fSharedDocuments;
        }
        DTLocation location = null;
        if (contains(fSharedDocuments)) {
            location = DTLocation.clone(fSharedDocuments.getLocation());
            removeDocuments(fSharedDocuments);
        }
        fSharedDocuments = new DTDocuments(fDesktop, this, state);
        if (location != null) {
            addDocuments(fSharedDocuments, location);
        }
        return fSharedDocuments;
    }

    void addDocuments(DTDocuments documents, DTLocation location) {
        if (location == null) {
            location = documents.getLastDockedLocation();
            if (location == null) {
                location = fDesktop.getDefaultGroupDockLocation();
            }
        }
        addOccupant(documents, location);
    }

    void removeDocuments(DTDocuments documents) {
        if (contains(documents)) {
            removeOccupant(documents);
            fSelectedFrames.remove(documents.getInternalFrame());
        }
    }

    private void addOccupant(DTOccupant occupant, DTLocation location) {
        DTInternalFrame frame = occupant.getInternalFrame();
        frame.setBorderVisible(true);
        if (fBorders != null && location instanceof DTBorderLocation) {
            if (location.getEdge() == SwingConstants.CENTER) {
                fBorders.revealCenterComponent();
            }
            fBorders.add(occupant, location);
        } else {
            if (fBorders != null) {
                fBorders.revealCenterComponent();
            }
            fNest.add(occupant, location);
        }
        fOccupants.add(occupant);
        if (occupant instanceof DTGroup && fDesktop.isRestoringLayout()) {
            ((DTGroup) occupant).getGroupFrame().beginRestore();
        }
        updateTitleBars();
    }

    private void removeOccupant(DTOccupant occupant) {
        DTLocation location = occupant.getLocation();
        containerOf(occupant).remove(occupant);
        fOccupants.remove(occupant);
        if (occupant.getLocation() == location && location != null) {
            location.setContainer(null);
            occupant.setLocation(null);
        }
        updateTitleBars();
    }

    /** Shows each occupant's title bar while titles are on, except a lone one that asks not to. */
    private void updateTitleBars() {
        if (!fIsMain) {
            return;
        }
        for (DTOccupant occupant : fOccupants) {
            occupant.getInternalFrame().setTitleBarVisible(
                fTitlesVisible && !(fOccupants.size() == 1 && occupant.hideTitleWhenSolo()));
        }
    }

    /* Front and selection */

    void moveToFront(DTClient client, DTContainer.Scope scope) {
        DTLocation location = client.getLocation();
        if (location == null) {
            return;
        }
        DTGroup group = client.getGroup();
        if (contains(client)) {
            containerOf(client).toFront(client, scope);
        } else if (fSharedDocuments != null && location.getContainer() == fSharedDocuments.getDocumentContainer()) {
            fSharedDocuments.getDocumentContainer().toFront(client, scope);
            if (contains(fSharedDocuments)) {
                containerOf(fSharedDocuments).toFront(fSharedDocuments, scope);
            }
        } else if (group != null && contains(group)) {
            group.getGroupFrame().toFront(client, scope);
            if (group != fGroup) {
                containerOf(group).toFront(group, scope);
            }
        } else if (location.getContainer() != null) {
            location.getContainer().toFront(client, scope);
        }
        raise(scope);
    }

    void moveToFront(DTGroup group, DTContainer.Scope scope) {
        if (contains(group) && group != fGroup) {
            containerOf(group).toFront(group, scope);
        }
        raise(scope);
    }

    private DTContainer containerOf(DTOccupant occupant) {
        DTLocation location = occupant.getLocation();
        return (fBorders != null && location != null && location.isIn(fBorders)) ? fBorders : fNest;
    }

    private void raise(DTContainer.Scope scope) {
        if (scope == DTContainer.Scope.FRAME && isVisible()) {
            if ((getExtendedState() & ICONIFIED) != 0) {
                setExtendedState(getExtendedState() & ~ICONIFIED);
            }
            toFront();
        }
    }

    void internalFrameSelected(DTInternalFrame frame, boolean selected) {
        if (selected) {
            for (DTInternalFrame other : new ArrayList<DTInternalFrame>(fSelectedFrames)) {
                if (other != frame && !SwingUtilities.isDescendingFrom(other, frame)
                        && !SwingUtilities.isDescendingFrom(frame, other) && other.getOccupant() != null) {
                    fSelectedFrames.remove(other);
                    other.getOccupant().setSelected(false);
                }
            }
            if (!fSelectedFrames.contains(frame)) {
                fSelectedFrames.add(frame);
            }
        } else {
            fSelectedFrames.remove(frame);
        }
        updateMenuBar(null);
    }

    /**
     * The selected occupant of this frame: the one whose internal frame lies innermost among the
     * selected ones, or null.
     */
    DTSelectable getSelection() {
        DTInternalFrame innermost = null;
        for (DTInternalFrame frame : fSelectedFrames) {
            if (innermost == null || SwingUtilities.isDescendingFrom(frame, innermost)) {
                innermost = frame;
            }
        }
        return innermost == null ? null : innermost.getOccupant();
    }

    DTClient getSelectedClient() {
        DTSelectable selection = getSelection();
        return selection instanceof DTClient ? (DTClient) selection : null;
    }

    /**
     * Gives the menu bar the selected client (or the given one) and its document container. The
     * bar is made anew when the menu bar to merge with changes.
     */
    private void updateMenuBar(DTClient client) {
        DTSelectable selection = client != null ? client : getSelection();
        client = selection instanceof DTClient ? (DTClient) selection : null;
        DTGroup group = fGroup;
        if (group == null) {
            group = selection instanceof DTGroup ? (DTGroup) selection : (client != null ? client.getGroup() : null);
        }
        JMenuBar source = DTMenuBar.getMergeSource(client, group);
        if (fMenuBar == null || source != fMenuBar.getMergeSource()) {
            installMenuBar(client, group);
        } else {
            fMenuBar.setClient(client);
        }
        DTDocumentContainer container = null;
        if (fIsMain && fDesktop.getDocumentContainment() == Desktop.PER_FRAME) {
            container = getSharedDocumentContainer();
        } else if (group != null && group.hasDocumentContainer()) {
            container = group.getDocumentContainer();
        }
        fMenuBar.setDocumentContainer(container);
    }

    /** Action that selects the next tool (singleton, group or shared documents) of this frame. */
    Action getNextToolAction() {
        return fNextToolAction;
    }

    Action getPrevToolAction() {
        return fPrevToolAction;
    }

    private void selectTool(int step) {
        List<DTOccupant> tools = new ArrayList<DTOccupant>();
        for (DTOccupant occupant : fOccupants) {
            tools.add(occupant);
            if (occupant instanceof DTGroup) {
                for (DTClient singleton : ((DTGroup) occupant).getSingletons()) {
                    if (singleton.getLocation() != null && singleton.getLocation().getFrame() == this) {
                        tools.add(singleton);
                    }
                }
            }
        }
        if (tools.isEmpty()) {
            return;
        }
        DTSelectable selection = getSelection();
        if (selection instanceof DTClient && !tools.contains(selection)) {
            DTClient client = (DTClient) selection;
            selection = tools.contains(client.getGroup()) ? client.getGroup() : fSharedDocuments;
        }
        int index = tools.indexOf(selection);
        int next = index < 0 ? (step > 0 ? 0 : tools.size() - 1) : (index + step + tools.size()) % tools.size();
        tools.get(next).setSelected(true);
    }

    /** Checked action that shows or hides the title bars of the main frame's occupants. */
    Action getToggleTitlesAction() {
        return fToggleTitlesAction;
    }

    private void setTitlesVisible(boolean visible) {
        fTitlesVisible = visible;
        fToggleTitlesAction.setSelected(visible);
        updateTitleBars();
    }

    /* On-top windows of undocked singletons */

    void addOnTopWindow(DTOnTopWindow window) {
        fOnTopWindows.add(window);
    }

    void removeOnTopWindow(DTOnTopWindow window) {
        fOnTopWindows.remove(window);
    }

    void setOnTopWindowsVisible(DTGroup group, boolean visible) {
        for (DTOnTopWindow window : fOnTopWindows) {
            if (window.getClient().getGroup() == group) {
                window.setVisible(visible);
            }
        }
    }

    /* Status, clearing and restoring */

    void setStatusText(String text, boolean paintImmediately) {
        if (fStatusText != null) {
            fStatusText.setText(text == null || text.length() == 0 ? " " : text);
            if (paintImmediately && fStatusText.isShowing()) {
                fStatusText.paintImmediately(0, 0, fStatusText.getWidth(), fStatusText.getHeight());
            }
        }
    }

    /** Many occupants are about to be removed: the layout waits until endClear. */
    void beginClear() {
        if (fNest != null) {
            fNest.beginMultipleRemove();
        }
    }

    void endClear() {
        if (fNest != null) {
            fNest.endMultipleRemove();
        }
    }

    /** Ends a restore in the document containers, which bring their top documents forward. */
    void endRestore() {
        for (DTOccupant occupant : new ArrayList<DTOccupant>(fOccupants)) {
            if (occupant instanceof DTGroup) {
                ((DTGroup) occupant).getGroupFrame().endRestore();
            }
        }
        if (fSharedDocuments != null) {
            fSharedDocuments.getDocumentContainer().endRestore();
        }
        getContentPane().validate();
    }

    /** An undocked group's frame keeps its state in the group. */
    public void saveState() {
        if (fGroup != null) {
            fGroup.saveFrameState(getRecoverableState(false));
        }
    }

    protected void attemptClose() {
        if (fIsMain) {
            if (fDesktop.mustHaveMainFrame()) {
                fDesktop.attemptClose();
            } else {
                fDesktop.attemptMainFrameClose();
            }
        } else if (fGroup != null) {
            fDesktop.closeGroup(fGroup, true, true);
        }
    }

    /**
     * The frame's bounds and status bar; for the main frame also its title and toolbar settings,
     * its nesting and border layout and, unless flat, the shared document area.
     */
    Object getRecoverableState(boolean flat) {
        State state = new State();
        state.fBounds = fLocation != null && fLocation.getFrameWidth() > 0 ? fLocation.getFrameBounds() : getBounds();
        state.fMaximized = (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
        state.fStatusBar = !hasStatusBar() || isStatusBarVisible();
        state.fTitles = fTitlesVisible;
        if (fIsMain) {
            state.fToolBars = fToolBarContainer.getToolBarCount() > 0 ? fToolBarContainer.getState() : null;
            state.fSplit = fNest.getState(true);
            state.fBorders = fBorders == null ? null : fBorders.getState();
            state.fDocuments = (flat || fSharedDocuments == null) ? null : fSharedDocuments.getDocumentContainer().getState();
        }
        return state;
    }

    void restoreState(Object stateObject) {
        if (!(stateObject instanceof State)) {
            return;
        }
        State state = (State) stateObject;
        if (state.fBounds != null && state.fBounds.width > 0 && state.fBounds.height > 0) {
            setExtendedState(NORMAL);
            setBounds(state.fBounds);
        }
        if (state.fMaximized) {
            setExtendedState(MAXIMIZED_BOTH);
        }
        if (hasStatusBar()) {
            setStatusBarVisible(state.fStatusBar);
        }
        if (fIsMain) {
            setTitlesVisible(state.fTitles);
            if (state.fToolBars != null) {
                fToolBarContainer.restoreState(state.fToolBars);
            }
            // A group the restore moved here from its own frame is still placed there: dock it.
            for (DTGroup group : fDesktop.getGroups()) {
                if (group.getContainingFrame() == this && group.getLocation() != null && group.getLocation().getFrame() != this) {
                    addGroup(group, null);
                }
            }
            if (state.fSplit != null) {
                fNest.restoreState(state.fSplit);
            }
            if (state.fBorders != null && fBorders != null) {
                fBorders.restoreState(state.fBorders);
            }
            if (state.fDocuments != null && fDesktop.getDocumentContainment() == Desktop.PER_FRAME) {
                createSharedDocuments(state.fDocuments);
            }
        }
    }

    /**
     * Writes a state as {@code <Frame X Y Width Height Maximized StatusBar Titles>} with the
     * children {@code ToolBars}, {@code Split}, {@code Borders} and {@code DocumentArea} it has.
     */
    static Element stateToXML(Object stateObject, Document document) {
        State state = (State) stateObject;
        Element element = document.createElement(FRAME_TAG);
        if (state.fBounds != null) {
            element.setAttribute("X", Integer.toString(state.fBounds.x));
            element.setAttribute("Y", Integer.toString(state.fBounds.y));
            element.setAttribute("Width", Integer.toString(state.fBounds.width));
            element.setAttribute("Height", Integer.toString(state.fBounds.height));
        }
        element.setAttribute("Maximized", state.fMaximized ? "yes" : "no");
        element.setAttribute("StatusBar", state.fStatusBar ? "yes" : "no");
        element.setAttribute("Titles", state.fTitles ? "yes" : "no");
        Element[] children = {
            state.fToolBars == null ? null : DTToolBarContainer.stateToXML(state.fToolBars, document),
            state.fSplit == null ? null : DTNestingContainer.stateToXML(state.fSplit, document),
            state.fBorders == null ? null : DTBorderContainer.stateToXML(state.fBorders, document),
            state.fDocuments == null ? null : DTDocumentContainer.stateToXML(state.fDocuments, document)
        };
        for (Element child : children) {
            if (child != null) {
                element.appendChild(child);
            }
        }
        return element;
    }

    static Object stateFromXML(SimpleElement element) throws DataFormatException {
        State state = new State();
        String width = element.getAttribute("Width");
        if (width != null && width.length() > 0) {
            state.fBounds = new Rectangle(DTNestedLocation.readInt(element, "X", 0), DTNestedLocation.readInt(element, "Y", 0),
                                          DTNestedLocation.readInt(element, "Width", 0), DTNestedLocation.readInt(element, "Height", 0));
        }
        state.fMaximized = "yes".equalsIgnoreCase(element.getAttribute("Maximized"));
        state.fStatusBar = !"no".equalsIgnoreCase(element.getAttribute("StatusBar"));
        state.fTitles = !"no".equalsIgnoreCase(element.getAttribute("Titles"));
        SimpleNodeList nodes = element.getChildNodes();
        for (int i = 0, n = nodes.getLength(); i < n; i++) {
            SimpleElement child = nodes.item(i);
            String name = child.getNodeName();
            if ("ToolBars".equals(name)) {
                state.fToolBars = DTToolBarContainer.stateFromXML(child);
            } else if ("Split".equals(name)) {
                state.fSplit = DTNestingContainer.stateFromXML(child);
            } else if ("Borders".equals(name)) {
                state.fBorders = DTBorderContainer.stateFromXML(child);
            } else if ("DocumentArea".equals(name)) {
                state.fDocuments = DTDocumentContainer.stateFromXML(child);
            }
        }
        return state;
    }

    private static class State {
        Rectangle fBounds;
        boolean fMaximized;
        boolean fStatusBar = true;
        boolean fTitles = true;
        Object fToolBars;
        Object fSplit;
        Object fBorders;
        Object fDocuments;
    }
}
