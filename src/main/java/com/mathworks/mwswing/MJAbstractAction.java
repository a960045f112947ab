/*
 * Abstract Swing action that keeps most extra properties (component name, tip, status text,
 * accelerator and accelerator sequence) in AbstractAction's key/value table under fixed keys. A
 * selection flag and a button-only icon are kept in fields instead. Both are changed through
 * setters that fire property changes. Every name change goes through ActionUtils.setName. Action
 * and context IDs and key-binding updates are forwarded to a KeyBindingActionListener built for
 * this action. As an ItemListener, it copies a check box's or radio button's state into the
 * selection flag.
 */
package com.mathworks.mwswing;

import com.mathworks.mwswing.binding.KeyBindingActionListener;
import com.mathworks.mwswing.binding.KeyStrokeList;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public abstract class MJAbstractAction extends AbstractAction implements ItemListener, ExtendedAction
{
    /**
     * Selection state for toggle-style controls; only setSelected and the constructors change it,
     * and setSelected fires SELECTED_PROPERTY.
     */
    protected boolean fSelected;

    /**
     * Kept in a field rather than under "SmallIcon", so an icon given this way is not the action's
     * small icon.
     */
    protected Icon fButtonOnlyIcon;

    /**
     * Bound to this action when it is built; every key-binding method below delegates to it.
     */
    private KeyBindingActionListener fListener = new KeyBindingActionListener( this );

    // Keys for property change notifications
    static final String SELECTED_PROPERTY = "checked";

    static final String AMPERSAND_IS_MNEMONIC = "AmpersandIsMnemonic";
    
    public static final String STATUS_TEXT = "StatusText";
    public static final String TOOLBAR_TEXT = "ToolBarText";
    
    public MJAbstractAction()
    {
        super();
    }

    public MJAbstractAction( final String name )
    {
        super();
        setName( name );
    }
    
    public MJAbstractAction( final String name, final Icon icon)
    {
        // The superclass stores the name and icon; setName then stores the name again through
        // ActionUtils with ampersand handling turned on.
        super(name, icon);
        setName(name);
    }

    public MJAbstractAction( final boolean selected )
    {
        super();
        fSelected = selected;
    }

    public MJAbstractAction( final String name, final boolean selected )
    {
        super();
        setName( name );
        fSelected = selected;
    }

    public MJAbstractAction( final String name, final Icon icon, final boolean isButtonOnly )
    {
        // The name is set first, then the icon goes either to the button-only field or to the
        // small icon, never to both.
        this( name );
        if ( isButtonOnly ) {
            fButtonOnlyIcon = icon;
        } else {
            putValue("SmallIcon", icon);
        }
    }
    
    public void setName( final String name )
    {
        setName( name, true );
    }

    public void setName( final String name, final boolean setAmpersand )
    {
        ActionUtils.setName( this, name, setAmpersand );
    }

    public String getName()
    {
        // Returns null when no name has been set.
        return (String)getValue( Action.NAME );
    }

    public void setComponentName( final String name )
    {
        putValue( COMPONENT_NAME, name );
    }

    public String getComponentName()
    {
        return (String)getValue( COMPONENT_NAME );
    }

    public void setTip( final String tip )
    {
        putValue( Action.SHORT_DESCRIPTION, tip );
    }

    public String getTip()
    {
        return (String)getValue( Action.SHORT_DESCRIPTION );
    }
    
    public void setStatusText(final String text)
    {
        putValue(STATUS_TEXT, text);
    }
    
    public String getStatusText() { 
        return (String)getValue(STATUS_TEXT);
    }

    public void setSelected( final boolean selected )
    {
        this.fSelected = selected;
        // The old value "" never equals the new Boolean, so listeners get an event on every call,
        // even when the state has not changed.
        firePropertyChange( SELECTED_PROPERTY , "", this.fSelected );
    }
    
    public boolean isSelected()
    {
        return this.fSelected;
    }

    public void setButtonOnlyIcon( final Icon icon )
    {
        final Icon oldValue = fButtonOnlyIcon;
        fButtonOnlyIcon = icon;
        // The old icon is passed along so listeners can compare old and new values.
        firePropertyChange("buttonIcon", oldValue, icon);
    }

    public Icon getButtonOnlyIcon()
    {
        return fButtonOnlyIcon;
    }

    /**
     * Get the frame that this event is generated from, using one of
     * the following methods:
     * (1) Use ActionEvent.getSource(). If that is not a Component,
     *     return <code>null</code>.  Otherwise:
     * (2) Use the Component.getParent() hierarchy starting with the
     *     component originating the ActionEvent.  The first parent
     *     object that is a Frame is returned.  If a JPopupMenu is
     *     found, the InvokingComponent is retrieved and continue
     *     with the getParent() hierarchy.  If no Frame is found,
     *     <code>null</code> is returned.
     */
    public static Frame getFrame( final ActionEvent event )
    {
        Frame enclosingFrame = null;
        final Object objectGeneratingEvent = event.getSource();
        // A source that is not a Component yields null at once.
        if ( objectGeneratingEvent instanceof Component ) {
            Component component = (Component)objectGeneratingEvent;
            while ( component != null ) {
                if ( component instanceof Frame ) {
                    enclosingFrame = (Frame)component;
                    break;
                }
                // Going to the invoker lets an item in a popup menu reach the frame of the
                // component that opened the popup, rather than the popup's own parent chain.
                if ( component instanceof JPopupMenu ) {
                    component = ((JPopupMenu)component).getInvoker();
                } else {
                    component = component.getParent();
                }
            }
        }

        return enclosingFrame;
    }

    /**
     * Default implementation of the
     * <code>java.awt.event.ItemListener</code> interface.
     * Derived classes can override this to get notification
     * of the state of a check box or a radio button.
     *
     * @param e the item event
     */
    public void itemStateChanged(final ItemEvent e) {
        boolean selected = ( e.getStateChange() == ItemEvent.SELECTED );
        // setSelected fires an event on every call, so this guard calls it only on a real change;
        // for example, a DESELECTED event while fSelected is already false does nothing.
        if ( selected != isSelected() ) {
            setSelected( selected );
        }
    }

    public void setAccelerator( final KeyStroke keystroke )
    {
        putValue( Action.ACCELERATOR_KEY, keystroke );
    }

    public KeyStroke getAccelerator()
    {
        return (KeyStroke)getValue( Action.ACCELERATOR_KEY );
    }

    public void setAcceleratorSequence( final KeyStroke[] keyStrokes )
    {
        putValue( ACCELERATOR_SEQUENCE, keyStrokes );
    }

    public KeyStroke[] getAcceleratorSequence()
    {
        return (KeyStroke[])getValue( ACCELERATOR_SEQUENCE );
    }

    public void addActionInfo( String actionID,
                               String contextID,
                               String categoryID,
                               String defaultTip,
                               Icon defaultIcon )
    {
        // The listener holds these IDs; getActionID and getContextID read them back from it.
        fListener.addActionInfo( actionID, contextID, categoryID,
                                 defaultTip, defaultIcon );
    }

    public String getActionID()
    {
        return fListener.getActionID();
    }

    public String getContextID()
    {
        return fListener.getContextID();
    }

    public void keyBindingChanged( String actionID,
                                   String contextID,
                                   List<KeyStrokeList> oldKeyStrokeLists,
                                   List<KeyStrokeList> newKeyStrokeLists )
    {
        // Handled entirely by the listener; this action keeps no binding state of its own.
        fListener.keyBindingChanged( actionID, contextID, oldKeyStrokeLists,
                                     newKeyStrokeLists );
    }

}
