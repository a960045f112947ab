/*
 * Exercises a Desktop's docking, undocking, client locations and minimize and maximize through its
 * public calls, running each change on the event dispatch thread via onEdt and then checking
 * frames, bounds and states. Each test builds its own desktop in fDesktop, and tearDown closes it
 * and disposes the windows left behind. Helpers create a desktop with docked min/max forced on,
 * add text-area tools or floating documents, and read a client's internal-frame bounds. Other
 * helpers find title-bar buttons across showing frames by component name or by their action's
 * component name, so that tests can click them as a user would.
 */
package com.mathworks.mwswing.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.mathworks.mwswing.ExtendedAction;
import com.mathworks.mwswing.SwingTestSupport;

/** Docking, undocking, client locations, and minimizing and maximizing. */
public class DesktopDockingTest {

    /**
     * The desktop under test; each test assigns it and tearDown closes it, so a test that replaces
     * it with a second desktop must close the first one itself.
     */
    private Desktop fDesktop;

    @After
    public void tearDown() throws Exception {
        // Guards against a test that failed before it assigned a desktop.
        if (fDesktop != null) {
            // Closes the desktop before the windows are disposed, so its undocked frames go with
            // it and the next test starts without them.
            fDesktop.close(false);
        }
        // Disposes whatever windows remain, such as frames left open by a failed assertion.
        SwingTestSupport.disposeWindows();
    }

    /** A desktop whose docked clients can be minimized to its edges and maximized over its center. */
    private static Desktop createMinMax(String name) throws Exception {
        // A one-element array lets the lambda run on the event thread and hand the new desktop
        // back, since a local captured by a lambda must be effectively final.
        Desktop[] desktop = new Desktop[1];
        // The anonymous subclass forces isDockedMinMaxEnabled to true; desktops from
        // DeskTestSupport.create keep the default, which edgesAndTitleButtonsNeedDockedMinMax
        // shows has no edges and no minimize or maximize buttons.
        DeskTestSupport.onEdt(() -> desktop[0] = new Desktop(name, true) {
            public boolean isDockedMinMaxEnabled() {
                return true;
            }
        });
        return desktop[0];
    }

    private JComponent addTool(String name) throws Exception {
        // The same string serves as the text, the title and the stem of the button names that
        // tests search for, such as "MinimizeTool" for "Tool".
        JComponent tool = new JTextArea(name);
        DeskTestSupport.onEdt(() -> fDesktop.addClient(tool, name));
        return tool;
    }

