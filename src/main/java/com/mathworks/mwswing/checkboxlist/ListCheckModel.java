package com.mathworks.mwswing.checkboxlist;

import javax.swing.event.ChangeListener;

/**
 * Holds which rows of a {@link CheckBoxList} are checked, by index.
 */
public interface ListCheckModel
{
    boolean isIndexChecked(int index);

    void setIndexChecked(int index, boolean checked);

    /** The listeners are told after every change of a check. */
    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
