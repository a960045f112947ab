/*
 * Keeps registries of actions, contexts and custom key binding sets, each keyed by ID, together
 * with the current set and the listeners for each (context, action) pair. Duplicate IDs and failed
 * lookups go through throwError, which logs the message and then throws IllegalStateException.
 * Switching the current set compares the old and new bindings for every supported (action,
 * context) pair, and notifies a pair's listeners only when the two differ. Listeners are held
 * weakly and are pruned when notification or removal finds them collected. Input maps and
 * ExtendedActions register as listeners, so adding bindings to them pushes the current bindings
 * straight away.
 */
package com.mathworks.mwswing.binding;

import com.mathworks.mwswing.ExtendedAction;
import com.mathworks.mwswing.ExtendedInputMap;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ActionMap;

/**
 * KeyBindingManager is a repository of ActionData objects and KeyBindingSet objects.
 */
public final class KeyBindingManager implements KeyBindingManagerRegistry {

    /**
     * Maps action ID to ActionData. addAction refuses a second entry with the same ID.
     */
    private final Map<String, ActionData> fActionMap = new HashMap<String, ActionData>();

    /**
     * Context.GLOBAL and Context.NONE are never stored here. getContext and containsContext check
     * for them separately.
     */
    private final Map<String, Context> fContextMap = new HashMap<String, Context>();
    /**
     * getKeyBindingSet searches this map before the defaults, so a custom set whose ID matches a
     * default set hides that default.
     */
    private final Map<String, CustomKeyBindingSet> fCustomKeyBindingSetMap = new HashMap<String, CustomKeyBindingSet>();

    /**
     * Default key binding sets.
     */
    private Collection<DefaultKeyBindingSet> fDefaultKeyBindingSets = DefaultKeyBindingSet.getDefaultKeyBindingSets();

    /**
     * The current KeyBindingSet.
     */
    private KeyBindingSet fCurrentSet = PlatformInfo.isMacintosh() ? DefaultKeyBindingSet.MAC : (PlatformInfo.isWindows() ? DefaultKeyBindingSet.WINDOWS : DefaultKeyBindingSet.EMACS);

    /**
     * Only contexts registered through parseAndRegisterContexts get an entry here.
     * getActionsWithTag relies on this map to answer tag queries.
     */
    private final Map<String, ContextReader> fContextReaderMap = new HashMap<String, ContextReader>();

    /**
     * Map between ContextActionData objects and listeners which support related ActionData and Context.
     */
    private final Map<ContextActionData, Collection<WeakReference<KeyBindingManagerListener>>> fListeners = new HashMap<ContextActionData, Collection<WeakReference<KeyBindingManagerListener>>>();

    public KeyBindingManager() {
    }

    /**
     * Parse an action data from the xml contained in an input stream.
     * 
     * @throws com.mathworks.mwswing.binding.ReadWriteException
     */
    public void parseAndRegisterActions(InputStream aInputStream) throws ReadWriteException {
        // Actions are added one at a time, so a duplicate ID throws part way through and leaves
        // the earlier actions from the same stream registered.
        for (ActionData action : new ActionDataReader(aInputStream, this).getActions()) {
            addAction(action);
        }
    }

    /**
     * Parse a context information from the xml contained in an input stream.
     * 
     * @throws com.mathworks.mwswing.binding.ReadWriteException
     */
    public synchronized void parseAndRegisterContexts(InputStream aInputStream) throws ReadWriteException {
        final ContextReader lContextReader = new ContextReader(aInputStream, this);

        // Add the context.
        final Context lContext = lContextReader.getContext();
        // If the ID is a duplicate, addContext throws before the reader is stored, so a rejected
        // context never gets a reader entry.
        addContext(lContext);

        // Keep the reader for later tag lookups.
        fContextReaderMap.put(lContext.getID(), lContextReader);
    }

