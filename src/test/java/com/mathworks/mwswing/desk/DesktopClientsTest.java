/*
 * Checks the desktop's client bookkeeping on a real main frame: adding, finding, showing, hiding,
 * selecting and removing clients by title, name and group. It also checks the order of Window menu
 * entries and where documents and group singletons are placed. Each step runs through
 * DeskTestSupport.onEdt, so any work a call defers on the event queue has run before the next
 * step's checks. The recorder helper turns a listener interface into a proxy that logs client and
 * group callbacks by name, which lets tests compare the order of events.
 */
package com.mathworks.mwswing.desk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.mathworks.mwswing.SwingTestSupport;

/** The main frame and its menus; adding, finding, showing and removing clients. */
public class DesktopClientsTest {

    private Desktop fDesktop;

    @After
    public void tearDown() throws Exception {
        // The field is null when a test failed before making its desktop; the windows are disposed
        // either way.
        if (fDesktop != null) {
            DeskTestSupport.onEdt(() -> fDesktop.close(false));
        }
        SwingTestSupport.disposeWindows();
    }

    /** A listener of the given type that records the names of the events it hears. */
    static <T> T recorder(Class<T> type, List<String> events) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Only methods whose names start with client or group are logged, so Object methods
            // and other callbacks leave no entry.
            if (method.getName().startsWith("client") || method.getName().startsWith("group")) {
                events.add(method.getName());
            }
            // Equality by identity and a constant hash let the proxy be compared and hashed like
            // an ordinary listener. Every other method returns null, which is all a void callback
            // needs.
            return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : null;
        }));
    }

    /** A guest tool of the group, remembered when it is removed. */
    private static JComponent guest(String group) {
        JComponent tool = new JTextArea("props");
        tool.putClientProperty(DTClientProperty.GROUP, group);
        // The test below relies on the GUEST flag for the desktop to remember the tool's place
        // after it is removed.
        tool.putClientProperty(DTProperty.GUEST, Boolean.TRUE);
        return tool;
    }

    @Test
    public void desktopOpensMainFrameWithDesktopAndWindowMenus() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsMain");
        DeskTestSupport.onEdt(() -> {
            DTFrame frame = fDesktop.getMainFrame();
            assertTrue(fDesktop.hasMainFrame() && frame.isMainFrame() && frame.isShowing());
            JMenuBar bar = frame.getJMenuBar();
            // The Desktop menu comes first and the Window menu second; later tests take the Window
            // menu at index 1.
            assertEquals("Desktop", bar.getMenu(0).getText());
            assertEquals("Window", bar.getMenu(1).getText());
        });
    }

    @Test
    public void clientsAreAddedFoundShownSelectedAndRemoved() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsLife");
        List<String> clientEvents = new ArrayList<>();
        List<String> groupEvents = new ArrayList<>();
        JTree tree = new JTree();
        tree.setName("tree");
        JComponent doc1 = DeskTestSupport.document("one", "Editors");
        JComponent doc2 = DeskTestSupport.document("two", "Editors");
        DeskTestSupport.onEdt(() -> {
            // Both listeners are registered before any matching client exists, one by client title
            // and one by group title.
            fDesktop.addClientListener("Tree", recorder(DTClientListener.class, clientEvents));
            fDesktop.addGroupListener("Editors", recorder(DTGroupListener.class, groupEvents));
            fDesktop.addClient(tree, "Tree");
            fDesktop.addClient(doc1, "Doc 1");
            fDesktop.addClient(doc2, "Doc 2");
        });
        DeskTestSupport.onEdt(() -> {
            assertSame(tree, fDesktop.getClient("Tree"));
            // getClientByName matches the component name set above, not the client title.
            assertSame(tree, fDesktop.getClientByName("tree"));
            assertSame(doc1, fDesktop.getClient("Doc 1", "Editors"));
            // A title asked for in the wrong group finds nothing.
            assertNull(fDesktop.getClient("Doc 1", "Other"));
            // Group members come back in the order they were added.
            assertArrayEquals(new Object[] {doc1, doc2}, fDesktop.getGroupMembers("Editors"));
            assertEquals("Editors", fDesktop.getGroup(doc2));
            // The tree has no document property, so it is a singleton; the documents carry
            // MULTIPLE_INSTANCES.
            assertTrue(fDesktop.isSingleton("Tree") && fDesktop.isDocument("Doc 2"));
            assertTrue(fDesktop.isClientShowing(tree) && tree.isShowing() && doc2.isShowing());
            // Hiding, showing and selecting each get their own pass, so their deferred work is
            // done before the checks.
            fDesktop.hideClient("Tree");
        });
        DeskTestSupport.onEdt(() -> {
            assertFalse(fDesktop.isClientShowing(tree) || tree.isShowing());
            fDesktop.showClient("Tree");
        });
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected(doc1, true));
        DeskTestSupport.onEdt(() -> {
            assertTrue(tree.isShowing() && fDesktop.isClientSelected(doc1));
            assertSame(doc1, fDesktop.getSelected());
            fDesktop.removeClient(tree);
            // Removal by component and removal by title plus group are both checked below.
            fDesktop.removeClient("Doc 2", "Editors");
        });
        DeskTestSupport.onEdt(() -> {
            assertFalse(fDesktop.hasClient("Tree") || tree.isShowing() || doc2.isShowing());
            assertNull(fDesktop.getClient("Doc 2"));
            assertArrayEquals(new Object[] {doc1}, fDesktop.getGroupMembers("Editors"));
        });

        // a removed guest tool of the group that is still open comes back where it was
        JComponent props = guest("Editors");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(props, "Props"));
        // These external bounds are what the re-added guest's frame must get back.
        DeskTestSupport.onEdt(() -> fDesktop.setClientLocation(props, DTLocation.createExternal(100, 120, 300, 200)));
        DeskTestSupport.onEdt(() -> fDesktop.removeClient(props));
        assertTrue(fDesktop.hadClient("Props", "Editors") && fDesktop.hadClient("Props"));
        // The guest was in a group, so asking with a null group does not find it.
        assertFalse("it named a group", fDesktop.hadClient("Props", null));
        JComponent again = guest("Editors");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(again, "Props"));
        // A new component under the same title and group reopens in the remembered frame bounds,
        // and after that the memory is used up.
        assertEquals(new Rectangle(100, 120, 300, 200), fDesktop.getContainingFrame(again).getBounds());
        assertFalse(fDesktop.hadClient("Props", "Editors"));
        // The tree's first events come in this order: opened, docked, then relocated. The Editors
        // group is docked before it opens and activates.
        assertEquals(Arrays.asList("clientOpened", "clientDocked", "clientRelocated"), clientEvents.subList(0, 3));
        assertTrue(clientEvents.contains("clientActivated") && clientEvents.contains("clientDeactivated"));
        assertEquals(Arrays.asList("groupDocked", "groupOpened", "groupActivating", "groupActivated"), groupEvents.subList(0, 4));
    }

    @Test
    public void pendingListenerIsRemovedByAnEqualTitle() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsListenerTitle");
        List<String> events = new ArrayList<>();
        DTClientListener listener = recorder(DTClientListener.class, events);
        // The title is built at run time, so it is equal to the literal used for removal but is a
        // distinct string.
        int n = 1;
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClientListener("Figure " + n, listener);
            fDesktop.removeClientListener("Figure 1", listener);
            fDesktop.addClient(new JTree(), "Figure 1");
        });
        // The removed listener hears nothing when the matching client is then added.
        assertEquals(List.of(), events);
    }

    @Test
    public void addingRejectsNullAndSecondComponentOfSingletonAndReaddShows() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsRules");
        JTree tree = new JTree();
        DeskTestSupport.onEdt(() -> {
            try {
                fDesktop.addClient(null, "None");
                fail();
            } catch (IllegalArgumentException expected) {
            }
            // With these arguments the tree is registered but not shown, as the next pass checks.
            fDesktop.addClient(tree, "Tree", false, null, false);
        });
        DeskTestSupport.onEdt(() -> {
            assertTrue(fDesktop.hasClient("Tree") && !fDesktop.isClientShowing(tree));
            try {
                // A second, different component under a singleton title is refused, but adding the
                // same tree again shows it.
                fDesktop.addClient(new JTree(), "Tree");
                fail();
            } catch (IllegalStateException expected) {
            }
            fDesktop.addClient(tree, "Tree");
        });
        DeskTestSupport.onEdt(() -> {
            assertTrue(fDesktop.isClientShowing(tree));
            // The re-add leaves one title, not two.
            assertArrayEquals(new String[] {"Tree"}, fDesktop.getClientTitles());
        });
    }

    @Test
    public void documentPlacedHiddenThenShownIsListedAndClosedByCloseAll() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsHiddenShown");
        JComponent doc = DeskTestSupport.document("later", "Editors");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(doc, "Later", false, null, false));
        // The document goes from added-hidden to placed-hidden to shown, each in its own pass.
        DeskTestSupport.onEdt(() -> fDesktop.showClientHidden(doc, null, false));
        DeskTestSupport.onEdt(() -> fDesktop.showClient(doc, null, true));
        JMenu window = fDesktop.getMainFrame().getJMenuBar().getMenu(1);
        // The Window menu is searched after it is selected. It must list the shown document and
        // hold the Close All item.
        DeskTestSupport.onEdt(() -> window.setSelected(true));
        assertTrue(doc.isShowing());
        assertNotNull(DesktopLayoutTest.find(window, "Later"));
        // The label is fetched through getString with the action's key, and the menu item is
        // searched by that same text.
        String closeAll = fDesktop.getString("action.CloseAllDocuments");
        DeskTestSupport.onEdt(((JMenuItem) DesktopLayoutTest.find(window, closeAll))::doClick);
        assertFalse(fDesktop.hasClient("Later"));
    }

    @Test
    public void groupTitleThatNamesNoGroupMatchesNoClient() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsNoGroup");
        JTree tree = new JTree();
        JTree grouped = new JTree();
        grouped.putClientProperty(DTClientProperty.GROUP, "Editors");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(tree, "Files"));
        DeskTestSupport.onEdt(() -> {
            // The only client, which has no group, becomes the selected one. The Editors group has
            // no members and no selection yet.
            assertSame(tree, fDesktop.getSelected());
            assertEquals(0, fDesktop.getGroupMembers("Editors").length);
            assertFalse(fDesktop.hasClient("Files", "Editors"));
            assertNull(fDesktop.getSelectedInGroup("Editors"));
            fDesktop.addClient(grouped, "Files");
        });
        DeskTestSupport.onEdt(() -> {
            assertSame(grouped, fDesktop.getClient("Files", "Editors"));
            // A null group finds the ungrouped client with that title, and the group title finds
            // the grouped one.
            assertSame(tree, fDesktop.getClient("Files", null));
        });
    }

    @Test
    public void ungroupedSingletonGoesBeforeGroupedOnesWithItsOwnIndex() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsOrder");
        JTextArea grouped = new JTextArea();
        grouped.putClientProperty(DTClientProperty.GROUP, "Tools");
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(new JTree(), "A");
            fDesktop.addClient(new JTree(), "B");
            fDesktop.addClient(grouped, "G");
            fDesktop.addClient(new JTree(), "C");
        });
        DeskTestSupport.onEdt(() -> {
            JMenu window = fDesktop.getMainFrame().getJMenuBar().getMenu(1);
            String[] labels = new String[4];
            for (int i = 0; i < 4; i++) {
                // Client entries start at menu index 2, and each label is read together with its
                // accelerator key code.
                JMenuItem item = window.getItem(2 + i);
                labels[i] = item.getText() + " " + item.getAccelerator().getKeyCode();
            }
            // Codes 48 to 51 are the key codes of the digits 0 to 3. C has no group and was added
            // after G, yet it is listed before G and takes index 2.
            assertArrayEquals(new String[] {"0 A 48", "1 B 49", "2 C 50", "3 G 51"}, labels);
        });
    }

    @Test
    public void ungroupedDocumentGoesToSharedAreaUnderPerFrame() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsShared");
        // A null group value leaves the document without a group property.
        JComponent doc = DeskTestSupport.document("loose", null);
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentContainment(Desktop.PER_FRAME));
        DeskTestSupport.onEdt(() -> fDesktop.addClient(doc, "Loose"));
        DeskTestSupport.onEdt(() -> {
            DTMultipleClientFrame main = (DTMultipleClientFrame) fDesktop.getMainFrame();
            assertTrue(fDesktop.isClientShowing(doc) && doc.isShowing());
            // Under PER_FRAME, a document with no group lands in the main frame's shared document
            // container, and no group is created for it.
            assertSame(main.getSharedDocumentContainer(), SwingUtilities.getAncestorOfClass(DTDocumentContainer.class, doc));
            assertNull(fDesktop.getGroup(doc));
            assertEquals(0, fDesktop.getGroupTitles().length);
            fDesktop.removeClient(doc);
        });
        DeskTestSupport.onEdt(() -> assertFalse(fDesktop.hasClient("Loose") || doc.isShowing()));
    }

    @Test
    public void groupWithItsOwnSingletonShowsItAndTheDocumentsDockedAndUndocked() throws Exception {
        fDesktop = DeskTestSupport.create("ClientsGroupSingleton");
        JTree tree = new JTree();
        tree.putClientProperty(DTClientProperty.GROUP, "Editors");
        JComponent doc1 = DeskTestSupport.document("one", "Editors");
        JComponent doc2 = DeskTestSupport.document("two", "Editors");
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(doc1, "Doc 1");
            fDesktop.addClient(tree, "Files");
            fDesktop.addClient(doc2, "Doc 2");
            // showGroup brings up the group frame that holds the singleton tree and both
            // documents.
            fDesktop.showGroup("Editors", true);
        });
        // Each pass sets the docking, selects the tree and then a document (doc1 when docked, doc2
        // when not). It then checks that the documents share one container inside the same
        // selected group frame as the tree.
        for (boolean docked : new boolean[] {true, false, true}) {
            JComponent doc = docked ? doc1 : doc2;
            DeskTestSupport.onEdt(() -> fDesktop.setGroupDocked("Editors", docked));
            DeskTestSupport.onEdt(() -> fDesktop.setClientSelected(tree, true));
            DeskTestSupport.onEdt(() -> fDesktop.setClientSelected(doc, true));
            DeskTestSupport.onEdt(() -> {
                Component documents = SwingUtilities.getAncestorOfClass(DTDocumentContainer.class, doc1);
                assertSame(documents, SwingUtilities.getAncestorOfClass(DTDocumentContainer.class, doc2));
                DTGroupFrame frame = (DTGroupFrame) SwingUtilities.getAncestorOfClass(DTGroupFrame.class, tree);
                assertSame(frame, SwingUtilities.getAncestorOfClass(DTGroupFrame.class, documents));
                assertTrue(tree.isShowing() && documents.isShowing() && doc.isShowing());
                assertEquals(docked, fDesktop.isGroupDocked("Editors"));
                assertSame(doc, fDesktop.getSelected());
                assertTrue(frame.isSelected());
            });
        }
        JComponent notes = new JTextArea("notes");
        notes.putClientProperty(DTClientProperty.GROUP, "Editors");
        // Notes joins the group as another singleton, with the location S.
        DeskTestSupport.onEdt(() -> fDesktop.addClient(notes, "Notes", true, DTLocation.create("S"), false));
        // Closing and then restoring the singletons must bring each back to its earlier position,
        // as checked below.
        DeskTestSupport.onEdt(() -> fDesktop.closeGroupSingletons("Editors"));
        DeskTestSupport.onEdt(() -> fDesktop.restoreGroupSingletons("Editors"));
        DeskTestSupport.onEdt(() -> {
            Component documents = SwingUtilities.getAncestorOfClass(DTDocumentContainer.class, doc1);
            assertTrue(tree.isShowing() && notes.isShowing() && documents.isShowing());
            // the tree comes back west of the documents, the notes below both
            assertTrue(SwingUtilities.convertPoint(tree, 0, 0, documents).x < 0);
            assertTrue(SwingUtilities.convertPoint(notes, 0, 0, documents).y > documents.getHeight());
        });
    }
}
