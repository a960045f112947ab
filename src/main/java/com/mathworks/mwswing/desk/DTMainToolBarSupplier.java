package com.mathworks.mwswing.desk;

/**
 * Supplies the desktop-wide toolbar shown in the main frame (see Desktop.createMainToolBarSupplier).
 */
public interface DTMainToolBarSupplier {
}
