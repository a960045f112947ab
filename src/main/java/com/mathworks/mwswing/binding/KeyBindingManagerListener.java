package com.mathworks.mwswing.binding;

import java.util.List;

/**
 * Told by a KeyBindingManager when the bindings of an (action, context) pair change.
 */
public interface KeyBindingManagerListener {
    /**
     * @param oldKeyStrokeLists the previous bindings, or null when there were none to replace
     * @param newKeyStrokeLists the new bindings, or null when the bindings are being removed
     */
    void keyBindingChanged(String actionID, String contextID, List<KeyStrokeList> oldKeyStrokeLists,
                           List<KeyStrokeList> newKeyStrokeLists);
}
