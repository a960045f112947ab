package com.mathworks.mwswing.binding;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.util.PlatformInfo;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

/**
 * TestActionUtils contains methods that can be used in testing to ensure that actions are set up correctly.
 */
public class TestActionUtils {
    private TestActionUtils() {
    }

    /**
     * Checks if the action has all the correct properties for all the sets of the manager on the
     * current platform and prints out an error message for the incorrect properties.  If the
     * properties did not have the correct values an <code>IllegalStateException</code> is thrown.
     *
     * @param keyBindingManager  the keybinding manager to test.
     * @param action the action to check the properties of
     * @param name the action name
     * @param tip the action tip
     * @param mnemonic the action mnemonic
     * @param accelerator the action accelerator
     * @param component the action component
     * @param icon the action icon
     * @return true if all the action properties are valid for all sets
     * @exception java.lang.IllegalStateException the action properties are not valid for the given keyBindingManager
     */
    public static boolean checkActionProperties(final KeyBindingManager keyBindingManager, final MJAbstractAction action, final String name, final String tip, final char mnemonic, final KeyStroke accelerator, final String component, final Icon icon) {
        // The current set is switched to each set in turn and restored in finally, even when a
        // check throws.
        final Collection allSets = keyBindingManager.getAllSetsForPlatform();
        KeyBindingSet oldKeyBindingSet = keyBindingManager.getCurrentKeyBindingSet();
        try {
            boolean isvalid = true;
            // Every set is checked before throwing, so all mismatches get printed, not just the
            // first.
            for (final Iterator iterator = allSets.iterator(); iterator.hasNext();) {
                final KeyBindingSet set = (KeyBindingSet) iterator.next();
                keyBindingManager.setCurrentKeyBindingSet(set.getID());

                // Name and tip are only checked in an English locale.
                if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                    final boolean isName = name.equals(action.getName());
                    printErrorMessage(isName, "Name", set, name, action.getName());

                    final boolean isTip = tip.equals(action.getTip());
                    printErrorMessage(isTip, "Tooltip", set, tip, action.getTip());
                    isvalid = isvalid && isName && isTip;
                }

                // A null accelerator passes only when the action also has none.
                final boolean isAccel = (accelerator == null && action.getAccelerator() == null)
                        || (accelerator != null && accelerator.equals(action.getAccelerator()));
                printErrorMessage(isAccel, "Keystroke", set, accelerator, action.getAccelerator());

                // Test if the multi-stroke keybinding was removed
                final boolean isNotMulti = (action.getAcceleratorSequence() == null);
                printErrorMessage(isNotMulti, "Multi-stroke keybinding", set, null, action.getAcceleratorSequence());

                boolean isMnem = true;
                // Mnemonics are not checked on the Mac. Elsewhere the action must have a
                // MnemonicKey value.
                if (!PlatformInfo.isMacintosh()) {
                    isMnem = mnemonic == ((Integer) action.getValue("MnemonicKey")).intValue();
                    printErrorMessage(isMnem, "Mnemonic", set, (int) mnemonic, action
                            .getValue("MnemonicKey"));
                }
                final boolean isComponent = component.equals(action.getComponentName());
                printErrorMessage(isComponent, "Component", set, component, action.getComponentName());

                // Icons are compared by toString, and a null icon passes only when the action also
                // has none.
                final boolean isIcon = (icon == null && action.getButtonOnlyIcon() == null)
                        || (icon != null && action.getButtonOnlyIcon() != null && icon.toString()
                                .equals(action.getButtonOnlyIcon().toString()));
                printErrorMessage(isIcon, "Icon", set, icon, action.getButtonOnlyIcon());
                isvalid = isvalid && isAccel && isNotMulti && isMnem && isComponent && isIcon;
            }
            // Failure throws instead of returning false, so this never returns false.
            if (!isvalid) {
                throw new IllegalStateException("Error was found in checkActionProperties for action '" + name + "'.");
            }
            return isvalid;
        } finally {
            keyBindingManager.setCurrentKeyBindingSet(oldKeyBindingSet.getID());
        }
    }

    /**
     * Checks if the InputMap contains the Action correctly and prints out an error message
     * for the incorrect InputMap.  If the InputMap did not have the correct values an
     * <code>IllegalStateException</code> is thrown.
     *
     * @param keyBindingManager  the keybinding manager to test.
     * @param inputMap this input map to check
     * @param actionName the name of action
     * @param accelerator the action accelerator
     * @return true if the InputMap is valid for all sets
     * @exception java.lang.IllegalStateException the action properties are not valid for at least one of the keyBindingSets.
     */
    public static boolean checkInputMap(final KeyBindingManager keyBindingManager, final InputMap inputMap, final String actionName, final KeyStroke accelerator) {
        // Each lookup relies on inputMap reflecting the set made current just before it.
        final Collection allSets = keyBindingManager.getAllSetsForPlatform();
        KeyBindingSet oldKeyBindingSet = keyBindingManager.getCurrentKeyBindingSet();
        try {
            boolean isvalid = true;
            for (final Iterator iterator = allSets.iterator(); iterator.hasNext();) {
                final KeyBindingSet set = (KeyBindingSet) iterator.next();
                keyBindingManager.setCurrentKeyBindingSet(set.getID());
                final Object mappedActionName = inputMap.get(accelerator);
                final boolean isActionKey = actionName.equals(mappedActionName);
                printErrorMessage(isActionKey, "InputMap", set, actionName, mappedActionName);
                isvalid = isvalid && isActionKey;
            }
            if (!isvalid) {
                throw new IllegalStateException("Error was found in testInputMaps for action '" + actionName + "'.");
            }
            return isvalid;
        } finally {
            keyBindingManager.setCurrentKeyBindingSet(oldKeyBindingSet.getID());
        }

    }

    /**
     * Adds a dummy action to the keyBindingManager.
     *
     * @param keyBindingManager the manager to add to.
     * @param name the ID of the context the action is bound in
     * @param actionID the id of the action
     * @return the MJAbstractAction for the given name and actionID
     */
    public static MJAbstractAction createDummyAction(final KeyBindingManager keyBindingManager, final String name, final String actionID) {
        // The action does nothing when performed. It exists only so the manager has an action
        // registered under actionID.
        final MJAbstractAction dummyAction = new MJAbstractAction() {
            public void actionPerformed(final ActionEvent e) {
            }
        };
        keyBindingManager.addKeyBindingAndActionInfo(name, actionID, dummyAction);
        return dummyAction;
    }

    /**
     * Prints an error message if a check failed, without failing execution.
     *
     * @param isEqual if true then there is no error
     * @param prop the property that is being checked.
     * @param set the set being used.
     * @param expected the expected Object.
     * @param foundObj the found Object.
     */
    private static void printErrorMessage(final boolean isEqual, final String prop, final KeyBindingSet set, final Object expected, final Object foundObj) {
        // Only reports a mismatch. The callers decide whether to throw.
        if (!isEqual) {
            System.out.println(prop + " is wrong for set '" + set.getID() + "'. Expected '" + expected
                    + "' but got '" + foundObj + "'.");
        }
    }
}
