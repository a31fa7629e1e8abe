/*
 * Builds the Swing panel that edits an HSLAdjust filter's hue, saturation and lightness through
 * three sliders, each spanning -1 to 1. Slider moves go through one shared listener into the
 * filter's setters and then out as a ChangeEvent through fireChangeListener. updatePanel works the
 * other way, copying the filter's current values onto the sliders. The editor's adjustingControls
 * flag keeps these two directions from feeding each other.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HSLAdjustEditor extends ImageFilterEditor {
	/**
	 * Resource keys, not display text: they are handed to LocalizedLabel and LocalizedFloatSlider,
	 * which look up the text themselves.
	 */
	String HUE_LABEL_KEY="HSLAdjustEditor.HueLabel";
	String SAT_LABEL_KEY="HSLAdjustEditor.SaturationLabel";
	String LIG_LABEL_KEY="HSLAdjustEditor.LightnessLabel";
	String HUE_TIP="HSLAdjustEditor.HueSliderTooltip";
	String SAT_TIP="HSLAdjustEditor.SaturationSliderSliderTooltip";
	String LIG_TIP="HSLAdjustEditor.LightnessSliderTooltip";
	HSLAdjust filter;
	SimplePanel simplePanel;
	public HSLAdjustEditor(HSLAdjust filter) {
		super(filter);
		this.filter=filter;
		simplePanel=new SimplePanel(this);
	}
	/**
	 * Set while values are being copied in either direction. A listener that finds it true returns
	 * at once, so setting a slider from updatePanel neither writes back into the filter nor fires
	 * an event.
	 */
	boolean adjustingControls=false;
	static class SimplePanel extends JPanel {
		LocalizedFloatSlider hueSlider,satSlider,ligSlider;
		ChangeListener changeListener;
		final HSLAdjustEditor owner;
		public void updatePanel() {
			owner.adjustingControls=true;
			hueSlider.setFloatValue(owner.filter.getHue());
			satSlider.setFloatValue(owner.filter.getSat());
			ligSlider.setFloatValue(owner.filter.getLig());
			owner.adjustingControls=false;
		}
		public SimplePanel(HSLAdjustEditor editor) {
			super(new GridBagLayout());
			owner=editor;
			changeListener=new ChangeListener() {
				// Reads all three sliders whichever one moved, so each call hands the filter a
				// full set of values.
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;
					owner.adjustingControls=true;
					owner.filter.setHue(hueSlider.getFloatValue());
					owner.filter.setSat(satSlider.getFloatValue());
					owner.filter.setLig(ligSlider.getFloatValue());
					owner.fireChangeListener(new ChangeEvent(SimplePanel.this));
					owner.adjustingControls=false;
				}
			};
			hueSlider=new LocalizedFloatSlider(-1f,1f,editor.HUE_TIP);
			satSlider=new LocalizedFloatSlider(-1f,1f,editor.SAT_TIP);
			ligSlider=new LocalizedFloatSlider(-1f,1f,editor.LIG_TIP);
			hueSlider.addChangeListener(changeListener);
			satSlider.addChangeListener(changeListener);
			ligSlider.addChangeListener(changeListener);
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=c.gridy=0;
			c.weightx=c.weighty=0;
			c.anchor=GridBagConstraints.EAST;
			c.fill=GridBagConstraints.NONE;
			c.insets=normalInsets;
			add(new LocalizedLabel(editor.HUE_LABEL_KEY),c);
			c.gridy++;
			add(new LocalizedLabel(editor.SAT_LABEL_KEY),c);
			c.gridy++;
			add(new LocalizedLabel(editor.LIG_LABEL_KEY),c);
			c.gridy=0;
			c.gridx++;
			c.anchor=GridBagConstraints.WEST;
			c.fill=GridBagConstraints.BOTH;
			c.weightx=1;
			add(hueSlider,c);
			c.gridy++;
			add(satSlider,c);
			c.gridy++;
			add(ligSlider,c);
			// The empty filler in the next row spans every column and takes all spare height
			// through weighty 1, which keeps the three control rows at the top of the panel.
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
	 * Keeps the typed field and the base class's filter pointing at the same object. The sliders
	 * are not refreshed here, so call updatePanel afterwards to show the new filter's values.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof HSLAdjust) {
			this.filter=(HSLAdjust)filter;
			super.filter=filter;
		} else {
			throw new IllegalArgumentException(Strings.getDefaultStrings().getString("HSLAdjustEditor.imageFilterError")+filter.getName());
		}
	}
}
