package com.mathworks.mwswing.binding;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.KeyStroke;

/**
 * A CustomKeyBindingSet is a mutable implementation of a KeyBindingSet in which keybindings can be
 * added, edited, removed, and respond correctly to overrides/modifications.
 * <p/>
 * A CustomKeyBindingSet has a parent DefaultKeyBindingSet. Any property that is not customized in
 * this set is looked up in the parent.
 * <p/>
 * The structure is similar to a DefaultKeyBindingSet, in that one can separate a property into
 * global, local, and if-follows.
 */
public final class CustomKeyBindingSet extends KeyBindingSet {
    /**
     * Actions with an entry here override the parent's global bindings completely. An empty list
     * means the action is customized to have no global bindings, which hides the parent's; it does
     * not mean the action is unmodified.
     */
    private Map<ActionData, List<KeyStrokeList>> fGlobalMap = new HashMap<ActionData, java.util.List<KeyStrokeList>>();
    /**
     * Per-context overrides, keyed by context and then by action. An action missing from the inner
     * map falls back to the parent or to the context it follows.
     */
    private Map<ContextID, Map<ActionDataID, ModifiableCustomActionInfo>> fContextEntryMap = new HashMap<ContextID, Map<ActionDataID, ModifiableCustomActionInfo>>();
    private final DefaultKeyBindingSet fParent;
    /**
     * Passing this to addGlobalBinding creates the action's entry but adds nothing to it. That
     * records "no bindings" as a customization.
     */
    private static final KeyStrokeList EMPTY_KEYBINDING = null;

    /**
     * Creates a new CustomKeyBindingSet.
     *
     * @param id        - The id of the set.
     * @param parentSet - The parent set. Must be a DefaultKeyBindingSet or CustomKeyBindingSet. If a
     *                  CustomKeyBindingSet, the new CustomKeyBindingSet will have the same parent and a copy of its customizations.
     * @param name      - The name of the set.
     */
    public CustomKeyBindingSet(final String id, final KeyBindingSet parentSet, final String name, final boolean supportedOnMac) {
        this(id, parentSet, name, supportedOnMac, false);
    }

    public CustomKeyBindingSet(final String id, final KeyBindingSet parentSet, final String name, final boolean supportedOnMac, final boolean modifiedDefault) {
        super(id, name, supportedOnMac, modifiedDefault);

        // Copying from another custom set flattens the chain: the new set takes that set's
        // DefaultKeyBindingSet as its parent, so fParent is never itself a custom set. The binding
        // lists and info objects are copied so the two sets can be edited independently; the
        // KeyStrokeList elements themselves are shared.
        if (parentSet instanceof CustomKeyBindingSet) {
            final CustomKeyBindingSet custom = (CustomKeyBindingSet) parentSet;
            fParent = custom.fParent;
            fGlobalMap = new HashMap<ActionData, java.util.List<KeyStrokeList>>();
            for (final Map.Entry<ActionData, List<KeyStrokeList>> currentEntry : custom.fGlobalMap.entrySet())
                fGlobalMap.put(currentEntry.getKey(), new LinkedList<KeyStrokeList>(currentEntry.getValue()));

            fContextEntryMap = new HashMap<ContextID, Map<ActionDataID, ModifiableCustomActionInfo>>();
            for (final Map.Entry<ContextID, Map<ActionDataID, ModifiableCustomActionInfo>> currentEntry : custom.fContextEntryMap.entrySet()) {
                final Map<ActionDataID, ModifiableCustomActionInfo> newMap = new HashMap<ActionDataID, ModifiableCustomActionInfo>();
                final Set<Map.Entry<ActionDataID, ModifiableCustomActionInfo>> entries = currentEntry.getValue().entrySet();
                for (final Map.Entry<ActionDataID, ModifiableCustomActionInfo> newEntry : entries) {
                    newMap.put(newEntry.getKey(), newEntry.getValue().copy());
                }
                fContextEntryMap.put(currentEntry.getKey(), newMap);
            }
        } else {
            assert parentSet instanceof DefaultKeyBindingSet;
            fParent = (DefaultKeyBindingSet) parentSet;
        }
    }

