package com.t4l.visual.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree of the nodes of a visual document (DocumentNode.TreeNodeView objects). Its selection
 * follows the document's SelectionModel both ways. Nodes can be renamed in place, dragged to
 * another place in the tree, and other things can be dropped on it; a right click asks for a
 * popup menu. Subclasses decide what a drop does, which icons are shown and how renaming is
 * applied.
 */
public abstract class VisualTree extends JTree {

	protected DocumentEditor docEditor;
	protected SelectionModel selectionModel;

	/** The nodes being dragged from this tree, or null when no drag started here. */
	protected TreeNode[] draggedNode;

	/** Set while the tree and the selection model are being brought into step. */
	private int adjusting = 0;

	public VisualTree(DocumentEditor docEditor, SelectionModel selectionModel) {
		super(new Object[0]);
		this.docEditor = docEditor;
		this.selectionModel = selectionModel;
		setRootVisible(false);
		setShowsRootHandles(true);
		setEditable(true);
		setCellRenderer(new Renderer());
		final NameEditor editor = new NameEditor((DefaultTreeCellRenderer) getCellRenderer());
		editor.addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e) {
				if (editor.editedNode instanceof TreeNode)
					setName((TreeNode) editor.editedNode, editor.getText());
			}

			public void editingCanceled(ChangeEvent e) {
			}
		});
		setCellEditor(editor);

		addTreeSelectionListener(treeSelectionListener);
		selectionModel.addChangeListener(selectionModelListener);
		addMouseListener(popupListener);

		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, dragListener);
		setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, dropListener, true));
	}

	// ---------------------------------------------------------------------
	// For subclasses
	// ---------------------------------------------------------------------

	/** Called when something from outside this tree is dropped at the position. */
	public abstract void drop(DropTargetDropEvent e, TreePosition droppedPosition);

	/** Called when nodes dragged within this tree are dropped at the position. */
	public abstract void drop(TreeNode[] draggedNodes, TreePosition droppedPosition);

	/** Called on a popup trigger over the tree. */
	public abstract void showPopupMenu(MouseEvent e);

	/** Applies a name typed into the tree. */
	public abstract void setName(TreeNode obj, String newName);

	/** The icon of a node, or null for none. */
	public Icon getIcon(TreeNode t) {
		return null;
	}

	/** A name to show instead of the node's own name, or null. */
	public String getPreferredRenderedName(Object obj) {
		return null;
	}

	/**
	 * Whether the parent can take all the nodes as children. Nodes cannot go into themselves or
	 * their own descendants.
	 */
	protected boolean canAcceptChildren(SurveyableNode parent, MutableTreeNode[] possibleChildren) {
		if (!(parent instanceof DocumentNode.TreeNodeView))
			return false;
		DocumentNode p = ((DocumentNode.TreeNodeView) parent).getDocumentNode();
		for (int i = 0; i < possibleChildren.length; i++) {
			if (!(possibleChildren[i] instanceof DocumentNode.TreeNodeView))
				return false;
			DocumentNode c = ((DocumentNode.TreeNodeView) possibleChildren[i]).getDocumentNode();
			if (c == p || c.isAncestorOf(p))
				return false;
			if (!TreePosition.canAcceptChild(p, c, false))
				return false;
		}
		return true;
	}

	/** The root node of the tree's model. */
	public TreeNode getRoot() {
		Object root = getModel().getRoot();
		return root instanceof TreeNode ? (TreeNode) root : null;
	}

	// ---------------------------------------------------------------------
	// Selection
	// ---------------------------------------------------------------------

	/** Selects every shown row; the document's selection follows. */
	public void selectAll() {
		if (getRowCount() > 0)
			setSelectionInterval(0, getRowCount() - 1);
	}

	private TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent e) {
			if (adjusting > 0)
				return;
			adjusting++;
			try {
				TreePath[] paths = getSelectionPaths();
				Vector v = new Vector();
				for (int i = 0; paths != null && i < paths.length; i++) {
					Object obj = paths[i].getLastPathComponent();
					if (obj instanceof DocumentNode.TreeNodeView)
						v.add(((DocumentNode.TreeNodeView) obj).getDocumentNode());
				}
				selectionModel.setSelection((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
			} finally {
				adjusting--;
			}
		}
	};

	private ChangeListener selectionModelListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if (adjusting > 0)
				return;
			adjusting++;
			try {
				DocumentNode[] nodes = selectionModel.getSelection();
				Vector paths = new Vector();
				for (int i = 0; i < nodes.length; i++) {
					TreePath p = getPathFor(nodes[i]);
					if (p != null)
						paths.add(p);
				}
				setSelectionPaths((TreePath[]) paths.toArray(new TreePath[paths.size()]));
				if (paths.size() > 0)
					scrollPathToVisible((TreePath) paths.get(paths.size() - 1));
			} finally {
				adjusting--;
			}
		}
	};

	/**
	 * The path from this tree's root to the node, or null if the node is not shown in this tree.
	 */
	protected TreePath getPathFor(DocumentNode node) {
		Object root = getModel().getRoot();
		if (!(root instanceof DocumentNode.TreeNodeView))
			return null;
		DocumentNode rootNode = ((DocumentNode.TreeNodeView) root).getDocumentNode();
		Vector v = new Vector();
		DocumentNode n = node;
		while (n != null && n != rootNode) {
			v.add(0, n.getTreeNodeView());
			n = n.getParent();
		}
		if (n == null)
			return null;
		v.add(0, root);
		return new TreePath(v.toArray());
	}

	/** A path of DocumentNodes, as TreePosition.getPath gives, is taken as the path of their views. */
	public boolean isVisible(TreePath path) {
		return super.isVisible(toViewPath(path));
	}

	public boolean isCollapsed(TreePath path) {
		return super.isCollapsed(toViewPath(path));
	}

	private TreePath toViewPath(TreePath path) {
		if (path == null || !(path.getLastPathComponent() instanceof DocumentNode))
			return path;
		TreePath p = getPathFor((DocumentNode) path.getLastPathComponent());
		return p == null ? path : p;
	}

	// ---------------------------------------------------------------------
	// Mouse
	// ---------------------------------------------------------------------

	private MouseAdapter popupListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger())
				showPopupMenu(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				showPopupMenu(e);
		}
	};

	// ---------------------------------------------------------------------
	// Drag and drop
	// ---------------------------------------------------------------------

	private DragGestureListener dragListener = new DragGestureListener() {
		public void dragGestureRecognized(DragGestureEvent e) {
			if (isEditing())
				return;
			TreePath[] paths = getSelectionPaths();
			if (paths == null || paths.length == 0)
				return;
			Point p = e.getDragOrigin();
			TreePath origin = getPathForLocation(p.x, p.y);
			if (origin == null || !isPathSelected(origin))
				return;
			TreeNode[] nodes = new TreeNode[paths.length];
			for (int i = 0; i < paths.length; i++)
				nodes[i] = (TreeNode) paths[i].getLastPathComponent();
			draggedNode = nodes;
			try {
				e.startDrag(DragSource.DefaultMoveDrop, new NodesTransferable(nodes), new DragSourceAdapter() {
					public void dragDropEnd(DragSourceDropEvent e2) {
						draggedNode = null;
					}
				});
			} catch (RuntimeException ex) {
				draggedNode = null;
			}
		}
	};

	/** Carries the dragged nodes within this program. */
	static class NodesTransferable implements Transferable {
		static final DataFlavor FLAVOR = new DataFlavor(TreeNode[].class, "Tree nodes");
		final TreeNode[] nodes;

		NodesTransferable(TreeNode[] nodes) {
			this.nodes = nodes;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { FLAVOR };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return FLAVOR.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor) {
			return nodes;
		}
	}

	/**
	 * Where a drop at the point goes: into the node under it if that node can take children,
	 * otherwise after it under its parent. Below the last row it goes at the end of the root.
	 */
	public TreePosition getDropPosition(Point p, MutableTreeNode[] dropped) {
		TreePath path = getClosestPathForLocation(p.x, p.y);
		Object root = getModel().getRoot();
		if (path == null) {
			if (root instanceof DocumentNode.TreeNodeView)
				return TreePosition.forNewChild(((DocumentNode.TreeNodeView) root).getDocumentNode());
			return null;
		}
		Rectangle r = getPathBounds(path);
		Object last = path.getLastPathComponent();
		if (!(last instanceof DocumentNode.TreeNodeView))
			return null;
		DocumentNode node = ((DocumentNode.TreeNodeView) last).getDocumentNode();
		if (r != null && p.y > r.y + r.height) {
			if (root instanceof DocumentNode.TreeNodeView) {
				DocumentNode rootNode = ((DocumentNode.TreeNodeView) root).getDocumentNode();
				if (dropped == null || canAcceptChildren((SurveyableNode) root, dropped))
					return TreePosition.forNewChild(rootNode);
			}
		}
		if (dropped == null || canAcceptChildren((SurveyableNode) last, dropped))
			return TreePosition.forNewChild(node);
		if (node.getParent() != null)
			return TreePosition.forSibling(node);
		return null;
	}

	private DropTargetAdapter dropListener = new DropTargetAdapter() {
		public void dragOver(DropTargetDragEvent e) {
			TreePosition pos = getDropPosition(e.getLocation(), toMutable(draggedNode));
			if (pos == null)
				e.rejectDrag();
			else
				e.acceptDrag(e.getDropAction());
		}

		public void drop(DropTargetDropEvent e) {
			TreeNode[] nodes = draggedNode;
			TreePosition pos = getDropPosition(e.getLocation(), toMutable(nodes));
			if (pos == null) {
				e.rejectDrop();
				return;
			}
			if (nodes != null) {
				e.acceptDrop(DnDConstants.ACTION_MOVE);
				VisualTree.this.drop(nodes, pos);
				e.dropComplete(true);
				draggedNode = null;
			} else {
				e.acceptDrop(e.getDropAction());
				VisualTree.this.drop(e, pos);
			}
		}
	};

	private static MutableTreeNode[] toMutable(TreeNode[] nodes) {
		if (nodes == null)
			return null;
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof MutableTreeNode)
				v.add(nodes[i]);
		}
		return (MutableTreeNode[]) v.toArray(new MutableTreeNode[v.size()]);
	}

	// ---------------------------------------------------------------------
	// Renaming
	// ---------------------------------------------------------------------

	/**
	 * Edits a node's name. The typed name goes to setName; the value handed back to the tree
	 * model is the node's own user object, so finishing an edit does not replace it with the
	 * text.
	 */
	class NameEditor extends DefaultTreeCellEditor {
		Object editedNode;

		NameEditor(DefaultTreeCellRenderer renderer) {
			super(VisualTree.this, renderer);
		}

		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf,
				int row) {
			editedNode = value;
			Object shown = value;
			if (value instanceof DocumentNode.TreeNodeView)
				shown = ((DocumentNode.TreeNodeView) value).getDocumentNode().getName();
			return super.getTreeCellEditorComponent(tree, shown, isSelected, expanded, leaf, row);
		}

		String getText() {
			Object v = super.getCellEditorValue();
			return v == null ? "" : v.toString();
		}

		public Object getCellEditorValue() {
			if (editedNode instanceof DocumentNode.TreeNodeView)
				return ((DocumentNode.TreeNodeView) editedNode).getDocumentNode().getUserObject();
			return super.getCellEditorValue();
		}
	}

	// ---------------------------------------------------------------------
	// Rendering
	// ---------------------------------------------------------------------

	/** Shows each node with the subclass's icon and preferred name. */
	class Renderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			Object shown = value;
			Object obj = value;
			if (value instanceof DocumentNode.TreeNodeView)
				obj = ((DocumentNode.TreeNodeView) value).getDocumentNode();
			String preferred = getPreferredRenderedName(obj);
			if (preferred != null)
				shown = preferred;
			super.getTreeCellRendererComponent(tree, shown, selected, expanded, leaf, row, hasFocus);
			if (value instanceof DocumentNode.TreeNodeView) {
				Icon icon = VisualTree.this.getIcon((TreeNode) value);
				if (icon != null)
					setIcon(icon);
			}
			return this;
		}
	}
}
