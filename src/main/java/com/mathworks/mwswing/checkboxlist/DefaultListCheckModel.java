package com.mathworks.mwswing.checkboxlist;

import java.util.BitSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A {@link ListCheckModel} that can limit how many rows are checked at once.
 */
public class DefaultListCheckModel implements ListCheckModel
{
    private final BitSet fChecked = new BitSet();
    private final EventListenerList fListeners = new EventListenerList();
    private int fCheckLimit = -1;

    public boolean isIndexChecked(int index)
    {
        return fChecked.get(index);
    }

    /** Checking a row that {@link #exceedsLimit exceeds the limit} is ignored. */
    public void setIndexChecked(int index, boolean checked)
    {
        if (checked == fChecked.get(index) || (checked && exceedsLimit(index))) {
            return;
        }
        fChecked.set(index, checked);
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : fListeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }

    /** Sets the most rows that may be checked at once; a negative limit, the default, means none. */
    public void setCheckLimit(int limit)
    {
        fCheckLimit = limit;
    }

    /**
     * @return <code>true</code> if the row is unchecked and the limit of checked rows is reached,
     *         so checking it would exceed the limit
     */
    public boolean exceedsLimit(int index)
    {
        return fCheckLimit >= 0 && !fChecked.get(index) && fChecked.cardinality() >= fCheckLimit;
    }

    public void addChangeListener(ChangeListener listener)
    {
        fListeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        fListeners.remove(ChangeListener.class, listener);
    }
}
