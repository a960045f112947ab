package com.mathworks.mwswing.dialog;

import com.mathworks.mwswing.MJFileChooser;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.NativeJava;
import com.mathworks.util.NativeMacObjC;
import com.mathworks.util.PlatformInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.EventListener;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Opens a folder dialog (native Windows or Mac, or the Swing chooser) and reports the result to
 * listeners. A chosen folder goes to ActionListeners with the absolute path as the action command.
 * A cancel goes to CancellationListeners with a null command.
 */
public class MJFolderChooser {

    private final Component fComponent;
    private final EventListenerList fListeners;
    private File fDirectory;
    private final String fMessage;
    private boolean fUseJava = false;
    
    /**
     * Utility method that invokes a browse for folder dialog.  Suited to
     * use in the case where the default [ok] button is to be used.  If the caller
     * wants more control over the content and behavior of the dialog, they
     * should use the methods and classes provided in this file
     *
     * @param scrWin   - window to use as the parent for the dialog.
     * @param message  - message to be displayed above the file chooser
     *                   (on platforms other than Windows a default title is used)
     * @param act      - ActionListener that is invoked when a folder is selected
     */
    public static synchronized void browseForFolder(final Component scrWin,
                                                    String message,
                                                    final ActionListener act) {
        // Delegates with no start directory, so the dialog starts at the default seed directory.
        browseForFolder(scrWin, message, act, null);
    }
    
    /**
     * As above, with a file specifying the possible browsing start location.
     * 
     * @param scrWin   - window to use as the parent for the dialog.
     * @param message  - message to be displayed above the file chooser
     *                   (on platforms other than Windows a default title is used)
     * @param act      - ActionListener that is invoked when a folder is selected
     * @param dir      - The Directory to start browsing from, may be null
     */
    public static synchronized void browseForFolder(final Component scrWin,
                                                    String message,
                                                    final ActionListener act,
                                                    final File dir) {
        // The class lock covers building and launching the chooser. On Windows the dialog itself
        // runs on its own thread, so the lock is released before the user answers.
        String msg = message;
        
        // The caller's message is used only on Windows. Other platforms always get the localized
        // default title.
        if (!PlatformInfo.isWindows()) {
            msg = MJUtilities.intlString("dialog.MJFolderChooser.Title");
        }
        MJFolderChooser chooser = new MJFolderChooser(scrWin, msg);
        chooser.addActionListener(act);
        chooser.setInitialDirectory(dir);
        chooser.browse();
    }
    
    /**
     * Creates a new MJFolderChooser which can be used to browse to a folder
     *
     * @param scrWin   - window to use as the parent for the dialog.
     * @param title    - The title of this dialog.
     */
    public MJFolderChooser(final Component scrWin, final String title) {
        fComponent = scrWin;
        fMessage = title;
        fListeners = new EventListenerList();
    }
    
    /**
     * Used to use java swing dialogs instead of native dialogs.  When using
     * this method, it should be sent false to change the dialog back to
     * native.
     * @param b true to use java swing dialogs
     */
    public void setUseJavaDialogs(final boolean b) {
        // The choice persists for every later browse() on this instance until it is set back to
        // false.
        fUseJava = b;
    }
    
   /**
    * Sets the initial directory for this dialog, if not set a default directory
    * will be used.
    * 
    * @param dir - location to be used as initial directory
    */
   public void setInitialDirectory(final File dir) {
       // Null means the default seed directory from FactoryUtils.
       fDirectory = dir;
   }
       
   /**
    * Returns the initial directory for file chooser dialog
    * 
    * @return initial directory for file chooser dialog
    */
   public File getInitialDirectory() {
       return fDirectory;
   }
        
    /**
     * <p>Add an <code>ActionListener</code> to the chooser.</p>
     * <p/>
     * <p>The <code>ActionEvent</code> source property is set to this
     * <code>MJFolderChooser</code>, and the event's
     * <code>ActionCommand</code> property will contain the string
     * representation of the chosen folder's full pathname.
     * </p>
     *
     * @param listener the listener to be added.
     */
    public void addActionListener(final ActionListener listener) {
        fListeners.add(ActionListener.class, listener);
    }
        
    /**
     * Removes an <code>ActionListener</code> from the chooser.
     *
     * @param listener the listener to be removed.
     */
    public void removeActionListener(final ActionListener listener) {
        fListeners.remove(ActionListener.class, listener);
    }
    
