/*
 * Stacks a FloatSlider above a small label that shows a prefix, the formatted value and a suffix.
 * Slider changes are passed on to this panel's own change listeners and then refresh the label.
 * The label skips revalidation while its own text is being set, so value updates do not trigger a
 * new layout.
 */
package com.t4l.swing;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalSliderUI;

public class LabeledSlider extends JPanel {

	FloatSlider slider;
	JLabel jlabel;
	Vector listeners = new Vector();
	String prefix = "Value:";
	String suffix = "";
	NumberFormat formatter = new DecimalFormat("#,###,###");

	boolean focusTraversable;
	
	public LabeledSlider(float min, float max) {
		this(min, max, min, null, null, null, true);
	}

	public LabeledSlider(float min, float max, boolean focusTraversable) {
		this(min, max, min, null, null, null, focusTraversable);
	}

	/**
	 * Suppresses revalidation while its own text is being set.
	 */
	static class FixedWidthLabel extends JLabel {
		
		/**
		 * Per-thread nesting count of setText calls, keyed weakly so entries for finished threads
		 * can be dropped.
		 */
		WeakHashMap threadCounts;
		final LabeledSlider labeledSlider;
		
		public FixedWidthLabel(LabeledSlider slider) {
			this.labeledSlider = slider;
			threadCounts = null;
		}
		
		public void setText(String s) {
			if (threadCounts == null) threadCounts = new WeakHashMap();
			int[] count = (int[])threadCounts.get(Thread.currentThread());
			if (count == null) {
				count = new int[1];
				threadCounts.put(Thread.currentThread(), count);
			}
			count[0]++;
			super.setText(s);
			count[0]--;
		}
		
		/**
		 * Revalidates only when the current thread is not inside this label's setText.
		 */
		public void revalidate() {
			if (threadCounts == null) threadCounts = new WeakHashMap();
			int[] count = (int[])threadCounts.get(Thread.currentThread());
			if (count == null || count[0] == 0) super.revalidate();
		}
		
	}
	
	public LabeledSlider(
			float min, 
			float max, 
			float val,
			NumberFormat formatter,
			String prefix,
			String suffix,
			boolean focusTraversable) {
		super();
		// A null argument keeps the default: the prefix "Value:", an empty suffix, and a formatter
		// with no decimals, so 1234.6 shows as "1,235".
		if (formatter != null) this.formatter = formatter;
		if (prefix != null) this.prefix = prefix;
		if (suffix != null) this.suffix = suffix;
		jlabel = new FixedWidthLabel(this);
		Font font = jlabel.getFont();
		jlabel.setFont(font.deriveFont(10f));
		this.focusTraversable = focusTraversable;
		// The anonymous subclass always uses the Metal slider UI with a major tick spacing of 1,
		// whatever the current look and feel. Its focus check reads the constructor argument.
		slider = new FloatSlider(min, max) {

			{
				setMajorTickSpacing(1);				
				setUI(new MetalSliderUI());
			}
			
			public boolean isFocusTraversable() {
				return focusTraversable;
			}
		};
		if (!focusTraversable) slider.setRequestFocusEnabled(false);
		setFloatValue(val);
		updateLabel();
		// Listeners are told before the label changes, so they still see the old text if they read
		// it.
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				fireChangeListener(slider);
				updateLabel();
			}
		});
		
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 1; gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		this.add(slider, gbc);
		
		gbc.gridy++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		this.add(jlabel, gbc);
	}
	
	public JSlider getSlider() {
		return slider;
	}
	
	public JLabel getLabel() {
		return jlabel;
	}
	
	public void updateLabel() {
		updateLabel(slider.getFloatValue());
	}
	
	/**
	 * Builds the text as prefix, space, value, space, suffix; with an empty suffix it ends in a
	 * space, as in "Value: 5 ".
	 */
	private void updateLabel(float displayedValue) {
		String s = formatter.format(displayedValue);
		String p = prefix;
		String s2 = suffix;
		jlabel.setText(p + " " + s + " " + s2);
	}
	
	public void setValue(int val) {
		setFloatValue((float)val);
	}
	
	public void setFloatValue(float val) {
		slider.setFloatValue(val);
		updateLabel();
	}

	/**
	 * The label shows val exactly as given rather than reading the value back from the slider.
	 */
	public void setFloatValueSafely(float val) {
		slider.setFloatValueSafely(val);
		updateLabel(val);
	}
	

	public int getValue() {
		return slider.getValue();
	}
	
	public float getFloatValue() {
		return slider.getFloatValue();
	}
	
	/**
	 * The label keeps its old text until the next value update.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public static float round(float f, int digits) {
		return FloatSlider.round(f, digits);
	}

	public float getFloatForInt(int index) {
		return slider.getFloatForInt(index);
	}

	public float getFloatMaximum() {
		return slider.getFloatMaximum();
	}
	
	public float getFloatMinimum() {
		return slider.getFloatMinimum();
	}

	public void setLabels(float[] values) {
		slider.setLabels(values);
	}

	public void setLabels(float[] values, String[] labels) {
		slider.setLabels(values, labels);
	}
	
	public void addChangeListener(Object listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(Object listener) {
		if (listeners == null) return;
		listeners.remove(listener);
	}
	
	/**
	 * The argument is not read; each stored listener is cast to ChangeListener, so adding any
	 * other type fails here with a ClassCastException. The event source is this panel.
	 */
	public void fireChangeListener(Object listener) {
		if (listeners == null) return;
		for (int a = 0; a < listeners.size(); a++) {
			((ChangeListener)(listeners.elementAt(a))).stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * Hides or shows only the slider and label; the panel's own visibility is left as it is.
	 */
	public void setVisible(boolean visible) {
		jlabel.setVisible(visible);
		slider.setVisible(visible);
	}

	public void setToolTipText(String text) {
		slider.setToolTipText(text);
	}

	public void setFloatMaximum(float value) {
		slider.setFloatMaximum(value);
	}

	public void setFloatMinimum(float value) {
		slider.setFloatMinimum(value);
	}

}