    /**
     * Remove a global action keybinding from the set. Should be used carefully.
     *
     * @param kstrokes The keystrokes of the keybindings.
     * @param action   The action that defines the key binding which is being removed.
     */
    public void removeGlobalBinding(final KeyStrokeList kstrokes, final ActionData action) {
        // An entry for the action means it is already overridden. Without one, the action's
        // current global bindings are the parent's.
        final List<KeyStrokeList> bindings = fGlobalMap.get(action);
        if (bindings != null) { //if this action is already modified
            //First remove the binding.
            if (bindings.remove(kstrokes))
                if (bindings.equals(fParent.getActionGlobalKeyBindings(action))) { //if these are the parent's bindings and no longer differ at all, then remove the action
                    fGlobalMap.remove(action); //remove the action, making us be like the parent again.

                }
        } else {//Tricky - we need to copy all the parent's bindings, except this one. Do this by first making a list of all the action keystrokes.
            // With no entry, this returns the parent's list, so the copy starts from the parent's
            // bindings.
            final List<KeyStrokeList> newBindings = new LinkedList<KeyStrokeList>(getActionGlobalKeyBindings(action));
            if (newBindings.remove(kstrokes)) { // This will be false if the binding isn't present.
                // With no entry yet, an empty result would otherwise store nothing and leave the
                // parent's bindings in effect.
                if (newBindings.isEmpty()) {//Special case! If we're removing the only binding for this action, we need to indicate that an empty list of bindings
                    addGlobalBinding(action, EMPTY_KEYBINDING);//exists for this action
                } else
                    for (final KeyStrokeList newKbs : newBindings)
                        addGlobalBinding(action, newKbs); //add all the actions back
            }
        }
    }

    /**
     * Adds a global key binding on top of the action's current global keybindings.
     */
    public void addGlobalBindingToExistingEntries(final ActionData action, final KeyStroke... kstrokes) {
        // Without first copying the current bindings, addGlobalBinding would start from an empty
        // list, and the new binding would replace the parent's instead of being added to them.
        if (fGlobalMap.get(action) == null) // if not modified,
            fGlobalMap.put(action, new LinkedList<KeyStrokeList>(getActionGlobalKeyBindings(action))); // first set the map to be the same as parent's map, making it modifiable
        addGlobalBinding(action, new KeyStrokeList(kstrokes)); // then add another list
    }

    /**
     * Adds a global action key bindings.
     *
     * @param action          The action whose binding is being modified.
     * @param globalBindingKS The new globalBinding.
     */
    public void addGlobalBindings(final ActionData action, final List<KeyStrokeList> globalBindingKS) {
        // A null list records the action as having no global bindings. A non-null empty list adds
        // nothing and creates no entry, so the action keeps whatever it had.
        if (globalBindingKS != null)
            for (final KeyStrokeList globalBinding : globalBindingKS)
                addGlobalBinding(action, globalBinding);
        else
            addGlobalBinding(action, EMPTY_KEYBINDING); // indicates that the action has bindings, but they are all empty.
    }

    /**
     * Add a global key binding.
     */
    public void addGlobalBinding(final ActionData action, final KeyStrokeList kstrokes) {
        List<KeyStrokeList> actionBindings = fGlobalMap.get(action);
        if (actionBindings == null)
            fGlobalMap.put(action, actionBindings = new LinkedList<KeyStrokeList>());
        // Duplicates are skipped, so adding the same KeyStrokeList twice leaves one copy.
        if (kstrokes != EMPTY_KEYBINDING && !actionBindings.contains(kstrokes)) // prevent duplication
            actionBindings.add(kstrokes);
    }

