/*
 * Builds a Swing settings panel for GIF animation export and stores its choices in a
 * PreferenceManager under keys that start with the current settings name. The choices are a
 * palette mode (grayscale, basic or optimized), a color-count slider, a frame-sampling combo box,
 * a diffusion checkbox and looping options. The constructor stacks the rows in one GridBagLayout
 * column and then calls load(), which reads each key with a default and ends by running
 * buttonListener. That call makes the enabled states and the slider label match the loaded
 * selection. save() writes the widgets back, and setSettings changes the key prefix and reloads.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SettingsPanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class GifAnimationPanel extends SettingsPanel {
	String settingsName;

	JRadioButton grays;

	JRadioButton basic;

	JRadioButton optimized;

	/**
	 * Paired with the minor tick spacing of 4 and snap-to-ticks set in the constructor; the value
	 * is stored as an int under the colors key.
	 */
	JSlider colorSlider = new FloatSlider(4f, 256f);

	JCheckBox diffusion;

	JRadioButton loopOnce, loopButton, loopForever;

	/**
	 * Starts at 1 and ranges 1 to 65535. save() and load() also use 1 and 65535 for "loop once"
	 * and "loop forever", so a custom count of 65535 is stored and then reloaded as loop forever.
	 */
	JSpinner loopCount = new JSpinner(new SpinnerNumberModel(1, 1, 65535, 1));

	JLabel colorLabel;

	JPanel flow;

	JComboBox comboBox;

	/**
	 * The count slider and its label are enabled only for grayscale or optimized, so basic
	 * disables both. The label text is refreshed because its wording differs for grays and colors.
	 * The gather-colors row is enabled only for optimized.
	 */
	ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(final ActionEvent e) {
			colorLabel.setEnabled(optimized.isSelected() || grays.isSelected());
			colorSlider.setEnabled(optimized.isSelected() || grays.isSelected());
			// Passing null is allowed because stateChanged never reads its event.
			changeListener.stateChanged(null);
			flow.setEnabled(optimized.isSelected());
		}
	};

	ChangeListener changeListener = new ChangeListener() {
		// Largest label width and height seen so far, kept across calls.
		int w = 0, h = 0;

		// The slider value is passed into the localized string, so a value of 128 fills in either
		// the GraysSliderLabel or the ColorsSliderLabel entry.
		public void stateChanged(final ChangeEvent e) {
			if (grays.isSelected()) {
				colorLabel.setText(Strings.getDefaultStrings().get("GraysSliderLabel", colorSlider.getValue()));
			} else {
				colorLabel.setText(Strings.getDefaultStrings().get("ColorsSliderLabel", colorSlider.getValue()));
			}
			// keep the label from shrinking as its text changes
			w = Math.max(w, colorLabel.getWidth());
			w = Math.max(w, colorLabel.getPreferredSize().width);
			h = Math.max(h, colorLabel.getHeight());
			h = Math.max(h, colorLabel.getPreferredSize().height);
			// While w is still 0 the label has no measured size yet, so no zero-width preferred
			// size is fixed on it.
			if (w > 0) {
				colorLabel.setPreferredSize(new Dimension(w, h));
			}
		}
	};

	PreferenceManager prefs;

	/**
	 * Each row increments gridy before add, so the first row goes at gridy 1 and every component
	 * sits in column 0, anchored west.
	 */
	public GifAnimationPanel(final PreferenceManager prefs) {
		this.prefs = prefs;
		setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		final Insets defaultInsets = new Insets(2, 5, 2, 5);

		c.gridx = 0;
		c.gridy = 0;
		c.insets = defaultInsets;
		c.anchor = GridBagConstraints.WEST;

		// make the Gray/Basic/Optimized buttons
		final ButtonGroup group = new ButtonGroup();
		grays = new JRadioButton(Strings.getDefaultStrings().get("GrayscalePalette"), false);
		group.add(grays);
		c.gridy++;
		add(grays, c);
		basic = new JRadioButton(Strings.getDefaultStrings().get("BasicPalette"), false);
		group.add(basic);
		c.gridy++;
		add(basic, c);
		optimized = new JRadioButton(Strings.getDefaultStrings().get("OptimizedPalette"), true);
		group.add(optimized);
		c.gridy++;
		add(optimized, c);

		flow = new JPanel(new FlowLayout());
		colorLabel = new JLabel(" ");
		colorSlider.setMinorTickSpacing(4);
		colorSlider.setSnapToTicks(true);
		// The listener is registered before setValue so that any change event from it fills in the
		// label's text.
		colorSlider.addChangeListener(changeListener);
		colorSlider.setValue(256);
		flow.add(colorLabel);
		flow.add(colorSlider);
		c.gridy++;
		add(flow, c);

		c.gridy++;
		// Reassigning flow leaves the slider row in the layout, but from here on flow refers to
		// the gather-colors row, which is the panel buttonListener enables. comboBox is null until
		// it is created below, so the guard covers a setEnabled call made before then.
		flow = new JPanel(new FlowLayout()) {
			public void setEnabled(final boolean b) {
				super.setEnabled(b);
				for (final Component comp : getComponents()) {
					comp.setEnabled(b);
				}
				if (comboBox != null) {
					comboBox.setEnabled(b);
				}
			}
		};

		// The row reads as one sentence: a leading label, the combo box of frame choices, and a
		// trailing label.
		String s = Strings.getDefaultStrings().get("GatherColors1") + " ";
		flow.add(new JLabel(s));
		comboBox = new JComboBox();
		comboBox.addItem(Strings.getDefaultStrings().get("GatherColorsSingle"));
		comboBox.addItem(Strings.getDefaultStrings().get("GatherColorsSecond"));
		comboBox.addItem(Strings.getDefaultStrings().get("GatherColorsThird"));
		comboBox.addItem(Strings.getDefaultStrings().get("GatherColorsFourth"));
		comboBox.addItem(Strings.getDefaultStrings().get("GatherColorsFifth"));
		comboBox.addItem(Strings.getDefaultStrings().get("GatherColorsTenth"));
		flow.add(comboBox);
		flow.add(new JLabel(Strings.getDefaultStrings().get("GatherColors2")));
		add(flow, c);

		c.gridy++;
		diffusion = new JCheckBox(Strings.getDefaultStrings().get("UseDiffusionCheckbox"), false);
		add(diffusion, c);

		c.gridy++;
		add(new JSeparator(SwingConstants.HORIZONTAL), c);

		// None of the three loop buttons is selected here; load() picks one from the stored loop
		// value.
		loopForever = new JRadioButton(Strings.getDefaultStrings().get("LoopForeverButton"));
		loopOnce = new JRadioButton(Strings.getDefaultStrings().get("LoopOnceButton"));
		loopButton = new JRadioButton(Strings.getDefaultStrings().get("Loop1") + " ");
		final ButtonGroup bg = new ButtonGroup();
		bg.add(loopForever);
		bg.add(loopOnce);
		bg.add(loopButton);
		final JPanel loopFlow1 = new JPanel(new FlowLayout());
		final JPanel loopFlow2 = new JPanel(new FlowLayout());
		c.gridy++;
		add(new JLabel(Strings.getDefaultStrings().get("LoopingOptions")), c);
		c.gridy++;
		add(loopFlow1, c);
		c.gridy++;
		add(loopFlow2, c);
		loopFlow1.add(loopOnce);
		loopFlow1.add(loopForever);
		loopFlow2.add(loopButton);
		loopFlow2.add(loopCount);
		loopFlow2.add(new JLabel(" " + Strings.getDefaultStrings().get("Loop2")));

		// Listeners are attached only after the label, slider and gather-colors row exist, because
		// buttonListener uses all three.
		grays.addActionListener(buttonListener);
		basic.addActionListener(buttonListener);
		optimized.addActionListener(buttonListener);

		settingsName = "default";
		load();
	}

	@Override
	protected String getRevertText() {
		return null;
	}

	/**
	 * Reports unsaved changes unconditionally, whatever the widgets hold.
	 */
	@Override
	public boolean isDirty() {
		return true;
	}

	@Override
	public boolean save() {
		prefs.setBoolean(settingsName + ".gifAnimationExport.grays", grays.isSelected());
		prefs.setBoolean(settingsName + ".gifAnimationExport.basic", basic.isSelected());
		prefs.setBoolean(settingsName + ".gifAnimationExport.optimized", optimized.isSelected());
		prefs.setInt(settingsName + ".gifAnimationExport.colors", colorSlider.getValue());
		prefs.setBoolean(settingsName + ".gifAnimationExport.diffusion", diffusion.isSelected());
		// If no loop button is selected, no loop key is written and the stored value is kept.
		if (loopButton.isSelected()) {
			prefs.setInt(settingsName + ".gifAnimationExport.loop", ((Number) loopCount.getValue()).intValue());
		} else if (loopOnce.isSelected()) {
			prefs.setInt(settingsName + ".gifAnimationExport.loop", 1);
		} else if (loopForever.isSelected()) {
			prefs.setInt(settingsName + ".gifAnimationExport.loop", 65535);
		}
		// Combo indexes 0 to 5 map to 1, 2, 3, 4, 5 and 10 frames; an index of -1 (no selection)
		// keeps the 1.
		int frames = 1;
		if (comboBox.getSelectedIndex() == 0) {
			frames = 1;
		}
		if (comboBox.getSelectedIndex() == 1) {
			frames = 2;
		}
		if (comboBox.getSelectedIndex() == 2) {
			frames = 3;
		}
		if (comboBox.getSelectedIndex() == 3) {
			frames = 4;
		}
		if (comboBox.getSelectedIndex() == 4) {
			frames = 5;
		}
		if (comboBox.getSelectedIndex() == 5) {
			frames = 10;
		}
		prefs.setInt(settingsName + ".gifAnimationExport.colorFromFrames", frames);

		return true;
	}

	public void load() {
		// The defaults give optimized palette, 256 colors, no diffusion, loop forever and 1 frame.
		// The buttons are set in the order grays, basic, optimized.
		grays.setSelected(prefs.getBoolean(settingsName + ".gifAnimationExport.grays", false));
		basic.setSelected(prefs.getBoolean(settingsName + ".gifAnimationExport.basic", false));
		optimized.setSelected(prefs.getBoolean(settingsName + ".gifAnimationExport.optimized", true));
		colorSlider.setValue(prefs.getInt(settingsName + ".gifAnimationExport.colors", 256));
		diffusion.setSelected(prefs.getBoolean(settingsName + ".gifAnimationExport.diffusion", false));
		int i = prefs.getInt(settingsName + ".gifAnimationExport.loop", 65535);
		// A stored value of 1 selects loop once and 65535 selects loop forever. Any other value,
		// such as 3, selects the custom button with the spinner set to 3.
		if (i == 1) {
			loopOnce.setSelected(true);
		} else if (i == 65535) {
			loopForever.setSelected(true);
		} else {
			loopButton.setSelected(true);
			loopCount.setValue(new Integer(i));
		}
		// This is the inverse of the mapping in save(); an unrecognized value such as 7 falls back
		// to index 0.
		int p = prefs.getInt(settingsName + ".gifAnimationExport.colorFromFrames", 1);
		int c = 0;
		if (p == 1) {
			c = 0;
		}
		if (p == 2) {
			c = 1;
		}
		if (p == 3) {
			c = 2;
		}
		if (p == 4) {
			c = 3;
		}
		if (p == 5) {
			c = 4;
		}
		if (p == 10) {
			c = 5;
		}
		comboBox.setSelectedIndex(c);
		// setSelected fires no action events, so the listener is run by hand to update the enabled
		// states and the label text.
		buttonListener.actionPerformed(null);
	}

	/**
	 * Edits not yet saved under the old name are not written before the new name's values are
	 * loaded.
	 */
	public void setSettings(final String name) {
		settingsName = name;
		load();
	}

	public String getSettings() {
		return settingsName;
	}
}
