/*
 * Covers the key binding layer from end to end: registering actions and contexts from inline XML
 * and resolving an action's keys in a context under a key binding set. It also covers pushing the
 * current set's keys into actions and ExtendedInputMaps, dispatching multi-stroke sequences, and
 * editing, writing and reading custom sets. The static helpers are shared with
 * KeyBindingErrorsTest. fixture builds a small manager whose keys the tests predict exactly, while
 * UseCase supplies a larger one built either in code or from XML. Tests that write files use temp
 * files deleted on exit.
 */
package com.mathworks.mwswing.binding;

import static org.junit.Assert.*;

import com.mathworks.mwswing.ExtendedInputMap;
import com.mathworks.mwswing.MJAbstractAction;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.junit.Test;

public class KeyBindingTest {
    /**
     * Text spliced into each opening tag so every inline document names the same properties
     * bundle.
     */
    static final String RES = " resbundle='com/mathworks/mwswing/binding/UseCaseText.properties'";
    /**
     * Expected key lists; CTRL_X_C is the two-stroke Ctrl+X then C, matching the Emacs sequence in
     * fixture.
     */
    static final KeyStrokeList CTRL_INS = UseCase.CTRL_INSERT, F2 = list(KeyEvent.VK_F2, 0), F5 = list(KeyEvent.VK_F5, 0), F7 = list(KeyEvent.VK_F7, 0),
            CTRL_X_C = new KeyStrokeList(ks(KeyEvent.VK_X, InputEvent.CTRL_MASK), ks(KeyEvent.VK_C, 0));

    static KeyStroke ks(int code, int modifiers) {
        return KeyStroke.getKeyStroke(code, modifiers);
    }

    static KeyStrokeList list(int code, int modifiers) {
        return new KeyStrokeList(ks(code, modifiers));
    }

    /**
     * Encodes with the platform default charset.
     */
    static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    /**
     * Returns the key stroke lists that the named set gives the named action in the named context;
     * an unknown context or action id throws IllegalStateException.
     */
    static List<KeyStrokeList> bindings(KeyBindingManager m, String set, String context, String action) {
        return m.getKeyBindingSet(set).getKeyBindings(m.getContext(context), m.getActionData(action));
    }

    /** Copy: Ctrl+C (Windows), Ctrl+X C (Emacs), F2 (others). Editor adds Ctrl+Insert and F5 on Windows and
     *  follows None on Emacs; EMLEditor follows Editor; CommandWindow has Copy as it is. */
    static KeyBindingManager fixture() throws ReadWriteException {
        // Actions are registered before contexts because context XML names action ids, and an
        // unknown id makes the context parse throw.
        final KeyBindingManager m = new KeyBindingManager();
        m.parseAndRegisterActions(xml("<Actions" + RES + "><Action id='Copy'>"
                + "<KeySet id='Windows'><Stroke code='VK_C' ctrl='on'/></KeySet>"
                + "<KeySet id='Emacs'><Sequence><Stroke code='VK_X' ctrl='ON'/><Stroke code='VK_C'/></Sequence></KeySet>"
                + "<KeySet id='Unspecified'><Stroke code='VK_F2'/></KeySet></Action></Actions>"));
        m.parseAndRegisterContexts(xml("<Context id='Editor'" + RES + "><Action id='Copy'>"
                + "<KeySet id='Windows'><Stroke code='VK_INSERT' ctrl='on'/><Stroke code='VK_F5'/></KeySet><KeySet id='Emacs' follows='None'/>"
                + "</Action></Context>"));
        // EMLEditor is registered after Editor, since following an unknown context throws.
        m.parseAndRegisterContexts(xml("<Context id='EMLEditor'" + RES + "><Action id='Copy' follows='Editor'/></Context>"));
        m.parseAndRegisterContexts(xml("<Context id='CommandWindow'" + RES + "><Action id='Copy'/></Context>"));
        // Makes Windows current explicitly; KeyBindingErrorsTest checks that a failed switch
        // leaves it so.
        m.setCurrentKeyBindingSet("Windows");
        return m;
    }

