package com.t4l.swing;

import com.t4l.util.WeaklyReferencedListener;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list whose selected item can be dragged (once setDragEnabled(true)
 * is called), out to other components or,
 * when the list's model is a DefaultListModel, to another place in the
 * list itself, which moves the item there.
 * <P>
 * getTransferable() says what is dragged; by default it is the text of the
 * selected item. Subclasses give their own data, or null when the item may
 * not be dragged.
 */
public class DragList extends JList implements DragGestureListener, DragSourceListener {
	private static final long serialVersionUID = 1L;

	protected DragSource dragSource;
	/** The index of the item being dragged inside this list, or -1. */
	protected int draggedIndex = -1;

	public DragList(ListModel model) {
		super(model);
		// no drag and drop without a screen
		if (GraphicsEnvironment.isHeadless()) return;
		dragSource = DragSource.getDefaultDragSource();
		setTransferHandler(null);
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE,
				new WeaklyReferencedListener(this));
		new DropTarget(this, DnDConstants.ACTION_MOVE, new DropTargetAdapter() {
			public void dragOver(DropTargetDragEvent e) {
				if (draggedIndex < 0 || !(getModel() instanceof DefaultListModel)) {
					e.rejectDrag();
				} else {
					e.acceptDrag(DnDConstants.ACTION_MOVE);
				}
			}

			public void drop(DropTargetDropEvent e) {
				if (draggedIndex < 0 || !(getModel() instanceof DefaultListModel)) {
					e.rejectDrop();
					return;
				}
				e.acceptDrop(DnDConstants.ACTION_MOVE);
				moveItem(draggedIndex, getDropIndex(e.getLocation()));
				e.dropComplete(true);
			}
		});
	}

	/** Swing's own list dragging is kept off, so only this list's drags start. */
	public void updateUI() {
		super.updateUI();
		if (dragSource != null) setTransferHandler(null);
	}

	/** What a drag of the selected item carries, or null if it may not be dragged. */
	protected Transferable getTransferable() {
		Object selected = getSelectedValue();
		if (selected == null) return null;
		return new StringSelection(selected.toString());
	}

	/** The index an item dropped at p goes to: before the item under p, or after it past its middle. */
	protected int getDropIndex(Point p) {
		int index = locationToIndex(p);
		if (index < 0) return getModel().getSize();
		Rectangle r = getCellBounds(index, index);
		if (r != null) {
			boolean after = getLayoutOrientation() == VERTICAL ? p.y > r.y + r.height / 2 : p.x > r.x + r.width / 2;
			if (after) index++;
		}
		return index;
	}

	/** Moves the item at from so that it comes before the item now at to. */
	protected void moveItem(int from, int to) {
		DefaultListModel model = (DefaultListModel)getModel();
		if (from < 0 || from >= model.getSize()) return;
		if (to > from) to--;
		if (to == from) return;
		Object item = model.remove(from);
		model.add(to, item);
		setSelectedIndex(to);
	}

	public void dragGestureRecognized(DragGestureEvent e) {
		if (!getDragEnabled()) return;
		Transferable t = getTransferable();
		if (t == null) return;
		draggedIndex = getSelectedIndex();
		try {
			dragSource.startDrag(e, null, t, new WeaklyReferencedListener(this));
		} catch (InvalidDnDOperationException ex) {
			draggedIndex = -1;
			System.err.println(ex.getLocalizedMessage());
		}
	}

	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}

	public void dragDropEnd(DragSourceDropEvent e) {
		draggedIndex = -1;
	}
}
