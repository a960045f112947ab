/*
 * Wraps a file chooser that either delegates every call to an MJFileChooser Swing dialog or keeps
 * its own fields and shows a native dialog: on Windows through NativeJava on a new thread,
 * otherwise through NativeMacObjC with a callback. The choice is fixed per instance in fUseJava,
 * so most setters and getters branch on it. Each dialog path ends in fireChangeEvent, which marks
 * the result valid and notifies registered listeners plus the one-shot listener passed to
 * show*Dialog. Results are then read through getState, getSelectedFile(s) and getFileFilter. The
 * blocking show*Dialog overloads wait for that notification through Foxtrot.
 */
package com.mathworks.mwswing;

import com.mathworks.util.ArrayUtils;
import com.mathworks.util.FactoryUtils;
import com.mathworks.util.FileUtils;
import com.mathworks.util.NativeJava;
import com.mathworks.util.NativeMacObjC;
import com.mathworks.util.PlatformInfo;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

/**
 * Native file chooser for the Mac Finder and Windows Explorer. The Java file chooser is used
 * on X Windows or when the Swing dialog is requested.
 */
public class MJFileChooserPerPlatform {

    /**
     * One shared instance for all choosers. In native mode it is kept last in fFileFilters. In
     * Swing mode getFileFilter returns it when the Swing chooser's own accept-all filter is
     * selected.
     */
    private static final FilePatternFilter ACCEPT_ALL_FILE_FILTER = new FileExtensionFilter(
        MJUtilities.intlString("filechooser.platform.all"), "*", true); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * In native mode this is the authoritative directory. In Swing mode it is refreshed only when
     * a dialog closes, because getCurrentDirectory reads the chooser directly.
     */
    private File fCurrentDirectory;
    /**
     * Bare file names, resolved against fCurrentDirectory when read back. It starts as an empty
     * array, never null, so the length checks in the getters and Mac calls need no null test.
     */
    private String[] fSelectedFiles;
    /**
     * Used only in native mode. Insertion keeps ACCEPT_ALL_FILE_FILTER at the end whenever it is
     * present.
     */
    private final List<FilePatternFilter> fFileFilters;

    private String fTitle;
    private int fType;
    /**
     * Holds a JFileChooser option constant written by whichever dialog path finished last.
     */
    private int fState;

    private boolean fMultiSelectionEnabled;
    private boolean fFileMustExist;

    /**
     * Maps each pattern filter to the one wrapper handed to the Swing chooser. Reusing that same
     * instance lets remove and the identity lookup in getFileFilter find it.
     */
    private final Map<FilePatternFilter, FileFilter> fFileFilterHash;

    /**
     * Volatile because dialog threads (the event thread, the Windows worker thread, the Mac
     * callback) set it and the caller reads it in getState.
     */
    private volatile boolean fValidState;
    /**
     * Set from the native Windows result or, in Swing mode, from the chooser's filter list on
     * close. indexOf can leave it at -1 there.
     */
    private int fFilterIndex;
    private boolean fAcceptAllFileFilterUsed;
    private final MJFileChooser fFileChooser;

    private static final boolean DEFAULT_USE_SWING_DIALOG = PlatformInfo.isXWindows();
    /**
     * Read only by the constructors that take no explicit flag, so changing it affects later
     * instances only.
     */
    private static boolean sUseSwingDialog = DEFAULT_USE_SWING_DIALOG;

    private final boolean fUseJava;

    private EventListenerList fListenerList = new EventListenerList();
    /**
     * One-shot listener from the latest show*Dialog call; fireChangeEvent clears it after calling
     * it.
     */
    private ChangeListener fTemporaryListener;
    
    public MJFileChooserPerPlatform() {
        this(new File(FactoryUtils.getDirectorySeed()));
    }

    public MJFileChooserPerPlatform(final File file) {
        this(file, sUseSwingDialog);
    }
    
    public void setIncludeFilterExtension(boolean include) {
        if (fUseJava) {
            fFileChooser.setIncludeFilterExtension(include);
        }
        // not implemented for other platforms
    }

    public void setFileHidingEnabled(boolean b) {
        if (null != fFileChooser && fUseJava) {
            fFileChooser.setFileHidingEnabled(b);
        }
        // not implemented for other platforms
    }

