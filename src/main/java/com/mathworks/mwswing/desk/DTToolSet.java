package com.mathworks.mwswing.desk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * The items a toolbar can hold, each under a key: its action, the kind of control made for it,
 * and whether its label is shown on the bar. Label and icon are the action's name and small icon.
 */
public class DTToolSet {

    /** The kind of control an item becomes on a toolbar */
    public enum ItemType { BUTTON, CHECK_BOX, RADIO_BUTTON }

    private final List<String> fKeys = new ArrayList<String>();
    private final Map<String, Item> fItems = new HashMap<String, Item>();

    /** Adds an item, or replaces the one with the same key. */
    public void add(String key, Action action, ItemType type, boolean includeLabelOnBar) {
        if (!fItems.containsKey(key)) {
            fKeys.add(key);
        }
        fItems.put(key, new Item(action, type, includeLabelOnBar));
    }

    /** Returns the item keys in the order they were added. */
    public List<String> getKeys() {
        return Collections.unmodifiableList(fKeys);
    }

    public String getLabel(String key) {
        Item item = fItems.get(key);
        return item == null ? null : (String) item.fAction.getValue(Action.NAME);
    }

    public Icon getIcon(String key) {
        Item item = fItems.get(key);
        return item == null ? null : (Icon) item.fAction.getValue(Action.SMALL_ICON);
    }

    public ItemType getType(String key) {
        Item item = fItems.get(key);
        return item == null ? null : item.fType;
    }

    public boolean includeLabelOnBar(String key) {
        Item item = fItems.get(key);
        return item != null && item.fIncludeLabel;
    }

    Action getAction(String key) {
        Item item = fItems.get(key);
        return item == null ? null : item.fAction;
    }

    private static class Item {
        final Action fAction;
        final ItemType fType;
        final boolean fIncludeLabel;

        Item(Action action, ItemType type, boolean includeLabel) {
            fAction = action;
            fType = type;
            fIncludeLabel = includeLabel;
        }
    }
}
