/*
 * Builds the Swing panel for a MotionBlur filter, with a 0 to 1 amount slider and an AnglePanel,
 * drawn without ticks, for the blur direction. Both controls share one ChangeListener that writes
 * both values into the filter on any change and then fires a ChangeEvent. updatePanel copies
 * amount and angle back from the filter. The adjustingControls flag shared by these two paths
 * stops a refresh from echoing back into the filter.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MotionBlur;
import com.t4l.swing.AnglePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MotionBlurEditor extends ImageFilterEditor {
	String AMOUNT_LABEL_KEY="MotionBlur.Amount";
	String ANGLE_LABEL_KEY="MotionBlur.Angle";
	String AMOUNT_TIP_KEY="MotionBlur.AmountTip";
	String ANGLE_TIP_KEY="MotionBlur.AngleTip";
	MotionBlur filter;
	SimplePanel simplePanel;
	public MotionBlurEditor(MotionBlur filter) {
		super(filter);
		this.filter=filter;
		simplePanel=new SimplePanel(this);
	}
	/**
	 * Guard flag for the shared listener. It is set during updatePanel so that moving the controls
	 * to the filter's values is not written back or announced.
	 */
	boolean adjustingControls=false;
	static class SimplePanel extends JPanel {
		LocalizedFloatSlider amountSlider;
		AnglePanel anglePanel;
		ChangeListener changeListener;
		final MotionBlurEditor owner;
		public void updatePanel() {
			owner.adjustingControls=true;
			amountSlider.setFloatValue(owner.filter.getAmount());
			// The filter's angle goes straight to the panel with no conversion, and the listener
			// writes the panel's angle straight back.
			anglePanel.setAngle(owner.filter.getAngle());
			owner.adjustingControls=false;
		}
		public SimplePanel(MotionBlurEditor editor) {
			super(new GridBagLayout());
			owner=editor;
			changeListener=new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;
					owner.adjustingControls=true;
					// Both values are written whichever control moved, because the slider and the
					// angle panel report through this same listener.
					owner.filter.setAmount(amountSlider.getFloatValue());
					owner.filter.setAngle(anglePanel.getAngle());
					owner.fireChangeListener(new ChangeEvent(SimplePanel.this));
					owner.adjustingControls=false;
				}
			};
			amountSlider=new LocalizedFloatSlider(0f,1f,editor.AMOUNT_TIP_KEY);
			amountSlider.addChangeListener(changeListener);
			anglePanel=new AnglePanel();
			// This overload takes the strings table and a key rather than ready text.
			anglePanel.setToolTipText(Strings.getDefaultStrings(),editor.ANGLE_TIP_KEY);
			anglePanel.setPaintingTicks(false);
			anglePanel.addChangeListener(changeListener);
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=c.gridy=0;
			c.weightx=c.weighty=0;
			c.anchor=GridBagConstraints.EAST;
			c.fill=GridBagConstraints.NONE;
			c.insets=normalInsets;
			add(new LocalizedLabel(editor.AMOUNT_LABEL_KEY),c);
			c.gridy++;
			add(new LocalizedLabel(editor.ANGLE_LABEL_KEY),c);
			c.gridy=0;
			c.gridx++;
			c.anchor=GridBagConstraints.WEST;
			c.fill=GridBagConstraints.BOTH;
			c.weightx=1;
			add(amountSlider,c);
			c.gridy++;
			add(anglePanel,c);
			c.gridy++;
			c.gridx=0;
			c.gridwidth=GridBagConstraints.REMAINDER;
			c.weighty=1;
			add(new JPanel(),c);
		}
	}
	public JPanel getPanel() {
		return simplePanel;
	}
	public void updatePanel() {
		simplePanel.updatePanel();
	}
	/**
	 * Keeps the typed field and the base class's filter on the same object. The slider and angle
	 * panel keep their old values until updatePanel is called.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof MotionBlur) {
			this.filter=(MotionBlur)filter;
			super.filter=filter;
		} else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
		}
	}
}
