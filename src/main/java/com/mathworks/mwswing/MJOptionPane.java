/*
 * Builds the modal dialog that shows an option pane, as an MJDialog owned by the window that holds
 * the parent. Listeners tie the pane's value to the dialog: a set value hides it, closing it sets
 * the value null, showing it resets the value, and first focus selects the initial value.
 */
package com.mathworks.mwswing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The option pane class to use in place of <code>JOptionPane</code>; its dialogs are
 * {@link MJDialog}s.
 */
public class MJOptionPane extends JOptionPane
{
    public MJOptionPane(Object message, int messageType, int optionType)
    {
        super(message, messageType, optionType);
    }

    /**
     * Like <code>JOptionPane.createDialog</code>, but the modal dialog returned is an
     * {@link MJDialog}. It closes when a value is set, or sets the value null when closed.
     */
    @Override
    public JDialog createDialog(Component parent, String title) throws HeadlessException
    {
        // A parent that is itself a window owns the dialog directly; otherwise its window ancestor
        // does, and with no parent there is no window.
        Window window = parent instanceof Window ? (Window) parent : parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        // A Dialog owner is kept as one; any other window that is not a Frame, or none, falls back
        // to the shared root frame.
        final MJDialog dialog = window instanceof Dialog ? new MJDialog((Dialog) window, title, true)
                : new MJDialog(window instanceof Frame ? (Frame) window : getRootFrame(), title, true);
        dialog.setComponentOrientation(getComponentOrientation());
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        dialog.setResizable(false);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        final PropertyChangeListener closer = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event)
            {
                // Only a real answer given while the dialog is shown hides it; null and
                // UNINITIALIZED_VALUE leave it as it is.
                if (dialog.isVisible() && VALUE_PROPERTY.equals(event.getPropertyName())
                        && event.getNewValue() != null && event.getNewValue() != UNINITIALIZED_VALUE) {
                    dialog.setVisible(false);
                }
            }
        };
        addPropertyChangeListener(closer);
        WindowAdapter adapter = new WindowAdapter()
        {
            private boolean iGotFocus = false;

            @Override
            public void windowClosing(WindowEvent event)
            {
                // Closing from the window frame records null, so a caller reading the value sees
                // no choice.
                setValue(null);
            }

            @Override
            public void windowClosed(WindowEvent event)
            {
                // Once closed, the dialog no longer listens to the pane or holds it in its content
                // pane.
                removePropertyChangeListener(closer);
                dialog.getContentPane().removeAll();
            }

            @Override
            public void windowGainedFocus(WindowEvent event)
            {
                // The flag limits selectInitialValue to the first focus gain, so later refocusing
                // does not move the selection back.
                if (!iGotFocus) {
                    iGotFocus = true;
                    selectInitialValue();
                }
            }
        };
        dialog.addWindowListener(adapter);
        dialog.addWindowFocusListener(adapter);
        dialog.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent event)
            {
                // Each showing clears any value left from an earlier one.
                setValue(UNINITIALIZED_VALUE);
            }
        });
        return dialog;
    }
}
