package com.mathworks.mwswing.desk;

/**
 * A place a dragged occupant can be dropped on. Coordinates are the target's own when it is a
 * Component, and screen coordinates otherwise.
 */
interface DTDropTarget {

    /**
     * @param current a location the target may reuse for the result
     * @return where the dragged object would go when dropped at (x, y), or null for nowhere here
     */
    DTLocation getDropLocation(Object dragged, int x, int y, DTLocation current);

    /**
     * @return the status hint for a drop at the location (null means outside this target)
     */
    String getDropHint(Object dragged, DTLocation location);

    /**
     * Draws the drop outline of the location in XOR mode, so a second call erases it.
     */
    void drawDropOutline(DTLocation location);

    void drop(Object dragged, DTLocation location);
}
