/*
 * Drags a component with the mouse by adding the pointer's travel since the press to the
 * component's location at the press, all measured in the parent's coordinates. A press records the
 * start state, drags update fDragPoint, and a release makes a last move and clears that state; a
 * non-null fDragPoint marks a drag in progress. When performSmoothing returns true, moves are
 * eased toward the pointer and a 50 ms timer catches up; otherwise a one-shot coalescing timer
 * spaces them out.
 */
package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJUtilities;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

public class DTComponentMover extends MouseInputAdapter implements ActionListener {
	Component fComponentToMove;
	Point fInitialLocation;
	Point fDragStartPoint;
	Point fDragPoint;
	Point fSmoothedPoint;
	Timer fTimer;
	EventCoalesceTimer fEventCoalesceTimer;
	/**
	 * Time of the last setLocation; handleDrag compares it with event timestamps to space moves at
	 * least COALESCE_TIME apart.
	 */
	private long fMoveTime = 0;

	/*
	 * The time, in milliseconds, before the fEventCoalesceTimer goes off.
	 */
	private static int COALESCE_TIME = 30;

	DTComponentMover() {
	}

	public DTComponentMover(Component component) {
		fComponentToMove = component;
	}

	/**
	 * Called on every press, so a subclass may pick a different target for each drag; mousePressed
	 * dereferences the result at once, so it must not be null.
	 */
	protected Component getComponentToMove() {
		return fComponentToMove;
	}

	protected boolean performSmoothing() {
		return false;
	}

	public void mousePressed(MouseEvent event) {
		// Popup-related presses start no drag, so fDragPoint stays null and the following drags
		// are ignored.
		if (event.isPopupTrigger() || MJUtilities.isPopupPrecursor(event)) {
			return;
		}

		fComponentToMove = getComponentToMove();
		fInitialLocation = fComponentToMove.getLocation();
		// The point is converted to the parent's coordinates because setLocation is relative to
		// the parent and because the component's own coordinates shift as it moves.
		fDragStartPoint = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), fComponentToMove.getParent());
		fDragPoint = new Point(fDragStartPoint);
		if (performSmoothing()) {
			fSmoothedPoint = new Point(fDragStartPoint);
			fTimer = new Timer(50, this);
			fTimer.start();
		} else {
			fEventCoalesceTimer = new EventCoalesceTimer();
		}
	}

	public void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger() || MJUtilities.isPopupSuccesor(event)) {
			return;
		}

		// The move still pending at the last drag point is made now; a coalesce timer that fires
		// after release then sees a null fDragPoint and does nothing.
		dragComponent();
		fInitialLocation = null;
		fDragStartPoint = null;
		fDragPoint = null;
		if (fTimer != null) {
			fTimer.stop();
			fTimer = null;
			fSmoothedPoint = null;
		}
	}

	public void mouseDragged(MouseEvent event) {
		if (fDragPoint == null) {
			return;
		}

		// Event coordinates are relative to the event's source component, so they are converted
		// the same way as the press point.
		fDragPoint.x = event.getX();
		fDragPoint.y = event.getY();
		fDragPoint = SwingUtilities.convertPoint(event.getComponent(), fDragPoint, fComponentToMove.getParent());
		if (fSmoothedPoint == null) {
			if (fEventCoalesceTimer != null) {
				fEventCoalesceTimer.handleDrag(event.getWhen());
			}
		} else {
			fSmoothedPoint.x = smooth(fSmoothedPoint.x, fDragPoint.x);
			fSmoothedPoint.y = smooth(fSmoothedPoint.y, fDragPoint.y);
			moveComponent(fSmoothedPoint);
			// Restarting means the timer fires only 50 ms after the last drag, snapping the
			// component to the exact pointer position.
			fTimer.restart();
		}
	}

	protected void dragComponent() {
		if (fDragPoint != null) {
			moveComponent(fDragPoint);
		}
	}

	protected void moveComponent(Point point) {
		// Example: a press at (100,50) with the component at (10,20), and the pointer now at
		// (130,45), moves the component to (40,15).
		int deltaX = point.x - fDragStartPoint.x;
		int deltaY = point.y - fDragStartPoint.y;
		int x = fInitialLocation.x + deltaX;
		int y = fInitialLocation.y + deltaY;

		fComponentToMove.setLocation(x, y);
		fMoveTime = System.currentTimeMillis();
	}

	int smooth(int value, int target) {
		// Moves a quarter of the way: value 40 toward target 80 gives (120+80)>>2 = 50. Rounding
		// down can stall short of the target, for example 77 toward 80 stays 77; the timer's snap
		// closes that gap.
		return (value + value + value + target) >> 2;
	}

	public void actionPerformed(ActionEvent e) {
		if (fDragPoint.x != fSmoothedPoint.x || fDragPoint.y != fSmoothedPoint.y) {
			fSmoothedPoint.x = fDragPoint.x;
			fSmoothedPoint.y = fDragPoint.y;
			moveComponent(fSmoothedPoint);
		}
	}

	private class EventCoalesceTimer extends Timer {
		EventCoalesceTimer() {
			super(COALESCE_TIME, null);
			setRepeats(false);
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dragComponent();
				}
			});
		}

		public void handleDrag(long time) {
			// If the last move came less than 30 ms before this event, the timer is restarted and
			// the move waits; otherwise it happens now. With a move at 1000, a drag at 1020
			// restarts the timer, while a drag at 1035 moves at once.
			if (time - fMoveTime < COALESCE_TIME) {
				restart();
			} else {
				stop();
				dragComponent();
			}
		}
	}
}
