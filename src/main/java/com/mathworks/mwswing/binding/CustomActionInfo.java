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
     * @return true when this info says no more than the set would show without it for the action
     *         in the context: the same follows-GLOBAL state and the same local bindings. Without
     *         it, a context that follows a component context in the parent set shows what the set
     *         has for that context; any other context shows the parent's.
     */
    boolean hasNoCustomInfo(Context context, ActionDataID action, CustomKeyBindingSet set) {
        final DefaultKeyBindingSet parent = set.getParent();
        final boolean follows = parent.getFollowsComponentContext(context, action);
        final KeyBindingSet shown = follows ? set : parent;
        final Context resolved = follows ? parent.getFollowsContext(context, action) : context;
        return fFollowsGlobal == shown.followsGlobalContext(resolved, action)
                && fLocalBindings.equals(shown.getNonGlobalKeyBindings(resolved, action));
    }
}
