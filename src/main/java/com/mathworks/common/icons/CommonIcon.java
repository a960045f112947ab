package com.mathworks.common.icons;

import javax.swing.ImageIcon;

/**
 * Icons shared by many tools.
 */
public enum CommonIcon {
    COPY, CUT, DELETE;

    public ImageIcon getIcon() {
        return IconEnumerationUtils.getIcon(this);
    }
}
