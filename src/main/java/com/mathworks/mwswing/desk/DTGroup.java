/*
 * Groups desktop clients, both documents and singleton views, under one occupant that has its own
 * lazily built group frame and document container. Clients enter through add and leave through
 * remove, which keep the client list, the singleton list and the document count in step. A group
 * property provider can be passed in directly, taken from an added client, or rebuilt by
 * reflection from a saved class name. That provider supplies the title, icons and policy
 * properties, and its changes reach the group as property events. Location, selection and close
 * changes become numbered group events sent to registered listeners. toXML and the element
 * constructor save and restore the layout fields, updateFrom copies them across, and the provider
 * is built later on demand.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.GlobalCursor;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJToolBar;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;
import com.mathworks.util.ClassLoaderBridge;

import java.awt.EventQueue;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.DataFormatException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DTGroup extends DTOccupant implements ItemListener {
    
    /**
     * Every client in the order it was added, singletons included. It stays null until the first
     * add or a call to getClientCollection, so readers test it for null first.
     */
    private List<DTClient> fClients;
    /**
     * Group listeners. The list is created on first registration. Dispatch copies it under its own
     * lock before calling anyone, so a listener may add or remove listeners while an event is
     * being delivered.
     */
    private Vector<DTGroupListener> fListeners;
    /**
     * Set only when the provider implements DTGroupBase. It is given the parent desktop later, on
     * the event queue.
     */
    private DTGroupBase fGroupBase;
    /**
     * The provider, when it can save its own state. toXML asks it to write a PropertyData child.
     */
    private DTRecoverable fRecoverable;
    /**
     * Documents shown in the group's document area. The list is created on first use by
     * getDockedDocuments, and setAlphabetizeDocuments switches its ordering.
     */
    private DTNotifyingList<DTClient> fDockedDocuments;
    /**
     * The singleton clients among fClients. add and remove keep it in step with the main list.
     */
    private DTNotifyingList<DTClient> fSingletons = new DTNotifyingList<DTClient>();
    private DTFrame fContainingFrame;
    private DTDocumentContainer fDocumentContainer;
    private DropTargetListener fDropTargetListener;
    private KeyListener fEmptyKeyListener;
    /**
     * Where the group's documents last were. It is always a clone with its frame and container set
     * to null, so it holds no reference to a live window.
     */
    private DTLocation fLastDocumentLocation;
    private DTLocation.Listener fLocationListener = new LocationListener();
    private Icon fIcon, fSmallIcon;
    private boolean fAlphabetizeDocuments;
    /**
     * Count of non-singleton clients. add increments it and remove decrements it. It lets the icon
     * search and getUndockedDocuments skip work when no documents are present.
     */
    private int fDocumentCount;
    /**
     * Opaque layout snapshots, each produced and read back by the matching container type. They
     * are written by toXML and read by the element constructor.
     */
    private Object fSavedFrameState;
    private Object fSavedBorderState;
    private Object fSavedNestState;
    /**
     * Short titles of the singletons that were floating when the state was saved. It is null
     * rather than empty when there are none.
     */
    private List<String> fSavedUndockedSingletons;
    private Object fSavedDocumentState;
    private boolean fSavedSingletonsShowing;
    /**
     * Re-entry guard for updateToolBarState.
     */
    private boolean fIsUpdatingToolBars;
    private boolean fWasShowing;
    /**
     * True between gaining a location while not open and the moment the opened event can be fired
     * from a frame.
     */
    private boolean fOpenIsPending;
    /**
     * Provider class name kept so the provider can be rebuilt by createPropertyProvider. It is
     * cleared after any failure other than DTUnableToOpenException, which stops further attempts.
     */
    private String fPropertyClassName;
    /**
     * Saved PropertyData element waiting for a provider. It is cleared as soon as a constructor or
     * restoreState has been given it, so it is applied at most once.
     */
    private SimpleElement fPropertyDataElement;
    /**
     * Counter behind updateUntitledClientCount. It only ever increases.
     */
    private int fUntitledClientCount;
    /**
     * Empty toolbar returned by getToolBars when there are no real toolbars. It is built once and
     * reused.
     */
    private JToolBar fDummyToolBar;
    /**
     * Actions built on first request and registered in fActions.
     */
    private OccupantAction fCloseAllAction, fCloseDockedAction, fDockAllAction;

    static final String GROUP_TAG = "Group";
    private static final String CLASS_ATTRIBUTE = "PropertyClass";
    private static final String PROPERTY_DATA_TAG = "PropertyData";
    private static final String SHOW_SINGLETONS_ATTRIBUTE = "ShowViews";
    private static final String ALPHABETIZE_ATTRIBUTE = "Alphabetize";
    private static final String UNDOCKED_SINGLETON_TAG = "UndockedView";
    
    /**
     * "group" is accepted as a synonym for the undocked context when reading but is never written.
     * "document" is used for both reading and writing.
     */
    private static final String GROUP_VALUE = "group";
    private static final String DOCUMENT_VALUE = "document";

    /**
     * Builds a group with a fixed tab title and no provider. getTitle may later replace the title
     * with the provider's TITLE property.
     */
    DTGroup(Desktop desktop, String tabTitle, DTFrame container) {
        super(desktop);
        fTitle = tabTitle;
        fContainingFrame = container;
    }

    /**
     * Builds a group whose title, icons and policies come from the given provider through
     * setPropertyProvider.
     */
    DTGroup(Desktop desktop, DTGroupPropertyProvider provider, DTFrame container) {
        super(desktop);
        setPropertyProvider(provider);
        fContainingFrame = container;
    }

    public DTInternalFrame getInternalFrame() {
        return getGroupFrame();
    }

    /**
     * A group is always handled as a single-instance occupant.
     */
    boolean isSingleton() {
        return true;
    }

    /**
     * Builds the group frame on first use. When the saved state says singletons were showing, it
     * restores them straight away. The field is assigned before restoreSingletons runs, so that
     * method finds the frame and does not build a second one.
     */
    DTGroupFrame getGroupFrame() {
        if (fInternalFrame == null) {
            fInternalFrame = new DTGroupFrame(this);
            if (fSavedSingletonsShowing) {
                restoreSingletons();
            }
        }
        return (DTGroupFrame)fInternalFrame;
    }

    /**
     * Also drops every group listener, so no events reach them after a flush.
     */
    protected void flush() {
        super.flush();
        if (fListeners != null) {
            fListeners.clear();
        }
    }

    /**
     * Replaces the provider unless the current bridge already wraps this same provider, in which
     * case nothing changes. The old provider stops being listened to first. A null argument just
     * clears the provider. A new provider is wrapped in a bridge, captured as recoverable and
     * group base where it implements those interfaces, recorded by class name, listened to, and
     * has its non-default properties replayed.
     */
    void setPropertyProvider(DTGroupPropertyProvider provider) {
        if (fPropertyProvider != null) {
            if (fPropertyProvider instanceof DTPropertyBridge && ((DTPropertyBridge)fPropertyProvider).getUnderlyingProvider() == provider) {
                return;
            }
            fPropertyProvider.removePropertyChangeListener(this);
            fPropertyProvider = null;
        }
        if (provider == null) {
            return;
        }

        // Replace the external property provider with an internal bridging one for convenience
        super.setPropertyProvider(new DTPropertyBridge(provider));

        if (provider instanceof DTRecoverable) {
            fRecoverable = (DTRecoverable)provider;
        }
        if (provider instanceof DTGroupBase) {
            fGroupBase = (DTGroupBase)provider;
            // setParentDesktop runs later on the AWT event thread, not during this call.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    fGroupBase.setParentDesktop(fDesktop);
                }
            });
        }
        // The class name is what toXML writes and what createPropertyProvider loads after a
        // restore.
        fPropertyClassName = provider.getClass().getName();

        provider.addPropertyChangeListener(this);

        // Take any initializations from external property provider
        for (DTProperty key : DTGroupProperty.getGroupPropertyList()) {
            Object o = getProperty(key);
            if (o != null && o != key.getDefaultValue()) {
                propertyChange(new PropertyChangeEvent(provider, key.toString(), key.getDefaultValue(), o));
            }
        }
    }

    /**
     * Builds the provider on demand from the saved class name. If creation returns null,
     * setPropertyProvider(null) leaves the field null, and the next call tries again as long as
     * the class name was kept.
     */
    DTPropertyProvider getPropertyProvider() {
        if (fPropertyProvider == null && fPropertyClassName != null) {
            setPropertyProvider(createPropertyProvider());
        }
        return fPropertyProvider;
    }

    /**
     * Calls getPropertyProvider for its side effect: the provider, and with it fGroupBase, may
     * only exist once it has been built.
     */
    DTGroupBase getGroupBase() {
        getPropertyProvider();
        return fGroupBase;
    }

    /**
     * Loads the class by name and tries three ways to build it, in order. First a constructor
     * taking the saved SimpleElement, used only when saved data exists. Then a public static
     * getInstance(). Last the no-argument constructor. It returns null when the class cannot be
     * found or building it fails.
     */
    DTGroupPropertyProvider createPropertyProvider() {
        DTGroupPropertyProvider provider = null;
        try {
            Class cls = ClassLoaderBridge.findClass(fPropertyClassName);
            if (cls != null) {
                // When recovering, look for constructor with a SimpleElement arg, else call getInstance(), else default constructor.
                if (fPropertyDataElement != null) {
                    try {
                        // getConstructor throws NoSuchMethodException when no such constructor
                        // exists. The empty catch below then falls through to the next way of
                        // building.
                        Constructor construct = cls.getConstructor(new Class[] {SimpleElement.class});
                        if (construct != null) {
                            provider = (DTGroupPropertyProvider)construct.newInstance(new Object[] {fPropertyDataElement});
                            if (provider != null) {
                                // The constructor consumed the saved data, so the data is dropped
                                // to keep restoreState from applying it a second time.
                                fPropertyDataElement = null;
                                return provider;
                            }
                        }
                    }
                    catch (NoSuchMethodException ex) { }
                }
                try {
                    Method method = cls.getMethod("getInstance");
                    if (method != null) {
                        int modifiers = method.getModifiers();
                        if (!Modifier.isPublic(modifiers)) {
                            fDesktop.getErrorReportingStream().println(fPropertyClassName + " has a getInstance method but it's not public");
                        }
                        else if (!Modifier.isStatic(modifiers)) {
                            fDesktop.getErrorReportingStream().println(fPropertyClassName + " has a getInstance method but it's not static");
                        }
                        else {
                            // The receiver is null because the method is static.
                            provider = (DTGroupPropertyProvider)method.invoke(null);
                        }
                    }
                }
                catch (NoSuchMethodException ex) { }
                // Reached when there was no getInstance or it could not be used. Exceptions from
                // the no-argument constructor land in the catch below.
                if (provider == null) {
                    provider = (DTGroupPropertyProvider)cls.newInstance();
                }
            }
        }
        catch (Throwable t) {
            if (t instanceof InvocationTargetException) {
                t = ((InvocationTargetException)t).getTargetException();
            }
            if (!(t instanceof DTUnableToOpenException)) {
                reportCreateError(fPropertyClassName, t);
                fPropertyClassName = null;
            }
            provider = null;
        }
        // Saved data the constructor did not consume goes to the provider just built, if it is
        // recoverable, and is then dropped.
        if (provider instanceof DTRecoverable) {
            if (fPropertyDataElement != null) {
                ((DTRecoverable)provider).restoreState(fPropertyDataElement);
                fPropertyDataElement = null;
            }
        }
        return provider;
    }

    /**
     * Registers a listener at most once. The contains check and the add both run under the list's
     * lock.
     */
    void addListener(DTGroupListener listener) {
        if (fListeners == null) {
            fListeners = new Vector<DTGroupListener>();
        }
        synchronized (fListeners) {
            if (!fListeners.contains(listener)) {
                fListeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added, or removing before any was added, does nothing.
     */
    void removeListener(DTGroupListener listener) {
        if (fListeners != null) {
            fListeners.remove(listener);
        }
    }

    /**
     * Attaches a client to the group. It records the client, points the client back at the group,
     * and files it as a singleton or a counted document. It then adopts the client's group
     * provider, fills in any missing group icons, and listens for the client's property changes.
     * There is no duplicate check, so adding the same client twice lists and counts it twice.
     */
    void add(DTClient client) {
        if (fClients == null) {
            fClients = new ArrayList<DTClient>();
        }
        fClients.add(client);
        client.setGroup(this);
        if (client.isSingleton()) {
            fSingletons.add(client);
        }
        else {
            fDocumentCount++;
        }

        // A client carrying a group provider replaces the group's current provider, unless the
        // bridge already wraps that same provider.
        if (client.getGroupPropertyProvider() != null) {
            setPropertyProvider(client.getGroupPropertyProvider());
        }

        // Only the first client that has an icon sets it. Later clients do not overwrite it;
        // propertyChange updates it on icon changes.
        if (fIcon == null && client.getIcon() != null) {
            fIcon = client.getIcon();
        }
        if (fSmallIcon == null && client.getSmallIcon() != null) {
            fSmallIcon = client.getSmallIcon();
        }

        client.addPropertyListener(this);
    }

    /**
     * Detaches a client. fClients must already exist. A client not in the list is ignored. When
     * the last document leaves, its last location is kept as a clone with frame and container
     * cleared. For example, with two documents, removing the first drops the count to 1 and
     * nothing is saved; removing the second drops it to 0 and saves that document's location.
     */
    void remove(DTClient client) {
        assert fClients != null;
        int index = fClients.indexOf(client);
        if (index != -1) {
            if (client.isSingleton()) {
                fSingletons.remove(client);
            }
            else {
                fDocumentCount--;
                if (fDocumentCount == 0 && client.getLastLocation() != null) {
                    fLastDocumentLocation = DTLocation.clone(client.getLastLocation());
                    fLastDocumentLocation.setFrame(null);
                    fLastDocumentLocation.setContainer(null);
                }
            }
            // Removes by position, so only the first occurrence of a client added twice goes.
            fClients.remove(index);
            client.setGroup(null);
            client.removePropertyListener(this);
        }
    }

    int getCount() {
        // Zero while no client has ever been added.
        return fClients == null ? 0 : fClients.size();
    }

    List<DTClient> getClients() {
        // Returns a read-only view that follows later changes, or a fresh empty list when the
        // group has never had clients.
        return fClients != null ? Collections.unmodifiableList(fClients) : new ArrayList<DTClient>();
    }

    DTNotifyingList<DTClient> getSingletons() {
        return fSingletons;
    }

    Iterator<DTClient> getClientIterator() {
        // Iterates over a snapshot, so clients may be added or removed during the iteration.
        return getClientCollection().iterator();
    }

    /**
     * Builds a close and iteration order: docked documents in docked-list order, then floating
     * documents, then singletons in add order. Documents with no location appear nowhere. For
     * example, S1, D1 (docked), D2 (floating) and D3 (no location) yield D1, D2, S1.
     */
    private Collection<DTClient> getClientCollection() {
        if (fClients == null) {
            fClients = new ArrayList<DTClient>();
        }
        int count = fClients.size();
        List<DTClient> all = new ArrayList<DTClient>(count);
        all.addAll(getDockedDocuments());
        for (int i = 0; i < count; i++) {
            DTClient c = fClients.get(i);
            if (!c.isSingleton() && (c.getLocation() != null && !c.getLocation().isDocked())) {
                all.add(c);
            }
        }
        for (int i = 0; i < count; i++) {
            DTClient c = fClients.get(i);
            if (c.isSingleton()) {
                all.add(c);
            }
        }
        return all;
    }

    /**
     * Pre-increment, so the first call returns 1. Nothing here resets the counter.
     */
    int updateUntitledClientCount() {
        return ++fUntitledClientCount;
    }

    /**
     * Passes the new frame on to the document container and group frame if they exist. Once there
     * is a frame and no layout restore is in progress, any opened event that was deferred is
     * fired.
     */
    void setContainingFrame(DTFrame frame) {
        fContainingFrame = frame;
        if (fDocumentContainer != null) {
            fDocumentContainer.setFrame(frame);
        }
        if (fInternalFrame != null) {
            ((DTGroupFrame)fInternalFrame).setFrame(frame);
        }
        if (fContainingFrame != null && !fDesktop.isRestoringLayout()) {
            processPendingOpenEvent();
        }
    }

    DTFrame getContainingFrame() {
        return fContainingFrame;
    }

    synchronized boolean hasDocumentContainer() {
        return fDocumentContainer != null;
    }
    
    /**
     * Builds the container on first use, seeded with the saved state when there is some. It is
     * then wired to the group as item listener and given the drop and empty-key listeners stored
     * on the group. That is how those listeners survive disposeDocumentContainer and a rebuild.
     */
    synchronized DTDocumentContainer getDocumentContainer() {
        if (fDocumentContainer == null) {
            if (fSavedDocumentState != null) {
                fDocumentContainer = new DTDocumentContainer(fDesktop, fContainingFrame, this, fSavedDocumentState);
            }
            else {
                fDocumentContainer = new DTDocumentContainer(fDesktop, fContainingFrame, this);
            }
            fDocumentContainer.addItemListener(this);
            if (fDropTargetListener != null) {
                fDocumentContainer.addDropTargetListener(fDropTargetListener);
            }
            if (fEmptyKeyListener != null) {
                fDocumentContainer.addEmptyKeyListener(fEmptyKeyListener);
            }
        }
        return fDocumentContainer;
    }

    /**
     * Saves the container state before dropping it, so the next getDocumentContainer rebuilds it
     * in the same state.
     */
    void disposeDocumentContainer() {
        if (fDocumentContainer != null) {
            fSavedDocumentState = fDocumentContainer.getState();
            fDocumentContainer = null;
        }
    }

    /**
     * Only one drop listener is held at a time; adding while one is set is ignored.
     * updateDropListener removes the old one before adding a new one.
     */
    public void addDropTargetListener(DropTargetListener listener) {
        if (fDropTargetListener == null) {
            if (fDocumentContainer != null) {
                fDocumentContainer.addDropTargetListener(listener);
            }
            fDropTargetListener = listener;
        }
    }

    /**
     * Acts only when the given listener is the one currently held.
     */
    public void removeDropTargetListener(DropTargetListener listener) {
        if (fDropTargetListener == listener) {
            if (fDocumentContainer != null) {
                fDocumentContainer.removeDropTargetListener(listener);
            }
            fDropTargetListener = null;
        }
    }

    /**
     * The listener goes to the container if there is one, and is stored for every container built
     * later, as after a dock change.
     */
    public void addEmptyKeyListener(KeyListener listener) {
        if (fDocumentContainer != null) {
            fDocumentContainer.addEmptyKeyListener(listener);
        }
        fEmptyKeyListener = listener;
    }

    /**
     * The listener is removed from any existing container even if it is not the stored one. The
     * stored listener is cleared only when it matches.
     */
    public void removeEmptyKeyListener(KeyListener listener) {
        if (fDocumentContainer != null) {
            fDocumentContainer.removeEmptyKeyListener(listener);
        }
        if (fEmptyKeyListener == listener) {
            fEmptyKeyListener = null;
        }
    }

    /**
     * Moves the group and fires events by comparing against the previous location read from
     * fLastLocation before super.setLocation. Docked (5) fires when the new location is docked and
     * the old one was null or undocked, and undocked (7) fires the other way round. Relocated (8)
     * fires only if the group was already open. A group that was not open is marked pending, and
     * processPendingOpenEvent fires opened later. For example, a first show into a docked spot
     * sets the pending flag and fires 5 but not 8.
     */
    synchronized void setLocation(DTLocation location) {
        if (location == fLocation) {
            return;
        }
        DTLocation oldLocation = fLastLocation;
        // The change listener moves with the location, so MOVE and RESIZE reports come only from
        // the current one.
        if (fLocation != null) {
            fLocation.removeChangeListener(fLocationListener);
        }
        super.setLocation(location);

        // Singleton toggle actions may depend on the group's location, so their enabling is
        // re-evaluated. The cast expects each singleton's toggle action to be a
        // ClientToggleAction.
        for (DTClient c: fSingletons) {
            ((DTClient.ClientToggleAction)c.getToggleAction()).updateEnabling();
        }

        // A null location only detaches. No docked, undocked or relocated event fires.
        if (location != null) {
            location.addChangeListener(fLocationListener);

            // Think we're supposed to be open if we're showing; else, defer generation of open event until we hit a frame
            boolean wasOpen = fIsOpen;
            if (!fIsOpen) {
                fOpenIsPending = true;
            }
            if (location.isDocked() && (oldLocation == null || !oldLocation.isDocked())) {
                fireGroupEvent(createGroupEvent(5));    // docked
            }
            else if (!location.isDocked() && (oldLocation == null || oldLocation.isDocked())) {
                fireGroupEvent(createGroupEvent(7));    // undocked
            }
            if (wasOpen) {
                fireGroupEvent(createGroupEvent(8));    // relocated
            }
        }
    }

    /**
     * Turns location MOVE and RESIZE notices into relocated (8) and resized (9) events. Other
     * change types, and any change while the group is closing, fire nothing.
     */
    private class LocationListener implements DTLocation.Listener {
        public void locationChanged(DTLocation location, DTLocation.ChangeType changeType) {
            if (!isClosing()) {
                if (changeType == DTLocation.ChangeType.MOVE) {
                    fireGroupEvent(createGroupEvent(8));    // relocated
                }
                else if (changeType == DTLocation.ChangeType.RESIZE) {
                    fireGroupEvent(createGroupEvent(9));    // resized
                }
            }
        }
    };

    DTLocation getLastDocumentLocation() {
        return fLastDocumentLocation;
    }

    /**
     * Fires opened (10) only if the group still has a location. The pending flag is cleared either
     * way, so a group hidden before reaching a frame never reports opened.
     */
    void processPendingOpenEvent() {
        if (fOpenIsPending) {
            if (fLocation != null) {
                fIsOpen = true;
                fireGroupEvent(createGroupEvent(10));    // opened
            }
            fOpenIsPending = false;
        }
    }

    void setClosing(boolean state) {
        fIsClosing = state;
    }
    
    /**
     * Does nothing unless the group is open or pending, so the closed event (12) fires at most
     * once per opening. The group frame is cleaned up and dropped, so the next getGroupFrame
     * builds a fresh one.
     */
    void setClosed() {
        if (fIsOpen || fOpenIsPending) {
            fIsOpen = false;
            fOpenIsPending = false;
            fireGroupEvent(createGroupEvent(12));    // closed
            if (fInternalFrame != null) {
                ((DTGroupFrame)fInternalFrame).cleanup();
                fInternalFrame = null;
            }
        }
    }

    boolean isOpening() {
        return fOpenIsPending;
    }

    void saveFrameState(Object state) {
        fSavedFrameState = state;
    }

    Object savedFrameState() {
        return fSavedFrameState;
    }

    void saveDocumentState(Object state) {
        fSavedDocumentState = state;
    }

    Object savedDocumentState() {
        return fSavedDocumentState;
    }

    void clearSavedSingletonState() {
        fSavedBorderState = null;
        fSavedNestState = null;
        fSavedUndockedSingletons = null;
    }

    boolean singletonsWereShowing() {
        return fSavedSingletonsShowing;
    }

    boolean wasShowing() {
        return fWasShowing;
    }

    void saveShowing() {
        // Snapshot read back by wasShowing. The element constructor and updateFrom also set it.
        fWasShowing = isShowing();
    }

    /**
     * A non-null provider TITLE wins and is cached in fTitle, so the last provider title is still
     * returned after the provider is gone.
     */
    public String getTitle() {
        if (fPropertyProvider != null) {
            String value = (String)fPropertyProvider.getProperty(DTProperty.TITLE);
            if (value != null) {
                fTitle = value;
            }
        }
        return fTitle;
    }

    /**
     * Looks for the icon in order: the occupant's own, the cached group icon, then the first
     * document whose icon is non-null. The loop stops once fIcon is set. When documents exist,
     * fClients is non-null because add created it. The NULL_ICON marker is returned to callers as
     * null.
     */
    public Icon getIcon() {
        Icon result = super.getIcon();
        if (result == null) {
            result = fIcon;
        }
        if (result == null && fDocumentCount > 0) {
            for (int i = 0; fIcon == null && i < fClients.size(); i++) {
                DTClient client = fClients.get(i);
                if (!client.isSingleton()) {
                    fIcon = client.getIcon();
                }
            }
            result = fIcon;
        }
        return result == DTProperty.NULL_ICON ? null : result;
    }

    /**
     * Same lookup as getIcon, applied to the small icon.
     */
    public Icon getSmallIcon() {
        Icon result = super.getSmallIcon();
        if (result == null) {
            result = fSmallIcon;
        }
        if (result == null && fDocumentCount > 0) {
            for (int i = 0; fSmallIcon == null && i < fClients.size(); i++) {
                DTClient client = fClients.get(i);
                if (!client.isSingleton()) {
                    fSmallIcon = client.getSmallIcon();
                }
            }
            result = fSmallIcon;
        }
        return result == DTProperty.NULL_ICON ? null : result;
    }

    /**
     * Never returns an empty array. With no real toolbars it returns the shared placeholder, so
     * callers always have at least one bar.
     */
    JToolBar[] getToolBars() {
        JToolBar[] bars = super.getToolBars();
        if (bars.length == 0) {
            if (fDummyToolBar == null) {
                fDummyToolBar = new MJToolBar();
            }
            bars = new JToolBar[] {fDummyToolBar};
        }
        return bars;
    }
    
    boolean allowToolBarRearrangement() {
        return getBooleanProperty(DTGroupProperty.ALLOW_TOOLBAR_REARRANGEMENT);
    }

    boolean shouldAppendDocumentTitle() {
        return getBooleanProperty(DTGroupProperty.APPEND_DOCUMENT_TITLE);
    }

    Integer getEmptyReopenPolicy() {
        return (Integer)getProperty(DTGroupProperty.EMPTY_REOPEN_POLICY);
    }

    boolean permitUserTile() {
        return getBooleanProperty(DTGroupProperty.PERMIT_USER_TILE);
    }

    boolean permitUserFloat() {
        return getBooleanProperty(DTGroupProperty.PERMIT_USER_FLOAT);
    }

    DropTargetListener getDropListener() {
        return (DropTargetListener)getProperty(DTGroupProperty.DROP_LISTENER);
    }

    Action getNewAction() {
        return (Action)getProperty(DTGroupProperty.NEW_ACTION);
    }

    /**
     * Swaps the drop listener only when the provider's listener is non-null and differs from the
     * current one. A null property leaves the current listener in place.
     */
    private void updateDropListener() {
        DropTargetListener listener = getDropListener();
        if (listener != null && fDropTargetListener != listener) {
            if (fDropTargetListener != null) {
                removeDropTargetListener(fDropTargetListener);
            }
            addDropTargetListener(listener);
        }
    }

    public int getDocumentCount() {
        return fDocumentCount;
    }

    boolean hasDockedDocuments() {
        // False when the docked list was never created as well as when it is empty.
        return fDockedDocuments != null && fDockedDocuments.size() > 0;
    }

    DTNotifyingList<DTClient> getDockedDocuments() {
        if (fDockedDocuments == null) {
            fDockedDocuments = new DTNotifyingList<DTClient>();
        }
        return fDockedDocuments;
    }

    /**
     * Scans only when fewer documents are docked than exist. For example, with 3 documents all
     * docked, the list comes back empty without a scan. Documents with no location are never
     * included.
     */
    List<DTClient> getUndockedDocuments() {
        List<DTClient> results = new ArrayList<DTClient>();
        if ((fDockedDocuments == null ? 0 : fDockedDocuments.size()) < fDocumentCount) {
            for (DTClient c: fClients) {
                if (!c.isSingleton() && (c.getLocation() != null && !c.getLocation().isDocked())) {
                    results.add(c);
                }
            }
        }
        return results;
    }
    
    /**
     * Acts only on a change of setting, and passes the setting on so the docked list reorders
     * itself.
     */
    void setAlphabetizeDocuments(boolean alphabetize) {
        if (fAlphabetizeDocuments != alphabetize) {
            fAlphabetizeDocuments = alphabetize;
            getDockedDocuments().setOrder(alphabetize);
        }
    }
    
    boolean getAlphabetizeDocuments() {
        return fAlphabetizeDocuments;
    }

    public boolean isSelected() {
        // The group counts as selected when its group frame is selected.
        return fInternalFrame != null && fInternalFrame.isSelected();
    }

    /**
     * Selecting stamps a fresh selection order from the selection manager. When the group frame is
     * already selected and a deferred run was asked for, focus is requested later instead of
     * selecting the frame again.
     */
    void setSelected(boolean state, boolean runDeferred) {
        if (state) {
            fSelectionOrder = fDesktop.getSelectionManager().getNextSelectionOrder();
        }
        if (fDocumentContainer != null) {
            fDocumentContainer.setSelected(state, runDeferred);
        }
        if (fInternalFrame != null) {
            if (state && runDeferred && getInternalFrame().isSelected()) {
                requestFocusLater();
            }
            else {
                fInternalFrame.setSelected(state);
            }
        }
    }
    
    void requestFocus() {
        if (fDocumentContainer != null) {
            fDocumentContainer.requestFocus();
        }
    }

    /**
     * Singletons are checked first, so a selected singleton wins over a selected document.
     */
    DTClient getSelectedClient() {
        for (DTClient c: fSingletons) {
            if (c.isSelected()) {
                return c;
            }
        }
        for (DTClient c: fClients) {
            if (c.isSelected()) {
                return c;
            }
        }
        return null;
    }

    /**
     * Starts from the occupant's answer and lets group listeners weigh in. Without a provider, the
     * closing event (11) just goes to all listeners. With a provider, the reply listener rides
     * along as event data. After each listener, the provider's VETO_CLOSE (any non-null value
     * other than FALSE) forces 0 and ends the loop. Otherwise a non-null DEFER_CLOSE gives 2.
     * Later listeners still run after a 2 and may turn it into a veto.
     */
    public int canClose(DTCloseReplyListener cb) {
        int can = super.canClose(cb);
        if (fListeners != null) {
            DTGroupEvent e = createGroupEvent(11);    // closing
            if (fPropertyProvider == null) {
                fireGroupEvent(e);
            }
            else {
                e.setData(cb);
                DTGroupListener[] listeners;
                synchronized (fListeners) {
                    listeners = new DTGroupListener[fListeners.size()];
                    listeners = fListeners.toArray(listeners);
                }
                for (int i = 0; i < listeners.length && can != 0; i++) {
                    listeners[i].groupClosing(e);
                    Object veto = fPropertyProvider.getProperty(DTProperty.VETO_CLOSE);
                    if (veto != null && !veto.equals(Boolean.FALSE)) {
                        can = 0;
                    }
                    else if (fPropertyProvider.getProperty(DTProperty.DEFER_CLOSE) != null) {
                        can = 2;
                    }
                }
            }
        }
        // The reply listener is kept only for a deferred answer (2), where a reply is still to
        // come.
        if (can != 2) {
        	fCloseReplyListener = null;
        }
        return can;
    }

    /**
     * Does nothing. The group is closed through its close transactions and setClosed.
     */
    public void close() {
    }

    /**
     * The group itself comes first only when asked for, showing, and with no deferred reply
     * pending. All clients follow in getClientCollection order. The transaction is always marked
     * as closing the container.
     */
    DTCloseTransaction getCloseAllTransaction(boolean self) {
        List<DTWindowCloser> all = new ArrayList<DTWindowCloser>();
        if (self && isShowing() && fCloseReplyListener == null) {
            all.add(this);
        }
        all.addAll(getClientCollection());
        return new GroupCloseTransaction(all, true);
    }

    /**
     * Leaves the group out of the list. The transaction still closes the container, so the
     * singleton layout is saved before anything closes.
     */
    void attemptCloseAll() {
        getCloseAllTransaction(false).start();
    }

    DTCloseTransaction getCloseDockedTransaction() {
        return getCloseDockedTransaction(true);
    }
    
    /**
     * Covers the group itself under the same test as getCloseAllTransaction, then docked documents
     * and showing singletons. Floating documents are not included. When the group itself closes
     * from the main frame, success removes it from that frame, clears its location and marks it
     * closed. The cast expects the main frame to be a DTMultipleClientFrame.
     */
    DTCloseTransaction getCloseDockedTransaction(boolean self) {
        List<DTWindowCloser> dockedClients = new ArrayList<DTWindowCloser>();
        if (self && isShowing() && fCloseReplyListener == null) {
            dockedClients.add(this);
        }
        dockedClients.addAll(getDockedDocuments());
        if (fClients != null) {
            for (DTClient client: fClients) {
                if (client.isSingleton() && client.isShowing()) {
                    dockedClients.add(client);
                }
            }
        }
        DTCloseTransaction transaction = new GroupCloseTransaction(dockedClients, self);
        if (self && getContainingFrame() != null && getContainingFrame().isMainFrame()) {
            transaction.setDoneListener(new DTCloseTransaction.DoneListener() {
                public void closeTransactionDone(boolean success) {
                    if (success) {
                        ((DTMultipleClientFrame)getContainingFrame()).removeGroup(DTGroup.this);
                        setLocation(null);
                        setClosed();
                    }
                }
            });
        }
        return transaction;
    }

    /**
     * Marks the group as closing for the life of the transaction, clearing the mark in done
     * whatever the outcome. When the container is closing, it saves the singleton layout just
     * before the clients close, while they are still showing.
     */
    class GroupCloseTransaction extends DTCloseTransaction {
        boolean iClosingContainer;
        public GroupCloseTransaction(Collection<DTWindowCloser> clients, boolean closingContainer) {
            super(clients);
            iClosingContainer = closingContainer;
        }
        public void start() {
            // Selection is recorded before closing starts, since the closes that follow may change
            // it.
            fWasSelectedWhenCloseInitiated = isSelected();
            fIsClosing = iClosingContainer;
            super.start();
        }
        protected void done(boolean success) {
            super.done(success);
            fIsClosing = false;
        }
        protected void close() {
            if (iClosingContainer) {
                saveSingletonState();
            }
            super.close();
        }
    }

    void attemptCloseDocked() {
        getCloseDockedTransaction().start();
    }

    /**
     * Docks only clients that have a location, are floating and say they can be docked. Hidden
     * clients are skipped.
     */
    void dockAll() {
        if (fClients == null) {
            return;
        }
        for (DTClient client: fClients) {
            if (client.getLocation() != null && !client.getLocation().isDocked() && client.isDockable()) {
                fDesktop.setClientDocked(client, true);
            }
        }
    }

    /**
     * An already selected group frame is only brought to front. Otherwise the most recently
     * selected client is selected if it is showing. Failing that, a floating frame comes to front,
     * or else the document area is selected.
     */
    void select() {
        if (fInternalFrame != null && fInternalFrame.isSelected()) {
            fDesktop.toFront(this, DTContainer.Scope.FRAME);
            return;
        }
        DTClient mostRecentlySelected = getMostRecentlySelected(false);
        if (mostRecentlySelected != null && mostRecentlySelected.isShowing()) {
            mostRecentlySelected.setSelected(true);
        }
        else if (fContainingFrame != null && !fContainingFrame.isMainFrame()) {
            fContainingFrame.toFront();
        }
        else if (fDocumentContainer != null) {
            fDocumentContainer.setSelected(true);
        }
    }

    /**
     * Picks the highest selection order. The search starts at -1, so any order of 0 or more
     * counts. Ties keep the earlier client; orders 3, 7, 7 pick the second client. The result is
     * null when there are no clients.
     */
    DTClient getMostRecentlySelected(boolean excludeSingletons) {
        DTClient mostRecent = null;
        int order = -1;
        if (fClients != null) {
            for (DTClient c: fClients) {
                if (!excludeSingletons || !c.isSingleton()) {
                    if (c.getSelectionOrder() > order) {
                        order = c.getSelectionOrder();
                        mostRecent = c;
                    }
                }
            }
        }
        return mostRecent;
    }

    /**
     * Stores the state and pushes it to each docked document's toolbar container. The flag makes
     * any nested call made while the state is being applied return at once.
     */
    void updateToolBarState(Object state) {
        if (fIsUpdatingToolBars) {
            return;
        }
        fIsUpdatingToolBars = true;
        fToolBarState = state;
        for (DTClient client: fDockedDocuments) {
            client.getInternalFrame().getToolBarContainer().restoreState(state);
        }
        fIsUpdatingToolBars = false;
    }

    /**
     * Keeps the button-only icon in step with the current small icon each time the action is
     * fetched.
     */
    MJAbstractAction getSelectAction() {
        MJAbstractAction action = super.getSelectAction();
        if (action.getButtonOnlyIcon() != getSmallIcon()) {
            action.setButtonOnlyIcon(getSmallIcon());
        }
        return action;
    }

    /**
     * Built once and registered in fActions. Later calls return the same action.
     */
    final MJAbstractAction getCloseAllAction() {
        if (fCloseAllAction == null) {
            fCloseAllAction = new CloseDocumentsAction(false);
            fActions.add(fCloseAllAction);
        }
        return fCloseAllAction;
    }

    final MJAbstractAction getCloseDockedAction() {
        if (fCloseDockedAction == null) {
            fCloseDockedAction = new CloseDocumentsAction(true);
            fActions.add(fCloseDockedAction);
        }
        return fCloseDockedAction;
    }

    final MJAbstractAction getDockAllAction() {
        if (fDockAllAction == null) {
            fDockAllAction = new DockAllAction();
            fActions.add(fDockAllAction);
        }
        return fDockAllAction;
    }

    protected OccupantAction createCloseAction() {
        return new GroupCloseAction();
    }
    
    protected OccupantAction createDockAction() {
        return new GroupDockAction();
    }

    protected OccupantAction createUndockAction() {
        return new GroupUndockAction();
    }

    protected OccupantAction createMinimizeAction() {
        return new GroupMinimizeAction();
    }

    protected OccupantAction createMaximizeAction() {
        return new GroupMaximizeAction();
    }

    protected OccupantAction createSelectAction() {
        return new GroupSelectAction();
    }

    protected OccupantAction createToggleAction() {
        return new GroupToggleAction();
    }

    /**
     * The event's source is the underlying provider when there is one, otherwise the title. The
     * cast relies on setPropertyProvider always storing a DTPropertyBridge.
     */
    DTGroupEvent createGroupEvent(int type) {
        if (fPropertyProvider == null) {
            return new DTGroupEvent(getTitle(), type);
        }
        else {
            DTGroupPropertyProvider provider = (DTGroupPropertyProvider)((DTPropertyBridge)fPropertyProvider).getUnderlyingProvider();
            return new DTGroupEvent(provider, type);
        }
    }

    /**
     * Delivers to a snapshot of the listeners, so changes made during dispatch take effect from
     * the next event. Type numbers map to listener methods. Resized (9) reaches only
     * DTGroupAdapter listeners. Unknown types are ignored.
     */
    void fireGroupEvent(DTGroupEvent event) {
        if (fListeners == null) {
            return;
        }
        DTGroupListener[] listeners;
        synchronized (fListeners) {
            listeners = new DTGroupListener[fListeners.size()];
            listeners = fListeners.toArray(listeners);
        }
        for (DTGroupListener listener: listeners) {
            switch (event.getType()) {
                case 1:
                    listener.groupActivating(event);
                    break;
                case 2:
                    listener.groupActivated(event);
                    break;
                case 3:
                    listener.groupDeactivated(event);
                    break;
                case 4:
                    listener.groupDocking(event);
                    break;
                case 5:
                    listener.groupDocked(event);
                    break;
                case 6:
                    listener.groupUndocking(event);
                    break;
                case 7:
                    listener.groupUndocked(event);
                    break;
                case 8:
                    listener.groupRelocated(event);
                    break;
                case 9:
                    if (listener instanceof DTGroupAdapter) {
                        ((DTGroupAdapter)listener).groupResized(event);
                    }
                    break;
                case 10:
                    listener.groupOpened(event);
                    break;
                case 11:
                    listener.groupClosing(event);
                    break;
                case 12:
                    listener.groupClosed(event);
                    break;
            }
        }
    }

    /**
     * Changes from the group provider run on the event dispatch thread, and are posted there when
     * they arrive from elsewhere. Changes from a client are handled on the calling thread. Other
     * sources are ignored.
     */
    public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        if (source instanceof DTGroupPropertyProvider) {
            if (SwingUtilities.isEventDispatchThread()) {
                doPropertyChange(e);
            }
            else {
                SwingUtilities.invokeLater(new DeferredPropertyChange(e));
            }
        }
        else if (source instanceof DTClient) {
            DTClient client = (DTClient)source;
            String propertyName = e.getPropertyName();
            if ("Occupant Selected".equals(propertyName)) {
                // Only a docked singleton that becomes selected selects the group. Documents and
                // floating singletons leave the group's selection alone.
                if ((Boolean)e.getNewValue() && client.isSingleton() && client.getLocation() != null && client.getLocation().isDocked()) {
                    setSelected(true, false);
                }
            }
            else if (DTClientProperty.TITLE.toString().equals(propertyName) || DTClientProperty.SHORT_TITLE.toString().equals(propertyName)) {
                // A title change can move an entry in an alphabetized docked list, so the list is
                // re-sorted.
                if (fAlphabetizeDocuments && getDockedDocuments().contains(client)) {
                    getDockedDocuments().updateOrder();
                }
            }
            else if (DTClientProperty.ICON.toString().equals(propertyName)) {
                // An icon change refreshes both cached icons. A small-icon change refreshes only
                // the small one.
                fIcon = client.getIcon();
                fSmallIcon = client.getSmallIcon();
            }
            else if (DTClientProperty.SMALL_ICON.toString().equals(propertyName)) {
                fSmallIcon = client.getSmallIcon();
            }
            else if (DTClientProperty.TOOL_BAR.toString().equals(e.getPropertyName())) {
                notifyToolBars(isSelected());
            }
        }
    }

    private class DeferredPropertyChange implements Runnable {
        PropertyChangeEvent fEvent;
        DeferredPropertyChange(PropertyChangeEvent e) {
            fEvent = e;
        }
        public void run() {
            doPropertyChange(fEvent);
        }
    }

    /**
     * The drop listener is swapped before the occupant handles the rest of the change.
     */
    protected void doPropertyChange(PropertyChangeEvent e) {
        if (DTGroupProperty.DROP_LISTENER.toString().equals(e.getPropertyName())) {
            updateDropListener();
        }
        super.doPropertyChange(e);
    }

    /**
     * Walks by index with the count re-read after each call, so a listener may remove itself
     * during notification. When the list shrinks, the index steps back by the number removed. For
     * example, with count 3, if the listener at 0 removes itself, i becomes -1 and then 0, so the
     * listener that slid into slot 0 is still notified.
     */
    protected void forwardPropertyChange(PropertyChangeEvent e) {
        if (fPropertyListeners == null) {
            return;
        }
        int count = fPropertyListeners.size();
        for (int i = 0; i < count; i++) {
            PropertyChangeListener listener = fPropertyListeners.get(i);
            listener.propertyChange(e);
            // Listeners may remove themselves while being notified
            int len = fPropertyListeners.size();
            if (len < count) {
                 i -= count - len;
                 count = len;
            }
        }
    }

    /**
     * Reacts to the document area's selection. Selecting fires activating (1) and stamps a new
     * selection order. The container and frame are then synced and "Occupant Selected" is
     * forwarded. Toolbars are armed or disarmed, and finally activated (2) or deactivated (3)
     * fires. Deselection has no event before the change.
     */
    public void itemStateChanged(ItemEvent e) {
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        Boolean oldValue;
        Boolean newValue;
        if (selected) {
            oldValue = Boolean.FALSE;
            newValue = Boolean.TRUE;
            fireGroupEvent(createGroupEvent(1));    // activating
            fSelectionOrder = fDesktop.getSelectionManager().getNextSelectionOrder();
        }
        else {
            oldValue = Boolean.TRUE;
            newValue = Boolean.FALSE;
        }
        if (fDocumentContainer != null) {
            fDocumentContainer.setSelected(selected);
        }
        if (fInternalFrame != null) {
            fInternalFrame.setSelected(selected);
        }
        forwardPropertyChange(new PropertyChangeEvent(this, "Occupant Selected", oldValue, newValue));
        notifyToolBars(selected);
        if (selected) {
            fireGroupEvent(createGroupEvent(2));    // activated
        }
        else {
            fireGroupEvent(createGroupEvent(3));    // deactivated
        }
    }

    /**
     * Passes the configuration to document clients only; singletons are skipped.
     */
    public void updateToolBars(String name, DTToolBarConfiguration config) {
        super.updateToolBars(name, config);
        if (fClients != null) {
            for (DTClient client: fClients) {
                if (!client.isSingleton()) {
                    client.updateToolBars(name, config);
                }
            }
        }
    }

    /**
     * Only MJToolBar instances can be armed. Other bars are left alone.
     */
    private void notifyToolBars(boolean state) {
        JToolBar[] bars = getToolBars();
        for (JToolBar bar: bars) {
            if (bar instanceof MJToolBar) {
                ((MJToolBar)bar).setArmed(state);
            }
        }
    }

    /**
     * Groups are equal when their names match, and two unnamed groups are equal. hashCode uses the
     * same name, so the two agree.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof DTGroup)) {
            return false;
        }
        DTGroup grp = (DTGroup)obj;
        String groupNameThis = getName();
        String groupNameGrp = grp.getName();
        return groupNameThis == groupNameGrp || (groupNameThis != null && groupNameThis.equals(groupNameGrp));
    }

    public int hashCode() {
        return getName() == null ? 0 : getName().hashCode();
    }

    /**
     * Copies restored state from another group. The frame is taken only when this group is not
     * placed. Remembered locations overwrite only when the source has one, while saved layout
     * states are copied as they are, nulls included. The provider class and data are copied so the
     * provider is built later from the source's data.
     */
    void updateFrom(DTGroup source) {
        fPropertyDataElement = source.fPropertyDataElement;
        fPropertyClassName = source.fPropertyClassName;
        if (fLocation == null) {
            fContainingFrame = source.fContainingFrame;
        }
        fWasShowing = source.fWasShowing;
        fSavedSingletonsShowing = source.fSavedSingletonsShowing;
        if (source.fLastDockedLocation != null) {
            fLastDockedLocation = source.fLastDockedLocation;
        }
        if (source.fLastNestedLocation != null) {
            fLastNestedLocation = source.fLastNestedLocation;
        }
        if (source.fLastUndockedLocation != null) {
            fLastUndockedLocation = source.fLastUndockedLocation;
        }
        if (source.fLastDocumentLocation != null) {
            fLastDocumentLocation = source.fLastDocumentLocation;
        }

        // Goes through the setter so the docked list's ordering follows.
        setAlphabetizeDocuments(source.fAlphabetizeDocuments);

        fSelectionOrder = source.fSelectionOrder;

        fToolBarState = source.fToolBarState;

        fSavedFrameState = source.fSavedFrameState;
        fSavedBorderState = source.fSavedBorderState;
        fSavedNestState = source.fSavedNestState;
        fSavedDocumentState = source.fSavedDocumentState;
        fSavedUndockedSingletons = source.fSavedUndockedSingletons;
    }

    /**
     * Saves the layout while the singletons are still showing, then closes every showing singleton
     * in one transaction. The nesting container's multiple-remove bracket opens before the
     * transaction starts and closes in its done listener, whether or not the close succeeded.
     */
    void closeSingletons() {
        saveSingletonState();
        List<DTWindowCloser> clients = new ArrayList<DTWindowCloser>();
        for (DTClient client: fSingletons) {
            if (client.isShowing()) {
                clients.add(client);
            }
        }
        if (clients.size() > 0) {
            startMultipleClose();
            DTCloseTransaction transaction = new DTCloseTransaction(clients);
            transaction.setDoneListener(new DTCloseTransaction.DoneListener() {
                public void closeTransactionDone(boolean success) {
                    endMultipleClose();
                }
            });
            transaction.start();
        }
    }

    /**
     * Shows the group first if it has no location, and makes sure the group frame exists. With a
     * saved nesting state or floating list, showing singletons are hidden, the border and nesting
     * layout restored, and saved floating singletons shown again at their last floating location.
     * Otherwise every hidden singleton is shown at its last location. A saved border state on its
     * own does not select the first branch.
     */
    void restoreSingletons() {
        if (getLocation() == null) {
            fDesktop.setGroupShowing(this, true, null, false);
        }

        if (fInternalFrame == null) {
            fInternalFrame = new DTGroupFrame(this);
        }
        DTGroupFrame groupFrame = (DTGroupFrame)fInternalFrame;
        if (fSavedNestState != null || fSavedUndockedSingletons != null) {
            // Close any showing singletons before restoring the saved layout
            startMultipleClose();
            for (DTClient client: fSingletons) {
                if (client.isShowing()) {
                    fDesktop.setClientShowing(client, false, null, false);
                }
            }
            endMultipleClose();

            if (fSavedBorderState != null || fSavedNestState != null) {
                groupFrame.restoreState(fSavedBorderState, fSavedNestState);
            }

            // Wrap individual show for the undocked singletons.  Look up client by short title, and show
            // using last known undocked location.
            if (fSavedUndockedSingletons != null) {
                // Singletons are found by short title. Titles with no matching client, or clients
                // with no floating location, are skipped.
                for (String shortTitle: fSavedUndockedSingletons) {
                    DTClient client = fDesktop.getDTClient(shortTitle);
                    if (client != null) {
                        DTFloatingLocation location = client.getLastUndockedLocation();
                        if (location != null) {
                            fDesktop.setClientShowing(client, true, location, false);
                        }
                    }
                }
            }
        }
        else {
            for (DTClient client: fSingletons) {
                if (!client.isShowing()) {
                    fDesktop.setClientShowing(client, true, client.getLastLocation(), false);
                }
            }
        }
    }

    void setOnTopSingletonsVisible(boolean visible) {
        // Acts only when the containing frame is a DTMultipleClientFrame; otherwise nothing
        // happens.
        if (fContainingFrame instanceof DTMultipleClientFrame) {
            ((DTMultipleClientFrame)fContainingFrame).setOnTopWindowsVisible(this, visible);
        }
    }

    /**
     * Records whether any singleton is showing. When none is, it returns early and leaves the
     * earlier border and nesting data untouched.
     */
    private void saveSingletonState() {
        fSavedSingletonsShowing = areAnySingletonsShowing();
        if (!fSavedSingletonsShowing) {
            return;
        }

        // getGroupFrame may build the frame here if it does not exist yet.
        DTGroupFrame groupFrame = getGroupFrame();
        if (groupFrame.getWidth() <= 0 || groupFrame.getHeight() <= 0) {
            // Keep the previous state while the frame has no size
            return;
        }
        
        if (groupFrame.getBorderContainer() != null) {
            fSavedBorderState = groupFrame.getBorderContainer().getState();
        }
        else {
            fSavedBorderState = null;
        }
        if (groupFrame.getNestingContainer() != null) {
            fSavedNestState = groupFrame.getNestingContainer().getState(true);
        }
        else {
            fSavedNestState = null;
        }
        // Lists floating singletons by short title. The loop reads getLocation() on every showing
        // singleton without a null check.
        fSavedUndockedSingletons = new ArrayList<String>(fSingletons.size());
        for (DTClient client: fSingletons) {
            if (client.isShowing() && !client.getLocation().isDocked()) {
                fSavedUndockedSingletons.add(client.getShortTitle());
            }
        }
        // An empty list is stored as null, so restoreSingletons and toXML treat it as absent.
        if (fSavedUndockedSingletons.size() == 0) {
            fSavedUndockedSingletons = null;
        }
    }

    private boolean areAnySingletonsShowing() {
        for (DTClient client: fSingletons) {
            if (client.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a batch removal on the nesting container. It does nothing when there is no group frame
     * or nesting container, and must be paired with endMultipleClose.
     */
    private void startMultipleClose() {
        if (fInternalFrame == null) {
            return;
        }
        DTNestingContainer nc = ((DTGroupFrame)fInternalFrame).getNestingContainer();
        if (nc != null) {
            nc.beginMultipleRemove();
        }
    }

    private void endMultipleClose() {
        if (fInternalFrame == null) {
            return;
        }
        DTNestingContainer nc = ((DTGroupFrame)fInternalFrame).getNestingContainer();
        if (nc != null) {
            nc.endMultipleRemove();
        }
    }

    class GroupCloseAction extends CloseAction {
        GroupCloseAction() {
            super();
        }
        public void actionPerformed(ActionEvent e) {
            // Closes through the desktop so the desktop's own closing steps run.
            fDesktop.closeGroup(DTGroup.this, false, true);
        }
    }

    class GroupDockAction extends DockAction {
        GroupDockAction() {
            super();
        }
        public void actionPerformed(ActionEvent e) {
            fDesktop.setGroupDocked(DTGroup.this, true);
        }
    }

    class GroupUndockAction extends UndockAction {
        GroupUndockAction() {
            super();
        }
        public void actionPerformed(ActionEvent e) {
            fDesktop.setGroupDocked(DTGroup.this, false);
        }
    }

    class GroupMinimizeAction extends MinimizeAction {
        GroupMinimizeAction() {
            super();
        }
        /**
         * Toggles minimized at the action's edge, and selects the group again when restoring.
         * Nothing happens while the group has no location.
         */
        public void actionPerformed(ActionEvent e) {
            if (getLocation() == null) {
                return;
            }
            boolean state = !getLocation().isMinimized();
            fDesktop.setGroupMinimized(DTGroup.this, state, iEdge);
            if (!state) {
                select();
            }
        }
    }

    class GroupMaximizeAction extends MaximizeAction {
        GroupMaximizeAction() {
            super();
        }
        /**
         * Toggles maximized. Nothing happens while the group has no location.
         */
        public void actionPerformed(ActionEvent e) {
            if (getLocation() == null) {
                return;
            }
            fDesktop.setGroupMaximized(DTGroup.this, !getLocation().isMaximized());
        }
    }

    /**
     * Takes its index in the desktop's group list once, at construction, and uses it for the
     * shortcut. It turns itself on whenever a docked document is added. Removals never turn it
     * off.
     */
    class GroupSelectAction extends SelectAction implements DTNotifyingList.Listener<DTClient> {
        int fIndex;
        public GroupSelectAction() {
            super();
            fIndex = fDesktop.getGroups().indexOf(DTGroup.this);
            setAccelerator();
            getDockedDocuments().addListener(this);
            setButtonOnlyIcon(getSmallIcon());
        }
        void setAccelerator() {
            KeyStroke accelerator = null;
            // The first ten groups (index 0 to 9) get menu-key plus Shift plus that digit; index 3
            // gives Shift+menu+3. Other groups get no shortcut.
            if (fIndex != -1 && fIndex <= 9) {
                accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_0 + fIndex, MENU_SHORTCUT_KEY_MASK | KeyEvent.SHIFT_MASK);
            }
            setAccelerator(accelerator);
        }
        public void actionPerformed(ActionEvent e) {
            select();
        }
        public void objectAdded(DTNotifyingList list, DTClient client, int i) {
            setEnabled(true);
        }
        public void objectRemoved(DTNotifyingList list, DTClient client, int i) {
        }
        public void objectMoved(DTNotifyingList list, DTClient client, int i, int j) {
        }
        public void objectsReordered(DTNotifyingList list) {
        }
    }

    class GroupToggleAction extends ToggleAction {
        GroupToggleAction() {
            super();
        }
        /**
         * Shows a hidden group under a wait cursor, which is cleared in the finally block even if
         * showing fails. Closes a showing group, and if it still has a location afterwards,
         * because the close was refused or deferred, selects it.
         */
        public void actionPerformed(ActionEvent e) {
            if (fLocation == null) {
                DTFrame frame = fDesktop.getMainFrame();
                if (frame != null) {
                    GlobalCursor.setWait(frame);
                }
                try {
                    fDesktop.setGroupShowing(DTGroup.this, true, null, true);
                }
                finally {
                    if (frame != null) {
                        GlobalCursor.clear(frame);
                    }
                }
            }
            else {
                fDesktop.closeGroup(DTGroup.this, false, true);
                if (fLocation != null) {
                    setSelected(true);
                }
            }
        }
    }

    /**
     * Closes either docked clients only or all clients. Ctrl with the "Close" command, when forced
     * close is allowed, calls the transaction's close() directly instead of start(). It then
     * detaches the group from its frame, clears its location and marks it closed. The cast expects
     * the frame to be a DTMultipleClientFrame.
     */
    class CloseDocumentsAction extends OccupantAction {
        boolean fDockedOnly;
        public CloseDocumentsAction(boolean docked) {
            super("menuitem.CloseThis");
            fDockedOnly = docked;
            setComponentName("Close" + DTGroup.this.getName());
            putValue(SMALL_ICON, Desktop.CLOSE_ICON);
        }
        public void actionPerformed(ActionEvent e) {
            if (allowForcedClose() && (e.getModifiers() & ActionEvent.CTRL_MASK) != 0 && "Close".equals(e.getActionCommand())) {
                if (fDockedOnly) {
                    getCloseDockedTransaction().close();
                }
                else {
                    getCloseAllTransaction(false).close();
                }
                ((DTMultipleClientFrame)getContainingFrame()).removeGroup(DTGroup.this);
                setLocation(null);
                setClosed();
            }
            else {
                if (fDockedOnly) {
                    attemptCloseDocked();
                }
                else {
                    attemptCloseAll();
                }
            }
        }
    }
    
    class DockAllAction extends OccupantAction {
        public DockAllAction() {
            super("menuitem.DockAllInGroup");
            setComponentName("DockAll" + DTGroup.this.getName());
            putValue(SMALL_ICON, Desktop.DOCK_ALL_ICON);
        }
        public void actionPerformed(ActionEvent e) {
            dockAll();
        }
    }

    Element toXML(Document document) {
        // Writes the full form, remembered locations included.
        return toXML(document, true);
    }

    /**
     * Builds the Group element in a fixed order: attributes, toolbars, remembered locations, frame
     * state, singleton layout, document area, then provider data. The short form (full false)
     * writes only the floating location, and only when it is the current one. Writing also
     * refreshes cached state: the document location, toolbar state, singleton layout when showing,
     * and document-area state.
     */
    Element toXML(Document document, boolean full) {
        
        // Remember where the group's documents are, using the first docked document or else the first document
        if (fDocumentCount > 0) {
            // The first docked document is used when there is one; otherwise the first document in
            // add order. A document with no location leaves the field null. A location that is
            // found is stored as a detached clone.
            if (!hasDockedDocuments()) {
                for (DTClient client: fClients) {
                    if (!client.isSingleton()) {
                        fLastDocumentLocation = client.getLocation();
                        break;
                    }
                }
            }
            else {
                fLastDocumentLocation = getDockedDocuments().get(0).getLocation();
            }
            if (fLastDocumentLocation != null) {
                fLastDocumentLocation = DTLocation.clone(fLastDocumentLocation);
                fLastDocumentLocation.setFrame(null);
                fLastDocumentLocation.setContainer(null);
            }
        }

        Element groupElement = document.createElement(GROUP_TAG);
        if (getName() != null) {
            groupElement.setAttribute("Name", getName());
        }
        groupElement.setAttribute("Title", getTitle());
        if (fPropertyClassName != null) {
            groupElement.setAttribute(CLASS_ATTRIBUTE, fPropertyClassName);
        }
        groupElement.setAttribute("Guest", isGuest() ? "yes" : "no");
        groupElement.setAttribute("Show", fLocation != null ? "yes" : "no");
        // A showing group reports live singleton visibility, and a hidden one reports the flag
        // saved at its last close.
        groupElement.setAttribute(SHOW_SINGLETONS_ATTRIBUTE, (fLocation != null ? areAnySingletonsShowing() : singletonsWereShowing()) ? "yes" : "no");
        // "yes" means the group sits in the main frame. The constructor maps "yes" back to the
        // main frame.
        groupElement.setAttribute("Dock", fContainingFrame != null && fContainingFrame.isMainFrame() ? "yes" : "no");
        groupElement.setAttribute(ALPHABETIZE_ATTRIBUTE, fAlphabetizeDocuments ? "yes" : "no");

        // The selection order is only written for a docked group
        boolean docked = fLocation != null && fLocation.isDocked();
        // Zero, meaning no selection recorded, is never written.
        if (fSelectionOrder > 0 && docked) {
            groupElement.setAttribute("SelectionOrder", Integer.toString(fSelectionOrder));
        }

        // Cache toolbar data at moment of write
        saveToolBarState();
        if (fToolBarState != null) {
            groupElement.appendChild(DTToolBarContainer.stateToXML(fToolBarState, document));
        }

        // Write the remembered locations, each tagged with its context
        if (fLastDockedLocation != null && full) {
            Element e = fLastDockedLocation.toXML(document);
            e.setAttribute("Context", "docked");
            groupElement.appendChild(e);
        }
        if (fLastNestedLocation != null && full) {
            Element e = fLastNestedLocation.toXML(document);
            e.setAttribute("Context", "nested");
            groupElement.appendChild(e);
        }
        if (fLastUndockedLocation != null && (fLocation == fLastUndockedLocation || full)) {
            Element e = fLastUndockedLocation.toXML(document);
            e.setAttribute("Context", "undocked");
            groupElement.appendChild(e);
        }
        if (fLastDocumentLocation != null && full) {
            Element e = fLastDocumentLocation.toXML(document);
            e.setAttribute("Context", DOCUMENT_VALUE);
            groupElement.appendChild(e);
        }

        if (fSavedFrameState != null) {
            groupElement.appendChild(DTMultipleClientFrame.stateToXML(fSavedFrameState, document));
        }

        // Snapshot the singleton window state while the group is showing, then write the border sizes,
        // nesting stack and undocked singletons.
        if (fLocation != null) {
            saveSingletonState();
        }
        if (fSavedBorderState != null) {
            Element e = DTBorderContainer.stateToXML(fSavedBorderState, document);
            if (e != null) {
                groupElement.appendChild(e);
            }
        }
        if (fSavedNestState != null) {
            Element e = DTNestingContainer.stateToXML(fSavedNestState, document);
            if (e != null) {
                groupElement.appendChild(e);
            }
        }
        if (fSavedUndockedSingletons != null) {
            for (String title: fSavedUndockedSingletons) {
                Element undockedSingleton = document.createElement(UNDOCKED_SINGLETON_TAG);
                undockedSingleton.setAttribute("Title", title);
                groupElement.appendChild(undockedSingleton);
            }
        }

        // A live document area supplies fresh state. Otherwise the last saved state is written.
        if (fDocumentContainer != null) {
            fSavedDocumentState = fDocumentContainer.getState();
        }
        if (fSavedDocumentState != null) {
            groupElement.appendChild(DTDocumentContainer.stateToXML(fSavedDocumentState, document));
        }

        // The provider writes its own state into the PropertyData child. The element constructor
        // keeps that child for createPropertyProvider.
        if (fRecoverable != null) {
            Element propertyDataElement = document.createElement(PROPERTY_DATA_TAG);
            fRecoverable.saveState(document, propertyDataElement);
            groupElement.appendChild(propertyDataElement);
        }

        return groupElement;
    }
    
    /**
     * Reads a Group element written by toXML. Name and Title must be non-empty when present, or a
     * DataFormatException is thrown. Everything else lands in saved-state fields, which
     * updateFrom, getGroupFrame and createPropertyProvider consume later.
     */
    DTGroup(Desktop desktop, SimpleElement element) throws DataFormatException {
        super(desktop);

        assert GROUP_TAG.equals(element.getTagName());
        if (element.hasAttribute("Name")) {
            fName = element.getAttribute("Name");
            if (fName.length() == 0) {
                throw new DataFormatException("Invalid Name: ");
            }
        }
        if (element.hasAttribute("Title")) {
            fTitle = element.getAttribute("Title");
            if (fTitle.length() == 0) {
                throw new DataFormatException("Invalid Title: ");
            }
        }
        // TitleResource is "bundle:key", split at the first colon, so the key may contain colons;
        // "Bundle:a:b" gives bundle "Bundle" and key "a:b". It overrides any Title attribute. A
        // missing bundle or key raises ResourceBundle's exception.
        if (element.hasAttribute("TitleResource")) {
            String resourceRef = element.getAttribute("TitleResource");
            String bundleName;
            String key;
            int i = resourceRef.indexOf(':');
            if (i == -1) {
                throw new DataFormatException("Invalid TitleResource: " + resourceRef);
            }
            bundleName = resourceRef.substring(0, i);
            key = resourceRef.substring(i+1);
            fTitle = ResourceBundle.getBundle(bundleName).getString(key);
        }
        fPropertyClassName = element.getAttribute(CLASS_ATTRIBUTE);

        fIsGuest = "yes".equalsIgnoreCase(element.getAttribute("Guest"));

        fWasShowing = "yes".equalsIgnoreCase(element.getAttribute("Show"));

        fSavedSingletonsShowing = "yes".equalsIgnoreCase(element.getAttribute(SHOW_SINGLETONS_ATTRIBUTE));

        // A docked group belongs to the main frame
        fContainingFrame = "yes".equalsIgnoreCase(element.getAttribute("Dock")) ? desktop.getMainFrame() : null;

        // Goes through the setter, which also creates the docked list when alphabetizing.
        setAlphabetizeDocuments("yes".equalsIgnoreCase(element.getAttribute(ALPHABETIZE_ATTRIBUTE)));

        String value = element.getAttribute("SelectionOrder");
        if (value != null && value.length() > 0) {
            try {
                // A non-numeric value is turned into a DataFormatException.
                fSelectionOrder = Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {
                throw new DataFormatException("Invalid SelectionOrder: " + value);
            }
        }

        SimpleNodeList nodes = element.getChildNodes();
        for (int i = 0, n = nodes.getLength(); i < n; i++) {
            SimpleElement childElement = nodes.item(i);
            String nodeName = childElement.getNodeName();
            if ("ToolBars".equals(nodeName)) {
                // Keys and labels are paired by index. Each toolbar not yet known to the desktop
                // registry is registered under this group with its saved label, so it is known
                // before any client supplies it.
                fToolBarState = DTToolBarContainer.stateFromXML(childElement);
                List<String> keys = DTToolBarContainer.keysFromState(fToolBarState);
                List<String> labels = DTToolBarContainer.labelsFromState(fToolBarState);
                for (int j = 0; j < keys.size(); j++) {
                    String name = keys.get(j);
                    String label = labels.get(j);
                    if (name != null && label != null && !desktop.getToolBarRegistry().isRegistered(name)) {
                        ToolBarData info = new ToolBarData();
                        info.iLabel = label;
                        fToolBarDataMap.put(name, info);
                        desktop.getToolBarRegistry().register(name, this);
                    }
                }
            }
            else if ("Location".equals(nodeName)) {
                // The Context attribute picks which remembered location a child fills. Unknown
                // contexts are ignored, and a later child of the same context overwrites an
                // earlier one.
                String context = childElement.getAttribute("Context");
                if ("docked".equalsIgnoreCase(context)) {
                    fLastDockedLocation = DTLocation.fromXML(childElement);
                }
                else if ("nested".equalsIgnoreCase(context)) {
                    fLastNestedLocation = (DTNestedLocation)DTLocation.fromXML(childElement);
                }
                else if ("undocked".equalsIgnoreCase(context) || GROUP_VALUE.equalsIgnoreCase(context)) {
                    fLastUndockedLocation = (DTFloatingLocation)DTLocation.fromXML(childElement);
                }
                else if (DOCUMENT_VALUE.equalsIgnoreCase(context)) {
                    fLastDocumentLocation = DTLocation.fromXML(childElement);
                }
            }
            else if ("Frame".equals(nodeName)) {
                fSavedFrameState = DTMultipleClientFrame.stateFromXML(childElement);
            }
            else if ("Borders".equals(nodeName)) {
                fSavedBorderState = DTBorderContainer.stateFromXML(childElement);
            }
            else if ("Split".equals(nodeName)) {
                fSavedNestState = DTNestingContainer.stateFromXML(childElement);
            }
            else if ("DocumentArea".equals(nodeName)) {
                fSavedDocumentState = DTDocumentContainer.stateFromXML(childElement);
            }
            else if (UNDOCKED_SINGLETON_TAG.equals(nodeName)) {
                if (fSavedUndockedSingletons == null) {
                    fSavedUndockedSingletons = new ArrayList<String>();
                }
                fSavedUndockedSingletons.add(childElement.getAttribute("Title"));
            }
            else if (PROPERTY_DATA_TAG.equals(nodeName)) {
                // Kept until the provider is built, then passed to its constructor or
                // restoreState.
                fPropertyDataElement = childElement;
            }
        }
    }
}
