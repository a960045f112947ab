package com.mathworks.mwswing.binding;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * What a custom key binding set says about an action in one context: whether the action follows
 * the GLOBAL context (else it follows NONE) and its local bindings there.
 */
public class CustomActionInfo {
    boolean fFollowsGlobal;
    List<KeyStrokeList> fLocalBindings = new LinkedList<KeyStrokeList>();

    CustomActionInfo() {
    }

    public boolean isFollowingGlobal() {
        return fFollowsGlobal;
    }

    /** @return the local bindings, read-only */
    public List<KeyStrokeList> getLocalBindings() {
        return Collections.unmodifiableList(fLocalBindings);
    }

    /**
     * @return true when this info says no more than the parent set does for the action in the
     *         context: the same follows-GLOBAL state and the same local bindings
     */
    boolean hasNoCustomInfo(Context context, ActionDataID action, DefaultKeyBindingSet parent) {
        return fFollowsGlobal == (parent.getFollowsContext(context, action) == Context.GLOBAL)
                && fLocalBindings.equals(parent.getNonGlobalKeyBindings(context, action));
    }
}