    /**
     * Compares the parent's global keybindings to this keybinding set's global keybindings and removes duplicate global keybinidngs.
     */
    public void removeGlobalParentDuplicates() {
        // Entries are removed through the iterator; removing them from fGlobalMap during the loop
        // would throw ConcurrentModificationException.
        final Iterator<Map.Entry<ActionData, List<KeyStrokeList>>> iter = fGlobalMap.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<ActionData, List<KeyStrokeList>> entry = iter.next();
            if (entry.getValue().equals(fParent.getActionGlobalKeyBindings(entry.getKey())))
                iter.remove(); //this defers to parent, remove the action
        }
    }

    /**
     * Add a keybinding.
     *
     * @param context  The context of this keybinding.
     * @param id       The ID of the action data associated with the keybinding.
     * @param kstrokes The list of keystrokes. For a single action, only one keyBinding may be present.
     */
    public void addCustomKeyBinding(final Context context, final ActionDataID id, final KeyStroke... kstrokes) {
        final KeyStrokeList newBinding = new KeyStrokeList(kstrokes);
        final Map<ActionDataID, ModifiableCustomActionInfo> contextInfo = getContextInfo(context);
        // The first customization starts from what the context shows now (see getOrPutCurrentInfo),
        // so adding one binding keeps everything else. As for global bindings, duplicates are
        // skipped.
        final ModifiableCustomActionInfo custom = getOrPutCurrentInfo(contextInfo, context, id);
        custom.addBinding(newBinding);
        // Adding a binding can make the entry match the parent again, in which case the entry
        // is dropped.
        removeInfoIfNoCustom(contextInfo, custom, context, id);
    }

    /**
     * Remove a keybinding.
     *
     * @param binding The keybinding to remove.
     * @param context The context of this keybinding.
     * @param id      The ID of the action data associated with the keybinding.
     */
    public void removeCustomKeyBinding(final KeyStrokeList binding, final Context context, final ActionDataID id) {
        final Map<ActionDataID, ModifiableCustomActionInfo> contextMap = getContextInfo(context);
        final ModifiableCustomActionInfo custom = contextMap.get(id);
        // A stored entry that lacks the binding is an error. With no stored entry, the binding is
        // removed from what the context shows now (see getOrPutCurrentInfo).
        if (custom != null && !custom.fLocalBindings.contains(binding))
            throw new IllegalStateException("Incorrect binding asked to be removed.");
        final ModifiableCustomActionInfo edited = getOrPutCurrentInfo(contextMap, context, id);
        edited.fLocalBindings.remove(binding);
        removeInfoIfNoCustom(contextMap, edited, context, id);
    }

    /**
     * Returns the stored entry, first storing one that holds what the context shows now if there is
     * none: this set's local bindings for it, and the follows flag of the context at the end of its
     * follows chain, resolved as CustomKeyBindingSetUtils.transformToSetWithEmptyParent does.
     */
    private ModifiableCustomActionInfo getOrPutCurrentInfo(final Map<ActionDataID, ModifiableCustomActionInfo> contextInfo, final Context context,
            final ActionDataID id) {
        ModifiableCustomActionInfo custom = contextInfo.get(id);
        if (custom == null) {
            final Context resolved = getFollowsComponentContext(context, id) ? getFollowsContext(context, id) : context;
            custom = new ModifiableCustomActionInfo(followsGlobalContext(resolved, id), new LinkedList<KeyStrokeList>(getNonGlobalKeyBindings(context, id)));
            contextInfo.put(id, custom);
        }
        return custom;
    }

    /**
     * Gets the map of context info for this context. Creates a new one if one doesn't exist.
     */
    private Map<ActionDataID, ModifiableCustomActionInfo> getContextInfo(final ContextID context) {
        Map<ActionDataID, ModifiableCustomActionInfo> contextInfo = fContextEntryMap.get(context);
        if (contextInfo == null) {
            // The map is created and stored even for lookups that end up storing nothing, so
            // fContextEntryMap can hold empty per-context maps; isInfoEqual does not count them.
            contextInfo = new HashMap<ActionDataID, ModifiableCustomActionInfo>();
            fContextEntryMap.put(context, contextInfo);
        }
        return contextInfo;
    }

    /**
     * Set the custom information for an action and context.
     *
     * @param context            The context.
     * @param id                 The ID of the action data associated with the keybinding.
     * @param localFollowsGlobal Whether the action follows the global context.
     * @param bindings           The list of keybindings.
     */
    public void setCustomKeyBindings(final ContextID context, final ActionDataID id, final boolean localFollowsGlobal, final List<KeyStrokeList> bindings) {
        final Map<ActionDataID, ModifiableCustomActionInfo> contextInfo = getContextInfo(context);
        // A copy of the list is stored, so later edits through this set leave the caller's list alone.
        contextInfo.put(id, new ModifiableCustomActionInfo(localFollowsGlobal, bindings == null ? null : new LinkedList<KeyStrokeList>(bindings)));
    }

    /**
     * Sets whether a given context-action combo follows global or custom.
     */
    public void changeFollowsGlobal(final Context context, final ActionDataID id, final boolean doesFollowGlobal) {
        final Map<ActionDataID, ModifiableCustomActionInfo> contextInfo = getContextInfo(context);
        // With no entry, one is made from what the context shows now (see getOrPutCurrentInfo), so
        // its bindings stay unchanged; it is dropped again if the flag is the one shown already.
        final ModifiableCustomActionInfo custom = getOrPutCurrentInfo(contextInfo, context, id);
        custom.setFollowsGlobal(doesFollowGlobal);
        removeInfoIfNoCustom(contextInfo, custom, context, id);
    }

    /*
     * If there is no difference from the parent, remove stored information. Should be used when removing local bindings or changes follows global.
     */
    private void removeInfoIfNoCustom(final Map<ActionDataID, ModifiableCustomActionInfo> contextInfo, final ModifiableCustomActionInfo custom, final Context context,
            final ActionDataID id) {
        if (custom.hasNoCustomInfo(context, id, this))
            contextInfo.remove(id);
    }


    /**
     * The returned list is a read-only view of the stored list. It is not a copy.
     */
    @Override
    public List<KeyStrokeList> getActionGlobalKeyBindings(final ActionData action) {
        final List<KeyStrokeList> output = fGlobalMap.get(action);
        if (output != null)
            return Collections.unmodifiableList(output);
        else
            return fParent.getActionGlobalKeyBindings(action);
    }

    @Override
    public List<KeyStrokeList> getGlobalKeyBindings(final Context context, final ActionData action) {
        // A custom entry can only follow Global or nothing. Without an entry, a context that
        // follows a component context takes that context's global bindings recursively.
        final ModifiableCustomActionInfo custom = getModifiableCustomActionInfo(context, action);
        if (custom != null)
            return custom.fFollowsGlobal ? getActionGlobalKeyBindings(action) : Collections.unmodifiableList(Collections.<KeyStrokeList>emptyList());
        else { // not modified, so we will need to use parent context and/or component context if necessary.
            final List<KeyStrokeList> output = new LinkedList<KeyStrokeList>();
            // Resolution goes through the parent, so what a context follows is decided by the
            // parent set.
            final ContextActionData contextData = context.getContextAction(action);
            Context followsContext = contextData.getFollowsContext(fParent);
            if (followsContext == Context.GLOBAL)
                output.addAll(getActionGlobalKeyBindings(action));
            else if (contextData.getFollowsComponentContext(fParent))
                output.addAll(getGlobalKeyBindings(followsContext, action));

            return Collections.unmodifiableList(output);
        }
    }


    @Override
    public List<KeyStrokeList> getNonGlobalKeyBindings(final Context context, final ActionDataID id) {
        final ModifiableCustomActionInfo custom = getModifiableCustomActionInfo(context, id);
        // Callers get a copy, so later edits to this set do not change the list they hold.
        if (custom != null) { // if it is modified, use the modification.
            final List<KeyStrokeList> output = new LinkedList<KeyStrokeList>();
            output.addAll(custom.fLocalBindings); //add all the bindigns
            return Collections.unmodifiableList(output);
        } else { // not modified, so we will need to use parent context and/or component context if necessary.
            final ContextActionData contextData = context.getContextAction(id);
            final Context followsContext = contextData.getFollowsContext(fParent);
            // When the context follows a component context, that context is resolved through this
            // set, so customizations there apply here too.
            if (contextData.getFollowsComponentContext(fParent)) {
                final List<KeyStrokeList> output = new LinkedList<KeyStrokeList>();
                output.addAll(getNonGlobalKeyBindings(followsContext, id)); //follows just means 'use this context's bindings'
                return Collections.unmodifiableList(output);
            }
            //if the first two if-statements fail:
            return fParent.getNonGlobalKeyBindings(context, id);
        }
    }

    private ModifiableCustomActionInfo getModifiableCustomActionInfo(final Context context, final ActionDataID id) {
        //check to see if it is modifiable or not.
        final Map<ActionDataID, ModifiableCustomActionInfo> contextMap = fContextEntryMap.get(context);
        if (contextMap == null)
            return null;
        else
            return contextMap.get(id);
    }

    @Override
    public boolean getFollowsComponentContext(final Context context, final ActionDataID id) {
        return getFollowsContext(context, id).supportsActions();
    }


    @Override
    public Context getFollowsContext(final Context context, final ActionDataID id) {
        // A stored entry reduces the answer to GLOBAL or NONE; custom entries never follow a
        // component context.
        final Map<ActionDataID, ModifiableCustomActionInfo> contextMap = fContextEntryMap.get(context);
        if (contextMap != null) {
            final ModifiableCustomActionInfo custom = contextMap.get(id);
            if (custom != null)
                return custom.fFollowsGlobal ? Context.GLOBAL : Context.NONE;
        }
        return fParent.getFollowsContext(context, id);
    }

    public boolean isInfoEqual(final KeyBindingSet set) {
        // A non-custom set matches only if it is the parent and this set stores no customization.
        // Empty per-context maps do not count as customization.
        if (!(set instanceof CustomKeyBindingSet)) {
            if (!fParent.equals(set))
                return false;
            else if (!fGlobalMap.isEmpty())
                return false;
            else
                for (final Map<ActionDataID, ModifiableCustomActionInfo> map : fContextEntryMap.values())
                    if (!map.isEmpty())
                        return false;
            return true;
        }
        final CustomKeyBindingSet customSet = (CustomKeyBindingSet) set;
        if (!customSet.fParent.equals(fParent)) return false;
        // Compares per-action lists with List.equals, so order matters.
        if (!customSet.fGlobalMap.equals(fGlobalMap)) return false;
        // A context missing from one set counts as an empty map, so empty per-context maps do not count.
        final Set<ContextID> contexts = new HashSet<ContextID>(fContextEntryMap.keySet());
        contexts.addAll(customSet.fContextEntryMap.keySet());
        for (final ContextID id : contexts) { // now check the maps of each context
            final Map<ActionDataID, ModifiableCustomActionInfo> sets = customSet.fContextEntryMap.getOrDefault(id, Collections.emptyMap());
            final Map<ActionDataID, ModifiableCustomActionInfo> thisSets = fContextEntryMap.getOrDefault(id, Collections.emptyMap());
            if (!sets.keySet().equals(thisSets.keySet())) return false;
            for (final ActionDataID actionDataID : thisSets.keySet()) { //now we loop over all the action data IDs and test them for equality.
                final ModifiableCustomActionInfo customInfo = sets.get(actionDataID);
                final ModifiableCustomActionInfo thisInfo = thisSets.get(actionDataID);
                if (customInfo.fFollowsGlobal != thisInfo.fFollowsGlobal || !customInfo.fLocalBindings.equals(thisInfo.fLocalBindings)) return false;
            }
        }
        return true; // there is no difference
    }

    public DefaultKeyBindingSet getParent() {
        return fParent;
    }

    Map<ActionData, List<KeyStrokeList>> getGlobalMap() {
        // Read-only at the top level only; the lists inside are the live ones.
        return Collections.unmodifiableMap(fGlobalMap);
    }

    Map<ContextID, Map<ActionDataID, CustomActionInfo>> getContextMap() {
        // Each info is copied, so callers cannot change this set through the returned map.
        final Map<ContextID, Map<ActionDataID, CustomActionInfo>> output = new HashMap<ContextID, Map<ActionDataID, CustomActionInfo>>();
        for (final ContextID id : fContextEntryMap.keySet()) {
            final Map<ActionDataID, ModifiableCustomActionInfo> map = fContextEntryMap.get(id);
            final Map<ActionDataID, CustomActionInfo> writeMap = new HashMap<ActionDataID, CustomActionInfo>();
            for (final ActionDataID actionId : map.keySet())
                writeMap.put(actionId, map.get(actionId).copy());
            output.put(id, writeMap);
        }
        return Collections.unmodifiableMap(output);
    }


    private static class ModifiableCustomActionInfo
            extends CustomActionInfo {
        private ModifiableCustomActionInfo(final boolean followsGlobal, final List<KeyStrokeList> bindings) {
            fFollowsGlobal = followsGlobal;
            if (bindings != null)
                fLocalBindings = bindings;
        }

        private ModifiableCustomActionInfo copy() {
            // The bindings list is copied so the copy and the original can change independently.
            return new ModifiableCustomActionInfo(isFollowingGlobal(), new LinkedList<KeyStrokeList>(fLocalBindings));
        }

        private void setFollowsGlobal(final boolean followsGlobal) {
            fFollowsGlobal = followsGlobal;
        }

        private void addBinding(final KeyStrokeList binding) {
            if (!fLocalBindings.contains(binding)) // prevent duplication
                fLocalBindings.add(binding);
        }
    }
}