    public void parseAndRegisterCustomKeyBindingSet(String aKeyBindingSetID, String aKeyBindingSetName, InputStream aKeyBindingsInputStream) throws ReadWriteException {
        // The reader takes the name before the ID, which is the reverse of this method's parameter
        // order.
        addCustomKeyBindingSet(new CustomKeyBindingSetReader(aKeyBindingSetName, aKeyBindingSetID, aKeyBindingsInputStream, this).getKeyBindingSet());
    }

    public void parseAndRegisterCustomKeyBindingSet(File aFile) throws ReadWriteException, FileNotFoundException {
        addCustomKeyBindingSet(CustomKeyBindingSetUtils.readFromFile(aFile, this));
    }

    /**
     * Load set contained in XML file passed in (should be an isModified Default set) and register the changed set with the key binding manager.
     */
    public void parseAndRegisterModifiedDefaultSet(File aFile) throws ReadWriteException, FileNotFoundException {
        final CustomKeyBindingSet lModifiedDefaultSet = CustomKeyBindingSetUtils.readFromFile(aFile, this);
        // This check runs only when assertions are enabled. Without them, a set that lacks the
        // modified flag is registered anyway.
        assert lModifiedDefaultSet.isModifiedDefault() : "Modified default set does not have modified flag set to true: " + aFile.getAbsolutePath();
        addCustomKeyBindingSet(lModifiedDefaultSet);
    }

    /**
     * Restricts the default sets offered by this manager.
     */
    void limitAvailableDefaultSets(Collection<DefaultKeyBindingSet> aDefaultKeyBindingSets) {
        // Changes which sets getDefaultKeyBindingSet can resolve; a dropped set can no longer be
        // found by its ID. The current set is left unchanged.
        fDefaultKeyBindingSets = Collections.unmodifiableCollection(aDefaultKeyBindingSets);
    }

    /**
     * Register a custom set with the key binding manager.
     */
    public synchronized void addCustomKeyBindingSet(CustomKeyBindingSet aCustomSet) {
        if (fCustomKeyBindingSetMap.containsKey(aCustomSet.getID())) {
            throwError("Custom key set " + aCustomSet + " is already registered.");
        }
        fCustomKeyBindingSetMap.put(aCustomSet.getID(), aCustomSet);
    }

    public synchronized void removeCustomKeyBindingSet(String aSetID){
        // The current set stays as it is, even when it is the set being removed.
        fCustomKeyBindingSetMap.remove(aSetID);
    }

    public synchronized boolean containsCustomKeyBindingSet(String aSetID){
        return fCustomKeyBindingSetMap.containsKey(aSetID);
    }

    public synchronized void addAction(ActionData aAction) {
        if (fActionMap.containsKey(aAction.getID())) {
            throwError("ActionData " + aAction + " is already registered.");
        }
        fActionMap.put(aAction.getID(), aAction);
    }

    public synchronized void addContext(Context aContext) {
        if (fContextMap.containsKey(aContext.getID())) {
            throwError("Context " + aContext + " is already registered.");
        }
        fContextMap.put(aContext.getID(), aContext);
    }

    public synchronized Context getContext(String aID) {
        // GLOBAL and NONE resolve without touching the map. A null ID throws NullPointerException
        // at equals.
        if (aID.equals(Context.GLOBAL.getID())) {
            return Context.GLOBAL;
        } else if (aID.equals(Context.NONE.getID())) {
            return Context.NONE;
        }

        Context lContext = fContextMap.get(aID);
        if (lContext == null) {
            // An unknown ID is logged and then raises IllegalStateException.
            throwError("Context " + aID + " is not a supported Context.");
        }
        return lContext;
    }

    public synchronized boolean containsContext(String aID) {
        return aID != null && (aID.equals(Context.GLOBAL.getID()) || aID.equals(Context.NONE.getID()) || fContextMap.containsKey(aID));
    }

    public synchronized int getNumActions() {
        return fActionMap.size();
    }

    public synchronized Collection<ActionData> getActions() {
        // Returns a snapshot copy whose order follows the HashMap, not the order of registration.
        return Collections.unmodifiableList(new LinkedList<ActionData>(fActionMap.values()));
    }

