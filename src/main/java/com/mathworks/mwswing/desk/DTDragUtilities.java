package com.mathworks.mwswing.desk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.MessageFormat;

/**
 * Utilities for dragging occupants: drop outlines and status bar hints.
 */
public final class DTDragUtilities {

    /** Thickness of a drop outline */
    static final int OUTLINE_THICKNESS = 3;

    private DTDragUtilities() {
    }

    /** Returns the hint for a drop that leaves the dragged object where it is. */
    public static String getToLeaveHint(Object dragged) {
        return getHint(dragged, "status.ReleaseToLeave");
    }

    /** Returns the hint for a drop at the outlined position. */
    public static String getToOutlineHint(Object dragged) {
        return getHint(dragged, "status.ReleaseToMove");
    }

    private static String getHint(Object dragged, String key) {
        Desktop desktop = null;
        String title = String.valueOf(dragged);
        if (dragged instanceof DTOccupant) {
            desktop = ((DTOccupant) dragged).getDesktop();
            title = ((DTOccupant) dragged).getTitle();
        }
        return MessageFormat.format(Desktop.getString(desktop, key), new Object[] {title});
    }

    /**
     * Shows the hint in the status bar of the frame, if it has one and hints are enabled; null
     * clears it.
     */
    public static void showHint(DTFrame frame, String hint) {
        if (Desktop.dragAndDropHintsEnabled() && frame instanceof DTMultipleClientFrame) {
            ((DTMultipleClientFrame) frame).setStatusText(hint, true);
        }
    }

    public static void drawOutline(Component component, Rectangle bounds) {
        drawOutline(component, bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * Draws an outline of the rectangle on the component in XOR mode: drawing the same outline
     * again erases it.
     */
    public static void drawOutline(Component component, int x, int y, int width, int height) {
        Graphics g = component == null ? null : component.getGraphics();
        if (g == null) {
            return;
        }
        g.setColor(Color.BLACK);
        g.setXORMode(Color.WHITE);
        for (int i = 0; i < OUTLINE_THICKNESS && 2 * i < Math.min(width, height); i++) {
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
        g.dispose();
    }
}