    /** For every context of a and every action in it: set b of b has the bindings that set a of a has. */
    static void assertSameBindings(KeyBindingManager a, String setA, KeyBindingManager b, String setB) {
        // Counts the compared pairs so that the check at the end fails when nothing was compared,
        // for example when manager a has no contexts.
        int pairs = 0;
        for (Context context : a.getContexts()) {
            for (ActionData action : a.getActions()) {
                if (context.isSupportedAction(action)) {
                    assertEquals(setA + "/" + context.getID() + "/" + action.getID(), bindings(a, setA, context.getID(), action.getID()),
                            bindings(b, setB, context.getID(), action.getID()));
                    pairs++;
                }
            }
        }
        assertTrue(pairs > 0);
    }

    /**
     * Counts actionPerformed calls so a test can tell how many times a key ran it.
     */
    static class Counter extends AbstractAction {
        int fCount;

        public void actionPerformed(ActionEvent e) {
            fCount++;
        }
    }

    @Test
    public void defaultManagerLoads() {
        final KeyBindingManager m = DefaultKeyBindings.getManager();
        for (String id : new String[] { "cut-to-clipboard", "copy-to-clipboard", "paste-from-clipboard", "select-all" }) {
            // Each of the four clipboard and select-all actions is supported in the default
            // context.
            assertTrue(m.getContext(DefaultKeyBindings.DEFAULT_CONTEXT_ID).isSupportedAction(m.getActionData(id)));
        }
        assertSame(DefaultKeyBindingSet.WINDOWS, m.getCurrentKeyBindingSet());
        // Ctrl+C comes before Ctrl+Insert; the list order is checked, not just its contents.
        assertEquals(Arrays.asList(UseCase.CTRL_C, CTRL_INS), m.getCurrentKeyBindingSet().getKeyBindings(
                m.getContext("DefaultContext"), m.getActionData("copy-to-clipboard")));
        assertEquals("Copy", m.getActionData("copy-to-clipboard").getName());
    }

    @Test
    public void bindingsFollowSetsAndContexts() throws Exception {
        final KeyBindingManager m = fixture();
        // Editor on Windows: the action's own Ctrl+C first, then the context's Ctrl+Insert and F5
        // in XML order.
        assertEquals(Arrays.asList(UseCase.CTRL_C, CTRL_INS, F5), bindings(m, "Windows", "Editor", "Copy"));
        // Editor follows None under Emacs, so Copy gets no key here, though the action itself has
        // Ctrl+X C.
        assertEquals(Collections.emptyList(), bindings(m, "Emacs", "Editor", "Copy"));
        // The XML has no Mac KeySet, and Mac resolves to the Unspecified F2.
        assertEquals(Arrays.asList(F2), bindings(m, "Mac", "Editor", "Copy"));
        // EMLEditor follows Editor and gets the same three keys.
        assertEquals(Arrays.asList(UseCase.CTRL_C, CTRL_INS, F5), bindings(m, "Windows", "EMLEditor", "Copy"));
        // EmptyBaseSet yields nothing, even for a context that takes Copy as it is.
        assertEquals(Collections.emptyList(), bindings(m, "EmptyBaseSet", "CommandWindow", "Copy"));
    }

