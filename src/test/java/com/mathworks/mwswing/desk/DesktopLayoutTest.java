/*
 * Tests named layouts saved as XML files under the preferences folder, the default layout written
 * when a desktop closes and read by the next desktop of the same name, and the sorted document
 * bar. They also cover a group provider's saved state, the Organize Layouts dialog and unreadable
 * default layout files. Each test uses its own desktop name, because the file names are built from
 * it, as in "<name>Layouts/<layout>.xml" and "<name>Desktop.xml". Menus and dialogs are driven by
 * finding components by name or menu text with the package-visible find.
 */
package com.mathworks.mwswing.desk;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SwingTestSupport;
import com.mathworks.util.FileUtils;

/** Layouts: named layouts, the default layout kept across desktops, organizing, bad files. */
public class DesktopLayoutTest {

    private Desktop fDesktop;

    @After
    public void tearDown() throws Exception {
        if (fDesktop != null) {
            // The desktop is closed on the event thread before the remaining windows are disposed.
            SwingTestSupport.onEdt(() -> fDesktop.close(false));
        }
        SwingTestSupport.disposeWindows();
    }

    /**
     * Resolves a path relative to the preferences folder, where the desktop writes its layout
     * files.
     */
    private static File prefs(String name) {
        return new File(FileUtils.getPreferencesDirectory(), name);
    }

