package com.mathworks.mwswing;

import java.awt.event.KeyEvent;

/**
 * A component that wants to see Ctrl-modified keys before they are dispatched (Windows only; see
 * {@link MKeyEventDispatcher}).
 */
public interface ControlKeyInterceptor
{
    void processControlKey(KeyEvent event);
}
