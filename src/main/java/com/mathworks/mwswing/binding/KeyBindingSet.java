package com.mathworks.mwswing.binding;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A named, identified set of key bindings. Subclasses supply the per-context lookups, and this
 * class combines them.
 */
public abstract class KeyBindingSet extends AbstractNamedUniqueID {
    private final boolean fSupportsMac;
    private final boolean fIsModifiedDefault;

    /**
     * Creates a KeyBindingSet.
     * 
     * @param id   set identifier
     * @param name set name
     */

    protected KeyBindingSet(String id, String name, boolean supportsMac) {
        this(id, name, supportsMac, false);
    }

    protected KeyBindingSet(String id, String name, boolean supportsMac, boolean isModifiedDefault) {
        super(id, name);
        fSupportsMac = supportsMac;
        fIsModifiedDefault = isModifiedDefault;
    }

    /**
    * Returns true if the KeyBindingSet works on the Mac.
    * 
    * @return true if the KeyBindingSet works on the Mac, false otherwise.
    */
    public boolean isSupportedOnMac() {
        return fSupportsMac;
    }

    /**
    * Returns true if the KeyBindingSet is the modified version of the default shortcuts.
    * 
    * @return true if the KeyBindingSet is the modified version of the default shortcuts, false otherwise.
    */
    public boolean isModifiedDefault() {
        return fIsModifiedDefault;
    }

    /**
     * Returns the global key bindings for a given action.
     * @param data specifies the action data.
     * @return the global key bindings for the given action.
     */
    public abstract List<KeyStrokeList> getActionGlobalKeyBindings(ActionData data);

    /**
     * Returns the KeyBinding for a given action and component.  Will return both the global and local
     * (action and component specific) key bindings.
     * @param context the given context
     * @param data specifies the action data.
     * @return the KeyBinding for the given action and component.
     */
    public final List<KeyStrokeList> getKeyBindings(Context context, ActionData data) {
        // Global bindings come first, then non-global ones. Both lookups must return a list, not
        // null, since addAll is applied to each.
        List<KeyStrokeList> keyBindings = new LinkedList<KeyStrokeList>();
        keyBindings.addAll(this.getGlobalKeyBindings(context, data));
        keyBindings.addAll(this.getNonGlobalKeyBindings(context, data));
        // Callers get a read-only copy, so changes to it cannot reach the set.
        return Collections.unmodifiableList(keyBindings);
    }

    /**
     * Returns only the local (action and component specific) key bindings for a given action and component.
     * @param context the given context
     * @param data specifies the action and component data.
     * @return only the local key bindings for the given action and component.
     */
    public abstract List<KeyStrokeList> getNonGlobalKeyBindings(Context context, ActionDataID data);

    /**
     * Returns only the global key bindings for a given action and component.
     * @param context the given context
     * @param data specifies the action data.
     * @return only the global key bindings for the given action.
     */
    public abstract List<KeyStrokeList> getGlobalKeyBindings(Context context, ActionData data);

    /**
     * Returns the context that the action follows for a given context and action.
     * @param contextID the given context.
     * @param data specifies the action.
     * @return the context that the action follows for the given context and action.
     */
    public abstract Context getFollowsContext(Context contextID, ActionDataID data);

    /**
     * Returns true if the action follows the global context, false otherwise.
     */
    public final boolean followsGlobalContext(Context contextID, ActionDataID data) {
        // A null follows-context counts as not global.
        return Context.GLOBAL.equals(getFollowsContext(contextID, data));
    }

    /**
     * Returns true if the action follows the component context, false otherwise.
     */
    public abstract boolean getFollowsComponentContext(Context contextID, ActionDataID data);
}
