package com.mathworks.mwswing.desk;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Tags that mark menus and menu items for merging a client's menu bar with the desktop's. A tag
 * is stored as the value of "MenuMergeTagKey": a client property on a component, an action value
 * on an action.
 */
public enum DTMenuMergeTag {
    DESKTOP, WINDOW, LAST_SINGLETON, LAST_GROUP, LAST_DOCUMENT,
    TILE, TILE_SELECT, LEFT_RIGHT_SPLIT, TOP_BOTTOM_SPLIT, FLOAT, MAXIMIZE, CASCADE, MINIMIZE,
    CLOSE_ALL, CLOSE_ALL_EXCEPT, CLOSE_SELECT;

    private static final String KEY = "MenuMergeTagKey";

    public void setTag(JComponent component) {
        component.putClientProperty(KEY, this);
    }

    public void setTag(Action action) {
        action.putValue(KEY, this);
    }
}
