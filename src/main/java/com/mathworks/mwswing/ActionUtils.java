package com.mathworks.mwswing;

import java.awt.event.KeyEvent;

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
}
