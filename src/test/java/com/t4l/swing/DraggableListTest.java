/*
 * Simulates a drop onto a DraggableList without a real drag gesture. A Transferable encoding two
 * strings is handed to the list's drop target through a DropTargetDropEvent subclass. That
 * subclass overrides the transferable, accept, reject and complete calls. The anonymous list
 * records what drop() receives in the test's fields, and the asserts then check those fields.
 */
package com.t4l.swing;

import com.t4l.datatransfer.JavaClipboardToolkit;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;

import junit.framework.TestCase;

public class DraggableListTest extends TestCase {

	/**
	 * Filled in by the list's drop() override; droppedAt starts at -2 so that an unchanged value
	 * can be told apart from a real position.
	 */
	List dropped;
	int droppedAt = -2;
	/**
	 * Stays null until the event's rejectDrop or dropComplete runs, then holds the reported
	 * outcome.
	 */
	Boolean completed;

	/** With all drops accepted, objects dragged in from another list reach drop(). */
	public void testDropFromOutsideReachesDrop() {
		DefaultListModel model = new DefaultListModel();
		model.addElement("a");
		model.addElement("b");
		DraggableList list = new DraggableList(model) {
			public void delete(int[] ind) {
			}

			public void drop(Object[] obj, int position) {
				dropped = Arrays.asList(obj);
				droppedAt = position;
			}
		};
		// Needed because the transferable here does not come from a drag that started in this
		// list.
		list.setAcceptingAllDrops(true);
		JFrame frame = new JFrame();
		frame.getContentPane().add(list);
		// Packing gives the list a size; the asserts expect the drop point (5, 2) to map to
		// position 0.
		frame.pack();

		final Transferable t = new JavaClipboardToolkit().encodeTransferable(new Object[] {"x", "y"});
		DropTarget target = list.getDropTarget();
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 2),
				DnDConstants.ACTION_MOVE, DnDConstants.ACTION_COPY_OR_MOVE) {
			public Transferable getTransferable() {
				return t;
			}

			public void acceptDrop(int dropAction) {
			}

			public void rejectDrop() {
				completed = Boolean.FALSE;
			}

			public void dropComplete(boolean success) {
				completed = Boolean.valueOf(success);
			}
		});

		assertEquals(Arrays.asList(new Object[] {"x", "y"}), dropped);
		assertEquals(0, droppedAt);
		assertEquals(Boolean.TRUE, completed);
		frame.dispose();
	}
}
