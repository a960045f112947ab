/*
 * Builds a fixed set of key binding objects as static constants: key stroke lists, action
 * definitions with their default bindings, three contexts that list per-context settings for those
 * actions, and one custom key binding set. Static fields and blocks run in textual order, so each
 * object is fully configured before a later one refers to it. The constructor either registers
 * these objects with a new KeyBindingManager directly or parses XML resources, and
 * getKeyBindingManager hands out that manager.
 */
package com.mathworks.mwswing.binding;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * <p/>
 * Class <code>UseCase</code> is an encapsulation of the information needed to enable
 * the keyboard binding scheme use case.
 */

public final class UseCase {
    // Key Strokes

    public static final KeyStrokeList CTRL_C = new KeyStrokeList (KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));

    public static final KeyStrokeList ALT_W = new KeyStrokeList (KeyStroke.getKeyStroke (KeyEvent.VK_W, InputEvent.ALT_MASK));

    /**
     * The SYSCTRL_ constants use KeyStrokeUtils.MENU_SHORTCUT_KEY_MASK as their modifier, while
     * the CTRL_ and ALT_ constants use fixed InputEvent masks.
     */
    public static final KeyStrokeList SYSCTRL_Q = new KeyStrokeList (KeyStroke.getKeyStroke (KeyEvent.VK_Q, KeyStrokeUtils.MENU_SHORTCUT_KEY_MASK));

    /**
     * SYSCTRL_ENTER is shared: it becomes the unspecified binding of both EVAL_CELL and
     * EVAL_SELECTED_CODE, which appear in different contexts (Editor and EML versus Command
     * Window).
     */
    public static final KeyStrokeList SYSCTRL_ENTER = new KeyStrokeList (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, KeyStrokeUtils.MENU_SHORTCUT_KEY_MASK));

    public static final KeyStrokeList SYSCTRL_E = new KeyStrokeList (KeyStroke.getKeyStroke (KeyEvent.VK_E, KeyStrokeUtils.MENU_SHORTCUT_KEY_MASK));

    public static final KeyStrokeList CTRL_INSERT = new KeyStrokeList (KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK));

    public static final KeyStrokeList CTRL_D = new KeyStrokeList (KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));

    public static final KeyStrokeList CTRL_X = new KeyStrokeList (KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));

    public static final KeyStrokeList SYSCTRL_J = new KeyStrokeList(KeyStroke.getKeyStroke(KeyEvent.VK_J, KeyStrokeUtils.MENU_SHORTCUT_KEY_MASK));

    // Action Data
   
    public static final ActionData COPY = new ActionData ("Copy", "&Copy", "Edit",
            "Puts text on the clipboard" ,
            null,
            "CommonIcon.COPY",
            null,
            "Copy Preference Label");

    static {
        // Each action is configured in the static block right after its field, with every binding
        // added before initializationFinished is called; COPY gets separate defaults per
        // DefaultKeyBindingSet, Ctrl+C for WINDOWS and Alt+W for EMACS.
        COPY.addDefaultSetBinding(DefaultKeyBindingSet.WINDOWS, CTRL_C);
        COPY.addDefaultSetBinding(DefaultKeyBindingSet.EMACS, ALT_W);
        COPY.initializationFinished();
    }

    public static final ActionData EXIT_MATLAB = new ActionData ("ExitMATLAB", "&Exit MATLAB", "File", "Closes MATLAB");

    static {
        // Unlike COPY, the remaining actions are bound through addUnspecifiedBinding and are not
        // tied to a named DefaultKeyBindingSet.
        EXIT_MATLAB.addUnspecifiedBinding(SYSCTRL_Q);
        EXIT_MATLAB.initializationFinished();
    }

    public static final ActionData EVAL_CELL = new ActionData ("EvaluateCell", "Evaluate &Cell", "Cell",
            "Evaluates a block of code",
            "Evaluate cell",
            "CommonIcon.CUT");

    static {
        EVAL_CELL.addUnspecifiedBinding (SYSCTRL_ENTER);
        EVAL_CELL.initializationFinished();
    }

    public static final ActionData EVAL_SELECTED_CODE = new ActionData ("EvalSelectedCode", "Evaluate &Selected Code", "Text",
                "Evaluates selected code in Command Window");

    static {
        EVAL_SELECTED_CODE.addUnspecifiedBinding(SYSCTRL_ENTER);
        EVAL_SELECTED_CODE.initializationFinished();
    }

    public static final ActionData DEBUG_BLOCK = new ActionData ("DebugBlock", "Debug EML &Block", "Debug",
            "Debugs an Embedded MATLAB block");

    static {
        // DEBUG_BLOCK gets no binding here; in this class its only key stroke, Ctrl+D, comes from
        // the custom set's global binding below.
        DEBUG_BLOCK.initializationFinished();
    }

    public static final ActionData BOGUS_ACTION = new ActionData ("BogusAction", "Bogus Action", "Edit",
            "Bogus Action");

    static {
        BOGUS_ACTION.addUnspecifiedBinding(SYSCTRL_J);
        BOGUS_ACTION.initializationFinished();
    }

    // Context Data

    public static final Context EDITOR_CONTEXT;

    static {
        // Each context is built from a fresh list with one ContextActionData per action it offers;
        // each entry is finished before it is added, and all entries are added before the Context
        // is constructed from the list.
        List <ContextActionData> actionData = new LinkedList<ContextActionData>();

        final ContextActionData mainCopyData = new ContextActionData(COPY);
        mainCopyData.initializationFinished();
        actionData.add (mainCopyData);

        final ContextActionData exitMatlabData = new ContextActionData (EXIT_MATLAB);
        // Exit MATLAB in the editor is given Context.NONE through setUnspecifiedFollowsContext,
        // while the COPY and EVAL_CELL entries here call no setter before being finished.
        exitMatlabData.setUnspecifiedFollowsContext(Context.NONE);
        exitMatlabData.initializationFinished();
        actionData.add (exitMatlabData);

        final ContextActionData evalCellData = new ContextActionData (EVAL_CELL);
        evalCellData.initializationFinished();
        actionData.add (evalCellData);

        EDITOR_CONTEXT = new Context ("Editor", "MATLAB Editor", actionData);
    }

    public static final Context EML_CONTEXT;

    static {
        List <ContextActionData> actionData = new LinkedList<ContextActionData>();

        final ContextActionData copyData = new ContextActionData (COPY);
        // Copy in the EML context names EDITOR_CONTEXT, so this block must stay after the block
        // that assigns EDITOR_CONTEXT, or the blank final would be read before it is assigned.
        copyData.setUnspecifiedFollowsContext(EDITOR_CONTEXT);
        copyData.initializationFinished();
        actionData.add (copyData);

        final ContextActionData evalCellData = new ContextActionData (EVAL_CELL);
        evalCellData.setUnspecifiedFollowsContext(Context.NONE);
        // The extra SYSCTRL_E binding is added only to the EML entry for EVAL_CELL; the Editor
        // entry for the same action adds none.
        evalCellData.addUnspecifiedBindings (SYSCTRL_E);
        evalCellData.initializationFinished();
        actionData.add (evalCellData);

        final ContextActionData debug = new ContextActionData (DEBUG_BLOCK);
        debug.initializationFinished ();
        actionData.add (debug);

        EML_CONTEXT = new Context ("EMLEditor", "Embedded MATLAB Editor", actionData);
    }

    public static final Context COMMAND_WINDOW_CONTEXT;

    static {
        List <ContextActionData> actionData = new LinkedList<ContextActionData>();

        final ContextActionData copyData = new ContextActionData (COPY);
        // In the Command Window, Copy gets its own per-set strokes: Ctrl+Insert for WINDOWS and
        // Ctrl+C for EMACS, so here Ctrl+C is tied to the EMACS set rather than to WINDOWS as in
        // the action's defaults.
        copyData.addKeyBinding(DefaultKeyBindingSet.WINDOWS, CTRL_INSERT);
        copyData.addKeyBinding(DefaultKeyBindingSet.EMACS, CTRL_C);
        copyData.initializationFinished();
        actionData.add (copyData);

        final ContextActionData exitMATLABData = new ContextActionData (EXIT_MATLAB);
        exitMATLABData.initializationFinished();
        actionData.add (exitMATLABData);

        final ContextActionData eval = new ContextActionData(EVAL_SELECTED_CODE);
        eval.initializationFinished();
        actionData.add (eval);

        COMMAND_WINDOW_CONTEXT = new Context ("CommandWindow", "Command Window", actionData);
    }

    // Custom Key Binding Set

    public static final CustomKeyBindingSet CUSTOM_KEY_SET;

    static {
        // The custom set takes DefaultKeyBindingSet.WINDOWS as a constructor argument; its getID()
        // and getName() values are passed on when the constructor's XML branch parses
        // CustomWindowsSet.xml.
        CUSTOM_KEY_SET = new CustomKeyBindingSet("ArbitraryID", DefaultKeyBindingSet.WINDOWS, "CustomWindowsSet.xml", false);

        // Global bindings attach a stroke to an action without naming a context: Ctrl+X for COPY
        // and Ctrl+D for DEBUG_BLOCK.
        CUSTOM_KEY_SET.addGlobalBinding (COPY, CTRL_X);

        CUSTOM_KEY_SET.addGlobalBinding(DEBUG_BLOCK, CTRL_D);

        // Per-context custom bindings pass true with a null list here and for EVAL_CELL in EML,
        // but false with an explicit list for BOGUS_ACTION, whose Ctrl+T stroke is built inline
        // rather than taken from the constants above.
        CUSTOM_KEY_SET.setCustomKeyBindings(EDITOR_CONTEXT, EXIT_MATLAB, true, null);

        List <KeyStrokeList> customBindings = new LinkedList <KeyStrokeList> ();
        customBindings.add(new KeyStrokeList(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK)));
        CUSTOM_KEY_SET.setCustomKeyBindings (EDITOR_CONTEXT, BOGUS_ACTION, false, customBindings);

        CUSTOM_KEY_SET.setCustomKeyBindings (EML_CONTEXT, EVAL_CELL, true, null);
    }

    // Construction

    private KeyBindingManager fManager;

    /**
     * If a non-<code>null</code> class is passed in, the XML files are read in
     * from its resources. If a <code>null</code> parameter is passed in, then
     * the objects will be created programmatically.
     *
     * @param pPackage class whose resources hold the XML files, or <code>null</code>
     * @throws com.mathworks.mwswing.binding.ReadWriteException
     */
    public UseCase (Class pPackage) throws ReadWriteException {
        // A null argument takes the programmatic branch. Both branches create a new manager, so
        // fManager is always set once the constructor returns normally. Class initialization has
        // already built every static object even on the XML branch, which reads CUSTOM_KEY_SET's
        // ID and name.
        if (pPackage == null) {
            fManager = new KeyBindingManager();

            // Actions

            fManager.addAction(COPY);
            fManager.addAction(EXIT_MATLAB);
            fManager.addAction(EVAL_CELL);
            fManager.addAction(EVAL_SELECTED_CODE);
            fManager.addAction(DEBUG_BLOCK);
            fManager.addAction(BOGUS_ACTION);

            // Contexts
            fManager.addContext(EDITOR_CONTEXT);
            // Contexts are added after the actions they refer to, and the custom set is added
            // after both; the XML branch keeps the same actions, contexts, custom set order.
            fManager.addContext(COMMAND_WINDOW_CONTEXT);
            fManager.addContext(EML_CONTEXT);

            // Custom Key Binding Sets
            fManager.addCustomKeyBindingSet (CUSTOM_KEY_SET);
        } else {
            fManager = new KeyBindingManager();
            // getResourceAsStream resolves each relative name against the given class's package,
            // so all six XML files are looked up beside pPackage.
            fManager.parseAndRegisterActions(pPackage.getResourceAsStream("CommonActions.xml"));
            fManager.parseAndRegisterActions(pPackage.getResourceAsStream("EMLEditorActions.xml"));
            fManager.parseAndRegisterContexts(pPackage.getResourceAsStream("EditorContext.xml"));
            fManager.parseAndRegisterContexts(pPackage.getResourceAsStream("CommandWindowContext.xml"));
            fManager.parseAndRegisterContexts(pPackage.getResourceAsStream("EMLContext.xml"));
            fManager.parseAndRegisterCustomKeyBindingSet(CUSTOM_KEY_SET.getID(), CUSTOM_KEY_SET.getName(), pPackage.getResourceAsStream("CustomWindowsSet.xml"));
        }
    }

    // Accessor method(s)

    public KeyBindingManager getKeyBindingManager () {
        // Returns the manager built by the constructor, the same instance on every call.
        return fManager;
    }
}
