/*
 * Exercises the check box list's cell renderer and its toggling over a two-row list whose check
 * model allows one checked row. The constructor builds the shared fixture with row 0 checked.
 * render asks a fresh renderer for one row's button, and click presses the mouse inside row 1 at a
 * chosen x.
 */
package com.mathworks.mwswing.checkboxlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;

import org.junit.Test;

public class CheckBoxListCellRendererTest
{
    private final DefaultListCheckModel fChecks = new DefaultListCheckModel();
    private final CheckBoxList fList;

    public CheckBoxListCellRendererTest()
    {
        DefaultListModel<String> items = new DefaultListModel<String>();
        items.addElement("a");
        items.addElement("b");
        fList = new CheckBoxList(items, fChecks);
        // The limit is set before row 0 is checked, so row 1 starts out over the limit.
        fChecks.setCheckLimit(1);
        fChecks.setIndexChecked(0, true);
    }

    private AbstractButton render(int index)
    {
        return (AbstractButton) new CheckBoxListCellRenderer().getListCellRendererComponent(
                fList, fList.getModel().getElementAt(index), index, false, false);
    }

    private void click(int x)
    {
        // The top of row 1 plus 3 puts the press inside that row. getCellBounds needs the list to
        // have a size, which the test gives it with setSize before the first click.
        fList.dispatchEvent(new MouseEvent(fList, MouseEvent.MOUSE_PRESSED, 0, 0, x, fList.getCellBounds(1, 1).y + 3, 1, false));
    }

    /** Checked rows render selected; rows over the check limit render disabled. */
    @Test
    public void rendersCheckedEnabledAndOverLimitRows()
    {
        AbstractButton checked = render(0);
        assertEquals("a", checked.getText());
        assertTrue(checked.isSelected() && checked.isEnabled());
        AbstractButton overLimit = render(1);
        assertFalse(overLimit.isSelected() || overLimit.isEnabled());
        fChecks.setIndexChecked(0, false);
        assertTrue(render(1).isEnabled());
    }

    /** A click on the check box or the space bar toggles; rows over the limit stay unchecked. */
    @Test
    public void clickAndSpaceToggleWithinLimit()
    {
        fList.setSize(100, 100);
        // With row 0 checked, the limit blocks this press on row 1's check box.
        click(3);
        assertFalse(fList.isIndexChecked(1));
        fList.setSelectedIndices(new int[]{ 0, 1 });
        // With both rows selected, the test expects row 0 to be cleared and row 1 checked, which
        // leaves one checked row, within the limit.
        fList.getActionMap().get("toggleCheck").actionPerformed(null);
        assertFalse(fList.isIndexChecked(0));
        assertTrue(fList.isIndexChecked(1));
        click(60);
        assertTrue("a click on the text does not toggle", fList.isIndexChecked(1));
        click(3);
        assertFalse(fList.isIndexChecked(1));
    }
}
