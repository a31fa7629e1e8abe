/*
 * Represents a position in a tree of DocumentNodes as a parent plus the child of that parent that
 * the position follows, where a null sibling means before the first child. Static factories build
 * positions from a node, an index or a parent, and increment, incrementInto and moveUp shift an
 * existing position in place. insertNode and removeNodeFromParent pass the work to NodeInserter
 * and NodeRemover, running them directly on the event dispatch thread or through invokeAndWait
 * from any other thread. The path helpers build TreePaths of DocumentNodes by walking getParent
 * upward and can convert them to TreePaths of TreeNodeViews for Swing models. The describe and
 * println methods render nodes as indented text for diagnostics.
 */
package com.t4l.tree;

import com.t4l.error.ErrorManager;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;

/**
This class provides convenience methods for positions within a tree of DocumentNodes.

The algorithms within this class include:  adding a child,
removing an arbitrary number of nodes, finding common ancestors of a set of nodes,
moving a position within the tree, and printing out a
diagnostic view of a node.
*/
public class TreePosition {

    public static boolean reportedArrayIndexException = false;
    /**
     * The child of parent that this position comes right after; null places the position before
     * parent's first child.
     */
    public DocumentNode sibling;
    public DocumentNode parent;

    /**
     * Places the position after the parent's current last child, so an insertion there appends.
     * With three children the sibling is child 2; with none it stays null, meaning the start of
     * the list.
     */
    public static TreePosition forNewChild(DocumentNode parent) {
        TreePosition treePosition = new TreePosition();
        treePosition.parent = parent;
        if (getChildCount(treePosition.parent) > 0) {
            treePosition.sibling = treePosition.parent.getChildAt(getChildCount(treePosition.parent) - 1);
        }
        return treePosition;
    }

    private static int getChildCount(DocumentNode dn) {
        return dn instanceof DocumentNode
                                     ? dn.getChildCount()
                                     : dn.getChildCount();
    }

    /**
     * Position childIndex lies after child childIndex-1. For example, index 2 gives sibling child
     * 1, and index 0 gives the start of the list.
     */
    public static TreePosition forChildIndex(DocumentNode parent, int childIndex) {
        TreePosition treePosition = new TreePosition();
        treePosition.parent = parent;
        if (childIndex == 0) {
            treePosition.sibling = null;
        } else {
            treePosition.sibling = parent.getChildAt(childIndex - 1);
        }
        return treePosition;
    }

    /**
     * Return the deepest common ancestor of the nodes provided
     * (which may be one of the nodes themselves).
     */
    public static DocumentNode findCommonParent(DocumentNode[] node) {
        // Folds the pairwise search across the array, so the result is the deepest node that is an
        // ancestor of, or equal to, every entry. An empty array fails at node[0] with
        // ArrayIndexOutOfBoundsException.
        DocumentNode cp = node[0];
        for (int i = 1; i < node.length; i++) {
            cp = findCommonParent(cp, node[i]);
        }
        return cp;
    }

    public static DocumentNode findCommonParent(DocumentNode a, DocumentNode b) {
        TreePath pathA = getPath(a);
        TreePath pathB = getPath(b);
        // Both paths start at their root, so index i holds the node at depth i in each path.
        // Scanning down from the deepest depth they share finds the deepest match first. For paths
        // [R,X,A] and [R,X,Y,B], i=2 compares A with Y, then i=1 matches X. If one node is an
        // ancestor of the other, that ancestor is returned. Paths whose roots differ never match,
        // so the method throws.
        for (int i = Math.min(pathA.getPathCount(), pathB.getPathCount())-1; i >= 0; i--) {
            if (pathA.getPathComponent(i) == pathB.getPathComponent(i)) {
                return (DocumentNode)pathA.getPathComponent(i);
            }
        }
        throw new IllegalArgumentException("The nodes provided did not appear to come from the same tree.");
    }

