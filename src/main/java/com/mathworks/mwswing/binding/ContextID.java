package com.mathworks.mwswing.binding;

/**
 * The identity of a context (see Context).
 */
public interface ContextID {
    String getID();
}
