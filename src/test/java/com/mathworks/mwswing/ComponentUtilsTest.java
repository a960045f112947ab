/*
 * Exercises TreeUtils, TableUtils and SelectAllOnFocusListener on Swing components that are never
 * shown. Each test builds its own component and checks the results through the plain Swing API.
 */
package com.mathworks.mwswing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class ComponentUtilsTest
{
    /** TreeUtils expands and collapses all nodes, finds paths and makes a path from a node. */
    @Test
    public void treeUtils()
    {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode child = new DefaultMutableTreeNode("child");
        DefaultMutableTreeNode leaf = new DefaultMutableTreeNode("leaf");
        root.add(child);
        child.add(leaf);
        // This second child of root gives the tree four nodes, so a full expansion shows four
        // rows.
        root.add(new DefaultMutableTreeNode("other"));
        JTree tree = new JTree(new DefaultTreeModel(root));
        TreeUtils.expandAllNodes(tree);
        assertEquals(4, tree.getRowCount());
        TreeUtils.collapseAllNodes(tree);
        // Only the root row is left after collapsing, so the collapse reaches the top level while
        // the root itself stays visible.
        assertEquals(1, tree.getRowCount());

        TreePath path = TreeUtils.nodeToPath(leaf);
        assertEquals(new TreePath(new Object[]{ root, child, leaf }), path);
        assertTrue(TreeUtils.pathExists(tree.getModel(), path));
        // The path from root to leaf skips child, so it is absent from the model even though each
        // of its nodes is present.
        assertFalse(TreeUtils.pathExists(tree.getModel(), new TreePath(new Object[]{ root, leaf })));
    }

    /** TableUtils row height from the font, and column x offsets. */
    @Test
    public void tableUtils()
    {
        JTable table = new JTable(2, 3);
        // Widths are set directly on the columns, so column 2 starts at 40 + 30 = 70 pixels.
        table.getColumnModel().getColumn(0).setWidth(40);
        table.getColumnModel().getColumn(1).setWidth(30);
        assertEquals(0, TableUtils.getXForColumn(table, 0));
        assertEquals(70, TableUtils.getXForColumn(table, 2));
        // The expected height is the font's line height plus two pixels.
        int fontRow = table.getFontMetrics(table.getFont()).getHeight() + 2;
        // A request of 1 is below the font-based height, so the font-based height wins. The larger
        // request of fontRow + 10 is kept as is.
        TableUtils.adjustRowHeight(table, 1);
        assertEquals(fontRow, table.getRowHeight());
        TableUtils.adjustRowHeight(table, fontRow + 10);
        assertEquals(fontRow + 10, table.getRowHeight());
    }

    /** SelectAllOnFocusListener selects all on keyboard focus, not on a click. */
    @Test
    public void selectAllOnKeyboardFocusOnly()
    {
        JTextField field = new JTextField("some text");
        field.setSize(100, 20);
        SelectAllOnFocusListener selectAll = new SelectAllOnFocusListener(field);
        // The listener added last is taken as the one SelectAllOnFocusListener installed, and it
        // is called directly instead of through real focus changes.
        FocusListener listener = field.getFocusListeners()[field.getFocusListeners().length - 1];
        listener.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
        assertEquals("some text", field.getSelectedText());

        // A permanent focus loss (temporary is false) clears the selection and leaves the caret at
        // 0.
        listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST, false));
        assertNull(field.getSelectedText());
        assertEquals(0, field.getCaretPosition());
        // A mouse press before focus marks the next focus gain as click-driven, so nothing gets
        // selected.
        selectAll.processMouseEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
        listener.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
        assertNull(field.getSelectedText());
    }
}
