package com.t4l.util;

import com.t4l.tree.DocumentNode;

import java.util.Comparator;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Orders nodes of a tree as they appear when the tree is read from the
 * top down: a parent comes before its children, and a child before the
 * children that follow it.
 * <P>Works on DocumentNodes and on Swing TreeNodes. Nodes of different
 * trees are ordered by the positions within their own roots.
 */
public class TreeNodeComparator implements Comparator {

    public static final TreeNodeComparator comparator = new TreeNodeComparator();

    public int compare(Object o1, Object o2) {
        if (o1 == o2)
            return 0;
        Vector path1 = getPath(o1);
        Vector path2 = getPath(o2);
        int n = Math.min(path1.size(), path2.size());
        for (int i = 0; i < n; i++) {
            int i1 = ((Integer) path1.get(i)).intValue();
            int i2 = ((Integer) path2.get(i)).intValue();
            if (i1 != i2)
                return i1 < i2 ? -1 : 1;
        }
        // One is an ancestor of the other: the ancestor comes first.
        return path1.size() - path2.size();
    }

    /**
     * The index of each node within its parent, from the root down.
     */
    private static Vector getPath(Object node) {
        Vector path = new Vector();
        if (node instanceof DocumentNode) {
            DocumentNode n = (DocumentNode) node;
            DocumentNode parent = n.getParent();
            while (parent != null) {
                path.add(0, new Integer(parent.getIndex(n)));
                n = parent;
                parent = n.getParent();
            }
        } else if (node instanceof TreeNode) {
            TreeNode n = (TreeNode) node;
            TreeNode parent = n.getParent();
            while (parent != null) {
                path.add(0, new Integer(parent.getIndex(n)));
                n = parent;
                parent = n.getParent();
            }
        } else {
            throw new ClassCastException("Not a tree node: " + node);
        }
        return path;
    }
}
