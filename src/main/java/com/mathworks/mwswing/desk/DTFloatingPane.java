/*
 * Lays out a document container's documents as freely placed internal frames inside one component,
 * where child index 0 is the topmost frame. Adding a document hooks three things onto it: the
 * shared FrameTracker, which copies user moves and resizes back into the document's
 * DTFloatingLocation; a property listener that raises the document when it is selected; and a
 * title-bar mover. unhook removes all three, so add must be paired with remove or removeAll.
 * setLocation normalizes the location, cascades unplaced frames and calls layoutFrame, which turns
 * the maximized, minimized or normal state into bounds. KeyMover and the drop-target methods
 * change those bounds by keys or by drag and drop.
 */
package com.mathworks.mwswing.desk;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * The FLOATING arrangement of a document container: documents as internal frames that can be
 * moved, resized, cascaded, minimized to a row of title bars at the bottom, or maximized. Each
 * document's bounds live in its internal DTFloatingLocation.
 */
class DTFloatingPane extends JComponent implements DTContainer, DTDropTarget, PropertyChangeListener
{
    /**
     * Each cascaded frame is offset this many pixels right and down from the previous one.
     */
    private static final int CASCADE_STEP = 24;
    /**
     * Size of a minimized document's title-bar slot; it is also the least width and height a key
     * resize can shrink a frame to.
     */
    private static final int ICON_WIDTH = 160;
    private static final int ICON_HEIGHT = 24;

    private final DTDocumentContainer fContainer;
    /**
     * One tracker is shared by every frame; it finds the document through the event's component.
     */
    private final FrameTracker fTracker = new FrameTracker();
    /**
     * Maps each document, by identity, to the mover hooked on its title bar, so unhook can detach
     * exactly that listener; documents without a title bar have no entry.
     */
    private final Map<DTClient, DTComponentMover> fMovers = new IdentityHashMap<DTClient, DTComponentMover>();
    /**
     * Cascade slots used since the last reset; the next cascaded frame goes at fCascadeIndex *
     * CASCADE_STEP.
     */
    private int fCascadeIndex;

    DTFloatingPane(DTDocumentContainer container)
    {
        fContainer = container;
        // With no layout manager, frame bounds come only from layoutFrame, through the overridden
        // doLayout, and from the user's moves.
        setLayout(null);
        setFocusable(true);
        setOpaque(true);
        setBackground(UIManager.getColor("control").darker());
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // Fills the whole pane because it is opaque and draws nothing else.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    // -----------------------------------------------------------------------
    // DTContainer

    /**
     * Adds the document on top, at the given internal floating location, or cascaded. Its title
     * bar moves it, and selecting it raises it.
     */
    public void add(DTOccupant occupant, DTLocation location)
    {
        DTClient doc = (DTClient) occupant;
        DTInternalFrame frame = doc.getInternalFrame();
        frame.setVisible(true);
        // Index 0 puts the new frame on top; clients() and getTopMost rely on child order running
        // from top to bottom.
        add(frame, 0);
        frame.addComponentListener(fTracker);
        doc.addPropertyListener(this);
        // Checked after the frame joins the pane; a frame still without a title bar gets no mover.
        if (frame.getTitleBar() != null) {
            DTComponentMover mover = new DTComponentMover(frame);
            frame.getTitleBar().addMouseListener(mover);
            frame.getTitleBar().addMouseMotionListener(mover);
            fMovers.put(doc, mover);
        }
        // Positions the frame and gives the document its floating location.
        setLocation(doc, location);
    }

    public void remove(DTOccupant occupant)
    {
        // Listeners are detached before the frame leaves the pane.
        unhook((DTClient) occupant);
        remove(occupant.getInternalFrame());
        revalidate();
        repaint();
    }

    @Override
    public void removeAll()
    {
        // clients() is read before super.removeAll, so each document is unhooked while its frame
        // is still a child.
        for (DTClient doc : clients()) {
            unhook(doc);
        }
        super.removeAll();
    }

    /**
     * Undoes the hooks that add installs; a document with no mover entry loses only the component
     * and property listeners.
     */
    private void unhook(DTClient doc)
    {
        DTInternalFrame frame = doc.getInternalFrame();
        frame.removeComponentListener(fTracker);
        doc.removePropertyListener(this);
        DTComponentMover mover = fMovers.remove(doc);
        if (mover != null && frame.getTitleBar() != null) {
            frame.getTitleBar().removeMouseListener(mover);
            frame.getTitleBar().removeMouseMotionListener(mover);
        }
    }

    /** Raises a document when it is selected. */
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only a change to selected raises the frame; deselection leaves the z-order alone.
        if (DTOccupant.SELECTED_PROPERTY.equals(event.getPropertyName())
                && Boolean.TRUE.equals(event.getNewValue())) {
            toFront((DTClient) event.getSource(), Scope.FRAME);
        }
    }