    @Test
    public void listenersFollowTheCurrentSet() throws Exception {
        final KeyBindingManager m = fixture();
        final MJAbstractAction action = new MJAbstractAction() {
            public void actionPerformed(ActionEvent e) {
            }
        };
        // Binds the action to CommandWindow/Copy; the asserts below show the manager filling in
        // id, context, name, mnemonic and accelerator.
        m.addKeyBindingAndActionInfo("CommandWindow", "Copy", action);
        final ExtendedInputMap map = new ExtendedInputMap();
        // Registers the map as well, so each set change below also rewrites its entries.
        m.addKeyBindings(action, map);
        assertEquals("Copy", action.getActionID());
        assertEquals("CommandWindow", action.getContextID());
        assertEquals("Copy", action.getName());
        assertEquals(KeyEvent.VK_C, action.getValue("MnemonicKey"));
        assertEquals(UseCase.CTRL_C.getKeyStrokes().get(0), action.getAccelerator());
        // The map binds the Windows accelerator to the action id "Copy", the key the component's
        // ActionMap is expected to use.
        assertEquals("Copy", map.get(UseCase.CTRL_C.getKeyStrokes().get(0)));

        // Under Emacs the key is two strokes: the single accelerator is cleared and the pair goes
        // into the accelerator sequence. In the map, the Ctrl+C entry is replaced by a sequence
        // entry.
        m.setCurrentKeyBindingSet("Emacs");
        assertNull(action.getAccelerator());
        assertArrayEquals(CTRL_X_C.toKeyStrokeArray(), action.getAcceleratorSequence());
        assertNull(map.get(UseCase.CTRL_C.getKeyStrokes().get(0)));
        assertEquals("Copy", map.getSequences().get(CTRL_X_C));

        // Mac has a single F2, so the accelerator returns and the sequence and the map's sequence
        // entries are cleared.
        m.setCurrentKeyBindingSet("Mac");
        assertEquals(F2.getKeyStrokes().get(0), action.getAccelerator());
        assertNull(action.getAcceleratorSequence());
        assertTrue(map.getSequences().isEmpty());

        // After clearKeyBinding, switching back to Windows gives the action no accelerator.
        m.clearKeyBinding(action);
        m.setCurrentKeyBindingSet("Windows");
        assertNull(action.getAccelerator());
        m.clearAllKeyBindings(map);
        // clearAllKeyBindings leaves the map empty.
        assertEquals(0, map.size());
    }

