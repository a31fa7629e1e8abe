package com.t4l.tree;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import javax.swing.JTree;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import junit.framework.TestCase;

/**
 * Reordering the children of a page: the events it sends and the tree state kept for undo.
 */
public class DocumentNodeTest extends TestCase {

	static VisualCanvas page(int members) {
		VisualCanvas c = new VisualCanvas(Color.white, 200, 100);
		for (int i = 0; i < members; i++)
			c.add(new VisualShape(new Rectangle2D.Double(10 * i, 10, 5, 5), true));
		return c;
	}

	/** A refused move leaves the page's later changes heard by its listeners. */
	public void testChangesAfterARefusedMoveAreStillHeard() {
		VisualCanvas c = page(2);
		VisualCanvas other = page(1);
		final int[] heard = new int[1];
		c.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { heard[0]++; }
			public void intervalRemoved(ListDataEvent e) { heard[0]++; }
			public void contentsChanged(ListDataEvent e) { heard[0]++; }
		});
		try {
			c.moveDown(new DocumentNode[] { c.getChildAt(1), other.getChildAt(0) }, null);
			fail("a member of another page was moved");
		} catch (IllegalArgumentException e) {
			// refused, as it should be
		}
		c.add(new VisualShape(new Rectangle2D.Double(50, 10, 5, 5), true));
		assertTrue(heard[0] > 0);
	}

	/** Restoring a tree state with its tree brings back the selection it held. */
	public void testRestoringATreeStateKeepsTheSelection() {
		VisualCanvas c = page(3);
		JTree tree = new JTree(new DefaultTreeModel(c.getTreeNodeView()));
		TreePath second = TreePosition.getTreeNodePath(c.getChildAt(1).getTreeNodeView(), c.getTreeNodeView());
		tree.setSelectionPath(second);
		DocumentNode.TreeState state = c.createTreeState(tree);
		c.restoreTreeState(state, tree);
		assertEquals(second, tree.getSelectionPath());
	}

	/** Two adjacent members moved up together both move one place towards the end. */
	public void testMoveUpAdjacentMembers() {
		VisualCanvas c = page(4);
		DocumentNode b = c.getChildAt(1), d = c.getChildAt(3);
		c.moveUp(new DocumentNode[] { c.getChildAt(1), c.getChildAt(2) }, null);
		assertSame(d, c.getChildAt(1));
		assertSame(b, c.getChildAt(2));
	}
}
