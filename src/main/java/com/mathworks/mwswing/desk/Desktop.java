package com.mathworks.mwswing.desk;

import com.mathworks.common.icons.MoveIcon;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.SimpleDOMParser;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.mwswing.SimpleNodeList;
import com.mathworks.mwswing.SynchronousInvokeUtility;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.FileUtils;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;
import com.mathworks.xml.XMLUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.zip.DataFormatException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hosts an application's set of client components, each presented as a dockable frame.
 * Clients can be docked inside the main frame, grouped, minimized or maximized, or
 * undocked into their own frames. The layout can be saved to a file and restored.
 * <p>
 * To add a client to the desktop:
 * <pre>
 * Component myClient = new MyTestClient();
 * desktop.addClient(myClient, "Test 1");
 * </pre>
 *
 * @see com.mathworks.mwswing.desk.DTClientBase
 */

public class Desktop implements DTWindowActivator{

    /** Path to resources that the Desktop uses in its user interface */
    protected static final String RESOURCE_PATH = "com.mathworks.mwswing.desk.resources.RES_Desktop";
    
    /** Shared resource bundle, kept for backward compatibility */
    @Deprecated
    public static final ResourceBundle sRes = ResourceBundle.getBundle(RESOURCE_PATH);
    
    private static ResourceBundle sEnglishResources;
    
    /** Desktop name used as a prefix for layout files, etc. */
    protected String fDTName;
    
    /** All client components, vector used for synchronized access */
    protected final Vector<DTClient> fClients = new Vector<DTClient>();
    
    /** A mapping of components to their clients */
    protected final Map<Component, DTClient> fComponentToClientMap = new Hashtable<Component, DTClient>();
    
    /** The set of all groups */
    protected final Vector<DTGroup> fGroups = new Vector<DTGroup>();
    
    /** The main frame */
    protected DTMultipleClientFrame fMainFrame;
    
    /** All frames of this desktop */
    protected final List<DTFrame> fFrames = new ArrayList<DTFrame>();
    
    /** Listenable list of singleton Clients */
    protected final DTNotifyingList<DTClient> fSingletons = new DTNotifyingList<DTClient>();
    
    /** Listenable group list */
    protected final DTNotifyingList<DTGroup> fNotifyingGroups = new DTNotifyingList<DTGroup>();
    
    /** Maintains set of currently selected client components */
    protected final DTSelectionManager fSelectionManager = new DTSelectionManager(this);

    /** Manages saving of component position state */
    protected final DTLayoutSaveManager fLayoutSaveManager = new DTLayoutSaveManager(this);

    protected final DTActionManager fActionManager = new DTActionManager(this);
    
    /** Layouts the user has saved */
    protected DTLayoutLibrary fLayoutLibrary;
    
    /** Registry of toolbar definitions */
    protected final DTToolBarRegistry fToolBarRegistry = new DTToolBarRegistry();
    
    /** ClientListenerData objects identifying listeners not yet added to a client */
    protected final List<ClientListenerData> fPendingClientListeners = Collections.synchronizedList(new ArrayList<ClientListenerData>());
    
    /** The client whose component is currently being created */
    private DTClient fClientBeingCreated;
    
    /** Guest singleton clients that were removed, kept so they can be reopened */
    private final Set<DTClient> fFormerClients = new HashSet<DTClient>();
    
    /** Guest groups that were removed, kept so they can be reopened */
    private final Set<DTGroup> fFormerGroups = new HashSet<DTGroup>();

    /** Flag for whether a layout is being restored or not */
    protected boolean fRestoringLayout;
    
    protected boolean fInitializingMain;
    
    protected boolean fUndockingGroup;
    
    protected boolean fUndockingGroups;
    
    /** Flag whether to automatically show the main frame after initMainFrame() */
    protected boolean fAutoShowMain = true;
    
    protected boolean fIsClearingLayout;

    protected boolean fIsAttemptingClose;

    protected volatile boolean fIsClosing;
    
    /** The policy on containment of documents */
    protected int fDocumentContainment = PER_GROUP;

    protected int fUnopenedFrameCount;
    
    /** Flag for whether geting a client's components is thread safe via a 
     * synchronous invoke to the EDT*/
    protected boolean fThreadSafeGetMethods;
    
    protected LayoutSavePolicy fLayoutSavePolicy = LayoutSavePolicy.UPON_CHANGE;
    
    /** Option to change unfurling transition effects to instantaneous */
    private boolean fUnfurlFurlInstantly;
    
    /** Use translated UI strings when true */
    protected boolean fLocalizeUIElements = true;
    
    private int fUntitledClientCount;

    private int fMajorVersionBeingRestored;

    private int fMinorVersionBeingRestored;
    
    /** For some methods marked with DeferredFacadeMethod - their invocation must be deferred to the EDT */
    private DeferredDesktopFacade fDeferredFacade = DeferredFacadeProxy.newInstance(this);

    /** Document arrangement: a single document shown at a time */
    public static final int MAXIMIZED = 1;
    /** Document arrangement: documents tiled */
    public static final int TILED = 2;
    /** Document arrangement: documents floating */
    public static final int FLOATING = 3;

    /** Setting for hiding the document bar */
    public static final int HIDE_DOCUMENT_BAR = -1;
    /** Document containment: no document container */
    public static final int NONE = 0;
    /** Document containment: one shared document container per frame */
    public static final int PER_FRAME = 1;
    /** Document containment: one document container per group */
    public static final int PER_GROUP = 2;
    
    public enum LayoutSavePolicy {NEVER, UPON_EXIT, UPON_CHANGE}

    static final Icon DOCK_ICON           = createContrastingIcon("dock.gif");
    static final Icon DOCK_ALL_ICON       = createContrastingIcon("dockall.gif");
    static final Icon UNDOCK_ICON         = createContrastingIcon("undock.gif");
    static final Icon CLOSE_ICON          = createContrastingIcon("closebox.gif");
    static final Icon MINIMIZE_ICON       = createContrastingIcon("minimize.gif");
    static final Icon MAXIMIZE_ICON       = createContrastingIcon("maximize.gif");
    static final Icon RESTORE_ICON        = createContrastingIcon("restore.gif");
    static final Icon MINIMIZE_TO_NORTH_ICON = createContrastingIcon("minimizetonorth.gif");
    static final Icon MINIMIZE_TO_SOUTH_ICON = createContrastingIcon("minimizetosouth.gif");
    static final Icon MINIMIZE_TO_EAST_ICON  = createContrastingIcon("minimizetoeast.gif");
    static final Icon MINIMIZE_TO_WEST_ICON  = createContrastingIcon("minimizetowest.gif");    
    static final Icon RESTORE_TO_DOCKED_ICON = createContrastingIcon("restoretodocked.gif");
    static final Icon MOVE_ICON           = DTUtilities.createContrastingIcon(MoveIcon.MOVE.getIcon());
    static final Icon RESIZE_ICON         = createContrastingIcon("resize.gif");

    private static Icon createContrastingIcon(String name) {
        return DTUtilities.createContrastingIcon(new ImageIcon(Desktop.class.getResource("resources/" + name)));
    }

    /** The root tag in the XML layout configuration file */
    protected static final String LAYOUT_TAG = "Layout";
    /** The version tag in the XML layout configuration file */
    protected static final String VERSION_TAG = "Version";
    /** The Major attribute, indicating a major enhancement to the XML */
    protected static final String MAJOR_ATTRIBUTE = "Major";
    /** The minor attribute, indicating a minor enhancement to the XML */
    protected static final String MINOR_ATTRIBUTE = "Minor";

    protected static final String ANY_GROUP = "AnyGroup";
    
    /** Edge value meaning the nearest edge is used for minimizing */
    public static final int NEAREST_EDGE = -1;

    static final String XML_ENCODING = "utf-8";

    /** Default docking location for a group */
    protected static final DTLocation DEFAULT_GROUP_DOCK_LOCATION = DTLocation.create("EN");

    static final boolean DEBUG = false;
    
    protected long fMainStartTime;
    
    /**
     * With createFrame false, initMainFrame has to be called later to get a main frame.
     */
    public Desktop(String name, boolean createFrame) {
        fDTName = name;
        if (createFrame) {
            initMainFrame( true );
        }
    }
    
    /** Initialize a main frame.  Can be invoked later e.g. with an 
     * application desktop provided upon construction.  Can be 
     * overridden by a subclass to change menus and so on.
     * @param showSplash Should the splash screen be show during creation
     * of the frame
     */
    public void initMainFrame(boolean showSplash) {
        initMainFrame(showSplash, true);
    }

