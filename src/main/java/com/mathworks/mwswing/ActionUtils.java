package com.mathworks.mwswing;

import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Helpers for actions.
 */
public final class ActionUtils
{
    private ActionUtils()
    {
    }

    /**
     * Sets the name of an action. When <code>setAmpersand</code> is true, an ampersand in the name
     * marks the mnemonic ("&amp;Copy" gives the name "Copy" and the mnemonic C; a doubled
     * ampersand stands for one); otherwise the name is taken as it is and any mnemonic removed.
     */
    public static void setName( final Action action, final String name, final boolean setAmpersand )
    {
        action.putValue( MJAbstractAction.AMPERSAND_IS_MNEMONIC, Boolean.valueOf( setAmpersand ) );
        Integer mnemonic = null;
        if ( setAmpersand && name != null ) {
            for ( int i = 0; i < name.length() - 1 && mnemonic == null; i++ ) {
                if ( name.charAt( i ) == '&' && name.charAt( ++i ) != '&' ) {
                    mnemonic = KeyEvent.getExtendedKeyCodeForChar( name.charAt( i ) );
                }
            }
        }
        action.putValue( Action.NAME, setAmpersand ? MJUtilities.exciseMnemonic( name ) : name );
        action.putValue( Action.MNEMONIC_KEY, mnemonic );
    }

    /**
     * Sets the action of a button whose selection follows an {@link MJAbstractAction}'s "checked"
     * state, through <code>setter</code> (the button's <code>super.setAction</code>): the button
     * takes the new action's state, and its changes pass to that action, no longer to the old one.
     */
    static void setSelectingAction(AbstractButton button, Action action, Consumer<Action> setter)
    {
        if (button.getAction() instanceof MJAbstractAction) {
            button.removeItemListener((ItemListener) button.getAction());
        }
        setter.accept(action);
        if (action instanceof MJAbstractAction) {
            button.setSelected(((MJAbstractAction) action).isSelected());
            button.addItemListener((ItemListener) action);
        }
    }

    /** Selects the button as an MJAbstractAction is, when the property changed is its "checked" state. */
    static void selectFromAction(AbstractButton button, Action action, String propertyName)
    {
        if (MJAbstractAction.SELECTED_PROPERTY.equals(propertyName) && action instanceof MJAbstractAction) {
            button.setSelected(((MJAbstractAction) action).isSelected());
        }
    }
}
