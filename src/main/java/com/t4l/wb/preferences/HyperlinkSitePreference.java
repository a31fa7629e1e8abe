/*
 * Provides a preference page with a single check box that mirrors the canvas group's
 * HYPERLINK_COLOR_STATES value. load copies the stored value into the box, isDirty compares the
 * two, and save writes the box back. Each of these reaches the canvas through the frame and does
 * nothing when there is no canvas panel. A missing stored value is treated as true.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Links;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class HyperlinkSitePreference extends Preference {
	ApplicationFrame frame;
	/**
	 * Static and shared: updatePreferenceLocale sets its locale, which affects every later lookup
	 * through it.
	 */
	static Strings strings = Strings.getDefaultStrings();
	JPanel panel;
	JCheckBox hyperlinkColors = new JCheckBox(strings.get("sitePrefHyperlinkColorStates"));

	public HyperlinkSitePreference(ApplicationFrame frame) {
		super(strings.get("sitePrefHyperlink"),
			  new PreferenceGroup(strings, "sitePrefStyle"));
		this.frame = frame;
		panel = new JPanel(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();
    	c.anchor = GridBagConstraints.WEST;
    	c.insets = new Insets(3, 3, 3, 3);
    	c.gridx = 0;
    	c.gridy = 0;
    	c.weightx = 0.0;
    	c.weighty = 0.0;
    	c.fill = GridBagConstraints.NONE;
    	panel.add(hyperlinkColors, c);
    	// gridy is advanced twice, so the filler lands in row 2 and row 1 stays empty. The filler
    	// takes all spare width and height, which keeps the check box pinned to the top-left.
    	c.gridx = 0;
    	c.gridwidth = GridBagConstraints.REMAINDER;
    	c.gridy++;
    	c.weightx = 1.0;
    	c.gridy++;
    	c.fill = GridBagConstraints.BOTH;
    	c.weighty = 1.0;
    	panel.add(new JPanel(), c);
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void load() throws Exception {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null) {
			VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();
			Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
			// A canvas with no stored setting is shown as checked.
			if (o == null) {
				o = Boolean.TRUE;
			}
			// The stored value is cast to Boolean, so any other type stored under this key throws
			// here.
			hyperlinkColors.setSelected(((Boolean)o).booleanValue());
		}
	}

	@Override
	public boolean isDirty() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null) {
			VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();
			Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
			if (o == null) {
				o = Boolean.TRUE;
			}
			// Uses the same default of true as load, so an unset value with the box checked is not
			// dirty.
			return (hyperlinkColors.isSelected() != ((Boolean)o).booleanValue());
		}
		// Without a canvas panel there is nothing to compare, so the page never reports changes.
		return false;
	}

	@Override
	public boolean save() throws Exception {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null) {
			VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();
			Boolean b = new Boolean(hyperlinkColors.isSelected());
			vcg.setValue(Links.HYPERLINK_COLOR_STATES, b);
		}
		// Returns false whether or not a value was written.
		return false;
	}

	public void updatePreferenceLocale(Locale l) {
		strings.setLocale(l);
		this.name = strings.get("sitePrefHyperlink");
		group.updateLocale(l);
		hyperlinkColors.setText(strings.get("sitePrefHyperlinkColorStates"));
	}

}
