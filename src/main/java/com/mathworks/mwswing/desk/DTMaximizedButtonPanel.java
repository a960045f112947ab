package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJPanel;

import java.awt.FlowLayout;

/**
 * Buttons of the document maximized in a group frame (undock and close), shown while its own
 * title bar is hidden.
 */
class DTMaximizedButtonPanel extends MJPanel {

    private DTClient fClient;

    DTMaximizedButtonPanel() {
        setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        setOpaque(false);
        setName("MaximizedButtonPanel");
    }

    void setClient(DTClient client) {
        fClient = client;
        removeAll();
        if (client != null) {
            if (client.isDockable() && client.permitUserUndock()) {
                add(DTTitleBar.createButton(client.getUndockAction()));
            }
            if (client.permitUserClose()) {
                add(DTTitleBar.createButton(client.getCloseAction()));
            }
        }
        revalidate();
        repaint();
    }

    DTClient getClient() {
        return fClient;
    }
}
