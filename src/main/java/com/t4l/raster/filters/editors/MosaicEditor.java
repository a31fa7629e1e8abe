/*
 * Builds the Swing panel for a Mosaic filter: a single labelled slider, running from 0 to 0.9,
 * that sets the filter's amount. Slider changes are written into the filter and announced through
 * fireChangeListener, while updatePanel copies the amount back onto the slider. The
 * adjustingControls flag keeps the two directions from triggering each other.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Mosaic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MosaicEditor extends ImageFilterEditor {
	String AMOUNT_LABEL_KEY="Mosaic.Amount";
	String AMOUNT_TIP_KEY="Mosaic.AmountTip";
	Mosaic filter;
	SimplePanel simplePanel;
	public MosaicEditor(Mosaic filter) {
		super(filter);
		this.filter=filter;
		simplePanel=new SimplePanel(this);
	}
	/**
	 * True while the slider is being set from the filter or the filter from the slider, and the
	 * listener ignores events during that span.
	 */
	boolean adjustingControls=false;
	static class SimplePanel extends JPanel {
		LocalizedFloatSlider amountSlider;
		ChangeListener changeListener;
		final MosaicEditor owner;
		public void updatePanel() {
			owner.adjustingControls=true;
			amountSlider.setFloatValue(owner.filter.getAmount());
			owner.adjustingControls=false;
		}
		public SimplePanel(MosaicEditor editor) {
			super(new GridBagLayout());
			owner=editor;
			changeListener=new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;
					owner.adjustingControls=true;
					owner.filter.setAmount(amountSlider.getFloatValue());
					owner.fireChangeListener(new ChangeEvent(SimplePanel.this));
					owner.adjustingControls=false;
				}
			};
			// Amounts above 0.9 cannot be chosen from this panel.
			amountSlider=new LocalizedFloatSlider(0f,0.9f,editor.AMOUNT_TIP_KEY);
			amountSlider.addChangeListener(changeListener);
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=c.gridy=0;
			c.weightx=c.weighty=0;
			c.anchor=GridBagConstraints.EAST;
			c.fill=GridBagConstraints.NONE;
			c.insets=normalInsets;
			add(new LocalizedLabel(editor.AMOUNT_LABEL_KEY),c);
			c.gridx++;
			c.anchor=GridBagConstraints.WEST;
			c.fill=GridBagConstraints.BOTH;
			c.weightx=1;
			add(amountSlider,c);
			// A filler in the next row spans all columns with weighty 1, taking the spare height
			// and keeping the slider row at the top.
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
	 * The panel is not refreshed here, so updatePanel must follow for the slider to show the new
	 * filter's amount.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof Mosaic) {
			this.filter=(Mosaic)filter;
			super.filter=filter;
		} else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "+filter.getName());
		}
	}
}
