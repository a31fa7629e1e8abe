package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

/**
 * Base for editors of how long a group of frames lasts. It shows when exactly one group is
 * selected; a new duration is spread over the group's frames in proportion to their own.
 */
public abstract class CanvasGroupDurationEditor extends Editor {

	ApplicationFrame frame;

	public CanvasGroupDurationEditor(ApplicationFrame f) {
		super(f.getSelectionModel());
		frame = f;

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
		return obj.length == 1 && acceptsObject(obj[0]);
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualCanvasGroup;
	}

	/**
	 * The selected group, or null.
	 */
	public VisualCanvasGroup getVisualCanvasGroup() {
		Object obj = getSelectionModel().getLeadingSelection();
		if (obj instanceof VisualCanvasGroup) {
			return (VisualCanvasGroup) obj;
		}

		Object[] selection = getSelectionModel().getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualCanvasGroup) {
				return (VisualCanvasGroup) selection[i];
			}
		}

		return null;
	}

	/**
	 * The total duration of the group's frames in seconds, or 0 without a group.
	 */
	public float getDuration() {
		VisualCanvasGroup g = getVisualCanvasGroup();
		if (g == null) {
			return 0;
		}
		return (float) g.getDuration();
	}

	/**
	 * Gives the group this total duration, in seconds. Successive changes to the same group make
	 * one undo step.
	 */
	public void setDuration(float seconds) throws LockedException {
		VisualCanvasGroup g = getVisualCanvasGroup();
		if (g == null) {
			return;
		}

		DocumentNode[] nodes = new DocumentNode[] {g};
		DocumentEditor docEditor = frame.getDocumentEditor();
		SetDurationAction action = new SetDurationAction(docEditor, nodes, seconds, Arrays.asList(nodes));
		docEditor.getActionManager().perform(action);
	}
}
