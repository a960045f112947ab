package com.mathworks.mwswing.binding;

/**
 * Resolves the IDs that the XML readers meet into registered sets, actions and contexts.
 * The get methods throw IllegalStateException for an unknown ID.
 */
public interface KeyBindingManagerRegistry {
    DefaultKeyBindingSet getDefaultKeyBindingSet(String id);

    ActionData getActionData(String id);

    Context getContext(String id);

    boolean containsContext(String id);

    boolean containsAction(String id);
}
