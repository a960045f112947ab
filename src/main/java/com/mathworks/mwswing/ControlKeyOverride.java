package com.mathworks.mwswing;

import java.awt.Component;

import javax.swing.KeyStroke;

/**
 * A container whose WHEN_ANCESTOR_OF_FOCUSED_COMPONENT bindings for Ctrl keys take precedence over
 * those of the focused descendant (see {@link MKeyEventDispatcher}).
 */
public interface ControlKeyOverride
{
    /**
     * @param key the Ctrl-modified key stroke
     * @param focusOwner the component the key event is for
     * @return <code>true</code> if this container's binding should handle the key
     */
    boolean wantKey(KeyStroke key, Component focusOwner);
}
