package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Docked frame of an occupant: an optional title bar, a toolbar container and a content pane.
 * It is selected together with its occupant and reports selection changes to ItemListeners. A
 * mouse press or a permanent focus change inside a frame selects the innermost frame's occupant.
 */
abstract class DTInternalFrame extends MJPanel implements DTContainer, PropertyChangeListener, ItemSelectable {

    protected Container fContentPane;
    protected DTToolBarContainer fToolBarContainer;
    /** Created when the title bar is first shown */
    protected DTTitleBar fTitleBar;
    /** Whether the title bar may offer a close button */
    protected boolean fTitleBarCloseAllowed = true;

    private JPanel fHeader;
    private boolean fTitleBarVisible = true;
    private boolean fSelected;
    private boolean fHighlightSelection = true;
    private boolean fBorderVisible = true;
    /** The occupant's toolbar state last applied to the container */
    Object fAppliedToolBarState;

    static {
        SelectionTracker tracker = new SelectionTracker();
        Toolkit.getDefaultToolkit().addAWTEventListener(tracker, AWTEvent.MOUSE_EVENT_MASK);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", tracker);
    }

    DTInternalFrame() {
        setLayout(new BorderLayout());
        fHeader = new JPanel(new BorderLayout());
        fHeader.setOpaque(false);
        fToolBarContainer = new DTToolBarContainer();
        fHeader.add(fToolBarContainer, BorderLayout.CENTER);
        fContentPane = new JPanel(new BorderLayout());
        add(fHeader, BorderLayout.NORTH);
        add(fContentPane, BorderLayout.CENTER);
        updateBorder();
    }

    /** The occupant shown in this frame */
    abstract DTOccupant getOccupant();

    DTToolBarContainer getToolBarContainer() {
        return fToolBarContainer;
    }

    /**
     * Applies a toolbar state the occupant got while this frame was hidden, such as one from a
     * restored layout. A state is applied once, so moving the frame keeps the user's changes.
     */
    void applyToolBarState() {
        Object state = getOccupant().getToolBarState();
        if (state != null && state != fAppliedToolBarState) {
            fAppliedToolBarState = state;
            fToolBarContainer.restoreState(state);
        }
    }

    DTTitleBar getTitleBar() {
        return fTitleBar;
    }

    boolean isTitleBarVisible() {
        return fTitleBar != null && fTitleBarVisible;
    }

    void setTitleBarVisible(boolean visible) {
        fTitleBarVisible = visible;
        if (visible && fTitleBar == null) {
            createTitleBar();
        } else if (fTitleBar != null) {
            fTitleBar.setVisible(visible);
        }
        revalidate();
    }

    /**
     * @param highlightSelection true for a border that shows the selection, false for a plain one
     */
    void setBorderType(boolean highlightSelection) {
        fHighlightSelection = highlightSelection;
        updateBorder();
    }

    void setBorderVisible(boolean visible) {
        fBorderVisible = visible;
        updateBorder();
    }

    public boolean isSelected() {
        return fSelected;
    }

    /**
     * Fires an ItemEvent, with the occupant as item, when the state changes.
     */
    public void setSelected(boolean selected) {
        if (selected == fSelected) {
            return;
        }
        fSelected = selected;
        if (fTitleBar != null) {
            fTitleBar.setSelected(selected);
        }
        updateBorder();
        ItemEvent event = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getOccupant(),
                                        selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        for (ItemListener listener : listenerList.getListeners(ItemListener.class)) {
            listener.itemStateChanged(event);
        }
        DTFrame frame = (DTFrame) SwingUtilities.getAncestorOfClass(DTFrame.class, this);
        if (frame != null) {
            frame.internalFrameSelected(this, selected);
        }
    }

    public Object[] getSelectedObjects() {
        return fSelected ? new Object[] {getOccupant()} : null;
    }

    public void addItemListener(ItemListener listener) {
        listenerList.add(ItemListener.class, listener);
    }

    public void removeItemListener(ItemListener listener) {
        listenerList.remove(ItemListener.class, listener);
    }

    /**
     * The least size at which the title bar and toolbars can be seen.
     */
    Dimension getMinimumVisibleSize() {
        Dimension size = new Dimension(0, fHeader.getPreferredSize().height);
        if (isTitleBarVisible()) {
            size.width = fTitleBar.getMinimumSize().width;
        }
        Insets insets = getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }

    /**
     * Sets up a new title bar: its name, title and icon from the occupant, and its buttons.
     */
    protected void configureTitleBar(DTTitleBar titleBar) {
        DTOccupant occupant = getOccupant();
        titleBar.setName(occupant.getName() + "TitleBar");
        titleBar.setTitle(occupant.getTitle());
        titleBar.setShortTitle(occupant.getShortTitle());
        titleBar.setIcon(occupant.getSmallIcon());
        updateTitleBarButtons(titleBar);
    }

    /**
     * Sets the title bar's buttons from the occupant's actions and its location.
     */
    private void updateTitleBarButtons(DTTitleBar titleBar) {
        DTOccupant occupant = getOccupant();
        if (occupant == null) {
            return;
        }
        DTLocation location = occupant.getLocation();
        boolean docked = location == null || location.isDocked();
        boolean minMax = docked && occupant.getDesktop().isDockedMinMaxSupportedAndEnabled();
        titleBar.setActions(minMax && occupant.permitUserMinimize() ? occupant.getMinimizeAction() : null,
                            minMax && occupant.permitUserMaximize() ? occupant.getMaximizeAction() : null,
                            !docked ? occupant.getDockAction()
                                    : (occupant.permitUserUndock() ? occupant.getUndockAction() : null),
                            getTitleBarCloseAction());
    }

    /**
     * The action of the title bar's close button, or null for none.
     */
    protected Action getTitleBarCloseAction() {
        DTOccupant occupant = getOccupant();
        return (fTitleBarCloseAllowed && occupant != null && occupant.permitUserClose()) ? occupant.getCloseAction() : null;
    }

    /**
     * Property changes of the occupant can change which buttons the title bar offers.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (fTitleBar != null && e.getSource() == getOccupant()) {
            updateTitleBarButtons(fTitleBar);
        }
    }

    public void addNotify() {
        super.addNotify();
        // The frame is re-added whenever its occupant moves, which may change its buttons, and
        // when a layout is restored.
        if (fTitleBarVisible && fTitleBar == null) {
            createTitleBar();
        } else if (fTitleBar != null) {
            updateTitleBarButtons(fTitleBar);
        }
        applyToolBarState();
    }

    private void createTitleBar() {
        fTitleBar = new DTTitleBar();
        fTitleBar.setSelected(fSelected);
        fTitleBar.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                DTOccupant occupant = getOccupant();
                // A double click maximizes or restores, where docked maximizing is enabled.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && occupant != null
                        && occupant.getDesktop().isDockedMinMaxSupportedAndEnabled() && occupant.permitUserMaximize()) {
                    occupant.getMaximizeAction().actionPerformed(null);
                }
            }
        });
        fHeader.add(fTitleBar, BorderLayout.NORTH);
        configureTitleBar(fTitleBar);
    }

    private void updateBorder() {
        if (!fBorderVisible) {
            setBorder(null);
        } else if (fHighlightSelection && fSelected) {
            setBorder(BorderFactory.createLineBorder(UIManager.getColor("textHighlight")));
        } else {
            setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));
        }
    }

    /* DTContainer methods used by key moves and resizes: an internal frame offers neither. */

    public boolean canMoveWithKeys(DTOccupant occupant) {
        return false;
    }

    public void startKeyMove(DTOccupant occupant) {
    }

    public boolean canResizeWithKeys(DTOccupant occupant) {
        return false;
    }

    public void startKeyResize(DTOccupant occupant) {
    }

    /**
     * Selects the occupant of the innermost internal frame that is pressed or gets the focus.
     */
    private static class SelectionTracker implements AWTEventListener, PropertyChangeListener {
        public void eventDispatched(AWTEvent event) {
            if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                select((Component) event.getSource(), null);
            }
        }

        public void propertyChange(PropertyChangeEvent e) {
            if (e.getNewValue() instanceof Component) {
                select((Component) e.getNewValue(), e);
            }
        }

        /** A focus change (focusEvent not null) selects only as the selection manager allows. */
        private void select(Component component, PropertyChangeEvent focusEvent) {
            DTInternalFrame frame = component instanceof DTInternalFrame ? (DTInternalFrame) component
                    : (DTInternalFrame) SwingUtilities.getAncestorOfClass(DTInternalFrame.class, component);
            if (frame != null && !frame.isSelected() && frame.getOccupant() != null
                    && frame.getOccupant().getLocation() != null && (focusEvent == null
                    || frame.getOccupant().getDesktop().getSelectionManager().followsFocus(focusEvent))) {
                frame.getOccupant().setSelected(true);
            }
        }
    }
}