    public void initMainFrame(boolean showSplash, boolean restorePrevious) {
        initMainFrame(showSplash, restorePrevious, false);
    }
    /**
     * Initialize a main frame.  Can be overriden by a subclass.
     *
     * @param showSplash whether to show a splash screen during init
     * @param restorePrevious whether to restore from a previous run of the desktop
     * @param startMinimized whether to start the main frame iconified
     */
    public void initMainFrame(boolean showSplash, boolean restorePrevious, boolean startMinimized) {
        // A second call does nothing once the main frame exists.
        if (fMainFrame != null) {
            return;
        }
        // A reported version of 0 is not treated as too old.
        if (PlatformInfo.getVersion() < 5 && PlatformInfo.getVersion() != 0) {
            // Java version older than 5: report the error and abort initialization
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Object[] errorArgs = new Object[] {fDTName, System.getProperty("java.version")};
                    MJOptionPane.showMessageDialog(null, MessageFormat.format(getString("error.IncompatibleJavaVersion"), errorArgs),
                                                      getString("error.ErrorStartingDesktop"), JOptionPane.ERROR_MESSAGE);
                    abortMainFrameInit();
                }
            });
            return;
        }

        // fInitializingMain stays set from here until the end. While it is set, guest groups and
        // clients are not reopened, and clearLayout hides grouped singletons too.
        fInitializingMain = true;
        //Initialize splash screen.
        if (showSplash) {
            startSplash();
        }
        getWindowRegistry().addDesktop(this);
        // The layout is cleared before the main frame exists. Groups created earlier without a
        // frame are then given the main frame before any layout is restored.
        clearLayout();
        fMainFrame = createMainFrame();
        fLayoutSaveManager.setMainFrameLocation( fMainFrame.getLocationToUpdate() );
        for (DTGroup group: fGroups) {
            if (group.getContainingFrame() == null) {
                group.setContainingFrame(fMainFrame);
            }
        }
        boolean restored = false;
        // If restoring fails or is not requested, the default size and position are used.
        if (restorePrevious) {
            //Restore desktop from our standard config file.
            restored = restorePreviousLayout();
        }
        if (!restored) {
            //If we could not restore a previous layout, set the desktop
            //to a default.
            setDefaultDesktop();
        }
        // Inform all the other frames that the MainFrame is available
        for (DTFrame frame: fFrames) {
            // The other frames are told about the main frame only after the layout has been
            // restored.
            if (!frame.isMainFrame()) {
                frame.mainFrameCreated();
            }
        }

        if (showSplash) {
            stopSplash();
        }
        if (startMinimized) {
            fMainFrame.setExtendedState(Frame.ICONIFIED);
        }
        if (fAutoShowMain) {
            showFrames();
        }
        // Selection tracking and layout saving are switched on last, so the steps above are
        // neither tracked nor saved.
        fSelectionManager.setEnabled(true);
        fLayoutSaveManager.setSaveEnabled(true);
        fInitializingMain = false;
    }
    
    /** Called after error dialog when the main frame fails to initialize. Default
     * implementation does nothing.
     */
    protected void abortMainFrameInit() {}

    /**
     * Make all frames visible, if needed. For Mac OS, if there is more than one frame, wait for
     * the main frame to be activated before showing the other frames.
     */
    protected void showFrames() {
        // On Mac with several frames, the other frames are shown only when the main frame is first
        // activated. The listener then removes itself.
        if (PlatformInfo.isMacintosh() && fFrames.size() > 1) {
            fMainFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated( WindowEvent event ) {
                    showUndockedFrames();
                    event.getWindow().removeWindowListener( this );
                }
            });
        }

        // On 64-bit Linux with several frames, the main frame is raised once when it first opens.
        if (fFrames.size() > 1 && PlatformInfo.isLinux64()) { 
            //Bring the main frame to the front once it opens on Linux.
            fMainFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent event) {
                    fMainFrame.toFront();
                    event.getWindow().removeWindowListener(this);
                }
            });

        }
        fMainFrame.setVisible(true);

        // On platforms other than Mac, the undocked frames are shown right after the main frame.
        if (fFrames.size() > 1 && !PlatformInfo.isMacintosh()) {
            showUndockedFrames();
        }
    }

    /**
     * The main frame is raised after the other frames are shown, so it ends up in front.
     */
    private void showUndockedFrames() {
        for (DTFrame frame: fFrames) {
            if (!frame.isMainFrame()) {
                frame.setVisible(true);
            }
        }
        fMainFrame.toFront();
    }

    /**
     * Lets certain getters be called from background threads via a synchronous call on the EDT.
     *
     * @see #areThreadSafeGetMethodsEnabled()
     */
    public void enableThreadSafeGetMethods() {
        fThreadSafeGetMethods = true;
    }

    /**
     * @see #areThreadSafeGetMethodsEnabled()
     */
    public void disableThreadSafeGetMethods() {
        fThreadSafeGetMethods = false;
    }

    /**
     * Whether this Desktop permits getting certain state info from background threads.
     *
     * @return Whether thread safe get methods are enabled
     */
    public boolean areThreadSafeGetMethodsEnabled() {
        return fThreadSafeGetMethods;
    }

    public void setUnfurlFurlInstantly(boolean unfurlFurlInstantly) {
        fUnfurlFurlInstantly = unfurlFurlInstantly;
    }

    public boolean unfurlFurlInstantly() {
        return fUnfurlFurlInstantly;
    }
    
    /** Name used to distinguish the Desktop, and to save the xml layout file
     *  @return This Desktop's name
     */
    public String getDesktopName() {
        return fDTName;
    }

    /**
     * Attempts to close this Desktop, giving its groups and clients a chance to veto.
     */
    public void attemptClose() {
        runCloseTransaction(new DesktopCloseTransaction());
    }

    /**
     * @see #mustHaveMainFrame()
     */
    public void attemptMainFrameClose() {
        runCloseTransaction(new MainFrameCloseTransaction());
    }

    /** Off the EDT the transaction is queued; the attempting-close flag is set while it runs. */
    private void runCloseTransaction(final DTCloseTransaction transaction) {
        deferredCall(new Runnable() {
            public void run() {
                fIsAttemptingClose = true;
                transaction.start();
                fIsAttemptingClose = false;
            }
        });
    }

    public DTCloseTransaction getCloseTransaction() {
        return new DesktopCloseTransaction();
    }

    /** Use this method to add a {@linkplain javax.swing component} to the navigator
     *  @param component The {@link javax.swing.Component Component} to be added to
     *         the navigator
     *  @param name The name displayed as the component's title
     */
    public void addClient(Component component, String name) {
        addClient( component, name, true, null, true );
    }

    /** Adds a {@linkplain javax.swing component} to the navigator. This method
     *  can also quietly add a client that will not open until it is called to
     *  do so explicitly with the <code>showClient()</code> method (useful for client
     *  components that are slow to construct).
     *
     *  @param component The component to be added to the navigator
     *  @param name The name displayed as the component's title
     *  @param show When <code>true</code> (default), the client component is shown in
     *         the navigator
     *  @param location The client's docking location.  <code>null</code> will cause the
     *         last saved location for the component to be used
     *  @param select Whether an explicit selection call is made on this client component.  Does
     *         not prevent the code from selecting it in other ways.
     */
    public void addClient(Component component, String name, boolean show, DTLocation location, boolean select) {
        addClient(component, name, show, location, select, null);
    }

    /**
     * Adds a {@linkplain javax.swing component} to the navigator. This method
     * can also quietly add a client that will not open until it is called to
     * do so explicitly with the <code>showClient()</code> method (useful for client
     * components that are slow to construct).
     *
     * @param component The component to be added to the desktop
     * @param name The name displayed as the component's title
     * @param show whether the client component is shown in the desktop
     * @param location The client's docking location.  <code>null</code> will cause the
     *         last saved location for the component to be used
     * @param select Whether an explicit selection call is made on this client component.  Does
     *         not prevent the code from selecting it in other ways.
     * @param listener the listener for events from this client
     */
    public void addClient(Component component, String name, boolean show, DTLocation location, boolean select,
                          DTClientListener listener) {
        // A null component is rejected, because the component is the key of the
        // component-to-client map.
        if (component == null) {
            throw new IllegalArgumentException();
        }
        boolean added = false;
        // Adding a component that is already registered does not create a new client. It only adds
        // the listener and shows the client if asked.
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient == null) {
            dtClient = new DTClient(this, component, name);
            if (dtClient.isSingleton()) {
                DTClient existingClient = getDTClient(dtClient.getName(), dtClient.getGroupName());
                if (existingClient != null) {
                    // A singleton that already exists under this name and group but has no real
                    // component adopts this component. The new client object is discarded.
                    if (existingClient.getComponent() == null || existingClient.hasSurrogateComponent()) {
                        dtClient.flush();
                        dtClient = existingClient;
                        registerClientComponent(dtClient, component);
                        dtClient.setComponent(component);
                    } else {
                        // A singleton that already has a real component cannot be given a second
                        // one.
                        throw new IllegalStateException("Attempting to replace component for " + name);
                    }
                } else {
                    // A guest singleton that was removed earlier passes its saved state to the new
                    // client and leaves the former set.
                    DTClient formerClient = getFormerClient(dtClient.getName(), dtClient.getGroupName());
                    if (formerClient != null) {
                        dtClient.updateFrom(formerClient);
                        synchronized (fFormerClients) {
                            fFormerClients.remove(formerClient);
                        }
                    }
                    fClients.add(dtClient);
                    added = true;
                }
            } else {
                fClients.add(dtClient);
                added = true;
            }
            if (added) {
                registerClientComponent(dtClient);
            }
        }
        if (listener != null) {
            dtClient.addClientListener(listener);
        }
        // The location is cloned, so later changes by the caller do not affect the client.
        if (location != null) {
            location = DTLocation.clone(location);
        }
        if (added) {
            fDeferredFacade.addClient(dtClient, show, location, select);
        } else {
            // Re-adding an existing client only shows it, and this is skipped while a layout is
            // being restored.
            if (show && !fRestoringLayout) {
                fDeferredFacade.setClientShowing(dtClient, true, location, select);
            }
        }
    }

    /** Removes a {@linkplain javax.swing component} from the navigator. This actually hides
     * the application and removes its title from the tabbing menu.
     * 
     * @param component The component being removed
     */
    public void removeClient(Component component) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        // If the component is not a client, the lookup gives null, and the facade ignores the
        // call.
        fDeferredFacade.removeClient(dtClient);
    }

    /** Removes a {@linkplain javax.swing component} from the navigator. This actually hides
     *   the application and removes its title from the tabbing menu.
     *   @param name The name displayed as the component's title
     *
     */
    public void removeClient(String name) {
        removeClient(name, ANY_GROUP);
    }
    
    public void removeClient(String name, String group) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.removeClient(dtClient);
    }
    
    /** Adds an {@linkplain com.mathworks.mwswing.desk.DTClientListener DTClientListener} to the specified component.
     *  If the component is not a client yet, the listener is added once it becomes one.
     */
    public void addClientListener(Component component, DTClientListener listener) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient != null) {
            dtClient.addClientListener(listener);
        } else {
            // If the component is not a client yet, the listener waits in the pending list and is
            // attached when a client with that component appears.
            addPendingListener(listener, component, null);
        }
    }
    
    /** Removes a {@linkplain com.mathworks.mwswing.desk.DTClientListener DTClientListener} associated with the specified
     * component.
     *
     * @param listener The {@linkplain com.mathworks.mwswing.desk.DTClientListener DTClientListener} to be removed
     */
    public void removeClientListener(Component component, DTClientListener listener) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient != null) {
            dtClient.removeClientListener(listener);
        } else {
            removePendingListener(listener, component, null);
        }
    }
    
    /** Adds an  {@linkplain com.mathworks.mwswing.desk.DTClientListener DTClientListener} to the specified component
     * title.  If it is a current title, the listener will be fired for DTClient events
     * associated with the client so titled.
     */
    public void addClientListener(String name, DTClientListener listener) {
        DTClient dtClient = getDTClient(name);
        if (dtClient != null) {
            dtClient.addClientListener(listener);
        } else {
            // A name that matches no client but matches a group attaches the listener to the
            // group's current clients. It also stays pending for clients the group gets later.
            DTGroup group = getGroup(name);
            if (group != null) {
                // GroupEvents are not supported in this listener API, but we want to
                // add a DTClientListener to all clients of a group.
                synchronized (fClients) {
                    for (DTClient client: fClients) {
                        if (client.getGroup() == group) {
                            client.addClientListener(listener);
                        }
                    }
                }
            }
            addPendingListener(listener, null, name);
        }
    }

    /** Removes a {@linkplain com.mathworks.mwswing.desk.DTClientListener DTClientListener} associated with the specified
     * component title.
     */
    public void removeClientListener(String name, DTClientListener listener) {
        DTClient dtClient = getDTClient(name);
        if (dtClient != null) {
            dtClient.removeClientListener(listener);
        } else {
            DTGroup group = getGroup(name);
            if (group != null) {
                // GroupEvents are not supported in this listener API, but we want to
                // remove any DTClientListeners from all clients of a group.
                synchronized (fClients) {
                    for (DTClient client: fClients) {
                        if (client.getGroup() == group) {
                            client.removeClientListener(listener);
                        }
                    }
                }
            }
            removePendingListener(listener, null, name);
        }
    }
    
    /** Adds a  {@linkplain com.mathworks.mwswing.desk.DTClientListener DTClientListener} to all current clients
     * and to clients added later.
     */
    public void addClientListener(DTClientListener listener) {
        synchronized (fClients) {
            for (DTClient client: fClients) {
                client.addClientListener(listener);
            }
        }
        // The listener also stays pending permanently, so every client added later receives it.
        addPendingListener(listener, null, null);
    }

    /** Removes a {@linkplain com.mathworks.mwswing.desk.DTClientListener DTClientListener} from all clients.
     */
    public void removeClientListener(DTClientListener listener) {
        synchronized (fClients) {
            for (DTClient client: fClients) {
                client.removeClientListener(listener);
            }
        }
        removePendingListener(listener, null, null);
    }

    /**
     * Return the client component whose client frame contains the specified component.
     */
    public static Component getClientComponentAncestor(final Component c) {
        return staticSyncCall(new CallableWrapper<Component>() {
            public Component call() {
                DTClientFrame dtClientFrame = (DTClientFrame) SwingUtilities.getAncestorOfClass(DTClientFrame.class, c);
                return dtClientFrame == null ? null : dtClientFrame.getClient().getComponent();
            }
        });
    }

    /**
     * Return the desktop containing the specified component.
     */
    public static Desktop getContainingDesktop(final Component c) {
        return staticSyncCall(new CallableWrapper<Desktop>() {
            public Desktop call() {
                DTClientFrame dtClientFrame = (DTClientFrame) SwingUtilities.getAncestorOfClass(DTClientFrame.class, c);
                return dtClientFrame == null ? null : dtClientFrame.getClient().getDesktop();
            }
        });
    }

    /** Retrieves a component, given its title, in any group.
     *
     *  @param name The unique title of the component
     *  @return The client component uniquely identified by the given title
     */
    public Component getClient(String name) {
        DTClient dtClient = getDTClient(name);
        if (dtClient != null && !dtClient.hasSurrogateComponent()) {
            return dtClient.getComponent();
        } else {
            return null;
        }
    }
    
    /** Retrieves a client component, given its title and group.
     * @param name The unique title of the component
     * @param group The group to which the component belongs
     */
    public Component getClient(String name, String group) {
        DTClient dtClient = getDTClient(name, group);
        if (dtClient != null && !dtClient.hasSurrogateComponent()) {
            return dtClient.getComponent();
        } else {
            return null;
        }
    }
    
    /**
     * Matches the AWT component name, not the client's title.
     */
    public Component getClientByName(String name) {
        synchronized (fClients) {
            for (DTClient dtClient: fClients) {
                Component component = dtClient.getComponent();
                if (component != null) {
                    String componentName = component.getName();
                    if (componentName != null) {
                        if (componentName.equals(name)) {
                            return component;
                        }
                    }
                }
            }
            return null;
        }
    }
    
    public Component getNextClientInGroup(Component component) {
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient != null) {
            DTNotifyingList<DTClient> clientList = dtClient.getGroup().getDockedDocuments();
            int currentIndex   = clientList.indexOf(dtClient);
            // The last document in the group has no next one. For example, with 3 documents, index
            // 2 gives null.
            if ((0 <= currentIndex) && (currentIndex < clientList.size() - 1)) {
                return clientList.get(currentIndex+1).getComponent();
            }
        }
        return null;
    }
    
    public Component getPrevClientInGroup(Component component) {
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient != null) {
            DTNotifyingList<DTClient> clientList = dtClient.getGroup().getDockedDocuments();
            int currentIndex   = clientList.indexOf(dtClient);
            if (0 < currentIndex) {
                return clientList.get(currentIndex-1).getComponent();
            }
        }
        return null;
    }
    
    /** Returns an array of the titles present in the Desktop.
     * @return An array of the titles present in the Desktop.
     */
    public String[] getClientTitles() {
        synchronized (fClients) {
            int numClients = fClients.size();
            String[] titles = new String[numClients];
            for (int i = 0; i < numClients; i++) {
                titles[i] = fClients.get(i).getTitle();
            }
            return titles;
        }
    }
    
    /** Returns an array of short titles in the Desktop.
     * @return An array of short titles in the Desktop
     */
    public String[] getClientShortTitles() {
        synchronized (fClients) {
            int numClients = fClients.size();
            String[] titles = new String[numClients];
            for (int i = 0; i < numClients; i++) {
                titles[i] = fClients.get(i).getShortTitle();
            }
            return titles;
        }
    }
    
    public String[] getSingletonTitles() {
        synchronized (fSingletons) {
            int numClients = fSingletons.size();
            String[] titles = new String[numClients];
            for (int i = 0; i < numClients; i++) {
                titles[i] = fSingletons.get(i).getTitle();
            }
            return titles;
        }
    }
    
    public String[] getSingletonShortTitles() {
        synchronized (fSingletons) {
            int numClients = fSingletons.size();
            String[] titles = new String[numClients];
            for (int i = 0; i < numClients; i++) {
                titles[i] = fSingletons.get(i).getShortTitle();
            }
            return titles;
        }
    }
    
    /** Retrieves an array of client components based on 
     * a specified group.
     * 
     * @param groupTitle the group title, or <code>null</code> for clients without a group
     * @return A component array
     */
    public Component[] getGroupMembers(String groupTitle) {
        synchronized (fClients) {
            // A null title selects clients without a group. A title that names no group selects
            // none.
            DTGroup group = (groupTitle == null) ? null : getGroup(groupTitle);
            ArrayList<Component> components;
            int numClients = fClients.size();
            components = new ArrayList<Component>(numClients);
            for (int i = 0; i < numClients; i++) {
                DTClient dtClient = fClients.get(i);
                Component component = dtClient.getComponent();
                if ((component != null) && !dtClient.hasSurrogateComponent()) {
                    if ((group == dtClient.getGroup()) && ((group != null) || (groupTitle == null))) {
                        components.add(component);
                    }
                }
            }
            return components.toArray(new Component[components.size()]);
        }
    }
    
    /** Checks whether the component identified by the given title is one that
     *  has a unique instance in the Desktop (singleton).
     *
     * @param name The unique title of the component
     * @return <code>true</code> if the component is a singleton; otherwise <code>false</code>
     */
    public boolean isSingleton(String name) {
        DTClient dtClient = getDTClient(name);
        return dtClient != null && dtClient.isSingleton();
    }
    
    /** 
     * Checks whether the component identified by the given title is a document 
     * (not a singleton)
     * @param name The unique title of the component
     * @return <code>true</code> if the component is a document (not a singleton); otherwise <code>false</code>
     */
    public boolean isDocument(String name) {
        DTClient dtClient = getDTClient(name);
        return dtClient != null && !dtClient.isSingleton();
    }
    
    /** Opens a component in the navigator.
     *
     * @param component The component to be opened
     * @param location A description of where the component should go or <code>null</code>
     *   to use its saved location
     * @param select Whether the component is to be activated
     *
     */
    public void showClient(Component component, DTLocation location, boolean select) {
        // Ignored while a layout is being restored, because the restore decides what is shown.
        if (fRestoringLayout) {
            return;
        }
        showClientHelper(component, location, select, false);
    }
    
    public void showClientHidden(Component component, DTLocation location, boolean select) {
        assert !fRestoringLayout;
        showClientHelper(component, location, select, true);
    }

    private void showClientHelper(Component component, DTLocation location, boolean select, boolean hidden) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        showClient(dtClient, DTLocation.clone(location), select, hidden);
    }
    
    /** Opens a component in the navigator (displayed by the component's title)
     *
     * @param name The unique title of the component in the navigator
     */
    public void showClient(String name) {
        showClient(name, ANY_GROUP);
    }
    
    /** 
     * Opens a component in the navigator (displayed by the component's title)
     * @param name The unique title of the component in the navigator
     * @param group The unique name of the component's group
     */
    public void showClient(String name, String group) {
        showClient(name, group, null, true);
    }

    /** 
     * Opens a component in the navigator (displayed by the component's title)
     * @param name The unique title of the component in the navigator
     * @param group The unique name of the component's group
     * @param location The location
     * @param select Whether the component is to be activated
     */
    public void showClient(String name, String group, DTLocation location, boolean select) {
        if (fRestoringLayout) {
            return;
        }
        showClient(getDTClient(name, group), DTLocation.clone(location), select);
    }
    
    /** 
     * Checks whether a component is being shown.
     * @param component The client component 
     */
    public boolean isClientShowing(Component component) {
        if (component == null) {
            return false;
        }
        return isClientShowing(fComponentToClientMap.get(component));
    }

    /** Checks whether a component is hidden from display.
     * @param component The client component
     */
    public boolean isClientHidden(Component component) {
        if (component == null) {
            return false;
        }
        return isClientHidden(fComponentToClientMap.get(component));
    }

    /** Checks whether the component is being shown.
     * @param name The unique title of the component
     */
    public boolean isClientShowing(String name) {
        return isClientShowing(getDTClient(name));
    }
    
    /** 
     * Checks whether the component is being shown.
     * @param name The unique title of the component
     * @param group The unique title of the component group
     */
    public boolean isClientShowing(String name, String group) {
        return isClientShowing(getDTClient(name, group));
    }
    
    protected boolean isClientShowing(final DTClient dtClient) {
        // A client that is flushed before the marshalled call runs reports false.
        return syncCall(new CallableClientWrapper<Boolean>(dtClient, false) {
            public Boolean call() {
                return (dtClient == null)? false : dtClient.isShowing();
            }
        });
    }

    protected boolean isClientHidden(final DTClient dtClient) {
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                return (dtClient == null) ? true : dtClient.isHidden();
            }
        });
    }
    
    /** 
     * Sets the specified component to the front of the window
     * 
     * @param component
     */
    public void toFront(Component component) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        fDeferredFacade.toFront(dtClient, DTContainer.Scope.FRAME);
    }

    /** 
     * Sets the specified component to the front of the window
     * 
     * @param name
     */
    public void toFront(String name) {
        toFront(name, ANY_GROUP);
    }

    public void toFront(String name, String group) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.toFront(dtClient, DTContainer.Scope.FRAME);
    }

    public void toFrontOfGroup(Component component) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        fDeferredFacade.toFront(dtClient, DTContainer.Scope.GROUP);
    }

    /** 
     * Sets the specified component to the front of the window without unfurling it
     * 
     * @param component
     */
    public void toFrontDontFurl(Component component) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        fDeferredFacade.toFront(dtClient, DTContainer.Scope.NEST);
    }

    /** 
     * Sets the specified component to the front of the window without unfurling it
     * 
     * @param name
     */
    public void toFrontDontFurl(String name) {
        toFrontDontFurl(name, ANY_GROUP);
    }

    public void toFrontDontFurl(String name, String group) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.toFront(dtClient, DTContainer.Scope.NEST);
    }

    /**
     * Selection is locked while the occupant moves to the front, so the reordering does not change
     * the selected client. The unlock is queued instead of done here, so the lock outlives this
     * call.
     */
    @DeferredFacadeMethod
    protected void toFront(DTOccupant occupant, DTContainer.Scope scope) {
        if (occupant == null) {
            return;
        }
        DTLocation location = occupant.getLocation();
        if (location != null) {
            DTFrame frame = location.getFrame();
            if (frame instanceof DTMultipleClientFrame) {
                fSelectionManager.lock();
                if (occupant instanceof DTClient) {
                    ((DTMultipleClientFrame)frame).moveToFront((DTClient)occupant, scope);
                } else {
                    ((DTMultipleClientFrame)frame).moveToFront((DTGroup)occupant, scope);
                }
                SwingUtilities.invokeLater(new DeferredRunnable(3) {
                    public void doTask() {
                        fSelectionManager.unlock();
                    }
                });
            }
        }
    }
    
    
    /** Sets whether the client component is selected, if it is showing.
     * @param component The client component
     * @param selected Determines whether the DTClient events will report the component
     *   as being selected
     */
    public void setClientSelected(Component component, boolean selected) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        fDeferredFacade.setClientSelected(dtClient, selected);
    }
    
    public void setClientSelected(String name, boolean selected) {
        setClientSelected(name, ANY_GROUP, selected);
    }

    public void setClientSelected(String name, String group, boolean selected) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.setClientSelected(dtClient, selected);
    }
    
    @DeferredFacadeMethod
    protected void setClientSelected(DTClient dtClient, boolean selected) {
        if (dtClient.getLocation() != null) {
            dtClient.setSelected(selected);
        }
    }
    
    public boolean isClientSelected(Component component) {
        if (component == null) {
            return false;
        }
        return isClientSelected(fComponentToClientMap.get(component));
    }

    public boolean isClientSelected(String name) {
        return isClientSelected(getDTClient(name));
    }

    public boolean isClientSelected(String name, String group) {
        return isClientSelected(getDTClient(name, group));
    }

    protected boolean isClientSelected(final DTClient dtClient) {
        return syncCall(new CallableClientWrapper<Boolean>(dtClient, false) {
            public Boolean call() {
                return (dtClient == null) ? false : dtClient.isSelected();
            }
        });
    }
    
    /**
     * During component creation the component is not yet in the map. Calls made at that point
     * apply to the client whose component is being built, except during a layout restore.
     */
    public void setClientDocked(Component component, boolean docked) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient == null && !fRestoringLayout) {
            dtClient = fClientBeingCreated;
        }
        fDeferredFacade.setClientDocked(dtClient, docked);
    }
    
    public void setClientDocked(String name, boolean docked) {
        setClientDocked(name, ANY_GROUP, docked);
    }

    public void setClientDocked(String name, String group, boolean docked) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.setClientDocked(dtClient, docked);
    }

    /**
     * With no current location, only the last location is updated. The client stays closed and
     * opens there when it is next shown.
     */
    @DeferredFacadeMethod
    protected void setClientDocked(DTClient dtClient, boolean docked) {
        DTLocation location = dtClient.getLocation();
        if (location == null) {
            if (docked) {
                dtClient.setLastLocation(dtClient.getLastDockedLocation());
            } else {
                DTLocation undock = dtClient.getLastUndockedLocation();
                if (undock == null) {
                    undock = DTLocation.createExternal();
                }
                dtClient.setLastLocation(undock);
            }
        } else if (docked) {
            // Docking an already docked client, or undocking an undocked one, does nothing and
            // fires no event.
            if (location.isDocked()) {
                return;
            }
            dtClient.saveFocus();
            DTGroup group = dtClient.getGroup();
            if (group != null && group.getContainingFrame() == null) {
                group.setContainingFrame(fMainFrame);
            }
            // 4: docked event
            dtClient.fireClientEvent(new DTClientEvent(dtClient.getComponent(), 4));
            // a client listener may already have docked it
            location = dtClient.getLocation();
            if (location != null && location.isDocked()) {
                return;
            }
            // undock (remove) first
            setClientShowing(dtClient, false, null, false);
            // Redocking prefers the last docked location. Without one, a singleton is nested and a
            // document floats. A maximized one is replaced by the last nested location.
            DTLocation redock = dtClient.getLastDockedLocation();
            if (redock == null) {
                if (dtClient.isSingleton()) {
                    redock = new DTNestedLocation();
                } else {
                    redock = new DTFloatingLocation(false);
                }
            } else if (redock.isMaximized()) {
                // a maximized docked location is replaced by the last nested one
                redock = dtClient.getLastNestedLocation();
            }
            setClientShowing(dtClient, true, redock, false);
        } else {
            if (!location.isDocked()) {
                return;
            }
            dtClient.saveFocus();
            // 6: undocked event
            dtClient.fireClientEvent(new DTClientEvent(dtClient.getComponent(), 6));
            // The client may have been closed as the result of the client events.
            if (!fClients.contains(dtClient)) {
                return;
            }
            // a client listener may already have undocked it
            location = dtClient.getLocation();
            if (location != null && !location.isDocked()) {
                return;
            }
            // remove first
            setClientShowing(dtClient, false, null, false);
            // Without a last undocked location, the client is undocked into a new floating
            // location.
            DTLocation undock = dtClient.getLastUndockedLocation();
            if (undock == null) {
                undock = new DTFloatingLocation( true );
            }
            setClientShowing(dtClient, true, undock, false);
        }
    }
    
    public boolean isClientDocked(Component component) {
        if (component == null) {
            return false;
        }
        return isClientDocked(fComponentToClientMap.get(component));
    }

    public boolean isClientDocked(String name) {
        return isClientDocked(getDTClient(name));
    }

    public boolean isClientDocked(String name, String group) {
        return isClientDocked(getDTClient(name, group));
    }

    protected boolean isClientDocked(final DTClient dtClient) {
        return syncCall(new CallableClientWrapper<Boolean>(dtClient, false) {
            public Boolean call() {
                // An unknown client counts as docked.
                if (dtClient == null) {
                    return true;
                } else {
                    DTLocation location = dtClient.getLocation();
                    if (location == null) {
                        location = dtClient.getLastLocation();
                    }
                    return (location == null || location.isDocked());
                }
            }
        });
    }
    
    public void setClientMinimized(Component component, boolean minimized) {
        setClientMinimized(component, minimized, Desktop.NEAREST_EDGE);
    }

    public void setClientMinimized(Component component, boolean minimized, int edge) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient == null && !fRestoringLayout) {
            dtClient = fClientBeingCreated;
        }
        fDeferredFacade.setClientMinimized(dtClient, minimized, edge);
    }

    public void setClientMinimized(String name, boolean minimized) {
        setClientMinimized(name, ANY_GROUP, minimized);
    }

    public void setClientMinimized(String name, String group, boolean minimized) {
        setClientMinimized(name, group, minimized, Desktop.NEAREST_EDGE);
    }

    public void setClientMinimized(String name, String group, boolean minimized, int edge) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.setClientMinimized(dtClient, minimized, edge);
    }

    /**
     * Sets the Minimized status of an individual client. Singletons are minimized within the
     * desktop; an undocked document has its frame iconified or restored.
     *
     * @param dtClient
     * @param minimized
     * @param edge the edge to minimize to, or NEAREST_EDGE
     */
    @DeferredFacadeMethod
    protected void setClientMinimized(DTClient dtClient, boolean minimized, int edge) {
        // Singletons are minimized within the desktop. A document changes something only when it
        // is undocked, by iconifying or restoring its own frame.
        if (dtClient.isSingleton()) {
            setOccupantMinimized(dtClient, minimized, edge);
        } else {
            DTLocation loc = dtClient.getLocation();

            if (loc != null && !loc.isDocked()) {
                final DTFrame frame = loc.getFrame();
                if (frame != null) {
                    int state = frame.getExtendedState();
                    boolean curState = ((state & Frame.ICONIFIED) != 0);

                    if (minimized && !curState) {
                        frame.setExtendedState(state | Frame.ICONIFIED);
                    } else if (!minimized && curState) {
                        frame.setExtendedState(state & ~Frame.ICONIFIED);
                    }
                }
            }
        }
    }

    public boolean isClientMinimized(Component component) {
        if (component == null) {
            return false;
        }
        return isClientMinimized(fComponentToClientMap.get(component));
    }

    public boolean isClientMinimized(String name) {
        return isClientMinimized(getDTClient(name));
    }

    public boolean isClientMinimized(String name, String group) {
        return isClientMinimized(getDTClient(name, group));
    }

    protected boolean isClientMinimized(final DTClient dtClient) {
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                if (dtClient == null) {
                    return false;
                } else {
                    DTLocation location = dtClient.getLocation();
                    if (location == null) {
                        location = dtClient.getLastLocation();
                    }
                    return (location != null && location.isMinimized());
                }
            }
        });
    }

    public void setClientMaximized(Component component, boolean maximized) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient == null && !fRestoringLayout) {
            dtClient = fClientBeingCreated;
        }
        fDeferredFacade.setClientMaximized(dtClient, maximized);
    }

    public void setClientMaximized(String name, boolean maximized) {
        setClientMaximized(name, ANY_GROUP, maximized);
    }

    public void setClientMaximized(String name, String group, boolean maximized) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.setClientMaximized(dtClient, maximized);
    }

    @DeferredFacadeMethod
    protected void setClientMaximized(DTClient dtClient, boolean maximized) {
        if (dtClient.isSingleton()) {
            setOccupantMaximized(dtClient, maximized);
        } else {
            DTLocation loc = dtClient.getLocation();

            if (loc != null && !loc.isDocked()) {
                final DTFrame frame = loc.getFrame();
                if (frame != null) {
                    // Only the maximized bits of the extended state are considered.
                    int stateQuery = frame.getExtendedState();
                    // MAXIMIZED_BOTH is 6. A state of 7, iconified and maximized, gives 7 & 6 = 6
                    // and counts as maximized. -1 has every bit set, so it is excluded first.
                    boolean curState = ((stateQuery == -1) ? false : ((stateQuery & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH));

                    if (maximized && !curState) {
                        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                    } else if (!maximized && curState) {
                        frame.setExtendedState(Frame.NORMAL);
                    }
                }
            }
        }
    }

    public boolean isClientMaximized(Component component) {
        if (component == null) {
            return false;
        }
        return isClientMaximized(fComponentToClientMap.get(component));
    }

    public boolean isClientMaximized(String name) {
        return isClientMaximized(getDTClient(name));
    }

    public boolean isClientMaximized(String name, String group) {
        return isClientMaximized(getDTClient(name, group));
    }

    protected boolean isClientMaximized(final DTClient dtClient) {
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                if (dtClient == null) {
                    return false;
                } else {
                    DTLocation location = dtClient.getLocation();
                    if (location == null) {
                        location = dtClient.getLastLocation();
                    }
                    return (location != null && location.isMaximized());
                }
            }
        });
    }
    
    public boolean isClientUnfurled(Component component) {
        if (component == null) {
            return false;
        }
        return isClientUnfurled(fComponentToClientMap.get(component));
    }

    public boolean isClientUnfurled(String name) {
        return isClientUnfurled(getDTClient(name));
    }

    public boolean isClientUnfurled(String name, String group) {
        return isClientUnfurled(getDTClient(name, group));
    }

    protected boolean isClientUnfurled(final DTClient dtClient) {
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                if (dtClient == null) {
                    return false;
                } else {
                    DTLocation location = dtClient.getLocation();
                    // Only an occupant of a border container can be unfurled.
                    return (location != null && location.getContainer() instanceof DTBorderContainer) ?
                        (((DTBorderContainer)location.getContainer()).getUnfurledOccupant() == dtClient):false;
                } 
            }
        });
    }

    /**
     * @param component The component to test
     * @return <code>true</code> if the component is a client; otherwise <code>false</code>
     */
    public boolean hasClient(Component component) {
        return component != null && fComponentToClientMap.get(component) != null;
    }

    /**
     * @param name The component name (regardless of group name)
     * @return <code>true</code> if there exists a client with the specified name; otherwise <code>false</code>
     */
    public boolean hasClient(String name) {
        return getDTClient(name) != null;
    }

    /**
     * @param name The component name (regardless of group name)
     * @param group The group name
     * @return <code>true</code> if there exists a client with the specified name and group name;
     * otherwise <code>false</code>
     */
    public boolean hasClient(String name, String group) {
        return getDTClient(name, group) != null;
    }

    public boolean hadClient(String name) {
        return getFormerClient(name, ANY_GROUP) != null;
    }

    public boolean hadClient(String name, String group) {
        return getFormerClient(name, group) != null;
    }

    /**  
     * Obtains the active component as a Component object.  
     * @return The active component or <code>null</code>
     */
    public Component getSelected() {
        DTClient selectedClient = getSelectedClient();
        return (selectedClient == null) ? null : selectedClient.getComponent();
    }
    
    public Component getSelectedInGroup(String group) {
        DTClient selectedClient = getSelectedClient();
        return ((selectedClient != null) && (selectedClient.getGroup() == getGroup(group))
                && ((group == null) || (selectedClient.getGroup() != null))) ? selectedClient.getComponent() : null;
    }

    public Component getLastDocumentSelectedInGroup(String group) {
        final DTGroup groupObject = getGroup(group);
        if (groupObject == null) {
            return null;
        }
        return syncCall(new CallableWrapper<Component>() {
            public Component call() {
                DTClient dtClient = groupObject.getMostRecentlySelected(true);
                return (dtClient == null) ? null : dtClient.getComponent();
            }
        });
    }

    /**
     * Prevents any status changes for client selection.
     */
    public void lockSelection() {
        deferredCall(new Runnable() {
            public void run() {
                fSelectionManager.lock();
            }
        });
    }

    public void unlockSelection() {
        deferredCall(new Runnable() {
            public void run() {
                fSelectionManager.unlock();
            }
        });
    }

    /** 
     * Obtains the containing frame for the component it contains.  This could 
     * be a client frame or the main frame
     * @param component 
     * @return The containing frame for the component it contains
     */
    public DTFrame getContainingFrame(Component component) {
        if (component == null) {
            return null;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient == null) {
            // not registered yet
            return null;
        }
        DTLocation location = getClientLocation(dtClient);
        return (location == null) ? null : location.getFrame();
    }

    /** 
     * Obtains the component's title.
     * @param component The component
     * @return The component's title
     */
    public String getTitle(Component component) {
        if (component == null) {
            return null;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        return (dtClient == null) ? null : dtClient.getTitle();
    }

    /** 
     * Obtains the short title of the specified client component.
     *
     * @param component The client component
     * @return The short tile of the specified client component
     */
    public String getShortTitle(Component component) {
        if (component == null) {
            return null;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        return (dtClient == null) ? null : dtClient.getShortTitle();
    }

    /**
     * Sets the location of the specified component.
     *
     * @param component The client component or frame of interest
     * @param location The DTLocation defining position and size of the component or frame
     */
    public void setClientLocation(Component component, DTLocation location) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient == null && !fRestoringLayout) {
            dtClient = fClientBeingCreated;
        }
        fDeferredFacade.setClientLocation(dtClient, DTLocation.clone(location));
    }

    /**
     * Sets the location of the specified component.
     *
     * @param name The client component name or frame of interest
     * @param location The DTLocation defining position and size of the component or frame
     */
    public void setClientLocation(String name, DTLocation location) {
        setClientLocation(name, ANY_GROUP, location);
    }

    /**
     * Sets the location of the specified component.
     *
     * @param name The client component name or frame of interest
     * @param group The group that the client component is in
     * @param location The DTLocation defining position and size of the component or frame
     */
    public void setClientLocation(String name, String group, DTLocation location) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.setClientLocation(dtClient, DTLocation.clone(location));
    }

    /** 
     * Obtains a description of where the specified client component is located
     * @param component The client component or frame of interest
     * @return A description of where the specified component is located
     */
    public DTLocation getClientLocation(Component component) {
        if (component == null) {
            return null;
        }

        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient == null) {
            return null;
        }
        // The caller gets a copy with the frame and container references removed, so it holds no
        // live UI objects.
        DTLocation copy = getClientLocation(dtClient);
        if (copy != null) {
            copy = DTLocation.clone(copy);
            copy.setFrame(null);
            copy.setContainer(null);
        }
        return copy;
    }

    DTLocation getClientLocation(final DTClient dtClient) {
        return syncCall(new CallableWrapper<DTLocation>() {
            public DTLocation call() { return dtClient.getLocation(); }
        });
    }

    public DTLocation getLastUndockedLocation(Component component) {
        if (component == null) {
            return null;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        if (dtClient == null) {
            return null;
        }
        return getLastUndockedLocation(dtClient);
    }

    DTLocation getLastUndockedLocation(final DTClient dtClient) {
        return syncCall(new CallableWrapper<DTLocation>() {
            public DTLocation call() { return dtClient.getLastUndockedLocation(); }
        });
    }

    /**
     * Obtain the insets for an internal frame, including the Title Bar in its top.
     *
     * @param component
     * @return the set of 4 insets: left, right, top, bottom
     */
    public Insets getInternalFrameInsets(Component component) {
        if (component == null) {
            return null;
        }
        final DTClient dtClient = fComponentToClientMap.get(component);
        return syncCall(new CallableWrapper<Insets>() {
            public Insets call() { return getInternalFrameInsets(dtClient); }
        });
    }

    private Insets getInternalFrameInsets(DTClient dtClient) {
        if (dtClient == null) {
            return null;
        }
        DTInternalFrame dtIF = dtClient.getInternalFrame();
        if (dtIF == null) {
            return null;
        }
        // The title bar height is added to the top inset. For example, a top of 4 with a 20-pixel
        // title bar gives 24.
        Insets internalFrameInsets = dtIF.getInsets();
        boolean isTitleBarVisible = dtIF.isTitleBarVisible();
        if (isTitleBarVisible) {
            DTTitleBar dtTitleBar = dtIF.getTitleBar();
            assert dtTitleBar != null;
            internalFrameInsets.top += dtTitleBar.getHeight();
        }
        return internalFrameInsets;
    }

    public void hideClient(Component component) {
        if (component == null) {
            return;
        }
        hideClient(fComponentToClientMap.get(component));
    }

    public void hideClient(String name) {
        hideClient(name, ANY_GROUP);
    }

    public void hideClient(String name, String group) {
        hideClient(getDTClient(name, group));
    }

    /**
     * Attempts to close a client component.
     * @param component The component that will be closed
     */
    public void closeClient(Component component) {
        if (component == null) {
            return;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        fDeferredFacade.closeClient(dtClient);
    }

    /**
     * Attempts to close the client with the specified title.
     * @param name The unique title of the component
     */
    public void closeClient(String name) {
        closeClient(name, ANY_GROUP);
    }

    public void closeClient(String name, String group) {
        DTClient dtClient = getDTClient(name, group);
        fDeferredFacade.closeClient(dtClient);
    }

    @DeferredFacadeMethod
    protected void closeClient(DTClient dtClient) {
        dtClient.attemptClose();
    }

    /** 
     * Obtains the group that contains the component 
     * @param component The component 
     * @return The group that contains the component
     */
    public String getGroup(Component component) {
        if (component == null) {
            return null;
        }
        DTClient dtClient = fComponentToClientMap.get(component);
        return (dtClient == null) ? null : dtClient.getGroupName();
    }

    public String getClientGroup(String name) {
        DTClient dtClient = getDTClient(name);
        return (dtClient == null) ? null : dtClient.getGroupName();
    }
    
    public String[] getGroupTitles() {
        synchronized (fGroups) {
            int numGroups = fGroups.size();
            String[] titles = new String[numGroups];
            for (int i = 0; i < numGroups; i++) {
                titles[i] = fGroups.get(i).getTitle();
            }
            return titles;
        }
    }

    public boolean hasGroup(String group) {
        return getGroup(group) != null;
    }

    public boolean hadGroup(String group) {
        return getFormerGroup(group) != null;
    }

    public void addGroup(DTGroupPropertyProvider provider) {
        String title = (String) provider.getGroupProperty(DTGroupProperty.NAME);
        // A provider without a NAME property is looked up by its TITLE instead.
        if (title == null) {
            title = (String) provider.getGroupProperty(DTGroupProperty.TITLE);
        }
        DTGroup group = getGroup(title);
        if (group == null) {
            addGroup(new DTGroup(this, provider, fMainFrame));
        } else if (group.getPropertyProvider() == null) {
            group.setPropertyProvider(provider);
        }
    }

    public void showGroup(String title, boolean select) {
        DTGroup group = getGroup(title);
        if (group == null) {
            group = addGroup(title);
        }
        fDeferredFacade.setGroupShowing(group, true, null, select);
    }

    public void closeGroup(String title) {
        closeGroup(title, false, true);
    }

    public void closeGroup(String title, boolean dockedOnly, boolean prompt) {
        final DTGroup group = getGroup(title);
        if (group != null) {
            fDeferredFacade.closeGroup(group, dockedOnly, prompt);
        }
    }

    @DeferredFacadeMethod
    void closeGroup(DTGroup group, boolean dockedOnly, boolean prompt) {
        DTCloseTransaction transaction = dockedOnly ? group.getCloseDockedTransaction(prompt) : group.getCloseAllTransaction(prompt);
        // Only a prompting close installs a done listener, so only it hides the group afterwards.
        if (prompt) {
            transaction.setDoneListener(new GroupCloseDoneListener(group));
        }
        transaction.start();
    }

    public void removeGroup(String title) {
        removeGroup(title, false);
    }

    public void removeGroup(String title, boolean force) {
        final DTGroup group = getGroup(title);
        if (group != null) {
            fDeferredFacade.removeGroup(group, force);
        }
    }

    @DeferredFacadeMethod
    void removeGroup(final DTGroup group, boolean force) {
        DTCloseTransaction transaction = group.getCloseAllTransaction(true);
        // A forced removal closes the group without asking and removes it at once. Otherwise the
        // group is removed only if the close transaction completes.
        if (force) {
            transaction.close();
            removeGroup(group);
        } else {
            transaction.setDoneListener(new GroupCloseDoneListener(group, true));
            transaction.start();
        }
    }

    protected void removeGroup(final DTGroup group) {
        // Remove the child singletons.
        List<DTClient> clients = group.getSingletons();
        // The group's singleton list is copied to an array first, because removeClient changes the
        // group.
        for (DTClient client: clients.toArray(new DTClient[clients.size()])) {
            removeClient(client);
        }
        fNotifyingGroups.remove(group);
        fLayoutSaveManager.removeGroup(group);
        fGroups.remove(group);
        // Removed guest groups are remembered, so addGroup can carry their state over if they come
        // back.
        if (group.isGuest()) {
            // remember guest groups so they can be reopened
            synchronized (fFormerGroups) {
                fFormerGroups.add(group);
            }
        }
        DTGroupBase dtGroup = group.getGroupBase();
        if (dtGroup != null) {
            dtGroup.setParentDesktop(null);
        }
    }

    public boolean isGroupShowing(String title) {
        final DTGroup group = getGroup(title);
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                return group != null && group.getLocation() != null;
            }
        });
    }

    /**
     * Sets the specified group to the front of the window
     *
     * @param title the group title
     */
    public void groupToFront(String title) {
        DTGroup group = getGroup(title);
        if (group != null) {
            fDeferredFacade.toFront(group, DTContainer.Scope.FRAME);
        }
    }

    public void setGroupDocked(final String title, final boolean docked) {
        DTGroup group = getGroup(title);
        if (group == null) {
            group = addGroup(title);
        }
        fDeferredFacade.setGroupDocked(group, docked);
    }

    public boolean isGroupDocked(final String title) {
        final DTGroup group = getGroup(title);
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                return (group == null) ? true : isGroupDocked(group);
            }
        });
    }
    
    public void setGroupMinimized(final String title, final boolean minimized) {
        setGroupMinimized(title, minimized, Desktop.NEAREST_EDGE);
    }

    public void setGroupMinimized(final String title, final boolean minimized, final int edge){
        DTGroup group = getGroup(title);
        if (group == null) {
            group = addGroup(title);
        }
        fDeferredFacade.setGroupMinimized(group, minimized, edge);
    }


    /**
     * Sets the Minimized status of a group and shows or hides its on-top singletons accordingly.
     *
     * @param group The group of clients
     * @param minimized True, minimize the group; False, un-minimize.
     * @param edge the edge to minimize to, or NEAREST_EDGE
     */
    @DeferredFacadeMethod
    protected void setGroupMinimized(final DTGroup group, final boolean minimized, final int edge) {
        setOccupantMinimized(group, minimized, edge);
        // The group's on-top singletons are hidden while it is minimized and shown again when it
        // is restored.
        group.setOnTopSingletonsVisible(!minimized);
    }

    public boolean isGroupMinimized(String title){
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                DTGroup group = getGroup( title );
                return ((group == null) ? false : isGroupMinimized(group));
            }
        });
    }

    protected boolean isGroupMinimized(DTGroup group) {
        DTLocation location = group.getLocation();
        if (location == null) {
            location = group.getLastLocation();
        }
        return (location != null && location.isMinimized());
    }

    public void setGroupMaximized(final String title, final boolean maximized) {
        DTGroup group = getGroup(title);
        if (group == null) {
            group = addGroup(title);
        }
        fDeferredFacade.setGroupMaximized(group, maximized);
    }

    @DeferredFacadeMethod
    protected void setGroupMaximized(final DTGroup group, final boolean maximized) {
        setOccupantMaximized(group, maximized);
    }

    public boolean isGroupMaximized(String title){
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                DTGroup group = getGroup(title);
                return ((group == null) ? false : isGroupMaximized(group));
            }
        });
    }

    protected boolean isGroupMaximized(DTGroup group) {
        DTLocation location = group.getLocation();
        if (location == null) {
            location = group.getLastLocation();
        }
        return (location != null && location.isMaximized());
    }
    
    public boolean isGroupUnfurled(final String title) {
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                DTGroup group = getGroup(title);
                if (group == null) {
                    return false;
                } else {
                    DTLocation location = group.getLocation();

                    return (location != null && location.getContainer() instanceof DTBorderContainer) ?
                        (((DTBorderContainer)location.getContainer()).getUnfurledOccupant() == group):false;
                } 
            }
        });
    }
    
    public String getSelectedGroup() {
        synchronized (fGroups) {
            for (DTGroup group: fGroups) {
                if (group.isSelected()) {
                    return group.getName();
                }
            }
            return null;
        }
    }
    
    public boolean isGroupSelected(final String title) {
        return syncCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                DTGroup group = getGroup(title);
                return (group == null) ? false : group.isSelected();
            }
        });
    }

    /**
     * Sets the location of the specified group.
     *
     * @param title The group title or frame of interest
     * @param location The DTLocation defining position and size of the group
     */
    public void setGroupLocation(final String title, final DTLocation location) {
        DTGroup group = getGroup(title);
        if (group == null) {
            group = this.addGroup(title);
        }
        fDeferredFacade.setGroupLocation(group, DTLocation.clone(location));
    }

    @DeferredFacadeMethod
    void setGroupLocation(DTGroup group, DTLocation newLocation) {
        // Runs on the EDT. A group that is not showing only records the location, docked or
        // undocked. A showing group is moved, docked or undocked to match. Docked locations other
        // than nested or border locations are ignored.
        DTLocation oldLocation = group.getLocation();
        if (newLocation == null) {
            return;
        }
        if (oldLocation == null) {
            if (!newLocation.isDocked()) {
                group.setContainingFrame(null);
                group.setLastUndockedLocation(newLocation);
            } else {
                if ((newLocation instanceof DTNestedLocation) || (newLocation instanceof DTBorderLocation)) {
                    group.setContainingFrame(fMainFrame);
                    group.setLastDockedLocation(newLocation);
                }
            }
        } else {
            if (oldLocation.isDocked()) {
                if (!newLocation.isDocked()) {
                    group.setLastUndockedLocation(newLocation);
                    setGroupDocked(group, false);
                } else {
                    if ((newLocation instanceof DTNestedLocation) || (newLocation instanceof DTBorderLocation)) {
                        setGroupShowing(group, false, null, false);
                        setGroupShowing(group, true, newLocation, false);
                    }
                }
            } else {
                // Moving between undocked locations only changes the bounds of the group's frame.
                if (!newLocation.isDocked()) {
                    DTFrame frame = oldLocation.getFrame();
                    if (frame != null) {
                        frame.setBounds(newLocation.getFrameBounds());
                    }
                } else {
                    if ((newLocation instanceof DTNestedLocation) || (newLocation instanceof DTBorderLocation)) {
                        group.setLastDockedLocation(newLocation);
                        setGroupDocked(group, true);
                    }
                }
            }
        }
    }

    /**
     * Obtains a description of where the specified group is located.
     * @param title The group title
     * @return the group location coordinates
     */
    public DTLocation getGroupLocation(String title) {
        final DTGroup group = getGroup(title);
        if (group == null) {
            return null;
        }
        DTLocation copy = syncCall(new CallableWrapper<DTLocation>() {
            public DTLocation call() { return group.getLocation(); }
        });
        if (copy != null) {
            copy = DTLocation.clone(copy);
            copy.setFrame(null);
            copy.setContainer(null);
        }
        return copy;
    }

    public void closeGroupSingletons(final String title) {
        final DTGroup group = getGroup(title);
        if (group != null) {
            deferredCall(new Runnable() {
                public void run() {
                    group.closeSingletons();
                }
            });
        }
    }

    public void restoreGroupSingletons(final String title) {
        final DTGroup group = getGroup(title);
        if (group != null) {
            deferredCall(new Runnable() {
                public void run() {
                    group.restoreSingletons();
                }
            });
        }
    }

    public void addGroupListener(final String title, final DTGroupListener listener) {
        DTGroup group = getGroup(title);
        if (group == null) {
            // support putting listeners onto groups that do not exist yet
            group = addGroup(title);
        }
        group.addListener(listener);
    }

    public void removeGroupListener(final String title, final DTGroupListener listener) {
        DTGroup group = getGroup(title);
        if (group != null) {
            group.removeListener(listener);
        }
    }

    public DTFrame getFrameContainingGroup(String title) {
        final DTGroup group = getGroup(title);
        // A group that is not showing reports no frame, even when it is assigned one.
        return (group == null || group.getLocation() == null) ? null : syncCall(new CallableWrapper<DTFrame>() {
            public DTFrame call() { return group.getContainingFrame(); }
        });
    }

    public Container getGroupContainer(final String title) {
        final DTGroup group = getGroup(title);
        if (group != null && group.getLocation() != null) {
            return syncCall(new CallableWrapper<Container>() {
                public Container call() {
                    return group.hasDocumentContainer() ? getDocumentContainer(group) : null;
                }
            });
        } else {
            return null;
        }
    }
    
    public Insets getGroupContainerInsets(final String title) {
        final DTGroup group = getGroup(title);
        if (group != null && group.getLocation() != null) {
            DTDocumentContainer container = syncCall(new CallableWrapper<DTDocumentContainer>() {
                public DTDocumentContainer call() {
                    return group.hasDocumentContainer() ? getDocumentContainer(group) : null;
                }
            });
            return (container == null ? null : container.getBarInsets());
        }
        else {
            return null;
        }
    }

    public Action getGroupCloseSelectAction(String title) {
        DTGroup group = getGroup(title);
        if (group != null && group.getLocation() != null) {
            return getGroupCloseSelectAction(group);
        } else {
            return null;
        }
    }

    protected Action getGroupCloseSelectAction(final DTGroup group) {
        return group.hasDocumentContainer() ? getDocumentContainer(group).getCloseSelectAction() : null;
    }

    public DropTarget getGroupDropTarget(final String title) {
        DTGroup group = getGroup(title);
        if (group != null && group.getLocation() != null) {
            DTDocumentContainer container = getDocumentContainer(group);
            return (container == null) ? null : container.getDropTarget();
        } else {
            return null;
        }
    }

    public int getDocumentArrangement(String group) {
        final DTGroup dtGroup = getGroup(group);
        if ((group != null) && (dtGroup == null)) {
            return MAXIMIZED;
        } else {
            return syncCall(new CallableWrapper<Integer>() {
                public Integer call() {
                    return getDocumentArrangement(dtGroup);
                }
            });
        }
    }

    public Dimension getDocumentTiledDimension(String group) {
        final DTGroup dtGroup = getGroup(group);
        if ((group != null) && (dtGroup == null)) {
            return new Dimension(1, 1);
        } else {
            return syncCall(new CallableWrapper<Dimension>() {
                public Dimension call() {
                    return getDocumentTiledDimension(dtGroup);
                }
            });
        }
    }

    /**
     * Sets the document arrangement for a given group.
     *
     * @param group
     * @param arrangement
     * @param tiledDimension
     */
    public void setDocumentArrangement(final String group, final int arrangement, final Dimension tiledDimension) {
        // A null group name targets the shared container. A name that matches no group creates
        // that group first.
        DTGroup dtGroup = null;
        if (group != null) {
            dtGroup = getGroup(group);
            if (dtGroup == null) {
                dtGroup = this.addGroup(group);
            }
        }
        fDeferredFacade.setDocumentArrangement(dtGroup, arrangement, tiledDimension);
    }

    @DeferredFacadeMethod
    protected void setDocumentArrangement(DTGroup group, int arrangement, Dimension tiledDimension) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc != null) {
            dc.setArrangement(arrangement, tiledDimension);
        }
    }

    public void cascadeDockedDocuments(String group) {
        DTGroup dtGroup = null;
        if (group != null) {
            dtGroup = getGroup(group);
        }
        if (dtGroup != null) {
            fDeferredFacade.cascadeDockedDocuments(dtGroup);
        }
    }

    @DeferredFacadeMethod
    protected void cascadeDockedDocuments(DTGroup group) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc != null) {
            dc.cascadeDocuments();
        }
    }

    public void minimizedDockedDocuments(String group) {
        DTGroup dtGroup = null;
        if (group != null) {
            dtGroup = getGroup(group);
        }
        if (dtGroup != null) {
            fDeferredFacade.minimizeDockedDocuments(dtGroup);
        }
    }

    @DeferredFacadeMethod
    protected void minimizeDockedDocuments(DTGroup group) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc != null) {
            dc.minimizeDocuments();
        }
    }

    public void setDocumentColumnWidths(final String group, final float[] widths) {
        DTGroup dtGroup = null;
        if (group != null) {
            dtGroup = getGroup(group);
            if (dtGroup == null) {
                dtGroup = addGroup(group);
            }
        }
        fDeferredFacade.setDocumentColumnWidths(dtGroup, widths);
    }

    @DeferredFacadeMethod
    protected void setDocumentColumnWidths(DTGroup group, float[] widths) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc != null) {
            dc.setColumnWidths(widths);
        }
    }

    public void setDocumentRowHeights(final String group, final float[] heights) {
        DTGroup dtGroup = null;
        if (group != null) {
            dtGroup = getGroup(group);
            if (dtGroup == null) {
                dtGroup = addGroup(group);
            }
        }
        fDeferredFacade.setDocumentRowHeights(dtGroup, heights);
    }

    @DeferredFacadeMethod
    protected void setDocumentRowHeights(DTGroup group, float[] heights) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc != null) {
            dc.setRowHeights(heights);
        }
    }

    public void setDocumentColumnSpan(final String group, final int row, final int column, final int span) {
        DTGroup dtGroup = null;
        if (group != null) {
            dtGroup = getGroup(group);
            if (dtGroup == null) {
                dtGroup = addGroup(group);
            }
        }
        fDeferredFacade.setDocumentColumnSpan(dtGroup, row, column, span);
    }

    @DeferredFacadeMethod
    protected void setDocumentColumnSpan(DTGroup group, int row, int column, int span) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc != null) {
            dc.setColumnSpan(row, column, span);
        }
    }

    public void setDocumentRowSpan(final String group, final int row, final int column, final int span) {
        DTGroup dtGroup = null;
        if (group != null) {
            dtGroup = getGroup(group);
            if (dtGroup == null) {
                dtGroup = addGroup(group);
            }
        }
        fDeferredFacade.setDocumentRowSpan(dtGroup, row, column, span);
    }

    @DeferredFacadeMethod
    protected void setDocumentRowSpan(DTGroup group, int row, int column, int span) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc != null) {
            dc.setRowSpan(row, column, span);
        }
    }

    /**
     * Returns the position of the document bar in the specified group.
     *
     * @param group
     * @return the bar position
     */
    public int getDocumentBarPosition(String group) {
        final DTGroup dtGroup = getGroup(group);
        if ((group != null) && (dtGroup == null)) {
            return 1;
        } else {
            return syncCall(new CallableWrapper<Integer>() {
                public Integer call() {
                    return getDocumentBarPosition(dtGroup);
                }
            });
        }
    }

    protected int getDocumentBarPosition(DTGroup group) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc == null) {
            return SwingConstants.SOUTH;
        } else {
            return dc.getBarPosition();
        }
    }

    /**
     * Sets the position for the bar for a given group.
     *
     * @param group the group that is being modified
     * @param position the bar position
     */
    public void setDocumentBarPosition(final String group, final int position) {
        DTGroup dtGroup = null;
        if (group != null) {
            dtGroup = getGroup(group);
            if (dtGroup == null) {
                dtGroup = addGroup(group);
            }
        }
        fDeferredFacade.setDocumentBarPosition(dtGroup, position);
    }

    @DeferredFacadeMethod
    protected void setDocumentBarPosition(DTGroup group, int position) {
        DTDocumentContainer dc = getDocumentContainer(group);
        if (dc != null) {
            dc.setBarPosition(position);
        }
    }
    
    public void addAction(final Action action) {
        if (action != null) {
            deferredCall(new Runnable() {
                public void run() {
                    fActionManager.addAction(action);
                }
            });
        }
    }
    
    public void removeAction(final Action action) {
        if (action != null) {
            deferredCall(new Runnable() {
                public void run() {
                    fActionManager.removeAction(action);
                }
            });
        }
    }

    /**
     * Saves the layout of the windows
     * @param layoutTitle The title to be used for saving the layout, or <code>null</code> for
     *   the default layout file
     * @return <code>true</code> when the save completes successfully; <code>false</code> otherwise
     */
    public boolean saveLayout(final String layoutTitle) {
        // Off the EDT the save is only queued and true is returned immediately, so the result
        // reflects the outcome only when this is called on the EDT.
        return deferredCall(new CallableWrapper<Boolean>() {
            public Boolean call() {
                DTLayoutLibrary library = getLayoutLibrary();
                OutputStream stream = null;
                try {
                    // A null title means the default layout file. In that case the file is not
                    // flat and includes clients and pending restores. A named layout is saved
                    // flat, without clients.
                    boolean isDefault = layoutTitle == null;
                    File file = null;

                    if (isDefault) {
                        file = getInitFile(true);
                    } else {
                        file = library.getUserFile(layoutTitle);
                    }
                    stream = new FileOutputStream(file);
                    saveLayout(stream, !isDefault, isDefault, isDefault);
                    stream.flush();
                    stream.close();
                } catch (Exception e) {
                    IOUtils.closeQuietly(stream);
                    PrintStream errorStream = getErrorReportingStream();
                    errorStream.println(getString("error.FailureDuringSave"));
                    // The stack trace is written to the temporary directory only while the desktop
                    // is closing. Otherwise only the error message is printed.
                    if (fIsClosing) {
                        // log the stack trace to a temporary file
                        PrintStream stackStream = null;
                        try {
                            String filename = DTUtilities.getTempDirectory() + "MATLABDesktopSaveError.log";
                            FileOutputStream fileStream = new FileOutputStream(filename);
                            stackStream = new PrintStream(fileStream);
                            e.printStackTrace(stackStream);
                        } catch (Exception ignored) {
                            //Ignore exception.
                        } finally {
                            if (stackStream != null) {
                                stackStream.flush();
                                stackStream.close();
                            }
                        }
                    }
                    return false;
                }

                // A named layout is added to the library only after it has been written without an
                // exception.
                if (layoutTitle != null) {
                    library.addUserLayout(layoutTitle);
                }
                return true;
            }
        }, true);
    }
    
    /**
     * May be called as part of the desktop creation routine to load the
     * previously saved layout.  If the previous layout cannot be restored,
     * it will clear the layout.
     * @return <code>true</code> for a successful restore; <code>false</code> otherwise
     */
    public boolean restorePreviousLayout() {
        // A missing file is not an error, and the layout stays as it is. Any other failure to
        // restore clears the layout.
        boolean restored = false;
        File initFile = getInitFile(false);
        if (initFile != null) {
            try (FileInputStream stream = new FileInputStream(initFile)) {
                restored = restoreLayout(stream);
            } catch (FileNotFoundException e) { // no layout has been saved yet
            } catch (IOException e) {
                getErrorReportingStream().println(getString("error.ReadingConfigFile"));
                getErrorReportingStream().println(getString("error.UsingDefaultConfig"));
            }
            if (!restored) {
                clearLayout();
            }
        }
        // Without a main frame, the restored frames are shown here.
        if (restored && fMainFrame == null) {
            // Without a main frame, nothing else shows the restored frames, so they are made
            // visible here.
            for (DTFrame frame: fFrames) {
                frame.setVisible(true);
            }
        }
        return restored;
    }
    
    /**
     * Restore the previously saved layout
     *
     * @param layoutTitle The title used for saving
     */
    public void restoreLayout(final String layoutTitle) {
        deferredCall(new Runnable() {
            public void run() {
                // The title is mapped to a library index. Nothing is restored when the library
                // returns no URL for that index.
                restoreLayoutByIndex(getLayoutLibrary().indexOf(layoutTitle));
            }
        });
    }

    /**
     * Sets the layout for the desktop
     *
     * @param which Integer representing the layout
     */
    protected void restoreLayout(int which) {
        fDeferredFacade.restoreLayoutByIndex(which);
    }
    
    @DeferredFacadeMethod
    protected void restoreLayoutByIndex(int which) {
        URL url = getLayoutLibrary().getLayoutURL(which);
        if (url == null) {
            return;
        }
        try (InputStream stream = url.openStream()) {
            restoreLayout(stream);
        } catch (FileNotFoundException e) {
            PrintStream errStream = getErrorReportingStream();
            errStream.println(getString("error.CantFindLayout") + " " + url.toString());
        } catch (IOException e) {
            getErrorReportingStream().println(getString("error.ReadingConfigFile"));
        }
    }
    
    public boolean hasMainFrame() {
        return fMainFrame != null;
    }

    public DTFrame getMainFrame() {
        return fMainFrame;
    }
        
    /**
     * Checks whether a MainFrame can exist on this Desktop.
     *
     * @return <code>true</code> if the desktop can have a main frame, otherwise <code>false</code>
     */
    public boolean canHaveMainFrame() {
        return true;
    }
    
    protected boolean mustHaveMainFrame() {
        // By default a desktop must have a main frame whenever it can have one. setClientShowing
        // and setGroupShowing then show nothing until the main frame exists.
        return canHaveMainFrame();
    }
    
    /** Obtains the document containment policy (NONE, PER_FRAME or PER_GROUP) */
    public int getDocumentContainment() {
        return syncCall(new CallableWrapper<Integer>() {
            public Integer call() { return fDocumentContainment; }
        });
    }
    
    /** Sets the document containment policy (NONE, PER_FRAME or PER_GROUP), redocking the documents of the main frame. */
    public void setDocumentContainment(final int containment) {
        // Runs on the EDT. Documents docked in the main frame are hidden, every document container
        // in the main frame is removed, and the documents are then reshown maximized under the new
        // policy.
        deferredCall(new Runnable() {
            public void run() {
                if (fDocumentContainment != containment) {
                    DTClient[] documents = null;
                    if (fMainFrame != null) {
                        documents = new DTClient[fClients.size()];
                        fClients.toArray(documents);
                        // Entries that are singletons, are not showing, or sit outside the main
                        // frame are nulled, so the reshow loop skips them.
                        for (int i = 0; i < documents.length; i++) {
                            DTLocation location = documents[i].getLocation();
                            if (documents[i].isSingleton() || location == null ||
                                    location.getFrame() != fMainFrame) {
                                documents[i] = null;
                            } else {
                                setClientShowing(documents[i], false, null, false);
                            }
                        }
                        // Remove the per group containers and the shared document container.
                        for (DTGroup group: fGroups) {
                            if (fMainFrame.contains(group)) {
                                fMainFrame.removeGroup(group);
                            }
                        }
                        if (fMainFrame.contains(fMainFrame.getSharedDocuments())) {
                            fMainFrame.removeDocuments(fMainFrame.getSharedDocuments());
                        }
                    }
                    fDocumentContainment = containment;
                    if (fMainFrame != null) {
                        // The flag is set during the reshow so that showing the documents neither
                        // selects them nor requests focus. endRestore closes the batch.
                        fRestoringLayout = true;
                        for (DTClient document: documents) {
                            if (document == null) {
                                continue;
                            }
                            setClientShowing(document, true, DTLocation.createMaximized(false), false);
                        }
                        fRestoringLayout = false;
                        fMainFrame.endRestore();
                    }
                }
            }
        });
    }

    /**
     * Checks whether minimizing and maximizing of docked components is supported.
     *
     * @return true
     */
    public static boolean isDockedMinMaxSupported() {
        return true;
    }
    
    /**
     * Checks whether minimizing and maximizing of docked components is enabled.
     * Subclasses may override this to enable it.
     *
     * @return true or false
     */
    public boolean isDockedMinMaxEnabled() {
        return false;
    }

    // Windows menu enablement.
    public boolean isWindowNavigationMenuEnabled() {
        return false;
    }

    public boolean accommodateHeavyweightClients() {
        return true;
    }
    
    /**
     * Checks that minimizing and maximizing of docked components is both supported and enabled.
     *
     * @return Is MinMax funcionality supported and enabled.
     */
    final boolean isDockedMinMaxSupportedAndEnabled() {
        return Desktop.isDockedMinMaxSupported() && isDockedMinMaxEnabled();
    }
    
    public LayoutSavePolicy getLayoutSavePolicy() {
        return fLayoutSavePolicy;
    }

    public void setLayoutSavePolicy(LayoutSavePolicy layoutSavePolicy) {
        fLayoutSavePolicy = layoutSavePolicy;
    }
    
    public static boolean dragAndDropHintsEnabled() {
        return true;
    }
    
    /**
     * Sets the status text.
     *
     * @param text a string
     */
    public void setStatusText(String text) {
        setStatusText(text, false);
    }

    /**
     * Sets the status text.
     *
     * @param text a string
     * @param paintImmediately Directly draw the painting synchronously
     */
    public void setStatusText(final String text, final boolean paintImmediately) {
        if (fMainFrame != null) {
            deferredCall(new Runnable() {
                public void run() {
                    fMainFrame.setStatusText(text, paintImmediately);
                }
            });
        }
    }

    /**
     * Desktop major layout version number, derived from the document containment.
     *
     * @return the major version
     */
    public final int getMajorVersion() {
        // For example, NONE gives 1, PER_FRAME gives 2 and PER_GROUP gives 3. Layouts saved under
        // one containment policy therefore carry different major versions.
        return 1 + getDocumentContainment();
    }

    /**
     * Desktop minor layout version number.
     *
     * @return the minor version
     */
    public int getMinorVersion() {
        return 0;
    }
    
    /**
     * Tests whether layout can be restored, based on version.
     *
     * @param major the major format indicator
     * @param minor the minor format indicator
     * @return whether the layout can be restored
     */
    protected boolean canRestoreLayout(int major, int minor) {
        // A layout can be restored only if both numbers are no newer than this desktop's. For
        // example, Major 2 and Minor 0 restore on a PER_GROUP desktop, 3.0, but Major 3 does not
        // restore on a PER_FRAME desktop.
        return major <= getMajorVersion() && minor <= getMinorVersion();
    }
    
    /**
     * Whether this Desktop owns its window registry, so that closing it closes
     * all the windows in the registry.
     *
     * @return whether this Desktop owns the window registry
     */
    protected boolean ownsWindowRegistry() {
        return false;
    }
    
    /**
     * Bring the desktop to the front, if it has a main frame.
     */
    public void activate() {
        if (hasMainFrame()) {
            getMainFrame().toFront();
        }
    }

    /** Short title of the desktop in the window model.
     * @return the desktop name
     */
    public String getShortTitle() {
        return getDesktopName();
    }

    /**
     * Return the name of the group, when used in the Operating System's
     * windowing model.
     *
     * @return the group name
     */
    public String getGroupName() {
        return "Desktop";
    }

    /**
     * Runs a close transaction whose close step does nothing, only to find out whether any closer
     * vetoes.
     */
    public boolean canClose() {
        fIsAttemptingClose = true;
        DesktopCloseTransaction ct = new DesktopCloseTransaction() {
            @Override
            protected void close() {
                // No-op.  We just want to determine whether we could close the Desktop.
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            ct.start();
        } else {
            SwingUtilities.invokeLater(ct);
            // Off the EDT the transaction is queued and this thread polls every 50 ms until it
            // finishes.
            while (!ct.isDone()) {
                if (FactoryUtils.processPendingEvents()) {
                    fIsAttemptingClose = false;
                    return false;
                }

                // Don't consume cpu.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.logException(e);
                }
            }
        }
        fIsAttemptingClose = false;
        return !ct.wasVetoed();
    }

    /**
     * Closes the entire desktop (layout saving honors the layoutSavePolicy).
     * There will be no main frame.  May be overridden to close related windows.  When the
     * current thread is not the EDT, waits until the thread executes in the EDT before proceeding.
     */
    public void close() {
        // The layout is saved unless the policy is NEVER, and only if a main frame exists or this
        // desktop can never have one.
        close(getLayoutSavePolicy() != LayoutSavePolicy.NEVER && (hasMainFrame() || !canHaveMainFrame()));
    }

    /**
     * Closes the entire desktop.  May be overridden to close related windows.
     * There will be no main frame.  When the current thread is not the EDT,
     * waits until the thread executes in the EDT before proceeding.
     *
     * @param saveLayout true or false for proper layout saving.
     */
    public void close(final boolean saveLayout) {
        // Off the EDT the whole close is re-run synchronously on the EDT. fIsClosing is set before
        // that, so a concurrent save sees it.
        fIsClosing = true;
        if (!SwingUtilities.isEventDispatchThread()) {
            SynchronousInvokeUtility.queueSynchronousEvent(new SynchronousInvokeUtility.SynchronousEventAdapter(new DeferredCloser(saveLayout)));
        } else {
            // Saving on change is switched off first, so the teardown itself is not saved.
            fLayoutSaveManager.setSaveEnabled(false);
            if (saveLayout) {
                DTClient[] clients = new DTClient[fSingletons.size()];
                fSingletons.toArray(clients);
                //First close the guest singletons.
                for (DTClient client: clients) {
                    if (client.isGuest()) {
                        // removed guests are remembered as former clients
                        removeClient(client);
                    } else if (client.isShowing() && !client.isAutoReopenEnabled()) {
                        client.close();
                    }
                }
                DTGroup[] groups = new DTGroup[fGroups.size()];
                fGroups.toArray(groups);
                //First close the guest groups.
                for (DTGroup group: groups) {
                    if (group.isGuest()) {
                        removeGroup(group, true);
                    }
                }
                saveLayout(null);
            }
            // The frames are copied into an array before they are disposed.
            DTFrame[] frames = new DTFrame[fFrames.size()];
            fFrames.toArray(frames);
            for (DTFrame frame: frames) {
                if (frame instanceof DTMultipleClientFrame) {
                    ((DTMultipleClientFrame)frame).beginClear();
                }
                frame.dispose();
            }
            for (DTClient client: fSingletons) {
                if (client.isShowing()) {
                    client.close();
                }
            }
            // If this desktop owns the window registry, close everything in it;
            // otherwise close the documents.
            if (ownsWindowRegistry()) {
                // If the registry is owned, everything in it is closed. Otherwise only this
                // desktop's documents are.
                getWindowRegistry().closeAll();
            } else if (fClients.size() > 0) {
                DTClient[] clients = new DTClient[fClients.size()];
                fClients.toArray(clients);
                for (DTClient client: clients) {
                    if (!client.isSingleton()) {
                        client.close();
                    }
                }
            }
            for (DTGroup group: fGroups) {
                if (group.isShowing()) {
                    setGroupShowing(group, false, null, false);
                }
            }
            fSelectionManager.setEnabled(false);
            // The main frame reference is cleared only after the frames, clients and groups have
            // been closed.
            clearMainFrame();
            getWindowRegistry().removeDesktop(this);
            fIsClosing = false;
        }
    }

    /**
     * Groups in the main frame lose their frame, so showing them later creates a new frame instead
     * of using the disposed one.
     */
    private void clearMainFrame() {
        if (fMainFrame == null) {
            return;
        } else {
            for (DTGroup group: fGroups) {
                if (group.getContainingFrame() == fMainFrame) {
                    group.setContainingFrame(null);
                }
            }
            fMainFrame = null;
        }
    }

    private class DeferredCloser implements Runnable {
        boolean fSaveLayout;
        DeferredCloser(boolean saveLayout) {
            fSaveLayout = saveLayout;
        }
        public void run() {
            close(fSaveLayout);
        }
    }
    /**
     * Collects as closers the showing groups, the showing singletons, and then either the owned
     * registry's closers, minus those excluded from shutdown, or all documents.
     */
    protected class DesktopCloseTransaction extends DTCloseTransaction implements Runnable {
        public DesktopCloseTransaction() {
            // No single host; the closers are collected in start().
            super(null);
        }
        public void start() {
            fClosers = new ArrayList<>();
            for (DTGroup group: fGroups) {
                if (group.isShowing()) {
                    fClosers.add(group);
                }
                // Document containers record their showing state before the closers run.
                if (group.hasDocumentContainer()) {
                    group.getDocumentContainer().saveShowingAndEmpty();
                }
            }
            Collection nonDTClosers = null;
            if (ownsWindowRegistry()) {
                nonDTClosers = getWindowRegistry().getClosers();
                // Leave out the closers excluded from shutdown.
                for (Iterator i = nonDTClosers.iterator(); i.hasNext();) {
                    Object obj = i.next();
                    if (obj instanceof DTShutdownExcludedCloser) {
                        i.remove();
                    }
                }
            }
            for (DTClient client: fSingletons) {
                if (client.isShowing()) {
                    fClosers.add(client);
                }
            }
            if (ownsWindowRegistry()) {
                fClosers.addAll(nonDTClosers);
            } else if (fClients.size() > 0) {
                for (DTClient client: fClients) {
                    if (!client.isSingleton()) {
                        fClosers.add(client);
                    }
                }
            }
            super.start();
        }
        protected void close() {
            Desktop.this.close();
        }
        public void run() {
            start();
        }
    }

    public void closeMainFrame() {
        if (!hasMainFrame()) {
            return;
        }
        closeMainFrame(getLayoutSavePolicy() != LayoutSavePolicy.NEVER);
    }

    /**
     * Off the EDT this re-runs synchronously on the EDT. Clients docked in the main frame are
     * closed before the frame is disposed.
     */
    public void closeMainFrame(final boolean saveLayout) {
        if (fMainFrame == null) {
            return;
        }
        fIsClosing = true;
        if (!SwingUtilities.isEventDispatchThread()) {
            SynchronousInvokeUtility.queueSynchronousEvent(new SynchronousInvokeUtility.SynchronousEventAdapter(new DeferredMainFrameCloser(saveLayout)));
        } else {
            fLayoutSaveManager.setSaveEnabled(false);
            if (saveLayout) {
                saveLayout(null);
            }
            for (DTClient client: fSingletons) {
                DTLocation location = client.getLocation();
                if (location != null && location.isDocked() &&
                    location.getFrame() == fMainFrame) {
                    client.close();
                }
            }
            if (fClients.size() > 0) {
                DTClient[] clients = new DTClient[fClients.size()];
                fClients.toArray(clients);
                for (DTClient client: clients) {
                    DTLocation clientLocation = client.getLocation();
                    if (clientLocation == null) {
                        continue;
                    }
                    if (clientLocation.isDocked() &&
                        clientLocation.getFrame() == fMainFrame) {
                        client.close();
                    }
                }
            }
            fMainFrame.dispose();
            clearMainFrame();
            // The remaining frames are told the main frame is gone once it has been cleared.
            for (DTFrame frame: fFrames) {
                if (!frame.isMainFrame()) {
                    frame.mainFrameDestroyed();
                }
            }
            getWindowRegistry().removeDesktop(this);
            fIsClosing = false;
        }
    }

    private class DeferredMainFrameCloser implements Runnable {
        boolean fSaveLayout;

        DeferredMainFrameCloser(boolean saveLayout) {
            fSaveLayout = saveLayout;
        }

        public void run() {
            closeMainFrame(fSaveLayout);
        }
    }

    /**
     * Collects only the clients docked in the main frame. Closing then shuts the main frame but
     * keeps the desktop.
     */
    protected class MainFrameCloseTransaction extends DTCloseTransaction implements Runnable {
        public MainFrameCloseTransaction() {
            super(null);     // No single host; the closers are collected in start().
        }
        public void start() {
            for (DTGroup group: fGroups) {
                if ((group.getLocation() != null) && (group.getLocation().isDocked())) {
                    group.getDocumentContainer().saveShowingAndEmpty();
                }
            }
            fClosers = new ArrayList<>();
            for (DTClient client: fSingletons) {
                DTLocation location = client.getLocation();
                if (location != null && location.isDocked() &&
                    location.getFrame() == fMainFrame) {
                    fClosers.add(client);
                }
            }
            for (DTClient client: fClients) {
                DTLocation location = client.getLocation();
                if (!client.isSingleton() && location != null && location.isDocked() &&
                location.getFrame() == fMainFrame) {
                    fClosers.add(client);
                }
            }
            super.start();
        }
        protected void close() {
            closeMainFrame();
        }
        public void run() {
            start();
        }
    }
    
    /**
     * Sets a default layout for the desktop
     *
     */
    protected void setDefaultDesktop() {
        // Default implementation is a simple main frame size and center.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        // Three quarters of the screen, centered. On a 1920x1080 screen this is 1440x810 at (240,
        // 135).
        Dimension size = new Dimension( 3 * screen.width >> 2, 3 * screen.height / 4 );
        fMainFrame.setBounds(
            (screen.width  - size.width ) >> 1,
            (screen.height - size.height) >> 1,
            size.width, 
            size.height );
    }

    protected DTLocation getDefaultGroupDockLocation() {
        // Returns a clone, so callers can change it without altering the shared default.
        return DTLocation.clone(DEFAULT_GROUP_DOCK_LOCATION);
    }

    /**
     * Showing singletons are hidden when they are ungrouped, or always during main-frame
     * initialization. Those that may not be closed by a layout are marked to show again.
     */
    protected void clearLayout() {
        fIsClearingLayout = true;
        // Hide the showing singletons
        if (fMainFrame != null) {
            fMainFrame.beginClear();
        }
        for (DTClient client: fClients) {
            if (client.isSingleton() && client.isShowing() &&
                (fInitializingMain || (client.getGroup() == null))) {
                setClientShowing(client, false, null, false);
                if (!client.permitCloseUponLayout()) {
                    client.setShowPending();
                }
            }
        }
        if (fMainFrame != null) {
            fMainFrame.endClear();
        }
        fIsClearingLayout = false;
    }

    /**
     * Parser or transformer configuration failures are only logged, and nothing may reach the
     * stream. Any other failure becomes an IOException that keeps only the message.
     */
    protected void saveLayout(OutputStream stream, final boolean flatFormat, boolean saveClients, boolean retainPending) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(LAYOUT_TAG);
            document.appendChild(root);

            // Save the Desktop API version used for persisting the current layout.
            Element version = document.createElement(VERSION_TAG);
            version.setAttribute(MAJOR_ATTRIBUTE, Integer.toString(getMajorVersion()));
            version.setAttribute(MINOR_ATTRIBUTE, Integer.toString(getMinorVersion()));
            root.appendChild(version);
            saveLayout(document, root, flatFormat, saveClients, retainPending);
            XMLUtils.serializeXML(document, new OutputStreamWriter(stream, XML_ENCODING), XML_ENCODING);
        } catch (ParserConfigurationException e) {
            Log.logException(e);
        } catch (TransformerConfigurationException e) {
            Log.logException(e);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Order matters. The main frame is written first. The other frames save their state before the
     * groups are serialized, so that undocked documents are recorded. Groups come next, then
     * singletons, then the reopenable documents.
     */
    protected void saveLayout(Document document, Element root, 
                              boolean flatFormat, boolean saveClients,
                              boolean includePendingLayoutRestores) {
        if (fMainFrame != null) {
            root.appendChild(DTMultipleClientFrame.stateToXML(fMainFrame.getRecoverableState(flatFormat), document));
        }
        // Save the state of the other frames first, so that the group documents
        // have their undocked state updated.
        for (DTFrame frame: fFrames) {
            if (!frame.isMainFrame()) {
                frame.saveState();
            }
        }
        
        for (DTGroup group: fGroups) {
            root.appendChild(group.toXML(document, includePendingLayoutRestores));
        }
        
        // Persist the former guest groups too.
        if (includePendingLayoutRestores) {
            for (DTGroup group: fFormerGroups) {
                root.appendChild(group.toXML(document, includePendingLayoutRestores));
            }
        }
        // Selection order is normalized before the clients are serialized, so the saved order is
        // consistent.
        fSelectionManager.normalizeSelectionOrder(fClients);

        // Set up to do culling.
        List<DTGroup> groups = new ArrayList<DTGroup>(fGroups);
        List<DTClient> culledDocuments = new ArrayList<DTClient>(fClients);

        // Persist the singletons.
        for (DTClient client: fSingletons) {
            // Singletons are always removed from the document list, even when they are not written
            // because they are hidden and pending restores are excluded.
            if (client.isShowing() || includePendingLayoutRestores) {
                Element clientElement = client.toXML(document, includePendingLayoutRestores);
                root.appendChild(clientElement);
            }
            culledDocuments.remove(client);
        }
        // Persist the former guest clients too.
        if (includePendingLayoutRestores) {
            for (DTClient client: fFormerClients) {
                Element clientElement = client.toXML(document, includePendingLayoutRestores);
                root.appendChild(clientElement);
            }
        }
        if (saveClients) {
            // Cull out any components that are not auto-reopen, or do not know how to reopen.
            for (Iterator<DTClient> i = culledDocuments.iterator(); i.hasNext();) {
                DTClient client = i.next();
                // Documents that cannot reopen are always dropped. Documents without auto-reopen
                // are dropped only when pending restores are included.
                if ((includePendingLayoutRestores && !client.isAutoReopenEnabled()) ||
                    !client.canReopen()) {
                    i.remove();
                }
            }
            

            // Persist the clients of the shared document container, in group order
            if ((fMainFrame != null) && fMainFrame.contains(fMainFrame.getSharedDocuments())) {
                // Documents of the shared container are written group by group in the container's
                // own order. Those groups are then removed from the list, so their documents are
                // not written twice.
                Iterator<DTGroup> i = fMainFrame.getSharedDocumentContainer().getGroupIterator();
                while (i.hasNext()) {
                    DTGroup group = i.next();
                    for (Iterator<DTClient> j = group.getClientIterator(); j.hasNext();) {
                        DTClient client = j.next();
                        if (culledDocuments.contains(client)) {
                            root.appendChild(client.toXML(document));
                            culledDocuments.remove(client);
                        }
                    }
                    // don't process this group again (per parent group docking)
                    groups.remove(group);
                }
            }

            // Persist the clients of the remaining groups, in the proper order
            for (DTGroup group: groups) {
                for (Iterator<DTClient> j = group.getClientIterator(); j.hasNext();) {
                    DTClient client = j.next();
                    if (culledDocuments.contains(client)) {
                        root.appendChild(client.toXML(document));
                        culledDocuments.remove(client);
                    }
                }
            }

            // Whatever's left
            for (DTClient client: culledDocuments) {
                root.appendChild(client.toXML(document));
            }
        }
    }
    
    /**
     * fRestoringLayout stays true for the whole restore, including failures, and is cleared in the
     * finally block. A DataFormatException is printed and rethrown as an IOException.
     */
    protected boolean restoreLayout(InputStream stream) throws IOException {
        fRestoringLayout = true;
        boolean success = true;
        try {
            // Remember the previously displayed singletons
            DTClient[] displayed = null;
            int count = 0;
            // Outside initialization, the currently showing singletons are remembered so that
            // those the new layout does not reopen can be closed afterwards.
            if (!isInitializingMain()) {
                displayed = new DTClient[fSingletons.size()];
                for (DTClient singleton: fSingletons) {
                    if (singleton.isShowing()) {
                        displayed[count++] = singleton;
                    }
                }
            
                // Un-maximize a maximized docked group before clearing the layout.
                for (DTGroup group: fGroups) {
                    // At most one group is un-maximized, the first that is showing, docked and
                    // maximized, before the layout is cleared.
                    if (group.isShowing() && isGroupDocked(group) && isGroupMaximized(group)) {
                        setGroupMaximized(group, false);
                        break;
                    }
                }
            
                clearLayout();
            }

            // Get the top level element of the xml doc
            SimpleElement root = parseLayout(stream);
            SimpleNodeList versionNodes = root.getChildrenByTagName(VERSION_TAG);
            if (versionNodes.getLength() < 1) {
                throw new DataFormatException("Missing " + VERSION_TAG + " tag");
            }
            SimpleElement version = versionNodes.item(0);

            // Check the major version
            fMajorVersionBeingRestored = -1;
            String majorVersionStr = version.getAttribute(MAJOR_ATTRIBUTE);
            // A missing or non-numeric attribute makes parseInt throw NumberFormatException, which
            // is reported as a DataFormatException.
            try {
                fMajorVersionBeingRestored = Integer.parseInt(majorVersionStr);
            } catch (NumberFormatException nfe) {
                throw new DataFormatException("Invalid " + MAJOR_ATTRIBUTE + ": " + majorVersionStr);
            }

            // Check the minor version
            fMinorVersionBeingRestored = -1;
            String minorVersionStr = version.getAttribute(MINOR_ATTRIBUTE);
            try {
                fMinorVersionBeingRestored = Integer.parseInt(minorVersionStr);
            } catch (NumberFormatException nfe) {
                throw new DataFormatException("Invalid " + MINOR_ATTRIBUTE + ": " + minorVersionStr);
            }
            
            // For example, a file written under PER_GROUP with Major 3 is rejected by a desktop
            // using PER_FRAME, whose major version is 2.
            if (!canRestoreLayout(fMajorVersionBeingRestored, fMinorVersionBeingRestored)) {
                throw new DataFormatException(getString("error.ObsoleteConfigFile"));
            }
            restoreLayout(root);
            
            if (!isInitializingMain()) {
                // Remembered singletons that the layout did not show again are deselected first
                // and then closed.
                for (int i = 0; i < count; i++) {
                    if (!displayed[i].isShowing()) {
                        if (displayed[i].isSelected()) {
                            displayed[i].setSelected(false);
                        }
                        displayed[i].close();
                    }
                }
            
                // Handle selection of client components properly
                DTClient selectedClient = fSelectionManager.getSelectedClient();
                // A selected client whose component did not end up on screen loses the selection.
                if ((selectedClient != null) &&
                    (selectedClient.getComponent() != null) &&
                    !selectedClient.getComponent().isShowing()) {
                    selectedClient.setSelected(false);
                }
            
                // if there are showing singleton clients, but none getting the focus,
                // set the focus to the first showing singleton
                if (fSelectionManager.getSelectedClient() == null) {
                    int numSingletons = fSingletons.size();
                    for (int i = 0; i < numSingletons; i++) {
                        DTClient candidate = fSingletons.get(i);
                        if (candidate.isShowing() && candidate.getComponent().isShowing()) {
                            candidate.setSelected(true);
                            break;
                        }
                    }
                }
            }
        } catch (DataFormatException dfe) {
            getErrorReportingStream().println(getString("error.ConfigFileFormat"));
            getErrorReportingStream().println(dfe.getMessage());
            throw new IOException(dfe.getMessage());
        } finally {
            fRestoringLayout = false;
        }
        return success;
    }

    protected SimpleElement parseLayout(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, XML_ENCODING));
        
        SimpleDOMParser parser = new SimpleDOMParser();
        try {
            return parser.parse(reader);
        } catch (IOException ioe) {
            throw new IOException("Problem parsing Desktop restore xml: " + ioe.getMessage());
        }
    }
    
    protected void restoreLayout(SimpleElement root) throws DataFormatException {
        List<DTFrame> unopenedFrames = new ArrayList<DTFrame>(fFrames);
        Object mainState = null;
        SimpleNodeList frameNodes = root.getChildrenByTagName("Frame");
        if (frameNodes.getLength() > 0) {
            SimpleElement frameElement = frameNodes.item(0);
            // Only a Frame element that is a direct child of the root holds the main frame's
            // state. Frame elements nested inside groups are ignored here.
            if (frameElement.getParentNode() == root) {
                mainState = DTMultipleClientFrame.stateFromXML(frameElement);
            }
        }

        // Restore the state of the groups
        List<DTGroup> docksToDock = new ArrayList<DTGroup>();
        List<DTGroup> docksToUndock = new ArrayList<DTGroup>();
        SimpleNodeList groups = root.getChildrenByTagName("Group");
        for (int i = 0, numGroups = groups.getLength(); i < numGroups; i++) {
            SimpleElement groupElement = groups.item(i);
            DTGroup restoredGroup = new DTGroup(this, groupElement);
            // While the main frame is starting, guest groups are parked as former groups instead
            // of being opened.
            if (fInitializingMain && restoredGroup.isGuest()) {
                // Don't reopen guest groups until the Desktop is started.
                fFormerGroups.add(restoredGroup);
            } else {
                boolean oldInMain;
                boolean oldShowing;
                boolean wasShowing = restoredGroup.wasShowing();
                boolean newInMain = (restoredGroup.getContainingFrame() == fMainFrame) && (fMainFrame != null);
                int existingIndex = fGroups.indexOf(restoredGroup);
                if (existingIndex == -1) {
                    addGroup(restoredGroup);
                    oldInMain = false;
                    oldShowing = false;
                } else {
                    DTGroup group = fGroups.get(existingIndex);
                    oldInMain = (group.getContainingFrame() == fMainFrame) && (fMainFrame != null);
                    oldShowing = group.isShowing() || (oldInMain && group.wasShowing());
                    // Don't wipe out DTGroups if the layout only defines a part of them.
                    if (fInitializingMain || wasShowing || oldShowing) {
                        group.updateFrom(restoredGroup);
                    }
                    restoredGroup = group;
                }
                // There are three transitions: undocked to main, main to undocked, and newly
                // showing undocked. Under PER_GROUP the frames are swapped immediately. Otherwise
                // the groups are queued and re-docked after the clients have been restored.
                if (wasShowing) {
                    if (!oldInMain && oldShowing && newInMain) {
                        if (getDocumentContainment() == PER_GROUP) {
                            restoredGroup.getContainingFrame().dispose();
                            restoredGroup.setContainingFrame(fMainFrame);
                        } else {
                            docksToDock.add(restoredGroup);
                        }
                    } else if (oldInMain && oldShowing && !newInMain) {
                        if (getDocumentContainment() == PER_GROUP) {
                            restoredGroup.setContainingFrame(createUndockedFrame(restoredGroup));
                        } else {
                            docksToUndock.add(restoredGroup);
                        }
                    } else if (!oldShowing && !newInMain && !fInitializingMain) {
                        // Undocked group - create its frame
                        if (getDocumentContainment() == PER_GROUP) {
                            restoredGroup.setContainingFrame(createUndockedFrame(restoredGroup));
                        }
                    }
                } else if (oldShowing && !oldInMain) {
                    // group was showing in its own frame, but not now
                    restoredGroup.saveFrameState(null);
                    restoredGroup.clearSavedSingletonState();
                }
            }
        }
        
        // Restore the config of the clients
        SimpleNodeList clients = root.getChildrenByTagName("Client");
        for (int i = 0, numClients = clients.getLength(); i < numClients; i++) {
            SimpleElement clientElement = clients.item(i);
            DTClient restoredClient = new DTClient(this, clientElement);
            DTClient existing = null;
            // A saved singleton is matched first by name and group, then by component class name
            // and group. A saved document is matched through fClients.indexOf, which relies on
            // DTClient.equals.
            if (restoredClient.isSingleton()) {
                existing = getDTClient(restoredClient.getName(), restoredClient.getGroupName());
                if (existing == null) {
                    existing = findClientOfClass(restoredClient.getComponentClassName(), restoredClient.getGroupName());
                }
            } else {
                int existingIndex = fClients.indexOf(restoredClient);
                if (existingIndex != -1) {
                    existing = fClients.get(existingIndex);
                }
            }
            if (existing == null) {
                // While the main frame is starting, guest singletons with no live counterpart
                // become former clients instead of being added.
                if (fInitializingMain && restoredClient.isSingleton() && restoredClient.isGuest()) {
                    fFormerClients.add(restoredClient);
                } else {
                    addClient(restoredClient, false, null, false);
                }
            } else {
                existing.updateFrom(restoredClient);
            }
        }
        // The main frame's state is applied after all groups and clients exist, so the state can
        // refer to them.
        if ((fMainFrame != null) && (mainState != null)) {
            fMainFrame.restoreState(mainState);
        }
        // Queued dock and undock moves are applied now. Under PER_GROUP none are queued: they were
        // applied while the groups were read.
        if (getDocumentContainment() != PER_GROUP) {
            for (DTGroup group: docksToDock) {
                setGroupDocked(group, true);
            }
            for (DTGroup group: docksToUndock) {
                setGroupDocked(group, false);
            }
        }
        
        // Restore the state of the undocked group frames
        for (DTGroup group: fGroups) {
            // Every group frame other than the main frame is assumed to be a
            // DTMultipleClientFrame.
            DTFrame frame = group.getContainingFrame();
            if ((frame != null) && (frame != fMainFrame)) {
                ((DTMultipleClientFrame) frame).restoreState(group.savedFrameState());
            }
        }

        // Show all showing singleton clients
        for (DTGroup group: fGroups) {
            if (group.singletonsWereShowing() && group.getLocation() != null) {
                group.restoreSingletons();
            }
        }
        int count = fClients.size();
        int index = 0;
        // Showing a client can remove clients from fClients. When the list shrinks, the index is
        // kept and the new size is used. For example, with count 5 and index 2, if one client is
        // removed, count becomes 4 and index stays 2, so the element that moved into slot 2 is
        // visited next.
        while (index < count) {
            DTClient client = fClients.get(index);
            if (client.showPending() ||
                    (!client.isSingleton() && client.getComponent() == null)) {
                // During main-frame initialization, grouped singletons are left for their group to
                // reopen. Documents and ungrouped singletons are shown here.
                if (!fInitializingMain || !client.isSingleton() ||
                    client.getGroup() == null) { // defer groups
                    setClientShowing(client, true, client.getLastLocation(), false);
                }
            }
            // Don't increase the index if some of the clients in the list got closed.
            // They get removed from fClients during showClient()
            if (fClients.size() < count) {
                count = fClients.size();
            } else {
                ++index;
            }
        }
        boolean raiseFrame = false;
        for (DTFrame frame: fFrames) {
            if (frame instanceof DTMultipleClientFrame) {
                ((DTMultipleClientFrame) frame).endRestore();
            }
            // Outside initialization, every invisible frame is shown. The exception is a
            // single-client frame that already existed before the restore, which is shown only
            // when its client is a singleton.
            if (!fInitializingMain && !frame.isVisible() &&
                 (!((frame instanceof DTSingleClientFrame) && unopenedFrames.contains(frame)) ||
                 (((DTSingleClientFrame)frame).getClient() != null && ((DTSingleClientFrame) frame).getClient().isSingleton()))) {
                frame.setVisible(true);
                raiseFrame = true;
            }
        }
        if (raiseFrame && (fMainFrame != null)) {
            fMainFrame.toFront();
        }
    }
    
    /**
     * Groups that cannot be parsed are logged and skipped. Groups that already exist are left
     * unchanged.
     */
    protected void addGroups(SimpleElement root) {
        SimpleNodeList groups = root.getChildrenByTagName("Group");
        for (int i = 0, numGroups = groups.getLength(); i < numGroups; i++) {
            SimpleElement groupElement = groups.item(i);
            try {
                DTGroup restoredGroup = new DTGroup(this, groupElement);
                if (fGroups.indexOf(restoredGroup) == -1) {
                    addGroup(restoredGroup);
                }
            } catch (DataFormatException dfe) {
                Log.logException(dfe);
            }
        }
    }
    
    /**
     * Only singletons that match no existing client, by name or by class, are added. They are
     * added hidden.
     */
    protected void addSingletons(SimpleElement root) {
        SimpleNodeList clients = root.getChildrenByTagName("Client");
        for (int i = 0, numClients = clients.getLength(); i < numClients; i++) {
            SimpleElement clientElement = clients.item(i);
            try {
                DTClient restoredClient = new DTClient(this, clientElement);
                if (restoredClient.isSingleton()) {
                    DTClient existing = getDTClient(restoredClient.getName(), restoredClient.getGroupName());
                    if (existing == null) {
                        existing = findClientOfClass(restoredClient.getComponentClassName(), restoredClient.getGroupName());
                    }
                    if (existing == null) {
                        addClient(restoredClient, false, null, false);
                    }
                }
            } catch (DataFormatException dfe) {
                Log.logException(dfe);
            }
        }
    }
    
    /**
     * Indicates whether the Desktop is restoring a layout, including frames of the
     * restored layout that have not opened yet.
     *
     * @return whether a layout restore is in progress
     */
    protected boolean isRestoringLayout() {
        // The restore counts as still running while frames created by it have not opened yet.
        return fRestoringLayout || (fUnopenedFrameCount > 0);
    }

    protected int getMajorVersionBeingRestored(){
        return fMajorVersionBeingRestored;
    }

    protected int getMinorVersionBeingRestored(){
        return fMinorVersionBeingRestored;
    }

    boolean isUndockingGroup() {
        return fUndockingGroup;
    }
    
    boolean isClearingLayout() {
        return fIsClearingLayout;
    }

    public boolean isAttemptingClose() {
        return fIsAttemptingClose;
    }

    public boolean isClosing() {
        return fIsClosing;
    }
    
    /** 
     * Is the desktop being initialized.
     *
     * @return indication initialization is in process
     */
    boolean isInitializingMain() {
        return fInitializingMain;
    }

    void setUndockingGroups(boolean undockingGroups) {
        fUndockingGroups = undockingGroups;
    }

    /**
     * While several groups are being undocked, group selection is allowed only if the shared
     * container holds exactly one group.
     */
    boolean groupSelectionEnabled() {
        return !fUndockingGroups || fMainFrame == null ||
                fMainFrame.getSharedDocumentContainer() == null ||
                fMainFrame.getSharedDocumentContainer().getGroupCount() == 1;
    }

    /**
     * Pre-increments, so the first call returns 1.
     */
    int updateUntitledClientCount() {
        return ++fUntitledClientCount;
    }

    /**
     * Get the PrintStream for printing error messages. Can be overridden to
     * use a custom stream.
     *
     * @return the error stream
     */
    protected PrintStream getErrorReportingStream() {
        return System.out;
    }

    public String getString(String key) {
        return getResourceBundle().getString(key);
    }

    /**
     * Return the localized string for the specified key for the given desktop,
     * or from the default bundle if there is no desktop.
     */
    public static String getString(Desktop dt, String key) {
        // Without a desktop, the default bundle for the current locale is used, whatever any
        // desktop's localization setting is.
        if (dt != null) {
            return dt.getString(key);
        } else {
            return ResourceBundle.getBundle(RESOURCE_PATH).getString(key);
        }
    }

    /**
     * Return the localized string for the specified key for the desktop
     * to which the specified component belongs.
     */
    static String getString(Component component, String key) {
        Desktop dt = getDesktop(component);
        return getString(dt, key);
    }

    /**
     * Return the desktop of a component, or null when not called on the EDT.
     */
    static Desktop getDesktop(Component component) {
        // Off the EDT the component tree is not inspected and null is returned, so
        // getString(Component, String) then falls back to the default bundle.
        if (!SwingUtilities.isEventDispatchThread()) {
            return null;
        }

        Window frame = SwingUtilities.windowForComponent(component);
        Desktop dt = frame instanceof DTFrame ?
            ((DTFrame)frame).getDesktop() : null;
        return dt;
    }

    protected ResourceBundle getResourceBundle() {
        // When localization is off, an English-only bundle with no locale fallback is loaded once
        // through the Java 7 ResourceBundle.Control API. It is loaded by reflection and cached
        // statically for all desktops.
        if (!fLocalizeUIElements && sEnglishResources == null && PlatformInfo.getVersion() >= 7) {
            // Load the English bundle without locale fallback, using the Java 7 API via reflection
            try {
                Class bundleClass = Class.forName("java.util.ResourceBundle");
                Class controlClass = Class.forName("java.util.ResourceBundle$Control");
                Object control = controlClass.getMethod("getNoFallbackControl", List.class).invoke(null, Collections.singletonList("java.properties"));

                sEnglishResources = (ResourceBundle) bundleClass.getMethod("getBundle", String.class, Locale.class, controlClass).invoke(null, RESOURCE_PATH, Locale.ENGLISH, control);
            } catch (Exception e) {
            }
        }
        if (!fLocalizeUIElements && sEnglishResources != null) {
            return sEnglishResources;
        }
        return ResourceBundle.getBundle(RESOURCE_PATH);
    }

    public void setLocalizeUIElements(boolean localize) {
        fLocalizeUIElements = localize;
    }

    /**
     * The layout file of this desktop in the preferences directory.
     *
     * @param forWriting whether the file is returned even if it does not exist
     * @return the file, or <code>null</code> if it does not exist and is not for writing
     */
    protected File getInitFile(boolean forWriting) {
        // Add Desktop to fDTName if not already in it.
        String name;
        // The match is case-insensitive. "MATLAB" becomes MATLABDesktop.xml, and "MyDesktop" stays
        // MyDesktop.xml.
        if (fDTName.toLowerCase().lastIndexOf("desktop") == -1) {
            name = fDTName + "Desktop";
        } else {
            name = fDTName;
        }
        String nameString = System.getProperty("file.separator") + name + ".xml";
        File initFile = new File(FileUtils.getPreferencesDirectory() + nameString);
        // When not writing, a file that does not exist yields null, which callers treat as "no
        // saved layout".
        if (forWriting || initFile.exists()) {
            return initFile;
        } else {
            return null;
        }
    }

    /** Shows a splash screen during initialization. Default implementation does nothing.
     */
    protected void startSplash() {
    }
    
    /** Hides the splash screen. Default implementation does nothing.
     */
    protected void stopSplash() {
    }
    
    /**
     * Look up a client by component class name.
     * @param name
     * @return the client, or <code>null</code> if none is found
     */
    protected DTClient findClientOfClass(String name) {
        int numClients = fClients.size();
        for (int i = 0; i < numClients; i++) {
            DTClient candidate = fClients.get(i);
            if (name.equals(candidate.getComponentClassName())) {
                return candidate;
            }
        }
        return null;
    }

    protected DTClient findClientOfClass(String name, String groupName) {
        int numClients = fClients.size();
        for (int i = 0; i < numClients; i++) {
            DTClient candidate = fClients.get(i);
            // The group names must be equal, and two null names also count as equal.
            if (name.equals(candidate.getComponentClassName()) &&
                (groupName == candidate.getGroupName() ||
                (groupName != null && groupName.equals(candidate.getGroupName())))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Get a client by its component title
     */
    protected DTClient getDTClient(String title) {
        return getDTClient(title, ANY_GROUP);
    }

    /**
     * Get a client by its component title and group
     */
    protected DTClient getDTClient(String title, String group) {
        synchronized (fClients) {
            for (DTClient dtClient: fClients) {
                if (clientMatches(dtClient, title, group)) {
                    return dtClient;
                }
            }
            return null;
        }
    }

    /**
     * A former client has left its group, so it is matched by the group name it was added with:
     * ANY_GROUP matches any, null a client that named no group.
     */
    private DTClient getFormerClient(String title, String group) {
        synchronized (fFormerClients) {
            for (DTClient dtClient: fFormerClients) {
                String groupName = dtClient.getGroupName();
                if ((group == ANY_GROUP || (group == null ? groupName == null : group.equals(groupName)))
                        && clientMatches(dtClient, title, ANY_GROUP)) {
                    return dtClient;
                }
            }
            return null;
        }
    }

    /**
     * Get a singleton by its component title
     */
    protected DTClient getSingleton(String title) {
        return getSingleton(title, ANY_GROUP);
    }

    protected DTClient getSingleton(String title, String group) {
        for (DTClient dtClient: fSingletons) {
            if (clientMatches(dtClient, title, group)) {
                return dtClient;
            }
        }
        return null;
    }

    /**
     * Passing ANY_GROUP, compared by reference, skips the group filter. Otherwise the client's
     * group must be the group found under that name, and a client that names no group matches
     * only a null name.
     */
    private boolean clientMatches(DTClient dtClient, String title, String group) {
        if ((group == ANY_GROUP) || ((dtClient.getGroup() == getGroup(group)) && ((group == null) || (dtClient.getGroupName() != null)))) {
            String name = dtClient.getName();
            String clientTitle = dtClient.getTitle();
            String shortTitle = dtClient.getShortTitle();
            // A match on name, title or short title is enough. The short title is consulted only
            // when it is a different object from the title.
            return ((name != null) && (name == title || name.equals(title))) ||
                   (clientTitle != null && clientTitle.equals(title)) ||
                   (shortTitle != clientTitle && shortTitle.equals(title));
        } else {
            return false;
        }
    }
    /** 
     * Creates the component of a client that has none yet.
     */
    protected Component createClientComponent(DTClient dtClient) {
        return dtClient.createComponent();
    }

    /**
     * fClientBeingCreated is set only while createClientComponent runs. This lets the component's
     * constructor call setters such as setClientDocked on itself.
     */
    Component createClientComponentWrapper(DTClient dtClient) {
        fClientBeingCreated = dtClient;
        Component component = createClientComponent(dtClient);
        fClientBeingCreated = null;
        return component;
    }

    void registerClientComponent(DTClient dtClient) {
        registerClientComponent(dtClient, dtClient.getComponent());
    }
    /**
     * A null component is not registered. A DTClientBase component is also told which desktop it
     * belongs to.
     */
    protected void registerClientComponent(DTClient dtClient, Component component) {
        if (component != null) {
            fComponentToClientMap.put(component, dtClient);
            if (component instanceof DTClientBase) {
                ((DTClientBase) component).setParentDesktop(this);
            }
        }
    }

    /**
     * Matches a group's name or title. The first group in fGroups that matches wins.
     */
    protected DTGroup getGroup(final String group) {
        synchronized (fGroups) {
            for (DTGroup candidate: fGroups) {
                String name = candidate.getName();
                if ((name != null) && name.equals(group)) {
                    return candidate;
                }
                String title = candidate.getTitle();
                if ((title != null) && title.equals(group)) {
                    return candidate;
                }
            }
            return null;
        }
    }

    private DTGroup getFormerGroup(final String group) {
        synchronized (fFormerGroups) {
            if (group == null) {
                return null;
            }
            for (DTGroup formerGroup: fFormerGroups) {
                if (group.equals(formerGroup.getTitle()) || group.equals(formerGroup.getName())) {
                    return formerGroup;
                }
            }
            return null;
        }
    }

    /**
     * Creates the main frame, titled with the desktop name.
     */
    protected DTMultipleClientFrame createMainFrame() {
        return new DTMultipleClientFrame(this, fDTName, null, null, true);
    }
    
    protected DTMultipleClientFrame createUndockedFrame(DTGroup group) {
        return new DTMultipleClientFrame(this, group.getTitle(), group.getIcon(), group, false);
    }
    
    /**
     * A DTClientBase component supplies its own frame. Any other component gets a plain
     * DTSingleClientFrame.
     */
    protected DTSingleClientFrame createUndockedFrame(DTClient client) {
        Component component = client.getComponent();
        if (component instanceof DTClientBase) {
            return ((DTClientBase) component).createFrame(this, client.getTitle());
        } else {
            return new DTSingleClientFrame(this, client.getTitle());
        }
    }
    
    protected DTMenuBar createMenuBar(final DTFrame frame, final DTClient client, final DTGroup group) {
        return new DTMenuBar(this, frame, client, group);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    protected DTToolBar createToolBar(DTFrame frame) {
        return new DTToolBar(this, frame);
    }

    /**
     * Returns a Desktop-specific global toolbar supplier.
     */
    protected DTMainToolBarSupplier createMainToolBarSupplier() {
        return null;
    }
    
    public void showToolBarCustomizationPanel(final String key) {
        // A call from another thread re-posts itself to the EDT and returns at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    showToolBarCustomizationPanel(key);
                }
            });
            return;
        }
        DTToolBarCustomizationPanel panel = new DTToolBarCustomizationPanel(fToolBarRegistry, this);
        panel.selectToolBar(key);
        int result = MJOptionPane.showOptionDialog(fMainFrame, panel, "Customize Toolbar",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
        if (result == JOptionPane.OK_OPTION) {
            panel.applyModifications();
        } else {
            panel.discardModifications();
        }
    }

    public DTGroup addGroup(final String group) {
        // Null and empty group names are rejected.
        if (group == null || group.length() == 0) {
            throw new IllegalArgumentException("Empty group titles are not permitted");
        }
        // The lookup and the creation share the fGroups lock, so concurrent calls cannot create
        // two groups with the same name.
        synchronized (fGroups) {
            DTGroup result = getGroup(group);
            if (result == null) {
                result = new DTGroup(this, group, fMainFrame);
                addGroup(result);
            }
            return result;
        }
    }

    /**
     * A former guest group with the same name passes its state to the new group, so the guests
     * that belonged to it can reopen.
     */
    protected void addGroup(DTGroup restoredGroup) {
        DTGroup oldGroup = getFormerGroup(restoredGroup.getName());
        if (oldGroup != null) {
            // If this group was removed before, but is being reused, then
            // transfer the properties of the former group so that its
            // former guest clients will be reopened.
            restoredGroup.updateFrom(oldGroup);
            synchronized (fFormerGroups) {
                fFormerGroups.remove(oldGroup);
            }
        }
        fGroups.add(restoredGroup);
        fDeferredFacade.addGroupAndNotify(restoredGroup);
    }

    @DeferredFacadeMethod
    protected void addGroupAndNotify(DTGroup newGroup) {
        fNotifyingGroups.add(newGroup);
        fLayoutSaveManager.addGroup(newGroup);
    }

    /**
     * Runs on the EDT. fClients may already hold the client from the public addClient, hence the
     * contains check.
     */
    @DeferredFacadeMethod
    protected void addClient(DTClient dtClient, boolean showing, DTLocation location, boolean select) {
        if (!fClients.contains(dtClient)) {
            fClients.add(dtClient);
            registerClientComponent(dtClient);
        }
        fSelectionManager.add(dtClient);
        fLayoutSaveManager.addClient(dtClient);

        String group = dtClient.getGroupName();
        // A client joins the group it names; a missing group is created first, from the client's
        // property provider when it has one. An ungrouped document has no group.
        if (group != null) {
            DTGroup existing = getGroup(group);
            if (existing == null) {
                if (dtClient.getGroupPropertyProvider() != null) {
                    addGroup(dtClient.getGroupPropertyProvider());
                } else {
                    addGroup(group);
                }
                existing = getGroup(group);
            }
            existing.add(dtClient);
        }
        
        // fSingletons keeps ungrouped singletons ahead of grouped ones. For example, with [A, B,
        // g1, g2], where g1 and g2 are grouped, a new ungrouped C is inserted at index 2.
        if (dtClient.isSingleton()) {
            if (dtClient.getGroup() != null) {
                // Grouped singletons go at the end
                dtClient.setSingletonIndex(fSingletons.size());
                fSingletons.add(dtClient);
            } else {
                // Insert before the trailing grouped singletons
                int insertion = fSingletons.size();
                while (insertion > 0) {
                    DTClient previous = fSingletons.get(insertion - 1);
                    if (previous.getGroup() == null) {
                        break;
                    }
                    --insertion;
                }
                dtClient.setSingletonIndex(insertion);
                fSingletons.add(insertion, dtClient);
                for (int i = insertion + 1; i < fSingletons.size(); ++i) {
                    fSingletons.get(i).setSingletonIndex(i);
                }
            }
        }

        synchronized (fPendingClientListeners) {
            for (Iterator<ClientListenerData> i = fPendingClientListeners.iterator(); i.hasNext();) {
                ClientListenerData data = i.next();
                // Listeners registered for all clients, and those registered for a group title,
                // stay pending so that later clients receive them too. Listeners aimed at one
                // title or one component are removed once delivered.
                if (data.fTargetComponent == null && data.fTargetTitle == null) {
                    // Listeners for all clients stay pending for later clients
                    dtClient.addClientListener(data.fListener);
                } else if ((data.fTargetTitle != null) && data.fTargetTitle.equals(group)) {
                    dtClient.addClientListener(data.fListener);
                } else {
                    if (((data.fTargetTitle != null) && data.fTargetTitle.equals(dtClient.getTitle())) ||
                        ((data.fTargetComponent != null) && (data.fTargetComponent == dtClient.getComponent()))) {
                        i.remove();
                        dtClient.addClientListener(data.fListener);
                    }
                }
            }
        }
        // A client added without being shown keeps the location as its last location, to be used
        // when it is first shown.
        if (showing) {
            setClientShowing(dtClient, true, location, select);
        } else if (location != null) {
            // for components instantiated later.
            dtClient.setLastLocation(location);
        }
    }

    /**
     * Runs on the EDT. The client is hidden before it leaves fClients, and it is flushed at the
     * end, so later facade calls on it are dropped.
     */
    @DeferredFacadeMethod
    protected void removeClient(DTClient dtClient) {
        fSelectionManager.remove(dtClient);
        fLayoutSaveManager.removeClient(dtClient);
        if (dtClient.getLocation() != null) {
            setClientShowing(dtClient, false, null, false);
        }
        fClients.remove(dtClient);
        Component component = dtClient.getComponent();
        if (component != null) {
            fComponentToClientMap.remove(dtClient.getComponent());
            if (component instanceof DTClientBase) {
                ((DTClientBase) component).setParentDesktop(null);
            }
        }
        if (dtClient.isSingleton()) {
            // The singletons after the removed one are renumbered so their indexes match their
            // positions again.
            int index = fSingletons.indexOf(dtClient);
            fSingletons.remove(dtClient);
            // Renumber the remaining singletons.
            for (; index < fSingletons.size(); ++index) {
                fSingletons.get(index).setSingletonIndex(index);
            }
            // Remember guests so they can be reopened.
            if (dtClient.isGuest()) {
                synchronized (fFormerClients) {
                    fFormerClients.add(dtClient);
                }
            }
        }
        DTGroup group = dtClient.getGroup();
        if (group != null) {
            group.remove(dtClient);
        }
        dtClient.flush();
    }

    protected void showClient(DTClient dtClient, DTLocation location, boolean select) {
        fDeferredFacade.setClientShowing(dtClient, true, location, select);
    }

    protected void showClient(DTClient dtClient, DTLocation location, boolean select, boolean hidden) {
        fDeferredFacade.setClientShowing(dtClient, true, location, select, hidden);
    }
    
    protected void hideClient(DTClient dtClient) {
        fDeferredFacade.setClientShowing(dtClient, false, null, false);
    }

    @DeferredFacadeMethod
    protected void setClientShowing(final DTClient dtClient, boolean showing, DTLocation location, boolean select) {
        setClientShowing(dtClient, showing, location, select, false);
    }

    /**
     * Runs on the EDT through the facade. When showing, it creates the component lazily, then
     * either selects a client that is already placed or finds or creates a frame for it. When
     * hiding, it removes the client from its frame or disposes its on-top window.
     */
    @DeferredFacadeMethod
    protected void setClientShowing(final DTClient dtClient, boolean showing, DTLocation location, boolean select, boolean hidden) {
        if (showing) {
            // A desktop that must have a main frame shows nothing until one exists.
            if (!hasMainFrame() && mustHaveMainFrame()) {
                return;
            }
            if (dtClient.getComponent() == null) {
                Component component = createClientComponentWrapper(dtClient);
                // A client whose component cannot be created is removed from the desktop
                // altogether.
                if (component == null) {
                    removeClient(dtClient);
                } else if (dtClient.getComponent() != component) {
                    dtClient.setComponent(component);
                    registerClientComponent(dtClient);
                    if (dtClient.getGroup() != null && dtClient.getGroupPropertyProvider() != null) {
                        dtClient.getGroup().setPropertyProvider(dtClient.getGroupPropertyProvider());
                    }
                    // Add the pending listeners for this client now that it has a component
                    synchronized (fPendingClientListeners) {
                        for (Iterator<ClientListenerData> i = fPendingClientListeners.iterator(); i.hasNext();) {
                            ClientListenerData data = i.next();
                            // Listeners aimed at a title or component can match only now that the
                            // component exists. Once delivered they leave the pending list.
                            if ((data.fTargetTitle != null) && data.fTargetTitle.equals(dtClient.getTitle()) ||
                                ((data.fTargetComponent != null) && (data.fTargetComponent == dtClient.getComponent()))) {
                                i.remove();
                                dtClient.addClientListener(data.fListener);
                            }
                        }    
                    }
                }
            }
            if (dtClient.getComponent() == null) {
                // No component could be created.
            } else if ((dtClient.getLocation() != null) && !dtClient.isHidden()) {
                // A client that is already placed and not hidden is only selected. Its location is
                // not changed.
                if (select) {
                    dtClient.setSelected(true, false);
                    if (!fRestoringLayout) {
                        if (dtClient.getLocation().isMinimized()) {
                            dtClient.requestFocusLater();
                        } else {
                            dtClient.requestFocus();
                        }
                    }
                }
            } else {
                // the location requires a frame to be created or reused
                if (!dtClient.isDockable() &&
                    ((location == null) || location.isDocked())) {
                    // A client that cannot dock is always shown undocked, whatever docked location
                    // was requested. With no location, its last undocked location is reused.
                    location = ((location == null) && (dtClient.getLastUndockedLocation() != null))
                            ? dtClient.getLastUndockedLocation() : new DTFloatingLocation(true);
                }
                DTFrame frame = null;    // The frame used per this code (main or undocked)
                Window floating = null;
                DTGroup group = dtClient.getGroup();
                if (group != null) {
                    // With no explicit location, the last location is reused. A maximized docked
                    // location is replaced by the last nested one.
                    if (location == null) {
                        location = dtClient.getLastLocation();
                        if ((location != null) && location.isDocked() && location.isMaximized()) {
                            location = dtClient.getLastNestedLocation();
                        }
                    }
                    // An explicit location decides whether to dock. Without one, shouldDock
                    // decides.
                    boolean docked = location != null ? location.isDocked() : shouldDock(dtClient);
                    if (docked) {
                        frame = group.getContainingFrame();
                        // A group with no frame gets its own frame. If creating that frame already
                        // placed this client, there is nothing left to do.
                        if (frame == null) {
                            frame = createUndockedFrame(group);
                            group.setContainingFrame(frame);
                            if (dtClient.getLocation() != null) {
                                return;
                            }
                        }
                    } else {
                        // An undocked document with no location takes the location of an undocked
                        // sibling, preferring the selected one, or else the group's last document
                        // location if that was undocked.
                        if (location == null) {
                            List<DTClient> undockedDocuments = group.getUndockedDocuments();
                            if (undockedDocuments.size() > 0) {
                                // Use the location of an undocked document in the group, preferring the selected one.
                                for (DTClient sibling: undockedDocuments) {
                                    location = sibling.getLocation();
                                    if (sibling.isSelected()) {
                                        break;
                                    }
                                }
                            } else {
                                location = group.getLastDocumentLocation();
                                if ((location != null) && location.isDocked()) {
                                    location = null;
                                }
                            }
                            // The borrowed location is cloned before it is changed, and any
                            // minimized flag is cleared so the new document opens normally.
                            if (location != null) {
                                location = DTLocation.clone(location);
                                if (location.isMinimized()) {
                                    ((DTFloatingLocation)location).setMinimized(false);
                                }
                            }
                            // When the group already has documents, a floating location is given
                            // Integer.MIN_VALUE frame coordinates instead of the borrowed ones.
                            if ((group.getDocumentCount() > 0) &&
                                (location instanceof DTFloatingLocation)) {
                                location.setFrameLocation(Integer.MIN_VALUE, Integer.MIN_VALUE);
                            }
                        }
                        // A grouped singleton is undocked only after its group is showing. Showing
                        // the group may itself place the client, in which case this call ends.
                        if (dtClient.isSingleton()) {
                            if (group.getLocation() == null) {
                                setGroupShowing(group, true, null, false);
                            }
                            if (dtClient.getLocation() != null) {
                                return;
                            }
                        }
                        if (dtClient.isSingleton() && dtClient.onTopWhenUndocked()) {
                            floating = new DTOnTopWindow(this, group.getContainingFrame(), dtClient, location);
                        } else {
                            frame = createUndockedFrame(dtClient);
                        }
                    }
                } else {
                    if (location == null) {
                        location = dtClient.getLastLocation();
                        if ((location != null) && location.isDocked() && location.isMaximized()) {
                            location = dtClient.getLastNestedLocation();
                        }
                    }
                    // Only the client's own last undocked location is un-minimized, and never
                    // while a layout is being restored.
                    if (location != null && location == dtClient.getLastUndockedLocation()) {
                        if (location.isMinimized() && !fRestoringLayout) {
                            ((DTFloatingLocation)location).setMinimized(false);
                        }
                    }
                    // An ungrouped client goes to the main frame when docked or unplaced, to an
                    // on-top window if it asks for one, and otherwise to its own frame.
                    if (fMainFrame != null && (location == null || location.isDocked())) {
                        frame = fMainFrame;
                    } else if (dtClient.isSingleton() && dtClient.onTopWhenUndocked()) {
                        floating = new DTOnTopWindow(this, fMainFrame, dtClient, location);
                    } else {
                        frame = createUndockedFrame(dtClient);
                    }
                }
                // An on-top window is shown directly and does not go through the frame code below.
                if (floating != null) {
                    if (select) {
                        dtClient.setSelected(true, !fRestoringLayout);
                        if (!fRestoringLayout) {
                            dtClient.requestFocus();
                        }
                    }
                    floating.setVisible(true);
                    return;
                }
                
                if (frame == null) {
                    return;
                }
                // A new, unselected undocked frame opens without taking focus. Once it opens, the
                // previously active frame is raised and the new frame becomes focusable again.
                if (!fRestoringLayout && frame != fMainFrame && !frame.isVisible() && !select && !dtClient.isSelected() &&
                    (dtClient.getLastLocation() == null || !dtClient.getLastLocation().isDocked())) {
                    // Open the new frame without taking the focus from the active frame
                    frame.setFocusableWindowState(false);
                    DTFrame toReactivate = null;
                    // Picks the first frame that is active at this moment, if there is one.
                    for (int i = 0, numFrames = fFrames.size(); i < numFrames && toReactivate == null; i++) {
                        toReactivate = fFrames.get(i);
                        if (!toReactivate.isActive()) {
                            toReactivate = null;
                        }
                    }
                    final DTFrame frameToReactivate = toReactivate;
                    frame.addWindowListener(new WindowAdapter() {
                        public void windowOpened(WindowEvent e) {
                            if (frameToReactivate != null) {
                                frameToReactivate.toFront();
                            }
                            e.getWindow().setFocusableWindowState(true);
                            e.getWindow().removeWindowListener(this);
                        }
                    });
                }
                if (hidden) {
                    frame.addClientHidden(dtClient, location);
                } else {
                    frame.addClient(dtClient, location);
                }
                // Focus is requested only outside a layout restore, so restoring a layout never
                // moves focus.
                if (select && !hidden) {
                    boolean topTabbed = group != null && isGroupMinimized(group) &&
                                        dtClient.getLocation() != null && dtClient.getLocation().isDocked();
                    dtClient.setSelected(true, !fRestoringLayout && (topTabbed ||
                        (SwingUtilities.getAncestorOfClass(DTTabbedPane.class, dtClient.getComponent()) != null)));
                    if (!fRestoringLayout) {
                        dtClient.requestFocus();
                    }
                }
                // Frames stay hidden during a restore and while their group is opening. Those
                // cases are shown later in one batch.
                if (!hidden && !fRestoringLayout && !frame.isVisible() &&
                    (group == null || frame != group.getContainingFrame() || !group.isOpening())) {
                    frame.setVisible(true);
                    // If the frame still refuses to become visible, a document is marked invisible
                    // in the window registry.
                    if (!frame.isVisible()) {
                        // the frame could not be shown
                        if (!dtClient.isSingleton()) {
                            getWindowRegistry().setVisible(dtClient, false);
                        }
                    }
                }
            }
        } else {
            // hide the client
            if (dtClient.getLocation() != null) {
                // An undocked client can live in an on-top window, which is disposed. Any other
                // client is removed from its frame.
                Window onTop = null;
                if (!dtClient.getLocation().isDocked()) {
                    onTop = SwingUtilities.windowForComponent(dtClient.getInternalFrame());
                }
                if (onTop instanceof DTOnTopWindow) {
                    onTop.dispose();
                } else {
                    DTFrame frame = dtClient.getLocation().getFrame();
                    if (frame != null) {
                        frame.removeClient(dtClient);
                    }
                }
            }
        }
    }

    /**
     * Decides whether a client without a location should be docked.
     *
     * @param dtClient
     * @return whether to dock the client
     */
    protected boolean shouldDock(DTClient dtClient) {
        // The last location decides. A grouped document without one follows the most recently
        // selected document of its group. Otherwise the containment policy and the group's
        // documents decide. Everything else docks.
        if (dtClient.getLastLocation() != null) {
            return dtClient.getLastLocation().isDocked();
        } else {
            DTGroup group = dtClient.getGroup();
            if (group != null) {
                if (!dtClient.isSingleton()) {
                    DTClient recent = fSelectionManager.getMostRecentlySelected();
                    if (recent != null && recent.getGroup() == group && recent.getLocation() != null) {
                        return recent.getLocation().isDocked();
                    } else {
                        // A lone document docks unless the group's last document location was
                        // undocked.
                        return (getDocumentContainment() == PER_GROUP && group.getLocation() != null) ||
                           ((getDocumentContainment() == PER_FRAME) && group.hasDockedDocuments()) ||
                           (group.getDocumentCount() == 1 && (group.getLastDocumentLocation() == null ||
                                                               group.getLastDocumentLocation().isDocked()));
                    }
                }
            }
            return true;
        }
    }

    /**
     * {@link #showClient showClient} alternative which avoids activating an inactive containing frame.
     *
     * @param dtClient
     */
    protected void showClientWithoutActivatingFrame(DTClient dtClient) {
        if (!dtClient.isShowing()) {
            setClientShowing(dtClient, true, null, false);
        }
        DTFrame frame = dtClient.getLocation().getFrame();
        if (frame instanceof DTMultipleClientFrame && !frame.isActive()) {
            dtClient.prepareToShow();
            // Will not activate the frame
            ((DTMultipleClientFrame)frame).mergeClient(dtClient);
        } else {
            dtClient.setSelected(true, false);
            dtClient.requestFocus();
        }
    }

    /**
     * Runs on the EDT. A client that is not shown only records the location. Moving between
     * undocked locations only sets the frame bounds. Crossing between docked and undocked hides
     * the client and shows it again.
     */
    @DeferredFacadeMethod
    void setClientLocation(DTClient dtClient, DTLocation newLocation) {
        DTLocation prevLocation = dtClient.getLocation();
        if (newLocation == null) {
            return;
        }
        if (prevLocation == null) {
            dtClient.setLastLocation(newLocation);
        } else if (prevLocation.isDocked() || newLocation.isDocked()) {
            // if either the previous or new locations are docked
            if (prevLocation.isDocked() && newLocation.isDocked() &&
                prevLocation instanceof DTFloatingLocation &&
                newLocation instanceof DTFloatingLocation) {
                // moving within a floating pane
                DTFloatingPane pane = (DTFloatingPane) SwingUtilities.getAncestorOfClass(DTFloatingPane.class, dtClient.getInternalFrame());
                if (pane != null) {
                    if (newLocation.isMinimized() || newLocation.isMaximized()) {
                        DTFloatingLocation floatLoc = (DTFloatingLocation) newLocation;
                        // A minimize or maximize request that carries no position or size keeps
                        // the previous floating bounds and changes only the flags.
                        if (!floatLoc.isLocationInitialized() && !floatLoc.hasNormalizedLocation() && !floatLoc.isSizeInitialized() && !floatLoc.hasNormalizedSize()) {
                            DTFloatingLocation formerLoc = (DTFloatingLocation) DTLocation.clone(prevLocation);
                            formerLoc.setMinimized(newLocation.isMinimized());
                            formerLoc.setMaximized(newLocation.isMaximized());
                            newLocation = formerLoc;
                        }
                    }
                    pane.setLocation(dtClient, newLocation);
                    pane.revalidate();
                    pane.repaint();
                }
            } else {
                if (prevLocation.isDocked() && !newLocation.isDocked()) {
                    // 6: undocked event
                    dtClient.fireClientEvent(new DTClientEvent(dtClient.getComponent(), 6));
                    // The client can be closed as the result of the client events.
                    if (!fClients.contains(dtClient)) {
                        return;
                    }
                    // After the undock event, a listener may already have undocked the client. In
                    // that case only the new bounds are applied, and only if they differ.
                    prevLocation = dtClient.getLocation();
                    if (prevLocation != null && !prevLocation.isDocked()) {
                        Rectangle firstBounds = prevLocation.getFrameBounds();
                        Rectangle secondBounds = newLocation.getFrameBounds();
                        if (firstBounds.x != secondBounds.x ||
                            firstBounds.y != secondBounds.y ||
                            firstBounds.width != secondBounds.width ||
                            firstBounds.height != secondBounds.height) {
                            // Already undocked by a client listener; just apply the bounds
                            prevLocation.getFrame().setBounds(secondBounds);
                        }
                        return;
                    }
                }
                // changing between docked and undocked: remove first, then show at the new location
                setClientShowing(dtClient, false, null, false);
                setClientShowing(dtClient, true, newLocation, false);
            }
        } else {
            prevLocation.getFrame().setBounds(newLocation.getFrameBounds());
        }
    }

    /**
     * Runs on the EDT. A group is docked into the main frame when a docked location is requested,
     * or when no location is given and the group belongs to the main frame. Otherwise it gets its
     * own frame.
     */
    @DeferredFacadeMethod
    void setGroupShowing(final DTGroup group, boolean showing, DTLocation location, boolean select) {
        if (showing) {
            if (!hasMainFrame() && mustHaveMainFrame()) {
                return;
            }
            if (group.getLocation() != null) {
                if (select) {
                    group.setSelected(true);
                }
            } else if ((location != null && location.isDocked()) || (location == null && fMainFrame != null && group.getContainingFrame() == fMainFrame)) {
                // Without an explicit location, the group's last docked location is used. A
                // maximized one is replaced by the last nested location.
                DTLocation groupLocation = location;
                if (groupLocation == null) {
                    groupLocation = group.getLastDockedLocation();
                    if (groupLocation != null && groupLocation.isMaximized()) {
                        groupLocation = group.getLastNestedLocation();
                    }
                }
                fMainFrame.addGroup(group, groupLocation);
                if (select) {
                    group.setSelected(true);
                }
            } else {
                // show the group in its own frame
                DTFrame frame = createUndockedFrame(group);
                group.setContainingFrame(frame);
                if (location != null) {
                    frame.setBounds(location.getFrameBounds());
                }
                frame.setVisible(true);
            }
        } else {
            // Hiding disposes the group's own frame. In the main frame, only the group's document
            // container is removed. In both cases the location is cleared.
            DTMultipleClientFrame frame = (DTMultipleClientFrame) group.getContainingFrame();
            if (frame != null) {
                if (frame != fMainFrame) {
                    frame.dispose();
                    group.setContainingFrame(null);
                } else if (group.hasDocumentContainer()) {
                    frame.removeGroup(group);
                }
                group.setLocation(null);
            }
        }
    }

    /**
     * Acts only when the close went through. A vetoed close leaves the group showing and in place.
     */
    class GroupCloseDoneListener implements DTCloseTransaction.DoneListener {
        private DTGroup fGroup;
        private boolean fRemove;
        
        GroupCloseDoneListener(DTGroup group) {
            fGroup = group;
        }
        
        GroupCloseDoneListener(DTGroup group, boolean remove) {
            fGroup = group;
            fRemove = remove;
        }
        
        public void closeTransactionDone(boolean closed) {
            if (closed) {
                setGroupShowing(fGroup, false, null, false);
                fGroup.setClosed();
                if (fRemove) {
                    removeGroup(fGroup);
                }
            }
        }
    }

    /**
     * Runs on the EDT and does nothing without a main frame. The source frame is the one the group
     * is in, or the frame it is assigned to when it is not showing.
     */
    @DeferredFacadeMethod
    void setGroupDocked(DTGroup group, boolean docked) {
        if (fMainFrame == null) {
            return;
        }
        DTLocation location = group.getLocation();
        DTMultipleClientFrame fromFrame = (DTMultipleClientFrame) (location == null ? group.getContainingFrame() : location.getFrame());
        // check whether the transfer makes sense.
        if (docked) {
            // A group that is not showing, or is already in the requested state, is only assigned
            // a containing frame. No event is fired.
            if (location == null || location.isDocked()) {
                group.setContainingFrame(fMainFrame);
                return;
            }
        } else {
            if (location == null) {
                group.setContainingFrame(null);
                return;
            } else if (!location.isDocked()) {
                return;
            }
        }

        if (!docked) {
            // fUndockingGroup stays true until the new frame has been shown at the end of the
            // undock.
            fUndockingGroup = true;
        }
        // 4: docking event, 6: undocking event, with the group's provider as source
        group.fireGroupEvent(group.createGroupEvent(docked ? 4 : 6));

        // deselect the selected client of the group while it moves
        DTClient selected = fSelectionManager.getSelectedClient();
        // The selected client is deselected during the move only if it belongs to this group and
        // sits in the source frame. It is selected again afterwards.
        if (selected == null || selected.getGroup() != group ||
            (selected.getLocation().getFrame() != fromFrame)) {
            selected = null;
        } else {
            selected.saveFocus();
            selected.setSelected(false);
        }

        // hide the group's on-top singletons during the switch
        List<DTClient> singletons = group.getSingletons();
        // On-top singletons of the group are hidden during the move and shown again afterwards,
        // shifted by the same amount as the document container.
        List<DTClient> floatingClients = singletons.size() > 0 ? new ArrayList<DTClient>() : null;
        for (DTClient client: singletons) {
            if (client.getLocation() != null && !client.getLocation().isDocked()) {
                Window top = SwingUtilities.windowForComponent(client.getInternalFrame());
                if (top instanceof DTOnTopWindow) {
                    floatingClients.add(client);
                    setClientShowing(client, false, null, false);
                }
            }
        }
        // The container's screen position is taken before the move, so it can be compared with the
        // position afterwards.
        Point oldLocation = new Point();
        SwingUtilities.convertPointToScreen(oldLocation, getDocumentContainer(group));
        // Under PER_GROUP and NONE the group moves, with its own container. Under PER_FRAME its
        // documents have to move between the shared container and the group's container.
        if (getDocumentContainment() != PER_FRAME) {
            // Each group has its own document container, which moves with the group.
            fromFrame.removeGroup(group);
            DTMultipleClientFrame toFrame = docked ? fMainFrame : createUndockedFrame(group);
            group.setContainingFrame(toFrame);
            if (docked) {
                DTLocation loc = group.getLastDockedLocation();
                if (loc != null && loc.isMaximized()) {
                    loc = group.getLastNestedLocation();
                }
                toFrame.addGroup(group, loc);
            }
        } else {
            int mainArrangement = -1;    // -1: no arrangement to apply
            int mainPosition = -2;       // -2: no bar position to apply
            Object mainContainerState = null;
            DTDocumentContainer mainContainer = fMainFrame.getSharedDocumentContainer(); // Can be null
            if (docked) {
                // an empty shared container takes the state of the group
                if (mainContainer == null || mainContainer.isEmpty()) {
                    mainContainerState = group.hasDocumentContainer() ? group.getDocumentContainer().getState()
                                                                            : group.savedDocumentState();
                }
            } else {
                if (mainContainer != null) {
                    // If this group owns every shared document, the shared state is saved into the
                    // group. Otherwise, a group with no state of its own inherits the bar position
                    // and a FLOATING or MAXIMIZED arrangement.
                    if (!fUndockingGroups && group.getDockedDocuments().size() == mainContainer.getDocumentCount()) {
                        // all the shared documents belong to this group: keep the shared state for the group
                        group.saveDocumentState(mainContainer.getState());
                        group.disposeDocumentContainer();
                    } else if (!group.hasDocumentContainer() && group.savedDocumentState() == null) {
                        // no group state saved: apply the shared container's settings
                        mainPosition = mainContainer.getBarPosition();
                        if (mainContainer.getArrangement() == FLOATING) {
                            mainArrangement = FLOATING;
                        } else {
                            mainArrangement = MAXIMIZED;
                        }
                    }
                }
            }
            // undock and redock each document
            DTClient[] dockedDocuments = new DTClient[group.getDockedDocuments().size()]; // avoid concurrent modification
            group.getDockedDocuments().toArray(dockedDocuments);
            // The documents are hidden before the group changes frames, then reshown at their last
            // docked locations.
            for (DTClient client: dockedDocuments) {
                setClientShowing(client, false, null, false);
            }
            DTMultipleClientFrame frame = docked ? fMainFrame : createUndockedFrame(group);
            group.setContainingFrame(frame);
            if (docked) {
                // When docking, the group is removed from its old frame before the shared
                // container is created or restored.
                fromFrame.removeGroup(group);
                if (mainContainerState != null) {
                    fMainFrame.createSharedDocuments(mainContainerState);
                } else {
                    mainContainer = fMainFrame.createSharedDocuments().getDocumentContainer();
                    if (mainPosition != -2) {
                        mainContainer.setBarPosition(mainPosition);
                    }
                }
                if (!fMainFrame.contains(fMainFrame.getSharedDocuments())) {
                    fMainFrame.addDocuments(fMainFrame.getSharedDocuments(), null);
                }
            } else {
                if (mainArrangement != -1) {
                    group.getDocumentContainer().setArrangement(mainArrangement, null);
                }
                if (mainPosition != -2) {
                    group.getDocumentContainer().setBarPosition(mainPosition);
                }
            }
            for (DTClient client: dockedDocuments) {
                setClientShowing(client, true, client.getLastDockedLocation(), false);
            }
            // Bring the most recently selected document to the front and select it.
            DTClient top = null;
            // The document with the highest selection order ends up in front and selected.
            int order = -1;
            for (DTClient client: dockedDocuments) {
                if (!client.isSingleton() && client.getSelectionOrder() > order) {
                    top = client;
                    order = client.getSelectionOrder();
                }
            }
            if (top != null) {
                toFront(top, DTContainer.Scope.FRAME);
                top.setSelected(true);
            }
            // Under PER_FRAME, a tiled shared container left empty by the undock is reset to
            // MAXIMIZED.
            if (!docked && getDocumentContainment() == PER_FRAME && mainContainer != null &&
                mainContainer.getDocumentCount() == 0 && mainContainer.getArrangement() == TILED) {
                mainContainer.setArrangement(MAXIMIZED, null);
            }
        }
        if (selected != null) {
            selected.setSelected(true);
        }
        group.setSelected(true);
        
        // After docking, the group's old undocked frame is no longer used and is disposed.
        if (docked) {
            fromFrame.dispose();
        } else {
            group.getContainingFrame().setVisible(true);
            fUndockingGroup = false;
        }

        // reshow the on-top singletons, moved by the same offset as the document container
        Point newLocation = new Point();
        SwingUtilities.convertPointToScreen(newLocation, getDocumentContainer(group));
        // For example, if the container moved from (100, 200) to (400, 250), the offset is (300,
        // 50), and a singleton at (500, 300) is reshown at (800, 350).
        int xDelta = newLocation.x - oldLocation.x;
        int yDelta = newLocation.y - oldLocation.y;
        if (floatingClients != null && floatingClients.size() > 0) {
            for (DTClient client: floatingClients) {
                DTFloatingLocation oldLoc = client.getLastUndockedLocation();
                setClientShowing(
                    client, 
                    true, 
                    oldLoc == null ? null : DTLocation.createExternal(oldLoc.getFrameX() + xDelta,
                                                                       oldLoc.getFrameY() + yDelta,
                                                                       oldLoc.getFrameWidth(),
                                                                       oldLoc.getFrameHeight()),
                    false);
            }
        }
    }

    protected boolean isGroupDocked(DTGroup dtGroup) {
        DTLocation location = dtGroup.getLocation();
        if (location != null) {
            return location.isDocked();
        } else {
            return dtGroup.getContainingFrame() == fMainFrame;
        }
    }

    protected int getDocumentArrangement(DTGroup group) {
        DTDocumentContainer container = getDocumentContainer(group);
        if (container == null) {
            return MAXIMIZED;
        } else {
            return container.getArrangement();
        }
    }

    protected Dimension getDocumentTiledDimension(DTGroup group) {
        DTDocumentContainer container = getDocumentContainer(group);
        if (container == null || container.getArrangement() == MAXIMIZED) {
            return new Dimension(1, 1);
        } else {
            return container.getTiledDimension();
        }
    }

    /**
     * The minimizing or restoring flag is raised for the whole change and lowered at the end.
     * There are three cases: an occupant that is not shown has only its last location adjusted; an
     * undocked one has its frame iconified or restored; a docked one moves to a border location.
     */
    void setOccupantMinimized(DTOccupant occupant, boolean minimized, int requestedEdge) {
        if (!isDockedMinMaxSupported()) {
            throw new UnsupportedOperationException("Docked Minimize is not supported on this platform");
        }
        if (minimized) {
            occupant.setMinimizing(true);
        } else {
            occupant.setRestoring(true);
        }
        DTLocation prevLocation = occupant.getLocation();
        if (prevLocation == null) {
            DTLocation lastLocation = occupant.getLastLocation();
            if (minimized) {
                int edge = requestedEdge;
                if (edge == Desktop.NEAREST_EDGE) {
                    // derive the edge from the last minimized or nested location
                    DTNestedLocation nestedLocation = occupant.getLastNestedLocation();
                    if (lastLocation != null && lastLocation.isMinimized()) {
                        edge = lastLocation.getEdge();
                    } else if (nestedLocation != null) {
                        edge = nestedLocation.getDirection(0);
                    }
                    // edge 2 or still unknown falls back to WEST
                    if (edge == 2 || edge == Desktop.NEAREST_EDGE) {
                        edge = SwingConstants.WEST;
                    }
                }
                // Minimizing an occupant that is not shown records a border location on the chosen
                // edge, or sets the minimized flag on its floating location. It is not shown.
                if (lastLocation == null) {
                    occupant.setLastLocation(new DTBorderLocation(edge));
                } else if (!lastLocation.isDocked()) {
                    ((DTFloatingLocation)lastLocation).setMinimized(true);
                } else if (!lastLocation.isMinimized() || lastLocation.getEdge() != edge) {
                    occupant.setLastLocation(new DTBorderLocation(edge));
                }
            } else if (lastLocation != null) {
                // Restoring an occupant that is not shown clears a floating minimized flag, or
                // replaces a minimized docked last location with the last nested one.
                if (!lastLocation.isDocked()) {
                    ((DTFloatingLocation)lastLocation).setMinimized(false);
                } else if (lastLocation.isMinimized()) {
                    occupant.setLastLocation(occupant.getLastNestedLocation());
                }
            } 
        } else if (!prevLocation.isDocked()) {
            DTFrame frame = prevLocation.getFrame();
            if (frame != null) {
                int state = frame.getExtendedState();
                boolean curState = ((state & Frame.ICONIFIED) != 0);
                if (minimized && !curState) {
                    frame.setExtendedState(state | Frame.ICONIFIED);
                } else if (!minimized && curState) {
                    frame.setExtendedState(state & ~Frame.ICONIFIED);
                }
            }
        } else {
            DTLocation newLocation = null;
            if (minimized) {
                int edge = requestedEdge;
                if (edge == Desktop.NEAREST_EDGE) {
                    if (prevLocation.isMinimized()) {
                        edge = prevLocation.getEdge();
                    } else if (prevLocation instanceof DTNestedLocation) {
                        edge = ((DTNestedLocation)prevLocation).getDirection(0);
                    }
                    // edge 2 or still unknown falls back to WEST
                    if (edge == 2 || edge == Desktop.NEAREST_EDGE) {
                        edge = SwingConstants.WEST;
                    }
                }
                // A docked occupant already minimized on the same edge is not moved.
                if (!prevLocation.isMinimized() || (prevLocation.getEdge() != edge)) {
                    newLocation = new DTBorderLocation(edge);
                }
            } else if (prevLocation.isMinimized()) {
                // Restoring from a docked minimized state goes back to the last nested location.
                // If there is none, it goes to a new nested location in the direction of the edge
                // it was minimized to.
                newLocation = occupant.getLastNestedLocation();
                if (newLocation == null) {
                    newLocation = new DTNestedLocation(new int[] { prevLocation.getEdge() });
                }
            }
            if (newLocation != null) {
                relocateDockedOccupant(occupant, newLocation);
            }
        }
        if (minimized) {
            occupant.setMinimizing(false);
        } else {
            occupant.setRestoring(false);
        }
    }

    /**
     * Mirrors setOccupantMinimized, with the same three cases, using the maximizing flag and a
     * DTBorderLocation(0) for docked maximizing.
     */
    void setOccupantMaximized(DTOccupant occupant, boolean maximized) {
        if (!isDockedMinMaxSupported()) {
            throw new UnsupportedOperationException("Docked Maximize is not supported on this platform");
        }
        if (maximized) {
            occupant.setMaximizing(true);
        } else {
            occupant.setRestoring(true);
        }

        DTLocation prevLocation = occupant.getLocation();
        if (prevLocation == null) {
            DTLocation lastLocation = occupant.getLastLocation();
            if (maximized) {
                if (lastLocation == null) {
                    occupant.setLastLocation(new DTBorderLocation(SwingConstants.CENTER));
                } else if (!lastLocation.isDocked()) {
                    ((DTFloatingLocation)lastLocation).setMaximized(true);
                } else if (!lastLocation.isMaximized()) {
                    occupant.setLastLocation(new DTBorderLocation(SwingConstants.CENTER));
                }
            } else if (lastLocation != null) {
                if (!lastLocation.isDocked()) {
                    ((DTFloatingLocation)lastLocation).setMaximized(false);
                } else if (lastLocation.isMaximized()) {
                    occupant.setLastLocation(occupant.getLastNestedLocation());
                }
            }
        } else if (!prevLocation.isDocked()) {
            DTFrame frame = prevLocation.getFrame();
            if (frame != null) {
                int stateQuery = frame.getExtendedState();

                // Only the maximized bits of the extended state are considered.
                boolean curState = ((stateQuery == -1) ? false : ((stateQuery & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH));

                if (maximized && !curState) {
                    frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                } else if (!maximized && curState) {
                    frame.setExtendedState(Frame.NORMAL);
                }
            }
        } else {
            DTLocation newLocation = null;
            if (maximized) {
                newLocation = new DTBorderLocation(SwingConstants.CENTER);
            } else if (prevLocation.isMaximized()) {
                // Un-maximizing a docked occupant returns it to its last nested location, or to a
                // default nested location if there is none.
                newLocation = occupant.getLastNestedLocation();
                if (newLocation == null) {
                    newLocation = new DTNestedLocation();
                }
            }
            if (newLocation != null) {
                relocateDockedOccupant(occupant, newLocation);
            }
        }
        if (maximized) {
            occupant.setMaximizing(false);
        } else {
            occupant.setRestoring(false);
        }
    }

    /**
     * A docked occupant is moved by hiding it and showing it again at the new location.
     */
    private void relocateDockedOccupant(DTOccupant occupant, DTLocation newLocation) {
        if (occupant instanceof DTClient) {
            DTClient client = (DTClient) occupant;
            setClientShowing(client, false, null, false);
            setClientShowing(client, true, newLocation, false);
        } else if (occupant instanceof DTGroup) {
            DTGroup group = (DTGroup) occupant;
            setGroupShowing(group, false, null, false);
            setGroupShowing(group, true, newLocation, false);
        }
    }

    /**
     * A null group refers to the main frame's shared container, which exists only under PER_FRAME.
     */
    private DTDocumentContainer getDocumentContainer(DTGroup dtGroup) {
        DTDocumentContainer container = null;
        if (dtGroup == null) {
            if ((getDocumentContainment() == PER_FRAME) && (fMainFrame != null)) {
                container = fMainFrame.getSharedDocumentContainer();
            }
        } else {
            container = dtGroup.getDocumentContainer();
        }
        return container;
    }

    /**
     * Frames added during a restore are counted until they first open, so isRestoringLayout stays
     * true until then.
     */
    void addFrame(DTFrame frame) {
        fFrames.add(frame);
        fActionManager.addActionsToFrame(frame);
        if (fRestoringLayout) {
            ++fUnopenedFrameCount;
            frame.addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    --fUnopenedFrameCount;
                    e.getWindow().removeWindowListener(this);
                }
            });

        }
    }

    void removeFrame(DTFrame frame) {
        fFrames.remove(frame);
        fActionManager.removeActionsFromFrame(frame);
    }

    /**
     * This is a read-only view of the live list, not a copy.
     */
    List<DTFrame> getFrames() {
        return Collections.unmodifiableList(fFrames);
    }

    boolean isAnyFrameClosing() {
        for (DTFrame frame: fFrames) {
            if (frame.isClosing()) {
                return true;
            }
        }
        return false;
    }

    DTSelectionManager getSelectionManager() {
        return fSelectionManager;
    }

    protected DTClient getSelectedClient() {
        return syncCall(new CallableWrapper<DTClient>() {
            public DTClient call() { return fSelectionManager.getSelectedClient(); }
        });
    }

    public DTWindowRegistry getWindowRegistry() {
        return DTWindowRegistry.getInstance();
    }

    public DTToolBarRegistry getToolBarRegistry() {
        return fToolBarRegistry;
    }

    /**
     * The layout library is created on first use.
     */
    protected DTLayoutLibrary getLayoutLibrary() {
        if (fLayoutLibrary == null) {
            fLayoutLibrary = new DTLayoutLibrary(this);
        }
        return fLayoutLibrary;
    }    

    DTNotifyingList<DTClient> getSingletons() {
        return fSingletons;
    }

    List<DTClient> getClients() {
        return Collections.unmodifiableList(fClients);
    }

    List<DTGroup> getGroups() {
        return Collections.unmodifiableList(fGroups);
    }

    DTNotifyingList<DTGroup> getNotifyingGroups() {
        return fNotifyingGroups;
    }

    private void addPendingListener(DTClientListener listener, Component component, String title) {
        ClientListenerData data = new ClientListenerData();
        data.fListener = listener;
        data.fTargetComponent = component;
        data.fTargetTitle = title;
        fPendingClientListeners.add(data);
    }

    /**
     * Matching is by identity of the listener and the component, and by an equal title. Only the
     * first match is removed.
     */
    private void removePendingListener(DTClientListener listener, Component component, String title) {
        ClientListenerData data = new ClientListenerData();
        data.fListener = listener;
        data.fTargetComponent = component;
        data.fTargetTitle = title;
        synchronized (fPendingClientListeners) {
            int match = fPendingClientListeners.indexOf(data);
            if (match >= 0) {
                fPendingClientListeners.remove(match);
            }
        }
    }

    class ClientListenerData {
        DTClientListener fListener;
        Component fTargetComponent;
        String fTargetTitle;

        /**
         * The listener and the component are compared with ==, the title with a null-safe equals.
         */
        public boolean equals(Object other) {
            if (other instanceof ClientListenerData) {
                ClientListenerData data = (ClientListenerData) other;
                return (fListener == data.fListener) &&
                    (fTargetComponent == data.fTargetComponent) &&
                    java.util.Objects.equals(fTargetTitle, data.fTargetTitle);
            } else {
                return false;
            }
        }
    }

    /**
     * On the EDT the work runs inline and has finished by the time this returns. Elsewhere it runs
     * later, in posting order.
     */
    private static void deferredCall(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Off the EDT the work is only queued and defaultResult is returned at once, before the real
     * result exists.
     */
    private static <T> T deferredCall(CallableWrapper<T> callable, T defaultResult) {
        if (SwingUtilities.isEventDispatchThread()) {
            return callable.call();
        } else {
            SwingUtilities.invokeLater(callable);
            return defaultResult;
        }
    }

    /**
     * If thread-safe getters are disabled, a call from a background thread runs directly on that
     * thread instead of the EDT. If they are enabled, the call is run synchronously through the
     * event queue and its stored result is returned.
     */
    private <T> T syncCall(CallableWrapper<T> callable) {
        if (!SwingUtilities.isEventDispatchThread() && fThreadSafeGetMethods) {
            SynchronousInvokeUtility.queueSynchronousEvent(new SynchronousInvokeUtility.SynchronousEventAdapter(callable));
            return callable.fResult;
        } else {
            return callable.call();
        }
    }

    /**
     * Unlike syncCall, this always moves a background-thread call onto the EDT, because a static
     * method has no per-desktop setting to consult.
     */
    private static <T> T staticSyncCall(CallableWrapper<T> callable) {
        if (SwingUtilities.isEventDispatchThread()) {
            return callable.call();
        } else {
            SynchronousInvokeUtility.queueSynchronousEvent(new SynchronousInvokeUtility.SynchronousEventAdapter(callable));
            return callable.fResult;
        }
    }

    /**
     * The result is stored in fResult by run(), so a caller waiting on a synchronous invoke reads
     * it after the event has been processed.
     */
    private static abstract class CallableWrapper<T> implements Runnable {
        T fResult;
        public abstract T call();
        public void run() {
            fResult = call();
        }
    }

    private static abstract class CallableClientWrapper<T> extends CallableWrapper<T> {
        DTClient fClient;
        T fDefaultResult;

        protected CallableClientWrapper(DTClient client, T defaultResult) {
            fClient = client;
            fDefaultResult = defaultResult;
        }

        /**
         * The flushed check happens only in run(), which is the marshalled path. syncCall's direct
         * path calls call() and bypasses it.
         */
        public void run() {
            // Don't call at all if the client has been flushed; use the default result instead.
            if (fClient == null || !fClient.hasBeenFlushed()) {
                fResult = call();
            } else {
                fResult = fDefaultResult;
            }
        }
    }

    public static class DeferredFacadeProxy implements InvocationHandler {
        private final Desktop fDesktop;
        private final Set<Method> fClientsMethodsSet = new HashSet<Method>();
        private final Map<Method, Method> fMethodsMap = new HashMap<Method, Method>(); // facade method to the desktop's implementing method

        public static DeferredDesktopFacade newInstance(Desktop desktop) {
            return (DeferredDesktopFacade) Proxy.newProxyInstance(desktop.getClass().getClassLoader(),
                    new Class[] { DeferredDesktopFacade.class }, new DeferredFacadeProxy(desktop));
        }

        /**
         * Each facade method is bound once to the Desktop method with the same name and parameter
         * types. The search starts at the runtime class, so an override declared in a subclass is
         * the one invoked. The constructor only reads the class, so it can run from a field
         * initializer before any subclass constructor.
         */
        private DeferredFacadeProxy(Desktop desktop) {
            fDesktop = desktop;
            Class clazz = desktop.getClass();
            for (Method method: DeferredDesktopFacade.class.getDeclaredMethods()) {
                Method desktopMethod = getDeclaredMethod(clazz, method);
                // The bound Desktop methods are mostly protected or package-private, so reflective
                // access has to be opened explicitly.
                desktopMethod.setAccessible(true);
                Class[] params = method.getParameterTypes();
                // Only facade methods whose first parameter type is exactly DTClient take part in
                // the null and flushed check made in invoke().
                if (params.length > 0 && params[0] == DTClient.class) {
                    fClientsMethodsSet.add(method);
                }
                fMethodsMap.put(method, desktopMethod);
            }
        }

        /**
         * Walks up the superclass chain, stopping below Object, and returns the first declaration
         * it finds.
         */
        private Method getDeclaredMethod(Class clazz, Method method) {
            Class methodClass = clazz;
            while (methodClass != Object.class) {
                try {
                    return methodClass.getDeclaredMethod(method.getName(), method.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    methodClass = methodClass.getSuperclass();
                }
            }
            return null;
        }

        /**
         * Calls whose first parameter is a DTClient are dropped when that client is null or
         * already flushed. This is why public wrappers such as removeClient(String) can pass a
         * failed lookup straight through. On the EDT the Desktop method runs at once and its
         * result is returned. On any other thread it is queued with invokeLater and null is
         * returned at once.
         */
        public Object invoke(Object proxy, final Method method, final Object[] args)  throws Throwable {
            if (args.length > 0 && fClientsMethodsSet.contains(method)) {
                DTClient client = (DTClient)args[0];
                if (client == null || client.hasBeenFlushed()) {
                    return null; // don't do anything with closed client
                }
            }

            final Method desktopMethod = fMethodsMap.get(method);
            if (SwingUtilities.isEventDispatchThread()) {
                try {
                    return desktopMethod.invoke(fDesktop, args);
                } catch (InvocationTargetException e) {
                    logException(e.getTargetException());
                    throw e.getTargetException();
                }
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            desktopMethod.invoke(fDesktop, args);
                        } catch (InvocationTargetException e) {
                            logException(e.getTargetException());
                            throw new RuntimeException(e.getTargetException());
                        } catch (Exception e) {
                            logException(e);
                            throw new RuntimeException(e);
                        }
                    }
                });
                return null;
            }
        }

        private void logException(Throwable exception) {
            System.out.println(exception.getMessage());
            exception.printStackTrace(System.out);
        }
    }
}
