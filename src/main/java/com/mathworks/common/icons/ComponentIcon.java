package com.mathworks.common.icons;

import javax.swing.ImageIcon;

/**
 * Icons that stand for kinds of components.
 */
public enum ComponentIcon {
    SEPARATOR;

    public ImageIcon getIcon() {
        return IconEnumerationUtils.getIcon(this);
    }
}
