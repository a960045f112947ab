/*
 * Drives DTComponentMover with synthetic button-1 mouse events on the event thread. The first test
 * drags a floating document's title bar on a real desktop; the others drag bare panels placed at
 * (10, 10) in a null-layout parent. Each test compares the location read at once, inside the same
 * event-thread task, with the location after a wait and settle. That comparison shows which moves
 * apply immediately and which wait for later work.
 */
package com.mathworks.mwswing.desk;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Test;

import com.mathworks.mwswing.SwingTestSupport;

/** DTComponentMover drags a component. */
public class DTComponentMoverTest {

    private Desktop fDesktop;

    @After
    public void tearDown() throws Exception {
        if (fDesktop != null) {
            DeskTestSupport.onEdt(() -> fDesktop.close(false));
        }
        SwingTestSupport.disposeWindows();
    }

    private static void mouse(Component c, int id, int x, int y, boolean popup) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, popup,
                MouseEvent.BUTTON1));
    }

    private static void drag(Component c, int x, int y) {
        mouse(c, MouseEvent.MOUSE_DRAGGED, x, y, false);
    }

    @Test
    public void titleBarDragsFloatingDocument() throws Exception {
        fDesktop = DeskTestSupport.create("MoverTitleBar");
        JComponent doc = DeskTestSupport.document("text", "Movers");
        DeskTestSupport.onEdt(() -> fDesktop.addClient(doc, "Doc"));
        // Floating puts the document in its own internal frame, which the title bar drags.
        DeskTestSupport.onEdt(() -> fDesktop.setDocumentArrangement("Movers", Desktop.FLOATING, null));
        DTInternalFrame frame = fDesktop.getDTClient("Doc", "Movers").getInternalFrame();
        Point start = frame.getLocation();
        DeskTestSupport.onEdt(() -> {
            Component bar = frame.getTitleBar();
            mouse(bar, MouseEvent.MOUSE_PRESSED, 5, 5, false);
            // Pressing at (5, 5) and dragging to (45, 25) gives the (40, 20) offset checked below.
            // The drag after the release must not move the frame any further.
            drag(bar, 45, 25);
            mouse(bar, MouseEvent.MOUSE_RELEASED, 45, 25, false);
            drag(bar, 90, 90);
        });
        // The wait and the settle let any deferred move run before the frame and the desktop's
        // stored location are compared.
        Thread.sleep(100);
        DeskTestSupport.settle();
        assertEquals(new Point(start.x + 40, start.y + 20), frame.getLocation());
        DTLocation location = fDesktop.getClientLocation(doc);
        assertEquals(start.x + 40, location.getFrameX());
        assertEquals(start.y + 20, location.getFrameY());
    }

    /** A component at (10, 10) in a panel, dragged by its mover. */
    private static JComponent moved(DTComponentMover[] mover, boolean smoothing) {
        JPanel parent = new JPanel(null);
        JComponent c = new JPanel();
        c.setBounds(10, 10, 50, 50);
        parent.add(c);
        // The anonymous subclass turns smoothing on, and the mover is handed out through the
        // one-element array.
        mover[0] = smoothing ? new DTComponentMover(c) {
            protected boolean performSmoothing() {
                return true;
            }
        } : new DTComponentMover(c);
        // Presses and releases reach the mover as a mouse listener and drags reach it as a motion
        // listener, so both registrations are needed.
        c.addMouseListener(mover[0]);
        c.addMouseMotionListener(mover[0]);
        return c;
    }

    @Test
    public void quickDragsAreCoalescedAndPopupPressesIgnored() throws Exception {
        DTComponentMover[] mover = new DTComponentMover[1];
        JComponent c = moved(mover, false);
        Point[] seen = new Point[2];
        DeskTestSupport.onEdt(() -> {
            // A press flagged as a popup trigger starts no drag, so the drag that follows leaves
            // the panel at (10, 10).
            mouse(c, MouseEvent.MOUSE_PRESSED, 0, 0, true);
            drag(c, 30, 30);
            seen[0] = c.getLocation();
            mouse(c, MouseEvent.MOUSE_PRESSED, 0, 0, false);
            // The first drag moves the panel at once by (10, 0) to (20, 10). The second drag, in
            // the same task, is held back and lands at (30, 30) only after the wait.
            drag(c, 10, 0);
            drag(c, 10, 20);
            seen[1] = c.getLocation();
        });
        assertEquals(new Point(10, 10), seen[0]);
        assertEquals(new Point(20, 10), seen[1]);
        Thread.sleep(100);
        DeskTestSupport.settle();
        assertEquals(new Point(30, 30), c.getLocation());
    }

    @Test
    public void releaseMakesTheMoveStillPending() throws Exception {
        DTComponentMover[] mover = new DTComponentMover[1];
        JComponent coalesced = moved(mover, false);
        JComponent smoothed = moved(mover, true);
        Point[] seen = new Point[2];
        DeskTestSupport.onEdt(() -> {
            mouse(coalesced, MouseEvent.MOUSE_PRESSED, 0, 0, false);
            drag(coalesced, 10, 0);
            drag(coalesced, 10, 20);
            // The release applies the held-back drag at once, so the panel is at (30, 30) before
            // the task ends.
            mouse(coalesced, MouseEvent.MOUSE_RELEASED, 10, 20, false);
            seen[0] = coalesced.getLocation();
            mouse(smoothed, MouseEvent.MOUSE_PRESSED, 0, 0, false);
            drag(smoothed, 40, 80);
            // Releasing the smoothed drag snaps to the full target: 10 + 40 by 10 + 80 gives (50,
            // 90).
            mouse(smoothed, MouseEvent.MOUSE_RELEASED, 40, 80, false);
            seen[1] = smoothed.getLocation();
        });
        assertEquals(new Point(30, 30), seen[0]);
        assertEquals(new Point(50, 90), seen[1]);
    }

    @Test
    public void smoothingMovesAQuarterThenSnapsToThePointer() throws Exception {
        DTComponentMover[] mover = new DTComponentMover[1];
        JComponent c = moved(mover, true);
        Point[] seen = new Point[1];
        DeskTestSupport.onEdt(() -> {
            mouse(c, MouseEvent.MOUSE_PRESSED, 0, 0, false);
            drag(c, 40, 80);
            // Smoothing covers a quarter of the way at once. The target is (50, 90), the gap from
            // (10, 10) is (40, 80), and a quarter of that gap gives (20, 30).
            seen[0] = c.getLocation();
        });
        assertEquals(new Point(20, 30), seen[0]);
        Thread.sleep(150);
        // After the wait, the release still ends exactly at the pointer's target.
        DeskTestSupport.onEdt(() -> mouse(c, MouseEvent.MOUSE_RELEASED, 40, 80, false));
        assertEquals(new Point(50, 90), c.getLocation());
    }
}