    public synchronized ActionData getActionData(String aID) {
        ActionData lAction = fActionMap.get(aID);
        if (lAction == null) {
            throwError("ActionData " + aID + " is not a registered ActionData.");
        }

        return lAction;
    }

    public synchronized boolean containsAction(String aID) {
        return aID != null && fActionMap.containsKey(aID);
    }

    public Collection<Context> getContextsWithAction(ActionDataID aActionDataID) {
        final Collection<Context> lContexts = getContexts();
        final List<Context> lList = new LinkedList<Context>();
        for (Context lContext : lContexts) {
            // Keeps only the contexts whose isSupportedAction accepts this action. An action that
            // no context supports gives an empty list.
            if (lContext.isSupportedAction(aActionDataID)) {
                lList.add(lContext);
            }
        }
        return Collections.unmodifiableList(lList);
    }

    public synchronized Collection<Context> getContexts() {
        return Collections.unmodifiableList(new LinkedList<Context>(fContextMap.values()));
    }

    public synchronized Collection<KeyBindingSet> getCustomKeyBindingSets() {
        return Collections.unmodifiableList(new LinkedList<KeyBindingSet>(fCustomKeyBindingSetMap.values()));
    }

    /**
     * Which default sets are supported by this manager which is currently being run.
     */
    public Collection<DefaultKeyBindingSet> getDefaultKeyBindingSets() {
        return fDefaultKeyBindingSets;
    }

    /**
     * Default and custom sets supported on the current platform.
     */
    public Collection<KeyBindingSet> getAllSetsForPlatform() {
        final Collection<KeyBindingSet> lKeyBindingSets = new LinkedList<KeyBindingSet>();

        for (final DefaultKeyBindingSet lSet : getDefaultKeyBindingSets()){
            // Keeps a set only when its Mac flag matches the running platform. On Windows, for
            // example, WINDOWS and EMACS (flag false) pass and MAC (flag true) is skipped.
            if (lSet.isSupportedOnMac() == PlatformInfo.isMacintosh()){
                lKeyBindingSets.add(lSet);
            }
        }
        for (final KeyBindingSet lSet : getCustomKeyBindingSets()){
            if (lSet.isSupportedOnMac() == PlatformInfo.isMacintosh()){
                lKeyBindingSets.add(lSet);
            }
        }

        return Collections.unmodifiableCollection(lKeyBindingSets);
    }

    public synchronized KeyBindingSet getKeyBindingSet(String aSetID) {
        // A custom set is found first. Otherwise the ID goes to getDefaultKeyBindingSet, which
        // throws if the ID is unknown.
        return fCustomKeyBindingSetMap.containsKey(aSetID) ? fCustomKeyBindingSetMap.get(aSetID) : getDefaultKeyBindingSet(aSetID);
    }

    private synchronized boolean setCustomKeyBindingSet(String aKeyBindingSetID) {
        if (fCustomKeyBindingSetMap.containsKey(aKeyBindingSetID)){
            setCurrentKeyBindingSet(aKeyBindingSetID);
            return true;
        } else {
            // Returns false and leaves the current set unchanged when the ID does not belong to a
            // custom set.
            return false;
        }
    }

