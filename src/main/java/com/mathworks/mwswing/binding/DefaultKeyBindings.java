/*
 * Holds one shared KeyBindingManager, which is filled when the class loads. Actions and a default
 * context are registered from bundled XML resources. The platform's default set is then made
 * current, and the manager's offered default sets are limited to that single set.
 */
package com.mathworks.mwswing.binding;

import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;

import java.util.Collections;

/**
 * Class which holds a KeyBindingManager using the default key bindings.
 */
public class DefaultKeyBindings {

    /** Singleton. */
    private static final KeyBindingManager sManager = new KeyBindingManager();

    /** Default context. */
    public static final String DEFAULT_CONTEXT_ID = "DefaultContext";

    /**
     * Initialise the default keybindings in the static block.
     */
    static {
        // Any failure is printed and logged instead of being thrown, so class loading still
        // succeeds. If parsing stops part way, the manager may be left with only some of its
        // actions or contexts registered.
        try {
            sManager.parseAndRegisterActions(DefaultKeyBindings.class.getResourceAsStream("/com/mathworks/mwswing/binding/resources/DefaultCommonActions.xml"));
            sManager.parseAndRegisterContexts(DefaultKeyBindings.class.getResourceAsStream("/com/mathworks/mwswing/binding/resources/DefaultContext.xml"));
            sManager.setCurrentKeyBindingSet(getSetForPlatform().getID());
            sManager.limitAvailableDefaultSets(Collections.unmodifiableCollection(Collections.singletonList(getSetForPlatform())));
        } catch (Exception e) {
            e.printStackTrace(System.out);
            Log.logException(e);
        }
    }

    public static KeyBindingManager getManager() {
        return sManager;
    }

    private static DefaultKeyBindingSet getSetForPlatform() {
        // Returns MAC on Macintosh and WINDOWS on every other platform, including platforms where
        // KeyBindingManager's own initial choice is EMACS.
        return PlatformInfo.isMacintosh() ? DefaultKeyBindingSet.MAC : DefaultKeyBindingSet.WINDOWS;
    }

    /** no shared instances. */
    private DefaultKeyBindings() {}
}
