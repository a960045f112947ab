/*
 * Hosts a docked group's documents in an internal frame and shows the toolbars of one client at a
 * time in its toolbar area, falling back on the group's own toolbars when no client is merged or
 * the merged client has none. Non-singleton clients go into the group's document container; the
 * first singleton client swaps that container out of the content pane for a nesting container,
 * wrapped in a border container when docked min/max is supported. Property events from clients and
 * the group drive title updates, toolbar re-merges and the arrangement controls, which show either
 * a toggle toolbar or a combo box depending on the width available. The constructor registers
 * listeners that cleanup removes, and restores are bracketed by beginRestore and endRestore,
 * during which adding a document does not merge toolbars.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJComboBox;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJToggleButton;
import com.mathworks.mwswing.MJToolBar;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.MacAppearanceUtils;
import com.mathworks.util.PlatformInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Internal frame which holds a docked group's documents.
 */
class DTGroupFrame extends DTInternalFrame
        implements ItemListener, DTDocumentContainer.ArrangementListener, DTToolBarContainer.Listener {

    /** The window's group, in which all occupants are held */
    private DTGroup fGroup;

    /** The client whose toolbars are currently shown */
    private DTClient fMergedDocument;

    /**
     * Toolbar and combo box of arrangement actions, placed in the upper-right corner panel.
     */
    private ArrangementControls fArrangementControls;
    /**
     * Given the merged client by mergeToolBars; shown only while the arrangement is MAXIMIZED and
     * a client is merged, and can be lent out through borrowMaximizedButtons.
     */
    private DTMaximizedButtonPanel fMaximizedButtons;
    /**
     * Horizontal box set as the toolbar container's right corner; outside the Mac it also holds
     * the maximized buttons.
     */
    private JComponent fUpperRightPanel;

    /**
     * Created only when docked min/max is supported, with the nesting container as its center;
     * null until the first singleton is added or a restore sets it up.
     */
    private DTBorderContainer fBorderContainer;
    /**
     * Holds singleton clients that are not placed on a border edge; null until singletons are
     * first needed.
     */
    private DTNestingContainer fNestingContainer;

    /**
     * Constructs a docked group frame, including controls for switching doc view arrangement.
     */
    public DTGroupFrame(DTGroup group) {
        // The name is the group title plus a fixed suffix, e.g. "Editors" gives
        // "EditorsGroupFrame".
        setName(group.getTitle() + "GroupFrame");

        setBorderType(false);
        setBorderVisible(true);

        // fGroup has to be assigned before ArrangementControls is built, because its constructor
        // reads the document container and the group's permits through it.
        fGroup = group;
        DTDocumentContainer container = group.getDocumentContainer();
        container.addItemListener(this);
        container.addArrangementListener(this);
        fContentPane.add(container, BorderLayout.CENTER);

        fArrangementControls = new ArrangementControls();
        fMaximizedButtons = new DTMaximizedButtonPanel();
        // Stays hidden until updateMaximizedVisibility sees a maximized arrangement with a merged
        // client.
        fMaximizedButtons.setVisible(false);

        fUpperRightPanel = Box.createHorizontalBox();
        fUpperRightPanel.add(fArrangementControls);
        // On the Mac the maximized buttons sit in the toolbar container's left corner, elsewhere
        // beside the arrangement controls on the right.
        if (PlatformInfo.isMacintosh()) {
            fToolBarContainer.setLeftCorner(fMaximizedButtons);
        } else {
            fUpperRightPanel.add(fMaximizedButtons);
        }
        fToolBarContainer.setRightCorner(fUpperRightPanel);
        fToolBarContainer.addListener(this);
        fToolBarContainer.setAllowRearrangement(fGroup.allowToolBarRearrangement());

        // With a null client the merge always runs, so this installs the group's toolbars; it
        // needs fMaximizedButtons to exist already, since the merge hands it the client.
        mergeToolBars(null);

        // Registered last so events only arrive once the frame is fully built; cleanup removes it.
        group.addPropertyListener(this);
    }

    /**
     * Detaches every listener the constructor and add registered on the group and container; the
     * document container ones only if the group still has a container.
     */
    void cleanup() {
        fGroup.removePropertyListener(this);
        if (fGroup.hasDocumentContainer()) {
            getDocumentContainer().removeItemListener(this);
            getDocumentContainer().removeArrangementListener(this);
        }
        fArrangementControls.cleanup();
        fToolBarContainer.removeAllToolBars();
    }

    /**
     * Restores the state of the singleton containers.  If either state is missing, the existing
     * container is dropped before the containers are set up again.
     */
    void restoreState(Object singletonState, Object residueState) {
        // Remove what we're not going to use.
        if ((fBorderContainer != null) || (fNestingContainer != null)) {
            // When either saved state is missing the current layout is dropped: the border
            // container if there is one (which carries the nesting container as its center),
            // otherwise the bare nesting container.
            if ((singletonState == null) || (residueState == null)) {
                if (fBorderContainer != null) {
                    fContentPane.remove(fBorderContainer);
                    fBorderContainer = null;
                } else {
                    fContentPane.remove(fNestingContainer);
                    fNestingContainer = null;
                }
            }
        }

        // If we're still empty, have the layout routine do the necessary construction and placements.
        addSingletonContainers();

        // Finish.
        if ((fBorderContainer != null) && (singletonState != null)) {
            // Each container restores only when it exists and has a saved state to apply.
            fBorderContainer.restoreState(singletonState);
        }
        if ((fNestingContainer != null) && (residueState != null)) {
            fNestingContainer.restoreState(residueState);
        }
    }

    public DTOccupant getOccupant() {
        return fGroup;
    }

    /**
     * Null when the group holds no documents, which getNext and getPrevious rely on.
     */
    DTClient getTopClient() {
        return getDocumentContainer().getTopDocument();
    }

    DTGroup getGroup() {
        return fGroup;
    }

    DTDocumentContainer getDocumentContainer() {
        return fGroup.getDocumentContainer();
    }

    DTBorderContainer getBorderContainer() {
        return fBorderContainer;
    }

    DTNestingContainer getNestingContainer() {
        return fNestingContainer;
    }

    // Passes the frame on to the singleton containers.
    void setFrame(DTFrame frame) {
        // Either container may still be null if no singleton has been added.
        if (fBorderContainer != null) {
            fBorderContainer.setFrame(frame);
        }
        if (fNestingContainer != null) {
            fNestingContainer.setFrame(frame);
        }
    }

    /* ***********************************************************************
    * DTContainer methods
    ************************************************************************/

    public void add(DTOccupant occupant, DTLocation optionalLocation) {
        // Only clients are accepted; singletons go to the singleton containers, all others to the
        // document container.
        assert (occupant instanceof DTClient);
        DTClient client = (DTClient) occupant;
        if (client.isSingleton()) { // First time through, create the boxes.
            // The first singleton builds the containers; later ones re-expose the nesting
            // container when a border container exists.
            if ((fBorderContainer == null) && (fNestingContainer == null)) {
                addSingletonContainers();
            } else if (fBorderContainer != null) {
                fBorderContainer.revealCenterComponent();
            }
            // A border location on the CENTER edge reveals the center; any other edge deselects
            // the client before it is placed there. Without a border container or a border
            // location the nesting container takes the client.
            if ((fBorderContainer != null) && (optionalLocation instanceof DTBorderLocation)) {
                if (optionalLocation.getEdge() == SwingConstants.CENTER) {
                    fBorderContainer.revealCenterComponent();
                } else {
                    client.setSelected(false);
                }
                fBorderContainer.add(client, optionalLocation);
            } else {
                fNestingContainer.add(occupant, optionalLocation);
            }
        } else {
            getDocumentContainer().add(occupant, optionalLocation);
            // The maximized title is updated immediately except during a restore, where endRestore
            // does it once at the end.
            if ((getDocumentContainer().getArrangement() == DTDocumentContainer.MAXIMIZED)
                    && !getDocumentContainer().isRestoringDocuments()) {
                updateTitle();
            }
            // The title bar may not exist yet; the group icon is refreshed once it does.
            if (fTitleBar != null) {
                fTitleBar.setIcon(fGroup.getSmallIcon());
            }

            // Paired with returnToolBars in remove.
            client.getClientFrame().borrowToolBars();

            // Skipped while restoring because endRestore merges the most recently selected
            // document afterwards.
            if (!getDocumentContainer().isRestoringDocuments()) {
                mergeToolBars(client);
            }
        }

        // Every added client, singleton or not, is listened to for selection, title and toolbar
        // changes until remove.
        client.addPropertyListener(this);
    }

    public void remove(DTOccupant occupant) {
        assert (occupant instanceof DTClient);
        DTClient client = (DTClient) occupant;
        // Read before removal, because it decides whether the border or the nesting container
        // holds the singleton.
        DTLocation location = client.getLocation();
        if (client.isSingleton()) {
            if (location.isIn(fBorderContainer)) {
                fBorderContainer.remove(client);
            } else {
                fNestingContainer.remove(occupant);
            }
        } else {
            getDocumentContainer().remove(occupant);
            if (getDocumentContainer().getArrangement() == DTDocumentContainer.MAXIMIZED) {
                updateTitle();
            }

            // When the removed client's toolbars were shown, switch to the new top document, or to
            // the group's toolbars when the container is empty.
            if (client == fMergedDocument) {
                mergeToolBars(getDocumentContainer().getTopDocument());
            }
            client.getClientFrame().returnToolBars();
        }

        client.removePropertyListener(this);
    }

    /**
     * With no documents the group is the only selectable: starting elsewhere returns the group,
     * starting from the group returns null.
     */
    public DTSelectable getNext(DTSelectable selectable, boolean unfurled) {
        // Without documents only the group itself can be selected; otherwise delegate.
        DTDocumentContainer container = getDocumentContainer();
        if (container.getTopDocument() == null) {
            return (selectable == fGroup) ? null : fGroup;
        }
        return container.getNext(selectable, unfurled);
    }

    public DTSelectable getPrevious(DTSelectable selectable, boolean unfurled) {
        // Without documents only the group itself can be selected; otherwise delegate.
        DTDocumentContainer container = getDocumentContainer();
        if (container.getTopDocument() == null) {
            return (selectable == fGroup) ? null : fGroup;
        }
        return container.getPrevious(selectable, unfurled);
    }

    public void replaceChild(Component oldCenter, Component newCenter) {
        getDocumentContainer().replaceChild(oldCenter, newCenter);
    }

    /**
     * Only singletons in the nesting container are brought forward; nothing happens for singletons
     * before that container exists.
     */
    public void toFront(DTOccupant target, DTContainer.Scope scope) {
        assert (target instanceof DTClient);
        DTClient client = (DTClient) target;
        if (client.isSingleton()) {
            if (fNestingContainer != null) {
                fNestingContainer.toFront(target, scope);
            }
        } else {
            getDocumentContainer().toFront(target, scope);

            // Handle toolbars and maximized doc state.
            mergeToolBars(client);
            if (getDocumentContainer().getArrangement() == DTDocumentContainer.MAXIMIZED) {
                updateTitle();
            }
        }
    }

    /**
     * <code>ItemListener</code> interface.
     */
    public void itemStateChanged(ItemEvent itemEvent) {
        // The frame's selection follows the document container's selection state.
        boolean selected = itemEvent.getStateChange() == ItemEvent.SELECTED;

        setSelected(selected);

        // Don't leave an unselected unfurled occupant covering the center.
        if ((selected && (fBorderContainer != null)) && ((fBorderContainer.getUnfurledOccupant() != null)
                && (!fBorderContainer.getUnfurledOccupant().isSelected()))) {
            fBorderContainer.revealCenterComponent();
        }
    }

    /**
     * <code>DTDocumentContainer.ArrangementListener</code> interface.
     */
    public void arrangementChanged(DTDocumentContainer container, int oldArrangement, int newArrangement) {
        // Any arrangement change re-merges the most recently selected document, then refreshes the
        // title and the maximized buttons.
        mergeToolBars(getDocumentContainer().getMostRecentlySelected());
        updateTitle();
        updateMaximizedVisibility();
    }

    /**
     * Tells the document container that a restore is starting.
     */
    void beginRestore() {
        getDocumentContainer().beginRestore();
    }

    /**
     * Ends the restore and refreshes the toolbars and the title.
     */
    void endRestore() {
        // Catches up on the toolbar merge and maximized title that add skipped while restoring.
        getDocumentContainer().endRestore();
        mergeToolBars(getDocumentContainer().getMostRecentlySelected());
        if (getDocumentContainer().getArrangement() == DTDocumentContainer.MAXIMIZED) {
            updateTitle();
        }
    }

    // Puts the singleton containers in the center of the content pane in place of the document container.
    private void addSingletonContainers() {
        // Two layouts: with min/max enabled a border container whose center is the nesting
        // container, otherwise the nesting container alone; either replaces the document container
        // in the center. Each branch runs only while its field is null, so repeat calls change
        // nothing.
        if (fGroup.getDesktop().isDockedMinMaxSupportedAndEnabled()) {
            if (fBorderContainer == null) {
                fContentPane.remove(getDocumentContainer());
                fBorderContainer = new DTBorderContainer(fGroup.getDesktop(), null, fGroup);
                fNestingContainer = new DTNestingContainer(fGroup.getDesktop(), this);
                // Both containers get the group's current containing frame; setFrame updates them
                // later.
                fBorderContainer.setFrame(fGroup.getContainingFrame());
                fNestingContainer.setFrame(fGroup.getContainingFrame());
                fBorderContainer.setCenterComponent(fNestingContainer);
                fContentPane.add(fBorderContainer, BorderLayout.CENTER);
            }
        } else if (fNestingContainer == null) {
            fContentPane.remove(getDocumentContainer());
            fNestingContainer = new DTNestingContainer(fGroup.getDesktop(), this);
            fNestingContainer.setFrame(fGroup.getContainingFrame());
            fContentPane.add(fNestingContainer, BorderLayout.CENTER);
        }
    }

    /**
     * The nesting container is the border container's center, so revealing the center shows it;
     * without a border container there is nothing to reveal.
     */
    void revealNestingContainer() {
        if (fBorderContainer != null) {
            fBorderContainer.revealCenterComponent();
        }
    }

    /**
     * @see com.mathworks.mwswing.desk.DTInternalFrame#getMinimumVisibleSize()
     */
    Dimension getMinimumVisibleSize() {
        // Example: super gives 100x50, no document selected adds 24, a bar on top 20 high adds 20,
        // giving 100x94.
        Dimension min = super.getMinimumVisibleSize();
        DTDocumentContainer container = getDocumentContainer();

        // Add the height of the selected document.
        DTClient selectedDocument = container.getMostRecentlySelected();
        // 24 is the fallback height when no document has been selected.
        double docHeight = (selectedDocument == null)
                ? 24.0
                : selectedDocument.getInternalFrame().getMinimumVisibleSize().getHeight();
        min.height += docHeight;

        // Make room for the document bar, if there is one.
        if (container.getBarPosition() != DTDocumentContainer.HIDE_DOCUMENT_BAR) {
            Rectangle rect = container.getBarBounds();
            if ((container.getBarPosition() == SwingConstants.TOP)
                    || (container.getBarPosition() == SwingConstants.SOUTH)) {
                min.height += rect.height;
            } else {
                min.width += rect.width;
            }
        }

        return min;
    }

    /* ***********************************************************************
    * DTFrame methods
    ************************************************************************/

    @Override
    protected void configureTitleBar(DTTitleBar titleBar) {
        super.configureTitleBar(titleBar);
        titleBar.setName(fGroup.getTitle() + "TitleBar");
        titleBar.setTitle(fGroup.getTitle());
        titleBar.setShortTitle(fGroup.getTitle());
        titleBar.setIcon(fGroup.getSmallIcon());
    }

    /**
     * Returns the group's close docked action.
     */
    protected Action getTitleBarCloseAction() {
        // Returns the close action only when the frame allows a title-bar close and the group
        // permits the user to close; null otherwise.
        return ((fTitleBarCloseAllowed) && fGroup.permitUserClose()) ? fGroup.getCloseDockedAction() : null;
    }

    /* ***********************************************************************
    * Internal methods
    ************************************************************************/

    // When a document is maximized, we append its title to the end of the group's title.
    private void updateTitle() {
        // Nothing to update before the title bar exists.
        if (fTitleBar == null) {
            return;
        }
        String title = fGroup.getTitle();
        String shortTitle = title;
        DTDocumentContainer documentContainer = getDocumentContainer();
        // Example: group "Figures" with "Figure 1" maximized gives "Figures - Figure 1"; the short
        // title uses the document's short title instead.
        if (fGroup.shouldAppendDocumentTitle() && (documentContainer.getArrangement() == DTDocumentContainer.MAXIMIZED)
                && (documentContainer.getMaximizedDocument() != null)) {
            title += " - " + documentContainer.getMaximizedDocument().getTitle();
            shortTitle += " - " + documentContainer.getMaximizedDocument().getShortTitle();
        }
        fTitleBar.setTitle(title);
        fTitleBar.setShortTitle(shortTitle);
    }

    /**
     * Rebuilds only when the client differs from the one merged, except that null always rebuilds;
     * callers clear fMergedDocument to force a rebuild for the same client.
     */
    private void mergeToolBars(DTClient client) {
        if ((client != fMergedDocument) || (client == null)) {
            // Clear out the old toolbars.
            fToolBarContainer.removeAllToolBars();

            // Get the client's toolbars, falling back on the group's.
            if (client != null) {
                // Only a client changes the toggle offer; with null the previous setting stays.
                boolean offerToggles = client.offerToolBarToggles();
                fToolBarContainer.setOfferToggles(offerToggles);
            }
            JToolBar[] toolBars = null;
            String[] toolBarKeys = null;
            String[] toolBarLabels = null;
            if (client != null) {
                toolBars = client.getToolBars();
                toolBarKeys = client.getToolBarKeys();
                toolBarLabels = client.getToolBarLabels();
            }
            // Falls back on the group when there is no client or it has no toolbars; keys and
            // labels are read by the same index as the toolbars.
            if ((toolBars == null) || (toolBars.length == 0)) {
                toolBars = fGroup.getToolBars();
                toolBarKeys = fGroup.getToolBarKeys();
                toolBarLabels = fGroup.getToolBarLabels();
            }

            // Add them back in.
            for (int i = 0; i < toolBars.length; i++) {
                fToolBarContainer.addToolBar(toolBars[i], toolBarKeys[i], toolBarLabels[i]);
            }

            // Apply state, if we have any.
            Object state = fGroup.getToolBarState();
            if (state != null) {
                fToolBarContainer.restoreState(state);
            }

            // Handle maximized state.
            fMaximizedButtons.setClient(client);

            // Keep track of who we represent.
            fMergedDocument = client;

            updateMaximizedVisibility();
        }
    }

    private void updateMaximizedVisibility() {
        if (fMaximizedButtons == null) {
            return; // Too early.
        }
        // Visible only while maximized and with a merged client.
        boolean visible = (getDocumentContainer().getArrangement() == DTDocumentContainer.MAXIMIZED)
                && (fMaximizedButtons.getClient() != null);
        fMaximizedButtons.setVisible(visible);
    }

    /**
     * Stored in the group so mergeToolBars can apply it on the next rebuild.
     */
    public void toolBarStateChanged(Object state) {
        fGroup.updateToolBarState(state);
    }

    /* ***********************************************************************
    * PropertyListener methods
    ************************************************************************/

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // The superclass handles its own properties first.
        super.propertyChange(e);

        Object source = e.getSource();

        if (source instanceof DTClient) { // Updating due to member's selection/imposed toolbar state/title.
            DTClient client = (DTClient) source;

            // Selecting a non-singleton merges its toolbars; singletons never replace the shown
            // toolbars.
            if ("Occupant Selected".equals(e.getPropertyName())) {
                if ((Boolean) e.getNewValue()) { // Selected: show its toolbars.
                    if (!client.isSingleton()) {
                        mergeToolBars(client);
                    }
                } else {
                    // Deselecting the merged document outside MAXIMIZED is settled later on the
                    // event thread, so a selection that follows can merge its own toolbars first
                    // and the updater then does nothing.
                    if ((client == fMergedDocument)
                            && (fGroup.getDocumentContainer().getArrangement() != DTDocumentContainer.MAXIMIZED)) {
                        // Deselected: decide later which toolbars to show.
                        SwingUtilities.invokeLater(new DeselectionToolBarUpdater(client));
                    }
                }

                // Selection changes can change which document is maximized, so the title is
                // refreshed either way.
                updateTitle();
            } else if (DTClientProperty.TITLE.toString().equals(e.getPropertyName())
                    || DTClientProperty.SHORT_TITLE.toString().equals(e.getPropertyName())) {
                updateTitle();
            } else if (DTClientProperty.TOOL_BAR.toString().equals(e.getPropertyName())) {
                // Only the merged client's toolbar changes matter; clearing fMergedDocument
                // defeats the same-client shortcut in mergeToolBars.
                if (client == fMergedDocument) {
                    // Clear the merged document so the merge isn't skipped.
                    fMergedDocument = null;
                    mergeToolBars(client);
                    fToolBarContainer.refreshAll();
                }
            } else if (DTClientProperty.OFFER_TOOLBAR_TOGGLES.toString().equals(e.getPropertyName())) {
                // The toggle offer follows only the client whose toolbars are shown.
                if (client == fMergedDocument) {
                    fToolBarContainer.setOfferToggles((Boolean) e.getNewValue());
                }
            }
        } else if (source == fGroup) { // Group looking for a group-specific refresh.
            if (DTProperty.TITLE.toString().equals(e.getPropertyName())
                    || DTGroupProperty.APPEND_DOCUMENT_TITLE.toString().equals(e.getPropertyName())) {
                updateTitle();
            } else if (DTGroupProperty.TOOL_BAR.toString().equals(e.getPropertyName())) {
                // Group toolbars are shown only when no client is merged; otherwise they are
                // picked up at the next merge to null.
                if (fMergedDocument == null) { // We discard our state and get new bars.
                    mergeToolBars(null);
                    fToolBarContainer.refreshAll();
                }
            } else if (DTGroupProperty.PERMIT_USER_TILE.toString().equals(e.getPropertyName())) {
                fArrangementControls.setTilingEnabled(fGroup.permitUserTile());
            } else if (DTGroupProperty.PERMIT_USER_FLOAT.toString().equals(e.getPropertyName())) {
                fArrangementControls.setFloatingEnabled(fGroup.permitUserFloat());
            }
        }
    }

    /* ************************************************************************
       * A runnable instance to sort out which toolbars to show after a client
       * has been deselected.
       * ***********************************************************************/

    private class DeselectionToolBarUpdater implements Runnable {
        /**
         * The client whose deselection scheduled this update.
         */
        DTClient iDeselectedDocument;

        DeselectionToolBarUpdater(DTClient deselectedDocument) {
            iDeselectedDocument = deselectedDocument;
        }

        public void run() {
            // Does nothing if another client was merged in the meantime.
            if (iDeselectedDocument == fMergedDocument) {
                // Fall back on the group's toolbars if the most recently selected document is minimized.
                DTClient preferredClient = getDocumentContainer().getMostRecentlySelected();
                // Falls back on the group's toolbars when the most recently selected document is
                // minimized.
                if ((preferredClient != null) && preferredClient.getLocation().isMinimized()) {
                    mergeToolBars(null);
                }

                // Likewise if this frame is selected but no client is.
                if (isSelected() && fGroup.getDesktop().getSelectionManager().getSelectedClient() == null) {
                    mergeToolBars(null);
                }
            }
        }
    }

    /**
     * Takes the maximize/restore buttons out of this frame and hands them to the caller.
     */
    DTMaximizedButtonPanel borrowMaximizedButtons() {
        // Detaches the buttons from whichever corner holds them on this platform;
        // returnMaximizedButtons puts them back the same way.
        if (fMaximizedButtons != null) {
            if (PlatformInfo.isMacintosh()) {
                fToolBarContainer.setLeftCorner(null);
            } else {
                fUpperRightPanel.remove(fMaximizedButtons);
            }
        }
        return fMaximizedButtons;
    }

    void returnMaximizedButtons() {
        if (fMaximizedButtons != null) {
            if (PlatformInfo.isMacintosh()) {
                fToolBarContainer.setLeftCorner(fMaximizedButtons);
            } else {
                fUpperRightPanel.add(fMaximizedButtons);
            }
        }
    }

    /**
     * Class to manage controls for switching docs arrangement.
     */
    class ArrangementControls extends MJPanel {

        MJToolBar fArrangementToolBar;
        MJComboBox fArrangementComboBox;
        /**
         * Order is tile, split east-west, split north-south, float, maximize; fToggles uses the
         * same indexes.
         */
        Action[] fActions;
        JToggleButton[] fToggles;
        PropertyChangeListener fSelectionListener;
        /**
         * Set around programmatic combo selections so the combo's listeners don't run the action
         * again.
         */
        boolean fIsRespondingToPropertyChange;
        /**
         * Starts true, matching the items the combo is built with, so the constructor's first
         * setTilingEnabled(false) really removes them.
         */
        boolean fIsShowingTileControls;
        boolean fIsShowingFloatControl;

        ArrangementControls() {
            // Five arrangement actions, each with a toggle.
            fActions = new Action[5];
            fToggles = new JToggleButton[5];
            fIsShowingTileControls = true;
            fIsShowingFloatControl = true;

            // No layout manager; doLayout places both children by hand.
            setLayout(null);

            DTDocumentContainer container = getDocumentContainer();

            fArrangementToolBar = new MJToolBar();
            fArrangementToolBar.setName("ArrangementToolBar");
            fArrangementToolBar.setFloatable(false);
            fArrangementToolBar.setBorder(BorderFactory.createEmptyBorder());

            fToggles[0] = fArrangementToolBar.addToggle(container.getTileAction());

            // The tile button stays focus traversable, but without painted focus, and tells the tile
            // action when it is pressed.
            ((MJToggleButton) fToggles[0]).setFocusTraversable(true);
            fToggles[0].setFocusPainted(false);
            // Pressing the tile button, except for popup triggers, passes the button to the tile
            // action's buttonPressed.
            fToggles[0].addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if ((!e.isPopupTrigger()) && (!MJUtilities.isPopupPrecursor(e))) {
                        getDocumentContainer().getTileAction()
                            .buttonPressed((Component) e.getSource());
                    }
                }
            });

            fToggles[1] = fArrangementToolBar.addToggle(container.getSplitEastWestAction());
            fToggles[2] = fArrangementToolBar.addToggle(container.getSplitNorthSouthAction());
            fToggles[3] = fArrangementToolBar.addToggle(container.getFloatAction());
            fToggles[4] = fArrangementToolBar.addToggle(container.getMaximizeAction());
            MacAppearanceUtils.createMacToolBarButtonGroup(fToggles);

            int i = 0;
            fActions[i++] = container.getTileAction();
            fActions[i++] = container.getSplitEastWestAction();
            fActions[i++] = container.getSplitNorthSouthAction();
            fActions[i++] = container.getFloatAction();
            fActions[i] = container.getMaximizeAction();

            // Fires its action when the popup closes, so choosing the already shown entry still
            // runs the arrangement.
            fArrangementComboBox = new SureFireComboBox(fActions);
            fArrangementComboBox.setName("ArrangementComboBox");
            // Selects the entry of the currently selected action; if several are selected the last
            // wins.
            for (i = 0; i < fActions.length; i++) {
                if (((MJAbstractAction) (fActions[i])).isSelected()) {
                    fArrangementComboBox.setSelectedIndex(i);
                }
            }
            fArrangementComboBox.
                setToolTipText(getOccupant().getDesktop().getString("tooltip.ArrangeDocuments"));
            fArrangementComboBox.setRenderer(new ArrangementIconRenderer());
            fArrangementComboBox.addActionListener(new ActionListener() {
                // Ignores events without modifiers and those caused by our own selection updates.
                public void actionPerformed(ActionEvent e) {
                    if ((e.getModifiers() != 0) && (!fIsRespondingToPropertyChange)) {
                        ((Action) fArrangementComboBox.getSelectedItem()).actionPerformed(e);
                    }
                }
            });
            fArrangementComboBox.addKeyListener(new KeyAdapter() {
                // Enter runs the selected arrangement; Escape puts the selection back on the current one.
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        ((Action) fArrangementComboBox.getSelectedItem())
                        .actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_FIRST, ""));
                        fArrangementComboBox.setPopupVisible(false);
                    } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        for (Action action : fActions) {
                            if (((MJAbstractAction) action).isSelected()) {
                                // Guarded so restoring the shown entry doesn't run the action.
                                fIsRespondingToPropertyChange = true;
                                fArrangementComboBox.setSelectedItem(action);
                                fIsRespondingToPropertyChange = false;
                                break;
                            }
                        }
                    }
                }
            });

            // Whenever an action becomes checked, the combo selection follows it without running
            // the action again.
            fSelectionListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (e.getPropertyName().equals("checked")) {
                        if ((Boolean) e.getNewValue()) {
                            fIsRespondingToPropertyChange = true;
                            fArrangementComboBox.setSelectedItem(e.getSource());
                            fIsRespondingToPropertyChange = false;
                        }
                    }
                }
            };

            // Registered on all five actions; cleanup removes it.
            for (i = 0; i < fActions.length; i++) {
                fActions[i].addPropertyChangeListener(fSelectionListener);
            }

            // Applies the group's permits, which may remove combo items added by the constructor.
            setTilingEnabled(fGroup.permitUserTile());
            setFloatingEnabled(fGroup.permitUserFloat());

            add(fArrangementToolBar);
            add(fArrangementComboBox);
        }

        // Shows or hides the tile and split controls; the maximize control always stays.
        void setTilingEnabled(boolean enabled) {
            // Returns on no change, so items are never inserted or removed twice.
            if (enabled == fIsShowingTileControls) {
                return;
            }

            fToggles[0].setVisible(enabled);
            fToggles[1].setVisible(enabled);
            fToggles[2].setVisible(enabled);
            if (enabled) {
                // Reinserting at positions 0 to 2 restores the original order ahead of float and
                // maximize.
                fArrangementComboBox.insertItemAt(fActions[0], 0);
                fArrangementComboBox.insertItemAt(fActions[1], 1);
                fArrangementComboBox.insertItemAt(fActions[2], 2);
            } else {
                fArrangementComboBox.removeItem(fActions[0]);
                fArrangementComboBox.removeItem(fActions[1]);
                fArrangementComboBox.removeItem(fActions[2]);
            }
            fIsShowingTileControls = enabled;
            updateControlsVisibility();
            revalidate();
            repaint();
        }

        /**
         * Inserts float just before the last item, maximize: with tiling on the count is 4 and
         * float goes to index 3; with tiling off the count is 1 and it goes to index 0.
         */
        void setFloatingEnabled(boolean enabled) {
            if (enabled == fIsShowingFloatControl) {
                return;
            }

            fToggles[3].setVisible(enabled);
            if (enabled) {
                int length = fArrangementComboBox.getItemCount();
                fArrangementComboBox.insertItemAt(fActions[3], length - 1);
            } else {
                fArrangementComboBox.removeItem(fActions[3]);
            }
            fIsShowingFloatControl = enabled;
            updateControlsVisibility();
            revalidate();
            repaint();
        }

        /**
         * Both controls are hidden only when tiling and floating are both off.
         */
        void updateControlsVisibility() {
            boolean visible = fIsShowingTileControls || fIsShowingFloatControl;

            fArrangementToolBar.setVisible(visible);
            fArrangementComboBox.setVisible(visible);
        }

        /**
         * Example: toolbar 120x24, combo 40x20, tiling shown gives width 40 + 2 inset = 42 and
         * height max(24, 22) = 24.
         */
        public Dimension getMinimumSize() {
            Insets insets = getInsets();
            Dimension toolBarSize = fArrangementToolBar.getPreferredSize();
            Dimension comboBoxSize = fArrangementComboBox.getPreferredSize();
            int width = fIsShowingTileControls ? comboBoxSize.width : toolBarSize.width;
            return new Dimension(width + insets.left + insets.right,
                                 Math.max(toolBarSize.height, comboBoxSize.height + 2));
        }

        /**
         * Prefers the width of the toolbar.
         */
        public Dimension getPreferredSize() {
            Insets insets = getInsets();
            Dimension toolBarSize = fArrangementToolBar.getPreferredSize();
            Dimension comboBoxSize = fArrangementComboBox.getPreferredSize();
            return new Dimension(toolBarSize.width + insets.left + insets.right,
                                 Math.max(toolBarSize.height, comboBoxSize.height + 2));
        }

        public Insets getInsets() {
            // A fixed 2-pixel gap on the right only.
            return new Insets(0, 0, 0, 2);
        }

        public void doLayout() {
            Insets insets = getInsets();

            Dimension toolBarNeed = fArrangementToolBar.getPreferredSize();

            int xMin = insets.left;
            int xMax = getWidth() - insets.right;
            int yMin = insets.top;
            int height = getHeight() - insets.top - insets.bottom;

            // Too narrow for the toolbar: show the combo and move the toolbar out of sight, else the reverse.
            int comboWidth = fArrangementComboBox.getPreferredSize().width;
            // Example: width 100 gives xMax 98; a toolbar needing 120 doesn't fit, so the combo
            // goes right-aligned at 98 minus its width and the toolbar moves to x 101, off the
            // right edge.
            if ((xMax - xMin) < toolBarNeed.width) {
                fArrangementComboBox.setBounds(xMax - comboWidth, yMin + 1, comboWidth, height - 4);
                fArrangementToolBar.setBounds(getWidth() + 1, yMin, toolBarNeed.width, height);
            } else {
                fArrangementToolBar.setBounds(xMax - toolBarNeed.width, yMin, toolBarNeed.width, height);
                fArrangementComboBox.setBounds(getWidth() + 1, yMin, comboWidth, height);
            }
        }

        void cleanup() {
            // The actions come from the document container, so this panel's listener is taken off
            // them here.
            fArrangementToolBar.dispose();
            for (Action action : fActions) {
                action.removePropertyChangeListener(fSelectionListener);
            }
        }
    }

    /**
     * Renderer which draws the icon of an arrangement action.
     */
    private static class ArrangementIconRenderer extends MJPanel implements ListCellRenderer {
        Icon fIcon;
        Color fBackground;

        ArrangementIconRenderer() {
            setOpaque(true);
        }

        /**
         * Returns a component which can draw the combo box entry's icon
         */
        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Action action = (Action) value;
            fIcon = (Icon) action.getValue(Action.SMALL_ICON);
            // Index -1 is the combo's shown value: no selection highlight there and no tooltip
            // change.
            fBackground = (isSelected && (index >= 0)) ? list.getSelectionBackground() : list.getBackground();
            if (index >= 0) {
                list.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
            }
            return this;
        }

        public Dimension getPreferredSize() {
            // Pads the icon by 4 wide and 2 high; without an icon the cell has zero size.
            return (fIcon != null) ? new Dimension(fIcon.getIconWidth() + 4, fIcon.getIconHeight() + 2)
                                   : new Dimension(0, 0);
        }

        /**
         * Fills the background and draws the icon.
         */
        public void paintComponent(Graphics g) {
            if (fIcon == null) {
                return;
            }
            g.setColor(fBackground);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The icon is drawn 1 pixel down on the Mac and 1 pixel up elsewhere.
            fIcon.paintIcon(this, g, 0, (PlatformInfo.isMacintosh()) ? 1 : -1);
        }
    }

    /**
     * Combo box which fires its action event when the popup closes, unless the popup was canceled.
     */
    private static class SureFireComboBox extends MJComboBox implements PopupMenuListener {
        // Whether an action event is due when the popup closes.
        private boolean iActionPending;

        SureFireComboBox(Object[] items) {
            super(items);
            // Listens to its own popup to know when it opens, closes or is canceled.
            addPopupMenuListener(this);
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // Opening the popup arms one pending action event.
            iActionPending = true;
        }

        /**
         * A canceled popup fires nothing.
         */
        public void popupMenuCanceled(PopupMenuEvent e) {
            iActionPending = false;
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            // Fires only if no event went out while the popup was open, e.g. when the already
            // selected entry is chosen.
            if (iActionPending) {
                fireActionEvent();
            }
        }

        /**
         * Clears the pending flag so that the event is fired only once.
         */
        protected void fireActionEvent() {
            // Cleared first so a later popup close doesn't fire a second event.
            iActionPending = false;
            super.fireActionEvent();
        }
    }
}