    /**
     * Set the current keybinding set to this one and notify listeners of the new bindings.
     * 
     * Use getKeyBindingSet to retrieve a KeyBindingSet.
     */
    public synchronized void setCurrentKeyBindingSet(String aNewSetID) {
        final KeyBindingSet lPreviousSet = fCurrentSet;
        // An unknown ID throws here, before the assignment happens, so the current set is not
        // changed and no listener is called.
        fCurrentSet = getKeyBindingSet(aNewSetID);

        // Only need to check actions and contexts that are supported.
        for (ActionData lActionData : getActions()) {
            for (Context lContext : getContextsWithAction(lActionData)) {
                // Looks up listeners by the same ContextActionData key that addListener uses.
                Collection<WeakReference<KeyBindingManagerListener>> lListeners = fListeners.get(lContext.getContextAction(lActionData));
                if (lListeners != null) {
                    List<KeyStrokeList> lNewKeyBindings = fCurrentSet.getKeyBindings(lContext, lActionData);
                    List<KeyStrokeList> lOldKeyBindings = lPreviousSet == null ? null : lPreviousSet.getKeyBindings(lContext, lActionData);

                    // Uses List.equals, which compares element by element in order. For example,
                    // old [Ctrl+C] and new [Ctrl+C] means no call is made; a null old list always
                    // counts as a difference.
                    if (!lNewKeyBindings.equals(lOldKeyBindings)) {
                        // Drop references whose listeners have been garbage collected.
                        for (Iterator<WeakReference<KeyBindingManagerListener>> iterator = lListeners.iterator(); iterator.hasNext();) {
                            WeakReference<KeyBindingManagerListener> ref = iterator.next();
                            KeyBindingManagerListener lListener = ref.get();
                            if (lListener == null) {
                                iterator.remove();
                            } else {
                                // Listeners are called synchronously while this manager's lock is
                                // held.
                                lListener.keyBindingChanged(lActionData.getID(), lContext.getID(), lOldKeyBindings, lNewKeyBindings);
                            }
                        }
                    }

                }
            }
        }
    }

    public synchronized KeyBindingSet getCurrentKeyBindingSet() {
        return fCurrentSet;
    }

    /**
     * Searches only the currently offered defaults, then falls back to EMPTY. For example, after
     * the list is limited to MAC, the ID "Windows" finds nothing and throws.
     */
    public DefaultKeyBindingSet getDefaultKeyBindingSet(String aSetID) {
        for (DefaultKeyBindingSet lSet : getDefaultKeyBindingSets()) {
            if (lSet.getID().equals(aSetID)) {
                return lSet;
            }
        }

        if (aSetID.equals(DefaultKeyBindingSet.EMPTY.getID())) {
            return DefaultKeyBindingSet.EMPTY;
        }

        throwError("Set " + aSetID + " is not a registered KeyBinding Set.");
        // Never reached, because throwError always throws; the return only satisfies the declared
        // result type.
        return null;
    }

    public synchronized void  addListener(String aActionID, String aContextID, KeyBindingManagerListener aListener) {
        // Unknown context or action IDs throw here, before anything is registered.
        final Context lContext = getContext(aContextID);
        final ActionData lActionData = getActionData(aActionID);
        final ContextActionData lContextActionData = lContext.getContextAction(lActionData);
        Collection<WeakReference<KeyBindingManagerListener>> lActionListeners = fListeners.get(lContextActionData);
        if (lActionListeners == null) {
            lActionListeners = new LinkedList<WeakReference<KeyBindingManagerListener>>();
            fListeners.put(lContextActionData, lActionListeners);
        }
        // Only a weak reference is kept, so the caller must hold the listener strongly or it stops
        // receiving updates once it is collected. Adding the same listener twice creates two
        // entries, and it is then notified twice.
        lActionListeners.add(new WeakReference<KeyBindingManagerListener>(aListener));

        // Passes null as the old bindings so the new listener starts with the current bindings.
        aListener.keyBindingChanged(lActionData.getID(), lContext.getID(), null, fCurrentSet.getKeyBindings(lContext, lActionData));
    }

    public synchronized void removeListener(String aActionID, String aContextID, KeyBindingManagerListener aListener) {
        final Context lContext = getContext(aContextID);
        final ActionData lActionData = getActionData(aActionID);
        final ContextActionData lContextActionData = lContext.getContextAction(lActionData);
        final Collection<WeakReference<KeyBindingManagerListener>> lActionListeners = fListeners.get(lContextActionData);
        // Removes only the first live match, so a listener that was added twice needs two
        // removals.
        removeListener(aListener, lActionListeners);
    }

