package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJStatusBar;
import com.mathworks.mwswing.MJToolBar;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Base class for any object that occupies a location in the desktop.
 */
abstract class DTOccupant implements DTSelectable,
                                     PropertyChangeListener,
                                     DTAsyncWindowCloser,
                                     com.mathworks.mwswing.desk.DTToolBarRegistry.Registrant
{
    /// Event id codes
    static final String SELECTED_PROPERTY = "Occupant Selected";

    /// Internal fields
    protected Desktop              fDesktop;            // Desktop this occupies
    protected String               fTitle;              // Title
    protected String               fName;               // Internal ID of the frame
    protected boolean              fIsGuest;            // True if this is a guest
    protected DTLocation           fLocation;           // Current location
    protected DTLocation           fLastLocation;       // Last location
    protected DTLocation           fLastDockedLocation; // Last docked location
    protected DTFloatingLocation   fLastUndockedLocation;// Last undocked location
    protected DTNestedLocation     fLastNestedLocation; // Last nested location
    protected DTInternalFrame      fInternalFrame;      // Internal frame, if open
    protected DTPropertyProvider   fPropertyProvider;   // Property provider
    protected List<PropertyChangeListener> fPropertyListeners;  // Property listeners, if any
    protected DTCloseReplyListener fCloseReplyListener; // Listener for close replies
    protected int                  fSelectionOrder;     // Order selected
    protected Object               fToolBarState;       // Toolbar state, when hidden
    protected HashMap<String,ToolBarData>  fToolBarDataMap  = new HashMap<String,ToolBarData>();// Map of key to ToolBarData
    protected List<OccupantAction> fActions             = new ArrayList<OccupantAction>();// Actions belonging to this occupant
    protected boolean              fIsOpen;             // Has this document been opened yet?
    protected boolean              fIsClosing;          // True if close initiated
    protected boolean              fIsMinimizing;
    protected boolean              fIsMaximizing;
    protected boolean              fIsRestoring;
    protected boolean              fWasSelectedWhenCloseInitiated; // True if selected when close initiated
    /**
     * Volatile because propertyChange can be called on any thread, while the flag is read on the
     * event thread.
     */
    private volatile boolean       fHasBeenFlushed;     // True if this has already been flushed

    /// Actions associated with this document
    protected OccupantAction fCloseAction;
    protected OccupantAction fDockAction;
    protected OccupantAction fUndockAction;
    protected OccupantAction fMinimizeAction;
    protected OccupantAction fMaximizeAction;
    protected OccupantAction fMoveAction;
    protected OccupantAction fResizeAction;
    protected OccupantAction fSelectAction;
    protected OccupantAction fToggleAction;

    /**
     * Private helper class used to store per-toolbar information
     * for this Occupant.
     */
    protected class ToolBarData
    {
        /**
         * Set by no method shown, so label lookup normally falls through to iInfo.
         */
        String                 iLabel;      // Label for this toolbar
        DTToolBarInfo          iInfo;       // Default tool set
        DTToolBarConfiguration iConfig;     // Custom configuration
        JToolBar               iToolBar;    // The toolbar itself
    }

    /**
     * Create a new DTOccupant object.
     *
     * @param desktop     The desktop to which this belongs
     */
    DTOccupant(Desktop desktop)
    {
        fDesktop = desktop;
    }


    /**
     * Get the desktop that this belongs to.
     *
     * @return desktop The desktop this occupies.
     */
    Desktop getDesktop()
    {
        return fDesktop;
    }


    /**
     * The internal frame, if open.
     *
     * @return the internal frame.
     */
    abstract DTInternalFrame getInternalFrame();


    /**
     * Determine if this Occupant can have only one instance within
     * a Desktop.
     */
    boolean isSingleton()
    {
        // Singleton occupants register their toolbar keys with the desktop and save toolbar
        // configurations. Other occupants do neither.
        return true;
    }


    /**
     * True if there is an internal frame for this occupant.
     */
    boolean hasInternalFrame()
    {
        return fInternalFrame != null;
    }

    
    /**
     * Get the current location of the frame.
     *
     * @return Current location (undocked, docked, nested, or null if closed).
     */
    synchronized DTLocation getLocation()
    {
        return fLocation;
    }


    /**
     * Set the current location of the frame.
     *
     * @param  location  Current location (undocked, docked, nested, or null if closed).
     */
    synchronized void setLocation(DTLocation location)
    {
        fLocation = location;
        // Each action is told the move from fLastLocation, not from the previous fLocation, and
        // this happens before fLastLocation is overwritten. After a close (location null), the
        // next open therefore reports the last non-null location as the old one.
        Iterator it = fActions.iterator();
        while (it.hasNext())
            ((OccupantAction)it.next()).locationChanged(fLastLocation, location);
        // A null location (closed) keeps every remembered location, so a later reopen can restore
        // position.
        if (fLocation != null)
        {
            fLastLocation = fLocation;
            if (fLocation.isDocked()) {
                setLastDockedLocation(fLocation);
            }
            else {
                setLastUndockedLocation(fLocation);
            }
        }

        // A floating container may have been left open: close
        if (fLastUndockedLocation != fLocation && fLastUndockedLocation != null)
        {
            // Every remembered location other than the current one drops its frame and container
            // references, so only the current location keeps hold of them.
            fLastUndockedLocation.setFrame(null);
            fLastUndockedLocation.setContainer(null);
        }
        if (fLastDockedLocation != fLocation && fLastDockedLocation != null)
        {
            fLastDockedLocation.setFrame(null);
            fLastDockedLocation.setContainer(null);
        }
        // This can only fire when the new location is null, because otherwise fLastLocation was
        // just set to it. On close it releases a floating window's frame and container while
        // keeping the location for a later reopen.
        if ((fLastLocation != fLocation) && (fLastLocation instanceof DTFloatingLocation)) {
            fLastLocation.setFrame(null);
            fLastLocation.setContainer(null);
        }
    }


    /**
     * Get the last location of the frame.
     *
     * @return Last location if closed, current location if open.
     */
    synchronized DTLocation getLastLocation()
    {
        return fLastLocation;
    }

    /**
     * Set the last location of the frame.
     *
     * @param  lastLocation  Last location
     */
    public synchronized void setLastLocation(DTLocation lastLocation) {
        fLastLocation = lastLocation;
        // A null sets fLastLocation but leaves the last docked and undocked locations untouched.
        if (lastLocation==null) {
            return;
        }
        if (lastLocation.isDocked()) {
            setLastDockedLocation(lastLocation);
        }
        else {
            setLastUndockedLocation(lastLocation);
        }
    }


    /**
     * Get the last docked location of the frame.
     *
     * @return Last docked location.
     */
    synchronized DTLocation getLastDockedLocation()
    {
        return fLastDockedLocation;
    }


    /**
     * Set the last docked location of the frame.
     *
     * @param  lastDockedLocation  Last docked location.
     */
    public synchronized void setLastDockedLocation(DTLocation lastDockedLocation) {
        fLastDockedLocation = lastDockedLocation;
        // A nested location is also remembered as the last nested location. Other docked kinds
        // leave that field unchanged.
        if (lastDockedLocation instanceof com.mathworks.mwswing.desk.DTNestedLocation) {
            fLastNestedLocation = ((DTNestedLocation)lastDockedLocation);
        }
    }


    /**
     * Get the last undocked location of the frame.
     *
     * @return Last undocked location.
     */
    synchronized DTFloatingLocation getLastUndockedLocation()
    {
        return fLastUndockedLocation;
    }


    /**
     * Set the last undocked location of the frame.
     *
     * @param  lastUndockedLocation  Last undocked location.
     */
    public synchronized void setLastUndockedLocation(DTLocation lastUndockedLocation) {
        // A location that is not floating is ignored, so fLastUndockedLocation only ever holds a
        // DTFloatingLocation.
        if ( lastUndockedLocation instanceof com.mathworks.mwswing.desk.DTFloatingLocation) {
            fLastUndockedLocation = ((DTFloatingLocation)lastUndockedLocation);
        }
    }


    /**
     * Get the last nested location of the frame.
     *
     * @return Last nested location.
     */
    synchronized DTNestedLocation getLastNestedLocation()
    {
        return fLastNestedLocation;
    }


    /**
     * Set the last nested location of the frame.
     *
     * @param  lastNestedLocation  Last nested location.
     */
    public synchronized void setLastNestedLocation(DTNestedLocation lastNestedLocation) {
        fLastNestedLocation = lastNestedLocation;
    }


    /**
     * Callback for location change.
     */
    void locationChanged()
    {
        // Old and new values are both the current location, so actions refresh their state without
        // treating this as a move.
        Iterator it = fActions.iterator();
        while (it.hasNext())
            ((OccupantAction)it.next()).locationChanged(fLocation, fLocation);
    }


    /**
     * Save toolbar state.
     */
    void saveToolBarState()
    {
        // With no internal frame, the previously saved state is left unchanged.
        if (fInternalFrame != null)
            fToolBarState = fInternalFrame.getToolBarContainer().getState();
    }


    /**
     * Get toolbar state.
     *
     * @return toolbar state.
     */
    Object getToolBarState()
    {
        return fToolBarState;
    }


    /**
     * Clear toolbar state.
     */
    void clearToolBarState()
    {
        fToolBarState = null;
    }


    /**
     * Is close currently initiated for this occupant.
     *
     * @return True if close current initiated.
     */
    boolean isClosing()
    {
        return fIsClosing;
    }


    /**
     * Was occupant selected when close was initiated.
     *
     * @return True if selected when close initiated.
     */
    boolean wasSelectedWhenCloseInitiated()
    {
        return fWasSelectedWhenCloseInitiated;
    }


    boolean isMinimizing()
    {
        return fIsMinimizing;
    }
    void setMinimizing(boolean minimizing)
    {
        fIsMinimizing = minimizing;
    }
    boolean isMaximizing()
    {
        return fIsMaximizing;
    }
    void setMaximizing(boolean maximizing)
    {
        fIsMaximizing = maximizing;
    }
    boolean isRestoring()
    {
        return fIsRestoring;
    }
    void setRestoring(boolean restoring)
    {
        fIsRestoring = restoring;
    }


    /**
     * Is this frame currently showing?
     *
     * @return True if the frame is currently showing.
     */
    boolean isShowing()
    {
        return fLocation != null;
    }


    /**
     * Get the title of this frame.
     *
     * @return The title of the frame
     */
    public String getTitle()
    {
        if (fPropertyProvider != null)
        {
            String title = (String)fPropertyProvider.getProperty(DTProperty.TITLE);
            // A null title from the provider keeps the last title seen rather than clearing it.
            if (title != null)
                fTitle = title;
        }
        return fTitle;
    }


    public String getShortTitle() {
        return getTitle();
    }


    /**
     * Get the name of this occupant.
     *
     * @return The name of the occupant.
     */
    public String getName()
    {
        // The name is resolved once and cached. NAME is used if present, otherwise the short title
        // at that moment, so later title changes leave the name unchanged.
        if (fName == null)
        {
            if (fPropertyProvider != null)
                fName = (String)fPropertyProvider.getProperty(DTProperty.NAME);
            if (fName == null)
                fName = getShortTitle();
        }
        return fName;
    }


    /**
     * Tests whether this occupant is a guest to another frame.
     *
     * Guest Occupants can be installed into persistent windows 
     * by name where another window using that name does not already
     * exist.  This allows add-ons to come and go without affecting overall 
     * window persistence. Similarly, Occupants that are *not* guests 
     * are persistent windows, and names must match exactly to be restored 
     * with existing screens. This allows the top-level window and overall
     * desktop behavior to remain constant.
     *
     *
     * @return true if this occupant is a Guest, false otherwise.
     *
     */
    boolean isGuest()
    {
        return fIsGuest;
    }


    /**
     * The title of the frame, optionally constrained to fit.
     * @return The title of the frame
     */
    String getConstrainedTitle()
    {
        return getShortTitle();
    }


    /**
     * Get the icon for the frame.
     *
     * @return The frame's icon.
     */
    Icon getIcon()
    {
        return (Icon)getProperty(DTProperty.ICON);
    }


    /**
     * Get the small icon for the frame.
     *
     * @return The frame's small icon.
     */
    Icon getSmallIcon()
    {
        return (Icon)getProperty(DTProperty.SMALL_ICON);
    }


    /**
     * Get the menu bar for this frame, or null if none.
     *
     * @return The menu bar to display.
     */
    JMenuBar getMenuBar()
    {
        return (JMenuBar)getProperty(DTProperty.MENU_BAR);
    }


    /**
     * Get an array of toolbars for this frame; empty if none.
     *
     * @return The toolbars to display.
     */
    JToolBar[] getToolBars()
    {
        //
        // For efficiency, we cache the previously requested tool bars,
        // only creating new ones as needed.
        //

        // First get, or create, DTToolBarInfo objects
        Object       obj         = getProperty(DTProperty.TOOL_BAR);
        // Slots left null here are the ones still to be built from DTToolBarInfo. The loop below
        // fills them in order, taking one info at a time from the front of toolBarInfo.
        JToolBar[]   toolBars    = new JToolBar[0];
        LinkedList   toolBarInfo = new LinkedList();

        // Turn DTToolBarInfo objects into list of JToolBar
        if (obj instanceof JToolBar)
        {
            toolBars = new JToolBar[1];
            toolBars[0] = (JToolBar)obj;
        }
        else if (obj instanceof JToolBar[])
            toolBars = (JToolBar[])obj;
        else if (obj instanceof DTToolBarInfo)
        {
            toolBars = new JToolBar[1];
            toolBarInfo.add(obj);
        }
        else if (obj instanceof DTToolBarInfo[])
        {
            DTToolBarInfo[] tbis = (DTToolBarInfo[])obj;
            toolBars = new JToolBar[tbis.length];
            toolBarInfo.addAll(Arrays.asList(tbis));
        }

        // Instantiate each toolbar for which creation is required
        for (int i = 0; i < toolBars.length; i++)
        {
            if (toolBars[i] == null)
            {
                DTToolBarInfo info = (DTToolBarInfo)toolBarInfo.removeFirst();
                // Toolbars are cached per key for the life of the occupant. The first time a key
                // is seen, a singleton also registers it with the desktop's toolbar registry.
                ToolBarData tbInfo = fToolBarDataMap.get(info.getKey());
                if (tbInfo == null)
                {
                    tbInfo = new ToolBarData();
                    fToolBarDataMap.put(info.getKey(), tbInfo);
                    if (isSingleton())
                    {
                        DTToolBarRegistry registry = fDesktop.getToolBarRegistry();
                        registry.register(info.getKey(), this);
                    }
                }

                // Recreate toolbar if necessary
                if (tbInfo.iInfo != info)
                {
                    // The comparison is by identity. A new info object with the same key throws
                    // away the cached toolbar, even if its contents are equal.
                    tbInfo.iInfo = info;
                    // The replaced toolbar is disposed only if it is an MJToolBar. Other JToolBar
                    // kinds are just dropped.
                    if (tbInfo.iToolBar instanceof MJToolBar)
                        ((MJToolBar)tbInfo.iToolBar).dispose();
                    tbInfo.iToolBar = null;
                }

                // Create toolbar if necessary
                if (tbInfo.iToolBar == null)
                {
                    // The saved configuration for the key applies at creation time.
                    // getToolBarConfiguration can find the key because the map entry was added
                    // above.
                    tbInfo.iToolBar = DTToolBarFactory.createToolBar(info, getToolBarConfiguration(info.getKey()), getUnderlyingPropertyProvider());
                }

                // Store toolbar.
                toolBars[i] = tbInfo.iToolBar;
            }
        }

        // Return toolbars
        return toolBars;
    }

    private Object getUnderlyingPropertyProvider() {
        if (fPropertyProvider instanceof DTPropertyBridge) {
            return ((DTPropertyBridge)fPropertyProvider).getUnderlyingProvider();
        }
        return fPropertyProvider;
    }

    String[] getToolBarKeys()
    {
        JToolBar[] toolBars = getToolBars();
        String[]   keys     = new String[toolBars.length];
        // A toolbar without a "ToolBarKey" client property yields a null key.
        for (int i = 0; i < toolBars.length; i++)
            keys[i] = (String)toolBars[i].getClientProperty("ToolBarKey");
        return keys;
    }


    String[] getToolBarLabels()
    {
        JToolBar[] toolBars = getToolBars();
        String[]   labels   = new String[toolBars.length];
        for (int i = 0; i < toolBars.length; i++)
        {
            labels[i] = (String)toolBars[i].getClientProperty("ToolBarLabel");
            if (labels[i] == null)
                labels[i] = toolBars[i].getName();
            if (labels[i] == null)
            {
                // An unlabelled toolbar gets the default label, plus its 1-based position from the
                // second toolbar on. With the title "Editor" and three unlabelled toolbars, the
                // labels are "Editor", "Editor 2" and "Editor 3".
                labels[i] = getDefaultToolBarLabel();
                if (i > 0)
                    labels[i] += " " + (i + 1);
            }
        }
        return labels;
    }


    String getDefaultToolBarLabel()
    {
        return getTitle();
    }


    /**
     * Get the status bar for this occupant, or null if none.
     *
     * @return The status bar to display.
     */
    MJStatusBar getStatusBar()
    {
       return  (MJStatusBar)getProperty(DTProperty.STATUS_BAR);
    }


    /**
     * Get the value of DTProperty.PERMIT_USER_CLOSE.  If this is
     * false, then the user is not allowed to close the occupant,
     * and close buttons should be inaccessible.
     *
     * Note that programmatic close calls may still be made, e.g. 
     * via a menu command or programmatically.
     *
     * @return True if user close is permitted.
     */
    boolean permitUserClose()
    {
        return getBooleanProperty(DTProperty.PERMIT_USER_CLOSE);
    }


    /**
     * Get the value of DTProperty.PERMIT_USER_UNDOCK.  If this is
     * false, then the user is not allowed to undock the occupant.
     *
     * @return True if user undock is permitted.
     */
    boolean permitUserUndock()
    {
        return getBooleanProperty(DTProperty.PERMIT_USER_UNDOCK);
    }
    
    
    boolean permitUserMinimize()
    {
        // Minimize needs both desktop support and the occupant's own permission, and likewise for
        // maximize below.
        return fDesktop.isDockedMinMaxSupportedAndEnabled() && getBooleanProperty(DTProperty.PERMIT_USER_MINIMIZE);
    }
    boolean permitUserMaximize()
    {
        return fDesktop.isDockedMinMaxSupportedAndEnabled() && getBooleanProperty(DTProperty.PERMIT_USER_MAXIMIZE);
    }


    /**
     * Hide the title of this occupant if it is the only occupant
     * in its container.
     *
     * @return True if title should be hidden while this is the only occupant.
     */
    boolean hideTitleWhenSolo()
    {
        return getBooleanProperty(DTProperty.HIDE_TITLE_WHEN_SOLO);
    }


    /**
     * Indicate whether this occupant may have heavyweight elements
     * that cannot be obscured by lightweight elements such as tooltips.
     *
     * @return True if occupant may have heavyweight elements.
     */
    boolean mayHaveHeavyContent()
    {
        return getBooleanProperty(DTProperty.HEAVYWEIGHT);
    }


    /**
     * If true, indicates that this panel can be closed without
     * prompting the user for confirmation.  The default
     * implementation checks the ALLOW_FORCED_CLOSE property.
     *
     * @return True to indicate forced close allowed.
     */
    boolean allowForcedClose()
    {
        return getBooleanProperty(DTProperty.ALLOW_FORCED_CLOSE);
    }


    /**
     * Return the bounding to use when this occupant is undocked.
     *
     * @return The undocked bounding.
     * @see com.mathworks.mwswing.desk.DTProperty.Bounding
     */
    DTProperty.Bounding getUndockedBounding()
    {
        return (DTProperty.Bounding)getProperty(DTProperty.UNDOCKED_BOUNDING);
    }


    /**
     * Indicate whether this occupant should be kept on top when
     * undocked.  Always false without a property provider, with the
     * Motif toolkit, or on the Macintosh.
     *
     * @return True if occupant should be kept on top.
     */
    boolean onTopWhenUndocked()
    {
        boolean onTop = false;
        if (getPropertyProvider() != null)
        {
            // Keep-on-top stays false on the Macintosh, and on X Windows when the Motif toolkit is
            // in use. Everywhere else the property decides.
            if ((!PlatformInfo.isXWindows() || !"sun.awt.motif.MToolkit".equals(Toolkit.getDefaultToolkit().getClass().getName()))
                && (!PlatformInfo.isMacintosh()))
                onTop = getBooleanProperty(DTProperty.ON_TOP_WHEN_UNDOCKED);
        }
        return onTop;
    }


    /**
     * Indicate whether this occupant can be docked or not.
     *
     * @return True if this occupant can be docked.
     */
    boolean isDockable()
    {
        return true;
    }


    /**
     * Create the property provider for this document.
     * To be defined by subclasses.
     *
     * @return The property provider for this document.
     */
    Object createPropertyProvider()
    {
        return null;
    }


    /**
     * Report an error that caused the entire desktop or 
     * part of it not to be created.
     */
    protected void reportCreateError(String factory, Throwable t) {
        // Log message to log file and console
        String tempPath = DTUtilities.getTempDirectory();
        // The stack trace goes to a fixed file name in the temp directory, and FileOutputStream
        // replaces that file on each call. Only the formatted message goes to the desktop's error
        // stream.
        Object[] firstTextArgs = new Object[]{factory, tempPath + "MATLABDesktopCreateError.log"};
        String msg = (MessageFormat.format(getDesktop().getString("error.UnableToCreate"), firstTextArgs));
        fDesktop.getErrorReportingStream().println(msg);
        PrintStream ps = null;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(tempPath + "MATLABDesktopCreateError.log");
            ps = new PrintStream(fos);
            t.printStackTrace(ps);
        }
        catch (Exception logException) {
            // A failure to write the log is logged and swallowed, so reporting never throws to the
            // caller.
            Log.logException(logException);
        }
        finally {
            if (ps != null) {
                ps.flush();
                ps.close();
            }
        }
    }


    /**
     * Get the property provider for this frame.  For internal
     * use by Desktop.
     *
     * @return The property provider for this frame.
     */
    DTPropertyProvider getPropertyProvider()
    {
        return fPropertyProvider;
    }


    /**
     * Set the property provider for this frame.  For internal use
     * by Desktop classes only.
     *
     * @param propertyProvider The frame to query for properties.
     */
    void setPropertyProvider(DTPropertyProvider propertyProvider)
    {
        fPropertyProvider = propertyProvider;
        // GUEST is read once, when the provider is set. Later changes to it are not reflected by
        // isGuest.
        fIsGuest = getBooleanProperty(DTProperty.GUEST);
    }


    /**
     * Retrieve the value for the given property name on this frame.
     *
     * @param propertyName The name of the property to retrieve.
     * @return The objects associated with that property name.
     */
    public Object getProperty(DTProperty propertyName)
    {
        Object value = null;
        if (getPropertyProvider() != null)
            value = getPropertyProvider().getProperty(propertyName);
        // A null from the provider falls back to the default, so a provider cannot force null
        // where the default is non-null.
        if (value == null)
            value = propertyName.getDefaultValue();
        return value;
    }


    /**
     * Retrieve the given property as a boolean property.
     *
     * @param propertyName The name of the property to retrieve.
     * @return The boolean associated with that property name.
     */
    boolean getBooleanProperty(DTProperty propertyName)
    {
        // The provider's value must be a Boolean or null. With no provider value and no default,
        // the result is false.
        Boolean value = null;
        if (getPropertyProvider() != null)
            value = (Boolean)getPropertyProvider().getProperty(propertyName);
        if (value == null)
            value = (Boolean)propertyName.getDefaultValue();
        if (value == null)
            value = Boolean.FALSE;
        return value.booleanValue();
    }


    /**
     * Add a property change listener.
     *
     * @param listener The listener to add.
     */
    void addPropertyListener(PropertyChangeListener listener)
    {
        if (fPropertyListeners == null)
            fPropertyListeners = new ArrayList<PropertyChangeListener>();
        // Adding a listener that is already registered does nothing, so it is called once per
        // event.
        if (!fPropertyListeners.contains(listener))
            fPropertyListeners.add(listener);
    }


    /**
     * Remove a property change listener.
     *
     * @param listener The listener to remove.
     */
    void removePropertyListener(PropertyChangeListener listener)
    {
        if (fPropertyListeners != null)
            fPropertyListeners.remove(listener);
    }


    /**
     * Prepare to be shown.
     */
    void prepareToShow()
    {
    }


    /**
     * Set the selection state of the frame.
     *
     * @param selected True to select the frame, false to deselect the frame.
     */
    public void setSelected(boolean selected)
    {
        setSelected(selected, true);
    }


    /**
     * Set the selection state of the frame.
     *
     * @param selected True to select the frame, false to deselect the frame.
     * @param raiseWindow True to raise the frame if floating.
     */
    abstract void setSelected(boolean selected, boolean raiseWindow);


    /**
     * Request the keyboard focus for the frame.
     *
     * @see javax.swing.JComponent#requestFocus
     */
    abstract void requestFocus();


    /**
     * Request focus for the frame, but do it when the event queue is free.
     */
    void requestFocusLater()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                requestFocus();
            }
        });
    }


    /**
     * Set the order in which this frame was selected, for "Alt-Tab"
     * purposes.
     *
     * @param order The order in which this frame has been selected (system use only).
     */
    void setSelectionOrder(int order)
    {
        fSelectionOrder = order;
    }


    /**
     * Get the order in which this frame has been selected.
     *
     * @return The order in which this frame was last selected.
     */
    int getSelectionOrder()
    {
        return fSelectionOrder;
    }


    /**
     * Returns whether close is allowed or not.  This
     * method must return a final value.
     *
     * @return True if this can be closed.
     */
    public boolean canClose()
    {
        // Succeeds only when the answer is an immediate approval. A deferred answer returns false
        // here, and the anonymous listener closes the occupant if approval arrives later.
        return canClose(new DTCloseReplyListener() {
            public void closeReply(DTAsyncWindowCloser occupant,
                                   boolean approveClose) {
                if (approveClose) {
                    occupant.close();
                }
            }
        }) == 1;
    }


    /**
     * Returns whether close is allowed or not.  This
     * method may return a deferred answer.
     *
     * @return int value indicating whether close is approved (true, false, or deferred).
     */
    public int canClose(DTCloseReplyListener listener) {

        // Only this listener is answered by a later VETO_CLOSE or APPROVE_CLOSE change whose new
        // value is this same object. Installing a new one means replies meant for an earlier
        // listener are ignored.
        fCloseReplyListener = listener;
        // Cleanup from any deferred decisions remaining
        if (this.fPropertyProvider != null) {
            // Clear the handshake properties left from any earlier close attempt before a new one
            // starts.
            fPropertyProvider.putProperty(DTProperty.VETO_CLOSE, null);
            fPropertyProvider.putProperty(DTProperty.DEFER_CLOSE, null);
            fPropertyProvider.putProperty(DTProperty.APPROVE_CLOSE, null);
        }
        // The base class approves right away. 1 is the value that canClose() treats as approval.
        return 1;
    }


    /**
     * Flush the resources attached to this document.  Called by subclasses.
     */
    protected void flush()
    {
        // Set flag so that later property changes are ignored
        fHasBeenFlushed = true;

        // Remove property provider: release subclasses that refer to this
        if (fPropertyProvider != null)
        {
            // fHasBeenFlushed is set before anything is released, so property changes already
            // queued through invokeLater find the flag and are dropped by doPropertyChange.
            fPropertyProvider.removePropertyChangeListener(this);
            fPropertyProvider = null;
        }

        // Remove from internal frame
        if (fInternalFrame != null)
            fInternalFrame.remove(this);

        // Close frame listener
        if (fCloseReplyListener != null)
        {
            // A close still waiting for an answer is approved here, so a deferred canClose caller
            // always gets a reply even when the occupant is flushed first.
            fCloseReplyListener.closeReply(this, true);
        }
        fCloseReplyListener = null;
        fInternalFrame = null;

        // Actions
        fCloseAction = null;
        fDockAction = null;
        fUndockAction = null;
        fMinimizeAction = null;
        fMaximizeAction = null;
        fMoveAction = null;
        fResizeAction = null;
        fSelectAction = null;
        fToggleAction = null;
        // The action getters build new actions on their next call, because the fields are null
        // again.
        fActions.clear();

        // Property listeners
        if (fPropertyListeners != null)
            fPropertyListeners.clear();
        
        // Toolbars
        Iterator it = fToolBarDataMap.values().iterator();
        while (it.hasNext())
        {
            ToolBarData tbi = (ToolBarData)it.next();
            if (tbi.iToolBar instanceof MJToolBar)
                ((MJToolBar)tbi.iToolBar).dispose();
        }
        fToolBarDataMap.clear();
    }


    /**
     * @return True if this has already been shut down.
     */
    boolean hasBeenFlushed()
    {
        return fHasBeenFlushed;
    }


    ///// ACTION HANDLING /////

    public MJAbstractAction getCloseAction()
    {
        if (fCloseAction == null)
        {
            fCloseAction = createCloseAction();
            // Registering the action in fActions is what delivers location and property changes to
            // it.
            fActions.add(fCloseAction);
        }
        return fCloseAction;
    }


    MJAbstractAction getDockAction()
    {
        if (fDockAction == null)
        {
            fDockAction = createDockAction();
            fActions.add(fDockAction);
        }
        return fDockAction;
    }


    MJAbstractAction getUndockAction()
    {
        if (fUndockAction == null)
        {
            fUndockAction = createUndockAction();
            fActions.add(fUndockAction);
        }
        return fUndockAction;
    }

    
    MJAbstractAction getMinimizeAction()
    {
        if (fMinimizeAction == null)
        {
            fMinimizeAction = createMinimizeAction();
            fActions.add(fMinimizeAction);
        }
        return fMinimizeAction;
    }

    
    MJAbstractAction getMaximizeAction()
    {
        if (fMaximizeAction == null)
        {
            fMaximizeAction = createMaximizeAction();
            fActions.add(fMaximizeAction);
        }
        return fMaximizeAction;
    }


    MJAbstractAction getMoveAction()
    {
        if (fMoveAction == null)
        {
            fMoveAction = createMoveAction();
            fActions.add(fMoveAction);
        }
        return fMoveAction;
    }


    MJAbstractAction getResizeAction()
    {
        if (fResizeAction == null)
        {
            fResizeAction = createResizeAction();
            fActions.add(fResizeAction);
        }
        return fResizeAction;
    }


    MJAbstractAction getSelectAction()
    {
        if (fSelectAction == null)
        {
            fSelectAction = createSelectAction();
            fActions.add(fSelectAction);
        }
        return fSelectAction;
    }


    MJAbstractAction getToggleAction()
    {
        if (fToggleAction == null)
        {
            fToggleAction = createToggleAction();
            fActions.add(fToggleAction);
        }
        return fToggleAction;
    }


    protected abstract OccupantAction createCloseAction();
    protected abstract OccupantAction createDockAction();
    protected abstract OccupantAction createUndockAction();
    protected abstract OccupantAction createMinimizeAction();
    protected abstract OccupantAction createMaximizeAction();
    protected OccupantAction createMoveAction()
    {
        return new MoveAction();
    }
    protected OccupantAction createResizeAction()
    {
        return new ResizeAction();
    }
    protected abstract OccupantAction createSelectAction();
    protected abstract OccupantAction createToggleAction();


    protected abstract class OccupantAction extends MJAbstractAction
    {
        String iResourceKey;

        OccupantAction(String key)
        {
            iResourceKey = key;
            // With a null key the label is not formatted from a resource. SelectAction and
            // ToggleAction set the plain title instead.
            if (iResourceKey != null)
            {
                setName(createLabel(DTOccupant.this.getConstrainedTitle()));
            }
        }

        void updateName(String text)
        {
            if (iResourceKey != null)
                setName(createLabel(text));
        }

        String createLabel(String text)
        {
            // Create action title
            Object[] messageData = new Object[1];
            messageData[0] = text;
            return MessageFormat.format(DTOccupant.this.getDesktop().getString(iResourceKey), messageData);
        }

        void locationChanged(DTLocation oldLocation, DTLocation newLocation) { }
        void propertyChange(PropertyChangeEvent evt)
        {
            // Only title-related changes rename the action. The other properties are left to
            // subclasses.
            if (DTProperty.TITLE.toString().equals(evt.getPropertyName()) ||
                DTClientProperty.SHORT_TITLE.toString().equals(evt.getPropertyName()))
            {
                updateName(DTOccupant.this.getConstrainedTitle());
            }
        }
    }


    abstract class CloseAction extends OccupantAction
    {
        public CloseAction()
        {
            super("menuitem.CloseThis");
            setComponentName("Close" + DTOccupant.this.getName());
            putValue(Action.SMALL_ICON, Desktop.CLOSE_ICON);
        }
    }


    abstract class DockAction extends OccupantAction
    {
        public DockAction()
        {
            super("menuitem.DockThis");
            setComponentName("Dock" + DTOccupant.this.getName());
            // Ctrl+Shift+D docks. UndockAction uses Ctrl+Shift+U.
            setAccelerator(KeyStroke.getKeyStroke('D', InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
            putValue(Action.SMALL_ICON, Desktop.DOCK_ICON);
        }
    }


    abstract class UndockAction extends OccupantAction
    {
        public UndockAction()
        {
            super("menuitem.UndockThis");
            setComponentName("Undock" + DTOccupant.this.getName());
            setAccelerator(KeyStroke.getKeyStroke('U', InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
            putValue(Action.SMALL_ICON, Desktop.UNDOCK_ICON);
        }
    }

    
    abstract class MinimizeAction extends OccupantAction
    {
        /**
         * Keeps the last computed edge when a location gives no nested direction. The icon still
         * falls back to MINIMIZE_ICON in that case.
         */
        int iEdge = SwingConstants.WEST;
        
        public MinimizeAction()
        {
            super("menuitem.MinimizeThis");
            // Sets the initial name, icon and key from the current location. fLastLocation plays
            // no part, so null is passed as the old value.
            locationChanged(null, DTOccupant.this.getLocation());
        }
        void locationChanged(DTLocation  oldLocation, DTLocation newLocation)
        {
            if (newLocation != null && newLocation.isMinimized())
            {
                setComponentName("Restore");
                // The resource key is switched before the setName call at the end, so the label
                // uses the Restore or Minimize wording that matches the new state.
                iResourceKey = "menuitem.RestoreThis";
                putValue(Action.SMALL_ICON, Desktop.RESTORE_TO_DOCKED_ICON);
            }
            else
            {
                setComponentName("Minimize" + DTOccupant.this.getName());
                iResourceKey = "menuitem.MinimizeThis";
                Icon icon = Desktop.MINIMIZE_ICON;
                // A nested location gives the direction itself. A maximized border location uses
                // the last nested location instead, so the icon points where the panel will
                // return. Otherwise the plain minimize icon is used.
                DTNestedLocation tgtLoc = null;

                // Use last nested location when maximized in a border location
                if (newLocation instanceof DTNestedLocation)
                    tgtLoc = (DTNestedLocation)newLocation;
                else if (newLocation instanceof DTBorderLocation && newLocation.isMaximized())
                    tgtLoc = DTOccupant.this.getLastNestedLocation();

                // Update minimize icon direction from nested location direction, if available
                if (tgtLoc != null)
                {
                    // Only the first path step decides the icon, except NORTH. NORTH falls back to
                    // WEST unless the second step is EAST or WEST. For example, a path of NORTH
                    // then EAST gives the east icon, while NORTH then SOUTH gives the west one.
                    iEdge = tgtLoc.getDirection(0);
                    if (iEdge == 2)
                        iEdge = SwingConstants.WEST;
                    else if (iEdge == SwingConstants.NORTH)
                    {
                        iEdge = SwingConstants.WEST;
                        if (tgtLoc.getPathLength() > 1)
                        {
                            int secondIndexEdge = tgtLoc.getDirection(1);
                            if (secondIndexEdge == SwingConstants.EAST ||
                                secondIndexEdge == SwingConstants.WEST)
                                iEdge = secondIndexEdge;
                        }
                    }
                    switch (iEdge)
                    {
                        case SwingConstants.SOUTH:
                            icon = Desktop.MINIMIZE_TO_SOUTH_ICON;
                            break;
                        case SwingConstants.NORTH:
                            icon = Desktop.MINIMIZE_TO_NORTH_ICON;
                            break;
                        case SwingConstants.EAST:
                            icon = Desktop.MINIMIZE_TO_EAST_ICON;
                            break;
                        case SwingConstants.WEST:
                            icon = Desktop.MINIMIZE_TO_WEST_ICON;
                    }
                }
                putValue(Action.SMALL_ICON, icon);
            }
            // The label is rebuilt on every location change because the resource key may have
            // changed above.
            setName(createLabel(DTOccupant.this.getConstrainedTitle()));
        }
    }

    
    abstract class MaximizeAction extends OccupantAction
    {
        public MaximizeAction()
        {
            super("menuitem.MaximizeThis");
            locationChanged(null, DTOccupant.this.getLocation());
        }
        void locationChanged(DTLocation oldLocation, DTLocation newLocation)
        {
            if (newLocation != null && newLocation.isMaximized())
            {
                setComponentName("Restore" + DTOccupant.this.getName());
                iResourceKey = "menuitem.RestoreThis";
                putValue(Action.SMALL_ICON, Desktop.RESTORE_TO_DOCKED_ICON);
            }
            else
            {
                setComponentName("Maximize" + DTOccupant.this.getName());
                iResourceKey = "menuitem.MaximizeThis";
                putValue(Action.SMALL_ICON, Desktop.MAXIMIZE_ICON);
            }
            setName(createLabel(DTOccupant.this.getConstrainedTitle()));
        }
    }


    class MoveAction extends OccupantAction
    {
        public MoveAction()
        {
            super("menuitem.MoveThis");
            setComponentName("Move" + DTOccupant.this.getName());
            putValue(Action.SMALL_ICON, Desktop.MOVE_ICON);
            locationChanged(null, DTOccupant.this.getLocation());
        }
        void locationChanged(DTLocation oldLocation, DTLocation newLocation)
        {
            setEnabled(
                newLocation != null &&
                newLocation.getContainer() != null &&
                newLocation.getContainer().canMoveWithKeys(DTOccupant.this));
        }
        public void actionPerformed(ActionEvent e)
        {
            // The enabled state was computed at the last location notification. The container's
            // permission is checked again against the current location before the key move starts.
            if (fLocation != null &&
                fLocation.getContainer() != null &&
                fLocation.getContainer().canMoveWithKeys(DTOccupant.this))
            {
                fLocation.getContainer().startKeyMove(DTOccupant.this);
            }
        }
    }


    class ResizeAction extends OccupantAction
    {
        public ResizeAction()
        {
            super("menuitem.ResizeThis");
            setComponentName("Resize" + DTOccupant.this.getName());
            putValue(Action.SMALL_ICON, Desktop.RESIZE_ICON);
            locationChanged(null, DTOccupant.this.getLocation());
        }
        void locationChanged(DTLocation oldLocation, DTLocation newLocation)
        {
            setEnabled(
                newLocation != null &&
                newLocation.getContainer() != null &&
                newLocation.getContainer().canResizeWithKeys(DTOccupant.this));
        }
        public void actionPerformed(ActionEvent e)
        {
            if (fLocation != null &&
                fLocation.getContainer() != null &&
                fLocation.getContainer().canResizeWithKeys(DTOccupant.this))
            {
                fLocation.getContainer().startKeyResize(DTOccupant.this);
            }
        }
    }


    abstract class SelectAction extends OccupantAction
    {
        public SelectAction()
        {
            // Enabled only while the occupant is showing, that is, while it has a location.
            super(null);
            setName(DTOccupant.this.getConstrainedTitle());
            setComponentName("Select" + DTOccupant.this.getName());
            // Sets the initial enabled state. locationChanged keeps it in step afterwards.
            setEnabled(DTOccupant.this.isShowing());
        }
        void updateName(String text)
        {
            setName(DTOccupant.this.getConstrainedTitle());
        }
        void locationChanged(DTLocation oldLocation, DTLocation newLocation)
        {
            setEnabled(newLocation != null);
        }
    }


    abstract class ToggleAction extends OccupantAction
    {
        public ToggleAction()
        {
            super(null);
            setName(DTOccupant.this.getConstrainedTitle());
            setComponentName("Toggle" + DTOccupant.this.getName());
            setSelected(DTOccupant.this.isShowing());
            setEnabled(DTOccupant.this.permitUserClose());
        }
        void updateName(String text)
        {
            setName(DTOccupant.this.getConstrainedTitle());
        }
        void locationChanged(DTLocation oldLocation, DTLocation newLocation)
        {
            setSelected(newLocation != null);
        }
        void propertyChange(PropertyChangeEvent evt)
        {
            super.propertyChange(evt);
            if (DTProperty.PERMIT_USER_CLOSE.toString().equals(evt.getPropertyName()))
            {
                // The new value of PERMIT_USER_CLOSE must be a non-null Boolean.
                setEnabled(((Boolean)evt.getNewValue()).booleanValue());
            }
        }
    }


    ///// PROPERTY CHANGE HANDLING /////

    /**
     * Handle property changes from the property provider.
     *
     * @param evt The event to handle.
     * @see java.beans.PropertyChangeListener#propertyChange
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Call, now or later, depending on event thread
        if (SwingUtilities.isEventDispatchThread() == true)
            doPropertyChange(evt);
        else
            SwingUtilities.invokeLater(new DeferredPropertyChange(evt));
    }


    /**
     * Class instance used to run doPropertyChange() deferred
     * until the event dispatching thread is safe.
     */
    private class DeferredPropertyChange implements Runnable
    {
        /**
         * Holds the event until the event thread runs it. By then flush may have happened, which
         * doPropertyChange checks.
         */
        PropertyChangeEvent fEvent;

        /**
         * Construct and store event.
         *
         * @param evt Property change event that occurred.
         */
        DeferredPropertyChange(PropertyChangeEvent evt)
        {
            fEvent = evt;
        }


        /**
         * Execute doPropertyChange with originally provided event.
         */
        public void run()
        {
            doPropertyChange(fEvent);
        }
    }


    /**
     * Handle property changes from the property provider on the
     * AWT Event Dispatcher thread.
     *
     * @param evt The event to handle.
     */
    protected void doPropertyChange(PropertyChangeEvent evt)
    {
        // No events after flush() happens
        if (hasBeenFlushed())
            return;

        // Update interested actions
        Iterator it = fActions.iterator();
        // Actions see every event, including the close-handshake events that are not forwarded
        // below.
        while (it.hasNext())
            ((OccupantAction)it.next()).propertyChange(evt);

        // Intercept deferred decisions
        if (DTProperty.VETO_CLOSE.toString().equals(evt.getPropertyName()))
        {
            Object value = evt.getNewValue();
            if (value == fCloseReplyListener && value != null)
            {
                // Clear the stored listener before replying so that a listener gets at most one
                // reply. A veto or approval carrying a listener other than the current one (say,
                // from an earlier close attempt) is ignored.
                fCloseReplyListener = null;
                ((DTCloseReplyListener)value).closeReply(this, false);
            }
            // Return without forwarding this event: this was not a real
            // user veto: just communication between listeners
            return;
        }
        else if (DTProperty.APPROVE_CLOSE.toString().equals(evt.getPropertyName()))
        {
            Object value = evt.getNewValue();
            if (value == fCloseReplyListener && value != null)
            {
                fCloseReplyListener = null;
                ((DTCloseReplyListener)value).closeReply(this, true);
            }
            // Return without forwarding this event: this was not a real
            // user approval: just communication between listeners
            return;
        }
        else if (DTProperty.DEFER_CLOSE.toString().equals(evt.getPropertyName()))
        {
            // Return without forwarding this event: just communication
            // between listeners
            return;
        }

        // Forward events to our listeners as if they had been generated
        // from this class.  Note that if we have more than one property
        // provider, we have lost chance to discriminate them.
        forwardPropertyChange(
            new PropertyChangeEvent(this, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
    }


    /**
     * Forward a property change event to listeners registered on this
     * object.  Called internally, or by subclasses to forward delegated
     * property change events from subcomponents.
     *
     * @param evt Event to forward.
     */
    protected void forwardPropertyChange(PropertyChangeEvent evt)
    {
        // If no listeners, quit
        if (fPropertyListeners == null)
           return;

        // Notify interested listeners.  Use copy of array in order to
        // avoid concurrent modification problems.  Also, only dispatch an
        // event if the listener is still registered: it's possible for
        // the list to change during this loop.
        PropertyChangeListener[] listeners =
            new PropertyChangeListener[fPropertyListeners.size()];
        // The loop works on a snapshot, so listeners may add or remove listeners while being
        // notified.
        fPropertyListeners.toArray(listeners);
        for (int i = 0; i < listeners.length; i++)
        {
            // A listener removed by an earlier listener during this loop is skipped. One added
            // during the loop is not called until the next event.
            if (fPropertyListeners.indexOf(listeners[i]) != -1)
                listeners[i].propertyChange(evt);
        }
    }


    ////////////////////////////
    /// ToolBarRegistrant Implementation
    ////////////////////////////
    
    /**
     * Get the toolbar label associated with this registrant for the
     * given toolbar key. If this toolbar has changed tool sets (with a different
     * label) then the new label is returned.
     * @returns String label of the toolbar, or null if neither label nor info is known
     */
    public String getToolBarLabel(String key)
    {
        // The key must already have an entry in fToolBarDataMap. Entries are added only by
        // getToolBars and getToolBarInfo.
        ToolBarData tbInfo = fToolBarDataMap.get(key);
        if (tbInfo.iLabel != null)
            return tbInfo.iLabel;
        if (tbInfo.iInfo != null)
            return tbInfo.iInfo.getLabel();
        return null;
    }


    // Return default tool bar information when all else fails
    public DTToolBarInfo getToolBarInfo(String key)
    {
        // As with getToolBarLabel, the key must already be in the map.
        ToolBarData tbInfo = fToolBarDataMap.get(key);
        // On the first call for a key, this fills iInfo for every key named by TOOL_BAR, not just
        // the one asked for. It adds any unseen keys to the map (and to the registry for
        // singletons) but creates no toolbars.
        if (tbInfo.iInfo == null)
        {
            if (getPropertyProvider() == null)
                createPropertyProvider();
            Object obj = getProperty(DTProperty.TOOL_BAR);

            // First get list of toolbar info objects
            List toolBarInfo = new ArrayList();
            if (obj instanceof DTToolBarInfo)
                toolBarInfo.add(obj);
            else if (obj instanceof DTToolBarInfo[])
                toolBarInfo.addAll(Arrays.asList((DTToolBarInfo[])obj));

            // Register each
            Iterator it = toolBarInfo.iterator();
            while (it.hasNext())
            {
                DTToolBarInfo info = (DTToolBarInfo)it.next();
                ToolBarData otherInfo = fToolBarDataMap.get(info.getKey());
                if (otherInfo == null)
                {
                    otherInfo = new ToolBarData();
                    fToolBarDataMap.put(info.getKey(), otherInfo);
                    if (isSingleton())
                    {
                        DTToolBarRegistry registry = fDesktop.getToolBarRegistry();
                        registry.register(info.getKey(), this);
                    }
                }
                // This overwrites iInfo without disposing a cached toolbar. getToolBars rebuilds
                // that toolbar on its next call if this info is a different object.
                otherInfo.iInfo = info;
            }
        }
        return tbInfo.iInfo;
    }


    // Return configuration used to create this toolbar
    // Also caches this, for the next call
    public DTToolBarConfiguration getToolBarConfiguration(String key)
    {
        ToolBarData tbInfo = fToolBarDataMap.get(key);
        if (tbInfo == null)
            return null;
        if (tbInfo.iConfig == null)
            tbInfo.iConfig = DTToolBarUtilities.recallConfiguration(fDesktop, getToolBarInfo(key));
        
        // NULL_CONFIG records that nothing was saved, so recallConfiguration is not repeated for
        // the key. Callers still receive null.
        if (tbInfo.iConfig == null)
            tbInfo.iConfig = NULL_CONFIG;
        return tbInfo.iConfig == NULL_CONFIG ? null : tbInfo.iConfig;
        
    }

    // Update toolbars to given configuration
    public void updateToolBars(String key, DTToolBarConfiguration configuration)
    {
        
        // The key must already be in the map. The non-empty branch also needs iInfo to be set.
        ToolBarData tbInfo = fToolBarDataMap.get(key);
        // A configuration with no visible items only hides the toolbar. It is neither stored nor
        // saved, so the previous configuration stays in effect.
        if (configuration.getVisibleItemKeys().size() == 0) 
        {
            // Hide the toolbar when no items are visible
            if (fInternalFrame != null)
                fInternalFrame.getToolBarContainer().setToolBarVisible(key, tbInfo.iLabel, false);
        }
        else
        {
            // The configuration is stored even when no toolbar has been built yet. A toolbar
            // created later picks it up through getToolBarConfiguration.
            tbInfo.iConfig = configuration;
            if (tbInfo.iToolBar != null)
            {
                // Update toolbar, and position with layout manager
                DTToolBarFactory.udpateToolBar(
                        tbInfo.iToolBar,
                        tbInfo.iInfo.getToolSet(),
                        configuration,
                        getUnderlyingPropertyProvider());
              
                tbInfo.iToolBar.revalidate();
                tbInfo.iToolBar.repaint();
            }

            // Only singletons save their configuration
            if (isSingleton())
                DTToolBarUtilities.saveConfiguration(fDesktop, tbInfo.iInfo, configuration);
        }
    }

    
    ////////////////////////////////////////////////////////////////////
    //
    // Static definitions
    //
    ////////////////////////////////////////////////////////////////////

    private final static List<String> emptyListOfStrings = Collections.emptyList();
    /**
     * A sentinel compared by identity only. It is never handed out by getToolBarConfiguration.
     */
    private final static DTToolBarConfiguration NULL_CONFIG = new DTToolBarConfiguration(emptyListOfStrings);

    /// XML Tags
   protected static final String NAME_ATTRIBUTE                    = "Name";
   protected static final String TITLE_ATTRIBUTE                   = "Title";
   protected static final String TITLE_RESOURCE_ATTRIBUTE         = "TitleResource";
   protected static final String GUEST_ATTRIBUTE                   = "Guest";
   protected static final String YES_VALUE                         = "yes";
   protected static final String NO_VALUE                          = "no";
   protected static final String SHOW_ATTRIBUTE                    = "Show";
   protected static final String DOCK_ATTRIBUTE                    = "Dock";
   protected static final String CONTEXT_ATTRIBUTE                 = "Context";
   protected static final String DOCKED_VALUE                      = "docked";
   protected static final String UNDOCKED_VALUE                    = "undocked";
   protected static final String NESTED_VALUE                      = "nested";
   protected static final String SELECTION_ORDER_ATTRIBUTE         = "SelectionOrder";

}