    /**
     * Places a document of this pane at a location; null, or a location without a position,
     * cascades it. A location that is not internal floating is replaced by a new one.
     */
    void setLocation(DTClient doc, DTLocation location)
    {
        // An external floating location, or a location of another type, is replaced by a fresh
        // internal one.
        DTFloatingLocation floating = location instanceof DTFloatingLocation && !location.isExternal()
            ? (DTFloatingLocation) location : new DTFloatingLocation(false);
        // These calls may resolve the position and size against the pane's current size; whatever
        // stays unset is filled in below.
        floating.initializeLocation(getSize());
        floating.initializeSize(getSize());
        if (!floating.isSizeInitialized()) {
            // The default is two thirds of the pane, but at least 200 by 150: a 600x300 pane gives
            // 400x200, and a 240x180 pane gives 200x150.
            floating.setFrameSize(Math.max(200, getWidth() * 2 / 3), Math.max(150, getHeight() * 2 / 3));
        }
        if (!floating.isLocationInitialized()) {
            // Post-increment: with index 2 the frame goes to 48,48 and the index becomes 3. If the
            // frame would pass the pane's edge at that offset, it goes to 0,0 instead and the
            // index is set to 1, so the next frame lands at 24,24.
            int step = fCascadeIndex++ * CASCADE_STEP;
            if (step + floating.getFrameWidth() > getWidth() || step + floating.getFrameHeight() > getHeight()) {
                fCascadeIndex = 1;
                step = 0;
            }
            floating.setFrameLocation(step, step);
        }
        floating.setFrame(fContainer.getFrame());
        floating.setContainer(fContainer);
        doc.setLocation(floating);
        // The location may be the one the document had already, so its actions are told anew.
        doc.locationChanged();
        // Bounds are applied at once rather than waiting for the next doLayout.
        layoutFrame(doc);
        revalidate();
        repaint();
    }

    /** The next cascaded document starts again at the top left. */
    void resetCascade()
    {
        fCascadeIndex = 0;
    }

    public DTSelectable getNext(DTSelectable selectable, boolean inPane)
    {
        // Neighbours follow the z-order, top to bottom, not the position on screen; the inPane
        // flag is not used.
        return DTNestingContainer.neighbour(clients(), selectable, 1);
    }

    public DTSelectable getPrevious(DTSelectable selectable, boolean inPane)
    {
        return DTNestingContainer.neighbour(clients(), selectable, -1);
    }

    /** @return the documents from top to bottom */
    private List<DTClient> clients()
    {
        List<DTClient> clients = new ArrayList<DTClient>();
        for (int i = 0; i < getComponentCount(); i++) {
            // clientAt gives null for a child that is not a DTClientFrame, so the list can hold
            // nulls.
            clients.add(clientAt(i));
        }
        return clients;
    }

    private DTClient clientAt(int index)
    {
        Component component = getComponent(index);
        return component instanceof DTClientFrame ? ((DTClientFrame) component).getClient() : null;
    }

    public void replaceChild(Component oldChild, Component newChild)
    {
    }

    /** Raises the document's frame; a minimized document is restored. */
    public void toFront(DTOccupant occupant, Scope scope)
    {
        DTClient doc = (DTClient) occupant;
        Component frame = doc.getInternalFrame();
        // A document whose frame is not a child of this pane is ignored.
        if (frame.getParent() != this) {
            return;
        }
        // A minimized document is restored and laid out again first, so it leaves its title-bar
        // slot before being raised.
        if (doc.getLocation() != null && doc.getLocation().isMinimized()) {
            ((DTFloatingLocation) doc.getLocation()).setMinimized(false);
            layoutFrame(doc);
        }
        // Z-order 0 is the top; the other frames each shift down one index.
        setComponentZOrder(frame, 0);
        repaint();
    }