    /**
     * Returns the position the node currently occupies, found through getIndex. The node must have
     * a parent; for a root node, getParent returns null and the getIndex call fails.
     */
    public static TreePosition forPreviousSibling(DocumentNode documentNode) {
        TreePosition treePosition = new TreePosition();
        treePosition.parent = documentNode.getParent();
        int index = treePosition.parent.getIndex(documentNode);
        if (index == 0) {
            treePosition.sibling = null;
        } else {
            treePosition.sibling = treePosition.parent.getChildAt(index - 1);
        }
        return treePosition;
    }

    /**
     * Gives the same result as forPreviousSibling, but scans the children itself instead of
     * calling getIndex. A root node yields a position whose parent and sibling are both null. If
     * the node is not found among its parent's children, the sibling stays null.
     */
    public static TreePosition forNode(DocumentNode documentNode) {
        TreePosition treePosition = new TreePosition();
        treePosition.parent = documentNode.getParent();
        if (treePosition.parent != null) {
            for (int i = 0; i < getChildCount(treePosition.parent); i++) {
                if (treePosition.parent.getChildAt(i) == documentNode && i > 0) {
                    treePosition.sibling = treePosition.parent.getChildAt(i - 1);
                } else if (treePosition.parent.getChildAt(i) == documentNode && i == 0) {
                    treePosition.sibling = null;
                }
            }
        }
        return treePosition;
    }

    /**
     * The position directly after siblingNode, in siblingNode's parent.
     */
    public static TreePosition forSibling(DocumentNode siblingNode) {
        TreePosition treePosition = new TreePosition();
        treePosition.parent = siblingNode.getParent();
        treePosition.sibling = siblingNode;
        return treePosition;
    }

    // java.lang.Object overrides

    public final Object clone() {
        // Copies the two references into a new TreePosition, so the copy shares its nodes with
        // this one but can be moved independently.
        return new TreePosition(this);
    }

    public TreePosition(TreePosition copyPosition) {
        setPosition(copyPosition.sibling, copyPosition.parent);
    }

    public TreePosition() {}

    public void setTreeNodePosition(TreeNode sibling, TreeNode parent) {
        // A null sibling fails the instanceof test and throws, so this setter cannot express a
        // position before the first child; use setPosition for that.
        if (sibling instanceof DocumentNode.TreeNodeView && parent instanceof DocumentNode.TreeNodeView) {
            setPosition(
                    ((DocumentNode.TreeNodeView)sibling).getDocumentNode(),
                    ((DocumentNode.TreeNodeView)parent).getDocumentNode()
            );
        } else {
            throw new IllegalArgumentException("Cannot call TreePosition.setPosition() on generic TreeNode arguments.");
        }
    }

    public void setPosition(DocumentNode sibling, DocumentNode parent) {
        this.sibling = sibling;
        this.parent = parent;
    }

    public String toString() {
        return "[parent=\"" + parent + "\", sibling=\"" + sibling + "\"]";
    }

    static public Object insertionLock = new Object();

    public TreePosition insertNode(DocumentNode child, DefaultTreeModel model, boolean isForDrop) {
        DocumentNode[] _child = {child};
        return this.insertNode(_child, model, isForDrop);
    }

    public TreePosition insertNode(DocumentNode[] _child, DefaultTreeModel model, boolean isForDrop) {
        NodeInserter inserter = new NodeInserter(model, _child, this, isForDrop);
        // Insertion normally happens synchronously, on the event dispatch thread when possible. If
        // invokeAndWait throws, the error is logged and finalPosition is read as it stands.
        if (SwingUtilities.isEventDispatchThread()) {
            inserter.run();
            return inserter.finalPosition;
        }
        try {
            SwingUtilities.invokeAndWait(inserter);
        } catch (Exception e) {
            ErrorManager.println(e);
        }
        return inserter.finalPosition;
    }

    /**
     * Removes the given nodes from their parents, on the event dispatch thread when possible.
     */
    public static void removeNodeFromParent(DefaultTreeModel model, DocumentNode[] node) {
        // Same thread handling as insertNode: the caller normally returns only after the removal has run.
        Runnable r = new NodeRemover(model, node);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
    }

