package com.mathworks.mwswing;

import com.mathworks.mwswing.binding.KeySequenceDispatcher;
import com.mathworks.util.PlatformInfo;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Handle custom key event dispatching.
 */
public class MKeyEventDispatcher implements KeyEventDispatcher
{
    // The actual dispatcher used to capture key sequences per component
    private final KeySequenceDispatcher fSequenceDispatcher;

    // This is used to hold the last key that was pressed for Alt or ctrl.
    private static char sSavedKeyChar = ' ';

    // This is used to hold the last component that caused a Ctrl/Alt pressed.
    private static Component sSavedComponent = null;

    // Used for the Linux hack
    private Component fPressedComponent;

    // This is used to capture a special expected sequence of key pressed
    // events on Windows Vista.
    private boolean fCtrlShift0PressReceived;

    /**
     * The AltGr state (sSavedKeyChar, sSavedComponent) is static and so shared by every instance,
     * while the Linux and Vista state belongs to each instance. A saved char other than ' ' is
     * always set together with a non-null saved component.
     */
    public MKeyEventDispatcher()
    {
        fSequenceDispatcher = KeySequenceDispatcher.getInstance();
    }

    /**
     * Process key events.
     * @param kev the key-event
     * @return <code>true</code> if consuming this KeyEvent
     */

    public boolean dispatchKeyEvent(KeyEvent kev)
    {
        // Handle weird case where an alt-key is pressed for a keybinding
        // corresponding to a menu item when the menubar is activated
        if (handleNonSwingAltKey(kev)) {
            // Returning true skips every later step, and under the KeyEventDispatcher contract the
            // focus manager dispatches the event no further. Alt events for components outside any
            // JRootPane are dropped here without being consumed.
            return true;
        }

        // Needs to occur before AltGr is changed back
        if (handleAltGr(kev)) {
            return true;
        }

        // Invoked before the control key override step (below)
        if (handleLinuxMenuMnemonicBug(kev)) {
            return true;
        }

        // Handle control key overrides
        if (handleControlKey(kev)) {
            return true;
        }

        // Shift+F10 and the context menu key open the context menu on Windows
        if (handleWindowsContextMenu(kev)) {
            return true;
        }

        // Synthesize a missing Ctrl+Shift+0 press on Windows Vista
        handleWindowsVistaKeyPressedBug(kev);

        // Handle key sequences
        return fSequenceDispatcher.dispatchKeyEvent(kev);
    }

    //
    // Private
    //

    private static boolean handleNonSwingAltKey(final KeyEvent kev)
    {
        // Check whether key is ALT and has a nonSwing component
        return (kev.getKeyCode() == KeyEvent.VK_ALT) &&
               (kev.getComponent() != null) &&
               (SwingUtilities.getRootPane(kev.getComponent()) == null);
    }

