package com.mathworks.mwswing.binding;

/**
 * The identity of a built-in key binding set (see DefaultKeyBindingSet).
 */
public interface DefaultKeyBindingSetID {
    String getID();
}
