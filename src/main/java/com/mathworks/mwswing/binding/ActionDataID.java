package com.mathworks.mwswing.binding;

/**
 * The identity of an action (see ActionData).
 */
public interface ActionDataID {
    String getID();
}
