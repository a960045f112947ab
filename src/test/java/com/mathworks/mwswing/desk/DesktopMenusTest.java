/*
 * Tests the Desktop and Window menus that the desktop puts on its main frame and on the frames of
 * undocked groups. Each test builds a desktop, adds tools, documents and groups on the event
 * thread, opens a menu through its frame's menu bar and checks the visible item texts, or clicks
 * items and checks the desktop's state. Menus that are kept open are read again after a change to
 * show that they update while shown. The Mac cases run their static bodies through a separate
 * class loader, so that PlatformInfo is loaded anew while os.name reads as a Mac's. tearDown
 * closes whatever desktop the field holds and disposes every window that is left.
 */
package com.mathworks.mwswing.desk;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.mathworks.mwswing.SwingTestSupport;
import com.mathworks.util.PlatformInfo;

/** The Desktop and Window menus of the desktop's frames. */
public class DesktopMenusTest {

    /**
     * The desktop of the current test, closed in tearDown; the Mac bodies keep their own local
     * desktop and close it themselves, so this stays null for them.
     */
    private Desktop fDesktop;

    @After
    public void tearDown() throws Exception {
        // A test can fail before it creates its desktop, so there may be nothing to close.
        if (fDesktop != null) {
            SwingTestSupport.onEdt(() -> fDesktop.close(false));
        }
        // Runs after the close so that frames and dialogs the test left open cannot reach the next
        // test.
        SwingTestSupport.disposeWindows();
    }

    /** Opens the frame's menu of that name (firing its menu listeners) and returns it. */
    private static JMenu open(Frame frame, String name) throws Exception {
        // The frame must be a JFrame with a menu bar, and the component found under that name must
        // be a JMenu, or the casts fail.
        JMenu menu = (JMenu) DesktopLayoutTest.find(((JFrame) frame).getJMenuBar(), name);
        DeskTestSupport.onEdt(() -> {
            // Deselecting first makes the following select a real change of state, so the
            // listeners fire even when an earlier open left the menu selected.
            menu.setSelected(false);
            menu.setSelected(true);
        });
        return menu;
    }

    private static JMenuItem item(JMenu menu, String text) {
        return (JMenuItem) DesktopLayoutTest.find(menu, text);
    }

    private static void click(JMenuItem item) throws Exception {
        // Fails with a plain assertion when the lookup found nothing, rather than with an
        // exception on the event thread.
        assertNotNull(item);
        DeskTestSupport.onEdt(item::doClick);
    }

    /** The texts of the menu's showing items, separators as "-". */
    private static List<String> texts(JMenu menu) {
        List<String> texts = new ArrayList<String>();
        // Hidden components are skipped, so a separator that is present but not visible is not
        // counted; for example, visible Tool, a separator and Doc1 give ["Tool", "-", "Doc1"].
        for (Component c : menu.getMenuComponents()) {
            if (c.isVisible()) {
                texts.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
            }
        }
        return texts;
    }

    /** A tool of that group. */
    private static JTextArea tool(String text, String group) {
        JTextArea area = new JTextArea(text);
        // The GROUP client property puts the tool in the named group when it is added.
        area.putClientProperty(DTClientProperty.GROUP, group);
        return area;
    }

    /**
     * Adds each named document to the "Editors" group, one event-thread task each, then shows the
     * group; returns the first document, or null when no names are given.
     */
    private JComponent addEditors(String... names) throws Exception {
        JComponent first = null;
        for (String name : names) {
            JComponent doc = DeskTestSupport.document(name, "Editors");
            DeskTestSupport.onEdt(() -> fDesktop.addClient(doc, name));
            // Keeps the first document and ignores the later ones.
            first = first == null ? doc : first;
        }
        DeskTestSupport.onEdt(() -> fDesktop.showGroup("Editors", true));
        return first;
    }

    @Test
    public void desktopAndWindowMenuItemsAct() throws Exception {
        fDesktop = DeskTestSupport.create("MenuItems");
        Frame main = fDesktop.getMainFrame();
        JComponent tool = new JTextArea("tool");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(tool, "Tool"));
        JComponent doc1 = addEditors("Doc1", "Doc2");

        // The Window menu lists the tool, the group and the documents, and selects them (Doc1
        // while Doc2, maximized, has the focus: no other client takes the selection meanwhile).
        JMenu window = open(main, "DesktopWindowMenu");
        // containsAll is used because the menu also holds items this test does not pin down.
        assertTrue(texts(window).containsAll(List.of("Editors", "Doc1", "Doc2")));
        click(item(window, "Doc1"));
        assertTrue(fDesktop.isClientSelected(doc1));
        // The menu is opened again for each lookup, so the item reflects the selection as it now
        // stands.
        click(item(open(main, "DesktopWindowMenu"), "0 Tool"));
        assertTrue(fDesktop.isClientSelected(tool));

