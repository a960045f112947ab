/*
 * Stand-in for the native Windows bridge (a JNI library of the host program that shows the
 * Windows Explorer file and folder dialogs). There is no such host here: the stand-in has no
 * window handles and its dialogs are answered as cancelled at once. On platforms other than
 * Windows the library never calls it; it uses the Swing dialogs.
 */
package com.mathworks.util;

import java.awt.Component;
import java.io.File;

public final class NativeJava {

    private NativeJava() {
    }

    /** @return the native window handle of a component; 0, since there is no native window here */
    public static long hWndFromComponent(Component component) {
        return 0L;
    }

    /**
     * Shows the native open or save dialog.
     * @return "PATH|FILE1|FILE2...;FILTERINDEX", "FULLPATH;FILTERINDEX", or null when cancelled:
     *         always null here
     */
    public static String createWindowsFileDialogMulti(long hWnd, boolean open, String path, String file,
            String filters, String title, boolean multiSelect, boolean fileMustExist, Object reserved) {
        return null;
    }

    /** @return the chosen folder's path, or null when cancelled: always null here */
    public static String windowsBrowseForFolder(long hWnd, String message, File initialDirectory) {
        return null;
    }
}
