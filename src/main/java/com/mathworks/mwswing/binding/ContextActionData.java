package com.mathworks.mwswing.binding;

import com.mathworks.util.InitializationHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The data of an action within one context, per default key binding set: the context whose
 * bindings the action follows (GLOBAL when nothing is said, so the action keeps its own
 * bindings), and the bindings local to the context. As in ActionData, a set with no entry of its
 * own falls back to the Unspecified follows context and bindings; the EMPTY set has no local
 * bindings. Following a component context means taking that context's bindings instead.
 */
public final class ContextActionData extends InitializationHelper {
    private final ActionData fActionData;
    private final Map<String, Context> fFollowsBySet = new HashMap<String, Context>();
    private Context fUnspecifiedFollows;
    private final Map<String, List<KeyStrokeList>> fBindingsBySet = new HashMap<String, List<KeyStrokeList>>();
    private final List<KeyStrokeList> fUnspecifiedBindings = new LinkedList<KeyStrokeList>();

    ContextActionData(ActionData actionData) {
        fActionData = actionData;
    }

    ActionData getActionData() {
        return fActionData;
    }

    void setFollowsContext(DefaultKeyBindingSetID set, Context context) {
        checkMutable();
        fFollowsBySet.put(set.getID(), context);
    }

    void setUnspecifiedFollowsContext(Context context) {
        checkMutable();
        fUnspecifiedFollows = context;
    }

    void addUnspecifiedBindings(KeyStrokeList binding) {
        checkMutable();
        if (!fUnspecifiedBindings.contains(binding)) {
            fUnspecifiedBindings.add(binding);
        }
    }

    void addKeyBinding(DefaultKeyBindingSetID set, KeyStrokeList binding) {
        checkMutable();
        List<KeyStrokeList> list = fBindingsBySet.get(set.getID());
        if (list == null) {
            list = new LinkedList<KeyStrokeList>();
            fBindingsBySet.put(set.getID(), list);
        }
        if (!list.contains(binding)) {
            list.add(binding);
        }
    }

    public Context getFollowsContext(DefaultKeyBindingSetID set) {
        checkImmutable();
        Context context = fFollowsBySet.get(set.getID());
        if (context == null) {
            context = fUnspecifiedFollows;
        }
        return context == null ? Context.GLOBAL : context;
    }

    public boolean getFollowsComponentContext(DefaultKeyBindingSetID set) {
        return getFollowsContext(set).supportsActions();
    }

    public List<KeyStrokeList> getNonGlobalKeyBindings(DefaultKeyBindingSetID set) {
        if (getFollowsComponentContext(set)) {
            return getFollowsContext(set).getContextAction(fActionData).getNonGlobalKeyBindings(set);
        }
        List<KeyStrokeList> bindings = fBindingsBySet.get(set.getID());
        if (bindings == null) {
            bindings = set == DefaultKeyBindingSet.EMPTY ? Collections.<KeyStrokeList>emptyList() : fUnspecifiedBindings;
        }
        return Collections.unmodifiableList(bindings);
    }
}
