package com.mathworks.mwswing.binding;

import com.mathworks.mwswing.ExtendedAction;
import com.mathworks.mwswing.ExtendedInputMap;
import com.mathworks.mwswing.MJUtilities;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Runs multi-key bindings (such as Ctrl+X Ctrl+S), which an InputMap cannot hold. The sequences
 * are looked up from the component of the key event up through its ancestors, the nearest first:
 * those of each ExtendedInputMap in a component's input maps (a KeyBindingManager fills them),
 * resolved through the component's ActionMap, and the accelerator sequence of each ExtendedAction
 * in that ActionMap. A key press that begins a sequence is consumed and remembered; the one that
 * completes it runs the action. A press that breaks a begun sequence is consumed and starts over.
 */
public final class KeySequenceDispatcher implements KeyEventDispatcher {
    private static final KeySequenceDispatcher sInstance = new KeySequenceDispatcher();

    private final List<KeyStroke> fPending = new LinkedList<KeyStroke>();

    /** Set when a press was consumed, so the key-typed event it brings is consumed too. */
    private boolean fConsumeTyped;

    private KeySequenceDispatcher() {
    }

    public static KeySequenceDispatcher getInstance() {
        return sInstance;
    }

    /**
     * @return true if the event was consumed as part of a key sequence
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getID() == KeyEvent.KEY_TYPED) {
            return fConsumeTyped && consume(event);
        }
        if (event.getID() != KeyEvent.KEY_PRESSED || MJUtilities.isModifierOnly(event.getKeyCode())) {
            return false;
        }
        fConsumeTyped = false;
        final boolean wasPending = !fPending.isEmpty();
        final KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(event);
        fPending.add(stroke);
        boolean begun = false;
        for (Component c = event.getComponent(); c != null && !(c instanceof Window); c = c.getParent()) {
            if (!(c instanceof JComponent)) {
                continue;
            }
            for (Map.Entry<KeyStrokeList, Action> entry : getSequences((JComponent) c, c == event.getComponent()).entrySet()) {
                final List<KeyStroke> sequence = entry.getKey().getKeyStrokes();
                if (sequence.size() >= fPending.size() && sequence.subList(0, fPending.size()).equals(fPending)) {
                    if (sequence.size() == fPending.size()) {
                        fPending.clear();
                        SwingUtilities.notifyAction(entry.getValue(), stroke, event, c, event.getModifiers());
                        return consume(event);
                    }
                    begun = true;
                }
            }
        }
        if (!begun) {
            fPending.clear();
        }
        return (begun || wasPending) && consume(event);
    }

    private boolean consume(KeyEvent event) {
        fConsumeTyped = event.getID() == KeyEvent.KEY_PRESSED;
        event.consume();
        return true;
    }

    private static Map<KeyStrokeList, Action> getSequences(JComponent component, boolean focused) {
        final Map<KeyStrokeList, Action> sequences = new LinkedHashMap<KeyStrokeList, Action>();
        final ActionMap actionMap = component.getActionMap();
        final int[] conditions = focused ? new int[] { JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT }
                : new int[] { JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT };
        for (int condition : conditions) {
            for (InputMap map = component.getInputMap(condition); map != null; map = map.getParent()) {
                if (map instanceof ExtendedInputMap) {
                    for (Map.Entry<KeyStrokeList, Object> entry : ((ExtendedInputMap) map).getSequences().entrySet()) {
                        final Action action = actionMap.get(entry.getValue());
                        if (action != null && !sequences.containsKey(entry.getKey())) {
                            sequences.put(entry.getKey(), action);
                        }
                    }
                }
            }
        }
        final Object[] keys = actionMap.allKeys();
        for (int i = 0; keys != null && i < keys.length; i++) {
            final Action action = actionMap.get(keys[i]);
            if (action instanceof ExtendedAction && ((ExtendedAction) action).getAcceleratorSequence() != null) {
                final KeyStrokeList sequence = new KeyStrokeList(((ExtendedAction) action).getAcceleratorSequence());
                if (!sequences.containsKey(sequence)) {
                    sequences.put(sequence, action);
                }
            }
        }
        return sequences;
    }
}
