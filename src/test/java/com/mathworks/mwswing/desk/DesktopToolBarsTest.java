/*
 * Tests how a client's toolbars show, how their Desktop-menu toggles work, how the customization
 * dialog edits and saves which items show, and how toolbar state comes back with saved layouts and
 * with the next desktop of the same name. info builds a toolbar description with three named
 * items; addTool creates the desktop, adds and selects the client "Tool", and returns its first
 * bar. toggles reads, and optionally clicks, the toolbar check items in the main frame's first
 * menu, while customize drives the modal customization dialog and keeps the panel in fPanel for
 * table() and the assertions. items reports a bar's contents as the names of its components.
 */
package com.mathworks.mwswing.desk;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SwingTestSupport;
import com.mathworks.util.FileUtils;

/** A client's toolbars, their toggles, customization and layouts. */
public class DesktopToolBarsTest {

    /**
     * Set by addTool or by the test itself; tearDown closes it.
     */
    private Desktop fDesktop;
    /** The customization panel last opened */
    private DTToolBarCustomizationPanel fPanel;

    @After
    public void tearDown() throws Exception {
        if (fDesktop != null) {
            DeskTestSupport.onEdt(() -> fDesktop.close(false));
        }
        SwingTestSupport.disposeWindows();
    }

    /** Toolbar "Edit Bar" over the items Cut, Copy and Paste, showing the given ones by default. */
    static DTToolBarInfo info(String key, String... defaults) {
        // The items' actions do nothing and share a blank 16x16 icon; only their names and
        // presence matter here.
        DTToolSet set = new DTToolSet();
        for (String item : new String[] {"Cut", "Copy", "Paste"}) {
            set.add(item, new AbstractAction(item, new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))) {
                public void actionPerformed(ActionEvent e) {
                }
            }, DTToolSet.ItemType.BUTTON, false);
        }
        // For example, info("Edit", "Cut", "Copy") gives key "Edit", label "Edit Bar" and a
        // default of Cut and Copy showing, with Paste available but hidden.
        return new DTToolBarInfo(key, key + " Bar", set, new DTToolBarConfiguration(Arrays.asList(defaults)));
    }

    /** Makes a desktop with the selected tool "Tool" showing the given TOOL_BAR; returns the first bar shown. */
    private JToolBar addTool(String desktop, Object toolBar, Boolean offerToggles) throws Exception {
        JComponent tool = new JTextArea("tool");
        // The tests pass a single DTToolBarInfo, an array of them, or an array of JToolBars; a
        // null toggle setting leaves the property unset in effect.
        tool.putClientProperty(DTProperty.TOOL_BAR, toolBar);
        tool.putClientProperty(DTClientProperty.OFFER_TOOLBAR_TOGGLES, offerToggles);
        return addTool(desktop, tool);
    }

    private JToolBar addTool(String desktop, JComponent tool) throws Exception {
        // Creates a new desktop each call, so a test that calls this twice closes the first
        // desktop itself beforehand.
        fDesktop = DeskTestSupport.create(desktop);
        DeskTestSupport.onEdt(() -> fDesktop.addClient(tool, "Tool"));
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected("Tool", true));
        return toolBar();
    }

    private JToolBar toolBar() {
        // The first toolbar in Tool's internal frame; this fails if the frame shows none.
        return (JToolBar) fDesktop.getDTClient("Tool").getInternalFrame().getToolBarContainer().getToolBars().get(0);
    }

    /** Opens the Desktop menu and returns its toolbar toggles' labels; clicks the one labelled click. */
    private String toggles(String click) throws Exception {
        StringBuilder labels = new StringBuilder();
        DeskTestSupport.onEdt(() -> {
            // The first menu of the main frame's menu bar is taken to be the Desktop menu; it is
            // selected so its items are present and deselected afterwards so the next call fires
            // afresh.
            JMenu menu = fDesktop.getMainFrame().getJMenuBar().getMenu(0);
            menu.setSelected(true);
            for (Component item : menu.getMenuComponents()) {
                if (item instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) item).getText().endsWith("Toolbar")) {
                    labels.append(((JCheckBoxMenuItem) item).getText()).append(';');
                    // A null click matches no label, so that call only reads the toggles.
                    if (((JCheckBoxMenuItem) item).getText().equals(click)) {
                        ((JCheckBoxMenuItem) item).doClick();
                    }
                }
            }
            menu.setSelected(false);
        });
        return labels.toString();
    }

    /** Opens the desktop's customization dialog, lets edit change the panel, and closes it with the answer. */
    private void customize(SwingTestSupport.Task edit, int answer) throws Exception {
        // invokeLater because the panel is shown modally; waitFor then finds it, and it is kept in
        // fPanel for table() and the assertions.
        SwingUtilities.invokeLater(() -> fDesktop.showToolBarCustomizationPanel(null));
        DTToolBarCustomizationPanel panel = SwingTestSupport.waitFor(DTToolBarCustomizationPanel.class, null);
        fPanel = panel;
        DeskTestSupport.onEdt(() -> {
            edit.run();
            ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, panel)).setValue(answer);
        });
    }

    private JTable table() {
        return find(fPanel, JTable.class::isInstance);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Component c, Predicate<Component> test) {
        // Searches depth first in pre-order, the component itself first, and returns the first
        // match or null; the unchecked cast trusts the caller's T.
        if (test.test(c)) {
            return (T) c;
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String items(JToolBar bar) {
        StringBuilder names = new StringBuilder();
        for (Component c : bar.getComponents()) {
            // Uses component names, so the bar's items are expected to carry their item names;
            // trim drops the last space, and an empty bar gives "".
            names.append(c.getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void toolBarShowsTogglesCustomizesAndSurvivesLayouts() throws Exception {
        JToolBar bar = addTool("ToolBarsToggles", info("Edit", "Cut", "Copy"), null);
        assertTrue(bar.isShowing());
        assertEquals("Cut Copy", items(bar));

        toggles("Edit Bar Toolbar");
        assertFalse(bar.isVisible());
        // The saved layout records the bar as hidden; it is shown again before the restore so the
        // restore has a change to undo.
        assertTrue(fDesktop.saveLayout("Hidden"));
        toggles("Edit Bar Toolbar");
        assertTrue(bar.isShowing());
        fDesktop.restoreLayout("Hidden");
        // Lets the queued work of the restore finish before the bar is checked.
        DeskTestSupport.settle();
        assertFalse(bar.isVisible());
        toggles("Edit Bar Toolbar");
        assertTrue(bar.isShowing());

        // Row 2, column 0 is Paste's show check in the customization table, so the bar becomes Cut
        // Copy Paste.
        customize(() -> table().setValueAt(Boolean.TRUE, 2, 0), JOptionPane.OK_OPTION);
        DeskTestSupport.settle();
        assertEquals("Cut Copy Paste", items(bar));
        // Finds the button whose MJAbstractAction is named RestoreFactoryControls; any button that
        // has an action must carry an MJAbstractAction, or the cast fails. Restoring brings back
        // the defaults, Cut and Copy.
        customize(() -> ((AbstractButton) find(fPanel, c -> c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
                && "RestoreFactoryControls".equals(((MJAbstractAction) ((AbstractButton) c).getAction()).getComponentName()))).doClick(),
                JOptionPane.OK_OPTION);
        DeskTestSupport.settle();
        assertEquals("Cut Copy", items(bar));
    }

    /** A tool the desktop can make again from a layout */
    public static class EditTool extends JTextArea {
        public EditTool() {
            putClientProperty(DTProperty.TOOL_BAR, info("Edit", "Cut", "Copy"));
        }
    }

    @Test
    public void groupToolBarStateComesBackWithALayoutWhileTheGroupStaysOpen() throws Exception {
        fDesktop = DeskTestSupport.create("ToolBarsGroupLayout");
        JComponent doc = DeskTestSupport.document("d", "Editors");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(doc, "Doc"));
        DeskTestSupport.onEdt(() -> fDesktop.showGroup("Editors", true));
        DeskTestSupport.onEdt(() -> fDesktop.setClientSelected(doc, true));
        // The bar belongs to the Editors group's frame, not to the document's own frame.
        JToolBar bar = (JToolBar) fDesktop.getDTClient("Doc").getGroup().getInternalFrame().getToolBarContainer().getToolBars().get(0);
        toggles("Editors Toolbar");
        assertTrue(fDesktop.saveLayout("GroupHidden"));
        toggles("Editors Toolbar");
        assertTrue(bar.isVisible());
        fDesktop.restoreLayout("GroupHidden");
        DeskTestSupport.settle();
        assertFalse(bar.isVisible());
    }

    @Test
    public void nextDesktopOfTheNameRecallsConfigurationAndHiddenToolBar() throws Exception {
        addTool("ToolBarsNext", new EditTool());
        // Unchecks row 0, Cut, so Copy is left; the bar is then hidden through its toggle.
        customize(() -> table().setValueAt(Boolean.FALSE, 0, 0), JOptionPane.OK_OPTION);
        toggles("Edit Bar Toolbar");
        DeskTestSupport.onEdt(() -> fDesktop.close(true));
        SwingTestSupport.disposeWindows();

        // A new desktop of the same name shows the recalled configuration and the hidden state.
        fDesktop = DeskTestSupport.create("ToolBarsNext");
        JToolBar bar = toolBar();
        assertEquals("Copy", items(bar));
        assertFalse(bar.isVisible());
    }

    @Test
    public void okSavesOnlyWhatDiffersFromTheSavedConfiguration() throws Exception {
        JToolBar bar = addTool("ToolBarsUnchanged", new DTToolBarInfo[] {info("Edit", "Cut", "Copy"), info("Other", "Cut")}, null);
        // OK without edits must not write the desktop's toolbar file to the preferences directory.
        customize(() -> { }, JOptionPane.OK_OPTION);
        assertFalse(new File(FileUtils.getPreferencesDirectory(), "ToolBarsUnchangedToolBars.xml").exists());

        // The saved configuration for Edit now shows only Cut.
        customize(() -> table().setValueAt(Boolean.FALSE, 1, 0), JOptionPane.OK_OPTION);
        customize(() -> {
            table().setValueAt(Boolean.TRUE, 1, 0);
            fPanel.selectToolBar("Other");
            fPanel.selectToolBar("Edit");
            table().setValueAt(Boolean.FALSE, 1, 0);
            // Checking Copy again, switching bars and unchecking it returns to the saved state, so
            // the panel reports no change and the bar stays Cut.
            assertFalse(fPanel.hasModifications());
        }, JOptionPane.OK_OPTION);
        DeskTestSupport.settle();
        assertEquals("Cut", items(bar));
    }

    @Test
    public void panelTakesEveryStringFromTheDesktopsBundle() throws Exception {
        DeskTestSupport.onEdt(() -> fDesktop = new Desktop("ToolBarsStrings", true) {
            protected ResourceBundle getResourceBundle() {
                ResourceBundle bundle = super.getResourceBundle();
                // Wraps the desktop's bundle so that every string it returns starts with "My ";
                // the keys are those of the underlying bundle.
                return new ResourceBundle() {
                    protected Object handleGetObject(String key) {
                        return "My " + bundle.getString(key);
                    }

                    public Enumeration<String> getKeys() {
                        return bundle.getKeys();
                    }
                };
            }
        });
        List<String> strings = new ArrayList<String>();
        // The predicate never matches, so find visits every component and records each button's
        // text and tooltip; the dialog is then cancelled.
        customize(() -> find(fPanel, c -> {
            if (c instanceof AbstractButton) {
                strings.add(((AbstractButton) c).getText());
                strings.add(((AbstractButton) c).getToolTipText());
            }
            return false;
        }), JOptionPane.CANCEL_OPTION);
        strings.removeIf(text -> text == null || text.isEmpty());
        // Exactly seven non-empty texts and tooltips, each taken from the wrapped bundle.
        assertEquals(7, strings.size());
        assertTrue(strings.toString(), strings.stream().allMatch(text -> text.startsWith("My ")));
    }

    @Test
    public void emptyConfigurationOnlyHidesAndCancelDiscards() throws Exception {
        JToolBar bar = addTool("ToolBarsEmpty", info("Edit", "Cut", "Copy"), null);
        customize(() -> table().setValueAt(Boolean.TRUE, 2, 0), JOptionPane.CANCEL_OPTION);
        DeskTestSupport.settle();
        assertEquals("Cut Copy", items(bar));
        // fPanel is the cancelled panel; after Cancel it reports no modifications.
        DeskTestSupport.onEdt(() -> assertFalse(fPanel.hasModifications()));

        customize(() -> {
            // Unchecking both shown items leaves an empty configuration, which hides the bar but
            // keeps its items as they were.
            table().setValueAt(Boolean.FALSE, 0, 0);
            table().setValueAt(Boolean.FALSE, 1, 0);
        }, JOptionPane.OK_OPTION);
        DeskTestSupport.settle();
        assertFalse(bar.isVisible());
        assertEquals("Cut Copy", items(bar));
    }

    @Test
    public void unlabelledToolBarsTakeTheTitleAndTogglesCanBeWithheld() throws Exception {
        addTool("ToolBarsPlain", new JToolBar[] {new JToolBar(), new JToolBar()}, null);
        // Bars without a label take the client's title, numbered from the second, as in "Tool" and
        // "Tool 2".
        assertEquals("Tool Toolbar;Tool 2 Toolbar;", toggles(null));
        DeskTestSupport.onEdt(() -> fDesktop.close(false));

        // FALSE for OFFER_TOOLBAR_TOGGLES withholds the toggles while the bar still shows.
        JToolBar bar = addTool("ToolBarsNoToggles", info("Edit", "Cut"), Boolean.FALSE);
        assertTrue(bar.isShowing());
        assertEquals("", toggles(null));
    }

    /** A group restored from a layout makes its provider once when the toolbar registry asks it. */
    public static class CountingGroup extends DTGroupBase {
        /**
         * Static, so it counts constructions across desktops; the test resets it just before the
         * registry call it measures.
         */
        static int sCreated;

        public CountingGroup() {
            sCreated++;
            setTitle("Counted");
            setToolBarInfo(info("Group", "Cut"));
        }
    }

    @Test
    public void groupFromLayoutMakesOneProviderForToolBarInfo() throws Exception {
        fDesktop = DeskTestSupport.create("ToolBarsGroup");
        DeskTestSupport.onEdt(() -> fDesktop.addGroup(new CountingGroup()));
        DeskTestSupport.onEdt(() -> fDesktop.addClient(DeskTestSupport.document("d", "Counted"), "Doc"));
        // Saves a layout that holds the CountingGroup; the second desktop reads it back.
        assertTrue(fDesktop.saveLayout("Group"));
        DeskTestSupport.onEdt(() -> fDesktop.close(false));

        fDesktop = DeskTestSupport.create("ToolBarsGroup");
        DTToolBarInfo[] info = new DTToolBarInfo[1];
        DeskTestSupport.onEdt(() -> {
            URL url = fDesktop.getLayoutLibrary().getLayoutURL(fDesktop.getLayoutLibrary().indexOf("Group"));
            // Parses the saved layout and builds a DTGroup from its first Group element, as a
            // restore would.
            SimpleElement root = fDesktop.parseLayout(url.openStream());
            new DTGroup(fDesktop, root.getChildrenByTagName("Group").item(0));
            // Reset after the DTGroup is built, so only constructions that the registry's request
            // causes are counted.
            CountingGroup.sCreated = 0;
            info[0] = fDesktop.getToolBarRegistry().getToolBarInfo("Group");
        });
        assertEquals("Group Bar", info[0].getLabel());
        // The registry's request makes the provider exactly once.
        assertEquals(1, CountingGroup.sCreated);
    }
}
