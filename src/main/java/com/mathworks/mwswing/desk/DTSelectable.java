package com.mathworks.mwswing.desk;

/**
 * Something the user can select in the desktop, such as a client, a group or the shared documents.
 */
interface DTSelectable {
    boolean isSelected();

    void setSelected(boolean selected);
}
