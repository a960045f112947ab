/*
 * Keeps a group's settings in a map from DTProperty keys to arbitrary values and reports each
 * change to PropertyChangeListeners. The protected setters are thin wrappers: they pick a key, box
 * booleans into Boolean.TRUE or Boolean.FALSE and call putGroupProperty. putGroupProperty stores
 * or removes the entry and then fires an event named after the key. getGroupProperty gives null
 * for anything not set. The parent desktop reference is held outside the map and fires no events.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJStatusBar;

import java.awt.dnd.DropTargetListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public abstract class DTGroupBase implements DTGroupPropertyProvider
{
    /**
     * Kept outside the property map, so setting it notifies no listener.
     */
    private Desktop fDesktop;

    private PropertyChangeSupport fChangeSupport = new PropertyChangeSupport(this);
    /**
     * Null is never stored here, because putGroupProperty removes the key instead; a missing key
     * and a null value mean the same thing.
     */
    private HashMap<DTProperty, Object> fProperties = new HashMap<DTProperty, Object>(5);

    protected Desktop getParentDesktop()
    {
        return fDesktop;
    }

    protected void setParentDesktop(Desktop parentDesktop)
    {
        fDesktop = parentDesktop;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Protected methods to set specific DTGroup properties.
    //
    // These methods just call putGroupProperty() with the appropriate property and,
    // potentially, a true/false indication.
    ///////////////////////////////////////////////////////////////////////////

    protected void setGroupName(String name)
    {
        putGroupProperty(DTGroupProperty.NAME, name);
    }

    protected void setTitle(String title)
    {
        putGroupProperty(DTGroupProperty.TITLE, title);
    }

    protected void setIcon(Icon icon)
    {
        putGroupProperty(DTGroupProperty.ICON, icon);
    }

    protected void setSmallIcon(Icon icon)
    {
        putGroupProperty(DTGroupProperty.SMALL_ICON, icon);
    }

    protected void setMenuBar(JMenuBar menuBar)
    {
        // setToolBar, setToolBars and setToolBarInfo all write the TOOL_BAR key, so the last call
        // wins, and readers of that key may find a single JToolBar, an array of them or an array
        // of DTToolBarInfo.
        putGroupProperty(DTGroupProperty.MENU_BAR, menuBar);
    }

    protected void setToolBar(JToolBar toolBar)
    {
        putGroupProperty(DTGroupProperty.TOOL_BAR, toolBar);
    }

    protected void setToolBars(JToolBar[] toolBars)
    {
        putGroupProperty(DTGroupProperty.TOOL_BAR, toolBars);
    }

    protected void setToolBarInfo(DTToolBarInfo... toolBarList)
    {
        putGroupProperty(DTGroupProperty.TOOL_BAR, toolBarList);
    }

    protected void setStatusBar(MJStatusBar statusBar)
    {
        putGroupProperty(DTGroupProperty.STATUS_BAR, statusBar);
    }

    protected void setDropListener(DropTargetListener dropListener)
    {
        putGroupProperty(DTGroupProperty.DROP_LISTENER, dropListener);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Close vetoing, deferral and approval
    ///////////////////////////////////////////////////////////////////////////////

    protected void vetoClose()
    {
        // Both vetoClose overloads write VETO_CLOSE, this one with Boolean.TRUE and the other with
        // the caller's context, so each replaces the other.
        putGroupProperty(DTProperty.VETO_CLOSE, Boolean.TRUE);
    }

    protected void deferClose()
    {
        putGroupProperty(DTProperty.DEFER_CLOSE, Boolean.TRUE);
    }

    protected void vetoClose(Object context)
    {
        putGroupProperty(DTProperty.VETO_CLOSE, context);
    }

    protected void approveClose(Object context)
    {
        putGroupProperty(DTProperty.APPROVE_CLOSE, context);
    }

    /**
     * Set the "New" action for this group/document.
     *
     * @param newAction The action to use for the "New" action.
     */
    protected void setNewAction(Action newAction)
    {
        putGroupProperty(DTGroupProperty.NEW_ACTION, newAction);
    }

    /**
     * Set whether the toolbar can be rearranged by the end user.
     *
     * @param allow If <tt>true</tt>, toolbars are rearrangeable by the user.
     */
    protected void setAllowToolBarRearrangement(boolean allow)
    {
        putGroupProperty(DTGroupProperty.ALLOW_TOOLBAR_REARRANGEMENT,
                         allow ? Boolean.TRUE : Boolean.FALSE);
    }

    ////////////////////////////////////////////////////////////////////////
    // Extra Desktop Methods
    ////////////////////////////////////////////////////////////////////////

    protected void setAppendDocumentTitle(boolean append)
    {
        putGroupProperty(DTGroupProperty.APPEND_DOCUMENT_TITLE, append ? Boolean.TRUE : Boolean.FALSE);
    }

    ////////////////////////////////////////////////////////////////////////
    // Permit and Supplement Methods
    ////////////////////////////////////////////////////////////////////////

    protected void setNeverReopenEmpty(boolean never)
    {
        // Passing false does nothing and does not clear a policy set earlier; setReopenEvenIfEmpty
        // writes the same key, so whichever of the two was last called with true decides the
        // policy.
        if (never)
        {
            putGroupProperty(DTGroupProperty.EMPTY_REOPEN_POLICY, DTGroupProperty.NEVER);
        }
    }

    protected void setReopenEvenIfEmpty(boolean always)
    {
        if (always)
        {
            putGroupProperty(DTGroupProperty.EMPTY_REOPEN_POLICY, DTGroupProperty.ALWAYS);
        }
    }

    protected void setPermitUserClose(boolean permit)
    {
        // Because the Boolean constants are passed, repeated calls with the same flag hand over
        // the identical object, and putGroupProperty still reports that as a change.
        putGroupProperty(DTGroupProperty.PERMIT_USER_CLOSE, permit ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setPermitUserUndock(boolean permit)
    {
        putGroupProperty(DTGroupProperty.PERMIT_USER_UNDOCK, permit ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setPermitUserMinimize(boolean permit)
    {
        putGroupProperty(DTGroupProperty.PERMIT_USER_MINIMIZE, permit ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setPermitUserMaximize(boolean permit)
    {
        putGroupProperty(DTGroupProperty.PERMIT_USER_MAXIMIZE, permit ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setHideTitleWhenSolo(boolean hide)
    {
        putGroupProperty(DTProperty.HIDE_TITLE_WHEN_SOLO, hide ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setHeavyweight(boolean heavyweight)
    {
        putGroupProperty(DTProperty.HEAVYWEIGHT, heavyweight ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setAllowForcedClose(boolean allowForcedClose)
    {
        putGroupProperty(DTProperty.ALLOW_FORCED_CLOSE, allowForcedClose ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setUndockedBounding(DTProperty.Bounding bounding)
    {
        // A null bounding removes the property rather than storing null.
        putGroupProperty(DTProperty.UNDOCKED_BOUNDING, bounding);
    }

    protected void setPermitUserTile(boolean permit)
    {
        putGroupProperty(DTGroupProperty.PERMIT_USER_TILE, permit ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setPermitUserFloat(boolean permit)
    {
        putGroupProperty(DTGroupProperty.PERMIT_USER_FLOAT, permit ? Boolean.TRUE : Boolean.FALSE);
    }

    protected void setIsGuest(boolean guest)
    {
        putGroupProperty(DTGroupProperty.GUEST, guest ? Boolean.TRUE : Boolean.FALSE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods to get and set general DTGroup properties via a DTProperty
    ///////////////////////////////////////////////////////////////////////////

    public void putGroupProperty(DTProperty property, Object value)
    {
        // Read before the update so that the event can report the previous value.
        Object oldValue = fProperties.get(property);

        if (value != null)
        {
            fProperties.put(property, value);
        }
        else if (oldValue != null)
        {
            fProperties.remove(property);
        }
        else // Setting null <-> not set, so nothing to do
        {
            return;
        }

        // PropertyChangeSupport skips firing when the old and new values are equal and non-null.
        // Clearing oldValue forces an event when the same object is stored again, as with
        // setPermitUserClose(true) called twice. An equal but distinct object, such as a new
        // String with the same text, is not caught by this test and produces no event.
        if (oldValue == value)
        {
            oldValue = null; // Same object set again: still report the change
        }

        // The event name is the key's toString form, which listeners have to match.
        fChangeSupport.firePropertyChange(property.toString(), oldValue, value);
    }

    /**
     * Returns null when the property was never set or was last set to null.
     */
    public Object getGroupProperty(DTProperty property)
    {
        return fProperties.get(property);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        fChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        fChangeSupport.removePropertyChangeListener(listener);
    }

    public PropertyChangeListener[] getPropertyChangeListeners()
    {
        return fChangeSupport.getPropertyChangeListeners();
    }
}
