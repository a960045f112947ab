/*
 * Provides the fixed, built-in key binding sets: three platform defaults that are offered as a
 * list, and an EMPTY set that is not part of that list. Binding lookups hand this set to
 * ActionData or to the context's ContextActionData, so per-set data is chosen by whichever set is
 * passed. Global bindings are found by following a context's follows-context chain until it
 * reaches GLOBAL.
 */
package com.mathworks.mwswing.binding;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The built-in key binding sets.
 */
public final class DefaultKeyBindingSet extends KeyBindingSet implements DefaultKeyBindingSetID {

    /**
     * Default set for Windows.
     */
    public static final DefaultKeyBindingSet WINDOWS = new DefaultKeyBindingSet("Windows", "Windows Default Set", false);

    /**
     * Default set for Emacs.
     */
    public static final DefaultKeyBindingSet EMACS = new DefaultKeyBindingSet("Emacs", "Emacs Default Set", false);

    /**
     * Default set for Mac.
     */
    public static final DefaultKeyBindingSet MAC = new DefaultKeyBindingSet("Mac", "Mac Default Set", true);

    /**
     * Holds WINDOWS, EMACS and MAC in that order. EMPTY is declared after this array, so it is
     * never included in it.
     */
    private static final DefaultKeyBindingSet[] DEFAULT_SETS = { WINDOWS, EMACS, MAC };

    /**
     * Set with no bindings; not part of the default sets.
     */
    public static final DefaultKeyBindingSet EMPTY = new DefaultKeyBindingSet("EmptyBaseSet", "Set with no bindings", true);

    private DefaultKeyBindingSet(String aID, String aDescription, boolean aSupportedOnMac) {
        super(aID, aDescription, aSupportedOnMac);
    }

    public List<KeyStrokeList> getActionGlobalKeyBindings(ActionData aActionData) {
        return aActionData.getBindings(this);
    }

    /**
     * Follows the context chain recursively. For example, if context A follows B and B follows
     * GLOBAL, A's result is B's result, which is the action's global bindings. If the context
     * follows neither GLOBAL nor a component context, the result is an empty list. The recursion
     * ends only when the chain reaches GLOBAL or a context whose follows-component flag is false.
     */
    public List<KeyStrokeList> getGlobalKeyBindings(Context aContext, ActionData aActionData) {
        List<KeyStrokeList> lKeyBindings = new LinkedList<KeyStrokeList>();
        ContextActionData lData = aContext.getContextAction(aActionData);

        Context lFollowsContext = lData.getFollowsContext(this);
        if (lFollowsContext == Context.GLOBAL) {
            lKeyBindings.addAll(getActionGlobalKeyBindings(aActionData));
        } else if (lData.getFollowsComponentContext(this)) {
            lKeyBindings.addAll(getGlobalKeyBindings(lFollowsContext, aActionData));
        }
        return Collections.unmodifiableList(lKeyBindings);
    }

    public List<KeyStrokeList> getNonGlobalKeyBindings(Context aContext, ActionDataID aActionDataID) {
        return aContext.getContextAction(aActionDataID).getNonGlobalKeyBindings(this);
    }

    public boolean getFollowsComponentContext(Context aContext, ActionDataID aActionDataID) {
        return aContext.getContextAction(aActionDataID).getFollowsComponentContext(this);
    }

    public Context getFollowsContext(Context aContext, ActionDataID aActionDataID) {
        return aContext.getContextAction(aActionDataID).getFollowsContext(this);
    }

    public static Collection<DefaultKeyBindingSet> getDefaultKeyBindingSets() {
        // Arrays.asList is backed by DEFAULT_SETS, so the unmodifiable wrapper keeps callers from
        // writing through to the shared array.
        return Collections.unmodifiableList(Arrays.asList(DEFAULT_SETS));
    }

}
