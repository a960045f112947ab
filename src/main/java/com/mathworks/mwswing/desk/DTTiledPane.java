/*
 * Documents enter through add, toFront or drop. Each path settles on a tile, sets a
 * DTTiledLocation, and calls show, which moves the internal frame and refills the tile it left. A
 * tile emptied by show or remove takes whichever other document of that tile has the highest
 * selection order, found by scanning all the container's documents. The pane listens to each shown
 * document so that selecting it selects its tile. Grid geometry is captured as a private State,
 * turned to and from XML, and passed back in through the constructor.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJTiledPane;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.zip.DataFormatException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The TILED arrangement of a document container: one document shown per tile. Each document's
 * DTTiledLocation names its tile; of the documents sharing a tile, the one brought to the front
 * last is shown.
 */
class DTTiledPane extends MJTiledPane implements DTContainer, DTDropTarget, PropertyChangeListener
{
    private static final String TILES_TAG = "Tiles";

    /**
     * Supplies the document list that tile lookups scan, and the frame set on new locations.
     */
    private final DTDocumentContainer fContainer;

    /**
     * @param gridOrState the grid size (a Dimension, null for 2 x 2) or a state from getState or
     * stateFromXML
     */
    DTTiledPane(DTDocumentContainer container, Object gridOrState)
    {
        // The super call must come first, so the grid size is picked inline: a State's size, 2 x 2
        // for null, otherwise the Dimension itself; any other type fails the cast.
        super(gridOrState instanceof State ? ((State) gridOrState).fGridSize
              : gridOrState == null ? new Dimension(2, 2) : (Dimension) gridOrState);
        fContainer = container;
        if (gridOrState instanceof State) {
            State state = (State) gridOrState;
            setColumnWidths(state.fColumnWidths);
            setRowHeights(state.fRowHeights);
            // Each span entry is row, column, column span and row span, applied to the cell at
            // that row and column.
            for (int[] span : state.fSpans) {
                setColumnSpan(span[0], span[1], span[2]);
                setRowSpan(span[0], span[1], span[3]);
            }
        }
    }

    // -----------------------------------------------------------------------
    // DTContainer

    /**
     * Shows the document in the location's tile, or, without a valid tile, in the selected tile,
     * the first empty one or tile 0.
     */
    public void add(DTOccupant occupant, DTLocation location)
    {
        DTClient doc = (DTClient) occupant;
        int tile = location == null ? -1 : location.getTile();
        // Fallback order is the selected tile, then the first empty tile, then 0. The loop stops
        // as soon as tile is non-negative, so with tiles 0 and 2 empty and none selected it picks
        // 0.
        if (tile < 0 || tile >= getTileCount()) {
            tile = getSelectedTile();
            for (int t = 0; tile < 0 && t < getTileCount(); t++) {
                if (getComponentInTile(t) == null) {
                    tile = t;
                }
            }
            // Still -1 only when no tile is selected and every tile is full; the document then
            // goes over tile 0's occupant.
            tile = Math.max(tile, 0);
        }
        DTLocation newLocation = DTLocation.create(tile);
        // Frame and container come from the document container, not from this pane.
        newLocation.setFrame(fContainer.getFrame());
        newLocation.setContainer(fContainer);
        doc.setLocation(newLocation);
        show(doc, tile);
    }

    /**
     * Empties the document's tile, and shows there the most recent other document of that tile.
     */
    public void remove(DTOccupant occupant)
    {
        DTClient doc = (DTClient) occupant;
        doc.removePropertyListener(this);
        // -1 means the frame is in no tile, for example because another document of that tile is
        // shown, so the display is left unchanged.
        int tile = getTileOf(doc.getInternalFrame());
        if (tile != -1) {
            setComponentInTile(tile, null);
            // The removed document is excluded because its location may still name this tile.
            DTClient next = getMostRecentOccupant(tile, doc);
            if (next != null) {
                setComponentInTile(tile, next.getInternalFrame());
            }
        }
    }

