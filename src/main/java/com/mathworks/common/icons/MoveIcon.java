package com.mathworks.common.icons;

import javax.swing.ImageIcon;

/**
 * Icons for moving things and items in lists.
 */
public enum MoveIcon {
    MOVE, MOVE_BEGIN, MOVE_LEFT, MOVE_RIGHT, MOVE_END;

    public ImageIcon getIcon() {
        return IconEnumerationUtils.getIcon(this);
    }
}