    /**
     * Answer whether or not all of the nodes in this array can be added to <code>parent</code>.
     */
    public static boolean canAcceptChild(DocumentNode parent, DocumentNode[] child, boolean giveBenefitOfDoubt) {
        // Every child must be accepted for the array to pass. An empty array returns true.
        for (int i = 0; i < child.length; i++) {
            if (!canAcceptChild(parent, child[i], giveBenefitOfDoubt)) {
                return false;
            }
        }
        return true;
    }

    public static boolean canAcceptChild(DocumentNode parent, DocumentNode child, boolean giveBenefitOfDoubt) {
        return parent.canAcceptChild(child);
    }

    /**
     * Recursive, indented dump of the whole subtree. Each level adds one tab to ls: a root printed
     * with "" starts with one tab, and its children start with two.
     */
    public static String describeTreeNode(DocumentNode tt, String ls) {
        if (tt == null) return "< null node >";

        String msg = ls
                        + "\t" + tt.toString()
                           + ((tt instanceof DocumentNode) ? (" id = " + tt.getID()) : "")
                        + " (" + tt.getClass().getName() + ")"
                        + ((tt instanceof DocumentNode) ? (" uniqueID = " + tt.getUniqueID()) : "")
                        +  ((tt instanceof DocumentNode && tt.isSelected()) ? " [selected]" : "")
                        + "\n";
        for (int i=0; i<getChildCount(tt); i++){
            msg += describeTreeNode(tt.getChildAt(i), ls + "\t");
        }
        return msg;
    }

    /**
     * Lists only the direct children, numbered from 1. Leaves are marked "+-" and other nodes
     * ">-", so a first child A that is a leaf prints as "1\t +- A id = ...".
     */
    public static String describeTreeNode(DocumentNode tt) {
        String msg = "\t" + tt + "\n";
        for (int i=0; i<getChildCount(tt); i++){
            DocumentNode d = tt.getChildAt(i);
            String t = "";
            if (d instanceof DocumentNode) {
                t = " id = "+d.getID();
            }
            if (d.isLeaf()) {
                msg += (i + 1) + "\t +- " + d + t + "\n";
            } else {
                msg += (i + 1) + "\t >- " + d + t + "\n";
            }
        }
        return msg;
    }

    public static void println(Object node) {
        println(node, System.out);
    }

    public static void println(Object node, PrintStream stream) {
        // A Document is replaced by its root. If that root is null, the null branch below reports
        // it.
        if (node instanceof Document) {
            node = ((Document)node).getRoot();
        }
        if (node instanceof DocumentNode) {
            stream.println(describeTreeNode((DocumentNode)node, ""));
        } else if (node == null) {
            stream.println("A null pointer was provided, so this method cannot describe it.");
        } else {
            stream.println("The object of type \"" + node.getClass().getName() + "\" is not a DocumentNode, so this method cannot describe it.");
        }
    }

    /**
     * Depth-first search that returns true only when node is a descendant of parent; parent itself
     * is not matched. A child that is its own parent stops this level's scan with diagnostics and
     * false, which keeps that loop from recursing without end.
     */
    public static boolean parentContains(DocumentNode parent, DocumentNode node) {
        for (int i = 0; i < getChildCount(parent); i++) {
            DocumentNode child = parent.getChildAt(i);
            if (child == node) return true;
            if (child == parent) {
                System.err.println("TreePosition: parent.getChildAt(" + i + ")==parent.");
                println(parent);
                Thread.dumpStack();
                return false;
            }
            if (parentContains(child, node)) return true;
        }
        return false;
    }

    /**
     * Moves the position forward by one child. Null becomes child 0; with children [A,B,C], a
     * sibling of A becomes B.
     */
    public void increment() {
        if (sibling == null) {
            sibling = parent.getChildAt(0);
        } else {
            sibling = parent.getChildAt(parent.getIndex(sibling) + 1);
        }
    }

