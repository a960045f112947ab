package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * The dialog class to use in place of <code>JDialog</code>. It can name the component that gets
 * the focus when it is shown.
 */
public class MJDialog extends JDialog
{
    private Component fFocusTarget;
    private boolean fFocusPending;

    public MJDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        init();
    }

    public MJDialog(Dialog owner, String title, boolean modal)
    {
        super(owner, title, modal);
        init();
    }

    private void init()
    {
        // The request is queued, so it comes after what other focus listeners do first (an
        // option pane selects its initial value then).
        addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e)
            {
                if (fFocusPending) {
                    fFocusPending = false;
                    final Component target = fFocusTarget;
                    EventQueue.invokeLater(new Runnable() {
                        public void run()
                        {
                            target.requestFocusInWindow();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the component that gets the focus each time the dialog is shown (null for the default).
     */
    public void setFocusTarget(Component target)
    {
        fFocusTarget = target;
    }

    @Override
    @Deprecated
    public void show()
    {
        // setVisible(true) comes here too.
        fFocusPending = fFocusTarget != null;
        super.show();
    }
}