        // Undock this (the selected tool).
        click(item(open(main, "DesktopMenu"), "Undock Tool"));
        assertFalse(fDesktop.isClientDocked(tool));

        // With a document selected: its group's toolbar toggle and the document bar position.
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected(doc1, true));
        // The toggle starts selected while the group's toolbar shows; after the click the menu is
        // opened afresh to read the new state.
        JMenuItem toolbar = item(open(main, "DesktopMenu"), "Editors Toolbar");
        assertTrue(toolbar.isSelected());
        click(toolbar);
        assertFalse(item(open(main, "DesktopMenu"), "Editors Toolbar").isSelected());
        JMenu bar = (JMenu) item(open(main, "DesktopMenu"), fDesktop.getString("menu.DocumentBar"));
        // Each submenu is selected as a user would open it, before its item is looked up.
        DeskTestSupport.onEdt(() -> bar.setSelected(true));
        JMenu position = (JMenu) item(bar, fDesktop.getString("menu.BarPosition"));
        DeskTestSupport.onEdt(() -> position.setSelected(true));
        click(item(position, fDesktop.getString("menuitem.North")));
        assertEquals(SwingConstants.NORTH, fDesktop.getDocumentBarPosition("Editors"));

        // Save Layout asks for a name (refusing characters such as '/') and saves under it.
        SwingUtilities.invokeLater(item(open(main, "DesktopMenu"), "Save Layout...")::doClick);
        JOptionPane pane = SwingTestSupport.waitFor(JOptionPane.class, null);
        // The pane's message is an array whose second element is the combo box of layout names.
        JComboBox<?> names = (JComboBox<?>) ((Object[]) pane.getMessage())[1];
        DeskTestSupport.onEdt(() -> {
            names.getEditor().setItem("Bad/name");
            // The editor refuses "Bad/name", so reading it back gives an empty string.
            assertEquals("", names.getEditor().getItem());
            names.getEditor().setItem("Menu layout");
            // Setting the value closes the dialog as if OK had been pressed.
            pane.setValue(JOptionPane.OK_OPTION);
        });
        // The layout saved under the new name sits at index 0 of the library.
        assertEquals(0, fDesktop.getLayoutLibrary().indexOf("Menu layout"));

        // Close All Documents closes them.
        click(item(open(main, "DesktopWindowMenu"), fDesktop.getString("action.CloseAllDocuments")));
        assertFalse(fDesktop.hasClient("Doc1"));
        assertFalse(fDesktop.hasClient("Doc2"));
        // Only the documents go; the tool stays.
        assertTrue(fDesktop.hasClient("Tool"));
    }

    @Test
    public void mainFrameMenuWithEveryToolInAGroupListsTheGroup() throws Exception {
        // Built directly rather than through create, so that Tool is added before the main frame
        // exists and Props after it; this covers both ways the menu receives a group's tools.
        SwingTestSupport.onEdt(() -> fDesktop = new Desktop("MenuAllGrouped", false));
        JTextArea tool = tool("t", "Alpha");
        JTextArea props = tool("p", "Alpha");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(tool, "Tool"));
        DeskTestSupport.onEdt(() -> fDesktop.initMainFrame(false, false));
        DeskTestSupport.onEdt(() -> fDesktop.addClient(props, "Props"));
        JMenu menu = open(fDesktop.getMainFrame(), "DesktopMenu");
        List<String> texts = texts(menu);
        // Anchors on "Organize Layouts..." and checks the seven visible entries after it:
        // separator, group title, indented tools, separator, toolbar toggle.
        int layouts = texts.indexOf("Organize Layouts...");
        assertEquals(List.of("Organize Layouts...", "-", "Alpha", "   Tool", "   Props", "-", "Alpha Toolbar"),
                     texts.subList(layouts, layouts + 7));
        DeskTestSupport.onEdt(() -> fDesktop.removeGroup("Alpha", true));
        // The same menu object is read again without reopening it, so the group's entries must
        // leave while the menu is shown.
        assertFalse(texts(menu).contains("Alpha"));
    }

    @Test
    public void groupSeparatorStaysBelowTheGroupSingletonToggles() throws Exception {
        fDesktop = DeskTestSupport.create("MenuGroupSeparator");
        // An anonymous group whose initializer sets its title.
        DTGroupBase alpha = new DTGroupBase() {
            {
                setTitle("Alpha");
            }
        };
        JTextArea tool = tool("t", "Alpha");
        DeskTestSupport.onEdt(() -> fDesktop.addGroup(alpha));
        DeskTestSupport.onEdt(() -> fDesktop.addClient(tool, "Tool", false, null, false));
        DeskTestSupport.onEdt(() -> fDesktop.addGroup("Beta"));
        JMenu menu = open(fDesktop.getMainFrame(), "DesktopMenu");
        // Turning permit-user-close off and back on while the menu is open makes the menu rework
        // Alpha's entries; Alpha and Beta must stay adjacent, with the separator right after them.
        DeskTestSupport.onEdt(() -> alpha.setPermitUserClose(false));
        DeskTestSupport.onEdt(() -> alpha.setPermitUserClose(true));
        List<String> texts = texts(menu);
        int alphaIndex = texts.indexOf("Alpha");
        assertEquals(List.of("Alpha", "Beta", "-"), texts.subList(alphaIndex, alphaIndex + 3));
        DeskTestSupport.onEdt(() -> fDesktop.removeGroup("Beta", true));
        assertFalse(texts(menu).contains("Beta"));
    }

    @Test
    public void groupFrameMenuFollowsTheGroupSingletons() throws Exception {
        fDesktop = DeskTestSupport.create("MenuGroupSingletons");
        JTextArea helper = tool("h", "Editors");
        JTextArea helper2 = tool("h2", "Editors");
        // Helper is added before the group is undocked and Helper2 after, into the group's own
        // frame.
        DeskTestSupport.onEdt(() -> fDesktop.addClient(helper, "Helper"));
        addEditors("Doc1");
        DeskTestSupport.onEdt(() -> fDesktop.setGroupDocked("Editors", false));
        Frame frame = fDesktop.getFrameContainingGroup("Editors");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(helper2, "Helper2"));
        List<String> texts = texts(open(frame, "DesktopMenu"));
        // Helper2 must come straight after Helper in the undocked group frame's menu.
        assertEquals(texts.indexOf("Helper") + 1, texts.indexOf("Helper2"));
        DeskTestSupport.onEdt(() -> fDesktop.removeClient(helper));
        // Removing Helper drops only its entry.
        texts = texts(open(frame, "DesktopMenu"));
        assertFalse(texts.contains("Helper"));
        assertTrue(texts.contains("Helper2"));
    }

    @Test
    public void renamedGroupRenamesItsTitleBarCloseButton() throws Exception {
        fDesktop = DeskTestSupport.create("MenuRename");
        DTGroupBase provider = new DTGroupBase() { };
        provider.setTitle("Editors");
        DeskTestSupport.onEdt(() -> fDesktop.addGroup(provider));
        addEditors("Doc1");
        // The DTGroup is looked up under its old title, before the provider is renamed.
        DTGroup group = fDesktop.getGroup("Editors");
        DeskTestSupport.onEdt(() -> provider.setTitle("Scripts"));
        List<String> tips = new ArrayList<String>();
        DTTitleBar bar = group.getInternalFrame().getTitleBar();
        // Reads the buttons of the container in the EAST slot of the title bar's BorderLayout;
        // every child there must be a JButton, or the cast fails.
        for (Component button : ((Container) ((BorderLayout) bar.getLayout()).getLayoutComponent(BorderLayout.EAST)).getComponents()) {
            tips.add(((JButton) button).getToolTipText());
        }
        // The tooltip list is the failure message, so a mismatch shows the actual tooltips.
        assertTrue(tips.toString(), tips.contains("Close Scripts"));
    }

    @Test
    public void groupFrameMenuHasOneSeparatorEachSideOfTheTools() throws Exception {
        fDesktop = DeskTestSupport.create("MenuGroupFrameTools");
        JTextArea outline = tool("o", "Alpha");
        JTextArea helper = tool("h", "Alpha");
        // Outline joins the group before it is undocked; Helper later joins the frame that is
        // already up. Both cases must give exactly one separator on each side of the tools.
        DeskTestSupport.onEdt(() -> fDesktop.addClient(DeskTestSupport.document("Doc", "Alpha"), "Doc"));
        DeskTestSupport.onEdt(() -> fDesktop.addClient(outline, "Outline"));
        DeskTestSupport.onEdt(() -> fDesktop.setGroupDocked("Alpha", false));
        Frame frame = fDesktop.getFrameContainingGroup("Alpha");
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected(outline, true));
        List<String> texts = texts(open(frame, "DesktopMenu"));
        int resize = texts.indexOf("Resize Outline");
        assertEquals(List.of("Resize Outline", "-", "Outline", "-", "Alpha Toolbar"), texts.subList(resize, resize + 5));
        // The same when the group's first tool comes while the frame is up.
        DeskTestSupport.onEdt(() -> fDesktop.removeClient(outline));
        DeskTestSupport.onEdt(() -> fDesktop.addClient(helper, "Helper"));
        texts = texts(open(frame, "DesktopMenu"));
        resize = texts.indexOf("Resize Helper");
        assertEquals(List.of("Resize Helper", "-", "Helper", "-", "Alpha Toolbar"), texts.subList(resize, resize + 5));
    }

    @Test
    public void startDesktopItemSurvivesSelectionAndStartsTheMainFrame() throws Exception {
        fDesktop = DeskTestSupport.create("MenuStart");
        JComponent doc1 = addEditors("Doc1", "Doc2");
        DeskTestSupport.onEdt(() -> fDesktop.setGroupDocked("Editors", false));
        Frame frame = fDesktop.getFrameContainingGroup("Editors");
        // Closing the main frame leaves only the undocked group frame, whose menu then carries the
        // Start Desktop item.
        DeskTestSupport.onEdt(() -> fDesktop.closeMainFrame(false));
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected("Doc2", true));
        // Selecting Doc2 and then Doc1 must not leave a second "Undock Doc1" entry behind.
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected(doc1, true));
        String start = fDesktop.getString("menuitem.StartDesktop");
        List<String> texts = texts(open(frame, "DesktopMenu"));
        assertEquals(1, texts.stream().filter(t -> t.startsWith("Undock Doc1")).count());
        click(item(open(frame, "DesktopMenu"), start));
        assertTrue(fDesktop.hasMainFrame());
        // Once the main frame is back, the Start Desktop item leaves the group frame's menu.
        assertFalse(texts(open(frame, "DesktopMenu")).contains(start));
        // The removed document's items go with it.
        DeskTestSupport.onEdt(() -> fDesktop.removeClient(doc1));
        assertFalse(texts(open(frame, "DesktopMenu")).contains("Undock Doc1"));
    }

    @Test
    public void windowMenuKeepsGroupOrderBesideTheSharedDocuments() throws Exception {
        fDesktop = DeskTestSupport.create("MenuPerFrame");
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentContainment(Desktop.PER_FRAME));
        addEditors("Doc1");
        DeskTestSupport.onEdt(() -> fDesktop.addGroup("Other"));
        JMenu window = open(fDesktop.getMainFrame(), "DesktopWindowMenu");
        List<String> all = new ArrayList<String>();
        // Unlike texts, this collects hidden components too, so a separator that is present but
        // hidden would still show up in the order.
        for (Component c : window.getMenuComponents()) {
            all.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
        }
        int documents = all.indexOf("Documents");
        // The documents item, a separator and then the groups in the order they were added.
        assertEquals(List.of("Documents", "-", "Editors", "Other"), all.subList(documents, documents + 4));
        DeskTestSupport.onEdt(() -> fDesktop.removeGroup("Editors", true));
        assertFalse(texts(window).contains("Editors"));
    }

    @Test
    public void windowMenuEndsWithNoSeparatorOnceTheLastToolIsRemoved() throws Exception {
        fDesktop = DeskTestSupport.create("MenuLastTool");
        JTextArea tool = new JTextArea("t");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(tool, "Tool"));
        JMenu window = open(fDesktop.getMainFrame(), "DesktopWindowMenu");
        DeskTestSupport.onEdt(() -> fDesktop.removeClient(tool));
        // With the last tool gone, the only visible item is Close All Documents; there is no stray
        // separator before or after it.
        assertEquals(List.of(fDesktop.getString("action.CloseAllDocuments")), texts(window));
    }

    /**
     * Runs the named public static method of this class with the library's classes loaded anew
     * while os.name reads as a Mac's, since PlatformInfo takes the platform once, when loaded.
     */
    private static void runAsOnAMac(String method) throws Throwable {
        // The code locations of this test class and of Desktop; the loader defines com.mathworks
        // classes from these two places.
        URL[] urls = {DesktopMenusTest.class.getProtectionDomain().getCodeSource().getLocation(),
                      Desktop.class.getProtectionDomain().getCodeSource().getLocation()};
        ClassLoader mac = new URLClassLoader(urls, DesktopMenusTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The child-first lookup takes the usual per-name lock, and findLoadedClass comes
                // first, so each class is defined only once by this loader.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    // Only com.mathworks classes are defined afresh; JUnit, Swing and the JDK come
                    // from the parent, so assertion errors and the event thread are shared with
                    // the running test.
                    if (c == null && name.startsWith("com.mathworks.")) {
                        try {
                            c = findClass(name);
                        } catch (ClassNotFoundException e) {
                            // left to the parent
                        }
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        };
        String os = System.getProperty("os.name");
        // Set only while PlatformInfo is initialized (forName with initialize true), and restored
        // in finally so that the rest of the run sees the real platform.
        System.setProperty("os.name", "Mac OS X");
        try {
            Class.forName("com.mathworks.util.PlatformInfo", true, mac);
        } finally {
            System.setProperty("os.name", os);
        }
        try {
            // Loading this class through the Mac loader makes the static body refer to that
            // loader's Desktop and PlatformInfo; the method must be public, static and take no
            // arguments.
            mac.loadClass(DesktopMenusTest.class.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper, so an assertion failure in the body reports as
            // itself.
            throw e.getCause();
        }
    }

    @Test
    public void windowMenuOnAMacWithNoToolsHoldsTheSelectedGroupsCloseAllOnly() throws Throwable {
        runAsOnAMac("selectDocumentsOfEachGroupInTurn");
    }

    public static void selectDocumentsOfEachGroupInTurn() throws Exception {
        // Confirms the class-loader setup took effect before anything else runs.
        assertTrue(PlatformInfo.isMacintosh());
        Desktop desktop = DeskTestSupport.create("MenuCloseAll");
        try {
            for (String group : new String[] {"Alpha", "Beta"}) {
                // Each group gets one document named after the group.
                JComponent doc = DeskTestSupport.document(group, group);
                DeskTestSupport.onEdt(() -> desktop.addClient(doc, group));
            }
            for (String group : new String[] {"Alpha", "Beta"}) {
                DeskTestSupport.onEdt(() -> desktop.setClientSelected(group, true));
                List<String> texts = texts(open(desktop.getMainFrame(), "DesktopWindowMenu"));
                // The group-specific close item must come directly before the general Close All
                // Documents.
                int close = texts.indexOf("Close All " + group + " Documents");
                assertEquals(List.of("Close All " + group + " Documents", desktop.getString("action.CloseAllDocuments")),
                             texts.subList(close, close + 2));
            }
        } finally {
            // Closed here because the field that tearDown reads is not set in this class loader's
            // copy.
            SwingTestSupport.onEdt(() -> desktop.close(false));
        }
    }

    @Test
    public void windowMenuOnAMacTakesOutARemovedGroupAndPutsTheGroupSeparatorBelowTheSharedDocuments() throws Throwable {
        runAsOnAMac("removeAGroupThenShowAnotherBesideTheSharedDocuments");
    }

    public static void removeAGroupThenShowAnotherBesideTheSharedDocuments() throws Exception {
        assertTrue(PlatformInfo.isMacintosh());
        Desktop desktop = DeskTestSupport.create("MenuMacGroups");
        try {
            DeskTestSupport.onEdt(() -> desktop.addGroup("Other"));
            DeskTestSupport.onEdt(() -> desktop.showGroup("Other", true));
            JMenu window = open(desktop.getMainFrame(), "DesktopWindowMenu");
            // Other is removed while its Window menu is still open; the menu must drop it without
            // being reopened.
            DeskTestSupport.onEdt(() -> desktop.removeGroup("Other", true));
            assertFalse(texts(window).contains("Other"));
            DeskTestSupport.onEdt(() -> desktop.setDocumentContainment(Desktop.PER_FRAME));
            JComponent doc1 = DeskTestSupport.document("Doc1", "Editors");
            DeskTestSupport.onEdt(() -> desktop.addClient(doc1, "Doc1"));
            // Removing Editors leaves the documents item without a group below it.
            DeskTestSupport.onEdt(() -> desktop.removeGroup("Editors", true));
            // The separator that comes with the next group showing goes below the Documents item,
            // which then leaves with the shared document container.
            JComponent doc2 = DeskTestSupport.document("Doc2", "Scripts");
            DeskTestSupport.onEdt(() -> desktop.addClient(doc2, "Doc2"));
            List<String> texts = texts(open(desktop.getMainFrame(), "DesktopWindowMenu"));
            int documents = texts.indexOf("Documents");
            assertEquals(List.of("Documents", "-", "Scripts"), texts.subList(documents, documents + 3));
            // Returning to per-group containment removes the documents item from the open menu.
            DeskTestSupport.onEdt(() -> desktop.setDocumentContainment(Desktop.PER_GROUP));
            assertFalse(texts(window).contains("Documents"));
        } finally {
            SwingTestSupport.onEdt(() -> desktop.close(false));
        }
    }
}
