/*
 * Holds a set of docked documents in one panel and shows them in one of three arrangements:
 * maximized, tiled or floating. Each arrangement has its own pane, built on first use and kept
 * afterwards, and a document bar can sit on any edge or be hidden. Adding, removing, moving,
 * focusing and dropping documents all switch on fArrangement and go to the active pane, while
 * fLastSelectedDocument and the documents' selection orders decide what is shown after a layout
 * change. While any document is treated as heavyweight, the active pane is wrapped in an AWT
 * Panel. Arrangement, bar edge, bar width and tile state go to and from an XML element through the
 * nested State class, and the actions for arranging, closing, cascading, minimizing and moving the
 * bar are exposed for menus and key bindings.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.ControlKeyOverride;
import com.mathworks.mwswing.MInputMap;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJDimensionPicker;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJMenu;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJTiledPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.zip.DataFormatException;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.MouseInputAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements several callbacks so that one object can do four jobs: react to selection events from
 * its documents (propertyChange), follow grid changes from its tiled pane, answer selection
 * actions (actionPerformed), and, through ControlKeyOverride, claim control keys unless the
 * focused document wants them.
 */
class DTDocumentContainer extends MJPanel
                          implements DTContainer,
                                     ItemSelectable,
                                     PropertyChangeListener,
                                     ActionListener,
                                     MJTiledPane.GridListener,
                                     ControlKeyOverride
{
    // -----------------------------------------------------------------------
    // Instance fields and accessors
    // ------------------------
    private Desktop fDesktop;
    /**
     * Frame that holds this container; setFrame can replace it. The bar border compares it with
     * the desktop's main frame, and a delayed focus request skips focus when it is null.
     */
    private DTFrame fFrame;
    /**
     * Group whose documents live here, or null for the container shared by ungrouped documents.
     * Null also turns on the title in maximized mode and relaxes the bar visibility rule.
     */
    private DTGroup fGroup;
    /**
     * Set once in the constructor, and true only when there is no group.
     */
    private boolean fShowTitleWhenMaximized;

    /**
     * Documents in the order they were added. Bar order can differ and is always read from the
     * document bar's client iterator.
     */
    private List<DTClient> fDocuments = new ArrayList<DTClient>();

    /**
     * Non-null exactly while the contents are heavyweight; it wraps whichever pane is active, and
     * isHeavy tests it.
     */
    private Panel fHeavyPanel;

    /**
     * The three panes are built on the first switch to their arrangement and never discarded, so
     * listeners added later must be applied to every non-null pane.
     */
    private DTFloatingPane fFloatingPane;
    private DTTiledPane fTiledPane;
    private DTMaximizedPane fMaximizedPane;

    /**
     * Starts at -1, a value that is none of the three codes, so the constructor's setArrangement
     * call always sees a change and builds a pane.
     */
    private int fArrangement = -1;
    /**
     * AWTEventMulticaster chain of item listeners, told each time this container's own selected
     * state changes.
     */
    private ItemListener fSelectionListener;
    /**
     * Created on the first addArrangementListener call and stays null until then.
     */
    private java.util.List<ArrangementListener> fArrangementListeners;

    /**
     * Shared by the maximized and tiled panes; a press on their background selects this container.
     */
    private MouseListener fBackgroundListener;

    private DTDocumentBar fDocumentBar;
    /**
     * One of the four SwingConstants edges, or HIDE_DOCUMENT_BAR. Starting as hidden makes the
     * constructor's setBarPosition call act for any saved edge.
     */
    private int fDocumentBarPosition = HIDE_DOCUMENT_BAR;

    /**
     * Document last reported as selected. It is cleared when that document is removed, and layout
     * changes, restore and fallbacks use it as the preferred document to show.
     */
    private DTClient fLastSelectedDocument;
    /**
     * Whether the container itself counts as selected; only the three-argument setSelected changes
     * it, and it fires item events when it does.
     */
    private boolean fIsSelected;
    /**
     * True between beginRestore and endRestore. While it is true, tiled adds only record a
     * location instead of placing the document.
     */
    private boolean fRestoringDocuments;
    /*
     * Indicate whether this container was empty, and whether it was showing
     * in the desktop.
     */
    private boolean fWasEmpty;
    /**
     * Both flags come from saved state or from saveShowingAndEmpty, and State writes them back
     * out.
     */
    private boolean fWasShowing;

    /* The component that had focus at the time the dimension picker was opened. */
    private Component fFocusOwnerBeforePicker;

    // Fields pertaining to tiled layout and heavyweight management
 
    private int fHeavyDocumentCount;

    /**
     * Typed as TileAction rather than the base action class, so that callers can reach its
     * buttonPressed and picker methods.
     */
    private TileAction fTileAction;
    /**
     * Created on the first getTileSelectAction call.
     */
    private MJAbstractAction fTileSelectAction;

    private MJAbstractAction fSplitEastWestAction;
    private MJAbstractAction fSplitNorthSouthAction;
    private MJAbstractAction fFloatAction;
    private MJAbstractAction fMaximizeAction;
    /**
     * Created on the first getMaximizeListener call; it forwards every event to the maximize
     * action.
     */
    private ActionListener fMaximizeListener;
    
    /**
     * Holds the five layout actions, so that updateArrangementActions can mark exactly one of them
     * selected.
     */
    private MJAbstractAction[] fArrangementActions = new MJAbstractAction[5];

    /**
     * These three are created on demand. add enables them when the first document arrives and
     * remove disables them when the last one leaves; each constructor also sets its starting state
     * from isEmpty.
     */
    private MJAbstractAction fCloseAllAction;
    private MJAbstractAction fCascadeAction;
    private MJAbstractAction fMinimizeAllAction;

    private MJAbstractAction fBarToNorthAction;
    private MJAbstractAction fBarToSouthAction;
    private MJAbstractAction fBarToEastAction;
    private MJAbstractAction fBarToWestAction;
    private MJAbstractAction fBarHideAction;

    /**
     * North, south, east, west and hide, in that order. setBarPosition selects one of them and
     * deselects the other four.
     */
    private MJAbstractAction[] fBarActions = new MJAbstractAction[5];

    /**
     * At most one drop target listener. It is added to every existing pane and to the bar, and to
     * panes built later.
     */
    private DropTargetListener fDropTargetListener;
    /**
     * Key listener added to every pane, including panes built later by setArrangement.
     */
    private KeyListener fEmptyKeyListener;

    /**
     * Shared by every container. It is built only once, on the first setKeyBindings call, from
     * that container's bar move actions.
     */
    private static MInputMap sInputMap = null; 

    // -----------------------------------------------------------------------
    // Constants
    // ---------

    // Document Bar
    
    public static final int DEFAULT_DOCUMENT_BAR_POSITION = SwingConstants.SOUTH;
    
    /**
     * Not an edge constant. Stored as the bar position while the bar is hidden and written as the
     * hide value in preferences.
     */
    public static final int HIDE_DOCUMENT_BAR = -1;

    // Heavyweights
    
    public static final int NEVER_HEAVY = 0;
    /**
     * Heavyweight policy codes. WHEN_HEAVY is another name for CONDITIONALLY_HEAVY.
     */
    public static final int ALWAYS_HEAVY = 1;
    public static final int CONDITIONALLY_HEAVY = 2;
    public static final int WHEN_HEAVY = CONDITIONALLY_HEAVY;

    // Layouts

    public static final int MAXIMIZED = 1;
    /**
     * Arrangement codes held in fArrangement and saved by State under the matching text values.
     */
    public static final int TILED = 2;
    public static final int FLOATING = 3;

    // Sizing

    private static final int MINIMUM_CONTAINER_SIZE = 100;
    // -----------------------------------------------------------------------
    // Key binding constants
    private static final String SELECT_NEXT_ACTION = "select-next-document";
    /**
     * Action map keys, bound to Ctrl+PageDown and Ctrl+PageUp in setKeyBindings.
     */
    private static final String SELECT_PREVIOUS_ACTION = "select-previous-document";

    // -----------------------------------------------------------------------
    // Preference tags
    // ---------------

    static final String DOCUMENT_AREA_TAG = "DocumentArea";
    /**
     * Attribute names and values of the DocumentArea element. State matches the values without
     * regard to case.
     */
    private static final String SHOWING_ATTRIBUTE = "Showing";
    private static final String YES_VALUE = "yes";
    private static final String NO_VALUE = "no";

    private static final String EMPTY_ATTRIBUTE = "Empty";

    private static final String ARRANGEMENT_ATTRIBUTE = "Arrangement";
    private static final String MAXIMIZED_VALUE = "maximized";
    private static final String TILED_VALUE = "tiled";
    private static final String FLOATING_VALUE = "floating";

    /**
     * Bar edge values: top, bottom, left and right stand for north, south, west and east, and hide
     * for HIDE_DOCUMENT_BAR.
     */
    private static final String BAR_ATTRIBUTE = "Bar";
    private static final String LEFT_VALUE = "left";
    private static final String RIGHT_VALUE = "right";
    private static final String TOP_VALUE = "top";
    private static final String BOTTOM_VALUE = "bottom";
    private static final String HIDE_VALUE = "hide";
    private static final String MAX_BAR_WIDTH_ATTRIBUTE = "MaxBarWidth";

    // -----------------------------------------------------------------------
    // Constructors
    // ---------
    
    DTDocumentContainer(Desktop desktop, DTFrame frame, DTGroup group) {
        // With no saved state, the container starts maximized with the bar at the default edge and
        // a width of one eighth of the screen.
        this(desktop, frame, group, null);
    }

    /**
     * saveState must be null or an object that came from getState or stateFromXML, since it is
     * cast to State here.
     */
    DTDocumentContainer(Desktop desktop, DTFrame frame, DTGroup group, Object saveState) {
        setName("DesktopDocumentContainer");
        fDesktop = desktop;
        fFrame = frame;
        fGroup = group;
        if (fGroup != null) {
            // Registers as a property listener on the group; propertyChange only acts on document
            // selection events.
            fGroup.addPropertyListener(this);
        }
        // The title shows when maximized only in the group-less container.
        fShowTitleWhenMaximized = fGroup == null;

        State state = (State) saveState;
        if (state != null) {
            fWasEmpty = state.fWasEmpty;
            fWasShowing = state.fWasShowing;
        }

        // No layout manager: doLayout places the bar and the active pane by hand.
        setLayout(null);

        // Built before any pane, because the panes created below attach it.
        fBackgroundListener = new BackgroundMouseListener();

        // The array order sets the order in which updateArrangementActions walks the actions. Each
        // constructor reads its label through getDesktop, so fDesktop must already be set.
        fArrangementActions[0] = fTileAction = new TileAction();
        fArrangementActions[1] = fSplitEastWestAction = new SplitEastWestAction();
        fArrangementActions[2] = fSplitNorthSouthAction = new SplitNorthSouthAction();
        fArrangementActions[3] = fFloatAction = new FloatAction();
        fArrangementActions[4] = fMaximizeAction = new MaximizeAction();

        int barPos = DEFAULT_DOCUMENT_BAR_POSITION;
        if (state != null) {
            barPos = state.fDocumentBarPosition;
        }

        int barWidth;
        // A saved width is used only when it is positive. Otherwise the default is the screen
        // width shifted right by three, that is one eighth, so a 1920-pixel-wide screen gives 240.
        if (state != null && state.fMaxDocumentBarWidth > 0) {
            barWidth = state.fMaxDocumentBarWidth;
        } else {
            /* Default - 1/8 screen width. */
            barWidth = Toolkit.getDefaultToolkit().getScreenSize().width >> 3;
        }
        // The orientation follows the starting edge: horizontal for north or south, vertical
        // otherwise. The last argument is true only for the group-less container.
        fDocumentBar = new DTDocumentBar(this,
                                         orientationForPosition(barPos),
                                         barWidth,
                                         fGroup == null);
        fDocumentBar.setBorder(new DocumentBarBorder());

        // A group with a new action gives the bar that action; documentBarShouldBeVisible also
        // treats it as a reason to show the bar.
        if (fGroup != null && fGroup.getNewAction() != null) {
            fDocumentBar.setNewAction(fGroup.getNewAction());
        }
        // The bar is a direct child of this panel, while the active pane is added by
        // setArrangement.
        add(fDocumentBar);

        // These are built while fDocumentBarPosition is still HIDE_DOCUMENT_BAR, so only the hide
        // action starts selected until setBarPosition below corrects the selection.
        fBarActions[0] = fBarToNorthAction = new MoveBarAction(SwingConstants.NORTH);
        fBarActions[1] = fBarToSouthAction = new MoveBarAction(SwingConstants.SOUTH);
        fBarActions[2] = fBarToEastAction = new MoveBarAction(SwingConstants.EAST);
        fBarActions[3] = fBarToWestAction = new MoveBarAction(SwingConstants.WEST);
        fBarActions[4] = fBarHideAction = new MoveBarAction(HIDE_DOCUMENT_BAR);
        
        int arrangement = MAXIMIZED;
        if (state != null) {
            arrangement = state.fArrangement;
            if (arrangement == TILED) {
                // The tiled pane is rebuilt from saved tile state before setArrangement, so that
                // call reuses it instead of building a default grid. Any exception during the
                // rebuild drops the pane and falls back to maximized.
                try {
                    fTiledPane = new DTTiledPane(this, state.fTiledState);
                    fTiledPane.addGridListener(this);
                    fTiledPane.addMouseListener(fBackgroundListener);
                } catch (Exception e) {
                    fTiledPane = null;
                    arrangement = MAXIMIZED;
                }
            }
        }
        // fArrangement is still -1 here, so this call always switches and installs the pane for
        // the chosen arrangement.
        setArrangement(arrangement, null /* Ignore tiled dimension */);
        // Runs after setArrangement, because bar visibility depends on the arrangement and the
        // document count.
        setBarPosition(barPos);

        setKeyBindings();
    }

    /**
     * Sets the key bindings for this container.
     */
    protected void setKeyBindings() {
        // The bar's move actions supply both the accelerators and the names bound below.
        Action[] documentBarMoveActions = fDocumentBar.getHypotheticalDocumentMoveActions();
        // The input map is filled only when it is still null, so its bindings come from the first
        // container built. Every container still fills its own action map with its own action
        // objects.
        if (sInputMap == null) {
            sInputMap = new MInputMap();
            sInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_MASK), SELECT_NEXT_ACTION);
            sInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.CTRL_MASK), SELECT_PREVIOUS_ACTION);
            for (final Action action : documentBarMoveActions) {
                sInputMap.put((KeyStroke)action.getValue(Action.ACCELERATOR_KEY), action.getValue(Action.NAME));
            }        
        }
        // With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, the keys fire while focus is anywhere inside
        // this container, including inside a document.
        this.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, sInputMap);

        final ActionMap actionMap = this.getActionMap();

        actionMap.put(SELECT_NEXT_ACTION, new NextDocumentAction());
        actionMap.put(SELECT_PREVIOUS_ACTION, new PreviousDocumentAction());
        for (final Action action : documentBarMoveActions) {
            actionMap.put(action.getValue(Action.NAME),action);
        }
    }

    /** 
     * Returns the action used to select the next document (Ctrl+PgDn).
     */
    Action getNextDocumentAction() {
        return getActionByName(SELECT_NEXT_ACTION);
    }

    /** 
     * Returns the action used to select the previous document (Ctrl+PgUp).
     */
    Action getPrevDocumentAction() {
        return getActionByName(SELECT_PREVIOUS_ACTION);
    }

    private Action getActionByName(final String actionName) {
        return this.getActionMap().get(actionName);
    }

    /**
     * Returns true, claiming the key for the container, when focus is outside any client frame or
     * when that frame's client does not want control keys.
     */
    public boolean wantKey(final KeyStroke key, final Component focusOwner) {
        final DTClientFrame clientFrame = (DTClientFrame)SwingUtilities.getAncestorOfClass(DTClientFrame.class,
                                                                                           focusOwner);
        return (clientFrame == null || !clientFrame.getClient().wantsControlKeys());
    }

    // -----------------------------------------------------------------------
    // DTDocumentContainer methods
    // ---------------------------
    private void setHeavy(boolean heavy) {
        // Does nothing when the contents are already in the requested state. Only the active pane
        // is moved, either into a new BorderLayout Panel or back out of it onto this panel.
        if (heavy != isHeavy()) {
            JComponent contents = null;
            switch (fArrangement) {
            case MAXIMIZED:
                contents = fMaximizedPane;
                break;
            case TILED:
                contents = fTiledPane;
                break;
            case FLOATING:
                contents = fFloatingPane;
                break;
            }
            if (heavy) {
                // This is how we make the contents heavyweight.
                fHeavyPanel = new Panel();
                fHeavyPanel.setLayout(new BorderLayout());
                remove(contents);
                fHeavyPanel.add(contents, BorderLayout.CENTER);
                add(fHeavyPanel);
            } else {
                // Back to lightweight: the wrapper goes away and the pane becomes a direct child
                // again; doLayout then sizes the pane itself.
                remove(fHeavyPanel);
                add(contents);
                fHeavyPanel = null;
            }
        }
    }

    boolean isHeavy() {
        return fHeavyPanel != null;
    }

    DTFrame getFrame() {
        return fFrame;
    }

    void setFrame(DTFrame frame) {
        fFrame = frame;
    }
    
    DTGroup getGroup() {
        return fGroup;
    }

    Desktop getDesktop() {
        return fDesktop;
    }

    DTDocumentBar getDocumentBar() {
        return fDocumentBar;
    }

    /**
     * A fixed 100 by 100, regardless of the documents or the bar.
     */
    public Dimension getMinimumSize() {
        return new Dimension(MINIMUM_CONTAINER_SIZE, MINIMUM_CONTAINER_SIZE);
    }
    
    // -----------------------------------------------------------------------
    // DTContainer methods
    // -------------------

    public void add(DTOccupant occupant, DTLocation location) {
        // Only clients can be occupants here; the cast below depends on this.
        assert(occupant instanceof DTClient);
        DTClient doc = (DTClient)occupant;
        // Listening for property changes lets propertyChange track selection; the pre-selection
        // listener feeds actionPerformed.
        fDocuments.add(doc);
        doc.addPropertyListener(this);
        doc.addPreSelectionListener(this);
        // Docked documents draw no internal frame border.
        doc.getInternalFrame().setBorderVisible(false);
        DTGroup group = doc.getGroup();
        // The group gets its bar entry together with its first docked document (an ungrouped
        // document in the shared container has none, as in remove).
        if (group != null) {
            // The group's docked list is changed in place here and in remove, and an empty list
            // before the add means this is the group's first docked document.
            List dockedDocs = group.getDockedDocuments();
            if (dockedDocs.isEmpty()) {
                fDocumentBar.addGroup(group);
            }
            dockedDocs.add(doc);
        }

        // Counts heavyweight documents. Only the first one wraps the contents; remove unwraps them
        // once the count is back to zero.
        if (doc.treatAsHeavyweight()) {
            fHeavyDocumentCount++;
            if (fHeavyDocumentCount == 1) {
                setHeavy(true);
            }
        }

        // The document goes into whichever pane is active, with the given location.
        switch (fArrangement) {
        case MAXIMIZED:
            fMaximizedPane.add(doc, location);
            break;
        case TILED:
            doc.getInternalFrame().setTitleBarVisible(true);
            // During a restore the tiled pane is left alone; each document only gets a location
            // that points at this frame and container.
            if (fRestoringDocuments) {
                /* While restoring, only set up the document's location;
                 * endRestore brings the right documents to the front.
                 */
                if (!(location instanceof DTTiledLocation)) {
                    // A location that is not tiled is replaced by a new one with tile -1, meaning
                    // the document is not in any tile yet.
                    location = DTLocation.create(-1);
                }
                location.setFrame(fFrame);
                location.setContainer(this);
                doc.setLocation(location);
            } else {
                fTiledPane.add(doc, location);
            }
            break;
        case FLOATING:
            doc.getInternalFrame().setTitleBarVisible(true);
            fFloatingPane.add(doc, location);
            break;
        }
        // A document that arrives already selected becomes the last selected one, and the
        // container is selected without taking focus.
        if (doc.isSelected()) {
            fLastSelectedDocument = doc;
            setSelected(true, false);
        }
        // Bar visibility depends on the bar's entries and on the document count, so it is checked
        // again after every add.
        fDocumentBar.setVisible(documentBarShouldBeVisible());
        // Only the first document enables the close, cascade and minimize actions, and only those
        // that have been created.
        if (fDocuments.size() == 1) {
            if (fCloseAllAction != null) {
                fCloseAllAction.setEnabled(true);
            }
            if (fCascadeAction != null) {
                fCascadeAction.setEnabled(true);
            }
            if (fMinimizeAllAction != null) {
                fMinimizeAllAction.setEnabled(true);
            }
        }
        revalidate();
        repaint();
    }

    public void remove(DTOccupant occupant) {
        assert(occupant instanceof DTClient);
        DTClient doc = (DTClient)occupant;
        // Read before the document leaves, because it decides the focus handling further down.
        boolean wasSelected = doc.isSelected();
        fDocuments.remove(doc);
        if (fLastSelectedDocument == doc) {
            fLastSelectedDocument = null;
        }
        switch (fArrangement) {
        case MAXIMIZED:
            fMaximizedPane.remove(doc);
            break;
        case TILED:
            fTiledPane.remove(doc);
            /* Guard against case where the occupant we remove was the one
             * being shown.  
             */
            int selectedTile = fTiledPane.getSelectedTile();
            if (selectedTile != -1 &&
                fTiledPane.getComponentInTile(selectedTile) == null) {
                DTClient preferredSelection = getMostRecentlySelected();
                if (preferredSelection != null &&
                    (fGroup == null || fGroup.getToolBars().length <= 0)) {
                    preferredSelection.setSelected(true);
                } else {
                    fTiledPane.requestFocus();
                }
            }
            break;
        case FLOATING:
            fFloatingPane.remove(doc);
            break;
        }
        // The group loses its bar entry together with its last docked document, mirroring add.
        DTGroup group = doc.getGroup();
        if (group != null) {
            List dockedDocs = group.getDockedDocuments();
            dockedDocs.remove(doc);
            if (dockedDocs.isEmpty()) {
                fDocumentBar.removeGroup(group);
            }
        }
        fDocumentBar.setVisible(documentBarShouldBeVisible());

        // Counted down here; the contents switch back to lightweight only in the branch that sees
        // a count of zero.
        if (doc.treatAsHeavyweight()) {
            fHeavyDocumentCount--;
        }
        // When the selected document leaves, the container is empty and lightweight, focus moves
        // to the container unless its group is closing.
        if (wasSelected && isEmpty() && !isHeavy()) {
            if (group == null || !group.isClosing()) {
                requestFocus();
            }
        } else if (fHeavyDocumentCount == 0) {
            /*
               Keep the selection manager locked while the contents switch
               back to lightweight, and unlock it once focus has been
               requested.
             */ 
            Desktop desktop = getDesktop();
            desktop.getSelectionManager().lock();
            setHeavy(false);
            if (wasSelected && isEmpty() && (group == null || !group.isClosing())) {
                // Focus is requested on a later event, after the component change. The frame check
                // skips focus once setFrame has cleared it, but the unlock still runs.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (fFrame != null) {
                            requestFocusInWindow();
                        }
                        getDesktop().getSelectionManager().unlock();
                    }
                });
            } else {
                getDesktop().getSelectionManager().unlock();
            }
        }
        
        // Last, the document is detached: it stops notifying this container, its location no
        // longer names this container, and it is left with no location.
        doc.removePropertyListener(this);
        doc.removePreSelectionListener(this);
        doc.getLocation().setContainer(null);
        doc.setLocation(null);
        // The last document leaving disables whichever of the three actions exist.
        if (fDocuments.isEmpty()) {
            if (fCloseAllAction != null) {
                fCloseAllAction.setEnabled(false);
            }
            if (fCascadeAction != null) {
                fCascadeAction.setEnabled(false);
            }
            if (fMinimizeAllAction != null) {
                fMinimizeAllAction.setEnabled(false);
            }
        }
    }

    public void replaceChild(Component oldChild, Component newChild) {
        /* Nothing to do here. */
    }

    // -----------------------------------------------------------------------
    // DTSelectable methods
    // --------------------

    public DTSelectable getNext(DTSelectable selectable, boolean inPane) {
        // With inPane false, this steps through bar order. With inPane true, only a null start is
        // handled, by asking the active pane for its first entry; a non-null document yields null,
        // as do a selectable that is not a client and an empty container.
        if (isEmpty()) {
            return null;
        }
        if (selectable != null && !(selectable instanceof DTClient)) {
            return null;
        }
        DTClient doc = (DTClient)selectable;
        if (!inPane) {
            return getNextOnBar(doc);
        } else if (doc == null) {
            switch (fArrangement) {
            case MAXIMIZED:
                return fMaximizedPane.getNext(null, inPane);
            case TILED:
                return fTiledPane.getNext(null, inPane);
            case FLOATING:
                return fFloatingPane.getNext(null, inPane);
            }
        }
        return null;
    }
    
    /**
     * Mirrors getNext: bar order when inPane is false, and the active pane's last entry for a null
     * start when it is true.
     */
    public DTSelectable getPrevious(DTSelectable selectable, boolean inPane) {
        if (isEmpty()) {
            return null;
        }
        if (selectable != null && !(selectable instanceof DTClient)) {
            return null;
        }
        DTClient doc = (DTClient)selectable;
        if (!inPane) {
            return getPreviousOnBar(doc);
        } else if (doc == null) {
            switch (fArrangement) {
            case MAXIMIZED:
                return fMaximizedPane.getPrevious(null, inPane);
            case TILED:
                return fTiledPane.getPrevious(null, inPane);
            case FLOATING:
                return fFloatingPane.getPrevious(null, inPane);
            }
        }
        return null;
    }

    /**
     * reselect is worked out before the pane acts. It is true for group scope when the last
     * selected document is still selected and shares doc's group, and then doc is selected
     * afterwards so that the selection follows the document brought forward.
     */
    public void toFront(DTOccupant occupant, Scope scope) {
        if (occupant == null) {
            return;
        }
        assert(occupant instanceof DTClient);
        DTClient doc = (DTClient)occupant;
        boolean reselect = scope == Scope.GROUP &&
            fLastSelectedDocument != null &&
            fLastSelectedDocument.isSelected() &&
            fLastSelectedDocument.getGroup() == doc.getGroup();
        switch (fArrangement) {
        case MAXIMIZED:
            // In maximized mode, bringing a document forward also makes it the last selected one
            // and gives it a fresh selection order from the selection manager.
            fMaximizedPane.toFront(doc, scope);
            fLastSelectedDocument = doc;
            /* Maximized always updates the selection order. */
            doc.setSelectionOrder(getDesktop().getSelectionManager().getNextSelectionOrder());
            break;
        case TILED:
            fTiledPane.toFront(doc, scope);
            break;
        case FLOATING:
            fFloatingPane.toFront(doc, scope);
            break;
        }
        if (reselect) {
            doc.setSelected(true);
        }
    }

    // -----------------------------------------------------------------------
    // Key move and resize

    /**
     * Tests whether a document can be moved with the keyboard.
     * @param occupant the document to move
     * @return true if the document can be moved
     */
    public boolean canMoveWithKeys(DTOccupant occupant) {
        // Each of the four keyboard move and resize methods goes to the active pane. The two tests
        // return false when no arrangement is set.
        switch (fArrangement) {
        case MAXIMIZED:
            return fMaximizedPane.canMoveWithKeys(occupant);
        case TILED:
            return fTiledPane.canMoveWithKeys(occupant);
        case FLOATING:
            return fFloatingPane.canMoveWithKeys(occupant);
        }
        return false;
    }

    /**
     * The document has been selected as the target document of a key move.
     * @param occupant the document to move
     */
    public void startKeyMove(DTOccupant occupant) {
        switch (fArrangement) {
        case MAXIMIZED:
            fMaximizedPane.startKeyMove(occupant);
            break;
        case TILED:
            fTiledPane.startKeyMove(occupant);
            break;
        case FLOATING:
            fFloatingPane.startKeyMove(occupant);
            break;
        }
    }

    /**
     * Tests whether a document can be resized with the keyboard.
     * @param occupant the document to resize
     * @return true if the document can be resized
     */
    public boolean canResizeWithKeys(DTOccupant occupant) {
        switch (fArrangement) {
        case MAXIMIZED:
            return fMaximizedPane.canResizeWithKeys(occupant);
        case TILED:
            return fTiledPane.canResizeWithKeys(occupant);
        case FLOATING:
            return fFloatingPane.canResizeWithKeys(occupant);
        }
        return false;
    }

    /**
     * The document has been selected as the target document of a key resize.
     * @param occupant the document to resize
     */
    public void startKeyResize(DTOccupant occupant) {
        switch (fArrangement) {
        case MAXIMIZED:
            fMaximizedPane.startKeyResize(occupant);
            break;
        case TILED:
            fTiledPane.startKeyResize(occupant);
            break;
        case FLOATING:
            fFloatingPane.startKeyResize(occupant);
            break;
        }
    }

    // -----------------------------------------------------------------------
    // Private utility methods

    private DTClient getNextOnBar(DTClient doc) {
        // For a document held here, the loop uses up the iterator through that document, so the
        // next element is its successor, or null when it is last. For null or a foreign document,
        // the first bar entry is returned. Example: with bar A, B, C, doc B gives C and doc C
        // gives null.
        Iterator iter = fDocumentBar.getClientIterator();
        if (doc != null && fDocuments.contains(doc)) {
            while (iter.hasNext() && doc != iter.next());
            return (DTClient)(iter.hasNext() ? iter.next() : null);
        }
        return (DTClient)iter.next();
    }

    /**
     * Returns the entry just before doc in bar order, or null when doc is first. When doc is not
     * on the bar the loop runs to the end, so null gives the last entry. Example: with bar A, B,
     * C, doc C gives B, doc A gives null and null gives C.
     */
    private DTClient getPreviousOnBar(DTClient doc) {
        DTClient previous = null;
        Iterator iter = fDocumentBar.getClientIterator();
        while (iter.hasNext()) {
            DTClient next = (DTClient)iter.next();
            if (doc == next) {
                break;
            }
            previous = next;
        }
        return previous;
    }

    // -----------------------------------------------------------------------
    // Access for other classes in this package
    // ----------------------------------------
    boolean isEmpty() {
        return fDocuments.isEmpty();
    }

    /**
     * Counts as showing only when it is visible and already placed in a window.
     */
    boolean isShowingInDesktop() {
        return isVisible() && SwingUtilities.windowForComponent(this) != null;
    }

    boolean wasEmpty() {
        return fWasEmpty;
    }
    
    boolean wasShowing() {
        return fWasShowing;
    }

    /**
     * Takes a snapshot of both flags for State to save.
     */
    void saveShowingAndEmpty() {
        fWasShowing = isShowingInDesktop();
        fWasEmpty = isEmpty();
    }

    int getDocumentCount() {
        return fDocuments.size();
    }
    
    int getGroupCount() {
        return fDocumentBar.getGroupCount();
    }

    /**
     * A read-only view of the live list, so later adds and removes show through it.
     */
    List<DTClient> getDocuments() {
        return Collections.unmodifiableList(fDocuments);
    }

    /**
     * Null until a maximized pane has been built; after a switch away, the kept pane still
     * answers.
     */
    DTClient getMaximizedDocument() {
        return fMaximizedPane == null ? null : fMaximizedPane.getMaximizedDocument();
    }

    boolean showTitleWhenMaximized() {
        return fShowTitleWhenMaximized;
    }

    // -----------------------------------------------------------------------
    // ItemSelectable methods
    // ----------------------

    public synchronized void addItemListener(ItemListener l) {
        // AWTEventMulticaster returns the new chain, so adding to a null chain gives l itself.
        fSelectionListener = AWTEventMulticaster.add(fSelectionListener, l);
    }
    
    public synchronized void removeItemListener(ItemListener l) {
        fSelectionListener = AWTEventMulticaster.remove(fSelectionListener, l);
    }

    /**
     * Always a one-element array that holds the container itself.
     */
    public Object[] getSelectedObjects() {
        Object[] selection = new Object[1];
        selection[0] = this;
        return selection;
    }

    // -----------------------------------------------------------------------
    // Methods for layout management
    // -----------------------------
    final int getArrangement() {
        return fArrangement;
    }

    /**
     * Null unless the arrangement is tiled.
     */
    final Dimension getTiledDimension() {
        if (fArrangement == TILED) {
            return fTiledPane.getGridSize();
        }
        return null;
    }

    /**
     * The public form shows documents when switching to floating and resets tile sizes.
     */
    public void setArrangement(int arrangement, Dimension tiledRequest) {
        setArrangement(arrangement, tiledRequest, true, true);
    }

    private void setArrangement(int arrangement,
                                Dimension tiledRequest,
                                boolean iconsVisible) {
        setArrangement(arrangement, tiledRequest, iconsVisible, true);
    }

    private void setArrangement(int arrangement,
                                Dimension tiledRequest,
                                boolean iconsVisible,
                                boolean shouldResetSizes) {
        setArrangement(arrangement, tiledRequest, iconsVisible, shouldResetSizes, null);
    }

    /**
     * A switch runs in stages: tear down the old pane, build or reuse the new one and fill it,
     * repair the selection, then update the action checkmarks. topDocs, if given, names the
     * documents to bring forward or to place in tiles in order. With iconsVisible false, a new
     * floating pane starts with no documents. With shouldResetSizes false and an unchanged tile
     * count, the tiled pane keeps its documents and sizes.
     */
    void setArrangement(int arrangement, Dimension tiledRequest,
                        boolean iconsVisible,
                        boolean shouldResetSizes,
                        List topDocs) {
        // A 1 x 1 grid is MAXIMIZED, as gridSizeChanged has it; asked for here, it is so from the
        // start, since the switch must not run inside the tiled pane's resize.
        if (arrangement == TILED && new Dimension(1, 1).equals(tiledRequest)) {
            // Example: the split actions ask for 2 x 1 or 1 x 2 and stay tiled, while a 1 x 1
            // request becomes maximized with no tile size.
            arrangement = MAXIMIZED;
            tiledRequest = null;
        }
        if (arrangement != fArrangement) {
            // While heavy, the old pane sits in the heavy panel, so it is removed from there and
            // the new pane is added there.
            Container contents = isHeavy() ? fHeavyPanel : this;
            switch (fArrangement) {
            case MAXIMIZED:
                // Emptying the old pane before detaching it means each document belongs only to
                // the new pane afterwards.
                fMaximizedPane.removeAll();
                contents.remove(fMaximizedPane);
                break;
            case TILED:
                fTiledPane.removeAll();
                contents.remove(fTiledPane);
                break;
            case FLOATING:
                fFloatingPane.removeAll();
                contents.remove(fFloatingPane);
                break;
            }

            // Kept for the arrangement-change event fired after the switch.
            int oldArrangement = fArrangement;
            fArrangement = arrangement;
            switch (fArrangement) {
            case MAXIMIZED:
                // A new maximized pane gets the background listener and any drop and key listeners
                // set before it existed.
                if (fMaximizedPane == null) {
                    fMaximizedPane = new DTMaximizedPane(this);
                    fMaximizedPane.addMouseListener(fBackgroundListener);
                    if (fDropTargetListener != null) {
                        try {
                            fMaximizedPane.addDropTargetListener(fDropTargetListener);
                        } catch (TooManyListenersException e) {
                            // never happens.
                            e.printStackTrace();
                        }
                    }
                    if (fEmptyKeyListener != null) {
                        fMaximizedPane.addKeyListener(fEmptyKeyListener);
                    }
                }

                // Every document is re-added with no location between the pane's beginRestore and
                // endRestore. The front document is then the first of topDocs, or else the most
                // recently selected one.
                fMaximizedPane.beginRestore();

                int count = fDocuments.size();
                for (int i = 0; i < count; i++) {
                    fMaximizedPane.add(fDocuments.get(i), null);
                }
                
                fMaximizedPane.endRestore();

                contents.add(fMaximizedPane, BorderLayout.CENTER);
                DTClient top = null;
                if (topDocs != null && topDocs.size() > 0) {
                    top = (DTClient) topDocs.get(0);
                } else {
                    top = getMostRecentlySelected();
                }
                if (top != null) {
                    fMaximizedPane.toFront(top, DTContainer.Scope.FRAME);
                }

                break;

            case TILED:
                // A new pane takes tiledRequest as its grid. An existing pane keeps its grid when
                // tiledRequest is null; otherwise its selected tile is cleared and then the grid
                // is resized.
                if (fTiledPane == null) {
                    fTiledPane = new DTTiledPane(this, tiledRequest);
                    fTiledPane.addGridListener(this);
                    fTiledPane.addMouseListener(fBackgroundListener);
                    if (fDropTargetListener != null) {
                        try {
                            fTiledPane.addDropTargetListener(fDropTargetListener);
                        } catch (TooManyListenersException e) {
                            // never happens.
                            e.printStackTrace();
                        }
                    }
                    if (fEmptyKeyListener != null) {
                        fTiledPane.addKeyListener(fEmptyKeyListener);
                    }
                } else {
                    if (tiledRequest != null) {
                        fTiledPane.setSelectedTile(-1);
                        fTiledPane.setGridSize(tiledRequest);
                    }
                }
                
                // Every document gets a fresh location with tile -1, marking it as outside any
                // tile, before fillTiles decides which documents are shown.
                count = fDocuments.size();
                for (int i = 0; i < count; i++) {
                    DTClient doc = fDocuments.get(i);
                    DTLocation location = DTLocation.create(-1);
                    location.setFrame(fFrame);
                    location.setContainer(this);
                    doc.setLocation(location);
                }

                // put the given documents in their tiles, or pick
                // the tile contents if none were given.
                fillTiles(topDocs);

                contents.add(fTiledPane, BorderLayout.CENTER);

                break;

            case FLOATING:
                if (fFloatingPane == null) {
                    fFloatingPane = new DTFloatingPane(this);
                    if (fDropTargetListener != null) {
                        try {
                            fFloatingPane.addDropTargetListener(fDropTargetListener);
                        } catch (TooManyListenersException e) {
                            // never happens.
                            e.printStackTrace();
                        }
                    }
                    if (fEmptyKeyListener != null) {
                        fFloatingPane.addKeyListener(fEmptyKeyListener);
                    }
                }
                // The floating pane is attached first, and laid out if showing, so that documents
                // added next see its real size.
                contents.add(fFloatingPane, BorderLayout.CENTER);
                // make sure the floating pane is laid out before the
                // documents are added to it
                if (isShowing()) {
                    contents.doLayout();
                }
                
                // With iconsVisible false, the floating pane starts empty and the caller adds the
                // documents itself, as cascadeDocuments and minimizeDocuments do. Otherwise each
                // document returns to its last floating location, which may be null.
                if (iconsVisible && fDocuments.size() > 0) {
                    // Add in reverse selection order.
                    List temp = new ArrayList(fDocuments);
                    Collections.sort(temp, new DTSelectionManager.OrderComparator());
                    for (int i = temp.size() - 1; i >= 0; i--) {
                        DTClient doc = (DTClient)temp.get(i);
                        DTFloatingLocation location = doc.getLastFloatingInLocation();

                        fFloatingPane.add(doc, location);
                    }
                }

                break;
            }
            // After any switch, bar visibility is checked again because a group container shows
            // the bar in floating mode. Listeners hear the old and new codes, and a heavy panel is
            // also invalidated, validated and repainted directly.
            fDocumentBar.setVisible(documentBarShouldBeVisible());
            fireArrangementChange(oldArrangement, fArrangement);
            revalidate();
            repaint();
            if (isHeavy()) {
                fHeavyPanel.invalidate();
                fHeavyPanel.validate();
                fHeavyPanel.repaint();
            }
        } else if (fArrangement == TILED && tiledRequest != null) {
            // Same arrangement, new grid. If the tile count matches and neither a size reset nor a
            // document list was asked for, the grid is only resized. Otherwise the tiles are
            // emptied, every document's tile is set to -1, and fillTiles fills them again.
            // Example: a split action going from 2 x 1 to 1 x 2 keeps both documents in place.
            if (fTiledPane.getTileCount() == tiledRequest.width * tiledRequest.height &&
                !shouldResetSizes && topDocs == null) {
                fTiledPane.setGridSize(tiledRequest);
            } else {
                fTiledPane.removeAll();
                fTiledPane.setGridSize(tiledRequest);

                int count = fDocuments.size();
                for (int i = 0; i < count; i++) {
                    DTClient doc = fDocuments.get(i);
                    // Each document leaves its tile, but its location object is kept and only its
                    // tile number changes.
                    DTTiledLocation loc = (DTTiledLocation)doc.getLocation();
                    loc.setTile(-1);
                }
                fillTiles(topDocs);

                // A heavy, showing container lays out the tiled pane at once.
                if (isShowing() && isHeavy()) {
                    fTiledPane.doLayout();
                }
            }
        } else if (fArrangement == MAXIMIZED && topDocs != null && topDocs.size() > 0) {
            // No layout change, but we still may need to swap topmost
            fMaximizedPane.toFront((DTClient) topDocs.get(0), DTContainer.Scope.FRAME);
        }
        // Selection repair. Because && binds tighter than ||, the test below is two separate
        // arrangement checks: not the maximized document, or not in any tile. A hidden last
        // selected document is deselected and the maximized document or tile 0's document is
        // selected instead. A still-visible, still-selected one keeps focus, and a visible but
        // unselected one is selected again only while the container is selected.
        if (fLastSelectedDocument != null) {
            /* If the last selected document is no longer shown, select
             * either the maximized document or the one in the first tile.
             */
            if (fArrangement == MAXIMIZED &&
                fLastSelectedDocument != fMaximizedPane.getMaximizedDocument() ||
                fArrangement == TILED && (fLastSelectedDocument.getLocation() == null ||
                                          fLastSelectedDocument.getLocation().getTile() == -1)) {
                // layout change
                fLastSelectedDocument.getSelectAction().setSelected(false);
                // Null when the maximized pane shows nothing or tile 0 is empty; then the
                // selection is dropped and focus goes to the container.
                DTClient replacement = null;
                if (fArrangement == MAXIMIZED) {
                    replacement = fMaximizedPane.getMaximizedDocument();
                } else {
                    replacement = fTiledPane.getClientInTile(0);
                }

                if (replacement != null) {
                    replacement.setSelected(true);
                } else {
                    // Nothing to select in its place.
                    fLastSelectedDocument.setSelected(false);
                    fLastSelectedDocument = null;
                    requestFocusInWindow();
                }
            } else if (fLastSelectedDocument.isSelected()) {
                fLastSelectedDocument.requestFocus();
            } else if (fIsSelected) {
                fLastSelectedDocument.setSelected(true);
            }
        } else if (fIsSelected) {
            requestFocusInWindow();
        }
        // Runs on every call, even one that changed nothing, so the checkmarks always match the
        // current layout.
        updateArrangementActions();
    }

    /**
     * These four setters need a tiled pane to exist. The pane is kept after leaving tiled mode, so
     * they also work then, acting on the detached pane; before the first tiled switch they throw
     * IllegalStateException.
     */
    public void setColumnWidths(float[] widths) {
        if (fTiledPane == null) {
            throw new IllegalStateException("Attempt to specify column widths " +
                                            "when not TILED");
        }
        fTiledPane.setColumnWidths(widths);
    }

    public void setRowHeights(float[] heights) {
        if (fTiledPane == null) {
            throw new IllegalStateException("Attempt to specify row heights " +
                                            "when not TILED");
        }
        fTiledPane.setRowHeights(heights);
    }

    public void setColumnSpan(int row, int column, int span) {
        if (fTiledPane == null) {
            throw new IllegalStateException("Attempt to specify column span " +
                                            "when not TILED");
        }
        fTiledPane.setColumnSpan(row, column, span);   
    }

    public void setRowSpan(int row, int column, int span) {
        if (fTiledPane == null) {
            throw new IllegalStateException("Attempt to specify row span " +
                                            "when not TILED");
        }
        fTiledPane.setRowSpan(row, column, span);
    }

    /**
     * Puts the given documents into the tiles in order; without a list,
     * the tile contents are picked.
     */
    private void fillTiles(List topDocs) {
        // Places topDocs in tiles 0, 1, 2 and so on, stopping at the tile count, so any extra
        // documents stay out of the tiles. Example: five documents on a 2 x 2 grid fill tiles 0 to
        // 3.
        if (topDocs == null) {
            fillTiles();
        } else {
            int tileCount = 0;
            for (Iterator iterator = topDocs.iterator();
                 iterator.hasNext() && tileCount < fTiledPane.getTileCount();) {
                DTClient keepDocument = (DTClient)iterator.next();

                fTiledPane.add(keepDocument, DTLocation.create(tileCount++));
            }
        }
    }

    /**
     * Picks the tile contents.  With more documents than tiles, the last
     * selected document goes first; otherwise the documents are placed in
     * bar order.
     */
    private void fillTiles() {
        // With more documents than tiles and a last selected document: for two tiles, tile 0 gets
        // the last selected one and tile 1 gets the rest's highest selection order. For any other
        // count, tiles fill in bar order from the last selected one and then wrap to the bar's
        // start. Example: bar A to E, D last selected, 3 tiles gives D, E, A.
        if (fDocuments.size() > fTiledPane.getTileCount() && fLastSelectedDocument != null) {
            if (fTiledPane.getTileCount() == 2 && fLastSelectedDocument != null) {
                fTiledPane.add(fLastSelectedDocument, DTLocation.create(0));
                // Most recently selected now in 1, the second most 
                // recently selected in 2, if there is a second.
                int selnOrder = -1;
                DTClient nextMostRecent = null;
                
                int count = fDocuments.size();
                for (int i = 0; i < count; i++) {
                    DTClient doc = fDocuments.get(i);
                    // Strictly greater, so on a tie the earlier document in fDocuments wins.
                    // Starting at -1 lets any non-negative order qualify.
                    if (doc != fLastSelectedDocument && doc.getSelectionOrder() > selnOrder) {
                        nextMostRecent = doc;
                        selnOrder = nextMostRecent.getSelectionOrder();
                    }
                }
                
                if (nextMostRecent != null) {
                    fTiledPane.add(nextMostRecent, DTLocation.create(1));
                }
            } else {
                int tileCount = 0;

                // Starting at the last selected document, fill in bar
                // order, up to tile count docs.
                for (Iterator iter = fDocumentBar.getClientIterator();
                     iter.hasNext() && tileCount < fTiledPane.getTileCount();) {
                    DTClient doc = (DTClient)iter.next();
                    // Skip documents until the last selected one is found.
                    if (tileCount <= 0 && doc != fLastSelectedDocument) {
                        continue;
                    }
                    fTiledPane.add(doc, DTLocation.create(tileCount++));
                }

                // The wrap cannot reach the last selected document again: there are more documents
                // than tiles, so the documents before it are enough to fill what is left.
                if (tileCount < fTiledPane.getTileCount()) {
                    Iterator iter = fDocumentBar.getClientIterator();
                    while (iter.hasNext() && tileCount < fTiledPane.getTileCount()) {
                        DTClient doc = (DTClient)iter.next();
                        fTiledPane.add(doc, DTLocation.create(tileCount++));
                    }
                }
            }
        } else {
            // Start at bar order, up to tile count docs.
            int tileCount = 0;
            // Every document fits, or no document was selected last, so tiles fill from the bar's
            // start. Example: two documents and four tiles fill tiles 0 and 1 and leave 2 and 3
            // empty.
            for (Iterator iter = fDocumentBar.getClientIterator();
                 iter.hasNext() && tileCount < fTiledPane.getTileCount();) {
                DTClient doc = (DTClient)iter.next();
                fTiledPane.add(doc, DTLocation.create(tileCount++));
            }
        }
    }

    /**
     * The public form requests focus and allows the fallback to selection order.
     */
    public void setSelected(boolean selected) {
        setSelected(selected, true);
    }

    void setSelected(boolean selected, boolean requestFocus) {
        setSelected(selected, requestFocus, true);
    }

    /**
     * Acts only on a real change. On select: in tiled mode an empty selected tile takes focus and
     * blocks the fallback. Then, unless the last selected document is still selected, the most
     * recent document is selected if it has a location and is not minimized; otherwise a selection
     * held by another group's client is cleared. On deselect, with the fallback allowed, the last
     * selected document is deselected. Item listeners then hear the new state.
     */
    void setSelected(boolean selected, boolean requestFocus, boolean fallbackUsesOrder) {
        if (selected != fIsSelected) {
            fIsSelected = selected;
            
            if (fIsSelected) {
                if (fArrangement == TILED) {
                    int selectedTile = fTiledPane.getSelectedTile();
                    if (selectedTile != -1 &&
                        fTiledPane.getComponentInTile(selectedTile) == null) {
                        if (requestFocus) {
                            fTiledPane.requestFocus();
                        }
                        /* The selected tile is empty, so don't fall back
                         * to the most recently selected document.
                         */
                        fallbackUsesOrder = false;
                    }
                }
                
                if (fLastSelectedDocument == null ||
                    (!fLastSelectedDocument.isSelected())) {
                    // Null when the fallback is off, which leads straight to the check of the
                    // selection manager.
                    DTClient doc = fallbackUsesOrder ?
                        getMostRecentlySelected() :
                        null;
                    if (doc != null && doc.getLocation() != null &&
                        !doc.getLocation().isMinimized()) {
                        doc.setSelected(true, requestFocus);
                    } else {
                        DTSelectionManager sm = getDesktop().getSelectionManager();
                        DTClient selectedDoc = sm.getSelectedClient();
                        if (selectedDoc != null && selectedDoc.getGroup() != fGroup) {
                            // need to clear the selection, else the selectable in
                            // another group will still be drawn as selected.
                            sm.clearSelection();
                            if (requestFocus) {
                                // The first attempt runs now; the requestor itself posts any
                                // retries to the event queue.
                                new FocusRequestor().run();
                            }
                        }
                    }
                }
            } else if (fallbackUsesOrder && fLastSelectedDocument != null) {    
                fLastSelectedDocument.setSelected(false);
            }
            // A single ItemEvent carries the container as both source and item.
            if (fSelectionListener != null) {
                ItemEvent event = new ItemEvent(this,
                                                ItemEvent.ITEM_STATE_CHANGED,
                                                this,
                                                fIsSelected ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
                fSelectionListener.itemStateChanged(event);
            }
        }
    }

    /**
     * Tries requestFocusInWindow at most three times, posting each retry to the event queue after
     * a failure: attempt one fails and the counter drops to 2, attempt two fails and it drops to
     * 1, and attempt three stops at 0.
     */
    private class FocusRequestor implements Runnable {
        private int iAttemptsRemaining = 3;
        public void run() {
            boolean gotFocus = requestFocusInWindow();
            if (!gotFocus && --iAttemptsRemaining > 0) {
                EventQueue.invokeLater(this);
            }
        }
    }

    /**
     * Sends focus to the last selected document while it is still selected, otherwise to the
     * active pane.
     */
    public void requestFocus() {
        if (fLastSelectedDocument != null && fLastSelectedDocument.isSelected()) {
            fLastSelectedDocument.requestFocus();
        } else {
            switch (fArrangement) {
            case MAXIMIZED:
                fMaximizedPane.requestFocus();
                break;
            case TILED:
                fTiledPane.requestFocus();
                break;
            case FLOATING:
                fFloatingPane.requestFocus();
                break;
            }
        }
    }

    /**
     * Same routing as requestFocus. It returns false when no arrangement is set.
     */
    public boolean requestFocusInWindow() {
        boolean requestResult = false;
        if (fLastSelectedDocument != null && fLastSelectedDocument.isSelected()) {
            requestResult = fLastSelectedDocument.requestFocusInWindow();
        } else {
            switch (fArrangement) {
            case MAXIMIZED:
                requestResult = fMaximizedPane.requestFocusInWindow();
                break;
            case TILED:
                requestResult = fTiledPane.requestFocusInWindow();
                break;
            case FLOATING:
                requestResult = fFloatingPane.requestFocusInWindow();
                break;
            }
        }
        return requestResult;
    }

    // -----------------------------------------------------------------------
    // Document restoring
    void beginRestore() {
        // Must be paired with endRestore, because tiled adds in the meantime only record
        // locations.
        fRestoringDocuments = true;
    }
    boolean isRestoringDocuments() {
        return fRestoringDocuments;
    }
    /**
     * Does nothing without an earlier beginRestore, so a second call is harmless. Maximized mode
     * brings the most recently selected document forward. Tiled mode brings forward, in each tile,
     * the occupant the pane reports as most recent for it. Floating mode does nothing here.
     */
    void endRestore() {
        if (!fRestoringDocuments) {
            return;
        }
        fRestoringDocuments = false;
        DTClient doc = getMostRecentlySelected();
        if (fArrangement == MAXIMIZED) {
            if (doc != null) {
                toFront(doc, DTContainer.Scope.FRAME);
            }
        } else if (fArrangement == TILED) {
            int tileCount = fTiledPane.getTileCount();
            for (int i = 0; i < tileCount; i++) {
                doc = fTiledPane.getMostRecentOccupant(i, null);
                if (doc != null) {
                    fTiledPane.toFront(doc, DTContainer.Scope.FRAME);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // ArrangementListener methods
    // ---------------------------

    synchronized void addArrangementListener(ArrangementListener listener) {
        // The same listener is never held twice.
        if (fArrangementListeners == null) {
            fArrangementListeners = new ArrayList<ArrangementListener>();
        }
        if (!fArrangementListeners.contains(listener)) {
            fArrangementListeners.add(listener);
        }
    }

    synchronized void removeArrangementListener(ArrangementListener listener) {
        if (fArrangementListeners != null) {
            fArrangementListeners.remove(listener);
        }
    }

    /**
     * Old and new codes are equal when only the tile grid changed.
     */
    private synchronized void fireArrangementChange(int oldArrangement, int newArrangement) {
        if (fArrangementListeners == null) {
            return;
        }

        int count = fArrangementListeners.size();
        for (int i = 0; i < count; i++) {
            fArrangementListeners.get(i).arrangementChanged(this, oldArrangement, newArrangement);
        }
    }

    /**
     * Callback from the tiled pane. Shrinking to one tile switches to maximized, which detaches
     * the tiled pane; any other size refreshes the checkmarks and sends an event whose old and new
     * codes are both TILED.
     */
    public void gridSizeChanged(MJTiledPane tiledPane, Dimension oldSize, Dimension newSize) {
        if (newSize.width == 1 && newSize.height == 1) {
            setArrangement(MAXIMIZED, null);
        } else {
            updateArrangementActions();
            fireArrangementChange(fArrangement, fArrangement);
        }
    }

    public void tilesMerged(MJTiledPane tiledPane, int tile1, int tile2) {
        fireArrangementChange(fArrangement, fArrangement);
    }

    public void tileSplit(MJTiledPane tiledPane, int sourceTile, int newTile) {
        fireArrangementChange(fArrangement, fArrangement);
    }
    
    /**
     * Example: a 2 x 1 grid checks split east-west, 1 x 2 checks split north-south and 3 x 2
     * checks tile. With no arrangement set, every action is unchecked.
     */
    public void updateArrangementActions() {
        // Select the action matching the current arrangement; the split
        // layouts have their own actions.
        MJAbstractAction defaultAction = null;
        
        switch (fArrangement) {
        case MAXIMIZED:
            defaultAction = fMaximizeAction;
            break;
        case TILED:
            Dimension gridSize = fTiledPane.getGridSize();
            if (gridSize.width == 2 && gridSize.height == 1) {
                defaultAction = fSplitEastWestAction;
            } else if (gridSize.width == 1 && gridSize.height == 2) {
                defaultAction = fSplitNorthSouthAction;
            } else {
                defaultAction = fTileAction;
            }
            break;
        case FLOATING:
            defaultAction = fFloatAction;
        }
        for (MJAbstractAction action : fArrangementActions) {
            if (action != null) {
                action.setSelected(defaultAction == action);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Actions
    // -------
    
    JMenu createTileMenu() {
        // The tile action serves as the menu's action, and the listener puts a dimension picker
        // inside the menu each time it opens.
        MJMenu tileMenu = new MJMenu(fTileAction);
        tileMenu.addMenuListener(new TileMenuListener());        
        tileMenu.setName("TileDocuments");
        return tileMenu;
    }

    final TileAction getTileAction() {
        return fTileAction;
    }
    final MJAbstractAction getSplitEastWestAction() {
        return fSplitEastWestAction;
    }
    final MJAbstractAction getSplitNorthSouthAction() {
        return fSplitNorthSouthAction;
    }
    final MJAbstractAction getFloatAction() {
        return fFloatAction;
    }
    final MJAbstractAction getMaximizeAction() {
        return fMaximizeAction;
    }
    /**
     * Created once and reused; it forwards events to the maximize action.
     */
    final ActionListener getMaximizeListener() {
        if (fMaximizeListener == null) {
            fMaximizeListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getMaximizeAction().actionPerformed(e);
                }
            };
        }
        return fMaximizeListener;
    }
    final Action getTileSelectAction() {
        if (fTileSelectAction == null) {
            fTileSelectAction = new TileSelectAction();
        }
        return fTileSelectAction;
    }
    final Action getCloseAllAction() {
        if (fCloseAllAction == null) {
            fCloseAllAction = new CloseAllAction();
        }
        return fCloseAllAction;
    }

    /**
     * Each call returns a new action tied to the given document.
     */
    final Action getCloseAllExceptAction(DTClient doc) {
        return new CloseAllExceptAction(doc);
    }

    final Action getCloseSelectAction(DTClient doc) {
        return new CloseSelectAction(doc);
    }

    final Action getCloseSelectAction() {
        return new CloseSelectAction(null);
    }

    final Action getCascadeAction() {
        if (fCascadeAction == null) {
            fCascadeAction = new CascadeAction();
        }
        return fCascadeAction;
    }

    final Action getMinimizeAllAction() {
        if (fMinimizeAllAction == null) {
            fMinimizeAllAction = new MinimizeAllAction();
        }
        return fMinimizeAllAction;
    }

    /**
     * Lists the documents in bar order; the transaction repaints this container if the close is
     * approved.
     */
    DTCloseTransaction getCloseAllTransaction() {
        List list = new ArrayList(fDocuments.size());
        Iterator iter = fDocumentBar.getClientIterator();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        DTCloseTransaction transaction = new DTCloseTransaction(list);
        transaction.setDoneListener(new RepaintWhenDoneListener());
        return transaction;
    }

    /**
     * The same as the close-all transaction, minus keepDoc.
     */
    DTCloseTransaction getCloseAllExceptTransaction(DTClient keepDoc) {
        List list = new ArrayList(fDocuments.size());
        Iterator iter = fDocumentBar.getClientIterator();
        while (iter.hasNext()) {
            DTClient doc = (DTClient)iter.next();
            if (doc != keepDoc) {
                list.add(doc);
            }
        }
        DTCloseTransaction transaction = new DTCloseTransaction(list);
        transaction.setDoneListener(new RepaintWhenDoneListener());
        return transaction;
    }

    private class RepaintWhenDoneListener implements DTCloseTransaction.DoneListener {
        public void closeTransactionDone(boolean wasApproved) {
            if (wasApproved) {
                repaint();
            }
        }
    }

    /**
     * A group's container undocks through its group's action. The shared container copies its
     * groups into an array before undocking any, sets the desktop's undocking flag when there is
     * more than one group, and clears the flag afterwards in every case.
     */
    void undockAll() {
        if (fGroup != null) {
            fGroup.getUndockAction().actionPerformed(null);
        } else {
            if (isEmpty()) {
                return;
            }
            DTGroup[] groups = new DTGroup[fDocumentBar.getGroupCount()];
            Iterator iter = fDocumentBar.getGroupIterator();
            for (int i = 0; i < groups.length && iter.hasNext(); i++) {
                groups[i] = (DTGroup)iter.next();
            }
            if (groups.length > 1) {
                getDesktop().setUndockingGroups(true);
            }
            for (DTGroup group : groups) {
                group.getUndockAction().actionPerformed(null);
            }
            getDesktop().setUndockingGroups(false);
        }
    }

    /*
     * Switches to floating if needed and cascades the documents.
     */
    void cascadeDocuments() {
        // Switching builds the floating pane empty, so the documents are added here with null
        // locations; when already floating, each location is reset to null instead. resetCascade
        // runs first so the cascade starts again, and documents go in bar order.
        boolean addNeeded = false;
        if (fArrangement != FLOATING) {
            setArrangement(FLOATING, null, false);
            addNeeded = true;
        }
        fFloatingPane.resetCascade();

        Iterator iterator = fDocumentBar.getClientIterator();
        while (iterator.hasNext()) {
            DTClient doc = (DTClient)iterator.next();
            if (addNeeded) {
                // location will cascade only if null
                fFloatingPane.add(doc, null);
            } else {
                fFloatingPane.setLocation(doc, null);
            }
        }
        fFloatingPane.revalidate();
        fFloatingPane.repaint();
    }

    /*
     * Switches to floating if needed and minimizes the documents, reusing
     * their last floating locations where there are any.
     */
    void minimizeDocuments() {
        // Each document reuses its last floating location marked as minimized, or a new minimized
        // location when it has none. Documents go in fDocuments order, not bar order.
        boolean addNeeded = false;
        if (fArrangement != FLOATING) {
            setArrangement(FLOATING, null, false);
            addNeeded = true;
        }
        int count = fDocuments.size();
        for (int i = 0; i < count; i++) {
            DTClient doc = fDocuments.get(i);
            DTFloatingLocation location = doc.getLastFloatingInLocation();
            if (location == null) {
                location = (DTFloatingLocation)DTLocation.createMinimized(false);
            } else {
                location.setMinimized(true);
            }
            if (addNeeded) {
                fFloatingPane.add(doc, location);
            } else {
                fFloatingPane.setLocation(doc, location);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Document Bar movement

    void setBarPosition(int barPos) {
        // Acts only on a change, and only for the five known codes; any other code throws
        // IllegalArgumentException. Hiding just hides the bar. An edge sets the orientation and
        // shows the bar only if documentBarShouldBeVisible agrees. Exactly one bar action ends up
        // selected.
        if (barPos != fDocumentBarPosition) {
            if (barPos != HIDE_DOCUMENT_BAR &&
                barPos != SwingConstants.NORTH &&
                barPos != SwingConstants.SOUTH &&
                barPos != SwingConstants.EAST &&
                barPos != SwingConstants.WEST) {
                throw new IllegalArgumentException("Invalid bar position " + barPos);
            }
            fDocumentBarPosition = barPos;

            MJAbstractAction action = null;
            if (barPos == HIDE_DOCUMENT_BAR) {
                action = fBarHideAction;
                fDocumentBar.setVisible(false);
            } else {
                int orientation = orientationForPosition(barPos);
                fDocumentBar.setOrientation(orientation);
                switch (barPos) {
                case SwingConstants.NORTH:
                    action = fBarToNorthAction;
                    break;
                case SwingConstants.EAST:
                    action = fBarToEastAction;
                    break;
                case SwingConstants.SOUTH:
                    action = fBarToSouthAction;
                    break;
                case SwingConstants.WEST:
                    action = fBarToWestAction;
                    break;
                }

                fDocumentBar.setVisible(documentBarShouldBeVisible());
            }
            
            action.setSelected(true);
            for (MJAbstractAction bar : fBarActions) {
                if (bar != action) {
                    bar.setSelected(false);
                }
            }

            revalidate();
            repaint();
        }
    }

    int getBarPosition() {
        return fDocumentBarPosition;
    }

    /**
     * The contents fill the inset area, and a visible bar takes its preferred thickness from one
     * edge while spanning that edge. A hidden bar keeps its preferred size but moves to the
     * bottom-right corner, out of view. Example: at 800 x 600 with no insets and a south bar 24
     * high, the bar gets (0, 576, 800, 24) and the contents (0, 0, 800, 576).
     */
    public void doLayout() {
        Insets insets = getInsets();
        int containerWidth = getWidth();
        int containerHeight = getHeight();
        Rectangle contentsBounds = new Rectangle(insets.left,
                                                 insets.top,
                                                 containerWidth - insets.left - insets.right,
                                                 containerHeight - insets.top - insets.bottom);
        Dimension barPref = fDocumentBar.getPreferredSize();
        Rectangle barBounds = new Rectangle(insets.left, insets.top, barPref.width, barPref.height);

        if (!fDocumentBar.isVisible()) {
            barBounds.x = containerWidth;
            barBounds.y = containerHeight;
        } else {
            switch (fDocumentBarPosition) {
            case SwingConstants.NORTH:
                barBounds.width = contentsBounds.width;
                contentsBounds.y += barPref.height;
                contentsBounds.height -= barPref.height;
                break;
            case SwingConstants.EAST:
                barBounds.height = contentsBounds.height;
                barBounds.x = containerWidth - insets.right - barPref.width;
                contentsBounds.width -= barPref.width;
                break;
            case SwingConstants.SOUTH:
                barBounds.width = contentsBounds.width;
                barBounds.y = containerHeight - insets.bottom - barPref.height;
                contentsBounds.height -= barPref.height;
                break;
            case SwingConstants.WEST:
                barBounds.height = contentsBounds.height;
                contentsBounds.x += barPref.width;
                contentsBounds.width -= barPref.width;
                break;
            }
        }
        // When heavy, the wrapper panel is laid out; otherwise the active pane is.
        Component contents = fHeavyPanel;
        if (!isHeavy()) {
            switch (fArrangement) {
            case MAXIMIZED:
                contents = fMaximizedPane;
                break;
            case TILED:
                contents = fTiledPane;
                break;
            case FLOATING:
                contents = fFloatingPane;
                break;
            }
        }

        contents.setBounds(contentsBounds);

        fDocumentBar.setBounds(barBounds);
    }

    /**
     * The bar shows only when it is not hidden and has entries. It always shows in the shared
     * container or in floating mode; otherwise a group container needs more than one document or a
     * group new action. Example: a maximized group container with one document and no new action
     * hides the bar.
     */
    boolean documentBarShouldBeVisible() {
        return (fDocumentBarPosition != HIDE_DOCUMENT_BAR &&
                !fDocumentBar.isEmpty() &&
                (fGroup == null ||
                 fArrangement == FLOATING ||
                 fDocuments.size() > 1 ||
                 fGroup.getNewAction() != null));
    }

    /**
     * An empty rectangle at the origin while hidden; otherwise the bar's current bounds, even when
     * it is invisible for other reasons.
     */
    Rectangle getBarBounds() {
        if (fDocumentBarPosition == HIDE_DOCUMENT_BAR) {
            return new Rectangle();
        } else {
            return fDocumentBar.getBounds();
        }
    }

    /**
     * Adds the visible bar's current height or width to the inset on its edge; a hidden bar adds
     * nothing.
     */
    Insets getBarInsets() {
        Insets insets = getInsets();
        if (fDocumentBar.isVisible()) {
            switch (fDocumentBarPosition) {
            case SwingConstants.NORTH:
                insets.top += fDocumentBar.getHeight();
                break;
            case SwingConstants.EAST:
                insets.right += fDocumentBar.getWidth();
                break;
            case SwingConstants.SOUTH:
                insets.bottom += fDocumentBar.getHeight();
                break;
            case SwingConstants.WEST:
                insets.left += fDocumentBar.getWidth();
                break;
            }
        }
        return insets;
    }

    /**
     * North and south give horizontal; every other value, hide included, gives vertical.
     */
    private static int orientationForPosition(int position) {
        return (position == SwingConstants.NORTH || position == SwingConstants.SOUTH) ?
            SwingConstants.HORIZONTAL :
            SwingConstants.VERTICAL;
    }
    
    final Action getBarToNorthAction() {
        return fBarToNorthAction;
    }
    final Action getBarToSouthAction() {
        return fBarToSouthAction;
    }
    final Action getBarToEastAction() {
        return fBarToEastAction;
    }
    final Action getBarToWestAction() {
        return fBarToWestAction;
    }
    final Action getBarHideAction() {
        return fBarHideAction;
    }

    /**
     * Each instance remembers one position and takes its label from labelForPosition; invoking it
     * moves the bar through setBarPosition, which ignores a repeat.
     */
    private class MoveBarAction extends MJAbstractAction {
        int fPosition;
        public MoveBarAction(int position) {
            super(labelForPosition(position));
            fPosition = position;
            // Compares with the current bar position when built, so the constructor's later
            // setBarPosition fixes the selection.
            setSelected(position == getBarPosition());
            setComponentName("Bar" + getName());
        }
        public void actionPerformed(ActionEvent e) {
            setBarPosition(fPosition);
        }
    }

    /**
     * Labels come from the desktop's string table; a code outside the five gives null.
     */
    String labelForPosition(int barPos) {
        String text = null;
        switch (barPos) {
        case HIDE_DOCUMENT_BAR:
            text = getDesktop().getString("menuitem.Hide");
            break;
        case SwingConstants.NORTH:
            text = getDesktop().getString("menuitem.North");
            break;
        case SwingConstants.EAST:
            text = getDesktop().getString("menuitem.East");
            break;
        case SwingConstants.SOUTH:
            text = getDesktop().getString("menuitem.South");
            break;
        case SwingConstants.WEST:
            text = getDesktop().getString("menuitem.West");
            break;
        }
        return text;
    }

    /**
     * Insets and painting depend on the bar's edge and on whether this container's frame is the
     * desktop's main frame.
     */
    class DocumentBarBorder extends AbstractBorder {
        static final int BORDER_THICKNESS = 2;

        public DocumentBarBorder() {
        }

        public Insets getBorderInsets(Component component) {
            return getBorderInsets(component, new Insets(0, 0, 0, 0));
        }
        
        public Insets getBorderInsets(Component component, Insets insets) {
            // The Insets passed in is cleared and reused, so the caller gets back its own object.
            insets.top = insets.bottom = insets.right = insets.left = 0;
            // Floating here means the frame is not the main frame; it has nothing to do with the
            // FLOATING arrangement.
            boolean isFloating = fFrame != fDesktop.getMainFrame();
            switch (fDocumentBarPosition) {
            case SwingConstants.NORTH:
                insets.top = BORDER_THICKNESS;
                break;
            case SwingConstants.EAST:
                insets.top = 1;
                insets.left = 5;
                if (isFloating) {
                    insets.bottom = 1;
                }
                break;
            case SwingConstants.SOUTH:
                if (isFloating) {
                    insets.bottom = BORDER_THICKNESS;
                }
                break;
            case SwingConstants.WEST:
                insets.top = 1;
                insets.right = 5;
                if (isFloating) {
                    insets.bottom = 1;
                }
                break;
            }
            return insets;
        }

        /**
         * Draws shadow and highlight lines that match the insets above and restores the original
         * colour at the end. East and west draw their vertical line four pixels into the
         * five-pixel inset, and a south bar is drawn only outside the main frame.
         */
        public void paintBorder(Component component, Graphics graphics,
                                int x, int y, int width, int height) {
            Color originalColor = graphics.getColor();
            boolean isFloating = fFrame != fDesktop.getMainFrame();
            switch (fDocumentBarPosition) {
            case SwingConstants.NORTH:
                graphics.setColor(UIManager.getColor("controlShadow"));
                graphics.drawLine(x, y, x + width - 1, y);
                graphics.setColor(UIManager.getColor("controlLtHighlight"));
                graphics.drawLine(x, y + 1, x + width - 1, y + 1);
                break;
            case SwingConstants.EAST:
                graphics.setColor(UIManager.getColor("controlShadow"));
                graphics.drawLine(x + 4, y, x + width - 1, y);
                graphics.drawLine(x + 4, y, x + 4, y + height - 1);
                if (isFloating) {
                    graphics.drawLine(x + 4, y + height - 1, x + width - 1, y + height - 1);
                }
                break;
            case SwingConstants.SOUTH:
                if (fFrame != fDesktop.getMainFrame()) {
                    graphics.setColor(UIManager.getColor("controlShadow"));
                    graphics.drawLine(x, y + height - BORDER_THICKNESS,
                                      x + width - 1, y + height - BORDER_THICKNESS);
                    graphics.setColor(UIManager.getColor("controlLtHighlight"));
                    graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
                }
                break;
            case SwingConstants.WEST:
                graphics.setColor(UIManager.getColor("controlShadow"));
                graphics.drawLine(x, y,x + width - 5, y);
                graphics.drawLine(x + width - 5, y, x + width - 5, y + height - 1);
                if (isFloating) {
                    graphics.drawLine(x, y + height - 1, x + width - 5, y + height - 1);
                }
                break;
            }
            graphics.setColor(originalColor);
        }
    }
    /**
     * A new one is made for each drag by startBarDrag. It attaches itself to the source component,
     * moves the bar to the edge nearest the pointer on every drag event, and detaches itself on
     * the first release that is not a popup trigger.
     */
    class BarDragger extends MouseInputAdapter {
        int iLastBarPosition;

        BarDragger(Component source) {
            iLastBarPosition = fDocumentBarPosition;
            source.addMouseListener(this);
            source.addMouseMotionListener(this);
        }
        
        public void mouseDragged(MouseEvent event) {
            Component source = (Component)event.getSource();
            Point eventPoint = event.getPoint();
            Point containerPoint = SwingUtilities.convertPoint(source, eventPoint, DTDocumentContainer.this);
            // Coordinates are converted to this container first, because the edge test uses the
            // container's size.
            int barPos = getBarPosition(containerPoint);
            if (barPos != fDocumentBarPosition) {
                setBarPosition(barPos);
            }
        }
        
        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger() || MJUtilities.isPopupSuccesor(event)) {
                return;
            }
            Component source = (Component)event.getSource();
            source.removeMouseListener(this);
            source.removeMouseMotionListener(this);
            
            fDocumentBar.revalidate();
            fDocumentBar.repaint();
        }

        /**
         * Splits the container along both diagonals without dividing, by scaling x by the height
         * and y by the width. Example: a 400 x 200 container and point (350, 100) give px 70000
         * and py 40000; 70000 is more than 40000 but not less than 80000 minus 40000, so the
         * result is EAST.
         */
        int getBarPosition(Point containerPoint) {
            DTDocumentContainer container = DTDocumentContainer.this;
            int h = container.getHeight();
            int w = container.getWidth();
            int px = h * containerPoint.x;
            int py = w * containerPoint.y;
            boolean northEastOfDiagonal = px > py;
            boolean northWestOfAntiDiagonal = px < h * w - py;

            if (northEastOfDiagonal) {
                return northWestOfAntiDiagonal ? SwingConstants.NORTH : SwingConstants.EAST;
            } else {
                return northWestOfAntiDiagonal ? SwingConstants.WEST : SwingConstants.SOUTH;
            }
        }

        /**
         * Measures the bar's preferred size for the target orientation by switching the
         * orientation briefly and then restoring it, then outlines where the bar would sit on that
         * edge.
         */
        void drawOutline(int barPos) {
            int origOrientation = fDocumentBar.getOrientation();
            int newOrientation = orientationForPosition(barPos);
            fDocumentBar.setOrientation(newOrientation);
            Dimension size = fDocumentBar.getPreferredSize();
            fDocumentBar.setOrientation(origOrientation);

            Dimension containerSize = getSize();
            Point location = new Point(0, 0);
            switch (barPos) {
            case SwingConstants.NORTH:
                size.width = containerSize.width;
                break;
            case SwingConstants.EAST:
                size.height = containerSize.height;
                location.x = containerSize.width - size.width;
                break;
            case SwingConstants.SOUTH:
                size.width = containerSize.width;
                location.y = containerSize.height - size.height;
                break;
            case SwingConstants.WEST:
                size.height = containerSize.height;
                break;
            }
            DTDragUtilities.drawOutline(DTDocumentContainer.this, location.x, location.y, size.width, size.height);
        }

        /**
         * True in floating mode or while any heavyweight document is present.
         */
        boolean hasHeavyContent() {
                return fArrangement == FLOATING ||
                    fHeavyDocumentCount > 0;
        }
    }

    void startBarDrag(Component component) {
        new BarDragger(component);
    }

    // -----------------------------------------------------------------------
    // DragAndDropTarget methods
    // -------------------------
    void addDropTargetListener(DropTargetListener l) {
        // Only the first listener is kept, and later calls do nothing until it is removed. It is
        // added to each pane that exists and to the bar; panes built later get it in
        // setArrangement.
        if (fDropTargetListener != null) {
            return;
        }
        fDropTargetListener = l;
        if (fMaximizedPane != null) {
            try {
                fMaximizedPane.addDropTargetListener(l);
            } catch (TooManyListenersException e) {
                // never happens.
                e.printStackTrace();
            }
        }
        if (fTiledPane != null) {
            try {
                fTiledPane.addDropTargetListener(l);
            } catch (TooManyListenersException e) {
                // never happens.
                e.printStackTrace();
            }
        }
        if (fFloatingPane != null) {
            try {
                fFloatingPane.addDropTargetListener(l);
            } catch (TooManyListenersException e) {
                // never happens.
                e.printStackTrace();
            }
        }
        if (fDocumentBar != null) {
            try {
                fDocumentBar.addDropTargetListener(l);
            } catch (TooManyListenersException e) {
                // never happens.
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the given listener from every pane and from the bar, then forgets the stored one.
     */
    void removeDropTargetListener(DropTargetListener l) {
        if (fDropTargetListener == null) {
            return;
        }
        if (fMaximizedPane != null) {
            fMaximizedPane.removeDropTargetListener(l);
        }
        if (fTiledPane != null) {
            fTiledPane.removeDropTargetListener(l);
        }
        if (fFloatingPane != null) {
            fFloatingPane.removeDropTargetListener(l);
        }
        if (fDocumentBar != null) {
            fDocumentBar.removeDropTargetListener(l);
        }
        fDropTargetListener = null;
    }

    /**
     * Replaces the stored listener and adds the new one to the existing panes; panes built later
     * get it in setArrangement.
     */
    void addEmptyKeyListener(KeyListener listener) {
        fEmptyKeyListener = listener;
        if (fMaximizedPane != null) {
            fMaximizedPane.addKeyListener(listener);
        }
        if (fTiledPane != null) {
            fTiledPane.addKeyListener(listener);
        }
        if (fFloatingPane != null) {
            fFloatingPane.addKeyListener(listener);
        }
    }

    /**
     * The stored listener is cleared only when it is the one removed.
     */
    void removeEmptyKeyListener(KeyListener listener) {
        if (fMaximizedPane != null) {
            fMaximizedPane.removeKeyListener(listener);
        }
        if (fTiledPane != null) {
            fTiledPane.removeKeyListener(listener);
        }
        if (fFloatingPane != null) {
            fFloatingPane.removeKeyListener(listener);
        }
        if (listener == fEmptyKeyListener) {
            fEmptyKeyListener = null;
        }
    }

    /**
     * Reports the active pane's drop target; null when no arrangement is set.
     */
    public DropTarget getDropTarget() {
        DropTarget dropTarget = null;
        switch (fArrangement) {
        case MAXIMIZED:
            dropTarget = fMaximizedPane.getDropTarget();
            break;
        case TILED:
            dropTarget = fTiledPane.getDropTarget();
            break;
        case FLOATING:
            dropTarget = fFloatingPane.getDropTarget();
            break;
        }
        return dropTarget;
    }

    /**
     * Tracks one drag of a document. Each drag event picks a target: the active pane when the
     * point is inside this container, or an external target once the point leaves the parent and
     * the document allows the user to undock it. It then updates the drop outline and the status
     * hint, and the release performs the drop.
     */
    class DocumentDragger extends MouseInputAdapter {
        /**
         * Hides the outer fFrame; this one is the frame of the drag source, and it shows the
         * hints.
         */
        DTFrame fFrame;
        DTClient fDocument;

        DTDropTarget fTarget;
        DTDropTarget fExternalTarget;
        DTLocation fDropLocation;
        DTLocation fPreviousLocation;
        Cursor fSaveCursor;
        
        DocumentDragger(DTClient document, Component source) {
            fDocument = document;
            fFrame = (DTFrame) MJFrame.getFrame(source);
            fSaveCursor = source.getCursor();
            source.addMouseListener(this);
            source.addMouseMotionListener(this);
        }
        
        public void mouseDragged(MouseEvent event) {
            Component source = (Component)event.getSource();
            Point eventPoint = event.getPoint();
            Container parent = getParent();
            Point parentPoint = SwingUtilities.convertPoint(source, eventPoint, parent);
            
            DTDropTarget prevTarget = fTarget;
            fTarget = null;
            // getBounds is in the parent's coordinates, which match parentPoint.
            if (getBounds().contains(parentPoint)) {
                switch (fArrangement) {
                case MAXIMIZED:
                    fTarget = fMaximizedPane;
                    break;
                case TILED:
                    fTarget = fTiledPane;
                    break;
                case FLOATING:
                    fTarget = fFloatingPane;
                    break;
                }
            } else if (fDocument.permitUserUndock() &&
                       (parentPoint.x < 0 ||
                        parentPoint.y < 0 ||
                        parentPoint.x > parent.getWidth() ||
                        parentPoint.y > parent.getHeight())) {
                if (fExternalTarget == null) {
                    fExternalTarget = new DTExternalTarget(getDesktop(), fDocument);
                }
                fTarget = fExternalTarget;
            }
            // With no target, the no-drop cursor shows. The old target's outline is drawn again at
            // the old location, the same call the release makes before dropping, and a hint tells
            // the user to move elsewhere.
            if (fTarget == null) {
                source.setCursor(DragSource.DefaultMoveNoDrop);
                if (prevTarget != null && fDropLocation != null) {
                    prevTarget.drawDropOutline(fDropLocation);
                    String hint = getDesktop().getString("status.MoveDocumentElsewhere");
                    DTDragUtilities.showHint(fFrame, hint);
                    fDropLocation = null;
                }
            } else {
                source.setCursor(fSaveCursor);
                // Component targets get points in their own coordinates; any other target, such as
                // the external one, gets screen coordinates.
                if (fTarget instanceof Component) {
                    parentPoint = SwingUtilities.convertPoint(parent, parentPoint, (Component)fTarget);
                } else {
                    SwingUtilities.convertPointToScreen(parentPoint, parent);
                }
                // The two location objects swap, so getDropLocation can reuse the older one as its
                // last argument. The outline and hint change only when the new location differs
                // from the previous one.
                DTLocation temp = fPreviousLocation;
                fPreviousLocation = fDropLocation;
                fDropLocation = temp;

                fDropLocation = fTarget.getDropLocation(fDocument,
                                                        parentPoint.x,
                                                        parentPoint.y,
                                                        fDropLocation);
                if (fPreviousLocation != fDropLocation) {
                    if (fDropLocation == null || !fDropLocation.equals(fPreviousLocation)) {
                        if (prevTarget != null) {
                            prevTarget.drawDropOutline(fPreviousLocation);
                        }
                        fTarget.drawDropOutline(fDropLocation);
                        String hint = fTarget.getDropHint(fDocument, fDropLocation);
                        DTDragUtilities.showHint(fFrame, hint);
                    }
                }
            }
        }               
        
        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger() || MJUtilities.isPopupSuccesor(event)) {
                return;
            }
            Component source = (Component) event.getSource();
            source.removeMouseListener(this);
            source.removeMouseMotionListener(this);
            // A drop happens only if the last drag event left both a target and a location.
            if (fTarget != null && fDropLocation != null) {
                fTarget.drawDropOutline(fDropLocation);
                fTarget.drop(fDocument, fDropLocation);
            }
            source.setCursor(fSaveCursor);
            DTDragUtilities.showHint(fFrame, null);
        }
    }

    void startClientDrag(DTClient document, Component component) {
        new DocumentDragger(document, component);
    }

    // -----------------------------------------------------------------------
    // PropertyChangeListener methods
    // ------------------------------
    // Keep track of the last selected document.

    public void propertyChange(PropertyChangeEvent event) {
        // Acts only on an Occupant Selected event from a client held here whose new value is true.
        // A maximized container first brings the document forward if it is not already shown. The
        // document then becomes the last selected one, the container is selected without taking
        // focus, and the bar is told.
        if ("Occupant Selected".equals(event.getPropertyName()) &&
            event.getSource() instanceof DTClient) {
            DTClient doc = (DTClient)event.getSource();
            boolean selected = (Boolean)event.getNewValue();
            if (fDocuments.contains(doc) && selected) {
                // Bring a newly selected document to the front when
                // maximized.
                if (fArrangement == MAXIMIZED &&
                    fMaximizedPane.getMaximizedDocument() != doc) {
                    toFront(doc, DTContainer.Scope.FRAME);
                }
                fLastSelectedDocument = doc;
                setSelected(true, false);
                fDocumentBar.clientSelected(doc);
            }
        }       
    }

    // -----------------------------------------------------------------------
    // Utility methods
    // ---------------
    DTClient getTopDocument() {
        switch (fArrangement) {
        case MAXIMIZED:
            return fMaximizedPane.getMaximizedDocument();
        case TILED:
            return fTiledPane.getClientInSelectedTile();
        case FLOATING:
            return fFloatingPane.getTopMost();
        default:
            return null;
        }
    }

    /**
     * Returns the last selected document, or else the document with the
     * highest selection order.
     */
    DTClient getMostRecentlySelected() {
        // Example: with no last selected document and selection orders 3, 7 and 5, the document
        // with 7 is returned; an empty container gives null.
        if (fLastSelectedDocument != null) {
            return fLastSelectedDocument;
        }
        DTClient result = null;
        int selectionOrder = -1;
        int count = fDocuments.size();
        for (int i = 0; i < count; i++) {
            DTClient doc = fDocuments.get(i);
            if (doc.getSelectionOrder() > selectionOrder) {
                result = doc;
                selectionOrder = doc.getSelectionOrder();
            }
        }
        return result;
    }

    Iterator<DTGroup> getGroupIterator() {
        return fDocumentBar.getGroupIterator();
    }

    /**
     * The occupancy is the document count. Choosing 1 x 1 maximizes and any other size tiles at
     * that size, and then focus goes back to the component that had it when the picker opened.
     */
    private MJDimensionPicker createDimensionPicker() {
        MJDimensionPicker picker = new MJDimensionPicker();
        picker.setOccupancy(fDocuments.size());
        picker.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MJDimensionPicker picker = (MJDimensionPicker)e.getSource();
                Dimension size = picker.getSelectedSize();
                if (size.width == 1 && size.height == 1) {
                    setArrangement(MAXIMIZED, null);
                } else {
                    setArrangement(TILED, size);
                }
                if (fFocusOwnerBeforePicker != null) {
                    fFocusOwnerBeforePicker.requestFocus();
                    fFocusOwnerBeforePicker = null;
                }
            }
        });
        return picker;
    }
    
    /**
     * The event source is cast to a client. Only tiled mode reacts, by bringing that document to
     * the front in its tile.
     */
    public void actionPerformed(ActionEvent event) {
        if (fArrangement == TILED) {
            DTClient doc = (DTClient)event.getSource();
            fTiledPane.toFront(doc, DTContainer.Scope.FRAME);
        }
    }

    /**
     * Builds a new picker each time the menu opens and removes it when the menu closes or is
     * cancelled. The size recorded at opening, the picker's preferred size plus the popup insets,
     * is applied to the popup after the picker is removed.
     */
    class TileMenuListener implements MenuListener {
        MJDimensionPicker fPicker;
        Dimension fSize;

        public void menuSelected(MenuEvent event) {
            JMenu menu = (JMenu) event.getSource();

            if (fPicker == null) {
                fPicker = createDimensionPicker();
                fPicker.setAutoGrowEnabled(true);
                fSize = fPicker.getPreferredSize();
                Insets insets = menu.getPopupMenu().getInsets();
                fSize.width += insets.left + insets.right;
                fSize.height += insets.top + insets.bottom;
                menu.add(fPicker);
                fPicker.setInvokingMenu(menu);
            }
        }

        public void menuDeselected(MenuEvent event) {
            JMenu menu = (JMenu) event.getSource();

            if (fPicker != null) {
                fPicker.setInvokingMenu(null);
                menu.remove(fPicker);
                menu.getPopupMenu().setSize(fSize);
                fPicker = null;
            }
        }

        public void menuCanceled(MenuEvent event) {
            menuDeselected(event);
        }
    }

    // -----------------------------------------------------------------------
    // Subclass definitions
    // --------------------
    class BackgroundMouseListener extends MouseAdapter {
        /**
         * Any press on the background selects the container. Focus is forced in every mode but
         * floating.
         */
        public void mousePressed(MouseEvent e) {
            setSelected(true, fArrangement != FLOATING /* Don't force focus unless necessary */); 
        }
    }

    /**
     * Opens a dimension picker under the triggering component. From a combo box it opens only if
     * none is showing, and the picker's next hierarchy change clears that flag.
     */
    class TileAction extends MJAbstractAction {
        boolean iIsPickerShowing;

        public TileAction() {
            super(getDesktop().getString("action.Tile"),
                  new ImageIcon(DTDocumentContainer.class.getResource("resources/tile.gif")));
            setComponentName("TileDocuments");
            DTMenuMergeTag.TILE.setTag(this);
        }
        
        public void actionPerformed(ActionEvent event) {
            if ((event.getSource() instanceof JComboBox) && !iIsPickerShowing) {
                showPicker((Component) event.getSource());
            }
        }

        void buttonPressed(Component component) {
            showPicker(component);
        }

        /**
         * Records the focus owner of the component's window so it can be restored, then opens the
         * picker right below the component.
         */
        void showPicker(Component component) {
            iIsPickerShowing = true;
            Window activeWindow = SwingUtilities.windowForComponent(component);
            fFocusOwnerBeforePicker = activeWindow.getFocusOwner();
            MJDimensionPicker picker = createDimensionPicker();
            picker.setAutoGrowEnabled(true);
            picker.show(component, 0, component.getHeight());

            // Added after show, so the next change to the picker's hierarchy resets the flag,
            // refreshes the checkmarks and gives focus back once.
            picker.addHierarchyListener(new HierarchyListener() {
                    public void hierarchyChanged(HierarchyEvent event) {
                        updateArrangementActions();
                        iIsPickerShowing = false;
                        if (fFocusOwnerBeforePicker != null) {
                            fFocusOwnerBeforePicker.requestFocus();
                            fFocusOwnerBeforePicker = null;
                        }
                    }
                });
        }
    }
    
    /**
     * Collects every document in bar order and those now visible, meaning the maximized one, each
     * tile's occupant or the topmost floating one, and hands both lists to the tile dialog.
     */
    class TileSelectAction extends MJAbstractAction {

        public TileSelectAction() {
            super(getDesktop().getString("action.TileSelect"),
                  new ImageIcon(DTDocumentContainer.class.getResource("resources/tile.gif")));
            setComponentName("TileSelect");
            DTMenuMergeTag.TILE_SELECT.setTag(this);
        }

        public void actionPerformed(ActionEvent event) {
            List all = new ArrayList(fDocuments.size());
            Iterator iter = fDocumentBar.getClientIterator();
            while (iter.hasNext()) {
                all.add(iter.next());
            }

            List selected = new ArrayList();
            switch (fArrangement) {
            case MAXIMIZED:
                if (fMaximizedPane.getMaximizedDocument() != null) {
                    selected.add(fMaximizedPane.getMaximizedDocument());
                }
                break;
            case TILED:
                for (int i = 0; i < fTiledPane.getTileCount(); i++) {
                    DTClient doc = fTiledPane.getClientInTile(i);
                    if (doc != null) {
                        selected.add(doc);
                    }
                }
                break;
            case FLOATING:
                if (fFloatingPane.getTopMost() != null) {
                    selected.add(fFloatingPane.getTopMost());
                }
                break;
            }

            DTTileDialog.show(DTDocumentContainer.this, all, selected);
        }
    }

    /**
     * Asks for a 2 x 1 grid without resetting sizes, so an existing two-tile grid keeps its
     * documents and only changes shape.
     */
    class SplitEastWestAction extends MJAbstractAction {
        public SplitEastWestAction() {
            super(getDesktop().getString("action.SplitEastWest"),
                  new ImageIcon(DTDocumentContainer.class.getResource("resources/spliteastwest.gif")));
            setComponentName("SplitLeftRight");
            DTMenuMergeTag.LEFT_RIGHT_SPLIT.setTag(this);
        }

        public void actionPerformed(ActionEvent event) {
            setArrangement(TILED, new Dimension(2, 1), true, false);
        }
    }

    /**
     * The 1 x 2 counterpart of the east-west split, with the same rule for keeping documents.
     */
    class SplitNorthSouthAction extends MJAbstractAction {
        public SplitNorthSouthAction() {
            super(getDesktop().getString("action.SplitNorthSouth"),
                  new ImageIcon(DTDocumentContainer.class.getResource("resources/splitnorthsouth.gif")));
            setComponentName("SplitTopBottom");
            DTMenuMergeTag.TOP_BOTTOM_SPLIT.setTag(this);
        }

        public void actionPerformed(ActionEvent event) {
            setArrangement(TILED, new Dimension(1, 2), true, false);
        }
    }

    class FloatAction extends MJAbstractAction {
        public FloatAction() {
            super(getDesktop().getString("action.Float"),
                  new ImageIcon(DTDocumentContainer.class.getResource("resources/float.gif")));
            setComponentName("Float");
            DTMenuMergeTag.FLOAT.setTag(this);
        }

        public void actionPerformed(ActionEvent event) {
            setArrangement(FLOATING, null);
        }
    }

    class MaximizeAction extends MJAbstractAction {

        public MaximizeAction() {
            super(getDesktop().getString("action.Maximize"),
                  new ImageIcon(DTDocumentContainer.class.getResource("resources/mdimax.gif")));
            setComponentName("Maximize");
            DTMenuMergeTag.MAXIMIZE.setTag(this);
        }
        public void actionPerformed(ActionEvent event) {
            setArrangement(MAXIMIZED, null);
        }
    }

    /**
     * For a titled group, the label is a pattern filled with the title, using another key when the
     * title ends in a lowercase s. The action starts enabled only if there are documents.
     */
    class CloseAllAction extends MJAbstractAction {
        public CloseAllAction() {
            super(getDesktop().getString("action.CloseDocuments"));
            // Group titles ending in "s" get a different label.
            if (fGroup != null && fGroup.getTitle() != null) {
                String title = fGroup.getTitle();
                Object[] titleParts = new Object[] { title };
                String nameKey = "action.CloseTheseDocuments";
                if (title.charAt(title.length() - 1) == 's') {
                    nameKey = "action.CloseThese";
                }
                setName(MessageFormat.format(getDesktop().getString(nameKey), titleParts));
            }
            setComponentName("CloseDocuments");
            DTMenuMergeTag.CLOSE_ALL.setTag(this);
            setEnabled(!isEmpty());
        }

        public void actionPerformed(ActionEvent event) {
            getCloseAllTransaction().start();
        }
    }

    /**
     * The label names the kept document's short title; each instance is tied to that one document.
     */
    class CloseAllExceptAction extends MJAbstractAction {
        private DTClient iDocumentToKeep;

        public CloseAllExceptAction(DTClient documentToKeep) {
            iDocumentToKeep = documentToKeep;
            Object[] titleParts = new Object[] { documentToKeep.getShortTitle() };
            setName(MessageFormat.format(getDesktop().getString("action.CloseAllExcept"), titleParts));
            setComponentName("CloseAllExcept");
            DTMenuMergeTag.CLOSE_ALL_EXCEPT.setTag(this);
            setEnabled(!isEmpty());
        }

        public void actionPerformed(ActionEvent event) {
            getCloseAllExceptTransaction(iDocumentToKeep).start();
        }
    }

    /**
     * The dialog offers only documents that allow the user to close them, in bar order. The preset
     * choice is the given document, or else the first selected one found on the bar, or none.
     */
    class CloseSelectAction extends MJAbstractAction {
        final DTClient iDefaultDocument;
        public CloseSelectAction(DTClient defaultDocument) {
            super(getDesktop().getString("action.CloseSelect"));
            setComponentName("CloseSelect");
            DTMenuMergeTag.CLOSE_SELECT.setTag(this);
            setEnabled(!isEmpty());
            iDefaultDocument = defaultDocument;
        }

        public void actionPerformed(ActionEvent event) {
            List list = new ArrayList(fDocuments.size());
            DTClient defaultDoc = iDefaultDocument;
            Iterator iter = fDocumentBar.getClientIterator();
            while (iter.hasNext()) {
                DTClient doc = (DTClient)iter.next();
                if (doc.permitUserClose()) {
                    list.add(doc);
                }
                if (defaultDoc == null && doc.isSelected()) {
                    defaultDoc = doc;
                }
            }
            
            List defaultSelection = (defaultDoc == null) ?
                Collections.EMPTY_LIST :
                Collections.singletonList(defaultDoc);

            DTCloseDialog.show(getDesktop(), DTDocumentContainer.this,
                               list, defaultSelection);
        }
    }

    /**
     * Labelled from the group title in the same way as the close-all action.
     */
    class CascadeAction extends MJAbstractAction {
        public CascadeAction() {
            super(getDesktop().getString("action.Cascade"));
            if (fGroup != null && fGroup.getTitle() != null) {
                String title = fGroup.getTitle();
                Object[] titleParts = new Object[] { title };
                String nameKey = "action.CascadeTheseDocuments";
                if (title.charAt(title.length() - 1) == 's') {
                    nameKey = "action.CascadeThese";
                }
                setName(MessageFormat.format(getDesktop().getString(nameKey), titleParts));
            }
            setComponentName("Cascade");
            DTMenuMergeTag.CASCADE.setTag(this);
            setEnabled(!isEmpty());
        }

        public void actionPerformed(ActionEvent event) {
            cascadeDocuments();
        }
    }

    /**
     * Labelled from the group title in the same way as the close-all action.
     */
    class MinimizeAllAction extends MJAbstractAction {
        public MinimizeAllAction() {
            super(getDesktop().getString("action.MinimizeAll"));
            if (fGroup != null && fGroup.getTitle() != null) {
                String title = fGroup.getTitle();
                Object[] titleParts = new Object[] { title };
                String nameKey = "action.MinimizeTheseDocuments";
                if (title.charAt(title.length() - 1) == 's') {
                    nameKey = "action.MinimizeThese";
                }
                setName(MessageFormat.format(getDesktop().getString(nameKey), titleParts));
            }
            setComponentName("MinimizeAll");
            DTMenuMergeTag.MINIMIZE.setTag(this);
            setEnabled(!isEmpty());
        }

        public void actionPerformed(ActionEvent event) {
            minimizeDocuments();
        }
    }

    /**
     * Finds the selected document in bar order and selects the one after it. Past the end it
     * wraps: inside a tabbed pane it moves to the next tab and brings this container's first
     * document forward, and otherwise it selects the first document. Example: bar A, B, C with C
     * selected selects A.
     */
    class NextDocumentAction extends MJAbstractAction {
        public void actionPerformed(final ActionEvent e) {
            DTClient firstDocument = null;
            DTSelectable newSelectedDocument = null;
            final Iterator iter = fDocumentBar.getClientIterator();
            while (iter.hasNext()) {                                      
                final DTClient selectable = (DTClient)iter.next();
                if (firstDocument == null) {
                    firstDocument = selectable;
                }
                if (selectable.isSelected()) {
                    break;
                }
            }
            
            if (iter.hasNext()) {
                newSelectedDocument = (DTSelectable)iter.next();                
            }
            else {
                final DTTabbedPane ancestorTabbedPane = (DTTabbedPane)SwingUtilities.getAncestorOfClass(DTTabbedPane.class, DTDocumentContainer.this);
                if (ancestorTabbedPane != null) {
                    ancestorTabbedPane.selectNextTab();
                    toFront(firstDocument, DTContainer.Scope.FRAME);
                }
                else {
                    newSelectedDocument = firstDocument; 
                }
            }

            if (newSelectedDocument != null) {
                newSelectedDocument.setSelected(true);
            }
        }
    }    

    /**
     * Selects the document before the selected one in bar order. Example: bar A, B, C with B
     * selected selects A. With A selected the loop stops at once, the rest of the iterator is used
     * up to find C, and C is selected unless a tabbed pane moves to its previous tab.
     */
    class PreviousDocumentAction extends MJAbstractAction {      
        public void actionPerformed(final ActionEvent e) {
            DTSelectable newSelectedDocument = null;
            DTClient lastDocument = null;
            final Iterator iter = fDocumentBar.getClientIterator();
            while (iter.hasNext()) {                                      
                final DTClient selectable = (DTClient)iter.next();
                lastDocument = selectable;
                if (selectable.isSelected()) {
                    break;
                }
                newSelectedDocument = selectable;
            }
            if (newSelectedDocument == null) {
                while (iter.hasNext()) {                                    
                    lastDocument = (DTClient)iter.next();
                }
                final DTTabbedPane ancestorTabbedPane = (DTTabbedPane)SwingUtilities.getAncestorOfClass(DTTabbedPane.class, DTDocumentContainer.this);
                if (ancestorTabbedPane != null) {
                    ancestorTabbedPane.selectPreviousTab();
                    toFront(lastDocument, DTContainer.Scope.FRAME);
                }
                else {
                    newSelectedDocument = lastDocument;
                }
            }
            if (newSelectedDocument != null) {
                newSelectedDocument.setSelected(true);                
            }
        }
    }
    // -----------------------------------------------------------------------
    // Interface definitions
    // ---------------------
    interface ArrangementListener {
        /**
         * Told after each switch of layout; old and new codes are equal for tile grid changes.
         */
        void arrangementChanged(DTDocumentContainer source, int oldArrangement, int newArrangement);
    }

    // -----------------------------------------------------------------------
    // Preferences

    Object getState() {
        // The snapshot copies the container's fields at call time.
        return new State(this);
    }

    /**
     * stateObject must come from getState or stateFromXML.
     */
    static Element stateToXML(Object stateObject, Document master) {
        State state = (State) stateObject;
        return state.toXML(master);
    }

    static Object stateFromXML(SimpleElement xmlArea)
        throws DataFormatException {
        return new State(xmlArea);
    }

    /**
     * A plain snapshot of what the constructor needs to rebuild a container; tile state is present
     * only for the tiled arrangement.
     */
    private static class State {
        boolean fWasShowing;
        boolean fWasEmpty;

        int fArrangement;
        int fDocumentBarPosition;
        int fMaxDocumentBarWidth;

        Object fTiledState;

        State(DTDocumentContainer container) {
            fArrangement = container.fArrangement;
            fWasEmpty = container.fWasEmpty;
            fWasShowing = container.fWasShowing;
            fDocumentBarPosition = container.fDocumentBarPosition;
            // The bar's maximum width is saved so the constructor can reuse it when it is
            // positive.
            fMaxDocumentBarWidth = container.fDocumentBar.getMaxWidth();
            if (fArrangement == TILED) {
                fTiledState = container.fTiledPane.getState();
            }
        }

        /**
         * Missing or empty attributes fall back to defaults: not showing, not empty, maximized,
         * bar at south, and width 0, which makes the constructor use its screen-based width.
         * Unknown values or a width that is not an integer throw DataFormatException, and a tiled
         * arrangement requires a Tiles child.
         */
        State(SimpleElement element) throws DataFormatException {
            assert(DOCUMENT_AREA_TAG.equals(element.getTagName()));

            // Any value other than yes, in any case, reads as false.
            fWasShowing = YES_VALUE.equalsIgnoreCase(element.getAttribute(SHOWING_ATTRIBUTE));
            fWasEmpty = YES_VALUE.equalsIgnoreCase(element.getAttribute(EMPTY_ATTRIBUTE));

            String value = element.getAttribute(ARRANGEMENT_ATTRIBUTE);
            if (MAXIMIZED_VALUE.equalsIgnoreCase(value)) {
                fArrangement = MAXIMIZED;
            } else if (TILED_VALUE.equalsIgnoreCase(value)) {
                fArrangement = TILED;
            } else if (FLOATING_VALUE.equalsIgnoreCase(value)) {
                fArrangement = FLOATING;
            } else {
                if (value == null || value.length() == 0) {
                    fArrangement = MAXIMIZED;
                } else {
                    throw new DataFormatException("Unrecognized Arrangement: " + value);
                }
            }
            value = element.getAttribute(BAR_ATTRIBUTE);
            if (TOP_VALUE.equalsIgnoreCase(value)) {
                fDocumentBarPosition = SwingConstants.NORTH;
            } else if (BOTTOM_VALUE.equalsIgnoreCase(value)) {
                fDocumentBarPosition = SwingConstants.SOUTH;
            } else if (LEFT_VALUE.equalsIgnoreCase(value)) {
                fDocumentBarPosition = SwingConstants.WEST;
            } else if (RIGHT_VALUE.equalsIgnoreCase(value)) {
                fDocumentBarPosition = SwingConstants.EAST;
            } else if (HIDE_VALUE.equalsIgnoreCase(value)) {
                fDocumentBarPosition = HIDE_DOCUMENT_BAR;
            } else {
                if (value == null || value.length() == 0) {
                    fDocumentBarPosition = DEFAULT_DOCUMENT_BAR_POSITION;
                } else {
                    throw new DataFormatException("Unrecognized Bar: " + value);
                }
            }

            value = element.getAttribute(MAX_BAR_WIDTH_ATTRIBUTE);
            if (value != null && value.length() > 0) {
                try {
                    fMaxDocumentBarWidth = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new DataFormatException("Invalid MaxBarWidth: " + value);
                }
            }
            
            if (fArrangement == TILED) {
                SimpleNodeList tilesList = element.getChildrenByTagName("Tiles");
                if (tilesList.getLength() < 1) {
                    throw new DataFormatException("Missing Tiles");
                }
                // Only the first Tiles child is read.
                fTiledState = DTTiledPane.stateFromXML(tilesList.item(0));
            }
        }

        /**
         * Writes the same attribute names that are read above. The bar width is always written,
         * and the Tiles child is added only when there is tile state.
         */
        public Element toXML(Document master) {
            Element element = master.createElement(DOCUMENT_AREA_TAG);

            element.setAttribute(SHOWING_ATTRIBUTE, fWasShowing ? YES_VALUE : NO_VALUE);
            element.setAttribute(EMPTY_ATTRIBUTE, fWasEmpty ? YES_VALUE : NO_VALUE);

            String value = null;
            switch (fArrangement) {
            case MAXIMIZED:
                value = MAXIMIZED_VALUE;
                break;
            case TILED:
                value = TILED_VALUE;
                break;
            case FLOATING:
                value = FLOATING_VALUE;
                break;
            }
            element.setAttribute(ARRANGEMENT_ATTRIBUTE, value);

            value = null;
            switch (fDocumentBarPosition) {
            case SwingConstants.NORTH:
                value = TOP_VALUE;
                break;
            case SwingConstants.EAST:
                value = RIGHT_VALUE;
                break;
            case SwingConstants.SOUTH:
                value = BOTTOM_VALUE;
                break;
            case SwingConstants.WEST:
                value = LEFT_VALUE;
                break;
            case HIDE_DOCUMENT_BAR:
                value = HIDE_VALUE;
                break;
            }
            element.setAttribute(BAR_ATTRIBUTE, value);
            element.setAttribute(MAX_BAR_WIDTH_ATTRIBUTE, Integer.toString(fMaxDocumentBarWidth));
            
            if (fTiledState != null) {
                element.appendChild(DTTiledPane.stateToXML(fTiledState, master));
            }
       
            return element;
        }
    }

}