    /** @return the document on top, or null */
    DTClient getTopMost()
    {
        return getComponentCount() > 0 ? clientAt(0) : null;
    }

    public boolean canMoveWithKeys(DTOccupant occupant)
    {
        DTLocation location = occupant.getLocation();
        // Only a frame in normal state can be moved by keys, since layoutFrame overrides the
        // bounds of maximized and minimized frames.
        return location != null && !location.isMaximized() && !location.isMinimized();
    }

    public void startKeyMove(DTOccupant occupant)
    {
        // The KeyMover registers itself with the pane in its constructor, so no reference is kept
        // here.
        new KeyMover((DTClient) occupant, false);
    }

    public boolean canResizeWithKeys(DTOccupant occupant)
    {
        return canMoveWithKeys(occupant);
    }

    public void startKeyResize(DTOccupant occupant)
    {
        new KeyMover((DTClient) occupant, true);
    }

    // -----------------------------------------------------------------------
    // Layout

    @Override
    public void doLayout()
    {
        // Lays out every document frame whenever the pane is validated, so maximized frames follow
        // a change in the pane's size.
        for (DTClient doc : clients()) {
            if (doc != null) {
                layoutFrame(doc);
            }
        }
    }

    /**
     * Maximized documents fill the pane, minimized ones line up as title bars from the bottom left,
     * and the others take their location's bounds.
     */
    private void layoutFrame(DTClient doc)
    {
        DTLocation location = doc.getLocation();
        // Documents whose location is not floating keep their current bounds.
        if (!(location instanceof DTFloatingLocation)) {
            return;
        }
        Component frame = doc.getInternalFrame();
        if (location.isMaximized()) {
            frame.setBounds(0, 0, getWidth(), getHeight());
        } else if (location.isMinimized()) {
            // The slot counts the minimized frames below this one: the loop walks from the bottom
            // child upward and stops at this frame. For example, minimized frames at indexes 4 and
            // 2, with this frame at 1, give slot 2.
            int slot = 0;
            for (int i = getComponentCount() - 1; i >= 0 && getComponent(i) != frame; i--) {
                DTClient other = clientAt(i);
                if (other != null && other.getLocation() != null && other.getLocation().isMinimized()) {
                    slot++;
                }
            }
            // Slots per row, at least one even when the pane is narrower than ICON_WIDTH. With
            // width 500 there are 3 per row, so slot 4 lands at x 160 in the second row up, at y =
            // height - 48.
            int perRow = Math.max(1, getWidth() / ICON_WIDTH);
            frame.setBounds((slot % perRow) * ICON_WIDTH, getHeight() - (slot / perRow + 1) * ICON_HEIGHT,
                            ICON_WIDTH, ICON_HEIGHT);
        } else {
            // Normal frames take the bounds stored in their location, which FrameTracker keeps
            // current.
            frame.setBounds(location.getFrameBounds());
        }
    }

    /** Records frames moved or resized by the user in their locations. */
    private class FrameTracker extends ComponentAdapter
    {
        public void componentMoved(ComponentEvent e)
        {
            update(e);
        }

        public void componentResized(ComponentEvent e)
        {
            update(e);
        }

        private void update(ComponentEvent e)
        {
            DTLocation location = ((DTClientFrame) e.getComponent()).getClient().getLocation();
            // Maximized and minimized bounds are derived by layoutFrame and not stored, so the
            // location keeps the normal bounds to return to.
            if (location instanceof DTFloatingLocation && !location.isMaximized() && !location.isMinimized()) {
                location.setFrameBounds(e.getComponent().getBounds());
            }
        }
    }

    /**
     * Moves or resizes a document with the arrow keys (Shift for larger steps) until Enter, or
     * Escape, which puts it back.
     */
    private class KeyMover extends KeyAdapter
    {
        private final DTClient iDoc;
        private final boolean iResize;
        /**
         * Bounds when the key move started, restored on Escape.
         */
        private final Rectangle iStart;

