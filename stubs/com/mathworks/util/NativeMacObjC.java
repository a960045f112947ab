/*
 * Stand-in for the native Mac bridge (a JNI library of the host program that shows the Finder's
 * open and save sheets). There is no such host here: each dialog is answered as cancelled at
 * once, through the requester's callback. On platforms other than the Mac the library never
 * calls it; it uses the Swing dialogs.
 */
package com.mathworks.util;

import java.awt.Component;
import java.io.File;

public final class NativeMacObjC {

    private NativeMacObjC() {
    }

    /** Receives the outcome of a native dialog. */
    public interface FileDialogRequester {
        /**
         * @param directory the folder the dialog ended in
         * @param files     the chosen names
         * @param approved  TRUE when the user approved, FALSE when cancelled
         */
        void callback(File directory, String[] files, Boolean approved);
    }

    public static void showNativeMacOpenDialog(File directory, String file, String title, Component parent,
            FileDialogRequester requester, boolean multiSelect, boolean chooseDirectories) {
        requester.callback(directory, new String[0], Boolean.FALSE);
    }

    public static void showNativeMacSaveDialog(File directory, String file, String title, Component parent,
            FileDialogRequester requester) {
        requester.callback(directory, new String[0], Boolean.FALSE);
    }
}
