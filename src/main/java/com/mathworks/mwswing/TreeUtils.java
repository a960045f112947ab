package com.mathworks.mwswing;

import java.util.Stack;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeUtils
{
    /**
     * Expand all nodes in tree
     * @param tree a JTree
     */
    public static void expandAllNodes(final JTree tree)
    {
        // getRowCount is re-read on each pass, so rows revealed by expanding row i are expanded in
        // turn and the whole tree opens in one loop.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Collapse all nodes in tree
     * @param tree a JTree
     */
    public static void collapseAllNodes(final JTree tree)
    {
        // Working bottom-up, collapsing a row only removes rows after it, so the indices still to
        // visit do not shift.
        for (int i = tree.getRowCount(); i > 0; i--) {
            tree.collapseRow(i - 1);
        }
    }

    /**
     * Determines if a treepath exists in the tree model
     *
     * @param model Model to search
     * @param treePath Path to lookup
     * @return Whether the path exists
     */
    public static boolean pathExists(final TreeModel model, final TreePath treePath)
    {
        // A path with no components counts as existing.
        if (treePath.getPathCount() < 1) {
            return true;
        }

        Object parent = model.getRoot();
        final Object root = treePath.getPathComponent(0);
        // The root is matched by equals against the model root. A model with a null root contains
        // no path.
        if (parent == null || !root.equals(parent)) {
            return false;
        }

        for (int i = 1; i < treePath.getPathCount(); i++) {
            final Object child = treePath.getPathComponent(i);
            if (!childExists(model, parent, child)) {
                return false;
            }
            parent = child;
        }
        return true;
    }

    /**
     * Determines if a child is present in a tree model
     * @param model Model to search
     * @param parent Parent to search
     * @param child Child to look for
     * @return Whether the child was found
     */
    public static boolean childExists(final TreeModel model, final Object parent, final Object child)
    {
        for (int i = 0; i < model.getChildCount(parent); i++) {
            final Object candidate = model.getChild(parent, i);
            // Children match by equals, not identity. Null children are skipped. Each level is a
            // linear scan.
            if (candidate != null && candidate.equals(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts TreeNode to path
     * @param node Node identifying path
     * @return Converted path
     */
    public static TreePath nodeToPath(TreeNode node)
    {
        // Nodes are pushed leaf to root and popped root first, the order TreePath expects. A null
        // node yields an empty array, which the TreePath constructor rejects with
        // IllegalArgumentException.
        Stack stack = new Stack();
        while (node != null) {
            stack.push(node);
            node = node.getParent();
        }
        Object[] pathArray = new Object[stack.size()];
        for (int i = 0; i < pathArray.length; i ++) {
            pathArray[i] = stack.pop();
        }

        return new TreePath(pathArray);
    }


    private TreeUtils()
    {
    }
}
