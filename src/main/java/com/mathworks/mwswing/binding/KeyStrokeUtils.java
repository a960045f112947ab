package com.mathworks.mwswing.binding;

import com.mathworks.util.Log;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Utilities for reading and writing KeyStrokes
 */
public final class KeyStrokeUtils {

    static final String SEQUENCE_TAG = "Sequence";
    static final String STROKE_TAG = "Stroke";
    static final String CODE_ATTRIBUTE = "code";
    static final String ALT_ATTRIBUTE = "alt";
    static final String ALT_GRAPH_ATTRIBUTE = "altgraph";
    static final String CTRL_ATTRIBUTE = "ctrl";
    static final String SYSCTRL_ATTRIBUTE = "sysctrl";
    static final String META_ATTRIBUTE = "meta";
    static final String SHIFT_ATTRIBUTE = "shift";
    static final String ON_VALUE = "on";
    /**
     * Both maps are filled once, by reflection over the public VK_ fields of KeyEvent. Only
     * Integer-valued fields are kept. If two names share a code, the name seen last wins in
     * sVK_ValueToNameMap.
     */
    static final Map<Object, String> sVK_ValueToNameMap = new HashMap<Object, String>();
    static final Map<String, Object> sVK_NameToValueMap = new HashMap<String, Object>();
    static {
        try {
            final Field[] aryFields = KeyEvent.class.getFields();
            for (final Field field : aryFields) {
                final String fieldName = field.getName();
                if (fieldName.startsWith("VK_")) {
                    Object oValue = field.get(null);
                    if (oValue instanceof Integer) {
                        sVK_ValueToNameMap.put(oValue, fieldName);
                        sVK_NameToValueMap.put(fieldName, oValue);
                    }
                }
            }
        } catch (final IllegalAccessException e) {
            Log.logException(e);
        }
    }

    /**
     * Value for the system menu shortcut key mask used when adding accelerators to menu items
     */
    public static final int MENU_SHORTCUT_KEY_MASK;
    static {
        // The Toolkit query cannot be used without a display, so a headless run falls back to the
        // Ctrl mask.
        MENU_SHORTCUT_KEY_MASK = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    }

    /**
     * Translate a KeyStroke to a string that can be displayed
     *  
     * @param keyStroke the key stroke to translate
     * @return the display text of the key stroke
     */
    public static String translateKeyStroke(final KeyStroke keyStroke) {
        if (keyStroke == null) throw new IllegalArgumentException("'stroke' cannot be null");
        return translateKeyStrokes(new KeyStrokeList(keyStroke));
    }

    /**
     * Translate a KeyStroke or an array of KeyStrokes to a string that can be displayed
     *  
     * @param keyStrokes the key strokes to translate
     * @return the display text of the key strokes, separated by spaces
     */
    public static String translateKeyStrokes(final KeyStrokeList keyStrokes) {
        if (keyStrokes == null) {
            throw new IllegalArgumentException("'strokes' cannot be null");
        }

        final StringBuilder keyText = new StringBuilder();
        // Each stroke is rendered as modifiers, a delimiter, then the key, and strokes are joined
        // by spaces. The trailing space is trimmed at the end.
        for (KeyStroke keyStroke : keyStrokes.getKeyStrokes()) {
            String delimiter = UIManager.getString("MenuItem.acceleratorDelimiter");
            // The look and feel may leave the delimiter unset or empty, so "+" is the fallback.
            if (delimiter == null || delimiter.length() == 0) {
                delimiter = "+";
            }

            final String modifiersText = KeyEvent.getModifiersExText(keyStroke.getModifiers());
            keyText.append(modifiersText).append((modifiersText.length() > 0) ? delimiter : "");

            /*
             * Strokes without a key code are shown by their key char.
             */
            if (keyStroke.getKeyCode() != KeyEvent.VK_UNDEFINED) {
                keyText.append(getKeyText(keyStroke.getKeyCode()));
            } else {
                keyText.append(keyStroke.getKeyChar());
            }
            keyText.append(" ");
        }
        return keyText.toString().trim();
    }

    /**
     * Get the key text for a given key code.  We override this method
     *  because for certain key codes, the Java VK_ name is not very readable. For
     *  example, the Java VK_ name for the comma character is "COMMA".
     * @param keyCode the key code
     * @return the display text of the key code
     */
    public static String getKeyText(int keyCode) {
        // These key codes equal their ASCII characters. For example, VK_COMMA is shown as ","
        // instead of the KeyEvent text.
        if (",./;=[\\]".indexOf(keyCode) >= 0) {
            return String.valueOf((char) keyCode);
        }
        return KeyEvent.getKeyText(keyCode);
    }

    private KeyStrokeUtils() {
    }
}