    /**
     * On Vista a Ctrl+Shift+0 release can arrive with no press before it. A press sets the flag
     * and the matching release clears it. A release with the flag unset gets a press built from
     * its own fields, so press bindings still fire. The release itself then goes on to the
     * sequence dispatcher.
     */
    private void handleWindowsVistaKeyPressedBug(KeyEvent kev)
    {
        if (PlatformInfo.isWindowsVista() &&
            kev.getKeyCode() == KeyEvent.VK_0 &&
            (kev.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK &&
            (kev.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
            if (kev.getID() == KeyEvent.KEY_PRESSED) {
                fCtrlShift0PressReceived = true;
            } else if (kev.getID() == KeyEvent.KEY_RELEASED) {
                if (fCtrlShift0PressReceived) {
                    fCtrlShift0PressReceived = false;
                } else {
                    // Create a KeyPressed Event, because we received only a KeyRelease event
                    KeyEvent pressed_event = new KeyEvent(kev.getComponent(),
                                                      KeyEvent.KEY_PRESSED,
                                                      kev.getWhen(),
                                                      kev.getModifiers(),
                                                      kev.getKeyCode(),
                                                      kev.getKeyChar());
                    // The synthesized press goes through the current focus manager directly rather
                    // than being returned from here.
                    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    kfm.dispatchKeyEvent(pressed_event);
                }
            }
        }
    }

    /**
     * Shift+F10 opens the menu on press and the context-menu key opens it on release. Every event
     * type for either key is consumed and returns true, so no other handler sees the rest of the
     * stroke.
     */
    private static boolean handleWindowsContextMenu(final KeyEvent kev)
    {
        if (PlatformInfo.isWindows()) {
            if (kev.getKeyCode() == KeyEvent.VK_F10 &&
                (kev.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK) {
                if (kev.getID() == KeyEvent.KEY_PRESSED && kev.getComponent() != null) {
                    MJUtilities.triggerContextMenu(kev.getComponent(), kev.getComponent(), kev.getWhen());
                }
                kev.consume();
                return true;
            } else if (kev.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) {
                if (kev.getID() == KeyEvent.KEY_RELEASED && kev.getComponent() != null) {
                    MJUtilities.triggerContextMenu(kev.getComponent(), kev.getComponent(), kev.getWhen());
                }
                kev.consume();
                return true;
            }
        }
        return false;
    }

    /**
     * On Linux this remembers a JRootPane that got a press. A typed event that follows for a
     * different component is swallowed. Any event that is not a press clears the memory, so only
     * the first such event is checked. This must run before handleControlKey.
     */
    private boolean handleLinuxMenuMnemonicBug(final KeyEvent kev)
    {
        if (PlatformInfo.isLinux()) {
            if (kev.getID() == KeyEvent.KEY_PRESSED) {
                if (kev.getComponent() instanceof JRootPane) {
                    fPressedComponent = kev.getComponent();
                }
            } else {
                if (kev.getID() == KeyEvent.KEY_TYPED &&
                    fPressedComponent != null &&
                    !fPressedComponent.equals(kev.getComponent())) {
                    return true;
                }
                fPressedComponent = null;
            }
        }
        return false;
    }

    /**
     * Windows only. After handleControlKey saved a char on a Ctrl press in a text component, the
     * next typed event in any text component clears the saved state. If that event is for the
     * saved component, it is redispatched with the saved char. The original is swallowed only when
     * its own char is a space; otherwise both are delivered.
     */
    private static boolean handleAltGr(KeyEvent kev)
    {
        if (sSavedKeyChar != ' ' &&
            kev.getComponent() instanceof JTextComponent &&
            PlatformInfo.isWindows() &&
            kev.getID() == KeyEvent.KEY_TYPED) {

            // Make the key reflect the AltGr at play.
            KeyEvent altGrEvent = new KeyEvent(kev.getComponent(),
                                               kev.getID(),
                                               kev.getWhen(),
                                               kev.getModifiers(),
                                               kev.getKeyCode(),
                                               sSavedKeyChar);
            sSavedKeyChar = ' ';
            // Read and clear before dispatching, so a nested dispatch cannot reuse the saved
            // state.
            Component savedComponent = sSavedComponent;
            sSavedComponent = null;

            // Make sure the correct component will get this
            if (savedComponent.equals(kev.getComponent())) {
                KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                kfm.dispatchKeyEvent(altGrEvent);
                if (kev.getKeyChar() == ' ') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only Ctrl-modified, non-modifier keys get here. The walk goes from the source to the top.
     * The first ancestor that is a ControlKeyOverride JComponent, wants the stroke, and maps it
     * (WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) to an enabled action wins.
     */
    private static boolean handleControlKey(final KeyEvent kev)
    {
        if ((kev.getModifiers() & KeyEvent.CTRL_MASK) == 0 || MJUtilities.isModifierOnly(kev.getKeyCode())) {
            return false;
        }

        if (PlatformInfo.isWindows() && kev.getComponent() instanceof ControlKeyInterceptor) {
            ((ControlKeyInterceptor)kev.getComponent()).processControlKey(kev);
        }

        // Walk up the component hierarchy until we find a key
        // override or goto the top
        if (kev.getComponent() instanceof JComponent) {
            // Every Windows Ctrl press passing a text ancestor overwrites the saved char, so an
            // earlier saved value never outlives the next Ctrl press.
            for (Component parent = kev.getComponent(); parent != null; parent = parent.getParent()) {
                // Takes care of Windows special characters.
                if (parent instanceof JTextComponent && PlatformInfo.isWindows() &&
                    kev.getID() == KeyEvent.KEY_PRESSED) {
                    // Holds the char code for the last ctrl key pressed (unset for anything NOT a ctrl key)
                    sSavedKeyChar = (kev.getKeyCode() == KeyEvent.VK_DEAD_DIAERESIS) ? kev.getKeyChar() : ' ';

                    // If not a ctrl key, consider for an alt key
                    if (sSavedKeyChar != ' ') {
                        sSavedComponent = parent;
                    } else if (kev.isAltDown()) {
                        // With Alt also down, only VK_BRACELEFT is saved.
                        sSavedKeyChar = (kev.getKeyCode() == KeyEvent.VK_BRACELEFT) ? kev.getKeyChar() : ' ';

                        if (sSavedKeyChar != ' ') {
                            sSavedComponent = parent;
                        }
                    }
                }

                // The parent must provide an override and be a component
                // that can contain other components
                if (!(parent instanceof ControlKeyOverride) || !(parent instanceof JComponent)) {
                    continue;
                }

                // Generate the potential hot key
                KeyStroke key = KeyStroke.getKeyStroke(kev.getKeyCode(), kev.getModifiers());

                // Make sure the parent wants this key
                if (!((ControlKeyOverride)parent).wantKey(key, kev.getComponent())) {
                    continue;
                }

                // Now see if there is an action bound to the key
                Object actionKey = ((JComponent)parent).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                        .get(key);

                if (actionKey == null) {
                    continue;
                }

                // Then, get the action that is bound
                Action action = ((JComponent)parent).getActionMap().get(actionKey);

                if (action == null || !action.isEnabled()) {
                    continue;
                }

                // Execute the action only if it is a press
                int id = kev.getID();

                if (id == KeyEvent.KEY_PRESSED) {
                    // The action sees the overriding ancestor as source and the input-map key's
                    // string as command. Release and typed events still return true below, so the
                    // focused component never gets them either.
                    action.actionPerformed(new ActionEvent(parent, id, actionKey.toString()));
                }

                // The key event is consumed for every event type of a bound key
                return true;
            }
        }
        return false;
    }
}
