package com.mathworks.mwswing.desk;

import javax.swing.JToolBar;

/**
 * Supplies the desktop-wide toolbar shown in the main frame.
 */
public interface DTMainToolBarSupplier {
    JToolBar getMainToolBar();
}
