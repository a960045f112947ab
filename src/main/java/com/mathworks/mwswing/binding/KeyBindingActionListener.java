package com.mathworks.mwswing.binding;

import com.mathworks.mwswing.ExtendedAction;

import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Keeps an action in step with its entry in a KeyBindingManager: the action info gives it its
 * name and mnemonic (from the label), and a tip and icon when it has none; each binding change
 * sets its accelerator to the first single-stroke binding. Only when there is no single-stroke
 * binding does the first multi-stroke binding become its accelerator sequence.
 */
public class KeyBindingActionListener implements KeyBindingManagerListener {
    private final ExtendedAction fAction;
    private String fActionID;
    private String fContextID;

    public KeyBindingActionListener(ExtendedAction action) {
        fAction = action;
    }

    /**
     * @param label the label of the action, with an ampersand before its mnemonic
     */
    public void addActionInfo(String actionID, String contextID, String label, String defaultTip, Icon defaultIcon) {
        fActionID = actionID;
        fContextID = contextID;
        fAction.setName(label);
        if (fAction.getTip() == null) {
            fAction.setTip(defaultTip);
        }
        if (defaultIcon != null && fAction.getValue(Action.SMALL_ICON) == null && fAction.getButtonOnlyIcon() == null) {
            fAction.putValue(Action.SMALL_ICON, defaultIcon);
        }
    }

    public String getActionID() {
        return fActionID;
    }

    public String getContextID() {
        return fContextID;
    }

    public void keyBindingChanged(String actionID, String contextID, List<KeyStrokeList> oldKeyStrokeLists,
                                  List<KeyStrokeList> newKeyStrokeLists) {
        KeyStroke accelerator = null;
        KeyStroke[] sequence = null;
        if (newKeyStrokeLists != null) {
            for (KeyStrokeList binding : newKeyStrokeLists) {
                if (!binding.isMultiStroke()) {
                    accelerator = binding.getKeyStrokes().get(0);
                    break;
                } else if (sequence == null) {
                    sequence = binding.toKeyStrokeArray();
                }
            }
        }
        fAction.setAccelerator(accelerator);
        fAction.setAcceleratorSequence(accelerator == null ? sequence : null);
    }
}
