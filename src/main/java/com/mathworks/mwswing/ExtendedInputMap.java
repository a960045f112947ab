package com.mathworks.mwswing;

import com.mathworks.mwswing.binding.KeyBindingManagerListener;
import com.mathworks.mwswing.binding.KeyStrokeList;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * An InputMap that a KeyBindingManager keeps in step with the bindings of its actions: each
 * single-stroke binding maps the keystroke to the action ID, and each multi-stroke binding is
 * kept as a sequence, which KeySequenceDispatcher runs.
 */
public class ExtendedInputMap extends MInputMap implements KeyBindingManagerListener
{
    private final Map<KeyStrokeList, Object> fSequences = new LinkedHashMap<KeyStrokeList, Object>();

    public void keyBindingChanged( String actionID, String contextID, List<KeyStrokeList> oldKeyStrokeLists,
                                   List<KeyStrokeList> newKeyStrokeLists )
    {
        if ( oldKeyStrokeLists != null ) {
            for ( KeyStrokeList binding : oldKeyStrokeLists ) {
                if ( !binding.isMultiStroke() ) {
                    final KeyStroke stroke = binding.getKeyStrokes().get( 0 );
                    if ( actionID.equals( get( stroke ) ) ) {
                        remove( stroke );
                    }
                } else if ( actionID.equals( fSequences.get( binding ) ) ) {
                    fSequences.remove( binding );
                }
            }
        }
        if ( newKeyStrokeLists != null ) {
            for ( KeyStrokeList binding : newKeyStrokeLists ) {
                if ( binding.isMultiStroke() ) {
                    fSequences.put( binding, actionID );
                } else {
                    put( binding.getKeyStrokes().get( 0 ), actionID );
                }
            }
        }
    }

    /** @return the multi-stroke bindings, each mapped to its action key, read-only */
    public Map<KeyStrokeList, Object> getSequences()
    {
        return Collections.unmodifiableMap( fSequences );
    }

    public void clearSequences()
    {
        fSequences.clear();
    }
}