    /**
     * fFileChooser stays null in native mode, which is why Java-only calls are guarded by
     * fUseJava. The final setAcceptAllFileFilterUsed(true) always takes its change branch, because
     * the field starts false. It must run after the chooser and filter list exist.
     */
    public MJFileChooserPerPlatform(final File file, final boolean useSwingDialog) {
        if (file == null) {
            throw new IllegalArgumentException("'currentDirectory' cannot be null"); //$NON-NLS-1$
        }
        fUseJava = useSwingDialog;
        
    	fValidState = false;

        fFileFilters = new Vector<FilePatternFilter>();
        fFileFilterHash = new Hashtable<FilePatternFilter, FileFilter>();
        fSelectedFiles = ArrayUtils.EmptyObjects.STRING;

        fFileChooser = fUseJava ? createJavaFileChooser(file) : null;

        fCurrentDirectory = file;
        setAcceptAllFileFilterUsed(true);
    }

    /**
     * The approve listener reads the fFileChooser field rather than the local variable. This works
     * because approval happens only after the constructor has assigned the field.
     */
    private MJFileChooser createJavaFileChooser(final File file) {
        MJFileChooser fileChooser = new MJFileChooser(file);
        fileChooser.setApproveListener(new MJFileChooser.ApproveListener() {
            public boolean approveSelection() {
                // The existence check applies only to open dialogs with fFileMustExist set; save
                // dialogs and other cases approve at once.
                if (fFileMustExist && (fFileChooser.getDialogType() == JFileChooser.OPEN_DIALOG)) {
                    File[] selFiles = fFileChooser.getSelectedFiles();
                    // Covers a chooser that reports an empty multi-selection while a single
                    // selected file is set.
                    if ((selFiles != null) && (selFiles.length == 0) && (fFileChooser.getSelectedFile() != null)) {
                        selFiles = new File[]{ fFileChooser.getSelectedFile() };
                    }
                    // An empty selection is refused. The first missing file shows an error naming
                    // its absolute path and keeps the dialog open by returning false.
                    if ((selFiles != null) && (selFiles.length > 0)) {
                        for (int i = 0; i < selFiles.length; i++) {
                            File each = selFiles[i];
                            if (!FileUtils.fileExists(each)) {
                                Object[] msgArgs = new Object[]{ each.getAbsolutePath() };
                                String fullMsg = MessageFormat.format(
                                                     MJUtilities
                                                         .intlString("mjfilechooser.fileMustExist"), msgArgs); //$NON-NLS-1$ 
                                MJOptionPane.showMessageDialog(fFileChooser, fullMsg,
                                        fFileChooser.getDialogTitle(), JOptionPane.ERROR_MESSAGE);
                                return false;
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        });
        return fileChooser;
    }

    public MJFileChooserPerPlatform(final String directory) {
        this(new File(directory));
    }

    /**
     * In Swing mode fTitle stays null, so show*Dialog still fills it with a default, though only
     * native mode uses it.
     */
    public void setDialogTitle(final String title) {
        if (fUseJava) {
            fFileChooser.setDialogTitle(title);
        } else {
            fTitle = title;
        }
    }

    public void setCurrentDirectory(final File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("'dir' cannot be null"); //$NON-NLS-1$
        }
        if (fUseJava) {
            fFileChooser.setCurrentDirectory(dir);
        } else {
            fCurrentDirectory = dir;
        }
    }

    public File getCurrentDirectory() {
        return fUseJava ? fFileChooser.getCurrentDirectory() : fCurrentDirectory;
    }

    /**
     * Native mode inserts before the trailing accept-all entry: [A, All] plus B gives [A, B, All].
     * Swing mode passes the cached wrapper through addFileFilter.
     */
    public void addChoosableFileFilter(FilePatternFilter f) {
        if (fUseJava) {
            addFileFilter(getPatternBasedFilter(f));
        } else {
            if (fFileFilters.contains(ACCEPT_ALL_FILE_FILTER)) {
                fFileFilters.add(fFileFilters.size() - 1, f);
            } else {
                fFileFilters.add(f);
            }
        }
    }

    /**
     * In Swing mode the cached wrapper is needed to match the instance the chooser holds. The
     * cache entry is dropped afterwards, even if nothing was removed.
     */
    public boolean removeChoosableFileFilter(FilePatternFilter f) {
        if (fUseJava) {
            FileFilter filter = getPatternBasedFilter(f);
            boolean removed = fFileChooser.removeChoosableFileFilter(filter);
            releasePatternBasedFilter(f);
            return removed;
        } else {
            boolean found = false;
            if (fFileFilters.contains(f)) {
                found = true;
                fFileFilters.remove(f);
            }
            return found;
        }
    }

    /**
     * Swing mode matches the chooser's current filter by identity, first against its accept-all
     * filter and then against the cached wrappers. It yields null when neither matches. Native
     * mode indexes fFileFilters with fFilterIndex, which starts at 0 and is updated only by a
     * Windows result.
     */
    public FilePatternFilter getFileFilter() {
        FilePatternFilter currFilter = null;
        if (fUseJava) {
            FileFilter fileFilter = fFileChooser.getFileFilter();
            if (fileFilter == fFileChooser.getAcceptAllFileFilter()) {
                currFilter = ACCEPT_ALL_FILE_FILTER;
            }
            Iterator<FilePatternFilter> i = fFileFilterHash.keySet().iterator();
            while (i.hasNext()) {
                FilePatternFilter patterns = i.next();
                // Matched by identity against the cached wrappers.
                if (fileFilter == fFileFilterHash.get(patterns)) {
                    currFilter = patterns;
                    break;
                }
            }
        } else {
            if (fFilterIndex < fFileFilters.size()) {
                currFilter = fFileFilters.get(fFilterIndex);
            }
        }
        return currFilter;
    }

    /**
     * Returns the last stored index without asking the Swing chooser, so in Swing mode it reflects
     * only the most recently closed dialog.
     */
    public int getFileFilterIndex() {
        return fFilterIndex;
    }

    public boolean isAcceptAllFileFilterUsed() {
        return fAcceptAllFileFilterUsed;
    }

    /**
     * Acts only on a real change. Native mode removes and re-adds the shared accept-all entry, so
     * addChoosableFileFilter appends it last again. Swing mode removes the chooser's own
     * accept-all filter before optionally re-adding it.
     */
    public void setAcceptAllFileFilterUsed(boolean b) {
        if (fAcceptAllFileFilterUsed != b) {
            fAcceptAllFileFilterUsed = b;
            if (fUseJava) {
                assert fFileChooser != null;
                fFileChooser.removeChoosableFileFilter(fFileChooser.getAcceptAllFileFilter());
                if (b) {
                    addFileFilter(fFileChooser.getAcceptAllFileFilter());
                }
            } else {
                if (fAcceptAllFileFilterUsed) {
                    removeChoosableFileFilter(ACCEPT_ALL_FILE_FILTER);
                    addChoosableFileFilter(ACCEPT_ALL_FILE_FILTER);
                } else {
                    removeChoosableFileFilter(ACCEPT_ALL_FILE_FILTER);
                }
            }
        }
    }

    /**
     * Finds the first existing filter that is not accept-all, adds f, then selects that filter. It
     * selects f only when no other filter exists. With [All], adding txt selects txt; with [All,
     * txt], adding csv still selects txt.
     */
    private void addFileFilter(FileFilter f) {
        FileFilter[] filters = fFileChooser.getChoosableFileFilters();
        FileFilter firstNonAcceptAllFilter = f;
        for (int i = 0; i != filters.length; ++i) {
            if (!filters[i].equals(fFileChooser.getAcceptAllFileFilter())) {
                firstNonAcceptAllFilter = filters[i];
                break;
            }
        }
        fFileChooser.addChoosableFileFilter(f);
        fFileChooser.setFileFilter(firstNonAcceptAllFilter);
    }

    public static FilePatternFilter getAcceptAllFileFilter() {
        return ACCEPT_ALL_FILE_FILTER;
    }

    public void setSelectedFile(File file) {
        if (fUseJava) {
            fFileChooser.setSelectedFile(file);
        } else {
            setSelectedFiles(new File[]{ file });
        }
    }

    /**
     * Native mode keeps only names, so the directory set below is what they resolve against later.
     */
    public void setSelectedFiles(File[] files) {
		if (fUseJava) {
            fFileChooser.setSelectedFiles(files);
        } else {
            fSelectedFiles = getFilenames(files);
        }

	// The first file's existing parent becomes the current directory; an empty array leaves the
	// directory unchanged.
	if ((files.length > 0) && (files[0].getParentFile() != null)
	    && (files[0].getParentFile().exists()))
	    setCurrentDirectory(files[0].getParentFile());
    }

    
    /**
     * Returns at once. Swing mode defers the modal dialog to the event thread. Native mode sets
     * fType first because showWindowsFileDialog reads it. Either way the listener is notified
     * once, from fireChangeEvent.
     */
    public void showOpenDialog(final Component parent, final ChangeListener listener) throws HeadlessException {
        if (fTitle == null) {
	        fTitle = MJUtilities.intlString("filechooser.platform.open"); //$NON-NLS-1$
	    }
	    fTemporaryListener = listener;
        if (fUseJava) {
            SwingUtilities.invokeLater(new RunnableJavaOpen(parent));
        } else {
            fType = JFileChooser.OPEN_DIALOG;
            if (PlatformInfo.isWindows()) {
                showWindowsFileDialog(parent);
            } else {
                showMacOpenDialog(parent);
            }
        }
    }
    
    /** Pops up a blocking open file dialog
     */
    public void showOpenDialog(final Component parent) throws HeadlessException {
    	// The listener sets and notifies objectToWaitOn when the dialog closes, so a dialog that
    	// closes before the wait begins is not missed. Foxtrot's Worker.post runs the waiting task
    	// off the event thread and keeps dispatching events meanwhile, so this call blocks the
    	// caller while the UI stays responsive.
    	final AtomicBoolean objectToWaitOn = new AtomicBoolean();
        showOpenDialog(parent, createSynchronousDialogSupportChangeListener(objectToWaitOn));
        // Must run after the dialog is started, since it blocks until the listener has set the
        // flag.
        createAndStartSynchronousFoxTrotTask(objectToWaitOn);
    }

    
    public void showSaveDialog(final Component parent, final ChangeListener listener) throws HeadlessException {
        if (fTitle == null) {
	        fTitle = MJUtilities.intlString("filechooser.platform.save"); //$NON-NLS-1$
	    }
	    fTemporaryListener = listener;
        if (fUseJava) {
            SwingUtilities.invokeLater(new RunnableJavaSave(parent));
        } else {
            fType = JFileChooser.SAVE_DIALOG;
            if (PlatformInfo.isWindows()) {
                showWindowsFileDialog(parent);
            } else {
                showMacSaveDialog(parent);
            }
        }
    }
    
    /** Pops up a blocking save file dialog
     */
    public void showSaveDialog(final Component parent) throws HeadlessException {
       	// Same pattern as the blocking open dialog: a fresh flag per call, the dialog started
       	// first, then the wait.
       	final AtomicBoolean objectToWaitOn = new AtomicBoolean();
        showSaveDialog(parent, createSynchronousDialogSupportChangeListener(objectToWaitOn));
        createAndStartSynchronousFoxTrotTask(objectToWaitOn);
    }
    
    /**
     * The flag is set under the same monitor the waiting task holds, so its loop condition
     * observes the change.
     */
    private static ChangeListener createSynchronousDialogSupportChangeListener(
    		final AtomicBoolean objectToNotify) {
    	return new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                synchronized (objectToNotify) {
                    objectToNotify.set(true);
                    objectToNotify.notifyAll();
                }
            }
        };
    }
    
    /**
     * The loop re-checks the flag after each wake-up. An exception from Worker.post is printed and
     * the method returns without further waiting.
     */
    private static void createAndStartSynchronousFoxTrotTask(final AtomicBoolean objectToWaitOn) {
        final Task task = new Task() {
					public Object run()	throws Exception {
		                synchronized (objectToWaitOn) {
		                    while (!objectToWaitOn.get()) {
		                        objectToWaitOn.wait();
		                    }
                        }
                        return null;
					}
                };
                try {
                	Worker.post(task);
                } catch (Exception e) {
                	e.printStackTrace();
                }
    }
    
    /**
     * fValidState is never reset after the first fireChangeEvent. A later query during a new
     * dialog returns the previous dialog's state.
     */
    public int getState() {
        if (!fValidState) {
            throw new IllegalStateException(
                "State cannot be queried before a show*Dialog has been called and completed.");
        }
        return fState;
    }

    public void setMultiSelectionEnabled(boolean b) {
        if (fUseJava) {
            fFileChooser.setMultiSelectionEnabled(b);
        } else {
            fMultiSelectionEnabled = b;
        }
    }

    public boolean isMultiSelectionEnabled() {
        return fUseJava ? fFileChooser.isMultiSelectionEnabled() : fMultiSelectionEnabled;
    }

    /**
     * Used by the Swing approve listener and passed to the Windows dialog; the Mac calls do not
     * take this field.
     */
    public void setFileMustExist(boolean b) {
        fFileMustExist = b;
    }

    /**
     * Runs on the event thread through invokeLater. The overwrite prompt is turned off for open
     * and on for save, because both dialogs share one chooser.
     */
    private class RunnableJavaOpen implements Runnable {
        private final Component iComponent;

        RunnableJavaOpen(Component parent) {
            iComponent = parent;
        }

        public void run() {
            fFileChooser.setShowOverwriteDialog(false);
            // The Swing showOpenDialog call returns only once the modal dialog closes, so
            // handleJavaDialogClosed sees the final selection.
            fState = fFileChooser.showOpenDialog(iComponent);
            handleJavaDialogClosed();
        }

    }

    private class RunnableJavaSave implements Runnable {
        private final Component iComponent;

        RunnableJavaSave(Component parent) {
            iComponent = parent;
        }

        public void run() {
            fFileChooser.setShowOverwriteDialog(true);
            fState = fFileChooser.showSaveDialog(iComponent);
            handleJavaDialogClosed();
        }
    }

    /**
     * Copies the chooser's results into this object's fields before notifying listeners, so
     * getFileFilterIndex and the shared fields match the closed dialog.
     */
    private void handleJavaDialogClosed() {
        if (fState == JFileChooser.ERROR_OPTION) {
            // Report the error state as a cancel.
            fState = JFileChooser.CANCEL_OPTION;
        }
        fCurrentDirectory = fFileChooser.getCurrentDirectory();
        fSelectedFiles = getFilenames(fFileChooser.getSelectedFiles());
        // Gives -1 if the selected filter is not among the choosable ones.
        fFilterIndex = Arrays.asList(fFileChooser.getChoosableFileFilters()).indexOf(
            fFileChooser.getFileFilter());

        fireChangeEvent();
    }

    /**
     * Keeps names only; the parent directories are discarded and later rebuilt from
     * fCurrentDirectory.
     */
    private static String[] getFilenames(final File[] files) {
        String[] result = new String[files.length];
        for (int i = 0; i != files.length; ++i) {
            result[i] = files[i].getName();
        }
        return result;
    }

    /**
     * A null value means the dialog was cancelled and leaves the directory and selection
     * unchanged. For example, "C:\d|a.txt|b.txt;2" sets filter index 2 and directory "C:\d", then
     * splits from index 5 to get "a.txt" and "b.txt". A trailing '|' adds no empty name, because
     * the loop stops when newIndex reaches the length.
     */
    private void handleWindowsReturnValues(final String receivedValue) {
        if (receivedValue != null) {
            String value = removeFilterIndex(receivedValue);
            //Strings are of the form: PATH|FILE1|FILE2|...|FILEn
            int currentIndex = value.indexOf('|');
            // Equivalent to currentIndex != -1; a value without '|' is one full path whose parent
            // becomes the directory.
            boolean multipleSelection = value.contains("|");

            if (!multipleSelection) {
                File file = new File(value);
                fCurrentDirectory = file.getParentFile();
                fSelectedFiles = new String[1];
                fSelectedFiles[0] = file.getName();
            } else {
                fCurrentDirectory = new File(value.substring(0, currentIndex));
                final List<String> fileList = new LinkedList<String>();
                int newIndex = currentIndex + 1;
                while ((currentIndex != -1) && (newIndex < value.length())) {
                    currentIndex = value.indexOf('|', newIndex);
                    if (currentIndex != -1) {
                        fileList.add(value.substring(newIndex, currentIndex));
                        newIndex = currentIndex + 1;
                    } else {
                        fileList.add(value.substring(newIndex));
                    }
                }
                fSelectedFiles = fileList.toArray(new String[fileList.size()]);
            }
        }
    }

    /**
     * Everything after the last ';' is the filter index, so "C:\a.txt;1" sets index 1 and returns
     * "C:\a.txt". Using the last ';' keeps any earlier ';' in the path.
     */
    private String removeFilterIndex(String s) {
        int n = s.lastIndexOf(';');
        assert n != -1 : "filter delimiter ';' not found in " + s;
        fFilterIndex = Integer.parseInt(s.substring(n + 1));
        return s.substring(0, n);
    }

    /**
     * Native mode returns null when nothing is selected and returns the directory itself when the
     * first name is null.
     */
    public File getSelectedFile() {
        if (fUseJava) {
            return fFileChooser.getSelectedFile();
        } else {
            if (fSelectedFiles.length == 0) {
                return null;
            }
            if (fSelectedFiles[0] == null) {
                return fCurrentDirectory;
            } else {
                return new File(fCurrentDirectory, fSelectedFiles[0]);
            }
        }
    }

    /**
     * Each stored name is resolved against the current directory; no selection gives an empty
     * array.
     */
    public File[] getSelectedFiles() {
        if (fUseJava) {
            return fFileChooser.getSelectedFiles();
        } else {
            File[] result = new File[fSelectedFiles.length];
            for (int i = 0; i != result.length; ++i) {
                result[i] = new File(fCurrentDirectory, fSelectedFiles[i]);
            }
            return result;
        }
    }

    /**
     * Existing instances keep the mode fixed at their construction.
     */
    public static void setUseSwingDialog(boolean useSwingDialog) {
        sUseSwingDialog = useSwingDialog;
    }

    public static void restoreUseDefaultSwingDialogSetting() {
        setUseSwingDialog(DEFAULT_USE_SWING_DIALOG);
    }

    //For Mac, use Native file chooser
    // Invoke the showNativeMacOpenDialog which does the work of showing the Mac Finder window
    private void showMacOpenDialog(final Component component) {
        // The first stored name, if any, becomes the initial file. The result arrives later in
        // MacCallbackClass.
        NativeMacObjC.showNativeMacOpenDialog(fCurrentDirectory, fSelectedFiles.length == 0 ? null : fSelectedFiles[0], fTitle, component,
            new MacCallbackClass(), fMultiSelectionEnabled, false);
    }

    private void showMacSaveDialog(final Component component) {
        NativeMacObjC.showNativeMacSaveDialog(fCurrentDirectory, fSelectedFiles.length == 0 ? null : fSelectedFiles[0], fTitle, component,
            new MacCallbackClass());
    }

    /**
     * On cancel only the state changes; the previous directory and names stay. The filter index is
     * not updated on this path.
     */
    private class MacCallbackClass implements NativeMacObjC.FileDialogRequester {
        //Callback is received when other processing is over, such as cancelling
        //or choosing an option in open/save dialog
        public void callback(File currentDirectory, String[] selectedFiles, Boolean approved) {
            if (approved.equals(Boolean.FALSE)) {
                fState = JFileChooser.CANCEL_OPTION;
            } else {
                fState = JFileChooser.APPROVE_OPTION;
                fCurrentDirectory = currentDirectory;
                fSelectedFiles = selectedFiles;
            }
            fireChangeEvent();
        }
    }

    // For windows, use the separately-compiled Windows-specific dll to invoke a native file chooser
    private void showWindowsFileDialog(final Component component) {
        // A null parent is passed as window handle 0. All arguments are captured now, so later
        // setter calls do not affect the open dialog. The new thread keeps the caller from
        // blocking on the native call.
        final RunnableWindowsDispatch runnableWindowsDispatch = new RunnableWindowsDispatch(
            component == null ? 0 : NativeJava.hWndFromComponent(component), fType == JFileChooser.OPEN_DIALOG,
            fCurrentDirectory.getAbsolutePath(), fSelectedFiles, createWindowsFilterString(), fTitle, fMultiSelectionEnabled, fFileMustExist);
        Thread t = new Thread(runnableWindowsDispatch);
        t.start();
    }

    /**
     * Entries follow list order, so with accept-all in use its entry comes last. Two filters give
     * for example "Text!*.txt;*.text!Images!*.png!".
     */
    private String createWindowsFilterString() {
        final StringBuffer stringBuffer = new StringBuffer();
        for (FilePatternFilter filter : fFileFilters) {
            appendEntryForFilter(stringBuffer, filter);
        }
        return stringBuffer.toString();
    }

    /**
     * Patterns are joined by ';' with none after the last one. A filter with no patterns yields
     * "Description!!".
     */
    private static void appendEntryForFilter(StringBuffer stringBuffer, FilePatternFilter filter) {
        // Format ala: "Text files!*.text;*.txt!"
        stringBuffer.append(filter.getDescription());
        String[] patterns = filter.getPatterns();
        stringBuffer.append('!');
        for (int i = 0; i < patterns.length; ++i) {
            stringBuffer.append(patterns[i]);
            if (i < patterns.length - 1) {
                stringBuffer.append(';');
            }
        }
        stringBuffer.append('!');
    }

    private class RunnableWindowsDispatch implements Runnable {

        private final long iHWND;
        private final boolean iOpen;
        private final String iPath;
        private final String iFile;
        private final String iFilters;
        private final String iTitle;
        private final boolean iMultiSelect;
        private final boolean iFileMustExist;
        
        RunnableWindowsDispatch(long hwnd, boolean open, String path, String[] file,
                String filters, String title, boolean multiSelect, boolean fileMustExist) {
            iHWND = hwnd;
            iOpen = open;
            iPath = path;
            // Only the first name is passed as the initial file; a null or empty array passes
            // null.
            iFile = (file == null) || (file.length == 0) ? null : file[0];  // use first one
            iFilters = filters;
            iTitle = title;
            iMultiSelect = multiSelect;
            iFileMustExist = fileMustExist;
        }

        /**
         * Runs off the event thread; the native call blocks this thread until the dialog closes.
         */
        public void run() {
            // Swallow stray mouse drag events delivered while the native dialog is shown.
            final AWTEventListener listener = createWindowsSpuriousMouseEventListener();
            Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_MOTION_EVENT_MASK);

            String filename = NativeJava.createWindowsFileDialogMulti(iHWND, iOpen, iPath, iFile, iFilters,
                                  iTitle, iMultiSelect, iFileMustExist, null);
            // The result is parsed before the state is set and listeners are fired, so listeners
            // read the new directory, names and filter index.
            handleWindowsReturnValues(filename);
            
            fState = (filename == null) ? JFileChooser.CANCEL_OPTION : JFileChooser.APPROVE_OPTION;
            fireChangeEvent();

            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
    }

    /**
     * Receives all mouse-motion events because of the mask used at registration, but consumes only
     * MOUSE_DRAGGED ones.
     */
    private static AWTEventListener createWindowsSpuriousMouseEventListener() {
        return new AWTEventListener(){
                public void eventDispatched(final AWTEvent event) {
                    if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
                        ((InputEvent) event).consume();
                    }
                }
            };
    }

    public synchronized void removeChangeListener(ChangeListener l) {
        fListenerList.remove(ChangeListener.class, l);
    }

    public synchronized void addChangeListener(ChangeListener l) {
        fListenerList.add(ChangeListener.class, l);
    }

    /**
     * May run on the event thread, the Windows worker thread or the Mac callback. Validity is set
     * first so listeners can call getState. The one-shot listener runs after the registered ones
     * and is cleared, so it fires once per show call.
     */
    private void fireChangeEvent() {
        fValidState = true;
        ChangeEvent ev = new ChangeEvent(this);
        ChangeListener[] listeners = fListenerList.getListeners(ChangeListener.class);
        for (ChangeListener each : listeners) {
            each.stateChanged(ev);
        }
        if(fTemporaryListener != null) {
        	fTemporaryListener.stateChanged(ev);
        	fTemporaryListener = null;
        }
    }

    /**
     * Creates a wrapper only on first use; later calls return the same instance, which the
     * identity comparisons elsewhere depend on.
     */
    private FileFilter getPatternBasedFilter(FilePatternFilter f) {
        if (fFileFilterHash.containsKey(f)) {
            return fFileFilterHash.get(f);
        }
        PatternBasedFilter pattern = new PatternBasedFilter(f);
        fFileFilterHash.put(f, pattern);
        return pattern;
    }

    private void releasePatternBasedFilter(FilePatternFilter f) {
        if (fFileFilterHash.containsKey(f)) {
            fFileFilterHash.remove(f);
        }
    }

    /**
     * Adapts a FilePatternFilter to Swing: directories are always accepted so the user can
     * navigate, and a file passes if any pattern matches.
     */
    static class PatternBasedFilter extends FileFilter {
        private final FilePatternFilter iOrigFilter;

        PatternBasedFilter(FilePatternFilter filter) {
            iOrigFilter = filter;
        }

        public FilePatternFilter getOriginalFilter() {
            return iOrigFilter;
        }

        @Override
        public String getDescription() {
            return iOrigFilter.getDescription();
        }

        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            boolean match = false;
            String[] patterns = iOrigFilter.getPatterns();
            for (String pattern : patterns) {
                // Once match is true, the || skips calling matchesDirStylePattern for the
                // remaining patterns; with patterns {"*.txt", "*.text"} a file matching only the
                // second still passes.
                match = match || FileUtils.matchesDirStylePattern(f, pattern);
            }
            return match;
        }
    }
}
