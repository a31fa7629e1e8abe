package com.t4l.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that holds a number between a minimum and a maximum.
 * <P>
 * While the user types, each text that reads as a number sets the value
 * (clamped to the range); its change listeners hear of it once the document
 * has finished its notification. Enter, leaving the field, and the up and down
 * arrow keys (which step the value by the step size) write the value back
 * in the field's number format. Change listeners hear every change of the
 * value; action listeners hear Enter and the arrow keys.
 */
public class FloatTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	protected float min, max;
	protected float value;
	protected float stepSize = 1;
	protected NumberFormat format = new DecimalFormat("#.##");

	private Vector changeListeners = new Vector();
	private int adjusting = 0;

	public FloatTextField(int columns, float min, float max) {
		this(columns, min, max, min);
	}

	public FloatTextField(int columns, float min, float max, float value) {
		super(columns);
		this.min = min;
		this.max = max;
		this.value = clamp(value);
		writeText();
		setHorizontalAlignment(JTextField.RIGHT);

		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				textChanged();
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!isEnabled() || !isEditable()) return;
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					setFloat(getFloat() + stepSize);
					postActionEvent();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					setFloat(getFloat() - stepSize);
					postActionEvent();
					e.consume();
				}
			}
		});
	}

	/** Keeps f within the minimum and maximum. */
	public float clamp(float f) {
		if (f < min) f = min;
		if (f > max) f = max;
		return f;
	}

	/**
	 * Reads a number from s in the field's format, or returns null if s is not wholly a number.
	 */
	public Float parse(String s) {
		if (s == null) return null;
		s = s.trim();
		if (s.length() == 0) return null;
		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(s, pos);
		if (n == null || pos.getIndex() != s.length()) {
			// also take a plain number, such as one typed with a '.' in a format that uses ','
			try {
				return new Float(Float.parseFloat(s));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return new Float(n.floatValue());
	}

	private void textChanged() {
		if (adjusting > 0) return;
		Float f = parse(getText());
		if (f == null) return;
		float v = clamp(f.floatValue());
		if (v == value) return;
		value = v;
		// The document refuses changes while it notifies, and listeners may write to this field.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireChangeListeners();
			}
		});
	}

	private void setValue(float f) {
		if (f == value) return;
		value = f;
		fireChangeListeners();
	}

	private void writeText() {
		adjusting++;
		try {
			setText(format.format(value));
		} finally {
			adjusting--;
		}
	}

	/** Takes the typed text as the value and writes it back in the number format. */
	public void commit() {
		Float f = parse(getText());
		if (f != null) setValue(clamp(f.floatValue()));
		writeText();
	}

	public float getFloat() {
		return value;
	}

	public void setFloat(float f) {
		setValue(clamp(f));
		writeText();
	}

	public float getMinimum() {
		return min;
	}

	public float getMaximum() {
		return max;
	}

	/** Changes the largest value; a value above it is brought down to it. */
	public void setMaximum(float f) {
		max = f;
		if (getFloat() > max) setFloat(max);
	}

	public void setStepSize(float f) {
		stepSize = f;
	}

	public float getStepSize() {
		return stepSize;
	}

	public void setNumberFormat(NumberFormat f) {
		format = f;
		writeText();
	}

	public NumberFormat getNumberFormat() {
		return format;
	}

	protected void fireActionPerformed() {
		commit();
		super.fireActionPerformed();
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < changeListeners.size(); a++) {
			((ChangeListener)changeListeners.get(a)).stateChanged(e);
		}
	}
}