    public DTSelectable getNext(DTSelectable selectable, boolean inPane)
    {
        // Only documents shown in a tile take part, in tile order. Hidden documents sharing a tile
        // are skipped, and inPane is not used.
        return DTNestingContainer.neighbour(getShownClients(), selectable, 1);
    }

    public DTSelectable getPrevious(DTSelectable selectable, boolean inPane)
    {
        return DTNestingContainer.neighbour(getShownClients(), selectable, -1);
    }

    public void replaceChild(Component oldChild, Component newChild)
    {
    }

    /**
     * Shows the document in its tile; a document without a tile goes to the selected one. With
     * GROUP scope it does not displace a document of another group.
     */
    public void toFront(DTOccupant occupant, Scope scope)
    {
        DTClient doc = (DTClient) occupant;
        DTLocation location = doc.getLocation();
        int tile = location == null ? -1 : location.getTile();
        if (tile < 0 || tile >= getTileCount()) {
            // A document with no valid tile is placed exactly as add places one given no location.
            add(doc, null);
            return;
        }
        DTClient current = getClientInTile(tile);
        // GROUP scope leaves a tile alone when it shows a document of another group; an empty tile
        // or one showing the same group is taken.
        if (scope == Scope.GROUP && current != null && current.getGroup() != doc.getGroup()) {
            return;
        }
        show(doc, tile);
    }