    /**
     * A null path is the single signal for cancellation. Every dialog path funnels through here,
     * so listeners see one event per browse.
     */
    private void dialogClosed(final String path) {
        final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, path);
        if (path != null) {
            fireActionPerformed(e);
        } else {
            fireDialogCancelled(e);
        }
    }
    
    /**
     * Fires an ActionEvent to all ActionListeners.
     */
    private void fireActionPerformed(final ActionEvent evt) {
        // Listeners are always called later on the event dispatch thread, even when the dialog
        // closed on the Windows worker thread or synchronously inside browse().
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Object[] listeners = fListeners.getListenerList();
                // The listener list holds (class, listener) pairs. Walking back from the last pair
                // in steps of 2 notifies the most recently added listener first. For 3 pairs the
                // length is 6, so i visits 4, 2 and 0.
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] == ActionListener.class) {
                        ((ActionListener) listeners[i + 1]).actionPerformed(evt);
                    }
                }
            }
        });
    }
      
    /**
     * Add a CancellationListener to the chooser.  The <code>ActionEvent</code>
     * source property is set to this <code>MJFolderChooser</code>, and the event's
     * <code>ActionCommand</code> property will be <code>null</code>.
     *
     * @param listener the CancellationListener to be added.
     */
    public void addCancellationListener(final CancellationListener listener) {
        fListeners.add(CancellationListener.class, listener);
    }
    
    /**
     * Removes a <code>CancellationListener</code> from the chooser.
     *
     * @param listener the CancellationListener to be removed.
     */
    public void removeCancellationListener(final CancellationListener listener) {
        fListeners.remove(CancellationListener.class, listener);
    }
    
    /**
     * Fires an ActionEvent to all CancellationListeners.
     */
    private void fireDialogCancelled(final ActionEvent evt) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Object[] listeners = fListeners.getListenerList();
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] == CancellationListener.class) {
                        ((CancellationListener) listeners[i + 1]).dialogCancelled(evt);
                    }
                }
            }
        });
    }
    
    /**
     * Displays the browse for folder dialog.
     *
     * On Windows, this method runs asynchronously.  On other platforms, it
     * runs synchronously.
     */
    public void browse() {
        // fUseJava forces the Swing chooser on every platform. The Windows branch returns at once,
        // and the result arrives later through the listeners.
        if (PlatformInfo.isWindows() & !fUseJava) {
            //use a separate thread for windows
            new Thread(new WindowsFolderBrowser()).start();
        } else if (PlatformInfo.isMacintosh() & !fUseJava) {
            macFolderBrowse();
        } else {
            javaFolderBrowse();
        }
    }
    
    /**
     * Displays the browse for folder dialog.
     *
     * On Unix platforms, the dialog is shown later on the event dispatch
     * thread.  On other platforms, this behaves like browse().
     */
    public void browseAsynchronously() {
        // Only Unix defers the whole browse to the event dispatch thread. Elsewhere this is the
        // same as browse().
        if (PlatformInfo.isUnix()) { //run on the event dispatch thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    browse();                    
                }
            });
        } else {
            browse();
        }        
    }
    
    /**
     * Runs off the event dispatch thread. A null parent passes a 0 window handle to the native
     * call.
     */
    private class WindowsFolderBrowser implements Runnable {
        public void run() {
            final String newFolderName = NativeJava.windowsBrowseForFolder(
                    fComponent == null ? 0L : NativeJava.hWndFromComponent(fComponent), fMessage, fDirectory);
            if (null != newFolderName) {
                dialogClosed(newFolderName);
            } else {
                dialogClosed(null);
            }
        }
    }
    
    private void javaFolderBrowse() {
        // With no initial directory, the chooser starts at the seed directory.
        MJFileChooser chooser = new MJFileChooser(fDirectory != null ?
                fDirectory.getAbsolutePath() : FactoryUtils.getDirectorySeed());
        chooser.setDialogTitle(fMessage);
        // Hidden files are shown so hidden folders can be listed and chosen.
        chooser.setFileHidingEnabled(false);
        chooser.setFileSelectionMode(MJFileChooser.DIRECTORIES_ONLY);
        String buttonName = null;
        // On the Mac the standard dialog type is kept, and the null button text leaves the
        // chooser's own approve label. Elsewhere a custom dialog gets the localized OK text.
        if (!PlatformInfo.isMacintosh()) {
            chooser.setDialogType(MJFileChooser.CUSTOM_DIALOG);
            buttonName = MJUtilities.intlString("dialog.MJFolderChooser.OK");
        }
        // showDialog blocks until the user answers. Any result other than APPROVE_OPTION,
        // including closing the window, counts as cancel.
        if (chooser.showDialog(fComponent, buttonName) == MJFileChooser.APPROVE_OPTION) {
            dialogClosed(chooser.getSelectedFile().getAbsolutePath()); 
        } else { //user hit cancel
            dialogClosed(null);
        }
    }
    
    private void macFolderBrowse() {
        // The title is always the localized default, so fMessage is not used on the Mac. A null
        // initial directory falls back to the seed directory.
        NativeMacObjC.showNativeMacOpenDialog(fDirectory != null ? fDirectory : new File(FactoryUtils.getDirectorySeed()), null, MJUtilities.intlString("dialog.MJFolderChooser.Title"), fComponent, new MacCallback(), false, true);
    }
    
    /**
     *
     * This interface is used by the folder chooser to handle user cancellation of
     * the browse dialog
     *
     */
    public interface CancellationListener extends EventListener {
        /**
         * The event's action command is null, and its source is the chooser.
         */
        void dialogCancelled(ActionEvent e);
    }
        
    public class MacCallback implements NativeMacObjC.FileDialogRequester {
        public void callback(File file, String[] files, Boolean approved) {
            // approved must be non-null. Only Boolean.TRUE counts as a chosen folder, and file is
            // read only in that case.
            if (approved.equals(Boolean.TRUE)) {
                dialogClosed(file.getAbsolutePath()); 
            } else { //user hit cancel
                dialogClosed(null);
            }
        }
    }
}