    @Test
    public void sequenceDispatchedToItsAction() throws Exception {
        final KeyBindingManager m = fixture();
        // Under Emacs, Copy is the sequence Ctrl+X C.
        m.setCurrentKeyBindingSet("Emacs");
        final JPanel panel = new JPanel();
        final ExtendedInputMap map = new ExtendedInputMap();
        // The ExtendedInputMap serves as the panel's WHEN_FOCUSED map, and the Counter sits under
        // "Copy" in its ActionMap, so the sequence entry added below resolves to it.
        panel.setInputMap(JComponent.WHEN_FOCUSED, map);
        final Counter copy = new Counter();
        panel.getActionMap().put("Copy", copy);
        m.addKeyBindings("CommandWindow", "Copy", map);

        // A shared instance, fed events directly rather than through focus.
        final KeySequenceDispatcher d = KeySequenceDispatcher.getInstance();
        // The press uses CTRL_DOWN_MASK while fixture's key was built with CTRL_MASK; the match
        // still succeeds, as the count after C shows.
        assertTrue(d.dispatchKeyEvent(press(panel, KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK)));
        // The KEY_TYPED event that follows the first stroke is consumed as well, so the character
        // is not typed mid-sequence.
        assertTrue(d.dispatchKeyEvent(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x')));
        assertEquals(0, copy.fCount);
        // C completes Ctrl+X C and runs Copy once.
        assertTrue(d.dispatchKeyEvent(press(panel, KeyEvent.VK_C, 0)));
        assertEquals(1, copy.fCount);
        // A broken sequence is eaten and starts over; a stroke that begins none passes on.
        assertTrue(d.dispatchKeyEvent(press(panel, KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK)));
        assertTrue(d.dispatchKeyEvent(press(panel, KeyEvent.VK_A, 0)));
        assertFalse(d.dispatchKeyEvent(press(panel, KeyEvent.VK_C, 0)));
        assertEquals(1, copy.fCount);
        // An action in the ActionMap of an ancestor is run by its own accelerator sequence.
        final Counter runs = new Counter();
        final MJAbstractAction action = new MJAbstractAction() {
            public void actionPerformed(ActionEvent e) {
                runs.actionPerformed(e);
            }
        };
        action.setAcceleratorSequence(new KeyStroke[] { ks(KeyEvent.VK_F4, 0), ks(KeyEvent.VK_F5, 0) });
        panel.getActionMap().put("F4F5", action);
        final JPanel child = new JPanel();
        panel.add(child);
        // The presses go to the child, whose own ActionMap is empty.
        assertTrue(d.dispatchKeyEvent(press(child, KeyEvent.VK_F4, 0)));
        assertTrue(d.dispatchKeyEvent(press(child, KeyEvent.VK_F5, 0)));
        assertEquals(1, runs.fCount);
    }

    /**
     * Same as SwingTestSupport.press but with timestamp 0 and a JComponent source.
     */
    static KeyEvent press(JComponent c, int code, int modifiers) {
        return new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
    }

    @Test
    public void customSetWrittenAndReadBack() throws Exception {
        // The UseCase manager built in code.
        final KeyBindingManager m = new UseCase(null).getKeyBindingManager();
        // A custom set derived from Windows; isSupportedOnMac is still true after the round trip
        // below.
        final CustomKeyBindingSet set = new CustomKeyBindingSet("Mine", DefaultKeyBindingSet.WINDOWS, "Mine", true);
        // Three kinds of edit must survive the file round trip: a global key for Copy, an extra
        // Editor key for EvaluateCell, and CommandWindow's Exit no longer following the global
        // binding.
        set.addGlobalBinding(UseCase.COPY, UseCase.CTRL_X);
        set.addCustomKeyBinding(UseCase.EDITOR_CONTEXT, UseCase.EVAL_CELL, ks(KeyEvent.VK_F5, 0));
        set.changeFollowsGlobal(UseCase.COMMAND_WINDOW_CONTEXT, UseCase.EXIT_MATLAB, false);
        m.addCustomKeyBindingSet(set);
        final File file = File.createTempFile("custom", ".xml");
        file.deleteOnExit();
        CustomKeyBindingSetUtils.writeToFile(file, set);

        // The set read back takes the file's absolute path as its id.
        final CustomKeyBindingSet read = CustomKeyBindingSetUtils.readFromFile(file, m);
        assertTrue(read.isInfoEqual(set));
        assertTrue(read.isSupportedOnMac());
        assertEquals(file.getAbsolutePath(), read.getID());
        // Registering the file adds a second set whose id is that path, so Mine and the copy can
        // be compared in one manager.
        m.parseAndRegisterCustomKeyBindingSet(file);
        assertSameBindings(m, "Mine", m, file.getAbsolutePath());
        // EvaluateCell in Editor: the Windows key SYSCTRL_ENTER first, then the added F5.
        assertEquals(Arrays.asList(UseCase.SYSCTRL_ENTER, list(KeyEvent.VK_F5, 0)), bindings(m, read.getID(), "Editor", "EvaluateCell"));

        // Flattening gives a set whose parent is EMPTY yet resolves to the same bindings as Mine.
        final CustomKeyBindingSet flat = CustomKeyBindingSetUtils.transformToSetWithEmptyParent(set, m);
        assertSame(DefaultKeyBindingSet.EMPTY, flat.getParent());
        m.addCustomKeyBindingSet(flat);
        assertSameBindings(m, "Mine", m, flat.getID());
    }

    /** Each edit changes only the key or flag it names, whatever the context follows. */
    @Test
    public void customSetEditsChangeOnlyWhatTheyName() throws Exception {
        // In fixture's Windows set, Copy has Ctrl+C, Ctrl+Insert and F5 in Editor, EMLEditor
        // follows Editor, and CommandWindow has Ctrl+C only.
        final KeyBindingManager m = fixture();
        final Context editor = m.getContext("Editor"), eml = m.getContext("EMLEditor"), command = m.getContext("CommandWindow");
        final ActionData copy = m.getActionData("Copy");
        final CustomKeyBindingSet set = new CustomKeyBindingSet("Edits", DefaultKeyBindingSet.WINDOWS, "Edits", true);
        set.removeCustomKeyBinding(F5, editor, copy);
        // Removing F5 in Editor leaves the global Ctrl+C and Ctrl+Insert.
        assertEquals(Arrays.asList(UseCase.CTRL_C, CTRL_INS), set.getKeyBindings(editor, copy));
        // EMLEditor follows Editor: its first edit keeps Editor's edit and Global keys.
        set.addCustomKeyBinding(eml, copy, F7.toKeyStrokeArray());
        assertEquals(Arrays.asList(UseCase.CTRL_C, CTRL_INS, F7), set.getKeyBindings(eml, copy));
        // A read-only list given is copied, so later edits work.
        set.setCustomKeyBindings(command, copy, true, set.getNonGlobalKeyBindings(eml, copy));
        set.removeCustomKeyBinding(F7, command, copy);
        // CommandWindow was given EMLEditor's non-global keys, Ctrl+Insert and F7; removing F7
        // leaves Ctrl+C and Ctrl+Insert.
        assertEquals(Arrays.asList(UseCase.CTRL_C, CTRL_INS), set.getKeyBindings(command, copy));
        // EMLEditor keeps no local key while Editor has one; a set flattened from this shows the same.
        set.removeCustomKeyBinding(CTRL_INS, eml, copy);
        set.removeCustomKeyBinding(F7, eml, copy);
        final CustomKeyBindingSet flat = CustomKeyBindingSetUtils.transformToSetWithEmptyParent(set, m);
        // Both sets are registered so assertSameBindings can look each one up by id.
        m.addCustomKeyBindingSet(set);
        m.addCustomKeyBindingSet(flat);
        assertSameBindings(m, "Edits", m, flat.getID());

        final CustomKeyBindingSet back = new CustomKeyBindingSet("Back", DefaultKeyBindingSet.WINDOWS, "Back", true);
        // Back adds F7 to Editor, and EMLEditor stops following the global binding. EMLEditor then
        // has Editor's keys without the global Ctrl+C: Ctrl+Insert, F5, F7.
        back.addCustomKeyBinding(editor, copy, F7.toKeyStrokeArray());
        back.changeFollowsGlobal(eml, copy, false);
        assertEquals(Arrays.asList(CTRL_INS, F5, F7), back.getKeyBindings(eml, copy));
        // Undone edits leave the set equal to a fresh one, also once written and read back.
        back.changeFollowsGlobal(eml, copy, true);
        back.removeCustomKeyBinding(F7, editor, copy);
        // The fresh set has a different id and name yet is equal, so isInfoEqual compares the
        // binding edits, not id or name.
        assertTrue(back.isInfoEqual(new CustomKeyBindingSet("Fresh", DefaultKeyBindingSet.WINDOWS, "Fresh", true)));
        final File file = File.createTempFile("back", ".xml");
        file.deleteOnExit();
        CustomKeyBindingSetUtils.writeToFile(file, back);
        assertTrue(CustomKeyBindingSetUtils.readFromFile(file, m).isInfoEqual(back));
        // A key already bound is not added again, so one remove unbinds it.
        back.addCustomKeyBinding(editor, copy, F5.toKeyStrokeArray());
        back.removeCustomKeyBinding(F5, editor, copy);
        // F5 is gone after one remove, leaving Ctrl+C and Ctrl+Insert.
        assertEquals(Arrays.asList(UseCase.CTRL_C, CTRL_INS), back.getKeyBindings(editor, copy));
    }

    @Test
    public void conflictsForAKeyStroke() throws Exception {
        final KeyBindingManager m = new UseCase(null).getKeyBindingManager();
        // Looks up which actions use SYSCTRL_ENTER in which contexts under Windows: two actions,
        // each in a single context.
        final Map<ActionData, Set<Context>> conflicts = m.getAllKeyBindingConflicts(DefaultKeyBindingSet.WINDOWS, UseCase.SYSCTRL_ENTER);
        assertEquals(2, conflicts.size());
        assertEquals(Collections.singleton(UseCase.EDITOR_CONTEXT), conflicts.get(UseCase.EVAL_CELL));
        assertEquals(Collections.singleton(UseCase.COMMAND_WINDOW_CONTEXT), conflicts.get(UseCase.EVAL_SELECTED_CODE));
        // F2 is bound to nothing in this manager's Windows set, and the result is an empty map
        // rather than null.
        assertTrue(m.getAllKeyBindingConflicts(DefaultKeyBindingSet.WINDOWS, F2).isEmpty());
    }

    @Test
    public void keyStrokeDisplayText() {
        // The delimiter comes from the current look and feel, so the expected text is built from
        // it rather than written out.
        final String d = UIManager.getString("MenuItem.acceleratorDelimiter");
        // The modifier and key are joined by the delimiter and the strokes of a sequence by a
        // space, so Ctrl+X C shows as "Ctrl", d, then "X C".
        assertEquals("Ctrl" + d + "X C", KeyStrokeUtils.translateKeyStrokes(CTRL_X_C));
        // Several modifiers are joined with "+", and VK_COMMA shows as ",".
        assertEquals("Ctrl+Shift" + d + ",", KeyStrokeUtils.translateKeyStroke(ks(KeyEvent.VK_COMMA, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK)));
    }

    @Test
    public void useCaseFromCodeAndFromXmlAgree() throws Exception {
        // The same use case built twice, once in code and once read through UseCase.class.
        final KeyBindingManager code = new UseCase(null).getKeyBindingManager();
        final KeyBindingManager read = new UseCase(UseCase.class).getKeyBindingManager();
        // Both have the same action count, every action id, the same context count, and equal
        // bindings in the three default sets and the custom one.
        assertEquals(code.getNumActions(), read.getNumActions());
        for (ActionData action : code.getActions()) {
            assertTrue(action.getID(), read.containsAction(action.getID()));
        }
        assertEquals(code.getContexts().size(), read.getContexts().size());
        for (String set : new String[] { "Windows", "Emacs", "Mac", UseCase.CUSTOM_KEY_SET.getID() }) {
            assertSameBindings(code, set, read, set);
        }
        // Icon names are compared as given, whether or not the icons load.
        final ActionData none = icon(null), copy = icon("CommonIcon.COPY"), a = icon("Gone.A"), b = icon("Gone.B");
        // Two actions with the same missing icon name are equivalent; different names, or a name
        // against none, are not.
        assertTrue(ActionData.areCompletelyEquivalent(a, icon("Gone.A")));
        assertFalse(ActionData.areCompletelyEquivalent(a, b));
        assertFalse(ActionData.areCompletelyEquivalent(none, copy));
    }

    static ActionData icon(String name) {
        // Only the icon name varies between calls, and initializationFinished is called before any
        // comparison.
        final ActionData action = new ActionData("Act", "Act", "Cat", "Desc", null, name);
        action.initializationFinished();
        return action;
    }

    @Test
    public void testActionUtilsChecksActions() throws Exception {
        final KeyBindingManager m = new UseCase(null).getKeyBindingManager();
        final KeyBindingSet current = m.getCurrentKeyBindingSet();
        // A dummy action bound to Editor/EvaluateCell; its component name is set by hand so the
        // check below has one to compare.
        final MJAbstractAction action = TestActionUtils.createDummyAction(m, "Editor", "EvaluateCell");
        action.setComponentName("EvalCell");
        final KeyStroke enter = UseCase.SYSCTRL_ENTER.getKeyStrokes().get(0);
        // The expected mnemonic is 'C', and the accelerator is the Windows SYSCTRL_ENTER.
        assertTrue(TestActionUtils.checkActionProperties(m, action, "Evaluate Cell", "Evaluate cell", 'C', enter, "EvalCell", null));
        final ExtendedInputMap map = new ExtendedInputMap();
        m.addKeyBindings(action, map);
        assertTrue(TestActionUtils.checkInputMap(m, map, "EvaluateCell", enter));
        // A wrong mnemonic must make the check throw IllegalStateException rather than return
        // false.
        try {
            TestActionUtils.checkActionProperties(m, action, "Evaluate Cell", "Evaluate cell", 'E', enter, "EvalCell", null);
            fail("wrong mnemonic passed");
        } catch (IllegalStateException expected) {
        }
        try {
            // A key the map does not hold, SYSCTRL_E, must likewise throw.
            TestActionUtils.checkInputMap(m, map, "EvaluateCell", UseCase.SYSCTRL_E.getKeyStrokes().get(0));
            fail("wrong accelerator passed");
        } catch (IllegalStateException expected) {
        }
        // Neither check changed the manager's current set.
        assertSame(current, m.getCurrentKeyBindingSet());
    }
}