    @Test
    public void layoutIsSavedRestoredAndReopenedByTheNextDesktop() throws Exception {
        fDesktop = DeskTestSupport.create("LayoutSaved");
        JComponent tool = new JTextArea("tool");
        JComponent doc = DeskTestSupport.document("one", "Editors");
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(tool, "Tool");
            fDesktop.addClient(doc, "Doc1");
            fDesktop.showGroup("Editors", true);
        });
        boolean[] saved = new boolean[1];
        // saveLayout reports success; the layout lands in a folder named after the desktop.
        DeskTestSupport.onEdt(() -> saved[0] = fDesktop.saveLayout("Mine"));
        assertTrue(saved[0]);
        String xml = new String(Files.readAllBytes(prefs("LayoutSavedLayouts/Mine.xml").toPath()), "utf-8");
        // The file is read back as UTF-8 and must hold a Layout element and an entry titled
        // "Tool"; the whole text is the failure message.
        assertTrue(xml, xml.contains("<Layout>") && xml.contains("Title=\"Tool\""));

        DeskTestSupport.onEdt(() -> fDesktop.setClientDocked(tool, false));
        // Restoring the saved layout docks the tool again, even though it was undocked after the
        // save.
        DeskTestSupport.onEdt(() -> fDesktop.restoreLayout("Mine"));
        assertTrue(fDesktop.isClientDocked(tool));

        // Closing saves the default layout; the next desktop of the name reopens the tool undocked.
        DeskTestSupport.onEdt(() -> fDesktop.setClientDocked(tool, false));
        DeskTestSupport.onEdt(() -> fDesktop.close());
        // The default layout file name is the desktop name followed by "Desktop.xml".
        assertTrue(prefs("LayoutSavedDesktop.xml").isFile());
        // A new desktop with the same name reads that file back.
        fDesktop = DeskTestSupport.create("LayoutSaved");
        assertTrue(fDesktop.isClientShowing("Tool"));
        assertFalse(fDesktop.isClientDocked("Tool"));
        assertTrue(fDesktop.isGroupShowing("Editors"));
    }

    @Test
    public void alphabetizedDocumentBarStaysSortedAfterARestartAndALayout() throws Exception {
        fDesktop = DeskTestSupport.create("LayoutAlphabetize");
        addDocuments("Editors", "One");
        // A document is selected before Alphabetize is clicked, and closing the desktop afterwards
        // stores the sorted setting.
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected("One", true));
        clickAlphabetize();
        DeskTestSupport.onEdt(() -> fDesktop.close());

        fDesktop = DeskTestSupport.create("LayoutAlphabetize");
        // The documents are added out of order, and the restored desktop sorts them in among
        // "One".
        addDocuments("Editors", "Zeta", "Mid", "Alpha");
        assertEquals(List.of("Alpha", "Mid", "One", "Zeta"), documents());

        // A layout saved while sorted sorts again when restored.
        assertTrue(fDesktop.saveLayout("Sorted"));
        // Alphabetize is clicked again before the restore, so the sorting seen after the restore
        // comes from the saved layout.
        clickAlphabetize();
        DeskTestSupport.onEdt(() -> fDesktop.restoreLayout("Sorted"));
        addDocuments("Editors", "Beta");
        assertEquals(List.of("Alpha", "Beta", "Mid", "One", "Zeta"), documents());
    }

    /** Clicks Desktop > Document Bar > Alphabetize. */
    private void clickAlphabetize() throws Exception {
        // Each menu is selected before its items are searched, and the top menu is deselected
        // after the click.
        JMenu menu = (JMenu) find(fDesktop.getMainFrame().getJMenuBar(), "DesktopMenu");
        DeskTestSupport.onEdt(() -> menu.setSelected(true));
        JMenu bar = (JMenu) find(menu, fDesktop.getString("menu.DocumentBar"));
        DeskTestSupport.onEdt(() -> bar.setSelected(true));
        // The item's text comes from the desktop's strings, so the search does not depend on fixed
        // English text.
        DeskTestSupport.onEdt(((JMenuItem) find(bar, fDesktop.getString("action.AlphabetizeDocuments")))::doClick);
        DeskTestSupport.onEdt(() -> menu.setSelected(false));
    }

    private void addDocuments(String group, String... names) throws Exception {
        for (String name : names) {
            JComponent document = DeskTestSupport.document(name, group);
            DeskTestSupport.onEdt(() -> fDesktop.addClient(document, name));
        }
    }

    /** The titles of the Editors documents, in the order the document bar shows them. */
    private List<String> documents() {
        List<String> titles = new ArrayList<String>();
        // getDockedDocuments gives the documents in the order that the document bar shows them.
        for (DTClient client : fDesktop.getGroup("Editors").getDockedDocuments()) {
            titles.add(client.getTitle());
        }
        return titles;
    }

    /** A group provider whose note is saved with the layout */
    public static class NoteGroup extends DTGroupBase implements DTRecoverable {
        /**
         * The starting value; any other value after a restart shows that restoreState ran.
         */
        String fNote = "default";

        public NoteGroup() {
            setTitle("Noted");
        }

        public void saveState(Document document, Element element) {
            // Writes the note as the Note attribute of the element that the layout stores for this
            // group.
            element.setAttribute("Note", fNote);
        }

        public void restoreState(SimpleElement element) {
            fNote = element.getAttribute("Note");
        }
    }

    @Test
    public void groupProviderGetsItsSavedStateBackAfterARestart() throws Exception {
        fDesktop = DeskTestSupport.create("LayoutNote");
        NoteGroup group = new NoteGroup();
        group.fNote = "remember me";
        DeskTestSupport.onEdt(() -> fDesktop.addGroup(group));
        // A document is added to the "Noted" group so that the group is in use when the desktop
        // closes.
        addDocuments("Noted", "Doc");
        DeskTestSupport.onEdt(() -> fDesktop.close());

        fDesktop = DeskTestSupport.create("LayoutNote");
        // The restarted desktop hands back a NoteGroup whose note was restored from the default
        // layout.
        assertEquals("remember me", ((NoteGroup) fDesktop.getGroup("Noted").getGroupBase()).fNote);
    }

    @Test
    public void restoringALayoutMovesTheGroupOutOfAndIntoTheMainFrame() throws Exception {
        // The same steps run for two containment policies; the desktop name includes the policy
        // value, so each pass has files of its own.
        for (int containment : new int[] {Desktop.NONE, Desktop.PER_GROUP}) {
            String name = "LayoutMoves" + containment;
            fDesktop = groupDesktop(name, containment);
            assertTrue(fDesktop.saveLayout("Together"));
            DeskTestSupport.onEdt(() -> fDesktop.setGroupDocked("Editors", false));
            assertTrue(fDesktop.saveLayout("Apart"));
            // The desktop is closed without saving, so the next desktop starts with the group in
            // its main frame.
            DeskTestSupport.onEdt(() -> fDesktop.close(false));
            // the next desktop of the name has the group in its main frame
            fDesktop = groupDesktop(name, containment);
            DeskTestSupport.onEdt(() -> fDesktop.restoreLayout("Apart"));
            assertTrue(fDesktop.isGroupShowing("Editors") && !fDesktop.isGroupDocked("Editors"));
            assertNotSame(fDesktop.getMainFrame(), fDesktop.getFrameContainingGroup("Editors"));
            DeskTestSupport.onEdt(() -> fDesktop.restoreLayout("Together"));
            assertTrue(name, fDesktop.isGroupShowing("Editors") && fDesktop.isGroupDocked("Editors"));
            assertSame(fDesktop.getMainFrame(), fDesktop.getFrameContainingGroup("Editors"));
            DeskTestSupport.onEdt(() -> fDesktop.close(false));
        }
        // The last desktop is already closed, so clearing the field keeps tearDown from closing it
        // again.
        fDesktop = null;
    }

    /** A desktop of the containment policy, with the group "Editors" showing in its main frame. */
    private static Desktop groupDesktop(String name, int containment) throws Exception {
        Desktop desktop = DeskTestSupport.create(name);
        // Containment is set before any document is added, so the group is built under the chosen
        // policy.
        DeskTestSupport.onEdt(() -> desktop.setDocumentContainment(containment));
        DeskTestSupport.onEdt(() -> {
            desktop.addClient(DeskTestSupport.document("one", "Editors"), "Doc");
            desktop.showGroup("Editors", true);
        });
        return desktop;
    }

    @Test
    public void organizeLayoutsDialogRenamesAndDeletes() throws Exception {
        fDesktop = DeskTestSupport.create("LayoutOrganize");
        DeskTestSupport.onEdt(() -> {
            fDesktop.saveLayout("Alpha");
            fDesktop.saveLayout("Beta");
        });
        JMenu menu = (JMenu) find(fDesktop.getMainFrame().getJMenuBar(), "DesktopMenu");
        DeskTestSupport.onEdt(() -> menu.setSelected(true));
        JMenuItem organize = (JMenuItem) find(menu, fDesktop.getString("menuitem.OrganizeLayouts"));
        assertTrue(organize.isEnabled());
        // invokeLater lets the test thread go on to wait for the dialog instead of waiting for the
        // click to return.
        SwingUtilities.invokeLater(organize::doClick);
        DTOrganizeLayoutsDialog dialog = SwingTestSupport.waitFor(DTOrganizeLayoutsDialog.class, null);
        JList<?> list = (JList<?>) find(dialog, "LayoutList");

        answer(dialog, "Alpha", "RenameLayout", "Gamma");
        // Renaming moves the layout file, so the old name is gone and the new one exists.
        assertFalse(prefs("LayoutOrganizeLayouts/Alpha.xml").exists());
        assertTrue(prefs("LayoutOrganizeLayouts/Gamma.xml").isFile());

        answer(dialog, "Beta", "DeleteLayout", null);
        assertFalse(prefs("LayoutOrganizeLayouts/Beta.xml").exists());
        SwingTestSupport.onEdt(() -> {
            assertEquals(1, list.getModel().getSize());
            assertEquals("Gamma", list.getModel().getElementAt(0));
            ((AbstractButton) find(dialog, "Close")).doClick();
        });
        DTLayoutLibrary library = fDesktop.getLayoutLibrary();
        // One user layout remains after the two changes, at index 0.
        assertEquals(1, library.userLayoutCount());
        assertEquals(0, library.indexOf("Gamma"));
    }

    /** Selects the layout, presses the button and answers its option pane (a new name, or Yes). */
    private static void answer(DTOrganizeLayoutsDialog dialog, String layout, String button, String input) throws Exception {
        SwingTestSupport.onEdt(() -> ((JList<?>) find(dialog, "LayoutList")).setSelectedValue(layout, false));
        // The button is pressed later on the event thread, so the option pane it opens can be
        // awaited here.
        SwingUtilities.invokeLater(((AbstractButton) find(dialog, button))::doClick);
        JOptionPane pane = SwingTestSupport.waitFor(JOptionPane.class, null);
        SwingTestSupport.onEdt(() -> {
            if (input != null) {
                pane.setInputValue(input);
            }
            // An input answer is committed with OK; a confirmation without input is answered with
            // YES.
            pane.setValue(input != null ? JOptionPane.OK_OPTION : JOptionPane.YES_OPTION);
        });
        // Lets the dialog finish acting on the answer before the test checks the files.
        DeskTestSupport.settle();
    }

    @Test
    public void badDefaultLayoutFallsBackToTheDefaultArrangement() throws Exception {
        DeskTestSupport.settle();   // its class sets the temporary preferences folder first
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The default main frame covers three quarters of the screen, centred: a 1920 by 1080
        // screen gives (240, 135, 1440, 810).
        Rectangle defaults = new Rectangle(screen.width / 8, screen.height / 8, 3 * screen.width / 4, 3 * screen.height / 4);
        // The first text is cut off mid-element, while the second is well-formed but declares a
        // version that is refused.
        String[] files = {"<Layout><Version", "<Layout><Version Major=\"9\" Minor=\"0\"/></Layout>"};
        for (int i = 0; i < files.length; i++) {
            String name = "LayoutBad" + i;
            Files.write(prefs(name + "Desktop.xml").toPath(), files[i].getBytes("utf-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream old = System.out;
            // Standard output is captured because the desktop reports the read errors there.
            System.setOut(new PrintStream(out, true));
            try {
                fDesktop = DeskTestSupport.create(name);
            } finally {
                // The original stream is put back even if creating the desktop throws.
                System.setOut(old);
            }
            assertEquals(defaults, fDesktop.getMainFrame().getBounds());
            String text = out.toString();
            assertTrue(text, text.contains("An error occurred while reading the layout file.")
                    && text.contains("Using the default layout."));
            // A layout of a newer version is refused as having an unexpected format.
            assertEquals(i == 1, text.contains("The layout file has an unexpected format."));
            DeskTestSupport.onEdt(() -> fDesktop.close(false));
        }
        // Each desktop was closed inside the loop, so clearing the field keeps tearDown from
        // closing one again.
        fDesktop = null;
    }

    /** Finds a component by its name, or a menu item by its text, in menus too. */
    static Component find(Component c, String name) {
        // && binds tighter than ||, so a component matches by its name, or a menu item by its
        // text.
        if (name.equals(c.getName()) || c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) {
            return c;
        }
        // A JMenu keeps its items in its popup, so getMenuComponents is searched instead of the
        // menu's own children; the first match in depth-first order is returned.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            Component found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
