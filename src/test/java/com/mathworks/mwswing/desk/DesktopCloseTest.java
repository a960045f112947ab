/*
 * Checks status text and the ways a desktop closes. A client listener can veto a close, or defer
 * it and answer later through a reply listener. Desktop methods called from the test thread must
 * still do their work on the event thread. Closing starts either from a synthetic WINDOW_CLOSING
 * event on the main frame or from attemptClose, and results are read after DeskTestSupport has let
 * the queued work run.
 */
package com.mathworks.mwswing.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.mathworks.mwswing.SwingTestSupport;
import com.mathworks.util.FileUtils;

/** Status text, closing with a client's veto, setters called off the event thread. */
public class DesktopCloseTest {

    private Desktop fDesktop;

    @After
    public void tearDown() throws Exception {
        DeskTestSupport.onEdt(() -> {
            // The hasMainFrame check skips closing when a test has already closed the desktop.
            if (fDesktop != null && fDesktop.hasMainFrame()) {
                fDesktop.close(false);
            }
        });
        SwingTestSupport.disposeWindows();
    }

    /** A client listener that vetoes every close while <code>veto[0]</code> is set. */
    private static DTClientListener vetoer(boolean[] veto) {
        return new DTClientAdapter() {
            @Override
            public void clientClosing(DTClientEvent event) {
                // Setting VETO_CLOSE on the client component during clientClosing refuses the
                // close; the flag array lets the test lift the veto later.
                if (veto[0]) {
                    ((JComponent) event.getSource()).putClientProperty(DTProperty.VETO_CLOSE, Boolean.TRUE);
                }
            }
        };
    }

    private static JLabel statusLabel(DTFrame frame) {
        // The status label is taken to be the component in the south slot of the frame's
        // BorderLayout content pane.
        return (JLabel) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
    }

    private static void closeWindow(DTFrame frame) throws Exception {
        DeskTestSupport.onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    public void statusTextAndClosingThatAClientVetoesOnce() throws Exception {
        fDesktop = DeskTestSupport.create("CloseMain");
        fDesktop.setLayoutSavePolicy(Desktop.LayoutSavePolicy.UPON_EXIT);
        // With UPON_EXIT, the layout file named after the desktop is written on a successful
        // close. The file is deleted first, so its existence shows whether the close went through.
        File layout = new File(FileUtils.getPreferencesDirectory(), "CloseMainDesktop.xml");
        layout.delete();
        boolean[] veto = {true};
        DeskTestSupport.onEdt(() -> {
            fDesktop.addClient(new JTree(), "Tree");
            fDesktop.addClient(DeskTestSupport.document("text", "Editors"), "Doc", true, null, true, vetoer(veto));
            fDesktop.setStatusText("Ready");
        });
        DTFrame frame = fDesktop.getMainFrame();
        DeskTestSupport.onEdt(() -> {
            assertEquals("Ready", statusLabel(frame).getText());
            assertFalse(fDesktop.canClose());
        });
        closeWindow(frame);
        // The vetoed close leaves the frame and the clients up and writes no layout.
        assertTrue(fDesktop.hasMainFrame() && frame.isShowing() && fDesktop.isClientShowing("Tree"));
        assertFalse(layout.exists());
        veto[0] = false;
        closeWindow(frame);
        assertFalse(fDesktop.hasMainFrame() || frame.isDisplayable());
        assertTrue(layout.exists());
    }

    @Test
    public void deferredCloseWaitsForTheClientsAnswer() throws Exception {
        fDesktop = DeskTestSupport.create("CloseDeferred");
        JComponent doc = DeskTestSupport.document("text", "Editors");
        DTCloseReplyListener[] reply = new DTCloseReplyListener[1];
        DeskTestSupport.onEdt(() -> fDesktop.addClient(doc, "Doc", true, null, true, new DTClientAdapter() {
            @Override
            public void clientClosing(DTClientEvent event) {
                // To defer, the listener keeps the reply object from the event data and sets
                // DEFER_CLOSE. The answer comes later by putting VETO_CLOSE or APPROVE_CLOSE on
                // the component, with that reply as the value.
                reply[0] = (DTCloseReplyListener) event.getData();
                doc.putClientProperty(DTProperty.DEFER_CLOSE, Boolean.TRUE);
            }
        }));
        DeskTestSupport.onEdt(() -> fDesktop.attemptClose());
        assertTrue(fDesktop.hasMainFrame() && doc.isShowing());
        DeskTestSupport.onEdt(() -> doc.putClientProperty(DTProperty.VETO_CLOSE, reply[0]));
        assertTrue(fDesktop.hasMainFrame() && doc.isShowing());
        // After the veto, a new attempt is started, and approving that attempt closes the desktop.
        DeskTestSupport.onEdt(() -> fDesktop.attemptClose());
        DeskTestSupport.onEdt(() -> doc.putClientProperty(DTProperty.APPROVE_CLOSE, reply[0]));
        assertFalse(fDesktop.hasMainFrame() || doc.isShowing());
    }

    @Test
    public void settersCalledOffTheEventThreadRunOnIt() throws Exception {
        fDesktop = DeskTestSupport.create("CloseThreads");
        List<Boolean> onEdt = new ArrayList<>();
        List<Boolean> attempting = new ArrayList<>();
        JTree tree = new JTree();
        DTClientListener listener = new DTClientAdapter() {
            @Override
            public void clientOpened(DTClientEvent event) {
                onEdt.add(SwingUtilities.isEventDispatchThread());
            }

            @Override
            public void clientClosing(DTClientEvent event) {
                attempting.add(fDesktop.isAttemptingClose());
                tree.putClientProperty(DTProperty.VETO_CLOSE, Boolean.TRUE);
            }
        };
        // These calls come from the test thread. The desktop runs them on the event thread, and
        // settle waits for them.
        fDesktop.addClient(tree, "Tree", true, null, true, listener);
        fDesktop.setStatusText("Busy");
        fDesktop.attemptClose();
        fDesktop.attemptMainFrameClose();
        DeskTestSupport.settle();
        assertEquals(Arrays.asList(true), onEdt);
        // The listener vetoes both attempts and sees isAttemptingClose true during each, so the
        // tree stays shown.
        assertEquals("the closer sees both attempts", Arrays.asList(true, true), attempting);
        DeskTestSupport.onEdt(() -> assertTrue(tree.isShowing() && "Busy".equals(statusLabel(fDesktop.getMainFrame()).getText())));
        fDesktop.hideClient(tree);
        // Thread-safe getters are enabled before isClientShowing is called from the test thread.
        fDesktop.enableThreadSafeGetMethods();
        assertFalse(fDesktop.isClientShowing(tree));
        DTFrame frame = fDesktop.getMainFrame();
        // close(false) is called from the test thread and is expected to have finished when it
        // returns.
        fDesktop.close(false);
        assertFalse(fDesktop.hasMainFrame() || frame.isDisplayable());
    }
}
