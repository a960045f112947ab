package com.mathworks.mwswing;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Placement of windows within bounds (a screen or a desktop area).
 */
public final class WindowUtils
{
    /** Title height assumed when the window's insets are not given. */
    private static final int DEFAULT_TITLE_HEIGHT = 24;

    /** Width of the title bar that stays within the bounds (less for narrower windows). */
    private static final int MIN_VISIBLE_TITLE = 40;

    private WindowUtils()
    {
    }

    /**
     * @return the location nearest to the given one at which a window of the size lies within the
     *         bounds less the margin on each side; a window too large is put at the top or left
     *         margin
     */
    public static Point ensureOnScreen(Rectangle bounds, Point location, Dimension size, int margin)
    {
        int x = Math.min(location.x, bounds.x + bounds.width - margin - size.width);
        int y = Math.min(location.y, bounds.y + bounds.height - margin - size.height);
        return new Point(Math.max(x, bounds.x + margin), Math.max(y, bounds.y + margin));
    }

    /**
     * @param frameInsets the window's insets, whose top is its title height; <code>null</code>
     *        for a default height
     * @return the location nearest to the given one at which the window's title bar lies within
     *         the bounds vertically, with at least part of it inside horizontally
     */
    public static Point ensureTitleInBounds(Rectangle bounds, Point location, Dimension size, Insets frameInsets)
    {
        int titleHeight = (frameInsets != null) ? frameInsets.top : DEFAULT_TITLE_HEIGHT;
        int visible = Math.min(size.width, MIN_VISIBLE_TITLE);
        int x = Math.min(location.x, bounds.x + bounds.width - visible);
        int y = Math.min(location.y, bounds.y + bounds.height - titleHeight);
        return new Point(Math.max(x, bounds.x + visible - size.width), Math.max(y, bounds.y));
    }
}
