/*
 * Tests the folder chooser's two entry points: the static browseForFolder, which reports the
 * chosen folder to an action listener, and an instance's browse, which reports a cancel to a
 * cancellation listener. Each call runs on its own thread, so the test thread can find the file
 * chooser with waitFor and answer it on the event thread. Both listeners add their events to one
 * queue, and the test polls it with a ten-second limit.
 */
package com.mathworks.mwswing.dialog;

import static com.mathworks.mwswing.SwingTestSupport.onEdt;
import static com.mathworks.mwswing.SwingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.mathworks.mwswing.MJFileChooser;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.SwingTestSupport;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MJFolderChooserTest
{
    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    /**
     * Takes events from whichever thread delivers them; if poll times out it returns null, and the
     * test then fails on the null event.
     */
    private final LinkedBlockingQueue<ActionEvent> fEvents = new LinkedBlockingQueue<ActionEvent>();

    @After
    public void closeWindows() throws Exception
    {
        SwingTestSupport.disposeWindows();
    }

    /** The chosen folder's path is the command of the ActionEvent; a cancel reaches the CancellationListener. */
    @Test
    public void browseForFolder() throws Exception
    {
        File folder = fTemp.newFolder("pick");
        new Thread(() -> MJFolderChooser.browseForFolder(null, "unused off Windows", fEvents::add, fTemp.getRoot())).start();
        MJFileChooser chooser = waitFor(MJFileChooser.class, null);
        // The title and the approve button text are expected to come from the localized strings.
        assertEquals(MJUtilities.intlString("dialog.MJFolderChooser.Title"), chooser.getDialogTitle());
        assertEquals(MJUtilities.intlString("dialog.MJFolderChooser.OK"), chooser.getApproveButtonText());
        onEdt(() -> {
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
        });
        // The approved folder's absolute path arrives as the event's action command.
        assertEquals(folder.getAbsolutePath(), fEvents.poll(10, TimeUnit.SECONDS).getActionCommand());

        MJFolderChooser folderChooser = new MJFolderChooser(null, "Pick");
        folderChooser.addCancellationListener(fEvents::add);
        new Thread(folderChooser::browse).start();
        MJFileChooser second = waitFor(MJFileChooser.class, chooser);
        onEdt(second::cancelSelection);
        ActionEvent cancel = fEvents.poll(10, TimeUnit.SECONDS);
        // The cancel event's source is the folder chooser itself, and its command is null.
        assertSame(folderChooser, cancel.getSource());
        assertNull(cancel.getActionCommand());
    }
}
