package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.text.StyleConstants;

/**
 * Base editor for the alignment of the selected text boxes. Records
 * alignment values in the document editor and updates the alignment
 * of the currently selected items.
 */
public abstract class TextAlignmentEditor extends Editor {
	/**
	 * Class names of the objects whose alignment has been recorded.
	 */
	private Vector registeredTypes;

	/**
	 * The document manager of the application frame.
	 */
	DocumentManager docManager;

	/**
	 * Constructor.
	 * 
	 * @param applicationFrame the frame which is managing the selection model
	 */
	public TextAlignmentEditor(ApplicationFrame applicationFrame) {
		super(applicationFrame.getSelectionModelDelegate());
		docManager = applicationFrame.getDocumentManager();

		// Only alignment changes refresh this panel.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof SetAlignmentAction) {
					updatePanel();
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean shouldShow() {
		Object [] obj = getSelectionModel().getLeafObjects();
		for (int index = 0; index < obj.length; index++) {
			if (!acceptsObject(obj[index])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean acceptsObject(Object obj) {
		// Button groups and scroll panes are unwrapped first, so they count as text boxes when
		// they hold one.
		obj = getTextBox(obj);
		if (obj instanceof VisualTextBox) {
			return true;
		}
		return false;		
	}

	/**
	 * Records the alignment of the object and its children in the
	 * document editor; a null object clears all recorded values.
	 */
	public void recordAlignment(Object obj) {
		if (registeredTypes == null) {
			registeredTypes = new Vector();
		}
		String key = null;
		if (obj != null) {
			// The key comes from the class of the object as passed in, before a scroll pane is
			// unwrapped. A text box inside a scroll pane is therefore stored under the scroll
			// pane's class.
			key = obj.getClass().getName();
			if (!registeredTypes.contains(key)) {
				registeredTypes.add(key);
			}
		}
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		if (obj instanceof VisualTextBox) {
			DocumentEditor docEditor =
				docManager.getSelectedDocumentEditor();
			// With no document editor, nothing is recorded and the children are not visited.
			if (docEditor == null) {
				return;
			}
			docEditor.set(
				"alignment." + key,
					new Integer(((VisualTextBox) obj).getAlignment()));
		} else if (obj == null) {
			DocumentEditor docEditor =
				docManager.getSelectedDocumentEditor();
			if (docEditor == null) {
				return;
			}
			for (int index = 0; index < registeredTypes.size(); index++) {
				key = (String) registeredTypes.get(index);
				docEditor.set(
					"alignment." + key, null);
			}
		}
		// After unwrapping, the recursion walks the text box's children, not the scroll pane's.
		if (obj instanceof DocumentNode) {
			DocumentNode node = (DocumentNode) obj;
			int count = node.getChildCount();
			for (int index = 0; index < count; index++) {
				recordAlignment(node.getChildAt(index));
			}
		}
	}

	/**
	 * Determine the alignment.
	 * 
	 * returns the current alignment: 0 for left, 1 for center, 2 for right
	 */
	public int getAlignment() {
		return getAlignment(getVisualTextBox());
	}

	/**
	 * Determine the alignment for the text box.
	 * 
	 * @param tb the text box to determine the alignment of
	 * @return the alignment of the text box, or 0 if it is null
	 */
	public int getAlignment(VisualTextBox tb) {
		// A null box reads as left alignment.
		if (tb == null) {
			return StyleConstants.ALIGN_LEFT;
		}
		return tb.getAlignment();
	}

	/**
	 * Check if the selected text objects share an alignment. If they do,
	 * return that. If they do not, return -1.
	 * 
	 * returns the shared alignment or -1
	 */
	public int getSharedAlignment() {
		// -1 means either no text boxes or mixed alignments. For alignments 0, 0, 2 the result is
		// -1.
		int shared = -1, value;
		VisualTextBox [] vtb = getTextBoxes();
		for (int index = 0; index < vtb.length; index++) {
			value = vtb[index].getAlignment();
			if (shared == -1) {
				shared = value;
			} else if (shared != value) {
				shared = -1;
				break;
			}
		}
		return shared;
	}

	/**
	 * Fetch the currently active text box.
	 *
	 * @return the text box or null if none is currently selected
	 */
	protected VisualTextBox getVisualTextBox() {
		// Only a text box reached through the leading selection is recorded. The leaf fallback
		// below returns without recording.
		VisualTextBox vtb = getTextBox(selectionModel.getLeadingSelection());
		if (vtb != null) {
			recordAlignment(vtb);
			return vtb;
		}
		Object [] leafObjects = selectionModel.getLeafObjects();
		for (int index = 0; index < leafObjects.length; index++) {
			VisualTextBox textBox = getTextBox(leafObjects[index]);
			if (textBox != null) {
				return textBox;
			}
		}
		return null;
	}

	/**
	 * Count the number of currently selected text boxes.
	 */
	protected int getVisualTextBoxCount() {
		return getTextBoxes().length;
	}

	/**
	 * Change the text alignment to be left.
	 */
	public void setLeftAlignment() {
		setAlignment(StyleConstants.ALIGN_LEFT);
	}

	/**
	 * Change the text alignment to be right.
	 */
	public void setRightAlignment() {
		setAlignment(StyleConstants.ALIGN_RIGHT);
	}

	/**
	 * Change the text alignment to be center.
	 */
	public void setCenterAlignment() {
		setAlignment(StyleConstants.ALIGN_CENTER);
	}

	/**
	 * Change the text alignment to be alignment.
	 */
	public void setAlignment(int alignment) {
		VisualTextBox [] tb = getTextBoxes();
		// Without selected text boxes no action is created.
		if (tb.length == 0) {
			return;
		}
		try {
			DocumentEditor documentEditor =
				docManager.getSelectedDocumentEditor();
			SetAlignmentAction action = new SetAlignmentAction(
				documentEditor, tb, alignment);
			// The current selection is handed to the action so it can be reselected afterwards.
			// Failures are passed on to the caller.
			action.setSelectionAfterAction(
				documentEditor.getSelectionModel().getSelection());
			documentEditor.getActionManager().perform(action);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fetch the distinct visual text boxes in the current selection.
	 * 
	 * @return array of text boxes
	 */
	public VisualTextBox [] getTextBoxes() {
		Object [] obj = getSelectionModel().getSelection();
		int ctr = 0;
		for (int index = 0; index < obj.length; index++) {
			// Entries are replaced in place by their text box or null. Repeats are compared by
			// identity, so a scroll pane and the box it wraps, both selected, give a single entry.
			obj[index] = getTextBox(obj[index]);
			for (int other = 0; other < index; other++) {
				if (obj[index] == obj[other]) {
					obj[index] = null;
				}
			}
			if (obj[index] != null) {
				ctr++;
			}
		}
		// The second pass copies the non-null entries, keeping selection order.
		VisualTextBox [] tb = new VisualTextBox[ctr];
		ctr = 0;
		for (int index = 0; index < obj.length; index++) {
			if (obj[index] != null) {
				tb[ctr++] = (VisualTextBox) obj[index];
			}
		}
		return tb;
	}

	/**
	 * Strip an object down to its component text box.
	 *
	 * @param obj the object to strip down to a text box
	 * @return the textbox or null if the object did not represent one
	 */
	protected VisualTextBox getTextBox(Object obj) {
		if (obj instanceof VisualGroup) {
			VisualGroup vg = (VisualGroup) obj;
			if (vg.isButton()) {
				VisualMember m;
				// Children are searched from last to first, so the last text box in a button wins.
				// A scroll pane counts when its first child is a text box.
				for (int index = vg.getChildCount() - 1; index >= 0; index--) {
					m = (VisualMember) (vg.getChildAt(index));
					if (m instanceof VisualScrollPane) {
						m = (VisualMember) m.getChildAt(0);
					}
					if (m instanceof VisualTextBox) {
						return (VisualTextBox) m;
					}
				}
			}
		}
		// Only the first child of a scroll pane is considered.
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		if (obj instanceof VisualTextBox) {
			return (VisualTextBox) obj;
		}
		return null;
	}
}
