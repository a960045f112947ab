/*
 * Places a center component in a JLayeredPane, with a strip of buttons on each of the four sides
 * and an overlay panel on a higher layer that shows one occupant's internal frame. Adding an
 * occupant at an edge puts a button in that edge's strip, and clicking the button makes that
 * occupant the unfurled one. CenterLayout then bounds the overlay to a slice along that edge, with
 * a grip whose drags store a new slice size. An occupant added at a non-edge location is the
 * maximized one and fills the overlay while nothing is unfurled. The State methods carry slice
 * sizes and occupants to and from a Borders element.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Surrounds a center component with four edges to which occupants are minimized, as buttons. A
 * button unfurls its occupant over the center from that edge, and the unfurled panel can be
 * resized by dragging its inner side. An occupant at the CENTER edge is maximized over the whole
 * center. Locations are DTBorderLocations.
 */
class DTBorderContainer extends JPanel implements DTContainer
{
    private static final String BORDERS_TAG = "Borders";
    /**
     * EDGES, EDGE_NAMES, fStrips and fUnfurlSizes share this order, so indices 0 and 1 are the
     * north and south sides; the strip, cursor and layout code test this with "< 2".
     */
    private static final int[] EDGES = { SwingConstants.NORTH, SwingConstants.SOUTH,
                                         SwingConstants.EAST, SwingConstants.WEST };
    private static final String[] EDGE_NAMES = { "North", "South", "East", "West" };
    /**
     * The grip's thickness in pixels; twice this is the smallest slice a drag can set.
     */
    private static final int GRIP = 5;

    private final Desktop fDesktop;
    private DTFrame fFrame;
    private final JPanel[] fStrips = new JPanel[4];
    /** Size of the unfurled panel at each edge, in pixels; 0 means a third of the center. */
    private final int[] fUnfurlSizes = new int[4];
    /**
     * Keyed by identity, so two distinct occupants that are equal still keep separate buttons.
     */
    private final Map<DTOccupant, JButton> fButtons = new IdentityHashMap<DTOccupant, JButton>();
    private final JLayeredPane fCenter = new JLayeredPane();
    private Component fCenterComponent;
    private final JPanel fOverlay = new JPanel(new BorderLayout());
    private final Component fGrip = new JPanel();
    /**
     * The unfurled occupant takes the overlay in place of the maximized one; fUnfurledEdge is its
     * index into EDGES while it is set, and -1 otherwise.
     */
    private DTOccupant fMaximized;
    private DTOccupant fUnfurled;
    private int fUnfurledEdge = -1;

