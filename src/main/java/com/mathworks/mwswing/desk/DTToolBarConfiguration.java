package com.mathworks.mwswing.desk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A toolbar's contents as the user arranged them: the keys of the items shown, in order (the
 * separator key stands for a separator), and the keys of the tool set items the user hid.
 * Configurations are equal when they show the same items in the same order.
 */
public class DTToolBarConfiguration {

    /** The item key that stands for a separator */
    static final String SEPARATOR_KEY = "Tool Bar Separator Key";

    private final List<String> fVisibleKeys;
    private final List<String> fHiddenKeys;

    public DTToolBarConfiguration(List<String> visibleKeys) {
        this(visibleKeys, Collections.<String>emptyList());
    }

    public DTToolBarConfiguration(List<String> visibleKeys, List<String> hiddenKeys) {
        fVisibleKeys = Collections.unmodifiableList(new ArrayList<String>(visibleKeys));
        fHiddenKeys = Collections.unmodifiableList(new ArrayList<String>(hiddenKeys));
    }

    public List<String> getVisibleItemKeys() {
        return fVisibleKeys;
    }

    public List<String> getHiddenItemKeys() {
        return fHiddenKeys;
    }

    public boolean equals(Object o) {
        return o instanceof DTToolBarConfiguration && fVisibleKeys.equals(((DTToolBarConfiguration) o).fVisibleKeys);
    }

    public int hashCode() {
        return fVisibleKeys.hashCode();
    }
}
