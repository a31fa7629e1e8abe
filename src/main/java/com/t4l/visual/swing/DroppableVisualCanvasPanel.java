/*
 * Lets a visual canvas panel take drag-and-drop. A DropTarget on the content panel sends drag
 * events to this listener, which checks the offered flavors with VisualMember.accepts and keeps
 * the flavors, pointer location and requested action in fields. paintContents reads those fields
 * to mark and shade a fillable component under the pointer. On drop, the transferable is decoded
 * on the calling thread, then a background thread turns it into VisualMember objects through the
 * drop overloads, gives component controls a chance to consume it, and adds the rest to the
 * document, gathering user-facing errors into one dialog.
 */
package com.t4l.visual.swing;

import com.t4l.UserFriendlyException;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.NaturalStringComparator;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.controls.VisualComponentControls;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DroppableVisualCanvasPanel extends VisualCanvasPanel implements DropTargetListener {

	public DroppableVisualCanvasPanel(DocumentEditor editor) {
		super(editor);
		// Registration runs after super(...) returns, because initializeDropTarget attaches to
		// getContentPanel().
		initializeDropTarget();
	}

	public DroppableVisualCanvasPanel(DocumentEditor editor, VisualCanvas canvas) {
		super(editor, canvas);
		initializeDropTarget();
	}

	/**
	 * When false, dragEnter, dragOver, dropActionChanged and drop reject the event, and dragExit
	 * leaves the highlight alone.
	 */
	boolean dropEnabled = true;

	public boolean isDropEnabled() {
		return dropEnabled;
	}

	public void setDropEnabled(boolean dropEnabled) {
		this.dropEnabled = dropEnabled;
	}

	public void dragEnter(DropTargetDragEvent e) {
		if (!isDropEnabled()) {
			e.rejectDrag();

			return;
		}

		// Enter shares dragOver's flavor check and highlight, so feedback starts on the first
		// hover.
		dragOver(e);
	}

	public void dragExit(DropTargetEvent e) {
		// Clearing the flag also repaints, which removes the shade once the pointer leaves.
		if (isDropEnabled())
			setDraggingOver(false);
	}

	/**
	 * Drag state shared with paintContents and drop: last pointer location, offered flavors and
	 * the transferable.
	 */
	Point dragLoc = null;
	DataFlavor [] df;
	Transferable tf;
	/**
	 * Reset to MOVE at the start of each dragOver, then replaced by the user's requested action
	 * once the flavors are accepted.
	 */
	int currentDragDropAction = DnDConstants.ACTION_MOVE;

	public void dragOver(DropTargetDragEvent e) {
		currentDragDropAction = DnDConstants.ACTION_MOVE;

		if (!isDropEnabled()) {
			e.rejectDrag();
			df = null;
			tf = null;
			return;
		}

		try {
			// The flavors are kept so that drop() can check them again without reading them from
			// its own event.
			df = e.getCurrentDataFlavors();

			boolean dataFlavorAccepted = VisualMember.accepts(df);

			if (!dataFlavorAccepted) {
				setDraggingOver(false);
				e.rejectDrag();

				return;
			}

			int preferredAction = e.getDropAction();

			// Any action other than MOVE is accepted as COPY, while currentDragDropAction keeps
			// the raw requested value for isDropFillable.
			if (preferredAction == DnDConstants.ACTION_MOVE)
				e.acceptDrag(DnDConstants.ACTION_MOVE);
			else
				e.acceptDrag(DnDConstants.ACTION_COPY);

			currentDragDropAction = preferredAction;

			// paintContents maps this location to canvas coordinates to find the component under
			// the pointer.
			dragLoc = e.getLocation();
			setDraggingOver(true);
		} catch (RuntimeException ex) {
			// On a runtime failure the highlight and cached data are cleared before rethrowing, so
			// painting does not shade from stale state.
			setDraggingOver(false);
			df = null;
			tf = null;
			throw ex;
		}
	}

	public void drop(DropTargetDropEvent e) {
		if (!isDropEnabled()) {
			e.rejectDrop();

			return;
		}

		// Checks the flavors cached by the last dragOver, not ones taken from this drop event.
		boolean dataFlavorAccepted = VisualMember.accepts(df);

		if (!dataFlavorAccepted) {
			setDraggingOver(false);
			e.rejectDrop();

			return;
		}

		int preferredAction = e.getDropAction();

		if (preferredAction == DnDConstants.ACTION_MOVE)
			e.acceptDrop(DnDConstants.ACTION_MOVE);
		else
			e.acceptDrop(DnDConstants.ACTION_COPY);

		setDraggingOver(false);

		final Transferable t = e.getTransferable();

		// Decoding happens here, before the work moves to another thread; the preferred types come
		// from the application frame, or an empty array when there is none.
		final Object obj = ClipboardManager.decodeTransferable(t, getApplicationFrame() == null ? new String [] {} : getApplicationFrame().getPreferredClipboardTypes());
		final Point p = e.getLocation();

		// An undecodable payload ends the drop as failed and nothing is added.
		if (obj == null) {
			e.dropComplete(false);

			return;
		}

		// Captured as a final local so the background thread can read it after this method
		// returns.
		final int dropAction = e.getDropAction();

		// Member creation and insertion run off the calling thread, and dropComplete(true) is sent
		// right after start, before any member exists.
		Thread newThread = new Thread() {
		    public void run() {
		    	try {
		    		Vector vector = new Vector();
		    		// Messages are kept once each, so repeated UserFriendlyException text appears
		    		// only once in the dialog.
		    		Vector errors = new Vector();

		    		if (obj instanceof List) {
		    			// Nested lists are flattened and then sorted with NaturalStringComparator
		    			// before conversion.
		    			List list = flattenList((List) obj);
		    			Collections.sort(list, new NaturalStringComparator());

		    			try {
		    				// Passing a null monitor lets the four-argument drop open one from the
		    				// application frame.
		    				VisualMember[] x = drop(list.toArray(), p, dropAction, null);

		    				if (x != null) {
		    					for (int b = 0; b < x.length; b++)
		    						vector.add(x[b]);
		    				}
		    			} catch (UserFriendlyException ex) {
		    				String msg = ex.getMessage();

		    				if (!errors.contains(msg))
		    					errors.add(msg);
		    			} catch (Exception ex) {
		    				ex.printStackTrace();
		    			}

		    		} else {
		    			try {
		    				VisualMember[] x = drop(new Object [] {obj}, p, dropAction, null);

		    				for (int b = 0; b < x.length; b++)
		    					vector.add(x[b]);
		    			} catch (UserFriendlyException ex) {
		    				String msg = ex.getMessage();

		    				if (!errors.contains(msg))
		    					errors.add(msg);
		    			} catch (Exception ex) {
		    				ex.printStackTrace();
		    			}
		    		}

		    		if (errors.size() > 0) {
		    			// Messages are joined with newlines and the trailing one trimmed, so
		    			// errors A and B give the text "A\nB".
		    			String s = "";

		    			for (int a = 0; a < errors.size(); a++)
		    				s = s + errors.get(a) + "\n";

		    			final String msg = s.trim();

		    			// The Thread is never started; it only serves as the Runnable for
		    			// invokeLater, so the dialog opens on the event thread.
		    			Thread thread = new Thread() {
		    			    public void run() {
		    			    	com.t4l.doc.swing.DialogManager.showErrorMsg(docEditor.getRootFrame(), Strings.getDefaultStrings().get("Visualizer.CannotUpload"), msg);
		    			    }
		    			};
		    			SwingUtilities.invokeLater(thread);
		    		}

		    		VisualMember[] m = (VisualMember[]) vector.toArray(new VisualMember[vector.size()]);
		    		JFrame frame = docEditor.getRootFrame();

		    		// With an ApplicationFrame the members go through its add method, placed at
		    		// the drop point mapped from screen to canvas coordinates by inverting the
		    		// panel transform; otherwise they are wrapped in an AddAction and performed
		    		// through the editor's action manager.
		    		if (m.length > 0) {
		    			if (frame instanceof ApplicationFrame) {
		    				Point2D p2 = null;
		    				if (p != null) p2 = calculateTransform().createInverse().transform(p, p2);
		    				((ApplicationFrame) frame).add(m, p2, 2, false, true, false);
		    			} else {
		    				AddAction addAction = new AddAction(docEditor, getCanvas(), m, true, 2);
		    				docEditor.getActionManager().perform(addAction);
		    			}
		    		}
		    	}
		    	catch (LockedException ex) {
		    	}
		    	catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
		    }
		};
		newThread.start();
		e.dropComplete(true);
	}

	/**
	 * Copies nested lists depth first into a new flat Vector, keeping order: [a, [b, [c]], d]
	 * becomes [a, b, c, d].
	 */
	final List flattenList(List list) {
		int s = list.size();
		Vector v = new Vector();

		for (int i = 0; i < s; i++) {
			Object o = list.get(i);

			if (o instanceof List)
				v.addAll(flattenList((List) o));
			else
				v.add(o);
		}

		return v;
	}

	/**
	 * A single object is wrapped in a one-element array unless it already is an array; no location
	 * or control handling takes place.
	 */
	public VisualMember [] drop(Object obj, FeedbackMonitor fm) throws Exception {
		if (obj instanceof Object [])
			return drop((Object []) obj, fm);

		return drop(new Object [] {obj}, fm);
	}

	public VisualMember [] drop(Object [] obj, FeedbackMonitor fm) throws Exception {
		// An array already typed VisualMember[] is returned as is, which is how the four-argument
		// drop passes back members it already created.
		if (obj instanceof VisualMember[]) {
			return (VisualMember []) obj;
		}

		VisualMember[] m = VisualMember.createVisualMember(obj, fm);

		return m;
	}

	public VisualMember [] drop(Object obj, Point p, FeedbackMonitor fm) throws Exception {
		// Unlike the two-argument form, null is rejected at once, and the action defaults to MOVE.
		if (obj == null)
			throw new NullPointerException();

		if (obj instanceof Object [])
			return drop((Object []) obj, p, DnDConstants.ACTION_MOVE, fm);

		return drop(new Object [] {obj}, p, DnDConstants.ACTION_MOVE, fm);
	}

	public VisualMember [] drop(Object [] obj, Point p, int dropAction, FeedbackMonitor fm) throws Exception {
		// When fm is null, the monitor is created from the application frame, if there is one.
		if (fm == null && getApplicationFrame() != null)
			fm = getApplicationFrame().showFeedbackMonitor(Strings.getDefaultStrings().get("DroppablePanel.DropMessage"), Strings.getDefaultStrings().get("DroppablePanel.DropTitle"));

		try{
			VisualMember [] m = null;

			// Tests the runtime class name, so any subclass whose name contains either word takes
			// the short path.
			boolean isPixieOrIB = getClass().getName().indexOf("Pixie") != -1 || getClass().getName().indexOf("ImageBlender") != -1;

			//Pixie and ImageBlender panels skip the preprocessing below
			if (!isPixieOrIB) {
				m = VisualMember.createVisualMember(obj, fm, getApplicationFrame());

				//give each component control a chance to handle the drop
				VisualComponentControls[] c = getVisualComponentControls();

				// Controls are asked from last to first; the first one that returns true consumes
				// the drop, and the empty result means nothing more is added.
				for (int a = c.length - 1; a >= 0; a--)
					if (c[a].drop(obj, m, p, dropAction)) {
						if (fm != null) fm.finish();

						return new VisualMember[0];
					}

				if (fm != null) fm.finish();
			}

			// When preprocessing was skipped, m is still null and the raw objects are converted by
			// the two-argument drop; otherwise the created members pass through it unchanged.
			return drop((m == null) ? obj : m, fm);
		} catch (UserFriendlyException e) {
			// Rethrown so the drop thread can show the message; the finally block still finishes
			// the monitor.
			throw e;
		} catch (Exception e) {
			// Any other exception raised inside the try is printed here and ends in an empty
			// result.
			e.printStackTrace();
		}
		finally{ if (fm != null) fm.finish(); }

		return new VisualMember [0];
	}

	public void dropActionChanged(DropTargetDragEvent e) {
		if (!isDropEnabled()) {
			e.rejectDrag();

			return;
		}

		// A change of action during the drag is rechecked exactly like a move, so the accepted
		// action and highlight follow it.
		dragOver(e);
	}

	DropTarget dropTarget;

	protected void initializeDropTarget() {
		// Drops are received on the content panel, and getDropTarget returns this instance.
		dropTarget = new DropTarget(getContentPanel(), this);
	}

	public DropTarget getDropTarget() {
		return dropTarget;
	}

	public boolean isDraggingOver() {
		return isDraggingOver;
	}

	private boolean isDraggingOver = false;

	public void setDraggingOver(boolean b) {
		isDraggingOver = b;
		// Repainting on every change lets paintContents add or remove the shade.
		getContentPanel().repaint();
	}

	/**
	 * Grey at alpha 55 of 255, so the shade tints the component without hiding it.
	 */
	Color shadow = new Color(100, 100, 100, 55);

	/**
	 * The component marked during the last paint, and the indicated flag it had before, so the
	 * next paint can restore it.
	 */
	VisualComponent lastComponent;

	boolean lastIndication = false;

	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
		VisualComponent currentComponent = null;

		//remove previous indication
		if (lastComponent != null) {
			// Restoring first keeps a component that was already indicated in that state and
			// removes only the drag's mark, even after the pointer leaves.
			lastComponent.setIndicated(lastIndication);
			lastComponent = null;
		}

		//if dragging over, find object beneath
		if (isDraggingOver() && dragLoc != null) {
			Point2D p = transformToAbstract(dragLoc);
			currentComponent = getComponentAtPoint(p, false, false);

			// Only components that pass isDropFillable are marked; otherwise both the current and
			// the remembered component are cleared and nothing is shaded.
			if (currentComponent != null && isDropFillable(currentComponent, tf, df, currentDragDropAction)) {
				lastIndication = currentComponent.isIndicated();
				lastComponent = currentComponent;
				// Marking happens before super paints, so the canvas draws the component in its
				// indicated state.
				currentComponent.setIndicated(true);
			} else
				currentComponent = lastComponent = null;
		}

		//paint canvas normally
		super.paintContents(g, screenTransform, abstractTransform, bounds);

		//paint shade of this object
		if (currentComponent != null) {
			try {
				Shape s = currentComponent.getOutline(false);

				if (currentComponent instanceof VisualTable) {
					Point2D p = transformToAbstract(dragLoc);
					VisualTable table = (VisualTable) currentComponent;
					// For a table the shade covers only the cell under the pointer, not the whole
					// outline.
					s = table.getMemberCellBounds(table.getChildAt(p), true);
				}

				// The shape goes to screen space through abstractTransform and back through the
				// inverse screen transform, because the graphics transform is set to
				// screenTransform just before the fill.
				s = screenTransform.createInverse().createTransformedShape(abstractTransform.createTransformedShape(s));
				g.setColor(shadow);
				g.setTransform(screenTransform);
				g.fill(s);
			} catch (Exception e) {
			}
		}
	}

	public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor [] df, int dropAction) {
		// Only unlocked components that are Fillable or VisualImage qualify; the transferable,
		// flavors and action are not consulted here.
		if (!c.isLocked() && (c instanceof Fillable || c instanceof VisualImage))
			return true;

		return false;
	}
}
