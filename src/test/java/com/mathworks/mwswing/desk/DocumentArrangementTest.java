/*
 * Tests how a document group's arrangement (tiled, floating or maximized) and its document bar
 * react to Desktop calls, to the container's actions and to its choose-documents dialogs. Most
 * tests start with open, which adds four documents, Doc0 to Doc3, to one group and keeps that
 * group's container. The helpers pane and find locate a pane of a given class inside that
 * container, and tile reads the component shown in a tile. Each change is made on the event thread
 * through DeskTestSupport.onEdt, and the test then reads the result back. tearDown closes the
 * desktop and disposes the windows, so no test sees frames left by another.
 */
package com.mathworks.mwswing.desk;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingConstants;

import org.junit.After;
import org.junit.Test;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.SwingTestSupport;

/** Document arrangements of a group and its document bar, through Desktop and the container. */
public class DocumentArrangementTest {

    /**
     * The group used by every test except the shared-area one; a second name, "Plots", is used
     * where a group that holds no documents is wanted.
     */
    private static final String GROUP = "Editors";

    /**
     * Set by open, or directly by a test that needs its own setup, and closed in tearDown;
     * fContainer is set only by open.
     */
    private Desktop fDesktop;
    private DTDocumentContainer fContainer;

    @After
    public void tearDown() throws Exception {
        // The null check covers a test that failed before its desktop was created.
        if (fDesktop != null) {
            fDesktop.close(false);
        }
        SwingTestSupport.disposeWindows();
    }

    /** A desktop with four documents of the group showing. */
    private void open(String name) throws Exception {
        fDesktop = DeskTestSupport.create(name);
        DeskTestSupport.onEdt(() -> {
            for (int i = 0; i < 4; i++) {
                fDesktop.addClient(DeskTestSupport.document("d" + i, GROUP), "Doc" + i);
            }
            fDesktop.showGroup(GROUP, true);
        });
        // Read after the event-thread block has added and shown the documents, so the group's
        // container already exists; the cast expects a document container.
        fContainer = (DTDocumentContainer) fDesktop.getGroupContainer(GROUP);
    }

    /**
     * Returns null when no component of the type is found, because cast passes null through; tests
     * use this to assert that a pane has gone.
     */
    private <T> T pane(Class<T> type) {
        return type.cast(find(fContainer, type));
    }

