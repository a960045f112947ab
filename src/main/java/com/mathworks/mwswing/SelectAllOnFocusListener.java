package com.mathworks.mwswing;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.text.JTextComponent;

/**
 * A FocusListener for a JTextComponent (or subclass) that selects all its text on focus, except
 * when focus is gained by mouse click.
 */
public class SelectAllOnFocusListener
{
    /**
     * This class is not itself a FocusListener; it owns one and can attach or detach it.
     */
    private final JTextComponent fText;
    private FocusListener fFocusListener;
    private boolean fMouseEvent;

    /**
     * Create a SelectAllOnFocusListener and register it with the JComponent. As soon as this listener is added,
     * the 'text' component is automatically set (enabled).
     *
     * @param text a JComponent.
     * @throws IllegalArgumentException if <code>text</code> is <code>null</code>.
     */
    public SelectAllOnFocusListener(JTextComponent text)
    {
        if (text == null) {
            throw new IllegalArgumentException("'text' cannot be null");
        }
        fText = text;
        fFocusListener = createFocusListener();
        fText.addFocusListener(fFocusListener);
    }

    /**
     * Register or deregister this listener with the text component, either disabling select-all-on-focus or
     * re-enabling it.
     * @param enable if <code>true</code>, select-all-on-focus will be re-enabled,
     *               else it will be disabled.
     */
    public void setEnabled(boolean enable)
    {
        // A null fFocusListener means disabled, so repeated calls never add a listener twice.
        if (enable && fFocusListener == null) {
            fFocusListener = createFocusListener();
            fText.addFocusListener(fFocusListener);
        } else if (!enable && fFocusListener != null) {
            fText.removeFocusListener(fFocusListener);
            fFocusListener = null;
        }
    }

    /**
     * Make this listener aware of {@link javax.swing.text.JTextComponent#processMouseEvent processMouseEvent}
     * events. If <code>e</code> is a mouse-pressed event, then the next focus-gained event will be ignored.
     * @param e a mouse event.
     */
    public void processMouseEvent(MouseEvent e)
    {
        // The owner must forward its mouse events here. Otherwise a click that gives focus also
        // selects all and loses the clicked caret position.
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            fMouseEvent = true;
        }
    }

    private FocusListener createFocusListener()
    {
        return new FocusListener() {
            public void focusGained(FocusEvent e)
            {
                // A component with zero width or height is skipped. The mouse flag is not cleared
                // on gain; only a permanent focus loss clears it.
                if (!fMouseEvent && fText.getWidth() > 0 && fText.getHeight() > 0) {
                    fText.selectAll();
                }
            }

            public void focusLost(FocusEvent e)
            {
                // A temporary loss, such as window deactivation, keeps the user's selection when
                // focus returns. A permanent loss re-arms select-all and moves the caret to 0,
                // which drops the selection.
                if (e.isTemporary()) {
                    fMouseEvent = true;
                } else {
                    fMouseEvent = false;
                    // force caret move to the beginning of the input
                    fText.getCaret().setDot(0);
                }
            }
        };
    }
}
