package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Top-level window of a desktop. It registers with its Desktop while it exists, and holds a
 * toolbar container at the top, the frame's contents in the center and an optional status bar at
 * the bottom. The bounds and state of the window are kept in the DTLocation it was placed by.
 */
public abstract class DTFrame extends MJFrame {

    protected Desktop fDesktop;
    protected DTToolBarContainer fToolBarContainer;
    protected DTMenuBar fMenuBar;
    /** The location whose bounds follow this window's */
    protected DTLocation fLocation;

    private Component fCenter;
    private Component fStatusBar;
    private boolean fStatusBarVisible = true;
    private MJAbstractAction fToggleStatusBarAction;
    private boolean fIsClosing;
    private boolean fIsDisposed;

    protected DTFrame(Desktop desktop, String title) {
        setTitle(title);
        fDesktop = desktop;
        getContentPane().setLayout(new BorderLayout());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                fIsClosing = true;
                try {
                    attemptClose();
                } finally {
                    fIsClosing = fIsDisposed;
                }
            }

            public void windowActivated(WindowEvent e) {
                frameActivated();
            }
        });
        addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                updateLocation();
            }

            public void componentResized(ComponentEvent e) {
                updateLocation();
            }
        });
        addWindowStateListener(new WindowAdapter() {
            public void windowStateChanged(WindowEvent e) {
                if (fLocation instanceof DTFloatingLocation) {
                    int state = e.getNewState();
                    ((DTFloatingLocation) fLocation).setMaximized((state & MAXIMIZED_BOTH) == MAXIMIZED_BOTH);
                    ((DTFloatingLocation) fLocation).setMinimized((state & ICONIFIED) != 0);
                }
            }
        });
        desktop.addFrame(this);
    }

    public Desktop getDesktop() {
        return fDesktop;
    }

    public boolean isMainFrame() {
        return false;
    }

    /** Whether the window is being closed by the user, or has been disposed. */
    public boolean isClosing() {
        return fIsClosing;
    }

    /** Adds a client at the location, which this frame takes over. */
    public abstract void addClient(DTClient client, DTLocation location);

    public abstract void removeClient(DTClient client);

    /**
     * Adds a client without showing it: the client is placed, and then marked hidden, so a later
     * show finds it in place.
     */
    public void addClientHidden(DTClient client, DTLocation location) {
        addClient(client, location);
        if (client.getLocation() != null) {
            client.setLocationHidden(client.getLocation());
        }
    }

    /** Records the frame's state before a layout is saved; the default does nothing. */
    public void saveState() {
    }

    public void mainFrameCreated() {
        if (fMenuBar != null) {
            fMenuBar.mainFrameCreated();
        }
    }

    public void mainFrameDestroyed() {
        if (fMenuBar != null) {
            fMenuBar.mainFrameDestroyed();
        }
    }

    /** Called when the user closes the window. */
    protected abstract void attemptClose();

    /** Called when the window becomes active; the default does nothing. */
    protected void frameActivated() {
    }

    /** Called when an internal frame in this window is selected or deselected. */
    void internalFrameSelected(DTInternalFrame frame, boolean selected) {
    }

    public DTToolBarContainer getToolBarContainer() {
        return fToolBarContainer;
    }

    /** Replaces the menu bar with one the desktop makes for the client and group. */
    void installMenuBar(DTClient client, DTGroup group) {
        if (fMenuBar != null) {
            fMenuBar.dispose();
        }
        fMenuBar = fDesktop.createMenuBar(this, client, group);
        setJMenuBar(fMenuBar);
        getRootPane().revalidate();
    }

    void setCenter(Component center) {
        if (fCenter != null) {
            getContentPane().remove(fCenter);
        }
        fCenter = center;
        if (center != null) {
            getContentPane().add(center, BorderLayout.CENTER);
        }
        getContentPane().validate();
        getContentPane().repaint();
    }

    /* Status bar */

    public boolean hasStatusBar() {
        return fStatusBar != null;
    }

    public boolean isStatusBarVisible() {
        return fStatusBar != null && fStatusBarVisible;
    }

    void setStatusBar(Component statusBar) {
        if (fStatusBar != null) {
            getContentPane().remove(fStatusBar);
        }
        fStatusBar = statusBar;
        if (statusBar != null) {
            statusBar.setVisible(fStatusBarVisible);
            getContentPane().add(statusBar, BorderLayout.SOUTH);
        }
        getContentPane().validate();
    }

    void setStatusBarVisible(boolean visible) {
        fStatusBarVisible = visible;
        if (fStatusBar != null) {
            fStatusBar.setVisible(visible);
            getContentPane().validate();
        }
        getToggleStatusBarAction().setSelected(visible);
    }

    /** Checked action that shows or hides the status bar. */
    public MJAbstractAction getToggleStatusBarAction() {
        if (fToggleStatusBarAction == null) {
            fToggleStatusBarAction = new MJAbstractAction("Status Bar", fStatusBarVisible) {
                public void actionPerformed(ActionEvent e) {
                    setStatusBarVisible(!isStatusBarVisible());
                }
            };
            fToggleStatusBarAction.setComponentName("ToggleStatusBar");
        }
        return fToggleStatusBarAction;
    }

    /* Placement */

    void setFrameIcon(Icon icon) {
        if (icon instanceof ImageIcon) {
            setIconImage(((ImageIcon) icon).getImage());
        }
    }

    /**
     * Places the window as the location says; the location then follows the window.
     */
    void applyLocation(DTLocation location) {
        fLocation = location;
        placeWindow(this, location, fDesktop);
        if (location.isMaximized()) {
            setExtendedState(MAXIMIZED_BOTH);
        } else if (location.isMinimized()) {
            setExtendedState(ICONIFIED);
        }
        updateLocation();
    }

    /**
     * Sets the bounds of a window from a location. A size or position the location leaves unset
     * is taken from the window's preferred size, or cascaded from the main frame.
     */
    static void placeWindow(Window window, DTLocation location, Desktop desktop) {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle bounds = new Rectangle(window.getBounds());
        boolean sizeSet = false;
        boolean locationSet = false;
        if (location instanceof DTFloatingLocation) {
            DTFloatingLocation floating = (DTFloatingLocation) location;
            floating.initializeSize(screen.getSize());
            floating.initializeLocation(screen);
            sizeSet = floating.isSizeInitialized();
            locationSet = floating.isLocationInitialized();
        }
        if (sizeSet) {
            bounds.setSize(location.getFrameSize());
        } else if (bounds.width <= 0 || bounds.height <= 0) {
            Dimension size = window.getPreferredSize();
            bounds.setSize(Math.max(Math.min(size.width, screen.width), 300), Math.max(Math.min(size.height, screen.height), 200));
        }
        if (locationSet) {
            bounds.setLocation(location.getFrameLocation());
        } else {
            Frame main = desktop.getMainFrame();
            if (main != null && main != window && main.isShowing()) {
                int offset = 30 * (1 + desktop.getFrames().size() % 8);
                bounds.setLocation(main.getX() + offset, main.getY() + offset);
            } else {
                bounds.setLocation(screen.x + (screen.width - bounds.width) / 2, screen.y + (screen.height - bounds.height) / 2);
            }
        }
        window.setBounds(bounds);
    }

    private void updateLocation() {
        if (fLocation != null && getExtendedState() == NORMAL && getWidth() > 0) {
            fLocation.setFrameBounds(getBounds());
        }
    }

    public void dispose() {
        if (!fIsDisposed) {
            fIsDisposed = true;
            fIsClosing = true;
            fDesktop.removeFrame(this);
            if (fMenuBar != null) {
                fMenuBar.dispose();
            }
        }
        super.dispose();
    }
}
