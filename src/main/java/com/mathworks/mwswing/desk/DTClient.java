/*
 * Wraps one Swing component as a desktop client. The client holds either the live component or the
 * class name (plus any saved state) needed to build it later, and a SurrogateComponent placeholder
 * stands in until prepareToShow or createPropertyProvider asks the desktop for the real one.
 * setComponent connects the component's properties through a DTPropertyBridge, so later property
 * changes come back through propertyChange on the event thread. Location changes, selection
 * changes from the internal frame and the close protocol (attemptClose, then canClose, then close)
 * are turned into numbered DTClientEvents for the registered listeners. toXML and the
 * SimpleElement constructor save and restore the client's layout, tool bar and component state,
 * and updateFrom copies that state from a client loaded from XML.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.GlobalCursor;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJToolBar;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;
import com.mathworks.mwswing.StringTrimmer;
import com.mathworks.util.ClassLoaderBridge;

import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.DataFormatException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents client components added to a DT Desktop.
 *
 */
public class DTClient extends DTOccupant implements ItemListener, Comparable, DTWindowActivator, DTToolBarContainer.Listener {

    /**
     * The wrapped component: null until one is installed, a SurrogateComponent placeholder, a
     * ConstructorErrorLabel after a failed creation, or the real component; flush sets it back to
     * null.
     */
    private Component fComponent;
    /**
     * Untitled name computed once by getShortTitle, so the desktop or group untitled counter is
     * advanced only once per client.
     */
    private String fUntitle;

    /**
     * Group name, set from the XML Group attribute or filled lazily by getGroupName; once non-null
     * it is not looked up again.
     */
    private String fGroupName;
    /**
     * Singletons are shown and hidden in place; non-singletons register with the window registry
     * as activators and are removed from the desktop when closed. setComponent changes this from
     * the MULTIPLE_INSTANCES property and the XML constructor from the Singleton attribute.
     */
    private boolean fIsSingleton = true;
    private DTGroup fGroup;

    /**
     * Created on first addClientListener; null means no listener was ever added. Dispatch copies
     * it to an array under its lock, so listeners can add or remove themselves during a callback.
     */
    private Vector<DTClientListener> fListeners;
    /**
     * The most recent floating location passed to setLastDockedLocation; saved and restored under
     * the floatingIn context.
     */
    private DTFloatingLocation fLastFloatingInLocation;

    /**
     * Moved from one location to the next by setLocation, so only the current location reports
     * moves and resizes.
     */
    private DTLocation.Listener fLocationListener = new LocationListener();

    /**
     * AWTEventMulticaster chain that is null while no preselection listener is registered.
     */
    private ActionListener fPreSelectionListener;

    /**
     * Set by updateFrom when the copied last location differs in dock state, and cleared by
     * setLocation after it makes setLocation fire a docked or undocked event even though oldLoc
     * alone would not call for one.
     */
    private boolean fDockStateChangePending; // many transitions between docking states has multiple
    // sources to derive accurate state history, so set this

    private boolean fSaveStatusBarVisible = true; // when client was last undocked

    /**
     * Used by createComponent to load the class and by equals and hashCode; setComponent replaces
     * it with the class name of each real component it installs.
     */
    private String fComponentClassName;
    /**
     * Saved component state, from the XML ClientData element or from flush. It is set to null once
     * it has been handed to restoreState or to a SimpleElement constructor, so it is applied only
     * once.
     */
    private SimpleElement fInitialDataElement;

    private boolean fShowPending; // was set opened by layout manager prior to creating component
    /**
     * Captured by canClose or by a forced close, and read by close to decide whether a
     * non-singleton that stopped showing in between should be left alone.
     */
    private boolean fWasShowingWhenCloseInitiated;
    /**
     * Set by setSelected when focus is not wanted, and read and reset by the next
     * itemStateChanged.
     */
    private boolean fSelectWithoutFocus;
    /**
     * While true, setLocation runs in full even when given the location it already holds.
     */
    private boolean fHidden;
    /**
     * Guards setSelected against re-entry while prepareToShow is replacing the surrogate.
     */
    private boolean fIsPreparingToShow;

    /**
     * Focus owner inside the frame, remembered at deselection so the next focus request can
     * restore it instead of focusing the component root.
     */
    private Component fSavedFocusOwner;

    /**
     * Static cache shared by all clients, keyed by the original oversized icon, so each large icon
     * is scaled only once.
     */
    private static Map<Icon, Icon> sReducedIcons = new HashMap<Icon, Icon>(); // icons larger than
    // 16x16 with their reduced icon

    /**
     * Creates a client for the desktop wrapping the given component.
     */
    DTClient(Desktop desktop, Component component, String title) {
        // setComponent runs while fInitialDataElement is still null, so no saved state is restored
        // here; it also records the component's class name and connects its properties.
        super(desktop);
        fTitle = title;
        setComponent(component);
    }

    /**
     * Creates a client with a component of the provided class name. The component itself is
     * created later.
     */
    public DTClient(Desktop desktop, String componentClassName, String title) {
        // No component exists yet; fComponent stays null until a surrogate or the created
        // component is installed.
        super(desktop);
        fComponentClassName = componentClassName;
        fTitle = title;
    }

    public void addClientListener(DTClientListener listener) {
        // Duplicate registrations are ignored, so each listener receives each event once.
        if (fListeners == null) {
            fListeners = new Vector<DTClientListener>();
        }

        synchronized (fListeners) {
            if (!fListeners.contains(listener)) {
                fListeners.add(listener);
            }
        }
    }

    public void removeClientListener(DTClientListener listener) {
        if (fListeners != null) {
            fListeners.remove(listener);
        }
    }

    /**
     * This allows a listener to catch an activation request before the client has been selected.
     */
    public synchronized void addPreSelectionListener(ActionListener listener) {
        // Synchronized so that concurrent add and remove calls do not lose a link of the
        // multicaster chain.
        fPreSelectionListener = AWTEventMulticaster.add(fPreSelectionListener, listener);
    }

    /**
     * This correspondingly removes a listener added to receive preselection notices
     */
    public synchronized void removePreSelectionListener(ActionListener listener) {
        fPreSelectionListener = AWTEventMulticaster.remove(fPreSelectionListener, listener);
    }