    public synchronized void removeListenerFromAllActions(KeyBindingManagerListener aListener) {
        final Set<Map.Entry<ContextActionData, Collection<WeakReference<KeyBindingManagerListener>>>> lListenerBindings = fListeners.entrySet();

        // Entries whose collections become empty stay in the map.
        for (final Map.Entry<ContextActionData, Collection<WeakReference<KeyBindingManagerListener>>> lSingleListenerBinding : lListenerBindings) {
            removeListener(aListener, lSingleListenerBinding.getValue());
        }
    }

    private static void removeListener(final KeyBindingManagerListener aListener, final Collection<WeakReference<KeyBindingManagerListener>> aActionListenerCollection) {
        if (aActionListenerCollection != null) {
            // Also drop references whose listeners have been garbage collected.
            for (Iterator<WeakReference<KeyBindingManagerListener>> lIterator = aActionListenerCollection.iterator(); lIterator.hasNext();) {
                WeakReference<KeyBindingManagerListener> ref = lIterator.next();
                KeyBindingManagerListener lListener = ref.get();
                if (lListener == null) {
                    lIterator.remove();
                } else if (lListener == aListener) {
                    lIterator.remove();
                    // Returning at the first match means collected references further down the
                    // list are left for a later pass.
                    return;
                }
            }
        }
    }

    /**
     * Removes all registered actions, contexts and custom sets.
     */
    synchronized void clearAll() {
        // Listener registrations, stored context readers and the current set are not affected.
        fActionMap.clear();
        fContextMap.clear();
        fCustomKeyBindingSetMap.clear();
    }

    public synchronized Collection<String> getActionsWithTag(String aContextID, String aTag) {
        ContextReader lContextReader = fContextReaderMap.get(aContextID);
        if (lContextReader == null) {
            // Contexts added only through addContext have no reader, so a tag lookup for them
            // throws here.
            throwError("Context '" + aContextID + "' has not been registered with its xml file.");
        }
        return lContextReader.getActionsWithTag(aTag);
    }

    private static void throwError(String aErrorMessage) throws IllegalStateException {
        Log.printLn(aErrorMessage);
        // Every lookup and duplicate failure in this class is logged first and then thrown.
        throw new IllegalStateException(aErrorMessage);
    }

    /**
     * Adds the action to the supplied ActionMap under its action ID and all its alternate IDs.
     * Throws IllegalArgumentException if the action is not registered.
     */
    public void addToActionMap(ExtendedAction aExtendedAction, ActionMap aActionMap) {
        if (!containsAction(aExtendedAction.getActionID())) {
            // An unregistered action raises IllegalArgumentException here, unlike the
            // IllegalStateException raised by the registry lookups.
            throw new IllegalArgumentException("Action '" + aExtendedAction.getName() + "' is not registered.");
        }
        aActionMap.put(aExtendedAction.getActionID(), aExtendedAction);
        for (String lAlternateID : getActionData(aExtendedAction.getActionID()).getAlternateIDs()) {
            // Binds the same action under each alternate ID too, so input map entries that use
            // those IDs still reach it.
            aActionMap.put(lAlternateID, aExtendedAction);
        }
    }

    /**
     * Adds the key bindings of the action using its own action and context IDs.
     * Throws IllegalArgumentException if the action or its context is not registered.
     */
    public void addKeyBindings(ExtendedAction aExtendedAction, ExtendedInputMap aExtendedInputMap) {
        // Checks both the action and its context up front, because addListener would otherwise
        // fail with IllegalStateException.
        if (!containsActionAndContext(aExtendedAction)) {
            throw new IllegalArgumentException("Action '" + aExtendedAction.getName() + "' is not registered.");
        }
        addKeyBindings(aExtendedAction.getContextID(), aExtendedAction.getActionID(), aExtendedInputMap);
    }

    public void addKeyBindings(String aContextID, String aActionID, ExtendedInputMap aExtendedInputMap) {
        // The input map becomes a listener and receives the current bindings immediately.
        addListener(aActionID, aContextID, aExtendedInputMap);
    }

