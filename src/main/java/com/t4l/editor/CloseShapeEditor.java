package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CloseShapeAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Opens or closes the path of the selected shapes that have exactly one path. The editor
 * registers itself with the document manager under CLOSE_SHAPE_EDITOR_KEY, where the polygon
 * tool finds it to refresh the check box after closing a shape.
 */
public class CloseShapeEditor extends Editor {

	public static final String CLOSE_SHAPE_EDITOR_KEY = "close editor key";

	DocumentManager docManager;
	JPanel panel = new JPanel(new GridBagLayout());
	JCheckBox closedBox = new JCheckBox();
	int adjusting = 0;

	public CloseShapeEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = normalInsets;
		panel.add(closedBox, c);
		closedBox.setFont(preferedFont);
		closedBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				setClosed(closedBox.isSelected());
			}
		});
		updateEditorLocale(null);
		docManager.set(CLOSE_SHAPE_EDITOR_KEY, this);
	}

	/**
	 * The selected shapes that have exactly one path.
	 */
	public VisualShape[] getShapes() {
		DocumentNode[] sel = getSelectionModel().getSelection();
		int ctr = 0;
		for (int i = 0; i < sel.length; i++)
			if (sel[i] instanceof VisualShape && ((VisualShape) sel[i]).getPathCount() == 1)
				ctr++;
		VisualShape[] shapes = new VisualShape[ctr];
		ctr = 0;
		for (int i = 0; i < sel.length; i++)
			if (sel[i] instanceof VisualShape && ((VisualShape) sel[i]).getPathCount() == 1)
				shapes[ctr++] = (VisualShape) sel[i];
		return shapes;
	}

	/**
	 * True when the leading one-path shape is closed.
	 */
	public boolean isClosed() {
		VisualShape[] shapes = getShapes();
		DocumentNode lead = getLeadingSelection();
		for (int i = 0; i < shapes.length; i++)
			if (shapes[i] == lead)
				return shapes[i].isPathClosed(0);
		return shapes.length > 0 && shapes[0].isPathClosed(0);
	}

	public boolean setClosed(boolean closed) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		VisualShape[] shapes = getShapes();
		if (docEditor == null || shapes.length == 0)
			return false;
		try {
			// The action works on the document's selection and skips all but one-path shapes.
			docEditor.getActionManager().perform(new CloseShapeAction(docEditor, closed));
			return true;
		} catch (LockedException e) {
			return false;
		}
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePanel() {
		adjusting++;
		try {
			closedBox.setSelected(isClosed());
		} finally {
			adjusting--;
		}
	}

	public void updateEditorLocale(Locale l) {
		if (l != null)
			Strings.getDefaultStrings().setLocale(l);
		closedBox.setText(Strings.getDefaultStrings().get("CloseShapeEditor.Closed"));
	}

	public boolean shouldShow() {
		return getShapes().length > 0;
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualShape && ((VisualShape) obj).getPathCount() == 1;
	}
}