    /**
     * Descends into the child that directly follows the position, landing before that child's
     * first child. With children [A,B,C] and sibling A, the parent becomes B and the sibling
     * becomes null.
     */
    public void incrementInto() {
        if (sibling == null) {
            parent = parent.getChildAt(0);
        } else {
            parent = parent.getChildAt(parent.getIndex(sibling) + 1);
        }
        sibling = null;
    }

    /**
     * Moves the position back by one slot. With children [A,B,C], sibling C becomes B and sibling
     * A becomes null. From the start of a list, the position climbs to just before the old parent
     * within the grandparent.
     */
    public void moveUp() {
        if (sibling != null) {
          int index = parent.getIndex(sibling);
          if (index > 0) {
            --index;
            sibling = parent.getChildAt(index);
          } else {
            sibling = null;
          }
        } else {
          DocumentNode oldParent = parent;
          // Requires the current parent to have a parent of its own; at the root, getParent
          // returns null and the next line fails.
          parent = oldParent.getParent();
          int index = parent.getIndex(oldParent);
          // When oldParent is the grandparent's first child, null already means before it, so both
          // branches end immediately before oldParent.
          if (index > 0) {
            --index;
            sibling = parent.getChildAt(index);
          } else {
            sibling = null;
          }
        }
    }

    /**
     * Returns the path from <code>root</code> down to <code>node</code>, or null if
     * <code>root</code> is not an ancestor of <code>node</code>.
     */
    public static TreePath getPath(DocumentNode node, DocumentNode root) {
        if (node == null) {
            return null;
        }
        if (node == root) {
            return new TreePath(new DocumentNode[] { root });
        }
        // First pass: counts nodes from node upward, stopping at root or at the topmost ancestor.
        // For N under P under R with root P, the count is 2 and the pass ends at P.
        int pathLength = 1;
        DocumentNode currNode = node;
        while ((currNode.getParent() != null) && (currNode != root)) {
            pathLength++;
            currNode = currNode.getParent();
        }
        // The walk reached the top without meeting a non-null root, so root is not an ancestor of
        // node. With a null root the path instead runs to the topmost ancestor.
        if ((root != null) && (currNode.getParent() == null) && (currNode != root)) {
            return null;
        }
        DocumentNode[] pathArray = new DocumentNode[pathLength];
        currNode = node;
        // Second pass: fills the array from the end by walking parents, so index 0 holds the root.
        // The example above gives [P,N].
        for (int index = pathArray.length-1; index >= 0; index--) {
            pathArray[index] = currNode;
            currNode = currNode.getParent();
        }
        TreePath path = new TreePath(pathArray);
        return path;
    }

    /**
     * <strong>NOTE:</strong> This method behaves differently depending on whether or
     * not the 2nd parameter is null, or actually points to a node.  If the latter, then
     * that node is treated as the Document root, even if it doesn't have <code>getParent()==null</code>.
     * <p>
     * This method is implemented by a call to <code>getPath(DocumentNode, DocumentNode)</code>.
     */
    public static TreePath getTreeNodePath(TreeNode node, TreeNode root) {
        // root may be null, in which case the path runs to the topmost ancestor. A root that is
        // not an ancestor leads to a null DocumentNode path, and the conversion below turns that
        // into a null return.
        if ((node instanceof DocumentNode.TreeNodeView) && ((root == null) || (root instanceof DocumentNode.TreeNodeView))) {
            DocumentNode realNode = ((DocumentNode.TreeNodeView)node).getDocumentNode();
            DocumentNode realRoot = null;
            if (root != null) {
                realRoot = ((DocumentNode.TreeNodeView)root).getDocumentNode();
            }
            TreePath path = getPath(realNode, realRoot);
            return getTreeNodePathForDocumentNodePath(path);
        }
        throw new IllegalArgumentException("TreePosition.getPath cannot be called for generic TreeNode instances");
    }