    /**
     * Does nothing when the same component is passed again. Otherwise it restores state, swaps the
     * property provider, installs the component, updates the frame and registry, replays
     * non-default properties when it replaces an earlier component, and refreshes the registry
     * name.
     */
    public final void setComponent(Component newComponent) {
        if (fComponent != newComponent) {
            // State is restored before the component is installed, and the element is then set to
            // null, so later replacements do not restore it again.
            if (newComponent instanceof DTRecoverable && fInitialDataElement != null) {
                ((DTRecoverable) newComponent).restoreState(fInitialDataElement);
                fInitialDataElement = null;
            }

            // Detaches the old provider first, so property changes from the outgoing component no
            // longer reach this client.
            if (fPropertyProvider != null) {
                fPropertyProvider.removePropertyChangeListener(this);
                fPropertyProvider = null;
            }

            // An error label keeps the class name of the class that failed to load and gets no
            // property provider, so its label properties are not treated as client properties.
            if (newComponent != null && !(newComponent instanceof ConstructorErrorLabel)) {
                fComponentClassName = newComponent.getClass().getName();

                // A component implementing DTClientPropertyProvider is preferred over reading
                // JComponent client properties.
                if (newComponent instanceof DTClientPropertyProvider) {
                    setPropertyProvider(new DTPropertyBridge((DTClientPropertyProvider) newComponent));
                } else if (newComponent instanceof JComponent) {
                    setPropertyProvider(new DTPropertyBridge((JComponent) newComponent));
                }

                if (fPropertyProvider != null) {
                    // A null MULTIPLE_INSTANCES value keeps the current singleton flag; TRUE makes
                    // the client a non-singleton and FALSE a singleton.
                    Boolean multi = (Boolean) fPropertyProvider.getProperty(DTClientProperty.MULTIPLE_INSTANCES);
                    if (multi != null) {
                        fIsSingleton = !multi.booleanValue();
                    }

                    fPropertyProvider.addPropertyChangeListener(this);
                }
            }

            // Taken before the assignment. A surrogate counts as an earlier component, so
            // replacing a surrogate also triggers the property replay below.
            boolean hadComponent = fComponent != null;
            fComponent = newComponent;

            // The frame exists only if getClientFrame has already run; it then picks up the new
            // component.
            if (fInternalFrame != null) {
                ((DTClientFrame) fInternalFrame).updateClientComponent();
            }

            // Non-singletons join the window registry each time a component is installed, but stay
            // hidden there until setLocation places them.
            if (!isSingleton()) {
                fDesktop.getWindowRegistry().addActivator(this);

                if (fLocation == null) {
                    fDesktop.getWindowRegistry().setVisible(this, false);
                }
            }

            // When replacing an earlier component, replay the new component's
            // non-default properties as property changes.
            if (hadComponent) {
                for (DTProperty property : DTClientProperty.getClientPropertyList()) {
                    Object value = getProperty(property);

                    if (value != null) {
                        // The test is by identity, so an equal but distinct object also counts as
                        // non-default. For example, a Boolean.TRUE value against a Boolean.TRUE
                        // default is skipped. Each reported property goes through propertyChange
                        // as a change from the default to its value.
                        if (value != property.getDefaultValue()) {
                            propertyChange(new PropertyChangeEvent(fComponent, property.toString(), property.getDefaultValue(), value));
                        }
                    }
                }
            }

            // Tells the registry to refresh the displayed name, because the new provider may
            // supply a different short title.
            updateShortTitle();
        }
    }

    public Component getComponent() {
        return fComponent;
    }

    public String getComponentClassName() {
        return fComponentClassName;
    }

    public void setComponentClassName(String componentClassName) {
        fComponentClassName = componentClassName;
    }

    /**
     * Falls back from the component's name to the short title and then to the fixed name
     * UnnamedClient.
     */
    String getComponentName() {
        String name = null;
        if (fComponent != null) {
            name = fComponent.getName();
        }
        if (name == null) {
            name = getShortTitle();
        }
        if (name == null) {
            name = "UnnamedClient";
        }
        return name;
    }

    /**
     * Attempt to create the component instance associated with this client.
     * <p>
     * If initial data is present, look first for a constructor that takes a SimpleElement. Next,
     * look for a public static getInstance method and invoke it if found. Failing this, invoke
     * the no-arg constructor.
     *
     * @return constructed instance, otherwise null
     */
    Component createComponent() {
        Component comp = null;

        try {
            // When the class cannot be found, the method returns null without reporting an error.
            Class clazz = ClassLoaderBridge.findClass(fComponentClassName);
            if (clazz != null) {
                if (fInitialDataElement != null) {
                    try {
                        // getConstructor throws NoSuchMethodException when no SimpleElement
                        // constructor exists; that case is caught below and creation falls through
                        // to getInstance.
                        Constructor ctor = clazz.getConstructor(new Class[]{SimpleElement.class});
                        if (ctor != null) {
                            comp = (Component) ctor.newInstance(new Object[]{fInitialDataElement});

                            if (comp != null) {
                                // clear element when created to prevent being reset further on
                                // reopening
                                fInitialDataElement = null;
                                return comp;
                            }
                        }
                    } catch (NoSuchMethodException ex) {
                    }
                }

                try {
                    Method method = clazz.getMethod("getInstance", new Class[0]);
                    if (method != null) {
                        // A getInstance method that is not public or not static is reported, and
                        // comp stays null, so the no-arg constructor is used.
                        int mod = method.getModifiers();
                        if (!Modifier.isPublic(mod)) {
                            fDesktop.getErrorReportingStream().println(fComponentClassName + " has a getInstance method but it's not public");
                        } else if (!Modifier.isStatic(mod)) {
                            fDesktop.getErrorReportingStream().println(fComponentClassName + " has a getInstance method but it's not static");
                        } else {
                            comp = (Component) method.invoke(null, new Object[0]);
                        }
                    }
                } catch (NoSuchMethodException ex) {
                }

                // Also reached when getInstance exists but returned null.
                if (comp == null) {
                    comp = (Component) clazz.newInstance();
                }
            }
        } catch (Throwable t) {
            // Constructor.newInstance and Method.invoke wrap what the target threw in an
            // InvocationTargetException, so it is unwrapped to report the real cause. Any failure
            // leaves comp at its value before the failure, normally null.
            Throwable tToProcess;
            if (t instanceof InvocationTargetException) {
                tToProcess = ((InvocationTargetException) t).getTargetException();
            } else {
                tToProcess = t;
            }
            // DTUnableToOpenException lets a component refuse to open without an error report; the
            // method then returns null.
            if (!(tToProcess instanceof DTUnableToOpenException)) {
                reportCreateError(fComponentClassName, tToProcess);
            }
        }

        return comp;
    }

    /**
     * Centred message shown in place of a component that could not be created, so the client still
     * displays something.
     */
    private class ConstructorErrorLabel extends MJLabel {
        ConstructorErrorLabel(String text) {
            super(text, SwingConstants.CENTER);
        }
    }

    /**
     * Installs a placeholder component if none has been created yet.
     */
    void createSurrogateComponent() {
        // Installs the placeholder only when no component exists, so a real component is never
        // replaced by a surrogate.
        if (fComponent == null) {
            fComponent = new SurrogateComponent();
        }
    }

    /**
     * Empty placeholder panel, detected with instanceof by hasSurrogateComponent, prepareToShow
     * and the location listener.
     */
    private class SurrogateComponent extends JPanel {
    }

    ;

    boolean hasSurrogateComponent() {
        return fComponent instanceof SurrogateComponent;
    }

    /**
     * Creates the real component first when there is none or only a surrogate, so property lookups
     * see that component. Returns null when the desktop cannot create it; the returned provider
     * may also be null when the component is neither a provider nor a JComponent.
     */
    Object createPropertyProvider() {
        if (null == fComponent || hasSurrogateComponent()) {
            Component component = fDesktop.createClientComponentWrapper(this);
            if (null == component) {
                return null;
            }
            setComponent(component);
            fDesktop.registerClientComponent(this);
        }
        return fPropertyProvider;
    }

    protected void flush() {
        super.flush();
        // For a guest client with a recoverable component, state is saved into fInitialDataElement
        // before fComponent is cleared below, so a later component can be restored from it.
        if (isGuest() && fComponent instanceof DTRecoverable) {
            try {
                // The new DOM document only hosts the element that wraps the saved state. A
                // failure is printed and the state is then not kept.
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element dataElement = doc.createElement(CLIENT_DATA_TAG);
                ((DTRecoverable) fComponent).saveState(doc, dataElement);
                fInitialDataElement = new SimpleElement(dataElement);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isSingleton()) {
            fDesktop.getWindowRegistry().removeActivator(this);
        }

        if (fListeners != null) {
            fListeners.clear();
        }

        fComponent = null;
        fGroup = null;

        fSavedFocusOwner = null;
    }

    void setSingletonIndex(int index) {
        // Builds the select action on demand; the cast below relies on createSelectAction
        // returning a ClientSelectAction.
        if (fSelectAction == null) {
            getSelectAction();
        }
        ((ClientSelectAction) fSelectAction).updateIndex(index);
    }

    public DTInternalFrame getInternalFrame() {
        return getClientFrame();
    }

    DTClientFrame getClientFrame() {
        // Created lazily. The client listens to the frame's selection through itemStateChanged and
        // to its tool bar container through toolBarStateChanged.
        if (fInternalFrame == null) {
            fInternalFrame = new DTClientFrame(this);
            fInternalFrame.addItemListener(this);
            fInternalFrame.getToolBarContainer().addListener(this);
        }

        return (DTClientFrame) fInternalFrame;
    }

    void setSelected(boolean newState, boolean takeFocus) {
        // Selecting first makes sure the real component exists. A selection request that arrives
        // while prepareToShow is still running is dropped.
        if (newState) {
            if (fIsPreparingToShow) {
                return;
            }
            prepareToShow();
        }

        // Preselection listeners are told only when the frame is not yet showing.
        if (newState && fPreSelectionListener != null && !fInternalFrame.isShowing()) {
            fPreSelectionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "preselection"));
        }

