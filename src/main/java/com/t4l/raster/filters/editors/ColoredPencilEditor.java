/*
 * Edits a ColoredPencil filter through one slider panel. Moving the slider writes the amount into
 * the filter and fires the editor's change listeners, while updatePanel copies the filter's amount
 * back into the slider. The shared adjustingControls flag stops each direction from triggering the
 * other.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ColoredPencil;
import com.t4l.raster.filters.ImageFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The ImageFilterEditor for the ColoredPencil filter: one slider for the amount.
 */
public class ColoredPencilEditor extends ImageFilterEditor {
	String AMOUNT_LABEL_KEY = "ColoredPencil.Amount";
	String AMOUNT_TIP_KEY = "ColoredPencil.AmountTip";
	ColoredPencil filter;
	SimplePanel simplePanel;

	public ColoredPencilEditor(ColoredPencil filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * Set while updatePanel writes the slider, so that change is not copied back into the filter.
	 */
	boolean adjustingControls = false;

	static class SimplePanel extends JPanel {
		LocalizedFloatSlider amountSlider;
		ChangeListener changeListener;
		/**
		 * The panel is a static nested class, so it reaches the editor's filter and flag only
		 * through this reference.
		 */
		final ColoredPencilEditor owner;

		public void updatePanel() {
			owner.adjustingControls = true;
			amountSlider.setFloatValue(owner.filter.getAmount());
			owner.adjustingControls = false;
		}

		public SimplePanel(ColoredPencilEditor editor) {
			super(new GridBagLayout());
			owner = editor;
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Skips changes made by updatePanel, and any change raised while a listener is
					// still running, so the filter is not written or reported twice.
					if (owner.adjustingControls)
						return;
					owner.adjustingControls = true;
					owner.filter.setAmount(amountSlider.getFloatValue());
					owner.fireChangeListener(new ChangeEvent(SimplePanel.this));
					owner.adjustingControls = false;
				}
			};
			amountSlider = new LocalizedFloatSlider(0f, 1f, editor.AMOUNT_TIP_KEY);
			amountSlider.addChangeListener(changeListener);
			GridBagConstraints c = new GridBagConstraints();
			// Row 0 holds the label, aligned right, and the slider, which takes all extra width.
			c.gridx = c.gridy = 0;
			c.weightx = c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new LocalizedLabel(editor.AMOUNT_LABEL_KEY), c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(amountSlider, c);
			c.gridy++;
			c.gridx = 0;
			// An empty panel across the last row takes all extra height, keeping the controls at
			// the top.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			add(new JPanel(), c);
		}
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	public void setImageFilter(ImageFilter f) {
		if (f instanceof ColoredPencil) {
			filter = (ColoredPencil) f;
			// Both the typed field and the inherited one are updated, so getImageFilter and the
			// panel see the same filter.
			super.filter = f;
		} else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + f.getName());
		}
	}
}