    /**
     * The <code>path</code> argument provided here must <strong>strictly</strong> be an array of DocumentNodes.
     *
     * @return A TreePath made up of TreeNodeViews representing the DocumentNodes provided.
     */
    private static TreePath getTreeNodePathForDocumentNodePath(TreePath path) {
        if (path != null) {
            List list = Arrays.asList(path.getPath());
            // Insure that the list is made up strictly of DocumentNodes
            // A single element that is not a DocumentNode rejects the whole path.
            int numNonDocumentNodes = CollectionUtils.countMatches(
                    list,
                    new NotPredicate(
                        new InstanceofPredicate(DocumentNode.class)
                    )
            );
            if (numNonDocumentNodes > 0) {
                throw new IllegalArgumentException("TreePosition.getTreeNodePathForDocumentNodePath called with non-DocumentNode path");
            }
            // Each DocumentNode is then mapped to its TreeNodeView, keeping the root-first order.
            DocumentNode[] dnPath = DocumentNodeUtils.toDocumentNodeArray(list);
            return new TreePath(DocumentNodeUtils.getTreeNodeArrayForDocumentNodeArray(dnPath));
        }
        return null;
    }

    /**
     * Entries are null where root is not an ancestor of the node or where the node is null.
     */
    public static TreePath[] getPaths(DocumentNode[] nodes, DocumentNode root) {
        TreePath[] paths = new TreePath[nodes.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = getPath(nodes[i], root);
        }
        return paths;
    }

    /**
     * Has no root bound, so each path runs from its node up to the topmost ancestor.
     */
    public static TreePath[] getTreeNodePaths(TreeNode[] treeNode) {
        DocumentNode[] dn = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(treeNode);
        TreePath[] documentNodePaths = getPaths(dn);
        TreePath[] treeNodePaths = new TreePath[documentNodePaths.length];
        for (int i = 0; i < documentNodePaths.length; i++) {
            treeNodePaths[i] = getTreeNodePathForDocumentNodePath(documentNodePaths[i]);
        }
        return treeNodePaths;
    }

    public static TreePath[] getTreeNodePaths(TreeNode[] treeNode, TreeNode root) {
        // Unlike getTreeNodePath, a null root is rejected here, because null fails the instanceof
        // test.
        if (!(root instanceof DocumentNode.TreeNodeView)) {
            throw new IllegalArgumentException("TreePosition cannot accept generic TreeNode instances");
        }
        DocumentNode[] dn = DocumentNodeUtils.getDocumentNodeArrayForTreeNodeArray(treeNode);
        TreePath[] documentNodePaths = getPaths(dn, ((DocumentNode.TreeNodeView)root).getDocumentNode());
        TreePath[] treeNodePaths = new TreePath[documentNodePaths.length];
        for (int i = 0; i < documentNodePaths.length; i++) {
            treeNodePaths[i] = getTreeNodePathForDocumentNodePath(documentNodePaths[i]);
        }
        return treeNodePaths;
    }

    public static TreePath[] getPaths(DocumentNode[] nodes) {
        TreePath[] paths = new TreePath[nodes.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = getPath(nodes[i]);
        }
        return paths;
    }

    /**
     * Returns the path from the root of the tree down to <code>node</code>,
     * or an empty path if <code>node</code> is null.
     */
    public static TreePath getPath(DocumentNode node) {
        if (node == null) {
            // TreePath's no-arg constructor is protected, so an empty anonymous subclass is used
            // to create a path with no components.
            return new TreePath() {};
        }
        // Uses the same two-pass count-then-fill walk as getPath(node, root), but always climbs to
        // the topmost ancestor.
        int pathLength = 1;
        DocumentNode currNode = node;
        while (currNode.getParent() != null) {
            pathLength++;
            currNode = currNode.getParent();
        }
        DocumentNode[] pathArray = new DocumentNode[pathLength];
        currNode = node;
        for (int index = pathArray.length-1; index >= 0; index--) {
            pathArray[index] = currNode;
            currNode = currNode.getParent();
        }
        TreePath path = new TreePath(pathArray);
        return path;
    }

}
