package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;

/**
 * Static helpers shared by the mwswing components: localized strings, threading checks,
 * context menus, mnemonics and the disposal of buttons.
 */
public final class MJUtilities {

    private static final ResourceBundle sResources =
            ResourceBundle.getBundle("com.mathworks.mwswing.resources.RES_MWSwing");

    private static boolean sThreadingChecksEnabled = false;

    private MJUtilities() {
    }

    /**
     * @return the localized string for a key of this library's resource bundle, or the key itself
     *         when the bundle lacks it
     */
    public static String intlString(String key) {
        try {
            return sResources.getString(key);
        } catch (MissingResourceException e) {
            Log.logException(e);
            return key;
        }
    }

    public static boolean threadingChecksEnabled() {
        return sThreadingChecksEnabled;
    }

    public static void setThreadingChecksEnabled(boolean enabled) {
        sThreadingChecksEnabled = enabled;
    }

    /**
     * When threading checks are on, reports (with its stack) a call made off the event thread.
     */
    public static void assertIsEventThread() {
        if (sThreadingChecksEnabled && !SwingUtilities.isEventDispatchThread()) {
            Log.logException(new IllegalStateException("Swing call made off the event dispatch thread"));
        }
    }

    /** Installs the defaults of the JIDE common layer for the current look and feel. */
    public static void initJIDE() {
        LookAndFeelFactory.installJideExtension();
    }

    /**
     * Shows the context menu of a component as a right click would: the target gets the mouse
     * press and release, the one this platform treats as the popup trigger marked as such. The
     * point is the caret of a text component, else the middle of the visible part.
     */
    public static void triggerContextMenu(Component source, Component target, long when) {
        Point point = null;
        if (target instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) target;
            try {
                Rectangle caret = text.modelToView(text.getCaretPosition());
                point = caret == null ? null : new Point(caret.x, caret.y + caret.height);
            } catch (BadLocationException e) {
                point = null;
            }
        }
        if (point == null) {
            Rectangle visible = target instanceof JComponent
                    ? ((JComponent) target).getVisibleRect() : new Rectangle(target.getSize());
            point = new Point(visible.x + visible.width / 2, visible.y + visible.height / 2);
        }
        boolean onRelease = PlatformInfo.isWindows();
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON3_DOWN_MASK,
                point.x, point.y, 1, !onRelease, MouseEvent.BUTTON3));
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, when, 0,
                point.x, point.y, 1, onRelease, MouseEvent.BUTTON3));
    }

    /** @return true for the keys that only modify others (Shift, Ctrl, Alt, AltGr, Meta) */
    public static boolean isModifierOnly(int keyCode) {
        return keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT
                || keyCode == KeyEvent.VK_ALT_GRAPH || keyCode == KeyEvent.VK_META;
    }

    /**
     * @return true for the right-button press that comes before the popup trigger on platforms
     *         that trigger popups on the release
     */
    public static boolean isPopupPrecursor(MouseEvent event) {
        return event.getID() == MouseEvent.MOUSE_PRESSED && !event.isPopupTrigger()
                && SwingUtilities.isRightMouseButton(event);
    }

    /**
     * @return true for the right-button release that follows the popup trigger on platforms
     *         that trigger popups on the press
     */
    public static boolean isPopupSuccesor(MouseEvent event) {
        return event.getID() == MouseEvent.MOUSE_RELEASED && !event.isPopupTrigger()
                && SwingUtilities.isRightMouseButton(event);
    }

    /**
     * Releases what a button holds on to: its action and its listeners.
     */
    public static void dispose(AbstractButton button) {
        button.setAction(null);
        for (ActionListener l : button.getActionListeners()) {
            button.removeActionListener(l);
        }
        for (ItemListener l : button.getItemListeners()) {
            button.removeItemListener(l);
        }
        for (ChangeListener l : button.getChangeListeners()) {
            button.removeChangeListener(l);
        }
    }

    public static void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Removes the ampersands that mark mnemonics: "&amp;File" gives "File"; a doubled
     * ampersand stands for one.
     */
    public static String exciseAmpersand(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length()) {
                c = text.charAt(++i);
            } else if (c == '&') {
                continue;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Removes the mnemonic from a label: its ampersand, and a trailing "(&amp;X)", the form
     * that labels in some languages take, as a whole.
     */
    public static String exciseMnemonic(String label) {
        if (label == null) {
            return null;
        }
        return exciseAmpersand(label.replaceFirst("\\s*\\(&[^&)]\\)", ""));
    }
}