    public boolean canMoveWithKeys(DTOccupant occupant)
    {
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

    /**
     * Shows the document in a tile. A tile it leaves shows its most recent other document. While
     * shown, selecting the document selects its tile.
     */
    private void show(DTClient doc, int tile)
    {
        Component frame = doc.getInternalFrame();
        // Read before the frame moves, so a document going from tile 1 to tile 3 lets tile 1 be
        // refilled.
        int oldTile = getTileOf(frame);
        frame.setVisible(true);
        setComponentInTile(tile, frame);
        if (oldTile != -1 && oldTile != tile) {
            // The moving document is excluded, so it is never put back in the tile it just left.
            DTClient next = getMostRecentOccupant(oldTile, doc);
            if (next != null) {
                setComponentInTile(oldTile, next.getInternalFrame());
            }
        }
        // Removing before adding keeps a single registration when an already shown document is
        // shown again, as toFront does.
        doc.removePropertyListener(this);
        doc.addPropertyListener(this);
        // Only a document already selected moves the tile selection here; later selections arrive
        // through propertyChange.
        if (doc.isSelected()) {
            setSelectedTile(tile);
        }
    }

    @Override
    public void removeAll()
    {
        // Unhooks every document of the container, shown or not, before the tiles are cleared.
        for (DTClient doc : fContainer.getDocuments()) {
            doc.removePropertyListener(this);
        }
        super.removeAll();
    }

    /** Selecting a shown document selects its tile. */
    public void propertyChange(PropertyChangeEvent event)
    {
        if (DTOccupant.SELECTED_PROPERTY.equals(event.getPropertyName())
                && Boolean.TRUE.equals(event.getNewValue())) {
            // The source is cast to DTClient, matching the documents registered in show. A
            // document now hidden behind another in its tile gives -1 and leaves the selection as
            // it is.
            int tile = getTileOf(((DTClient) event.getSource()).getInternalFrame());
            if (tile != -1) {
                setSelectedTile(tile);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Tiles

    DTClient getClientInTile(int tile)
    {
        Component component = getComponentInTile(tile);
        // Tiles hold internal frames; an empty tile or any other component yields null.
        return component instanceof DTClientFrame ? ((DTClientFrame) component).getClient() : null;
    }

    DTClient getClientInSelectedTile()
    {
        return getClientInTile(getSelectedTile());
    }

    /**
     * @return the document of the tile with the highest selection order, other than excluded, or
     * null
     */
    DTClient getMostRecentOccupant(int tile, DTClient excluded)
    {
        DTClient result = null;
        // Scans all documents, not only shown ones, matching on the tile stored in each location.
        // Ties keep the earlier document in the container's list. Example: orders 3 and 7 in tile
        // 1 with the 7 excluded gives the 3.
        for (DTClient doc : fContainer.getDocuments()) {
            DTLocation location = doc.getLocation();
            if (doc != excluded && location != null && location.getTile() == tile
                    && (result == null || doc.getSelectionOrder() > result.getSelectionOrder())) {
                result = doc;
            }
        }
        return result;
    }

    private List<DTClient> getShownClients()
    {
        List<DTClient> shown = new ArrayList<DTClient>();
        for (int t = 0; t < getTileCount(); t++) {
            if (getClientInTile(t) != null) {
                shown.add(getClientInTile(t));
            }
        }
        return shown;
    }

    /** Keeps the documents' tile numbers in step with the grid. */
    protected void tilesRenumbered(int[] map)
    {
        for (DTClient doc : fContainer.getDocuments()) {
            // Only tiled locations are rewritten; a document in another kind of location keeps
            // what it has.
            if (doc.getLocation() instanceof DTTiledLocation) {
                int tile = doc.getLocation().getTile();
                // map[old] is the new index of an old tile, and tiles beyond the map become -1.
                // Example: map {0, 2} moves tile 1 to 2 and tile 3 to -1, and a document already
                // at -1 is left alone.
                if (tile >= 0) {
                    ((DTTiledLocation) doc.getLocation()).setTile(tile < map.length ? map[tile] : -1);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // DTDropTarget: a document dropped on a tile moves there.

    public DTLocation getDropLocation(Object dragged, int x, int y, DTLocation current)
    {
        int tile = getTileAt(x, y);
        // No tile under the point gives null, which getDropHint turns into the leave hint and drop
        // ignores.
        if (tile == -1) {
            return null;
        }
        if (current instanceof DTTiledLocation) {
            ((DTTiledLocation) current).setTile(tile);
            return current;
        }
        return DTLocation.create(tile);
    }

    public String getDropHint(Object dragged, DTLocation location)
    {
        return location == null ? DTDragUtilities.getToLeaveHint(dragged)
                                : DTDragUtilities.getToOutlineHint(dragged);
    }

    public void drawDropOutline(DTLocation location)
    {
        // Only a tile inside the current grid is outlined.
        if (location != null && location.getTile() >= 0 && location.getTile() < getTileCount()) {
            Rectangle bounds = getTileBounds(location.getTile());
            DTDragUtilities.drawOutline(this, bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    public void drop(Object dragged, DTLocation location)
    {
        if (location != null) {
            DTClient doc = (DTClient) dragged;
            add(doc, location);
            // Selected after add, so the document is already shown and listened to when its
            // selection is reported.
            doc.setSelected(true);
        }
    }

    void addDropTargetListener(DropTargetListener listener) throws TooManyListenersException
    {
        // Created on first use. A java.awt.dnd.DropTarget holds a single DropTargetListener, so
        // adding a second one throws TooManyListenersException.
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

    // -----------------------------------------------------------------------
    // State: grid size, column widths, row heights and merged tiles

    Object getState()
    {
        State state = new State();
        state.fGridSize = getGridSize();
        state.fColumnWidths = getColumnWidths();
        state.fRowHeights = getRowHeights();
        // Visits every cell row by row. Cells spanning 1 both ways are plain and not stored.
        for (int r = 0; r < state.fGridSize.height; r++) {
            for (int c = 0; c < state.fGridSize.width; c++) {
                try {
                    int cs = getColumnSpan(r, c);
                    int rs = getRowSpan(r, c);
                    if (cs > 1 || rs > 1) {
                        state.fSpans.add(new int[] { r, c, cs, rs });
                    }
                } catch (IllegalArgumentException e) {
                    // A cell covered by a merged tile.
                }
            }
        }
        return state;
    }

    /**
     * @return &lt;Tiles Columns Rows ColumnWidths RowHeights&gt; with one &lt;Span Row Column
     * ColumnSpan RowSpan&gt; child per merged tile; the sizes are space-separated fractions
     */
    static Element stateToXML(Object stateObject, Document document)
    {
        // The cast fails for anything but a State from getState or stateFromXML.
        State state = (State) stateObject;
        Element element = document.createElement(TILES_TAG);
        // Columns is the grid width and Rows its height; a 3 x 2 grid writes Columns=3 Rows=2.
        element.setAttribute("Columns", Integer.toString(state.fGridSize.width));
        element.setAttribute("Rows", Integer.toString(state.fGridSize.height));
        element.setAttribute("ColumnWidths", join(state.fColumnWidths));
        element.setAttribute("RowHeights", join(state.fRowHeights));
        for (int[] span : state.fSpans) {
            Element child = document.createElement("Span");
            child.setAttribute("Row", Integer.toString(span[0]));
            child.setAttribute("Column", Integer.toString(span[1]));
            child.setAttribute("ColumnSpan", Integer.toString(span[2]));
            child.setAttribute("RowSpan", Integer.toString(span[3]));
            element.appendChild(child);
        }
        return element;
    }

    static Object stateFromXML(SimpleElement element) throws DataFormatException
    {
        try {
            State state = new State();
            state.fGridSize = new Dimension(Integer.parseInt(element.getAttribute("Columns")),
                                            Integer.parseInt(element.getAttribute("Rows")));
            // Checked before split, which sizes its arrays by these counts.
            if (state.fGridSize.width < 1 || state.fGridSize.height < 1) {
                throw new DataFormatException("Invalid Tiles size " + state.fGridSize);
            }
            state.fColumnWidths = split(element.getAttribute("ColumnWidths"), state.fGridSize.width);
            state.fRowHeights = split(element.getAttribute("RowHeights"), state.fGridSize.height);
            SimpleNodeList spans = element.getChildrenByTagName("Span");
            // Each Span child becomes one entry, in document order.
            for (int i = 0; i < spans.getLength(); i++) {
                SimpleElement span = spans.item(i);
                state.fSpans.add(new int[] { Integer.parseInt(span.getAttribute("Row")),
                                             Integer.parseInt(span.getAttribute("Column")),
                                             Integer.parseInt(span.getAttribute("ColumnSpan")),
                                             Integer.parseInt(span.getAttribute("RowSpan")) });
            }
            return state;
        } catch (NumberFormatException e) {
            throw new DataFormatException("Invalid Tiles: " + e.getMessage());
        }
    }

    private static String join(float[] values)
    {
        StringBuilder sb = new StringBuilder();
        for (float v : values) {
            // A space goes before every value but the first, and floats print via Float.toString:
            // {0.5, 0.25, 0.25} gives "0.5 0.25 0.25".
            sb.append(sb.length() == 0 ? "" : " ").append(v);
        }
        return sb.toString();
    }

    /** A missing value gives equal sizes. */
    private static float[] split(String value, int count) throws DataFormatException
    {
        float[] result = new float[count];
        if (value == null || value.trim().length() == 0) {
            // With 4 columns each gets 0.25.
            Arrays.fill(result, 1f / count);
            return result;
        }
        // Splits on runs of whitespace after trimming, so extra spaces are accepted; the number of
        // values must equal count exactly.
        String[] parts = value.trim().split("\\s+");
        if (parts.length != count) {
            throw new DataFormatException("Expected " + count + " sizes: " + value);
        }
        for (int i = 0; i < count; i++) {
            result[i] = Float.parseFloat(parts[i]);
        }
        return result;
    }

    private static class State
    {
        /**
         * Width is the column count and height the row count.
         */
        Dimension fGridSize;
        float[] fColumnWidths;
        float[] fRowHeights;
        /** Row, column, column span and row span of each merged tile. */
        List<int[]> fSpans = new ArrayList<int[]>();
    }
}