    /** Two documents of "Editors", cascaded in its FLOATING area. */
    private JComponent[] addFloatingDocuments() throws Exception {
        JComponent[] docs = {DeskTestSupport.document("one", "Editors"), DeskTestSupport.document("two", "Editors")};
        // Both documents are added before the arrangement is switched, so the FLOATING arrangement
        // cascades the two of them together.
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(docs[0], "One");
            fDesktop.addClient(docs[1], "Two");
            // A null size is passed with FLOATING, while TILED in other tests takes a grid
            // Dimension.
            fDesktop.setDocumentArrangement("Editors", Desktop.FLOATING, null);
        });
        return docs;
    }

    private static Rectangle boundsInPane(Component c) throws Exception {
        Rectangle[] bounds = new Rectangle[1];
        // The bounds are those of the enclosing DTInternalFrame relative to its parent pane;
        // getAncestorOfClass returns null when c has no such ancestor, so c must sit inside one.
        SwingTestSupport.onEdt(() -> bounds[0] = SwingUtilities.getAncestorOfClass(DTInternalFrame.class, c).getBounds());
        return bounds[0];
    }

    @Test
    public void dockUndockAndDockBackClientAndGroup() throws Exception {
        fDesktop = DeskTestSupport.create("DockUndock");
        JComponent tool = addTool("Tool");
        JComponent doc = DeskTestSupport.document("text", "Editors");
        // Collects the event type of every docking or undocking event fired for the tool, in the
        // order they arrive.
        List<Integer> events = new ArrayList<Integer>();
        // The instance initializer sets the title to "Editors" so that this provider becomes the
        // group the documents of "Editors" join.
        DTGroupBase editors = new DTGroupBase() {{ setTitle("Editors"); }};
        List<Object> sources = new ArrayList<Object>();
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClientListener(tool, new DTClientAdapter() {
                public void clientDocking(DTClientEvent e) { events.add(e.getType()); }
                public void clientUndocking(DTClientEvent e) { events.add(e.getType()); }
            });
            // The group is registered before the listener is added, and addClient and showGroup
            // follow, so the group and its Undock button exist when the test clicks it.
            fDesktop.addGroup(editors);
            fDesktop.addGroupListener("Editors", new DTGroupAdapter() {
                public void groupDocking(DTGroupEvent e) { sources.add(e.getSource()); }
                public void groupUndocking(DTGroupEvent e) { sources.add(e.getSource()); }
            });
            fDesktop.addClient(doc, "Doc");
            fDesktop.showGroup("Editors", true);
        });
        DTFrame main = fDesktop.getMainFrame();

        // Undocking moves the tool into a frame of its own, which must be a different frame from
        // the main frame and must be visible.
        DeskTestSupport.onEdt(() -> fDesktop.setClientDocked(tool, false));
        assertFalse(fDesktop.isClientDocked(tool));
        DTFrame own = fDesktop.getContainingFrame(tool);
        assertNotSame(main, own);
        assertTrue(own.isVisible());
        DeskTestSupport.onEdt(() -> fDesktop.setClientDocked(tool, true));
        // The second dock call targets a tool that is already docked; the two-entry event list
        // asserted below shows that it fires nothing.
        DeskTestSupport.onEdt(() -> fDesktop.setClientDocked(tool, true));
        assertTrue(fDesktop.isClientDocked(tool));
        assertSame(main, fDesktop.getContainingFrame(tool));
        // The tool's own frame is disposed once the tool docks back, so it is no longer
        // displayable.
        assertFalse(own.isDisplayable());
        assertEquals("undocking, then one docking", List.of(6, 4), events);

        // The group's title-bar button is found by the component name built from the action and
        // the group title, and clicked on the event thread.
        click("UndockEditors");
        assertFalse(fDesktop.isGroupDocked("Editors"));
        DTFrame groupFrame = fDesktop.getFrameContainingGroup("Editors");
        assertNotSame(main, groupFrame);
        assertTrue(groupFrame.isVisible());
        // The document travels with its group into the group's new frame.
        assertSame(groupFrame, fDesktop.getContainingFrame(doc));
        click("DockEditors");
        assertTrue(fDesktop.isGroupDocked("Editors"));
        assertSame(main, fDesktop.getFrameContainingGroup("Editors"));
        assertSame(main, fDesktop.getContainingFrame(doc));
        assertFalse(groupFrame.isDisplayable());
        // One undocking event and one docking event each carry the provider object itself as their
        // source.
        assertEquals("the group's provider is the source", List.of(editors, editors), sources);
    }

    @Test
    public void undockedToolIsDockedFromItsOwnWindowsMenu() throws Exception {
        fDesktop = DeskTestSupport.create("DockFromOwnMenu");
        JComponent tool = addTool("Tree");
        DeskTestSupport.onEdt(() -> fDesktop.setClientDocked(tool, false));
        JMenuItem[] dock = new JMenuItem[1];
        SwingTestSupport.onEdt(() -> {
            // Menu 0 of the undocked tool's own frame is taken to be its Desktop menu, which holds
            // a "Dock Tree" item named after the tool's title.
            JMenu desktopMenu = fDesktop.getContainingFrame(tool).getJMenuBar().getMenu(0);
            for (int i = 0; i < desktopMenu.getItemCount(); i++) {
                JMenuItem item = desktopMenu.getItem(i);
                // JMenu.getItem returns null for entries that are not menu items, such as
                // separators, so those entries are skipped.
                if (item != null && "Dock Tree".equals(item.getText())) {
                    dock[0] = item;
                }
            }
        });
        assertNotNull("Dock Tree in the Desktop menu", dock[0]);
        // The item is clicked on the event thread, as a user selection would be.
        DeskTestSupport.onEdt(dock[0]::doClick);
        assertTrue(fDesktop.isClientDocked(tool));
    }

    @Test
    public void emptyAreaKeyListenerOutlivesARebuiltDocumentContainer() throws Exception {
        fDesktop = DeskTestSupport.create("EmptyKeys");
        JComponent doc = DeskTestSupport.document("text", "Editors");
        KeyListener listener = new KeyAdapter() { };
        DeskTestSupport.onEdt(() -> {
            // PER_FRAME containment is set before the document is added, so the group's documents
            // get a container of their own.
            fDesktop.setDocumentContainment(Desktop.PER_FRAME);
            fDesktop.addClient(doc, "Doc");
        });
        DeskTestSupport.onEdt(() -> fDesktop.setGroupDocked("Editors", false));
        // The listener is attached while the group is undocked; addGroup with the existing name is
        // used here to reach the group object.
        DeskTestSupport.onEdt(() -> fDesktop.addGroup("Editors").addEmptyKeyListener(listener));
        // Docking and then undocking again rebuilds the document container, which must carry the
        // listener across.
        DeskTestSupport.onEdt(() -> fDesktop.setGroupDocked("Editors", true));
        DeskTestSupport.onEdt(() -> fDesktop.setGroupDocked("Editors", false));
        Container documents = fDesktop.addGroup("Editors").getDocumentContainer();
        // A count of exactly 1 shows that the listener was neither dropped nor attached twice
        // during the rebuild.
        assertEquals(1, count(documents, listener));
    }

    /** How many times the container and the components in it hold the key listener. */
    private static int count(Component c, KeyListener listener) {
        // Counts identical entries of the listener on this component, then adds the count from
        // each child recursively; for example, one entry on the container and one on a child gives
        // 2.
        int n = Collections.frequency(Arrays.asList(c.getKeyListeners()), listener);
        // A component that is not a container iterates an empty array, which ends the recursion.
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            n += count(child, listener);
        }
        return n;
    }

    @Test
    public void setClientLocationTakesEachKindOfLocation() throws Exception {
        // This test needs docked min/max, because a location at an edge is only treated as
        // minimized when min/max is enabled.
        fDesktop = createMinMax("LocationKinds");
        JComponent tool = addTool("Tool");
        // A path location such as "E" keeps the tool docked in the nested layout, and getPath
        // reports the same path back.
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(tool, DTLocation.create("E")));
        assertEquals("E", fDesktop.getClientLocation(tool).getPath());

        // An external location with a size undocks the tool into a frame with exactly those
        // bounds.
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(tool, DTLocation.createExternal(50, 60, 320, 240)));
        assertFalse(fDesktop.isClientDocked(tool));
        assertEquals(new Rectangle(50, 60, 320, 240), fDesktop.getContainingFrame(tool).getBounds());
        // the X server reports the first placement late, and would undo a move made before it
        Toolkit.getDefaultToolkit().sync();
        Thread.sleep(300);
        DeskTestSupport.settle();
        // The tool is already undocked, so this call only moves and resizes its existing frame.
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(tool, DTLocation.createExternal(70, 80, 330, 250)));
        assertEquals(new Rectangle(70, 80, 330, 250), fDesktop.getContainingFrame(tool).getBounds());

        // An edge location docks the tool again and minimizes it to the WEST edge.
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(tool, DTLocation.createAtEdge(SwingConstants.WEST)));
        assertTrue(fDesktop.isClientDocked(tool));
        assertTrue(fDesktop.isClientMinimized(tool));
        assertEquals(SwingConstants.WEST, fDesktop.getClientLocation(tool).getEdge());

        JComponent one = DeskTestSupport.document("one", "Editors");
        JComponent two = DeskTestSupport.document("two", "Editors");
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(one, "One");
            fDesktop.addClient(two, "Two");
            fDesktop.showGroup("Editors", true);
            // A 2 by 1 grid gives two tiles; documents start in tile 0, and create(1) then moves
            // "one" into tile 1.
            fDesktop.setDocumentArrangement("Editors", Desktop.TILED, new Dimension(2, 1));
        });
        assertEquals(0, fDesktop.getClientLocation(one).getTile());
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(one, DTLocation.create(1)));
        assertEquals(1, fDesktop.getClientLocation(one).getTile());

        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement("Editors", Desktop.FLOATING, null));
        // In the FLOATING arrangement, an internal location places the document's frame inside the
        // group's document container at the given bounds.
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(one, DTLocation.createInternal(10, 20, 300, 200, 0)));
        assertTrue(fDesktop.getClientLocation(one).isInDocumentContainer());
        assertEquals(new Rectangle(10, 20, 300, 200), boundsInPane(one));
    }

    @Test
    public void positionOnlyLocationsPlaceTheFrameThere() throws Exception {
        fDesktop = DeskTestSupport.create("PositionOnly");
        JComponent byPixels = addTool("ByPixels");
        JComponent byFraction = addTool("ByFraction");
        // The maximum window bounds leave out screen areas such as task bars, and the fractional
        // locations are measured within them.
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        DeskTestSupport.onEdt(() -> {
            // The int overload is read as pixels and the float overload as fractions of the
            // screen.
            fDesktop.setClientLocation(byPixels, DTLocation.createExternal(100, 200));
            fDesktop.setClientLocation(byFraction, DTLocation.createExternal(0.25f, 0.5f));
        });
        assertEquals(new Point(100, 200), fDesktop.getContainingFrame(byPixels).getLocation());
        // With window bounds of (0, 0, 1920, 1040), the fractions 0.25 and 0.5 place the frame at
        // (480, 520), since each product is truncated to an int and added to the origin.
        assertEquals(new Point(screen.x + (int) (0.25f * screen.width), screen.y + (int) (0.5f * screen.height)),
                fDesktop.getContainingFrame(byFraction).getLocation());

        JComponent[] docs = addFloatingDocuments();
        DeskTestSupport.onEdt(() -> {
            fDesktop.setClientLocation(docs[0], DTLocation.createInternal(30, 40));
            fDesktop.setClientLocation(docs[1], DTLocation.createInternal(0.5f, 0.25f));
        });
        // The fractions of an internal location are measured against the size of the floating pane
        // that holds the documents.
        Dimension pane = SwingUtilities.getAncestorOfClass(DTFloatingPane.class, docs[1]).getSize();
        assertEquals(new Point(30, 40), boundsInPane(docs[0]).getLocation());
        // For an 800 by 600 pane, 0.5 and 0.25 give (400, 150).
        assertEquals(new Point(pane.width / 2, pane.height / 4), boundsInPane(docs[1]).getLocation());
    }

    @Test
    public void zeroFractionsPlaceTheFrameAtTheOrigin() throws Exception {
        fDesktop = DeskTestSupport.create("ZeroFraction");
        JComponent tool = addTool("Tool");
        JComponent[] docs = addFloatingDocuments();
        DeskTestSupport.onEdt(() -> {
            // Zero fractions for x and y place the frame at the origin of the window bounds rather
            // than at a default position.
            fDesktop.setClientLocation(tool, DTLocation.createExternal(0f, 0f, 0.5f, 0.5f));
            fDesktop.setClientLocation(docs[1], DTLocation.createInternal(0f, 0f, 0.5f, 0.5f));
        });
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        assertEquals(screen.getLocation(), fDesktop.getContainingFrame(tool).getLocation());
        // The second document would otherwise be cascaded below the first, so (0, 0) shows that
        // the explicit zero position was honoured.
        assertEquals("not cascaded below the first", new Point(0, 0), boundsInPane(docs[1]).getLocation());
    }

    @Test
    public void hiddenClientKeepsTheLocationForItsNextShow() throws Exception {
        fDesktop = DeskTestSupport.create("HiddenLocation");
        JComponent tool = addTool("Tool");
        JComponent other = addTool("Other");
        DeskTestSupport.onEdt(() -> {
            // Both tools are hidden first, so the location change and the undocking below are
            // applied while neither tool is showing.
            fDesktop.hideClient(tool);
            fDesktop.hideClient(other);
        });
        DeskTestSupport.onEdt(() -> {
            fDesktop.setClientLocation(tool, DTLocation.createExternal(40, 50, 300, 200));
            fDesktop.setClientDocked(other, false);
        });
        // Neither call showed its client, but the undocked state has already been recorded.
        assertFalse(fDesktop.isClientShowing(tool));
        assertFalse(fDesktop.isClientShowing(other));
        assertFalse(fDesktop.isClientDocked(other));

        DeskTestSupport.onEdt(() -> {
            fDesktop.showClient(tool, null, false);
            fDesktop.showClient(other, null, false);
        });
        // On the next show, each tool uses what was recorded while it was hidden.
        assertEquals(new Rectangle(40, 50, 300, 200), fDesktop.getContainingFrame(tool).getBounds());
        assertNotSame(fDesktop.getMainFrame(), fDesktop.getContainingFrame(other));
        assertTrue(fDesktop.getContainingFrame(other).isVisible());
    }

    /**
     * Tools split around a tool after it was placed: it comes back to its place, not into a tab, and
     * the splits that stand keep their proportions, a divider moved by hand too.
     */
    @Test
    public void toolComesBackWhereItWasAfterOthersSplitAroundIt() throws Exception {
        fDesktop = createMinMax("NestedPlaceKept");
        JComponent tree = addTool("Tree");
        JComponent east = new JTextArea("east");
        // A size in rows and columns gives this text area a preferred size, unlike the text-only
        // constructor.
        JComponent south = new JTextArea(12, 20);
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(east, "East", true, DTLocation.create("E"), false);
            fDesktop.addClient(south, "South", true, DTLocation.create("S"), false);
        });
        // These are the bounds before any change, and every later step must restore them.
        List<Rectangle> placed = Arrays.asList(boundsInPane(tree), boundsInPane(east), boundsInPane(south));
        DeskTestSupport.onEdt(() -> fDesktop.setClientMaximized(tree, true));
        DeskTestSupport.onEdt(() -> fDesktop.setClientMaximized(tree, false));
        assertEquals(placed, Arrays.asList(boundsInPane(tree), boundsInPane(east), boundsInPane(south)));
        DeskTestSupport.onEdt(() -> fDesktop.hideClient(east));
        DeskTestSupport.onEdt(() -> fDesktop.showClient(east, null, false));
        assertEquals(placed, Arrays.asList(boundsInPane(tree), boundsInPane(east), boundsInPane(south)));
        DeskTestSupport.onEdt(() -> fDesktop.hideClient(tree));
        DeskTestSupport.onEdt(() -> fDesktop.showClient(tree, null, false));
        // After the tree itself is hidden and shown, only the tree's own bounds are compared.
        assertEquals(placed.get(0), boundsInPane(tree));

        // The nearest JSplitPane above the internal frame of "south" is the split whose divider is
        // moved below.
        JSplitPane outer = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class,
            SwingUtilities.getAncestorOfClass(DTInternalFrame.class, south));
        // The divider is moved by 60 pixels on the event thread, as a drag would move it.
        DeskTestSupport.onEdt(() -> outer.setDividerLocation(outer.getDividerLocation() + 60));
        int moved = outer.getDividerLocation();
        DeskTestSupport.onEdt(() -> fDesktop.setClientMaximized(tree, true));
        DeskTestSupport.onEdt(() -> fDesktop.setClientMaximized(tree, false));
        // A maximize and restore must keep the divider where it was moved, within 2 pixels.
        assertEquals("a divider moved by hand stays", moved, outer.getDividerLocation(), 2);
    }

    @Test
    public void undockableClientShownAgainReturnsToItsLastPlace() throws Exception {
        fDesktop = DeskTestSupport.create("UndockableAgain");
        JComponent tool = new JTextArea("tool");
        // The DOCKABLE client property is set to false before the client is added, so the tool
        // lives in an external frame.
        tool.putClientProperty(DTClientProperty.DOCKABLE, Boolean.FALSE);
        DeskTestSupport.onEdt(() -> fDesktop.addClient(tool, "Tool", true, DTLocation.createExternal(100, 120, 300, 200), false));
        assertEquals(new Rectangle(100, 120, 300, 200), fDesktop.getContainingFrame(tool).getBounds());
        DeskTestSupport.onEdt(() -> fDesktop.hideClient(tool));
        DeskTestSupport.onEdt(() -> fDesktop.showClient(tool, null, false));
        // After the hide and show, the tool's frame comes back with the bounds it was added with.
        assertEquals(new Rectangle(100, 120, 300, 200), fDesktop.getContainingFrame(tool).getBounds());
    }

    @Test
    public void clientsShownByNameWithOneLocationEachKeepTheirOwn() throws Exception {
        fDesktop = DeskTestSupport.create("SharedLocation");
        JComponent a = new JTextArea("A");
        JComponent b = new JTextArea("B");
        // One location object is shared by both clients, which must not end up sharing the frame
        // it describes.
        DTLocation location = DTLocation.createExternal(40, 50, 300, 200);
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(a, "Tool A", false, null, false);
            fDesktop.addClient(b, "Tool B", false, null, false);
            fDesktop.showClient("Tool A", null, location, false);
            fDesktop.showClient("Tool B", null, location, false);
        });
        // Each client gets its own frame even though the location is the same object.
        assertNotSame(fDesktop.getContainingFrame(a), fDesktop.getContainingFrame(b));
        DeskTestSupport.onEdt(() -> fDesktop.hideClient(b));
        // Hiding B must leave A both registered as showing and actually on screen.
        assertTrue(fDesktop.isClientShowing(a) && a.isShowing());
    }

    @Test
    public void edgesAndTitleButtonsNeedDockedMinMax() throws Exception {
        fDesktop = DeskTestSupport.create("NoMinMax");
        JComponent tool = addTool("Tool");
        // Without docked min/max, an edge location becomes an ordinary nested location, and the
        // tool is not minimized.
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(tool, DTLocation.createAtEdge(SwingConstants.WEST)));
        assertTrue(fDesktop.getClientLocation(tool) instanceof DTNestedLocation);
        assertFalse(fDesktop.isClientMinimized(tool));
        // The Minimize button is absent, while the Undock button is still present.
        assertNull(button("MinimizeTool"));
        assertNotNull(button("UndockTool"));
        // The first desktop is closed here because fDesktop is about to be replaced, and tearDown
        // only closes the second one.
        fDesktop.close(false);

        fDesktop = createMinMax("WithMinMax");
        addTool("Tool");
        addTool("Other");
        assertNotNull(button("MinimizeTool"));
        assertNotNull(button("MaximizeTool"));
    }

    /** Without docked min/max there is no edge to minimize to: no tool is stacked or hidden. */
    @Test
    public void minimizeWithoutDockedMinMaxLeavesTheToolsShowing() throws Exception {
        fDesktop = DeskTestSupport.create("MinimizeNoMinMax");
        JComponent other = new JTextArea("Other");
        // "Other" is placed at "E", "Lone" at the default place, and a third tool at "S", so that
        // the nested layout has several splits.
        DeskTestSupport.onEdt(() -> fDesktop.addClient(other, "Other", true, DTLocation.create("E"), false));
        JComponent lone = addTool("Lone");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(new JTextArea("south"), "South", true, DTLocation.create("S"), false));
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized("Lone", true));
        assertTrue(other.isShowing() && lone.isShowing());
        // The minimized tool was not gathered into a tabbed pane.
        assertNull(SwingUtilities.getAncestorOfClass(DTTabbedPane.class, lone));
    }

    /** The showing button named so, or whose action has that component name; null if none. */
    private static AbstractButton button(String name) throws Exception {
        AbstractButton[] found = new AbstractButton[1];
        SwingTestSupport.onEdt(() -> {
            // Frame.getFrames also returns frames that are hidden or disposed, so only showing
            // frames are searched.
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing()) {
                    // Each match overwrites found[0], so when names repeat the last match found
                    // wins.
                    find(f, name, found);
                }
            }
        });
        return found[0];
    }

    private static void find(Component c, String name, AbstractButton[] found) {
        if (c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton) c;
            // && binds tighter than ||, so a button matches by its own name, or by its action's
            // COMPONENT_NAME when it has an action.
            if (name.equals(b.getName()) || b.getAction() != null
                    && name.equals(b.getAction().getValue(ExtendedAction.COMPONENT_NAME))) {
                found[0] = b;
            }
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                find(child, name, found);
            }
        }
    }

    private static void click(String name) throws Exception {
        AbstractButton b = button(name);
        // The assertion message is the button name, so a failure says which button was missing.
        assertNotNull(name, b);
        DeskTestSupport.onEdt(b::doClick);
    }

    @Test
    public void minimizeAndMaximizeSingletonAndDocument() throws Exception {
        fDesktop = createMinMax("MinMaxSingletonAndDocument");
        JComponent tool = addTool("Tool");
        addTool("Other");
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(tool, true));
        assertTrue(fDesktop.isClientMinimized(tool));
        // While the tool is minimized, its title bar offers an "Unfurl" button.
        assertNotNull(button("UnfurlTool"));
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(tool, false));
        assertFalse(fDesktop.isClientMinimized(tool));
        // Unminimizing puts the tool back into the nested layout rather than at an edge.
        assertTrue(fDesktop.getClientLocation(tool) instanceof DTNestedLocation);
        DeskTestSupport.onEdt(() -> fDesktop.setClientMaximized(tool, true));
        assertTrue(fDesktop.isClientMaximized(tool));
        // The Restore title button takes the place of Maximize while the tool is maximized, and
        // clicking it restores the tool.
        click("RestoreTool");
        assertFalse(fDesktop.isClientMaximized(tool));
        assertTrue(fDesktop.getClientLocation(tool) instanceof DTNestedLocation);

        // a document floating in its group's container
        JComponent doc = DeskTestSupport.document("text", "Editors");
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(doc, "Doc");
            fDesktop.showGroup("Editors", true);
            fDesktop.setDocumentArrangement("Editors", Desktop.FLOATING, null);
            fDesktop.setClientLocation(doc, DTLocation.createInternal(10, 20, 300, 200, 0));
        });
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(doc, DTLocation.createMaximized(false)));
        assertTrue(fDesktop.isClientMaximized(doc));
        // A width above the floating width of 300 shows that the document was stretched over the
        // pane.
        assertTrue(boundsInPane(doc).width > 300);
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(doc, DTLocation.createMinimized(false)));
        assertTrue(fDesktop.isClientMinimized(doc));
        // Minimizing does not discard the floating bounds set before the document was maximized.
        assertEquals("the floating bounds are kept", new Rectangle(10, 20, 300, 200), fDesktop.getClientLocation(doc).getFrameBounds());

        // an undocked document: its own frame is iconified, restored and maximized
        DeskTestSupport.onEdt(() -> fDesktop.setClientDocked(doc, false));
        Frame frame = fDesktop.getContainingFrame(doc);
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(doc, true));
        // For an undocked document, minimizing and restoring act on its own frame's extended
        // state.
        assertEquals(Frame.ICONIFIED, frame.getExtendedState());
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(doc, false));
        assertEquals(Frame.NORMAL, frame.getExtendedState());
        // Maximizing is checked only where the toolkit supports MAXIMIZED_BOTH.
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
            DeskTestSupport.onEdt(() -> fDesktop.setClientMaximized(doc, true));
            assertEquals(Frame.MAXIMIZED_BOTH, frame.getExtendedState());
        }
    }

    /** The undocked frames keep their state themselves: with no window manager, Xvfb cannot maximize. */
    @Test
    public void minimizeAndRestoreOfUndockedWindowsKeepTheMaximizedBits() throws Exception {
        // The desktop is built on the event thread, with min/max enabled and its undocked frames
        // replaced.
        DeskTestSupport.onEdt(() -> fDesktop = new Desktop("IconifyBit", true) {
            public boolean isDockedMinMaxEnabled() {
                return true;
            }

            protected DTSingleClientFrame createUndockedFrame(DTClient client) {
                return new DTSingleClientFrame(this, client.getTitle()) {
                    // The frame keeps its extended state in a field and never passes it to the
                    // window system, so the state bits can be checked even where maximizing is not
                    // possible.
                    private int fState;
                    public int getExtendedState() { return fState; }
                    public void setExtendedState(int state) { fState = state; }
                };
            }
        });
        JComponent tool = addTool("Tool");
        JComponent doc = DeskTestSupport.document("text", "Editors");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(doc, "Doc"));
        DeskTestSupport.onEdt(() -> {
            fDesktop.setClientDocked(tool, false);
            fDesktop.setClientDocked(doc, false);
        });
        for (JComponent c : new JComponent[] {tool, doc}) {
            Frame frame = fDesktop.getContainingFrame(c);
            // Both bits are set directly: MAXIMIZED_BOTH (6) together with ICONIFIED (1) gives 7.
            DeskTestSupport.onEdt(() -> frame.setExtendedState(Frame.MAXIMIZED_BOTH | Frame.ICONIFIED));
            // Unminimizing must clear only the ICONIFIED bit, taking 7 to 6.
            DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(c, false));
            assertEquals(Frame.MAXIMIZED_BOTH, frame.getExtendedState());
            // Minimizing must add ICONIFIED back without dropping the maximized bits, taking 6 to
            // 7.
            DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(c, true));
            assertEquals(Frame.MAXIMIZED_BOTH | Frame.ICONIFIED, frame.getExtendedState());
        }
    }

    @Test
    public void minimizeEdgeFollowsTheNestedDirection() throws Exception {
        fDesktop = createMinMax("MinimizeEdges");
        JComponent tool = addTool("Tool");
        addTool("Other");
        // The tool is nested at "S" so that the default minimize edge can be read from that
        // direction.
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(tool, DTLocation.create("S")));
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(tool, true));
        assertEquals(SwingConstants.SOUTH, fDesktop.getClientLocation(tool).getEdge());
        // An explicit edge overrides the edge taken from the nested direction.
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(tool, true, SwingConstants.EAST));
        assertEquals(SwingConstants.EAST, fDesktop.getClientLocation(tool).getEdge());
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(tool, false));
        // Restoring returns the tool to the nested path it had before the first minimize.
        assertEquals("back to the last nested place", "S", fDesktop.getClientLocation(tool).getPath());
    }

    @Test
    public void minimizingHiddenClients() throws Exception {
        fDesktop = createMinMax("MinimizeHidden");
        JComponent tool = addTool("Tool");
        addTool("Other");
        JComponent doc = DeskTestSupport.document("text", "Editors");
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(doc, "Doc");
            fDesktop.hideClient(tool);
            fDesktop.hideClient(doc);
        });
        // Minimizing a hidden tool records it as minimized without showing it.
        DeskTestSupport.onEdt(() -> fDesktop.setClientMinimized(tool, true));
        assertFalse(fDesktop.isClientShowing(tool));
        assertTrue(fDesktop.isClientMinimized(tool));
        DeskTestSupport.onEdt(() -> fDesktop.showClient(tool, null, false));
        // Showing the tool afterwards puts it at the WEST edge.
        assertEquals(SwingConstants.WEST, fDesktop.getClientLocation(tool).getEdge());

        // a document that is not showing has no frame to change
        assertNull(fDesktop.getClientLocation(doc));
        DeskTestSupport.onEdt(() -> {
            fDesktop.setClientMinimized(doc, true);
            fDesktop.setClientMaximized(doc, true);
        });
        assertFalse(fDesktop.isClientShowing(doc));

        // a removed or unknown client is neither minimized nor maximized
        DeskTestSupport.onEdt(() -> fDesktop.removeClient(tool));
        // After removal, a known component reports not minimized, and a title nobody uses reports
        // not maximized.
        assertFalse(fDesktop.isClientMinimized(tool));
        assertFalse(fDesktop.isClientMaximized("Nobody"));
    }
}
