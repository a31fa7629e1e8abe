package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetDurationAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

/**
 * Base for editors of how long frames last. It shows when the selection is non-empty and every
 * selected object is a VisualCanvas, and sets the duration of all of them at once.
 */
public abstract class CanvasDurationEditor extends Editor {

	ApplicationFrame frame;

	public CanvasDurationEditor(ApplicationFrame f) {
		super(f.getSelectionModel());
		frame = f;

		// A performed or undone duration change refreshes the panel.
		frame.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof SetDurationAction) {
					updatePanel();
				}
			}
		});
	}

	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getSelection();

		for (int i = 0; i < obj.length; i++) {
			if (!acceptsObject(obj[i])) {
				return false;
			}
		}

		return obj.length > 0;
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualCanvas;
	}

	/**
	 * The leading selection wins, then the first selected canvas; null when there is none.
	 */
	public VisualCanvas getVisualCanvas() {
		Object obj = getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualCanvas) {
			return (VisualCanvas) obj;
		}

		Object[] selection = getSelectionModel().getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualCanvas) {
				return (VisualCanvas) selection[i];
			}
		}

		return null;
	}

	/**
	 * The duration of getVisualCanvas() in seconds, or 0 without a canvas.
	 */
	public float getDuration() {
		VisualCanvas vc = getVisualCanvas();
		if (vc == null) {
			return 0;
		}
		return (float) vc.getDuration();
	}

	/**
	 * Gives every selected canvas this duration, in seconds. Successive changes to the same
	 * selection, as while a slider is dragged, make one undo step.
	 */
	public void setDuration(float seconds) throws LockedException {
		Object[] obj = getSelectionModel().getSelection();
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (acceptsObject(obj[i])) {
				v.add(obj[i]);
			}
		}
		if (v.size() == 0) {
			return;
		}

		DocumentNode[] nodes = (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
		DocumentEditor docEditor = frame.getDocumentEditor();
		SetDurationAction action = new SetDurationAction(docEditor, nodes, seconds, Arrays.asList(nodes));
		docEditor.getActionManager().perform(action);
	}
}
