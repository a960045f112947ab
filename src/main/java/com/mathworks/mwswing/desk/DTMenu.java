package com.mathworks.mwswing.desk;

import com.mathworks.mwswing.MJMenu;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Desktop menu that can take in the items of another frame's menu and that can fill itself when
 * it is about to show. Merged items are handed back to their menu on dispose.
 */
class DTMenu extends MJMenu implements MenuListener {

    /** Set once another menu has been merged into this one */
    protected boolean fHasBeenMerged;

    private boolean fIsPopulated;
    private JMenu fMergeSource;
    private Component fMergeSeparator;
    private List<Component> fMergedItems = new ArrayList<Component>();

    /**
     * @param name the menu's label
     * @param populateUponSelection whether populateIfNecessary runs each time the menu opens
     */
    DTMenu(String name, boolean populateUponSelection) {
        super(name);
        if (populateUponSelection) {
            addMenuListener(this);
        }
    }

    /**
     * Moves the items of the source menu to the end of the target menu, after a separator. When
     * the target is this menu, dispose gives the items back.
     */
    void merge(JMenu target, JMenu source) {
        if (source == null || source.getMenuComponentCount() == 0) {
            return;
        }
        Component[] items = source.getMenuComponents();
        int count = target.getMenuComponentCount();
        if (count > 0 && !(target.getMenuComponent(count - 1) instanceof JPopupMenu.Separator)
                && !(items[0] instanceof JPopupMenu.Separator)) {
            target.addSeparator();
            if (target == this) {
                fMergeSeparator = getMenuComponent(count);
            }
        }
        for (Component item : items) {
            source.remove(item);
            target.add(item);
            if (target == this) {
                fMergedItems.add(item);
            }
        }
        if (target == this) {
            fMergeSource = source;
        }
    }

    /** Fills the menu; the default does nothing. */
    protected void populate() {
    }

    /** Fills the menu the first time it is needed. */
    protected void populateIfNecessary() {
        if (!fIsPopulated) {
            populate();
            fIsPopulated = true;
        }
    }

    public void menuSelected(MenuEvent e) {
        populateIfNecessary();
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }

    public void dispose() {
        removeMenuListener(this);
        // The separator added before the merged items is dropped; the items go back in order.
        if (fMergeSeparator != null) {
            remove(fMergeSeparator);
            fMergeSeparator = null;
        }
        for (Component item : fMergedItems) {
            remove(item);
            fMergeSource.add(item);
        }
        fMergedItems.clear();
        fMergeSource = null;
        fHasBeenMerged = false;
        super.dispose();
    }
}
