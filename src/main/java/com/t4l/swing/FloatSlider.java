package com.t4l.swing;

import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;

/**
 * A JSlider that reports float values. The int model runs from intMin to intMax and maps
 * linearly onto the float range.
 * <P>
 * With the (min, max) constructors the int positions are the float values times a power of ten,
 * chosen so that the range has at least 100 steps: (4, 256) keeps the ints 4..256, (0, 1) uses
 * 0..100 and (0.2, 20) uses 2..200.
 */
public class FloatSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	protected float floatMin;
	protected float floatMax;

	/** While above zero, change events are not passed on to listeners. */
	private int quiet = 0;

	public FloatSlider() {
		this(0f, 1f);
	}

	public FloatSlider(float min, float max) {
		this(JSlider.HORIZONTAL, min, max, min);
	}

	public FloatSlider(int orientation, float min, float max, float value) {
		super(orientation, Math.round(min * getScale(min, max)), Math.round(max * getScale(min, max)),
				Math.round(min * getScale(min, max)));
		floatMin = min;
		floatMax = max;
		setFloatValue(value);
	}

	/**
	 * @param range the number of int steps between min and max.
	 */
	public FloatSlider(int orientation, float min, float max, float value, int range) {
		super(orientation, 0, range, 0);
		floatMin = min;
		floatMax = max;
		setFloatValue(value);
	}

	/** The power of ten that gives the range (max - min) at least 100 int steps. */
	private static float getScale(float min, float max) {
		float span = Math.abs(max - min);
		float k = 1;
		if (span == 0) return k;
		while (span * k < 100) {
			k *= 10;
		}
		return k;
	}

	/** Rounds f to the given number of decimal digits. */
	public static float round(float f, int digits) {
		double k = Math.pow(10, digits);
		return (float)(Math.round(f * k) / k);
	}

	public float getFloatForInt(int i) {
		int span = getMaximum() - getMinimum();
		if (span == 0) return floatMin;
		float fraction = ((float)(i - getMinimum())) / span;
		return floatMin + fraction * (floatMax - floatMin);
	}

	public int getIntForFloat(float f) {
		if (floatMax == floatMin) return getMinimum();
		float fraction = (f - floatMin) / (floatMax - floatMin);
		int i = getMinimum() + Math.round(fraction * (getMaximum() - getMinimum()));
		if (i < getMinimum()) i = getMinimum();
		if (i > getMaximum()) i = getMaximum();
		return i;
	}

	public float getFloatValue() {
		return getFloatForInt(getValue());
	}

	public float getFloat() {
		return getFloatValue();
	}

	/**
	 * Values outside the float range are clamped to its ends.
	 */
	public void setFloatValue(float f) {
		setValue(getIntForFloat(f));
	}

	/**
	 * Clamps like setFloatValue, but the move reaches no change listeners.
	 */
	public void setFloatValueSafely(float f) {
		quiet++;
		try {
			setFloatValue(f);
		} finally {
			quiet--;
		}
	}

	protected void fireStateChanged() {
		if (quiet > 0) return;
		super.fireStateChanged();
	}

	public boolean isAdjusting() {
		return getValueIsAdjusting();
	}

	public float getFloatMinimum() {
		return floatMin;
	}

	public float getFloatMaximum() {
		return floatMax;
	}

	/** The int steps stay; the current float value is kept where the new range allows. */
	public void setFloatMinimum(float f) {
		float v = getFloatValue();
		floatMin = f;
		setFloatValue(v);
	}

	public void setFloatMaximum(float f) {
		float v = getFloatValue();
		floatMax = f;
		setFloatValue(v);
	}

	/** Labels each value with its own number. */
	public void setLabels(float[] values) {
		String[] labels = new String[values.length];
		for (int a = 0; a < values.length; a++) {
			float r = round(values[a], 2);
			labels[a] = (r == (int)r) ? Integer.toString((int)r) : Float.toString(r);
		}
		setLabels(values, labels);
	}

	public void setLabels(float[] values, String[] labels) {
		Hashtable table = new Hashtable();
		for (int a = 0; a < values.length && a < labels.length; a++) {
			table.put(new Integer(getIntForFloat(values[a])), new JLabel(labels[a]));
		}
		setLabelTable(table);
		setPaintLabels(true);
	}
}
