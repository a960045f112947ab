package com.mathworks.mwswing.desk;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that tells its listeners of every change after it happens. When ordered, it keeps its
 * elements (which must then be Comparable) sorted, and add puts an element at its sorted place
 * whatever index is asked for.
 */
public class DTNotifyingList<T> extends AbstractList<T> implements RandomAccess {
    private final List<T> fElements = new ArrayList<T>();
    private final List<Listener<T>> fListeners = new CopyOnWriteArrayList<Listener<T>>();
    private boolean fOrdered;

    /**
     * Hears the changes of a DTNotifyingList. Indexes are those of the list after the change,
     * except the index of a removed element, which is the one it had.
     */
    public interface Listener<T> {
        void objectAdded(DTNotifyingList list, T object, int index);

        void objectRemoved(DTNotifyingList list, T object, int index);

        void objectMoved(DTNotifyingList list, T object, int oldIndex, int newIndex);

        /**
         * The list was sorted anew.
         */
        void objectsReordered(DTNotifyingList list);
    }

    public void addListener(Listener<T> listener) {
        if (!fListeners.contains(listener)) {
            fListeners.add(listener);
        }
    }

    public void removeListener(Listener<T> listener) {
        fListeners.remove(listener);
    }

    public T get(int index) {
        return fElements.get(index);
    }

    public int size() {
        return fElements.size();
    }

    public void add(int index, T element) {
        if (fOrdered) {
            index = 0;
            while (index < fElements.size() && compare(fElements.get(index), element) <= 0) {
                index++;
            }
        }
        fElements.add(index, element);
        modCount++;
        for (Listener<T> listener : fListeners) {
            listener.objectAdded(this, element, index);
        }
    }

    public T remove(int index) {
        T element = fElements.remove(index);
        modCount++;
        for (Listener<T> listener : fListeners) {
            listener.objectRemoved(this, element, index);
        }
        return element;
    }

    public T set(int index, T element) {
        T old = remove(index);
        add(index, element);
        return old;
    }

    /**
     * Moves an element; newIndex is its index after the move. An ordered list does not move.
     */
    public void move(int oldIndex, int newIndex) {
        if (fOrdered || oldIndex == newIndex) {
            return;
        }
        T element = fElements.remove(oldIndex);
        fElements.add(newIndex, element);
        modCount++;
        for (Listener<T> listener : fListeners) {
            listener.objectMoved(this, element, oldIndex, newIndex);
        }
    }

    /**
     * Sets whether the list keeps itself sorted; switching it on sorts the list.
     */
    public void setOrder(boolean ordered) {
        fOrdered = ordered;
        updateOrder();
    }

    /**
     * Sorts an ordered list again, after its elements changed how they compare.
     */
    public void updateOrder() {
        if (!fOrdered) {
            return;
        }
        List<T> before = new ArrayList<T>(fElements);
        Collections.sort(fElements, this::compare);
        if (!before.equals(fElements)) {
            modCount++;
            for (Listener<T> listener : fListeners) {
                listener.objectsReordered(this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private int compare(T a, T b) {
        return ((Comparable<Object>) a).compareTo(b);
    }
}