    /**
     * @param owner the component that holds this container; may be null
     * @param group the group whose singletons it holds; null in a frame of its own
     */
    DTBorderContainer(Desktop desktop, Container owner, DTGroup group)
    {
        super(new BorderLayout());
        fDesktop = desktop;
        setName("DTBorderContainer");
        String[] places = { BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.EAST, BorderLayout.WEST };
        for (int i = 0; i < 4; i++) {
            fStrips[i] = new JPanel();
            // North and south strips lay their buttons out across; east and west strips stack them
            // down.
            fStrips[i].setLayout(new BoxLayout(fStrips[i], i < 2 ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
            // Strips stay hidden until their first button arrives, so empty edges take no space.
            fStrips[i].setVisible(false);
            add(fStrips[i], places[i]);
        }
        fCenter.setLayout(new CenterLayout());
        add(fCenter, BorderLayout.CENTER);
        fOverlay.setVisible(false);
        // PALETTE_LAYER is above the DEFAULT_LAYER that holds the center component, so the overlay
        // paints over it.
        fCenter.add(fOverlay, JLayeredPane.PALETTE_LAYER);
        GripDragger dragger = new GripDragger();
        // mouseDragged comes through the motion listener registration.
        fGrip.addMouseListener(dragger);
        fGrip.addMouseMotionListener(dragger);
    }

    void setFrame(DTFrame frame)
    {
        fFrame = frame;
        // Occupants already held follow the new frame; add gives later occupants fFrame itself.
        for (DTOccupant occupant : occupants()) {
            occupant.getLocation().setFrame(frame);
        }
    }

    void setCenterComponent(Component component)
    {
        if (fCenterComponent != null) {
            fCenter.remove(fCenterComponent);
        }
        fCenterComponent = component;
        // DEFAULT_LAYER keeps the center component below the overlay.
        fCenter.add(component, JLayeredPane.DEFAULT_LAYER);
        fCenter.revalidate();
    }

    /** Furls the unfurled occupant, so that the center shows. */
    void revealCenterComponent()
    {
        if (fUnfurled != null) {
            fUnfurled = null;
            // The edge is reset along with fUnfurled, so showOverlay adds no grip and the
            // maximized occupant, or nothing, shows.
            fUnfurledEdge = -1;
            showOverlay(fMaximized);
        }
    }

    /** @return the unfurled occupant, typed by the interface that also tells its selection */
    DTSelectable getUnfurledOccupant()
    {
        return fUnfurled;
    }

    private static int edgeIndex(int edge)
    {
        // Returns -1 for CENTER or any other non-edge value, which add and getState treat as the
        // center.
        for (int i = 0; i < 4; i++) {
            if (EDGES[i] == edge) {
                return i;
            }
        }
        return -1;
    }

    /** @return the maximized occupant, then those at the edges in strip order */
    private List<DTOccupant> occupants()
    {
        List<DTOccupant> all = new ArrayList<DTOccupant>();
        if (fMaximized != null) {
            all.add(fMaximized);
        }
        for (JPanel strip : fStrips) {
            // For each button in strip order, fButtons is scanned for the occupant owning that
            // same instance.
            for (Component button : strip.getComponents()) {
                for (Map.Entry<DTOccupant, JButton> entry : fButtons.entrySet()) {
                    if (entry.getValue() == button) {
                        all.add(entry.getKey());
                    }
                }
            }
        }
        return all;
    }

    // -----------------------------------------------------------------------
    // DTContainer

    /** Maximizes the occupant for the CENTER edge, else minimizes it to the location's edge. */
    public void add(final DTOccupant occupant, DTLocation location)
    {
        int index = edgeIndex(location.getEdge());
        if (index == -1) {
            // Furling first clears fUnfurled; otherwise CenterLayout would keep the overlay sized
            // to the old slice and showOverlay would add a grip.
            revealCenterComponent();
            fMaximized = occupant;
            showOverlay(occupant);
        } else {
            JButton button = new JButton(occupant.getShortTitle(), occupant.getSmallIcon());
            button.setName("Unfurl" + occupant.getName());
            // Not focusable, so a click leaves the keyboard focus where it was.
            button.setFocusable(false);
            button.setMargin(new Insets(1, 2, 1, 2));
            button.setToolTipText(occupant.getTitle());
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // A second click on the unfurled occupant's button furls it again.
                    if (fUnfurled == occupant) {
                        revealCenterComponent();
                    } else {
                        // FRAME scope passes the NEST check in toFront, so the occupant unfurls
                        // before it is selected.
                        toFront(occupant, Scope.FRAME);
                        occupant.setSelected(true);
                    }
                }
            });
            fButtons.put(occupant, button);
            fStrips[index].add(button);
            fStrips[index].setVisible(true);
        }
        // The location learns its frame and container before the occupant takes it.
        location.setFrame(fFrame);
        location.setContainer(this);
        occupant.setLocation(location);
        revalidate();
        repaint();
    }

    public void remove(DTOccupant occupant)
    {
        // Furl and clear the maximized slot first, so the overlay no longer holds the removed
        // occupant's frame.
        if (fUnfurled == occupant) {
            revealCenterComponent();
        }
        if (fMaximized == occupant) {
            fMaximized = null;
            showOverlay(null);
        }
        JButton button = fButtons.remove(occupant);
        if (button != null) {
            Container strip = button.getParent();
            strip.remove(button);
            // A strip hides when its last button leaves.
            strip.setVisible(strip.getComponentCount() > 0);
        }
        if (occupant.getLocation() != null) {
            occupant.getLocation().setContainer(null);
        }
        occupant.setLocation(null);
        revalidate();
        repaint();
    }

    public DTSelectable getNext(DTSelectable selectable, boolean inPane)
    {
        // inPane is ignored; the order is the one occupants() gives, maximized first.
        return DTNestingContainer.neighbour(occupants(), selectable, 1);
    }

    public DTSelectable getPrevious(DTSelectable selectable, boolean inPane)
    {
        return DTNestingContainer.neighbour(occupants(), selectable, -1);
    }

    public void replaceChild(Component oldChild, Component newChild)
    {
        // Only the center component is replaceable here; any other child is left alone.
        if (oldChild == fCenterComponent) {
            setCenterComponent(newChild);
        }
    }

    /** Unfurls a minimized occupant, except with NEST scope. */
    public void toFront(DTOccupant occupant, Scope scope)
    {
        JButton button = fButtons.get(occupant);
        // Only occupants with a button (those at an edge) can unfurl, and a repeated call for the
        // already unfurled one does nothing.
        if (button != null && fUnfurled != occupant && scope != Scope.NEST) {
            fUnfurled = occupant;
            fUnfurledEdge = edgeIndex(occupant.getLocation().getEdge());
            showOverlay(occupant);
        }
    }

    public boolean canMoveWithKeys(DTOccupant occupant)
    {
        // Moving and resizing with the keys are not offered here, and the start methods do
        // nothing.
        return false;
    }

    public void startKeyMove(DTOccupant occupant)
    {
    }

    public boolean canResizeWithKeys(DTOccupant occupant)
    {
        return false;
    }

    public void startKeyResize(DTOccupant occupant)
    {
    }

    /** Shows an occupant's frame over the center, or nothing for null. */
    private void showOverlay(DTOccupant occupant)
    {
        // Clearing first leaves at most one frame in the overlay.
        fOverlay.removeAll();
        if (occupant != null) {
            Component frame = occupant.getInternalFrame();
            frame.setVisible(true);
            fOverlay.add(frame, BorderLayout.CENTER);
            // The grip goes on the side facing the center: a north slice gets it on its south
            // side, an east slice on its west side, and so on.
            if (occupant == fUnfurled) {
                String[] inner = { BorderLayout.SOUTH, BorderLayout.NORTH, BorderLayout.WEST, BorderLayout.EAST };
                // North and south slices resize vertically, east and west ones horizontally.
                fGrip.setCursor(Cursor.getPredefinedCursor(fUnfurledEdge < 2 ? Cursor.N_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR));
                fGrip.setPreferredSize(new Dimension(GRIP, GRIP));
                fOverlay.add(fGrip, inner[fUnfurledEdge]);
            }
        }
        // With null the overlay hides and the whole center component shows.
        fOverlay.setVisible(occupant != null);
        fCenter.revalidate();
        fCenter.repaint();
    }

    /** Fills the center with the center component, and places the overlay above it. */
    private class CenterLayout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            // Only the center component's size counts; the strips add theirs through the outer
            // BorderLayout.
            return fCenterComponent == null ? new Dimension() : fCenterComponent.getPreferredSize();
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return fCenterComponent == null ? new Dimension() : fCenterComponent.getMinimumSize();
        }

        public void layoutContainer(Container parent)
        {
            int w = parent.getWidth();
            int h = parent.getHeight();
            if (fCenterComponent != null) {
                fCenterComponent.setBounds(0, 0, w, h);
            }
            // With nothing unfurled the overlay covers the whole center, showing the maximized
            // frame or staying hidden.
            if (fUnfurled == null) {
                fOverlay.setBounds(0, 0, w, h);
                return;
            }
            int size = fUnfurlSizes[fUnfurledEdge];
            int full = fUnfurledEdge < 2 ? h : w;
            // A stored size of 0 or less means a third; for example, a north slice in a
            // 600-pixel-high center is 200 high, and a stored 900 is cut to 600.
            size = Math.min(full, size > 0 ? size : full / 3);
            switch (EDGES[fUnfurledEdge]) {
            case SwingConstants.NORTH: fOverlay.setBounds(0, 0, w, size); break;
            case SwingConstants.SOUTH: fOverlay.setBounds(0, h - size, w, size); break;
            case SwingConstants.EAST:  fOverlay.setBounds(w - size, 0, size, h); break;
            default:                   fOverlay.setBounds(0, 0, size, h); break;
            }
        }
    }

    /** Resizes the unfurled panel when its inner side is dragged. */
    private class GripDragger extends MouseInputAdapter
    {
        public void mouseDragged(MouseEvent e)
        {
            if (fUnfurled == null) {
                return;
            }
            // The grip lies in the overlay, which lies in fCenter, so adding both offsets gives
            // the pointer in fCenter coordinates.
            int x = e.getX() + fGrip.getX() + fOverlay.getX();
            int y = e.getY() + fGrip.getY() + fOverlay.getY();
            int size;
            // The size is measured from the slice's outer edge to the pointer; for example, a
            // south slice dragged to y=450 in a 600-high center becomes 150.
            switch (EDGES[fUnfurledEdge]) {
            case SwingConstants.NORTH: size = y; break;
            case SwingConstants.SOUTH: size = fCenter.getHeight() - y; break;
            case SwingConstants.EAST:  size = fCenter.getWidth() - x; break;
            default:                   size = x; break;
            }
            // The floor keeps the grip reachable; there is no upper bound here because
            // CenterLayout clamps to the center.
            fUnfurlSizes[fUnfurledEdge] = Math.max(2 * GRIP, size);
            fCenter.revalidate();
        }
    }

    // -----------------------------------------------------------------------
    // State: the unfurled sizes at the edges, and the occupants at the edges and in the center

    private static class State
    {
        final int[] iSizes = new int[4];
        /** Short title, "group" or "client", and edge name of each occupant. */
        final List<String[]> iOccupants = new ArrayList<String[]>();
    }

    Object getState()
    {
        State state = new State();
        // A copy, so later drags do not change a state already taken.
        System.arraycopy(fUnfurlSizes, 0, state.iSizes, 0, 4);
        for (DTOccupant occupant : occupants()) {
            // An index of -1 is recorded as "Center".
            int index = edgeIndex(occupant.getLocation().getEdge());
            state.iOccupants.add(new String[] { occupant.getShortTitle(),
                                                occupant instanceof DTGroup ? "group" : "client",
                                                index == -1 ? "Center" : EDGE_NAMES[index] });
        }
        return state;
    }

    /** Takes the recorded sizes, and shows the recorded occupants that are not showing. */
    void restoreState(Object stateObject)
    {
        // Anything but a State from getState or stateFromXML fails this cast with
        // ClassCastException.
        State state = (State) stateObject;
        System.arraycopy(state.iSizes, 0, fUnfurlSizes, 0, 4);
        for (String[] entry : state.iOccupants) {
            // An edge name that is unknown or missing gives -1, so the occupant is restored to the
            // center.
            int index = Arrays.asList(EDGE_NAMES).indexOf(entry[2]);
            DTLocation location = new DTBorderLocation(index == -1 ? SwingConstants.CENTER : EDGES[index]);
            // Any type other than "group", null included, is looked up as a client.
            if ("group".equals(entry[1])) {
                DTGroup group = fDesktop.getGroup(entry[0]);
                // Only occupants found by short title and not placed anywhere are shown; ones
                // already placed are left where they are.
                if (group != null && group.getLocation() == null) {
                    fDesktop.setGroupShowing(group, true, location, false);
                }
            } else {
                DTClient client = fDesktop.getDTClient(entry[0]);
                if (client != null && client.getLocation() == null) {
                    fDesktop.setClientShowing(client, true, location, false);
                }
            }
        }
        // Revalidates so restored sizes apply even when no occupant was added.
        fCenter.revalidate();
    }

    /**
     * @return &lt;Borders North South East West&gt; (each the unfurled size in pixels, when set)
     * with an &lt;Occupant Title Type="client|group" Edge="North|South|East|West|Center"&gt; per
     * occupant
     */
    static Element stateToXML(Object stateObject, Document document)
    {
        State state = (State) stateObject;
        Element element = document.createElement(BORDERS_TAG);
        for (int i = 0; i < 4; i++) {
            // Zero sizes are left out, and stateFromXML reads a missing attribute as 0, so
            // {0,150,0,0} round-trips as South="150".
            if (state.iSizes[i] > 0) {
                element.setAttribute(EDGE_NAMES[i], Integer.toString(state.iSizes[i]));
            }
        }
        for (String[] entry : state.iOccupants) {
            Element occupant = document.createElement("Occupant");
            occupant.setAttribute("Title", entry[0]);
            occupant.setAttribute("Type", entry[1]);
            occupant.setAttribute("Edge", entry[2]);
            element.appendChild(occupant);
        }
        return element;
    }

    static Object stateFromXML(SimpleElement element) throws DataFormatException
    {
        State state = new State();
        for (int i = 0; i < 4; i++) {
            String value = element.getAttribute(EDGE_NAMES[i]);
            // A missing or empty attribute leaves the size at 0, which means a third.
            if (value != null && value.length() > 0) {
                try {
                    // Negative numbers are accepted; CenterLayout treats them as a third.
                    state.iSizes[i] = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new DataFormatException("Invalid " + EDGE_NAMES[i] + ": " + value);
                }
            }
        }
        SimpleNodeList occupants = element.getChildrenByTagName("Occupant");
        // Occupants are kept in document order, which restoreState follows.
        for (int i = 0; i < occupants.getLength(); i++) {
            SimpleElement occupant = occupants.item(i);
            state.iOccupants.add(new String[] { occupant.getAttribute("Title"),
                                                occupant.getAttribute("Type"),
                                                occupant.getAttribute("Edge") });
        }
        return state;
    }
}
