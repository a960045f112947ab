package com.mathworks.mwswing.desk;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * A component that adds its own items to the context menu of the toolbar container.
 */
public interface DTMenuContributor {
    void contributeToMenu(JPopupMenu menu, MouseEvent event);
}
