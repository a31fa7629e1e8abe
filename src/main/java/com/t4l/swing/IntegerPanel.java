package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A field that holds a whole number between a minimum and a maximum. The
 * up and down arrow keys step it by one. Change listeners hear every change
 * of the value and action listeners hear Enter, both with this panel as the
 * source.
 */
public class IntegerPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected FloatTextField field;
	private Vector changeListeners = new Vector();
	private Vector actionListeners = new Vector();

	/**
	 * @param width the width of the field in columns; it is made at least as wide as the
	 * largest value needs.
	 */
	public IntegerPanel(int min, int max, int value, int width) {
		super(new BorderLayout());
		int digits = Math.max(Integer.toString(min).length(), Integer.toString(max).length());
		field = new FloatTextField(Math.max(width, digits), min, max, value);
		field.setNumberFormat(new DecimalFormat("0"));
		field.setStepSize(1);
		add(field, BorderLayout.CENTER);
		field.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				ChangeEvent e2 = new ChangeEvent(IntegerPanel.this);
				for (int a = 0; a < changeListeners.size(); a++) {
					((ChangeListener)changeListeners.get(a)).stateChanged(e2);
				}
			}
		});
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ActionEvent e2 = new ActionEvent(IntegerPanel.this, e.getID(), e.getActionCommand(), e.getModifiers());
				for (int a = 0; a < actionListeners.size(); a++) {
					((ActionListener)actionListeners.get(a)).actionPerformed(e2);
				}
			}
		});
	}

	public int getInt() {
		return Math.round(field.getFloat());
	}

	public void setInt(int i) {
		field.setFloat(i);
	}

	public int getMinimum() {
		return Math.round(field.getMinimum());
	}

	public int getMaximum() {
		return Math.round(field.getMaximum());
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		field.setEnabled(b);
	}

	public void setToolTipText(String s) {
		super.setToolTipText(s);
		field.setToolTipText(s);
	}

	public void addActionListener(ActionListener l) {
		if (!actionListeners.contains(l)) actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}
}
