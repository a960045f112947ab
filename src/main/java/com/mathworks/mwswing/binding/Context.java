package com.mathworks.mwswing.binding;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A place where actions are used (an editor, a command window, ...), with the per-context data of
 * each action it supports. GLOBAL (the bindings an action has of its own) and NONE (no bindings)
 * are the two contexts that an action can follow besides a component context; they support no
 * actions.
 */
public final class Context extends AbstractNamedUniqueID implements ContextID {

    public static final Context GLOBAL = new Context("Global", "Global", Collections.<ContextActionData>emptyList());

    public static final Context NONE = new Context("None", "None", Collections.<ContextActionData>emptyList());

    /** Keyed by action ID. */
    private final Map<String, ContextActionData> fActions = new LinkedHashMap<String, ContextActionData>();

    Context(String id, String name, Collection<ContextActionData> actions) {
        super(id, name);
        for (ContextActionData data : actions) {
            fActions.put(data.getActionData().getID(), data);
        }
    }

    /**
     * @throws IllegalStateException if the action is not supported in this context
     */
    public ContextActionData getContextAction(ActionDataID action) {
        final ContextActionData data = fActions.get(action.getID());
        if (data == null) {
            throw new IllegalStateException("Action " + action.getID() + " is not supported in context " + getID() + ".");
        }
        return data;
    }

    public boolean isSupportedAction(ActionDataID action) {
        return fActions.containsKey(action.getID());
    }

    /** @return false for GLOBAL and NONE, true for a component context */
    public boolean supportsActions() {
        return this != GLOBAL && this != NONE;
    }
}
