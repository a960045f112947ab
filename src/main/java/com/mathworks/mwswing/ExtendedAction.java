/*
 * Defines a Swing action that also carries accelerator sequences, tips, component names, a
 * button-only icon and key-binding identity, and hears key-binding changes through
 * KeyBindingManagerListener. The string constants are property keys; MJAbstractAction, for one,
 * stores the component name and accelerator sequence in the action's value table under them. The
 * IDs that getActionID and getContextID return are the ones supplied through addActionInfo.
 */
package com.mathworks.mwswing;

import com.mathworks.mwswing.binding.KeyBindingManagerListener;
import com.mathworks.mwswing.binding.KeyStrokeUtils;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action with additional properties for accelerators, tips, component names
 * and key binding information.
 * @see javax.swing.Action
 */
public interface ExtendedAction extends Action, KeyBindingManagerListener
{
    /**
     * Repeats the KeyStrokeUtils mask so code that builds menu accelerators can take it from this
     * interface.
     */
    public static final int MENU_SHORTCUT_KEY_MASK = KeyStrokeUtils.MENU_SHORTCUT_KEY_MASK;

    public static final String COMPONENT_NAME = "ComponentName";
    public static final String MNEMONIC_INDEX = "MnemonicIndex";
    public static final String ACCELERATOR_SEQUENCE = "AcceleratorSequence";

    public static final String ACTION_CONTEXT_KEY = "ActionContext";
    public static final String ACTION_CATEGORY_KEY = "ActionCategory";

    public void setAccelerator( KeyStroke keystroke );
    public KeyStroke getAccelerator();

    public void setAcceleratorSequence( KeyStroke[] keyStrokes );
    public KeyStroke[] getAcceleratorSequence();
    public void setTip(String tip);
    public String getTip();
    public void setName( String name );
    /**
     * In MJAbstractAction the one-argument form calls this with true.
     */
    public void setName( String name, boolean setAmpersand );
    public String getName();
    public void setComponentName(String name);
    public String getComponentName();
    public void setButtonOnlyIcon( Icon icon );
    public Icon getButtonOnlyIcon();
    public void addActionInfo( String actionID,
                               String contextID,
                               String categoryID,
                               String defaultTip,
                               Icon defaultIcon );
    public String getActionID();
    public String getContextID();
}
