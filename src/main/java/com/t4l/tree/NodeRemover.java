package com.t4l.tree;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * Runnable so the removal can run on the Swing event dispatch thread through invokeAndWait. With a
 * model, each node's TreeNodeView is removed through the model. With a null model, each parent's
 * child list is changed directly.
 */
class NodeRemover implements Runnable {

    DefaultTreeModel model;
    DocumentNode[] node;

    /*
     * There are two modes for this node remover.
     *   - if a DefaultTreeModel is provided, DefaultTreeModel.removeNodeFromParent is used to
     *     remove nodes.
     *   - if only nodes are provided, the nodes are removed from their parents directly.
     */
    public NodeRemover(DefaultTreeModel model, DocumentNode[] node) {
        if (node == null) throw new NullPointerException("No nodes provided.");
        // An empty array is rejected the same way as null, because run() reads node[0] without
        // checking.
        if (node.length == 0) throw new NullPointerException("No nodes provided.");
        for (int i = 0; i < node.length; i++) {
            if (node[i] == null) throw new NullPointerException();
            if (!(node[i] instanceof DocumentNode)) {
                System.err.println("node[" + i + "].getClass().getName()=" + node[i].getClass().getName());
                throw new ClassCastException("Cannot remove a node from its parent, because the node is not a DocumentNode.");
            }
        }
        this.model = model;
        this.node = node;
    }

    public void run() {
        if (model == null) {
            // Only node[0]'s parent is checked for null here. The other nodes are compared against
            // it below.
            DocumentNode parent = node[0].getParent();
            if (parent == null) throw new NullPointerException("No parent provided.");
            if (!(parent instanceof DocumentNode)) {
                System.err.println("parent.getClass().getName()=" + parent.getClass().getName());
                throw new ClassCastException("Cannot remove a node from its parent, because the parent is not a DocumentNode.");
            }
            // Determine first if all nodes provided for removal share a common parent
            boolean simpleCase = true;
            // When every node shares node[0]'s parent, one removeAll call on that parent covers
            // them all.
            for (int i = 0; i < node.length; i++) {
                if (node[i].getParent() != parent) {
                    simpleCase = false;
                    break;
                }
            }
            if (simpleCase) {
                parent.removeAll(Arrays.asList(node));
                for (int i = 0; i < node.length; i++) {
                    node[i].removeFromParent();
                }
            } else {
                // Now, we need to sort the various nodes based on the parent they belong to.
                //  so that we can remove from groups.
                //  We'll do this with a Hashtable.
                Hashtable parents = new Hashtable();
                for (int i = 0; i < node.length; i++) {
                    parent = node[i].getParent();
                    Object existing = parents.get(parent);
                    if (existing == null) {
                        Vector v = new Vector();
                        v.add(node[i]);
                        parents.put(parent, v);
                    } else {
                        Vector v = (Vector)existing;
                        v.add(node[i]);
                    }
                }
                // Hashtable key order is unspecified, so parents are processed in no fixed order.
                Enumeration keys = parents.keys();
                while (keys.hasMoreElements()) {
                    parent = (DocumentNode)keys.nextElement();
                    Vector v = (Vector)parents.get(parent);
                    parent.removeAll(v);
                    for (int i = 0; i < v.size(); i++) {
                        ((DocumentNode)v.get(i)).removeFromParent();
                    }
                }
            }
        } else {
            for (int i = 0; i < node.length; i++) {
                // DefaultTreeModel.removeNodeFromParent throws IllegalArgumentException for a view
                // that has no parent.
                model.removeNodeFromParent(node[i].getTreeNodeView());
            }
        }
    }

}
