/*
 * Calls MKeyEventDispatcher.dispatchKeyEvent directly on synthetic presses aimed at one text
 * field, reading the boolean result as whether the event was consumed. Each test puts the field
 * inside a parent, binds an action that records its ActionEvent in fFired, and checks both the
 * results and the recorded events. JUnit makes a fresh instance per test, so each test gets its
 * own dispatcher, field and list.
 */
package com.mathworks.mwswing;

import static com.mathworks.mwswing.SwingTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.Test;

public class MKeyEventDispatcherTest
{
    /**
     * Events received by the actions from action(), in order; tests count them and inspect their
     * source.
     */
    private final List<ActionEvent> fFired = new ArrayList<ActionEvent>();
    private final MKeyEventDispatcher fDispatcher = new MKeyEventDispatcher();
    private final JTextField fField = new JTextField();

    /**
     * Each call returns a new action, and all of them record into the same fFired list.
     */
    private MJAbstractAction action()
    {
        return new MJAbstractAction("a")
        {
            public void actionPerformed(ActionEvent e)
            {
                fFired.add(e);
            }
        };
    }

    /**
     * Sends a Ctrl press of the given key code to fField and returns whether the dispatcher
     * consumed it.
     */
    private boolean ctrl(int code)
    {
        return fDispatcher.dispatchKeyEvent(press(fField, code, InputEvent.CTRL_MASK));
    }

    /** Other keys pass on; a two-stroke AcceleratorSequence of an ancestor's action fires it. */
    @Test
    public void twoStrokeSequenceFiresAction()
    {
        JPanel panel = new JPanel();
        panel.add(fField);
        MJAbstractAction action = action();
        action.setAcceleratorSequence(new KeyStroke[]{ KeyStroke.getKeyStroke("ctrl X"), KeyStroke.getKeyStroke("ctrl S") });
        panel.getActionMap().put("save", action);

        // Plain A is not part of any sequence, so it passes on (false).
        assertFalse(fDispatcher.dispatchKeyEvent(press(fField, KeyEvent.VK_A, 0)));
        // Ctrl+X is consumed as the first stroke, but the action has not fired yet.
        assertTrue(ctrl(KeyEvent.VK_X));
        assertTrue(fFired.isEmpty());
        assertTrue(ctrl(KeyEvent.VK_S));
        assertEquals(1, fFired.size());
    }

    /** A ControlKeyOverride ancestor that wants a Ctrl key runs its own enabled binding, on the press only. */
    @Test
    public void controlKeyOverrideAncestorTakesCtrlKeys()
    {
        // One-element array so the test can flip wantKey's answer between calls from outside the
        // local class.
        boolean[] want = { true };
        class Overrider extends JPanel implements ControlKeyOverride
        {
            public boolean wantKey(KeyStroke key, Component focusOwner)
            {
                return want[0];
            }
        }
        Overrider parent = new Overrider();
        parent.add(fField);
        // Ctrl+T is bound in the parent's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, the map for keys
        // typed in a descendant.
        parent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ctrl T"), "t");
        parent.getActionMap().put("t", action());

        assertTrue(ctrl(KeyEvent.VK_T));
        // The release of Ctrl+T is consumed too, yet fires nothing: the count below stays 1.
        assertTrue(fDispatcher.dispatchKeyEvent(new KeyEvent(fField, KeyEvent.KEY_RELEASED, 0, InputEvent.CTRL_MASK,
                                                             KeyEvent.VK_T, KeyEvent.CHAR_UNDEFINED)));
        assertEquals(1, fFired.size());
        // The action sees the overriding ancestor as the event source, not the field that had the
        // key.
        assertSame(parent, fFired.get(0).getSource());
        want[0] = false;
        // When wantKey says no, the press passes on and nothing fires.
        assertFalse(ctrl(KeyEvent.VK_T));
        want[0] = true;
        parent.getActionMap().get("t").setEnabled(false);
        // With the bound action disabled, the press passes on even though wantKey says yes, and
        // the count stays 1.
        assertFalse(ctrl(KeyEvent.VK_T));
        assertEquals(1, fFired.size());
    }
}