    public void addKeyBindingsWithTag(String aContextID, String aTag, ExtendedInputMap aExtendedInputMap) {
        // Each action carrying the tag is added in turn. An unregistered context throws before any
        // of them is added.
        for (String lActionID : getActionsWithTag(aContextID, aTag)) {
            addKeyBindings(aContextID, lActionID, aExtendedInputMap);
        }
    }

    public void clearKeyBindings(String aContextID, String aActionID, ExtendedInputMap aExtendedInputMap) {
        removeListener(aActionID, aContextID, aExtendedInputMap);
        // After unregistering, sends the current bindings as the old value and null as the new
        // value, so the input map drops them. This happens even if the map was never registered.
        aExtendedInputMap.keyBindingChanged(aActionID, aContextID, getCurrentKeyBindingSet().getKeyBindings(getContext(aContextID), getActionData(aActionID)), null);
    }

    public void clearAllKeyBindings(ExtendedInputMap aExtendedInputMap) {
        removeListenerFromAllActions(aExtendedInputMap);
        // Clears the map's sequences and entries in bulk, rather than sending a removal notice for
        // each binding.
        aExtendedInputMap.clearSequences();
        aExtendedInputMap.clear();
    }

    public void addKeyBindingAndActionInfo(String aContextID, String aActionID, ExtendedAction aExtendedAction) {
        // Label, tooltip and icon are set first. Adding the listener afterwards immediately pushes
        // the action's current bindings.
        addActionInfoOnly(aContextID, aActionID, aExtendedAction);
        addListener(aActionID, aContextID, aExtendedAction);
    }

    public void addActionInfoOnly(String aContextID, String aActionID, ExtendedAction aExtendedAction) {
        ActionData lActionData = getActionData(aActionID);
        aExtendedAction.addActionInfo(aActionID, aContextID, lActionData.getLabel(), lActionData.getTooltip(), lActionData.getIcon());
    }

    /**
     * Stops key binding updates for this action and clears its accelerators.
     */
    public void clearKeyBinding(ExtendedAction aExtendedAction) {
        String lActionID = aExtendedAction.getActionID();
        assert lActionID != null : "No action ID has been set on this action";
        String lContextID = aExtendedAction.getContextID();
        assert lContextID != null : "No context has been set on this action";
        // Unregistering before the accelerators are cleared keeps a later set switch from putting
        // them back.
        removeListener(lActionID, lContextID, aExtendedAction);
        aExtendedAction.setAccelerator(null);
        aExtendedAction.setAcceleratorSequence(null);
    }

    public synchronized boolean containsActionAndContext(Action aAction) {
        // Any Action that is not an ExtendedAction returns false.
        return (aAction instanceof ExtendedAction && containsAction(((ExtendedAction) aAction).getActionID()) && containsContext(((ExtendedAction) aAction).getContextID()));
    }

    public synchronized Map<ActionData, Set<Context>> getAllKeyBindingConflicts(KeyBindingSet aKeyBindingSet, KeyStrokeList aKeyStrokeList) {
        Map<ActionData, Set<Context>> lConflictActions = new HashMap<ActionData, Set<Context>>();
        for (ActionData lActionData : getActions()) {

            for (Context lKeyContext : getContextsWithAction(lActionData)) {
                // Checks the given set, not the current one. For example, if Ctrl+S is bound to
                // Save in contexts A and B, the result maps Save to {A, B}.
                if (aKeyBindingSet.getKeyBindings(lKeyContext, lActionData).contains(aKeyStrokeList)) {

                    if (!lConflictActions.containsKey(lActionData)) {
                        lConflictActions.put(lActionData, new HashSet<Context>());
                    }
                    lConflictActions.get(lActionData).add(lKeyContext);
                }
            }

        }
        // Returns a new, modifiable map. Actions with no matching binding are left out, and the
        // map is empty when nothing matches.
        return lConflictActions;
    }

}
