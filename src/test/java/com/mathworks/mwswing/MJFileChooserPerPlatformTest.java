package com.mathworks.mwswing;

import static com.mathworks.mwswing.SwingTestSupport.onEdt;
import static com.mathworks.mwswing.SwingTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MJFileChooserPerPlatformTest
{
    @Rule
    public TemporaryFolder fTemp = new TemporaryFolder();

    private final LinkedBlockingQueue<ChangeEvent> fClosed = new LinkedBlockingQueue<ChangeEvent>();
    private final ChangeListener fListener = fClosed::add;

    @After
    public void closeWindows() throws Exception
    {
        SwingTestSupport.disposeWindows();
    }

    private static void choose(MJFileChooser chooser, File... files) throws Exception
    {
        onEdt(() -> chooser.setSelectedFiles(files));
        // Approving may open a modal message, so it is not waited for.
        SwingUtilities.invokeLater(chooser::approveSelection);
    }

    private static JOptionPane answer(Object value, JOptionPane previous) throws Exception
    {
        JOptionPane pane = waitFor(JOptionPane.class, previous);
        onEdt(() -> pane.setValue(value));
        return pane;
    }

    /** A Swing open dialog with a filter, several files, and the file-must-exist check. */
    @Test
    public void openDialogOnLinux() throws Exception
    {
        File a = fTemp.newFile("a.txt");
        File b = fTemp.newFile("b.txt");
        File missing = new File(fTemp.getRoot(), "none.txt");
        MJFileChooserPerPlatform fc = new MJFileChooserPerPlatform(fTemp.getRoot());
        FilePatternFilter text = new FileExtensionFilter("Text files", "txt", false);
        fc.addChoosableFileFilter(text);
        fc.setMultiSelectionEnabled(true);
        fc.setFileMustExist(true);
        fc.showOpenDialog(null, fListener);
        MJFileChooser chooser = waitFor(MJFileChooser.class, null);

        choose(chooser, missing);
        JOptionPane message = answer(JOptionPane.OK_OPTION, null);
        assertTrue(message.getMessage().toString().contains(missing.getAbsolutePath()));
        assertTrue("the dialog stays open", chooser.isShowing());

        choose(chooser, a, b);
        assertSame(fc, fClosed.poll(10, TimeUnit.SECONDS).getSource());
        assertEquals(JFileChooser.APPROVE_OPTION, fc.getState());
        assertEquals(Arrays.asList(a, b), Arrays.asList(fc.getSelectedFiles()));
        assertSame(text, fc.getFileFilter());
    }

    /**
     * The blocking form returns once the dialog closes, with its state and file, also when the
     * native dialog answers before the wait begins (here it answers cancelled at once).
     */
    @Test(timeout = 30000)
    public void blockingOpenDialog() throws Exception
    {
        File a = fTemp.newFile("a.txt");
        MJFileChooserPerPlatform fc = new MJFileChooserPerPlatform(fTemp.getRoot());
        // The call holds the event thread's caller until the dialog closes, so a timer approves it.
        Timer approve = new Timer(500, e -> {
            try {
                MJFileChooser chooser = waitFor(MJFileChooser.class, null);
                chooser.setSelectedFile(a);
                chooser.approveSelection();
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        approve.setRepeats(false);
        try {
            onEdt(() -> {
                approve.start();
                fc.showOpenDialog(null);
            });
        } finally {
            // Should the call fail at once, no later dialog is approved.
            approve.stop();
        }
        assertEquals(JFileChooser.APPROVE_OPTION, fc.getState());
        assertEquals(a, fc.getSelectedFile());

        MJFileChooserPerPlatform nativeFc = new MJFileChooserPerPlatform(fTemp.getRoot(), false);
        onEdt(() -> nativeFc.showSaveDialog(null));
        assertEquals(JFileChooser.CANCEL_OPTION, nativeFc.getState());
    }

    /** With "All files" chosen in the Swing dialog, the filter is the shared accept-all filter. */
    @Test
    public void acceptAllFilterChosen() throws Exception
    {
        MJFileChooserPerPlatform fc = new MJFileChooserPerPlatform(fTemp.getRoot());
        fc.addChoosableFileFilter(new FileExtensionFilter("Text files", "txt", false));
        fc.showOpenDialog(null, fListener);
        MJFileChooser chooser = waitFor(MJFileChooser.class, null);
        onEdt(() -> chooser.setFileFilter(chooser.getAcceptAllFileFilter()));
        choose(chooser, fTemp.newFile("a.m"));
        fClosed.poll(10, TimeUnit.SECONDS);
        assertSame(MJFileChooserPerPlatform.getAcceptAllFileFilter(), fc.getFileFilter());
    }

    /** A save dialog adds the filter's extension when asked to; a cancel comes back as CANCEL_OPTION. */
    @Test
    public void saveAddsExtensionAndCancelReported() throws Exception
    {
        MJFileChooserPerPlatform fc = new MJFileChooserPerPlatform(fTemp.getRoot());
        fc.addChoosableFileFilter(new FileExtensionFilter("Text files", "txt", false));
        fc.setIncludeFilterExtension(true);
        fc.showSaveDialog(null, fListener);
        choose(waitFor(MJFileChooser.class, null), new File(fTemp.getRoot(), "data"));
        fClosed.poll(10, TimeUnit.SECONDS);
        assertEquals(JFileChooser.APPROVE_OPTION, fc.getState());
        assertEquals(new File(fTemp.getRoot(), "data.txt"), fc.getSelectedFile());

        // On the event thread, so the first dialog's notification has ended.
        onEdt(() -> fc.showOpenDialog(null, fListener));
        MJFileChooser chooser = waitFor(MJFileChooser.class, null);
        onEdt(chooser::cancelSelection);
        fClosed.poll(10, TimeUnit.SECONDS);
        assertEquals(JFileChooser.CANCEL_OPTION, fc.getState());
    }

    /** A save dialog asks before replacing a file: No keeps the dialog open, Yes approves. */
    @Test
    public void saveAsksBeforeReplacing() throws Exception
    {
        File existing = fTemp.newFile("old.txt");
        MJFileChooserPerPlatform fc = new MJFileChooserPerPlatform(fTemp.getRoot());
        fc.showSaveDialog(null, fListener);
        MJFileChooser chooser = waitFor(MJFileChooser.class, null);
        choose(chooser, existing);
        JOptionPane no = answer(JOptionPane.NO_OPTION, null);
        assertTrue(chooser.isShowing());
        choose(chooser, existing);
        answer(JOptionPane.YES_OPTION, no);
        fClosed.poll(10, TimeUnit.SECONDS);
        assertEquals(JFileChooser.APPROVE_OPTION, fc.getState());
        assertEquals(existing, fc.getSelectedFile());
    }
}
