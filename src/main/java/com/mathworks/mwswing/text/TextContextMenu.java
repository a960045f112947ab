package com.mathworks.mwswing.text;

import com.mathworks.mwswing.ChildAction;
import com.mathworks.mwswing.MJMenuItem;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.binding.DefaultKeyBindings;
import com.mathworks.mwswing.binding.KeyBindingManager;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * A context menu useful for JTextComponents.  Provides cut/copy/paste/select-all items.
 */
public class TextContextMenu extends MJPopupMenu {

    /**
     * These items are kept so show() can enable them per component. Select-all is not stored
     * because it is never disabled.
     */
    protected JMenuItem fCutItem;
    protected JMenuItem fCopyItem;
    protected JMenuItem fPasteItem;

    /** A shared instance of TextContextMenu. */
    protected static TextContextMenu sSharedInstance = new TextContextMenu();
    
    /**
     * Creates a text context menu using the default keybinding manager and context.
     */
    public TextContextMenu() {
        this(DefaultKeyBindings.getManager(), DefaultKeyBindings.DEFAULT_CONTEXT_ID);
    }
    
    /**
     * Creates keybinding-oriented text context menu using the supplied keybinding manager and context.
     * @param kbm The keybinding manager
     * @param context The context
     */
    public TextContextMenu(final KeyBindingManager kbm, final String context) {
        
        // The manager and context are checked before any item is created, so these failures
        // register no bindings.
        if (kbm == null) {
            throw new IllegalArgumentException("KeyBindingManager supplied cannot be null");
        } else if (context == null) {
            throw new IllegalArgumentException("Context supplied cannot be null: " + context);
        } else if (!kbm.containsContext(context)) {
            throw new IllegalArgumentException("Context supplied does not exist in keybinding manager: " + context);
        }
        
        fCutItem = createMenuItem(new DefaultEditorKit.CutAction(), kbm, "cut-to-clipboard",
                context);
        fCopyItem = createMenuItem(new DefaultEditorKit.CopyAction(), kbm, "copy-to-clipboard", context);
        fPasteItem = createMenuItem(new DefaultEditorKit.PasteAction(), kbm, "paste-from-clipboard",
                context);
        // Select-all acts on the text component the event targets, and does nothing if there is
        // none.
        createMenuItem(new TextAction("select-all") {
            public void actionPerformed(final ActionEvent e) {
                final JTextComponent target = getTextComponent(e);
                if (target != null) {
                    target.selectAll();
                }
            }
        }, kbm, "select-all", context);                
    }
    
    private MJMenuItem createMenuItem(final TextAction action, 
                                      final KeyBindingManager kbm,
                                      final String actionID,
                                      final String context) {
        // Each action name must already be known to the manager. A missing one throws after any
        // earlier items were already added to the menu and bound.
        if (!kbm.containsAction(actionID)) {
            throw new IllegalArgumentException("Action '" + actionID + "' is not registered");
        }
        // The same ChildAction is both registered with the manager and shown by the menu item.
        final ChildAction ca = new ChildAction(action);
        kbm.addKeyBindingAndActionInfo(context, actionID, ca);
        final MJMenuItem mi = new MJMenuItem(ca);
        add(mi);
        return mi;
    }
    
    /**
     * Returns a shared instance of TextContextMenu
     * @return TextContextMenu
     */
    public static TextContextMenu getSharedInstance() {
        // Created once at class load with the default manager and context. All callers share it,
        // so item states reflect the most recent show().
        return sSharedInstance;
    }
    
    /**
     * Override the show method in order to set the enabled state of the menu items.
     *
     * @param component - the component to show the menu on.  It must be a
     *                    JTextComponent, otherwise an error is printed.
     * @param x         - the position on the component to show the menu.
     * @param y         - the position on the component to show the menu.
     */
    @Override
    public void show(final Component component, final int x, final int y) {
        
        // Make sure that the component is a JTextComponent
        if (!(component instanceof JTextComponent)) {
            // The menu is not shown at all for other components.
            System.err.println("Error: Trying to show TextContextMenu on other than a JTextComponent");
            return;
        }
        
        final JTextComponent textComponent = (JTextComponent)component;
        // A bare caret has start equal to end, for example 5 and 5, so cut and copy are disabled.
        final boolean selectionMade = textComponent.getSelectionStart() != textComponent.getSelectionEnd();
        final boolean editableAndEnabled = textComponent.isEditable() && textComponent.isEnabled();
        // Copy needs only a selection, so read-only or disabled text can still be copied. Cut must
        // also modify the text.
        fCutItem.setEnabled(selectionMade && editableAndEnabled);
        fCopyItem.setEnabled(selectionMade);
        final Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The clipboard is read on every show, so paste follows the current contents. Paste is
        // enabled only for text content.
        final Transferable contents = clip.getContents(this);
        fPasteItem.setEnabled(editableAndEnabled && contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor));

        // States are set before showing, so the menu never appears with stale enablement.
        super.show(textComponent, x, y);
    }
}
