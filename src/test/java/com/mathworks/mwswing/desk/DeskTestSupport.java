package com.mathworks.mwswing.desk;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.mathworks.mwswing.SwingTestSupport;

/**
 * Shared set-up of the desk tests: a fresh preferences folder (a temporary user.home), desktops
 * made on the event thread, documents, and waiting until the deferred work has run.
 */
final class DeskTestSupport {

    static {
        try {
            File home = Files.createTempDirectory("deskhome").toFile();
            home.deleteOnExit();
            System.setProperty("user.home", home.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private DeskTestSupport() {
    }

    /** Makes a desktop with its main frame, on the event thread. */
    static Desktop create(final String name) throws Exception {
        final Desktop[] desktop = new Desktop[1];
        SwingTestSupport.onEdt(() -> desktop[0] = new Desktop(name, true));
        settle();
        return desktop[0];
    }

    /** A component that the desktop takes as a document of the group. */
    static JComponent document(String text, String group) {
        JTextArea area = new JTextArea(text);
        area.putClientProperty(DTClientProperty.MULTIPLE_INSTANCES, Boolean.TRUE);
        area.putClientProperty(DTClientProperty.GROUP, group);
        return area;
    }

    /** Runs the event queue until the work deferred over several passes has been done. */
    static void settle() throws Exception {
        for (int i = 0; i < 8; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    static void onEdt(SwingTestSupport.Task task) throws Exception {
        SwingTestSupport.onEdt(task);
        settle();
    }
}
