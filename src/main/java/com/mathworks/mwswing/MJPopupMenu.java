package com.mathworks.mwswing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The popup menu class to use in place of <code>JPopupMenu</code>. A menu built for one showing
 * can be told to clean itself up when it closes.
 */
public class MJPopupMenu extends JPopupMenu
{
    private PopupMenuListener fCleanupListener;

    /**
     * Sets whether the menu disposes and removes all its items once it closes, so that their
     * actions no longer hold on to them. Off by default.
     */
    public void setCleanupUponClose(boolean cleanup)
    {
        if (cleanup == (fCleanupListener != null)) {
            return;
        }
        if (cleanup) {
            fCleanupListener = new PopupMenuListener()
            {
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                    // A chosen item fires its action after the menu has closed, so the cleanup
                    // waits until then.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if (!isVisible()) {
                                cleanup();
                            }
                        }
                    });
                }

                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                }

                public void popupMenuCanceled(PopupMenuEvent e)
                {
                }
            };
            addPopupMenuListener(fCleanupListener);
        } else {
            removePopupMenuListener(fCleanupListener);
            fCleanupListener = null;
        }
    }

    private void cleanup()
    {
        for (Component item : getComponents()) {
            if (item instanceof AbstractButton) {
                MJUtilities.dispose((AbstractButton) item);
            }
        }
        removeAll();
    }
}