        KeyMover(DTClient doc, boolean resize)
        {
            iDoc = doc;
            iResize = resize;
            iStart = doc.getInternalFrame().getBounds();
            // The listener sits on the pane, which takes the focus so the arrow keys reach it.
            DTFloatingPane.this.addKeyListener(this);
            DTFloatingPane.this.requestFocusInWindow();
        }

        public void keyPressed(KeyEvent e)
        {
            Rectangle bounds = iDoc.getInternalFrame().getBounds();
            // Shift moves or resizes by 10 pixels instead of 1.
            int step = e.isShiftDown() ? 10 : 1;
            int dx = 0;
            int dy = 0;
            switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT:  dx = -step; break;
            case KeyEvent.VK_RIGHT: dx = step;  break;
            case KeyEvent.VK_UP:    dy = -step; break;
            case KeyEvent.VK_DOWN:  dy = step;  break;
            case KeyEvent.VK_ESCAPE:
                iDoc.getInternalFrame().setBounds(iStart);
                // fall through
            case KeyEvent.VK_ENTER:
                // The listener removes itself, which ends the move, and the focus goes back to the
                // document.
                DTFloatingPane.this.removeKeyListener(this);
                iDoc.requestFocus();
                e.consume();
                return;
            default:
                // Other keys are not consumed and leave the frame as it is.
                return;
            }
            if (iResize) {
                // Resizing keeps the top-left corner and never goes below ICON_WIDTH by
                // ICON_HEIGHT: a width of 165 minus a Shift step of 10 gives 160.
                bounds.width = Math.max(ICON_WIDTH, bounds.width + dx);
                bounds.height = Math.max(ICON_HEIGHT, bounds.height + dy);
            } else {
                bounds.translate(dx, dy);
            }
            // setBounds fires componentMoved or componentResized, so FrameTracker records the new
            // bounds in the location.
            iDoc.getInternalFrame().setBounds(bounds);
            e.consume();
        }
    }

    // -----------------------------------------------------------------------
    // DTDropTarget: a document dropped here moves to the drop point, keeping its size.

    public DTLocation getDropLocation(Object dragged, int x, int y, DTLocation current)
    {
        // A point outside the pane gives null, which getDropHint reports as leaving and which
        // drawDropOutline and drop ignore.
        if (!contains(x, y)) {
            return null;
        }
        Component frame = ((DTClient) dragged).getInternalFrame();
        // A frame with no size yet takes two thirds of the pane's width or height.
        int w = frame.getWidth() > 0 ? frame.getWidth() : getWidth() * 2 / 3;
        int h = frame.getHeight() > 0 ? frame.getHeight() : getHeight() * 2 / 3;
        return new DTFloatingLocation(x, y, Integer.MIN_VALUE, w, h, false);
    }

    public String getDropHint(Object dragged, DTLocation location)
    {
        return location == null ? DTDragUtilities.getToLeaveHint(dragged)
                                : DTDragUtilities.getToOutlineHint(dragged);
    }

    public void drawDropOutline(DTLocation location)
    {
        if (location != null) {
            Rectangle bounds = location.getFrameBounds();
            DTDragUtilities.drawOutline(this, bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public void drop(Object dragged, DTLocation location)
    {
        if (location != null) {
            DTClient doc = (DTClient) dragged;
            // A frame already in this pane is only repositioned; one from elsewhere is added and
            // hooked.
            if (doc.getInternalFrame().getParent() == this) {
                setLocation(doc, location);
            } else {
                add(doc, location);
            }
            // Raised and selected after placement, so the dropped document ends up on top and
            // active.
            toFront(doc, Scope.FRAME);
            doc.setSelected(true);
        }
    }

    void addDropTargetListener(DropTargetListener listener) throws TooManyListenersException
    {
        // The DropTarget is created when the first listener is added.
        if (getDropTarget() == null) {
            setDropTarget(new DropTarget());
        }
        // A java.awt.dnd.DropTarget holds a single listener, so a second add throws
        // TooManyListenersException.
        getDropTarget().addDropTargetListener(listener);
    }

    void removeDropTargetListener(DropTargetListener listener)
    {
        // Does nothing when no drop target was ever created.
        if (getDropTarget() != null) {
            getDropTarget().removeDropTargetListener(listener);
        }
    }
}