        // Recorded for itemStateChanged, which skips its deferred focus request when this is true.
        fSelectWithoutFocus = !takeFocus;

        // An already selected frame raises no new selection event, so focus is requested
        // explicitly and later.
        if (newState && takeFocus && getInternalFrame().isSelected()) {
            requestFocusLater();
        } else {
            // Focus is saved before deselecting, because saveFocus records only while the client
            // is still selected.
            if (!newState) {
                saveFocus();
            }

            getInternalFrame().setSelected(newState);
        }
    }

    /**
     * Returns whether the client's internal frame is selected.
     */
    public boolean isSelected() {
        return fInternalFrame != null && fInternalFrame.isSelected();
    }

    /**
     * Initialize surrogate components, called prior to client becoming visible.
     */
    void prepareToShow() {
        // Only a surrogate is replaced, and not while the desktop is closing, so this is cheap to
        // call before every show.
        if (fComponent instanceof SurrogateComponent && !fDesktop.isClosing()) {
            fIsPreparingToShow = true;
            DTFrame frame = fDesktop.getMainFrame();
            if (frame != null) {
                GlobalCursor.setWait(frame);
            }

            // When creation fails, an error label is installed whose message comes from the
            // error.CreationFailed resource with the short title as its first argument.
            Component comp = fDesktop.createClientComponentWrapper(this);
            if (comp == null) {
                Object[] args = {getShortTitle()};
                String msg = MessageFormat.format(getDesktop().getString("error.CreationFailed"), args);
                comp = new ConstructorErrorLabel(msg);
            }

            setComponent(comp);
            fDesktop.registerClientComponent(this);

            if (frame != null) {
                GlobalCursor.clear(frame);
            }

            fIsPreparingToShow = false;
        }
    }

    void requestFocus() {
        requestFocus(false);
    }

    /**
     * Focus is moved only when the permanent focus owner is none, a scroll bar, the frame itself,
     * or outside the frame; focus already inside the client is left alone. Passing true ignores
     * the current owner and always moves focus. A saved owner that is still showing inside the
     * frame is preferred over the component root, and the saved owner is cleared afterwards.
     */
    void requestFocus(boolean ignorePermanent) {
        if (fComponent != null) {
            Component permOwner = ignorePermanent ? null : KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (permOwner == null || permOwner instanceof JScrollBar || permOwner == fInternalFrame || !SwingUtilities.isDescendingFrom(permOwner, fInternalFrame)) {
                if (fSavedFocusOwner != null && fSavedFocusOwner.isShowing() && SwingUtilities.isDescendingFrom(fSavedFocusOwner, fInternalFrame)) {
                    fSavedFocusOwner.requestFocus();
                } else {
                    fComponent.requestFocus();
                }
                fSavedFocusOwner = null;
            }
        }
    }

    boolean requestFocusInWindow() {
        return requestFocusInWindow(false);
    }

    /**
     * Attempts to transfer focus to the client and returns whether focus was transferred.
     */
    boolean requestFocusInWindow(boolean ignorePermanent) {
        boolean result = false;
        if (fComponent != null) {
            Component permOwner = ignorePermanent ? null : KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (permOwner == null || permOwner instanceof JScrollBar || permOwner == fInternalFrame || !SwingUtilities.isDescendingFrom(permOwner, fInternalFrame)) {
                if (fSavedFocusOwner != null && fSavedFocusOwner.isShowing() && SwingUtilities.isDescendingFrom(fSavedFocusOwner, fInternalFrame)) {
                    result = fSavedFocusOwner.requestFocusInWindow();
                } else {
                    result = fComponent.requestFocusInWindow();
                }
                fSavedFocusOwner = null;
            }
        }
        return result;
    }

    /**
     * If the client is selected and its permanent focus owner is within it, store it away for
     * restoration later.
     */
    void saveFocus() {
        // When the client is not selected, any previously saved owner is kept unchanged.
        if (isSelected()) {
            fSavedFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (fSavedFocusOwner != null) {
                // The frame itself, or a component outside it, is discarded, so the next request
                // falls back to the component root.
                if ((fSavedFocusOwner instanceof DTClientFrame) || !SwingUtilities.isDescendingFrom(fSavedFocusOwner, fInternalFrame)) {
                    fSavedFocusOwner = null;
                }
            }
        }
    }

    /**
     * Runs after the events already queued, so a focus change they cause does not override this
     * request.
     */
    void requestFocusLater() {
        SwingUtilities.invokeLater(new DeferredFocusRequest());
    }

    /**
     * Set the group this client belongs to.
     */
    void setGroup(DTGroup group) {
        fGroup = group;
    }

    DTGroup getGroup() {
        return fGroup;
    }

    /**
     * Non-singleton titles are passed through DTUtilities.constrainTitle; singleton short titles
     * are used as they are.
     */
    String getConstrainedTitle() {
        return isSingleton() ? getShortTitle() : DTUtilities.constrainTitle(getShortTitle());
    }

    /**
     * Placing the client fires clientOpened (type 10) the first time, then clientDocked (5) or
     * clientUndocked (7) when the dock state changed, then clientRelocated (8) with the location
     * as data. Passing null removes the location listener and fires nothing.
     */
    synchronized void setLocation(DTLocation newLoc) {
        // Passing the same location is a no-op unless the client was hidden, so setLocation(loc)
        // after setLocationHidden(loc) still completes the show.
        if (newLoc == fLocation && !fHidden) {
            return;
        }

        if (!isSingleton()) {
            // Listed once placed, even if it was hidden: fHidden is cleared below.
            fDesktop.getWindowRegistry().setVisible(this, newLoc != null);
        }

        fHidden = false;

        // Read before super.setLocation runs, so the comparisons below use the location held
        // before this call.
        DTLocation oldLoc = fLastLocation;
        if (fLocation != null) {
            fLocation.removeChangeListener(fLocationListener);
        }
        super.setLocation(newLoc);
        if (newLoc != null) {
            newLoc.addChangeListener(fLocationListener);

            // A real placement settles any show that was requested before the component existed.
            fShowPending = false;

            if (!fIsOpen) {
                fIsOpen = true;
                fireClientEvent(new DTClientEvent(fComponent, 10));
            }

            // For example, a previous floating location and a new docked one fire type 5; a
            // previous docked location and a new floating one fire type 7; docked to docked fires
            // neither unless a change is pending from updateFrom.
            if (newLoc.isDocked() && (oldLoc == null || !oldLoc.isDocked() || fDockStateChangePending)) {
                fireClientEvent(new DTClientEvent(fComponent, 5));
            } else if (!newLoc.isDocked() && ((oldLoc != null && oldLoc.isDocked()) || fDockStateChangePending)) {
                fireClientEvent(new DTClientEvent(fComponent, 7));
            }

            fDockStateChangePending = false;

            DTClientEvent event = new DTClientEvent(fComponent, 8);
            event.setData(newLoc);
            fireClientEvent(event);
        }
    }

    private class LocationListener implements DTLocation.Listener {
        public void locationChanged(DTLocation location, DTLocation.ChangeType type) {
            // Events are suppressed while the client has no real component or is closing.
            if (fComponent != null && !(fComponent instanceof SurrogateComponent) && !isClosing()) {
                DTClientEvent event = null;

                if (type == DTLocation.ChangeType.MOVE) {
                    event = new DTClientEvent(fComponent, 8);
                } else if (type == DTLocation.ChangeType.RESIZE) {
                    event = new DTClientEvent(fComponent, 9);
                }

                if (event != null) {
                    event.setData(location);
                    fireClientEvent(event);
                }
            }
        }
    }

    ;

    void setHidden(boolean hidden) {
        fHidden = hidden;
    }

    /**
     * Stores the location without calling the superclass, moving the location listener or firing
     * events; only the next setLocation finishes the placement.
     */
    synchronized void setLocationHidden(DTLocation loc) {
        fHidden = true;
        fLocation = loc;
    }

    synchronized DTFloatingLocation getLastFloatingInLocation() {
        return fLastFloatingInLocation;
    }

    /**
     * Floating locations are also remembered separately, so the last floating position survives
     * later docked placements.
     */
    public synchronized void setLastDockedLocation(DTLocation loc) {
        super.setLastDockedLocation(loc);

        if (loc instanceof DTFloatingLocation) {
            fLastFloatingInLocation = (DTFloatingLocation) loc;
        }
    }

    boolean isHidden() {
        return fHidden;
    }

    private boolean isReallyShowing() {
        // A docked location counts as showing; a floating one counts only while its frame is
        // visible.
        return fLocation != null && (fLocation.isDocked() || (fLocation.getFrame() != null && fLocation.getFrame().isVisible()));
    }

    boolean showPending() {
        return fShowPending;
    }

    void setShowPending() {
        fShowPending = true;
    }

    void saveStatusBarVisible(boolean visible) {
        fSaveStatusBarVisible = visible;
    }

    boolean wasStatusBarVisible() {
        return fSaveStatusBarVisible;
    }

    /**
     * Starts from the superclass answer, then asks each listener, and returns 0 when vetoed or 2
     * when deferred. The reply listener is kept only for a deferred answer, which also keeps
     * attemptClose from starting another close.
     */
    public int canClose(DTCloseReplyListener closeReplyListener) {
        int result = super.canClose(closeReplyListener);

        fWasShowingWhenCloseInitiated = isReallyShowing();

        // Type 11, which fireClientEvent routes to clientClosing.
        DTClientEvent event = new DTClientEvent(fComponent, 11);

        if (fListeners != null) {
            // Without a property provider, listeners are told but cannot veto or defer.
            if (fPropertyProvider == null) {
                fireClientEvent(event);
            } else {
                event.setData(closeReplyListener);

                DTClientListener[] listeners;
                synchronized (fListeners) {
                    DTClientListener[] array = new DTClientListener[fListeners.size()];
                    listeners = fListeners.toArray(array);
                }

                // 0: vetoed, 2: deferred
                for (int i = 0; i < listeners.length && result != 0; i++) {
                    listeners[i].clientClosing(event);

                    // The component answers through its properties after each listener has run. A
                    // non-FALSE VETO_CLOSE value stops the loop with 0, and any DEFER_CLOSE value
                    // gives 2 but lets later listeners run. For example, a defer after the first
                    // listener and a veto after the second ends with 0.
                    if (fPropertyProvider != null) {
                        Object value = fPropertyProvider.getProperty(DTClientProperty.VETO_CLOSE);
                        if (value != null && !value.equals(Boolean.FALSE)) {
                            result = 0;
                        } else {
                            value = fPropertyProvider.getProperty(DTClientProperty.DEFER_CLOSE);
                            if (value != null) {
                                result = 2;
                            }
                        }
                    }
                }
            }
        }

        if (result != 2) {
            fCloseReplyListener = null;
        }

        return result;
    }

    public void close() {
        fIsOpen = false;

        // a non-singleton that was showing when the close was initiated but no longer is
        // is left alone unless the desktop itself is closing
        if (!isSingleton() && !isReallyShowing() && fWasShowingWhenCloseInitiated && !fDesktop.isClosing()) {
            return;
        }

        // nothing to do once flushed
        if (hasBeenFlushed()) {
            return;
        }

        // Type 12, clientClosed; it is created while fComponent is still set.
        DTClientEvent event = new DTClientEvent(fComponent, 12);

        // Marks the close as in progress, so a nested attemptClose returns at once.
        fIsClosing = true;

        // A singleton is only hidden through the desktop and stays a client; a non-singleton is
        // removed from the registry and the desktop.
        if (isSingleton()) {
            fDesktop.setClientShowing(this, false, null, false);
            fireClientEvent(event);
        } else {
            // Listeners are copied before removal, so clientClosed reaches them whatever
            // removeClient does to this client.
            DTClientListener[] listeners;
            if (fListeners == null) {
                listeners = new DTClientListener[0];
            } else {
                synchronized (fListeners) {
                    DTClientListener[] array = new DTClientListener[fListeners.size()];
                    listeners = fListeners.toArray(array);
                }
            }

            fDesktop.getWindowRegistry().removeActivator(this);
            fDesktop.removeClient(this);
            for (DTClientListener listener : listeners) {
                listener.clientClosed(event);
            }
        }

        fIsClosing = false;
    }

    void attemptClose() {
        // Refuses when the client is flushed, a close is already running, or a deferred close is
        // still waiting for its reply.
        if (hasBeenFlushed() || fIsClosing || (fCloseReplyListener != null)) {
            return;
        }

        fIsClosing = true;

        // Recorded before canClose runs, because listeners and the close itself may change the
        // selection.
        fWasSelectedWhenCloseInitiated = isSelected();

        if (canClose()) {
            close();
        }

        fIsClosing = false;
    }

    public String toString() {
        return getShortTitle();
    }

    /**
     * Returns the short title, falling back to the title or a numbered untitled name.
     */
    public String getShortTitle() {
        String name = null;
        // Tries the SHORT_TITLE property, then the title, then a cached untitled name.
        if (fPropertyProvider != null) {
            name = (String) fPropertyProvider.getProperty(DTClientProperty.SHORT_TITLE);
        }
        if (name == null) {
            name = getTitle();
        }
        if (name == null || name.length() == 0) {
            // compute untitled name once encountered
            if (fUntitle == null) {
                fUntitle = MJUtilities.intlString("window.Untitled");

                // get count from group, if exists, otherwise globally
                int count = 0;
                // The group's untitled counter is used when the group exists and returns a
                // non-zero count; otherwise the desktop-wide counter is used.
                String groupName = getGroupName();
                if (groupName != null) {
                    DTGroup group = fDesktop.getGroup(groupName);
                    if (group != null) {
                        count = group.updateUntitledClientCount();
                    }
                }
                if (count == 0) {
                    count = fDesktop.updateUntitledClientCount();
                }
                // The first untitled client keeps the bare name; for example, count 3 appends "
                // 3".
                if (count > 1) {
                    fUntitle = fUntitle + " " + count;
                }
            }
            name = fUntitle;
        }

        return name;
    }

    /**
     * Fetch small icon for client. If it isn't set and the normal icon is then it is scaled
     * correctly.
     */
    Icon getSmallIcon() {
        // An explicit small icon wins; otherwise the normal icon is shrunk.
        Icon icon = super.getSmallIcon();
        if (icon == null) {
            icon = getIcon();
            if (icon != null) {
                // Reduce the icon to 16 x 16.
                icon = reduceIcon(icon);
            }
        }

        return icon;
    }

    private Icon reduceIcon(Icon icon) {
        if (icon instanceof ImageIcon) {
            // Only an ImageIcon wider or taller than 16 pixels is scaled; other icons are returned
            // unchanged.
            if (icon.getIconWidth() > 16 || icon.getIconHeight() > 16) {
                Icon reducedIcon = sReducedIcons.get(icon);
                if (reducedIcon == null) {
                    Image image = ((ImageIcon) icon).getImage();
                    // Scaled to exactly 16 by 16 without keeping the aspect ratio, so a 32 by 24
                    // icon becomes 16 by 16.
                    image = image.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
                    reducedIcon = new ImageIcon(image);
                    sReducedIcons.put(icon, reducedIcon);
                }
                icon = reducedIcon;
            }
        }

        return icon;
    }

    /**
     * Singletons label tool bars with their own short title, grouped non-singletons with the group
     * title, and others with an empty string.
     */
    String getDefaultToolBarLabel() {
        if (fIsSingleton) {
            return getShortTitle();
        }

        if (fGroup != null) {
            return fGroup.getTitle();
        }

        return "";
    }

    JMenu getContextMenu() {
        return (JMenu) getProperty(DTClientProperty.CONTEXT_MENU);
    }

    boolean isSingleton() {
        return fIsSingleton;
    }

    boolean isDockable() {
        return getBooleanProperty(DTClientProperty.DOCKABLE);
    }

    /**
     * @return name of associated group or null if none
     */
    public String getGroupName() {
        // The GROUP property may be a String naming the group or a group provider, which is asked
        // for NAME and then TITLE. A null result is looked up again on the next call.
        if (fGroupName == null && fPropertyProvider != null) {
            Object group = fPropertyProvider.getProperty(DTClientProperty.GROUP);
            if (group instanceof String) {
                fGroupName = (String) group;
            } else if (group instanceof DTGroupPropertyProvider) {
                fGroupName = (String) ((DTGroupPropertyProvider) group).getGroupProperty(DTProperty.NAME);

                if (fGroupName == null) {
                    fGroupName = (String) ((DTGroupPropertyProvider) group).getGroupProperty(DTGroupProperty.TITLE);
                }
            }
        }

        return fGroupName;
    }

    DTGroupPropertyProvider getGroupPropertyProvider() {
        DTGroupPropertyProvider result = null;
        if (fPropertyProvider != null) {
            Object group = fPropertyProvider.getProperty(DTClientProperty.GROUP);
            if (group instanceof DTGroupPropertyProvider) {
                result = (DTGroupPropertyProvider) group;
            }
        }
        return result;
    }

    boolean isAutoReopenEnabled() {
        // A flushed client without a provider reports false instead of reading properties;
        // otherwise reopening is enabled unless DONT_REOPEN is set.
        return (hasBeenFlushed() && fPropertyProvider == null) ? false : !getBooleanProperty(DTClientProperty.DONT_REOPEN);
    }

    boolean canReopen() {
        // A recoverable component can be reopened from its saved state even when auto-reopen is
        // off.
        return isAutoReopenEnabled() || (fComponent instanceof DTRecoverable);
    }

    boolean permitCloseUponLayout() {
        return getBooleanProperty(DTClientProperty.PERMIT_CLOSE_UPON_LAYOUT);
    }

    boolean isMenuMergeEnabled() {
        return !getBooleanProperty(DTClientProperty.DONT_MERGE_MENU);
    }

    StringTrimmer getTitleTrimmer() {
        StringTrimmer trimmer = null;
        if (fPropertyProvider != null) {
            trimmer = (StringTrimmer) fPropertyProvider.getProperty(DTClientProperty.TITLE_TRIMMER);
        }
        return trimmer;
    }

    boolean treatAsHeavyweight() {
        // Requires both the desktop setting and the client possibly having heavyweight content.
        return fDesktop.accommodateHeavyweightClients() && mayHaveHeavyContent();
    }

    boolean offerToolBarToggles() {
        return getBooleanProperty(DTClientProperty.OFFER_TOOLBAR_TOGGLES);
    }

    boolean wantsTopSeparator() {
        return getBooleanProperty(DTClientProperty.WANT_TOP_SEPARATOR);
    }

    boolean maintainAspectRatio() {
        return getBooleanProperty(DTClientProperty.MAINTAIN_ASPECT_RATIO);
    }

    boolean wantsControlKeys() {
        return getBooleanProperty(DTClientProperty.WANT_ALL_CONTROL_KEYS);
    }

    boolean honorPreferredSizeWhenDocked() {
        return getBooleanProperty(DTClientProperty.HONOR_PREFERRED_SIZE_WHEN_DOCKED);
    }

    protected OccupantAction createCloseAction() {
        return new ClientCloseAction();
    }

    protected OccupantAction createDockAction() {
        return new ClientDockAction();
    }

    protected OccupantAction createUndockAction() {
        return new ClientUndockAction();
    }

    protected OccupantAction createMinimizeAction() {
        return new ClientMinimizeAction();
    }

    protected OccupantAction createMaximizeAction() {
        return new ClientMaximizeAction();
    }

    protected OccupantAction createSelectAction() {
        return new ClientSelectAction();
    }

    protected OccupantAction createToggleAction() {
        return new ClientToggleAction();
    }

    class ClientCloseAction extends CloseAction {
        public ClientCloseAction() {
            super();
            // The W key with the platform menu shortcut modifier.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, MENU_SHORTCUT_KEY_MASK));
        }

        public void actionPerformed(ActionEvent e) {
            // A null event is ignored.
            if (e == null) {
                return;
            }

            // With forced close allowed, Ctrl held and the Close command, canClose is skipped. The
            // showing state is recorded here because close reads it and canClose, which normally
            // records it, does not run.
            if (DTClient.this.allowForcedClose() && ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) && "Close".equals(e.getActionCommand())) {
                fWasShowingWhenCloseInitiated = DTClient.this.isReallyShowing();
                DTClient.this.close();
            } else {
                DTClient.this.attemptClose();
            }
        }
    }

    ;

    class ClientDockAction extends DockAction {
        public ClientDockAction() {
            super();
            // Enabled from DOCKABLE at creation, then kept in step through propertyChange below,
            // which expects a Boolean value.
            setEnabled(DTClient.this.isDockable());
        }

        void propertyChange(PropertyChangeEvent e) {
            super.propertyChange(e);
            if (DTClientProperty.DOCKABLE.toString().equals(e.getPropertyName())) {
                setEnabled(((Boolean) e.getNewValue()).booleanValue());
            }
        }

        public void actionPerformed(ActionEvent e) {
            fDesktop.setClientDocked(DTClient.this, true);
        }
    }

    ;

    class ClientUndockAction extends UndockAction {
        ClientUndockAction() {
            super();
        }

        public void actionPerformed(ActionEvent e) {
            fDesktop.setClientDocked(DTClient.this, false);
        }
    }

    ;

    class ClientMinimizeAction extends MinimizeAction {
        ClientMinimizeAction() {
            super();
        }

        public void actionPerformed(ActionEvent e) {
            // Does nothing for an unplaced client. Otherwise it toggles minimized, and restoring
            // also selects the client.
            if (DTClient.this.getLocation() == null) {
                return;
            }
            boolean minimize = !DTClient.this.getLocation().isMinimized();
            fDesktop.setClientMinimized(DTClient.this, minimize, iEdge);
            if (!minimize) {
                fDesktop.setClientSelected(DTClient.this, true);
            }
        }
    }

    ;

    class ClientMaximizeAction extends MaximizeAction {
        ClientMaximizeAction() {
            super();
        }

        public void actionPerformed(ActionEvent e) {
            // Toggles maximized; an unplaced client is ignored.
            if (DTClient.this.getLocation() == null) {
                return;
            }
            fDesktop.setClientMaximized(DTClient.this, !DTClient.this.getLocation().isMaximized());
        }
    }

    ;

    class ClientSelectAction extends SelectAction {
        /**
         * Position among the desktop's singletons, or -1 for non-singletons and for singletons not
         * in that list.
         */
        int fIndex = -1;

        public ClientSelectAction() {
            super();
            if (DTClient.this.isSingleton()) {
                fIndex = fDesktop.getSingletons().indexOf(DTClient.this);
            }
            setAccelerator();
            setTip(DTClient.this.getTitle());
            // A docked maximized client starts checked even when it is not selected.
            setSelected(DTClient.this.isSelected() || DTClient.this.isDockedAndMaximized());
        }

        void updateName(String name) {
            setName(name);
        }

        public void setName(String name) {
            String realName;
            // Singletons get an index prefix; non-singletons ignore the argument and use the
            // current short title.
            if (DTClient.this.isSingleton()) {
                realName = createName(name, fIndex);
            } else {
                realName = DTClient.this.getShortTitle();
            }
            super.setName(realName);
        }

        void setIcon(Icon icon) {
            putValue(SMALL_ICON, icon);
        }

        void setAccelerator() {
            KeyStroke ks = null;
            // Indexes 0 to 8 map to digit keys with the menu shortcut modifier; for example, index
            // 2 gives the 2 key. Other indexes clear the accelerator.
            if (fIndex != -1 && fIndex < 9) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_0 + fIndex, MENU_SHORTCUT_KEY_MASK);
            }
            setAccelerator(ks);
        }

        void updateIndex(int index) {
            if (index != fIndex) {
                fIndex = index;
                setName(DTClient.this.getShortTitle());
                setAccelerator();
            }
        }

        String createName(String name, int index) {
            StringBuffer sb = new StringBuffer(name.length() + 3);
            char c = ' ';
            // Indexes below 9 get an ampersand and the digit; for example, index 2 and "Editor"
            // give "&2 Editor". Higher indexes get a space instead. The buffer leaves room for the
            // three added characters.
            if (index < 9) {
                c = Character.forDigit(index, 10);
                sb.append('&');
            }
            sb.append(c);
            sb.append(' ');
            sb.append(name);
            return sb.toString();
        }

        void propertyChange(PropertyChangeEvent e) {
            super.propertyChange(e);
            if (DTProperty.TITLE.toString().equals(e.getPropertyName())) {
                setTip(DTClient.this.getTitle());
            }
        }

        public void actionPerformed(ActionEvent e) {
            // activate may be deferred off the event thread, so the check is only marked when the
            // selection has already happened.
            DTClient.this.activate();

            if (DTClient.this.isSelected()) {
                setSelected(true);
            }
        }
    }

    ;

    class ClientToggleAction extends ToggleAction {
        public ClientToggleAction() {
            super();
            updateEnabling();
        }

        void updateName(String name) {
            setName(name);
        }

        public void actionPerformed(ActionEvent e) {
            // An unplaced client is opened with a wait cursor, and the finally block restores the
            // cursor even if opening throws.
            if (fLocation == null) {
                DTFrame frame = fDesktop.getMainFrame();

                if (frame != null) {
                    GlobalCursor.setWait(frame);
                }

                try {
                    fDesktop.setClientShowing(DTClient.this, true, null, true);
                } finally {
                    if (frame != null) {
                        GlobalCursor.clear(frame);
                    }
                }
            } else {
                // After a vetoed or deferred close, the client is still showing, so the action
                // stays checked.
                DTClient.this.attemptClose();

                if (DTClient.this.isShowing()) {
                    setSelected(true);
                }
            }
        }

        void propertyChange(PropertyChangeEvent e) {
            super.propertyChange(e);

            if (DTProperty.PERMIT_USER_CLOSE.toString().equals(e.getPropertyName())) {
                updateEnabling();
            }
        }

        void updateEnabling() {
            // Requires permitUserClose. A singleton in a group also needs the group to be placed;
            // non-singletons and ungrouped singletons need nothing more.
            setEnabled(DTClient.this.permitUserClose() && (!fIsSingleton || (fGroup == null || (fGroup.getLocation() != null))));
        }
    }

    ;

    static final String CLIENT_TAG = "Client";
    private static final String CLASS_ATTRIBUTE = "Class";
    private static final String GROUP_ATTRIBUTE = "Group";
    private static final String SINGLETON_ATTRIBUTE = "Singleton";
    private static final String STATUS_BAR_ATTRIBUTE = "StatusBarShowing";
    private static final String FLOATING_IN_VALUE = "floatingIn";
    private static final String CLIENT_DATA_TAG = "ClientData";

    Element toXML(Document document) {
        return toXML(document, true);
    }

    Element toXML(Document document, boolean includeLocations) {
        Element retValue = document.createElement(CLIENT_TAG);
        // Only singletons save a Name. Their Title is the short title, while non-singletons save
        // the raw title.
        if (fIsSingleton) {
            retValue.setAttribute("Name", getName());
        }
        retValue.setAttribute("Title", fIsSingleton ? getShortTitle() : getTitle());
        retValue.setAttribute(CLASS_ATTRIBUTE, getComponentClassName());
        if (getGroupName() != null) {
            retValue.setAttribute(GROUP_ATTRIBUTE, getGroupName());
        }
        retValue.setAttribute(SINGLETON_ATTRIBUTE, isSingleton() ? "yes" : "no");
        retValue.setAttribute("Guest", isGuest() ? "yes" : "no");
        // Non-singletons are always saved as shown.
        retValue.setAttribute("Show", (fLocation != null || !fIsSingleton) ? "yes" : "no");
        // Dock is "no" only when the last location is the last undocked one.
        retValue.setAttribute("Dock", (fLastLocation == fLastUndockedLocation) ? "no" : "yes");
        retValue.setAttribute(STATUS_BAR_ATTRIBUTE, fSaveStatusBarVisible ? "yes" : "no");

        // Selection order is saved only when it is positive and the client is currently docked.
        if (fSelectionOrder > 0 && fLocation != null && fLocation.isDocked()) {
            retValue.setAttribute("SelectionOrder", Integer.toString(fSelectionOrder));
        }

        // Singletons capture their live tool bar state first, so the saved state is current.
        if (fIsSingleton) {
            saveToolBarState();
        }

        if (fToolBarState != null) {
            retValue.appendChild(DTToolBarContainer.stateToXML(fToolBarState, document));
        }

        Element location;
        // Docked and undocked locations are written when they are the last location or when
        // includeLocations is true; nested and floatingIn locations are always written.
        if (fLastDockedLocation != null && (fLastDockedLocation == fLastLocation || includeLocations)) {
            location = fLastDockedLocation.toXML(document);
            location.setAttribute("Context", "docked");
            retValue.appendChild(location);
        }

        if (fLastUndockedLocation != null && (fLastUndockedLocation == fLastLocation || includeLocations)) {
            location = fLastUndockedLocation.toXML(document);
            location.setAttribute("Context", "undocked");
            retValue.appendChild(location);
        }

        if (fLastNestedLocation != null) {
            location = fLastNestedLocation.toXML(document);
            location.setAttribute("Context", "nested");
            retValue.appendChild(location);
        }

        if (fLastFloatingInLocation != null) {
            location = fLastFloatingInLocation.toXML(document);
            location.setAttribute("Context", FLOATING_IN_VALUE);
            retValue.appendChild(location);
        }

        // A live recoverable component saves fresh state. Otherwise saved state not yet used is
        // written again, so it survives layouts in which the component was never created.
        if (fComponent instanceof DTRecoverable) {
            Element clientData = document.createElement(CLIENT_DATA_TAG);
            ((DTRecoverable) fComponent).saveState(document, clientData);
            retValue.appendChild(clientData);
        } else if (fInitialDataElement != null) {
            retValue.appendChild(fInitialDataElement.convert(document));
        }

        return retValue;
    }

    DTClient(Desktop desktop, SimpleElement element) throws DataFormatException {
        super(desktop);

        assert (CLIENT_TAG.equals(element.getTagName()));

        if (element.hasAttribute("Name")) {
            fName = element.getAttribute("Name");
        }

        if (element.hasAttribute("Title")) {
            fTitle = element.getAttribute("Title");
        }

        // TitleResource overrides Title and is split at the first colon into bundle name and key;
        // for example, "pkg.Res:win.title" reads key "win.title" from bundle "pkg.Res". A value
        // without a colon is rejected.
        if (element.hasAttribute("TitleResource")) {
            String titleResource = element.getAttribute("TitleResource");
            int colonIndex = titleResource.indexOf(':');
            if (colonIndex == -1) {
                throw new DataFormatException("Invalid TitleResource: " + titleResource);
            }

            String resourceName = titleResource.substring(0, colonIndex);
            String resourceKey = titleResource.substring(colonIndex + 1);
            fTitle = ResourceBundle.getBundle(resourceName).getString(resourceKey);
        }

        fComponentClassName = element.getAttribute(CLASS_ATTRIBUTE);

        if (element.hasAttribute(GROUP_ATTRIBUTE)) {
            fGroupName = element.getAttribute(GROUP_ATTRIBUTE);
        }

        // Singleton and StatusBarShowing default to true unless set to "no"; Guest and Show are
        // true only for "yes".
        fIsSingleton = !"no".equalsIgnoreCase(element.getAttribute(SINGLETON_ATTRIBUTE));
        fIsGuest = "yes".equalsIgnoreCase(element.getAttribute("Guest"));
        fShowPending = "yes".equalsIgnoreCase(element.getAttribute("Show"));
        fSaveStatusBarVisible = !"no".equalsIgnoreCase(element.getAttribute(STATUS_BAR_ATTRIBUTE));

        String selectionOrder = element.getAttribute("SelectionOrder");
        // A non-numeric selection order is rejected with a DataFormatException.
        if (selectionOrder != null && selectionOrder.length() > 0) {
            try {
                fSelectionOrder = Integer.parseInt(selectionOrder);
            } catch (NumberFormatException nfe) {
                throw new DataFormatException("Invalid SelectionOrder: " + selectionOrder);
            }
        }

        // Only the first ToolBars element is read.
        SimpleNodeList nodeList = element.getChildrenByTagName("ToolBars");
        if (nodeList.getLength() > 0) {
            fToolBarState = DTToolBarContainer.stateFromXML(nodeList.item(0));

            List keys = DTToolBarContainer.keysFromState(fToolBarState);
            List labels = DTToolBarContainer.labelsFromState(fToolBarState);

            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.get(i);
                String label = (String) labels.get(i);

                // A tool bar key with a label that is not yet registered gets placeholder data and
                // is registered to this client; keys already registered are left to their owners.
                if (key != null && label != null && !desktop.getToolBarRegistry().isRegistered(key)) {
                    DTOccupant.ToolBarData data = new DTOccupant.ToolBarData();
                    data.iLabel = label;
                    fToolBarDataMap.put(key, data);
                    desktop.getToolBarRegistry().register(key, this);
                }
            }
        }

        // Each location is filed by its Context attribute, and unknown contexts are ignored. The
        // casts expect floating locations for undocked and floatingIn and a nested location for
        // nested.
        nodeList = element.getChildrenByTagName("Location");
        int locationsCount = nodeList.getLength();
        for (int i = 0; i < locationsCount; i++) {
            SimpleElement child = nodeList.item(i);

            DTLocation location = DTLocation.fromXML(child);

            String context = child.getAttribute("Context");

            if ("docked".equalsIgnoreCase(context)) {
                fLastDockedLocation = location;
            } else if ("undocked".equalsIgnoreCase(context)) {
                fLastUndockedLocation = (DTFloatingLocation) location;
            } else if ("nested".equalsIgnoreCase(context)) {
                fLastNestedLocation = (DTNestedLocation) location;
            } else if (FLOATING_IN_VALUE.equalsIgnoreCase(context)) {
                fLastFloatingInLocation = (DTFloatingLocation) location;
            }
        }

        // Any Dock value other than "yes" selects the last undocked location.
        if ("yes".equalsIgnoreCase(element.getAttribute("Dock"))) {
            fLastLocation = fLastDockedLocation;
        } else {
            fLastLocation = fLastUndockedLocation;
        }

        // The first ClientData element becomes the saved state used by createComponent or
        // setComponent.
        nodeList = element.getChildrenByTagName(CLIENT_DATA_TAG);

        if (nodeList.getLength() > 0) {
            fInitialDataElement = nodeList.item(0);
        }
    }

    public boolean equals(Object object) {
        if (!(object instanceof DTClient)) {
            return false;
        }

        DTClient other = (DTClient) object;

        // Class names must match. Non-singletons must also wrap the same component instance, so
        // two open instances of one class stay distinct.
        if (!fComponentClassName.equals(other.fComponentClassName)) {
            return false;
        }

        if (!isSingleton() && fComponent != other.fComponent) {
            return false;
        }

        String thisGroupName = getGroupName();
        String otherGroupName = other.getGroupName();

        // Group names must both be null or be equal.
        if (thisGroupName != otherGroupName) {
            if (thisGroupName == null || !thisGroupName.equals(otherGroupName)) {
                return false;
            }
        }

        String thisName = getNameForCompare();

        // Compares the Name for singletons and the title for non-singletons, treating two nulls as
        // equal.
        if (thisName == null) {
            return thisName == other.getNameForCompare();
        }

        return thisName.equals(other.getNameForCompare());
    }

    public int hashCode() {
        // Built from class name, group and compare name but not the component, so clients that are
        // equal hash alike. For example, with a group, hash = (classHash * 37 + groupHash) * 37 +
        // nameHash.
        int hashCode = fComponentClassName.hashCode(); // start with the class

        if (getGroupName() != null) {
            hashCode = hashCode * 37 + getGroupName().hashCode();
        }

        if (getNameForCompare() != null) {
            hashCode = hashCode * 37 + getNameForCompare().hashCode();
        }

        return hashCode;
    }

    private String getNameForCompare() {
        return isSingleton() ? getName() : getTitle();
    }

    /**
     * Copies saved data and location state from another client.
     */
    void updateFrom(DTClient otherClient) {
        // Copied state goes straight into a recoverable component when one exists; otherwise it is
        // kept for later, replacing any state held before.
        if (otherClient.fInitialDataElement != null && fComponent instanceof DTRecoverable) {
            ((DTRecoverable) fComponent).restoreState(otherClient.fInitialDataElement);
            fInitialDataElement = null;
        } else {
            fInitialDataElement = otherClient.fInitialDataElement;
        }
        fShowPending = otherClient.fShowPending;

        fSelectionOrder = otherClient.fSelectionOrder;
        fToolBarState = otherClient.fToolBarState;

        // If the copied last location differs in dock state from the current one, the next
        // setLocation is made to fire a docked or undocked event. Null locations from the other
        // client do not overwrite.
        if (otherClient.fLastLocation != null) {
            if (fLastLocation != null && (fLastLocation.isDocked() != otherClient.fLastLocation.isDocked()))
                fDockStateChangePending = true;
            fLastLocation = otherClient.fLastLocation;
        }

        if (otherClient.fLastDockedLocation != null) {
            fLastDockedLocation = otherClient.fLastDockedLocation;
        }

        if (otherClient.fLastNestedLocation != null) {
            fLastNestedLocation = otherClient.fLastNestedLocation;
        }

        // The status bar flag travels with the undocked location, because it records the bar's
        // state from when the client was last undocked.
        if (otherClient.fLastUndockedLocation != null) {
            fLastUndockedLocation = otherClient.fLastUndockedLocation;
            fSaveStatusBarVisible = otherClient.fSaveStatusBarVisible;
        }

        if (otherClient.fLastFloatingInLocation != null) {
            fLastFloatingInLocation = otherClient.fLastFloatingInLocation;
        }
    }

    void fireClientEvent(DTClientEvent event) {
        if (fListeners == null) {
            return;
        }

        // Listeners are copied under the lock and called outside it.
        DTClientListener[] listeners;
        synchronized (fListeners) {
            DTClientListener[] array = new DTClientListener[fListeners.size()];
            listeners = fListeners.toArray(array);
        }

        for (DTClientListener listener : listeners) {
            switch (event.getType()) {
                case 1:
                    listener.clientActivating(event);
                    break;
                case 2:
                    listener.clientActivated(event);
                    break;
                case 3:
                    listener.clientDeactivated(event);
                    break;
                case 4:
                    listener.clientDocking(event);
                    break;
                case 5:
                    listener.clientDocked(event);
                    break;
                case 6:
                    listener.clientUndocking(event);
                    break;
                case 7:
                    listener.clientUndocked(event);
                    break;
                case 8:
                    listener.clientRelocated(event);
                    break;
                case 9:
                    // Resize events (type 9) reach only listeners that extend DTClientAdapter;
                    // types outside 1 to 12 are ignored.
                    if (listener instanceof DTClientAdapter) {
                        ((DTClientAdapter) listener).clientResized(event);
                    }
                    break;
                case 10:
                    listener.clientOpened(event);
                    break;
                case 11:
                    listener.clientClosing(event);
                    break;
                case 12:
                    listener.clientClosed(event);
                    break;
            }
        }
    }

    public void activate() {
        // A flushed client ignores activation.
        if (hasBeenFlushed()) {
            return;
        }

        // Calls from other threads are re-posted to the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    activate();
                }
            });
            return;
        }

        if (fPreSelectionListener != null) {
            fPreSelectionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "preselection"));
        }

        // An unselected client is selected; an already selected one is brought to the front of its
        // frame.
        if (!isSelected()) {
            setSelected(true);
        } else {
            fDesktop.toFront(this, DTContainer.Scope.FRAME);
            // in case focus-producing event has intervened since selection,
            // reacquire focus at a later time
            requestFocusLater();
        }
    }

    public int compareTo(Object object) {
        // Orders clients by short title ignoring case.
        DTClient other = (DTClient) object;

        return getShortTitle().compareToIgnoreCase(other.getShortTitle());
    }

    /**
     * Carries one property change onto the event thread.
     */
    private class DeferredPropertyChange implements Runnable {
        PropertyChangeEvent fEvent;

        DeferredPropertyChange(PropertyChangeEvent event) {
            fEvent = event;
        }

        public void run() {
            doPropertyChange(fEvent);
        }
    }

    /**
     * Handles the change at once on the event thread; otherwise it posts it there.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (SwingUtilities.isEventDispatchThread()) {
            doPropertyChange(e);
        } else {
            SwingUtilities.invokeLater(new DeferredPropertyChange(e));
        }
    }

    protected void doPropertyChange(PropertyChangeEvent e) {
        // Changes arriving after flush are ignored.
        if (hasBeenFlushed()) {
            return;
        }

        if (DTProperty.TITLE.toString().equals(e.getPropertyName())) {
            updateTitle();
        } else if (DTClientProperty.SHORT_TITLE.toString().equals(e.getPropertyName())) {
            updateShortTitle();
        } else if (DTProperty.SMALL_ICON.toString().equals(e.getPropertyName())) {
            updateIcon((Icon) e.getNewValue());
        } else if (DTProperty.TOOL_BAR.toString().equals(e.getPropertyName())) {
            notifyToolBars(isSelected());
        } else if (DTClientProperty.DOCKABLE.toString().equals(e.getPropertyName())) {
            // Clearing DOCKABLE while docked undocks the client.
            if (!((Boolean) e.getNewValue()).booleanValue() && fLocation != null && fLocation.isDocked()) {
                fDesktop.setClientDocked(this, false);
            }
        }

        // The superclass handles the change after the client-specific cases.
        super.doPropertyChange(e);
    }

    /**
     * The title affects the registry name only when there is no short title, because getShortTitle
     * prefers the short title.
     */
    private void updateTitle() {
        Object shortTitle = fPropertyProvider.getProperty(DTClientProperty.SHORT_TITLE);

        if (shortTitle == null) {
            fDesktop.getWindowRegistry().nameChange(this);
        }
    }

    private void updateShortTitle() {
        fDesktop.getWindowRegistry().nameChange(this);
    }

    private void updateIcon(Icon icon) {
    }

    /**
     * Arms or disarms each MJToolBar to match the selection.
     */
    private void notifyToolBars(boolean selected) {
        for (JToolBar toolBar : getToolBars()) {
            if (toolBar instanceof MJToolBar) {
                ((MJToolBar) toolBar).setArmed(selected);
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;

        Boolean oldSelected;
        Boolean newSelected;
        int type;

        // Fires clientActivating (1) before the selection property is forwarded, then
        // clientActivated (2) or clientDeactivated (3) after it.
        if (selected) {
            fireClientEvent(new DTClientEvent(fComponent, 1));
            oldSelected = Boolean.FALSE;
            newSelected = Boolean.TRUE;
            type = 2;

            if (fSelectAction != null) {
                fSelectAction.setSelected(true);
            }
        } else {
            oldSelected = Boolean.TRUE;
            newSelected = Boolean.FALSE;
            type = 3;

            // A docked maximized client keeps its select action checked on deselection.
            if (fSelectAction != null && !isDockedAndMaximized()) {
                fSelectAction.setSelected(false);
            }
        }

        forwardPropertyChange(new PropertyChangeEvent(this, "Occupant Selected", oldSelected, newSelected));

        fireClientEvent(new DTClientEvent(fComponent, type));

        notifyToolBars(selected);

        // Focus is deferred by three phases of DeferredRunnable unless selection asked for no
        // focus; the flag is reset after every selection event.
        if (e.getStateChange() == ItemEvent.SELECTED && fComponent != null && !fSelectWithoutFocus) {
            SwingUtilities.invokeLater(new DeferredFocusRequest(3));
        }

        fSelectWithoutFocus = false;
    }

    private boolean isDockedAndMaximized() {
        return fLocation != null && fLocation.isDocked() && fLocation.isMaximized();
    }

    public void toolBarStateChanged(Object state) {
        if (!fIsSingleton && fGroup != null) {
            // Only a grouped non-singleton docked in the main frame shares its tool bar layout
            // with the group.
            if (fLocation != null && fLocation.isDocked() && fLocation.getFrame().isMainFrame()) {
                fGroup.updateToolBarState(state);
            }
        }
    }

    public DTToolBarConfiguration getToolBarConfiguration(String key) {
        // Grouped non-singletons use the group's tool bar configuration.
        if (!isSingleton() && fGroup != null) {
            return fGroup.getToolBarConfiguration(key);
        }
        return super.getToolBarConfiguration(key);
    }

    private class DeferredFocusRequest extends DeferredRunnable {
        DeferredFocusRequest() {
        }

        DeferredFocusRequest(int phases) {
            super(phases);
        }

        protected void doTask() {
            // Focuses when the client is still selected and not flushed, or otherwise when the
            // frame's window exists and is not active.
            boolean doFocus = !hasBeenFlushed() && isSelected();
            if (!doFocus && fInternalFrame != null) {
                Window window = SwingUtilities.windowForComponent(fInternalFrame);
                doFocus = window != null && !window.isActive();
            }
            if (doFocus) {
                requestFocus();
            }
        }
    }

    ;
}
