/*
 * Places the tabs along the bottom and scrolls them when they overflow. Its two Actions, labelled
 * from desktop strings looked up with no desktop, step the selection forward or back, and callers
 * fetch them to bind.
 */
package com.mathworks.mwswing.desk;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTabbedPane;

/**
 * Tabbed pane that holds occupants stacked in one place of a nesting container. Tab selection
 * wraps around at both ends.
 */
class DTTabbedPane extends JTabbedPane
{
    private final Action fNextTabAction = new AbstractAction(Desktop.getString((Desktop) null, "action.NextTab")) {
        public void actionPerformed(ActionEvent e)
        {
            selectNextTab();
        }
    };

    private final Action fPrevTabAction = new AbstractAction(Desktop.getString((Desktop) null, "action.PrevTab")) {
        public void actionPerformed(ActionEvent e)
        {
            selectPreviousTab();
        }
    };

    DTTabbedPane()
    {
        super(BOTTOM, SCROLL_TAB_LAYOUT);
        setName("DTTabbedPane");
    }

    void selectNextTab()
    {
        if (getTabCount() > 0) {
            // Taken modulo the tab count, so the last tab (index n-1) wraps to 0. With no
            // selection (-1) it picks 0.
            setSelectedIndex((getSelectedIndex() + 1) % getTabCount());
        }
    }

    void selectPreviousTab()
    {
        if (getTabCount() > 0) {
            // The count is added before subtracting so the index stays non-negative: with 3 tabs,
            // index 0 gives (0+3-1)%3 = 2.
            setSelectedIndex((getSelectedIndex() + getTabCount() - 1) % getTabCount());
        }
    }

    Action getNextTabAction()
    {
        return fNextTabAction;
    }

    Action getPrevTabAction()
    {
        return fPrevTabAction;
    }
}
