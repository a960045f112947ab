package com.mathworks.mwswing.desk;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * Drop target outside the desktop's frames: a document dropped there is undocked into its own
 * window at the drop point. Coordinates are screen coordinates, and the outline is a bordered
 * window.
 */
class DTExternalTarget implements DTDropTarget
{
    private final Desktop fDesktop;
    private final DTClient fClient;
    private JWindow fOutline;

    DTExternalTarget(Desktop desktop, DTClient client)
    {
        fDesktop = desktop;
        fClient = client;
    }

    /** @return an external floating location at the point, with the document's current size */
    public DTLocation getDropLocation(Object dragged, int x, int y, DTLocation current)
    {
        Component frame = fClient.getInternalFrame();
        int w = Math.max(frame.getWidth(), 200);
        int h = Math.max(frame.getHeight(), 150);
        return new DTFloatingLocation(x, y, Integer.MIN_VALUE, w, h, true);
    }

    public String getDropHint(Object dragged, DTLocation location)
    {
        return location == null ? DTDragUtilities.getToLeaveHint(dragged)
                                : DTDragUtilities.getToOutlineHint(dragged);
    }

    /**
     * Shows the outline at the location, or hides it when it already shows there. Without window
     * translucency there is no outline.
     */
    public void drawDropOutline(DTLocation location)
    {
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        boolean clear = device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        if (location == null || !clear && !device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
            return;
        }
        Rectangle bounds = location.getFrameBounds();
        if (fOutline == null) {
            fOutline = new JWindow();
            JPanel border = new JPanel();
            border.setOpaque(!clear);
            border.setBorder(BorderFactory.createLineBorder(Color.GRAY, 2));
            fOutline.setContentPane(border);
            if (clear) {
                fOutline.setBackground(new Color(0, 0, 0, 0));
            } else {
                fOutline.setOpacity(0.3f);
            }
        }
        if (fOutline.isVisible() && fOutline.getBounds().equals(bounds)) {
            fOutline.setVisible(false);
        } else {
            fOutline.setBounds(bounds);
            fOutline.setVisible(true);
        }
    }

    public void drop(Object dragged, DTLocation location)
    {
        if (fOutline != null) {
            fOutline.dispose();
            fOutline = null;
        }
        if (location != null) {
            fDesktop.setClientLocation((DTClient) dragged, location);
        }
    }
}
