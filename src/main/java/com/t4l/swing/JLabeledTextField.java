/*
 * Places a JLabel to the west of a JTextField with a 4-pixel gap and makes it the field's label,
 * so its mnemonic moves focus to the field. Text, document, focus and enabled calls are passed to
 * the inner field.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * A text field with a label before it.
 */
public class JLabeledTextField extends JPanel {
	private static final long serialVersionUID = 1L;

	protected JLabel label;
	protected JTextField field;

	public JLabeledTextField(String label, int columns) {
		super(new BorderLayout(4, 0));
		this.label = new JLabel(label);
		field = new JTextField(columns);
		this.label.setLabelFor(field);
		add(this.label, BorderLayout.WEST);
		add(field, BorderLayout.CENTER);
	}

	public JTextField getTextField() {
		return field;
	}

	public void setLabel(String s) {
		label.setText(s);
	}

	public String getLabel() {
		return label.getText();
	}

	public String getText() {
		return field.getText();
	}

	public void setText(String s) {
		field.setText(s);
	}

	/** True while the field has the keyboard focus. */
	public boolean hasFocus() {
		return field.hasFocus();
	}

	public void addDocumentListener(DocumentListener l) {
		field.getDocument().addDocumentListener(l);
	}

	public void removeDocumentListener(DocumentListener l) {
		field.getDocument().removeDocumentListener(l);
	}

	/** The listener hears the field's focus. */
	public void addFocusListener(FocusListener l) {
		// A call made before the field is set, such as one from the superclass constructor,
		// attaches the listener to the panel itself.
		if (field == null) {
			super.addFocusListener(l);
			return;
		}
		field.addFocusListener(l);
	}

	public void removeFocusListener(FocusListener l) {
		// Removes from both, since the listener may have gone to the panel before the field
		// existed.
		super.removeFocusListener(l);
		if (field != null) {
			field.removeFocusListener(l);
		}
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// The label is greyed out along with the field.
		label.setEnabled(b);
		field.setEnabled(b);
	}
}
