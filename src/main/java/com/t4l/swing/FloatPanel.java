/*
 * Wraps a FloatTextField, which holds, clamps and formats the value, and puts a column of two
 * arrow buttons to its right. Both arrows share one listener that reads the field's value and step
 * size and writes back the value plus or minus one step through setFloat, so the field's clamping
 * keeps the result in range. The field's change events are caught and sent again to this panel's
 * own listeners, so they arrive whether the value came from typing, arrow keys, the buttons or
 * setFloat. The getters and setters pass straight to the field.
 */
package com.t4l.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A number field with up and down arrows: a FloatTextField kept within a
 * range, whose arrows step the value. Change listeners hear every change
 * of the value, with this panel as the source.
 */
public class FloatPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected FloatTextField field;
	protected JButton up = new BasicArrowButton(SwingConstants.NORTH);
	protected JButton down = new BasicArrowButton(SwingConstants.SOUTH);
	private Vector changeListeners = new Vector();

	public FloatPanel(int columns, float min, float max) {
		// The starting value is the minimum, and the step is 1.
		this(columns, min, max, min, 1);
	}

	public FloatPanel(int columns, float min, float max, float value, float step) {
		super(new GridBagLayout());
		field = new FloatTextField(columns, min, max, value);
		field.setStepSize(step);

		JPanel arrows = new JPanel(new GridLayout(2, 1));
		arrows.setOpaque(false);
		arrows.add(up);
		arrows.add(down);
		// Each arrow is 14 pixels wide and half as tall as the field, so the two stacked arrows
		// match its height; the field must already exist for its preferred size to be read.
		Dimension d = new Dimension(14, field.getPreferredSize().height / 2);
		up.setPreferredSize(d);
		down.setPreferredSize(d);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		// The field takes all spare width, while the arrow column keeps its preferred width and
		// stretches only vertically.
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(field, c);
		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.VERTICAL;
		add(arrows, c);

		ActionListener arrowListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				float f = field.getFloat();
				float step = field.getStepSize();
				// Example: with value 4.5, step 1 and maximum 5, up asks for 5.5, which setFloat
				// clamps to 5; pressing up again gives 5 once more, which is no change, so no
				// change event is fired.
				field.setFloat(e.getSource() == up ? f + step : f - step);
			}
		};
		up.addActionListener(arrowListener);
		down.addActionListener(arrowListener);
		field.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The event is sent again with this panel as its source instead of the field.
				fireChangeListeners();
			}
		});
	}

	public FloatTextField getTextField() {
		return field;
	}

	public float getFloat() {
		return field.getFloat();
	}

	public void setFloat(float f) {
		field.setFloat(f);
	}

	public float getMinimum() {
		return field.getMinimum();
	}

	public float getMaximum() {
		return field.getMaximum();
	}

	/**
	 * The field lowers a value above the new maximum to it, which reaches this panel's change
	 * listeners.
	 */
	public void setMaximum(float f) {
		field.setMaximum(f);
	}

	public void setStepSize(float f) {
		field.setStepSize(f);
	}

	public void setNumberFormat(NumberFormat f) {
		field.setNumberFormat(f);
	}

	/**
	 * Disabling a panel does not disable its children, so the field and both arrows are set as
	 * well.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		field.setEnabled(b);
		up.setEnabled(b);
		down.setEnabled(b);
	}

	public void setToolTipText(String s) {
		super.setToolTipText(s);
		field.setToolTipText(s);
		up.setToolTipText(s);
		down.setToolTipText(s);
	}

	/**
	 * These listeners go to the field, so their events carry the field as source, and the field
	 * commits typed text before they run.
	 */
	public void addActionListener(ActionListener l) {
		field.addActionListener(l);
	}

	public void addChangeListener(ChangeListener l) {
		// A listener added twice is kept once.
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		// Every listener receives the same event object, in the order the listeners were added.
		for (int a = 0; a < changeListeners.size(); a++) {
			((ChangeListener)changeListeners.get(a)).stateChanged(e);
		}
	}
}
