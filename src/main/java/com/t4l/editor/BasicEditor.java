package com.t4l.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;

import javax.swing.JPanel;

/**
 * An editor of a program frame that lays its controls into simplePanel and may show larger panels
 * in the frame's editing panel. It follows the frame's selection.
 */
public abstract class BasicEditor extends Editor {

	protected ApplicationFrame frame;

	/**
	 * Where the editor's detailed panels are registered and shown.
	 */
	protected EditingPanel editingPanel;

	/**
	 * The panel this editor shows; subclasses fill it.
	 */
	protected JPanel simplePanel = new JPanel();

	public BasicEditor(ApplicationFrame frame, EditingPanel editingPanel) {
		super(frame.getSelectionModel());
		this.frame = frame;
		this.editingPanel = editingPanel;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Lays out and redraws the panel; subclasses that show values refresh them first.
	 */
	public void updatePanel() {
		simplePanel.revalidate();
		simplePanel.repaint();
	}
}