    /**
     * Searches depth first in component order and returns the first match; the search does not
     * look inside a matching component.
     */
    private static Component find(Container c, Class<?> type) {
        for (Component child : c.getComponents()) {
            Component found = type.isInstance(child) ? child
                : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Tile indices count the tiles in order; the tests expect a tile's component to be named after
     * its document plus "ClientFrame", for example "Doc1ClientFrame".
     */
    private String tile(int t) {
        return pane(DTTiledPane.class).getComponentInTile(t).getName();
    }

    /** The Tile and Close dialogs act on the documents checked in them, in list order. */
    @Test
    public void tileAndCloseDialogsActOnTheCheckedDocuments() throws Exception {
        open("ChooseDialogs");
        // Rows 1 and 2 are Doc1 and Doc2, so the two checked documents give a 2 x 1 grid, filled
        // in list order.
        choose(fContainer.new TileSelectAction(), "Tile", 1, 2);
        assertEquals(Desktop.TILED, fDesktop.getDocumentArrangement(GROUP));
        assertEquals(new Dimension(2, 1), fDesktop.getDocumentTiledDimension(GROUP));
        assertEquals("Doc1ClientFrame", tile(0));
        assertEquals("Doc2ClientFrame", tile(1));
        // Checking rows 0 and 3 closes Doc0 and Doc3, so two of the four members remain.
        choose(fContainer.new CloseSelectAction(null), "Close", 0, 3);
        assertEquals(2, fDesktop.getGroupMembers(GROUP).length);
        assertFalse(fDesktop.hasClient("Doc0", GROUP) || fDesktop.hasClient("Doc3", GROUP));
    }

    /** Runs the action, checks only the given rows of its dialog's list and approves. */
    private void choose(final MJAbstractAction action, String key, int... rows) throws Exception {
        // invokeLater returns at once, so the test thread is free to go on and find the dialog
        // that the action opens.
        javax.swing.SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        final DTChooseDocumentsDialog dialog = SwingTestSupport.waitFor(DTChooseDocumentsDialog.class, null);
        DeskTestSupport.onEdt(() -> {
            // Every row is unchecked first, so that only the given rows end up checked, whatever
            // the dialog had checked when it opened.
            for (int i = 0; i < dialog.fList.getModel().getSize(); i++) {
                dialog.fList.getCheckModel().setIndexChecked(i, false);
            }
            for (int row : rows) {
                dialog.fList.getCheckModel().setIndexChecked(row, true);
            }
            ((javax.swing.JButton) find(dialog.getContentPane(), key)).doClick();
        });
        // Lets the work started by the click finish before the caller makes its assertions.
        DeskTestSupport.settle();
    }

    /**
     * Matches by component name; choose passes the button's name, "Tile" or "Close", as the key.
     */
    private static Component find(Container c, String name) {
        for (Component child : c.getComponents()) {
            Component found = name.equals(child.getName()) ? child
                : child instanceof Container ? find((Container) child, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tileSplitFloatCascadeMaximizeAndMoveTheBar() throws Exception {
        open("ArrangeAll");
        DeskTestSupport.onEdt(() -> {
            fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, new Dimension(3, 2));
            // The widths are relative, so the first column should be twice as wide as each of the
            // other two; the assertion below allows 0.1 of error on the ratio 2.0.
            fDesktop.setDocumentColumnWidths(GROUP, new float[] {2, 1, 1});
            fDesktop.setDocumentColumnSpan(GROUP, 1, 0, 2);
            fDesktop.setDocumentRowSpan(GROUP, 0, 2, 2);
        });
        assertEquals(Desktop.TILED, fDesktop.getDocumentArrangement(GROUP));
        assertEquals(new Dimension(3, 2), fDesktop.getDocumentTiledDimension(GROUP));
        // Spans are given as (row, column, span): the tile at row 1, column 0 takes two columns
        // and the one at row 0, column 2 both rows. Only the two empty tiles go.
        DTTiledPane tiles = pane(DTTiledPane.class);
        // The 3 x 2 grid has six cells, and each span covers one empty cell, so 6 - 2 = 4 tiles
        // remain.
        assertEquals(4, tiles.getTileCount());
        // Tiles 2 and 3 are the tall and the wide tile, and they hold the third and fourth
        // documents.
        assertEquals("Doc2ClientFrame", tile(2));
        assertEquals("Doc3ClientFrame", tile(3));
        Rectangle t0 = tiles.getTileBounds(0), t1 = tiles.getTileBounds(1);
        Rectangle tall = tiles.getTileBounds(2), wide = tiles.getTileBounds(3);
        assertEquals(2.0, t0.width / (double) t1.width, 0.1);
        // The tall tile starts at the top row and ends at the bottom of the wide tile, and the
        // wide tile ends where column 1 ends.
        assertEquals(t0.y, tall.y);
        assertEquals(wide.y + wide.height, tall.y + tall.height);
        assertEquals(t1.x + t1.width, wide.x + wide.width);

        // Splitting east-west turns the 3 x 2 grid into a 2 x 1 grid and selects the split action.
        DeskTestSupport.onEdt(() -> fContainer.getSplitEastWestAction().actionPerformed(null));
        assertEquals(new Dimension(2, 1), fDesktop.getDocumentTiledDimension(GROUP));
        assertTrue(fContainer.getSplitEastWestAction().isSelected());

        // Cascading switches the group to FLOATING and selects the Float action.
        DeskTestSupport.onEdt(() -> fDesktop.cascadeDockedDocuments(GROUP));
        assertEquals(Desktop.FLOATING, fDesktop.getDocumentArrangement(GROUP));
        assertTrue(fContainer.getFloatAction().isSelected());
        Component[] frames = pane(DTFloatingPane.class).getComponents();
        assertEquals(4, frames.length);
        // Swing paints index 0 on top, so frames[0] is taken as the last frame cascaded; that
        // frame should sit below and to the right of the first, with the same width.
        Rectangle first = frames[3].getBounds(), last = frames[0].getBounds();
        assertTrue(last.x > first.x && last.y > first.y && last.width == first.width);

        // A null size is passed for MAXIMIZED; the pane should show exactly one document, and the
        // tiled size reads back as 1 x 1.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.MAXIMIZED, null));
        DTMaximizedPane max = pane(DTMaximizedPane.class);
        int visible = 0;
        for (Component c : max.getComponents()) {
            visible += c.isVisible() ? 1 : 0;
        }
        assertEquals(1, visible);
        assertEquals(new Dimension(1, 1), fDesktop.getDocumentTiledDimension(GROUP));

        // A bar on the west is placed at x 0, is taller than it is wide, and pushes the maximized
        // pane right by the bar's width.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentBarPosition(GROUP, SwingConstants.WEST));
        DTDocumentBar bar = pane(DTDocumentBar.class);
        assertEquals(SwingConstants.WEST, fDesktop.getDocumentBarPosition(GROUP));
        assertTrue(bar.isVisible() && bar.getX() == 0 && bar.getHeight() > bar.getWidth());
        assertEquals(bar.getWidth(), max.getX());
        // Hiding the bar selects the hide action and clears the selection of the west action.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentBarPosition(GROUP, Desktop.HIDE_DOCUMENT_BAR));
        assertEquals(Desktop.HIDE_DOCUMENT_BAR, fDesktop.getDocumentBarPosition(GROUP));
        assertFalse(bar.isVisible());
        assertTrue(((MJAbstractAction) fContainer.getBarHideAction()).isSelected());
        assertFalse(((MJAbstractAction) fContainer.getBarToWestAction()).isSelected());
    }

    @Test
    public void tiledToTiledKeepsTheTilesOnlyWhenSizesAreKept() throws Exception {
        open("ArrangeRetile");
        // Doc1 is selected before the split, and the split puts Doc1 in the first tile.
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected("Doc1", true));
        DeskTestSupport.onEdt(() -> fContainer.getSplitEastWestAction().actionPerformed(null));
        assertEquals("Doc1ClientFrame", tile(0));
        assertEquals("Doc3ClientFrame", tile(1));
        // The split actions keep the sizes, so the same tile count keeps the documents.
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected("Doc3", true));
        // Going from 2 x 1 to 1 x 2 keeps two tiles, so Doc1 stays in tile 0.
        DeskTestSupport.onEdt(() -> fContainer.getSplitNorthSouthAction().actionPerformed(null));
        assertEquals(new Dimension(1, 2), fDesktop.getDocumentTiledDimension(GROUP));
        assertEquals("Doc1ClientFrame", tile(0));
        assertTrue(fContainer.getSplitNorthSouthAction().isSelected());
        // Desktop's call resets them: the tiles are refilled, the last selected document first.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, new Dimension(2, 1)));
        assertEquals("Doc3ClientFrame", tile(0));
        assertEquals("Doc1ClientFrame", tile(1));
        // A 3 x 1 grid set through Desktop selects the Tile action, not the split action.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, new Dimension(3, 1)));
        assertTrue(fContainer.getTileAction().isSelected());
        assertFalse(fContainer.getSplitEastWestAction().isSelected());
    }

    @Test
    public void retilingToTheSameSizeUndoesTheSpans() throws Exception {
        open("ArrangeRetileSpans");
        DeskTestSupport.onEdt(() -> {
            fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, new Dimension(2, 2));
            // A two-column span at row 0, column 0 covers one cell of the 2 x 2 grid, leaving
            // three tiles.
            fDesktop.setDocumentColumnSpan(GROUP, 0, 0, 2);
        });
        assertEquals(3, pane(DTTiledPane.class).getTileCount());
        // Asking again for the same 2 x 2 size restores all four tiles, and each document is shown
        // again.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, new Dimension(2, 2)));
        assertEquals(4, pane(DTTiledPane.class).getTileCount());
        for (int i = 0; i < 4; i++) {
            assertTrue("Doc" + i, fDesktop.getClient("Doc" + i, GROUP).isShowing());
        }
    }

    /** A 1 x 1 grid is shown MAXIMIZED, asked for from TILED, from MAXIMIZED or never tiled. */
    @Test
    public void tiledOneByOneEndsMaximized() throws Exception {
        open("ArrangeOneByOne");
        Dimension one = new Dimension(1, 1);
        // "Plots" has never been tiled, yet a 1 x 1 request still ends MAXIMIZED.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement("Plots", Desktop.TILED, one));
        assertEquals(Desktop.MAXIMIZED, fDesktop.getDocumentArrangement("Plots"));
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, new Dimension(2, 2)));
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, one));
        assertEquals(Desktop.MAXIMIZED, fDesktop.getDocumentArrangement(GROUP));
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, one));
        assertEquals(Desktop.MAXIMIZED, fDesktop.getDocumentArrangement(GROUP));
        // Once the group is maximized, no tiled pane remains in the container.
        assertNull(pane(DTTiledPane.class));
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, new Dimension(2, 2)));
        // Going from maximized back to 2 x 2 removes the maximized pane.
        assertEquals(4, pane(DTTiledPane.class).getTileCount());
        assertNull(pane(DTMaximizedPane.class));
    }

    @Test
    public void floatingDocumentsAreCascadedAgainAndKeepTheirMinimizedPlaces() throws Exception {
        open("ArrangeFloat");
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.FLOATING, null));
        // Component 0 of the floating pane is moved away from its cascaded place; cascading again
        // should return it to that exact place.
        Component moved = pane(DTFloatingPane.class).getComponent(0);
        Point cascaded = moved.getLocation();
        DeskTestSupport.onEdt(() -> moved.setLocation(300, 200));
        DeskTestSupport.onEdt(() -> fDesktop.cascadeDockedDocuments(GROUP));
        assertEquals(cascaded, moved.getLocation());
        // The documents are minimized while floating, then tiled and floated again; all four
        // should still be minimized.
        DeskTestSupport.onEdt(() -> fDesktop.minimizedDockedDocuments(GROUP));
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.TILED, new Dimension(2, 1)));
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement(GROUP, Desktop.FLOATING, null));
        for (int i = 0; i < 4; i++) {
            assertTrue(fDesktop.isClientMinimized("Doc" + i));
        }
    }

    /** Move and Resize with keys follow the document from the maximized pane to the floating one. */
    @Test
    public void floatedDocumentsCanBeMovedAndResized() throws Exception {
        open("ArrangeFloatKeys");
        DTClient doc = fDesktop.getDTClient("Doc0", GROUP);
        // In the arrangement that open leaves, Doc0's Move and Resize actions are disabled;
        // floating enables both.
        assertFalse(doc.getMoveAction().isEnabled() || doc.getResizeAction().isEnabled());
        DeskTestSupport.onEdt(() -> fContainer.getFloatAction().actionPerformed(null));
        assertTrue(doc.getMoveAction().isEnabled());
        assertTrue(doc.getResizeAction().isEnabled());
    }

    @Test
    public void sizesAndSpansNeedATiledPaneAndTheBarOneOfItsPositions() throws Exception {
        open("ArrangeRefused");
        DeskTestSupport.onEdt(() -> {
            try {
                // Column widths before any tiling are refused with an IllegalStateException whose
                // message names "not TILED"; spans are refused the same way.
                fDesktop.setDocumentColumnWidths(GROUP, new float[] {1, 1});
                fail("widths while never tiled");
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage().contains("not TILED"));
            }
            try {
                fDesktop.setDocumentRowSpan(GROUP, 0, 0, 2);
                fail("span while never tiled");
            } catch (IllegalStateException expected) {
            }
            try {
                // CENTER is not a bar position and is refused with an IllegalArgumentException.
                fDesktop.setDocumentBarPosition(GROUP, SwingConstants.CENTER);
                fail("bar in the centre");
            } catch (IllegalArgumentException expected) {
            }
        });
        // The refused calls changed nothing: the bar stays at SOUTH and the South action stays
        // selected.
        assertEquals(SwingConstants.SOUTH, fDesktop.getDocumentBarPosition(GROUP));
        assertTrue(((MJAbstractAction) fContainer.getBarToSouthAction()).isSelected());
        // A name that matches no group makes the group, with the arrangement asked for.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement("Plots", Desktop.TILED, new Dimension(3, 1)));
        assertEquals(new Dimension(3, 1), fDesktop.getDocumentTiledDimension("Plots"));
    }

    @Test
    public void underPerFrameTheNullGroupIsTheSharedArea() throws Exception {
        // Built without open, so fContainer stays null here.
        fDesktop = DeskTestSupport.create("ArrangeShared");
        String shared = null;
        // Per-frame containment is set before any document is added; the documents are then added
        // with a null group.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentContainment(Desktop.PER_FRAME));
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(DeskTestSupport.document("a", null), "A");
            fDesktop.addClient(DeskTestSupport.document("b", null), "B");
        });
        DeskTestSupport.onEdt(() -> {
            // The same null group name sets the bar position and the arrangement, and both are
            // read back through it.
            fDesktop.setDocumentBarPosition(shared, SwingConstants.WEST);
            fDesktop.setDocumentArrangement(shared, Desktop.TILED, new Dimension(2, 1));
        });
        assertEquals(SwingConstants.WEST, fDesktop.getDocumentBarPosition(shared));
        assertEquals(Desktop.TILED, fDesktop.getDocumentArrangement(shared));
        assertEquals(new Dimension(2, 1), fDesktop.getDocumentTiledDimension(shared));
    }
}
