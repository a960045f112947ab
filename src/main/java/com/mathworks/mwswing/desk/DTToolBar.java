package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJToolBar;

/**
 * Former desktop toolbar of a frame, kept for Desktop.createToolBar. Frames now hold their
 * toolbars in a DTToolBarContainer.
 *
 * @deprecated use the toolbars of a DTToolBarContainer
 */
@Deprecated
public class DTToolBar extends MJToolBar {

    public DTToolBar(Desktop desktop, DTFrame frame) {
        setName("DesktopToolBar");
        setFloatable(false);
    }
}
