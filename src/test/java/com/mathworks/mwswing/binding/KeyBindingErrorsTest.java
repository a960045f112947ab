/*
 * Checks how KeyBindingManager reports bad input. Malformed or unexpected XML ends in a
 * ReadWriteException whose IOErrorType names the failure, and lookups of unknown ids throw
 * IllegalStateException. Failed parses leave the manager's actions, contexts and custom sets as
 * they were. Most tests start from KeyBindingTest.fixture, so Copy, Editor, EMLEditor and
 * CommandWindow already exist.
 */
package com.mathworks.mwswing.binding;

import static com.mathworks.mwswing.binding.KeyBindingTest.RES;
import static com.mathworks.mwswing.binding.KeyBindingTest.xml;
import static org.junit.Assert.*;

import com.mathworks.mwswing.binding.ReadWriteException.IOErrorType;

import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.Test;

public class KeyBindingErrorsTest {

    /**
     * Fails the test unless the parse throws ReadWriteException, and returns that exception's
     * error type for comparison.
     */
    private static IOErrorType readError(final KeyBindingManager m, final String actionsXml) {
        return assertThrows(ReadWriteException.class, () -> m.parseAndRegisterActions(xml(actionsXml))).getState();
    }

    @Test
    public void badXmlIsRejectedAndRegistersNothing() {
        final KeyBindingManager m = new KeyBindingManager();
        // Unclosed XML fails in the XML parser itself, with SAX_READ_ERROR.
        assertEquals(IOErrorType.SAX_READ_ERROR, readError(m, "<Actions" + RES + "><Action id='Copy'>"));
        // Well-formed XML whose root is a Context, handed to the actions reader, gives
        // READ_UNKNOWN.
        assertEquals(IOErrorType.READ_UNKNOWN, readError(m, "<Context" + RES + "/>"));
        // The id "Unknown" makes the whole file fail with READ_RESOURCE_ERROR, even though Copy in
        // the same file is valid.
        assertEquals(IOErrorType.READ_RESOURCE_ERROR, readError(m, "<Actions" + RES + "><Action id='Copy'/><Action id='Unknown'/></Actions>"));
        // An unknown key code fails (as a NullPointerException) before anything is registered.
        assertThrows(RuntimeException.class, () -> m.parseAndRegisterActions(xml("<Actions" + RES
                + "><Action id='Copy'><KeySet id='Windows'><Stroke code='VK_NOPE'/></KeySet></Action></Actions>")));
        // None of the rejected files left an action behind, not even Copy from the third one.
        assertEquals(0, m.getNumActions());
    }

    @Test
    public void unknownIdsThrow() throws Exception {
        final KeyBindingManager m = KeyBindingTest.fixture();
        assertThrows(IllegalStateException.class, () -> m.getContext("Nope"));
        assertThrows(IllegalStateException.class, () -> m.getActionData("Nope"));
        // After the failed switch, the current set is still the Windows set that fixture made
        // current.
        assertThrows(IllegalStateException.class, () -> m.setCurrentKeyBindingSet("Nope"));
        assertSame(DefaultKeyBindingSet.WINDOWS, m.getCurrentKeyBindingSet());
        // A new context throws if it names an unknown action or follows an unknown context, and so
        // does one that reuses the existing id Editor.
        assertThrows(IllegalStateException.class, () -> m.parseAndRegisterContexts(xml("<Context id='X'" + RES + "><Action id='Nope'/></Context>")));
        assertThrows(IllegalStateException.class, () -> m.parseAndRegisterContexts(xml("<Context id='X'" + RES + "><Action id='Copy' follows='Nope'/></Context>")));
        assertThrows(IllegalStateException.class, () -> m.parseAndRegisterContexts(xml("<Context id='Editor'" + RES + "><Action id='Copy'/></Context>")));
        // The failed context X was not registered, and the count stays at fixture's three
        // contexts.
        assertFalse(m.containsContext("X"));
        assertEquals(3, m.getContexts().size());
        // The default manager is limited to its platform set, so files naming another set fail.
        assertThrows(IllegalStateException.class, () -> DefaultKeyBindings.getManager().parseAndRegisterActions(xml("<Actions" + RES
                + "><Action id='Copy'><KeySet id='Emacs'/></Action></Actions>")));
    }

    @Test
    public void customSetReaderSkipsUnknownsAndRejectsBadFollows() throws Exception {
        final KeyBindingManager m = KeyBindingTest.fixture();
        // The custom reader skips the unknown context and action ids without failing;
        // follows='None' plus one Stroke gives Copy exactly that stroke.
        m.parseAndRegisterCustomKeyBindingSet("c", "c", xml("<CustomKeySet derivedfrom='Windows'>"
                + "<Context id='Nope'><Action id='Copy'/></Context>"
                + "<Context id='Editor'><Action id='Nope'/><Action id='Copy' follows='None'><Stroke code='VK_F3'/></Action></Context>"
                + "</CustomKeySet>"));
        // Only F3 remains, so the Ctrl+C, Ctrl+Insert and F5 that Editor has in Windows are not
        // inherited.
        assertEquals(Arrays.asList(KeyBindingTest.list(KeyEvent.VK_F3, 0)), KeyBindingTest.bindings(m, "c", "Editor", "Copy"));
        // The XML gives no Mac setting, and the set is read as not supported on Mac.
        assertFalse(m.getKeyBindingSet("c").isSupportedOnMac());
        // follows naming another context, EMLEditor, is rejected as READ_UNKNOWN, and set "d" is
        // not registered.
        assertEquals(IOErrorType.READ_UNKNOWN, assertThrows(ReadWriteException.class, () -> m.parseAndRegisterCustomKeyBindingSet("d", "d",
                xml("<CustomKeySet derivedfrom='Windows'><Context id='Editor'><Action id='Copy' follows='EMLEditor'/></Context></CustomKeySet>")))
                .getState());
        assertFalse(m.containsCustomKeyBindingSet("d"));
    }
}
