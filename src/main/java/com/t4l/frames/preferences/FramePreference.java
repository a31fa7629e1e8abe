/*
 * Builds the preference panel for new frames and keeps it in step with the roaming preference
 * store. load copies the stored size, duration and background into the controls, isDirty compares
 * the controls with the store, and save writes all three back. The getStored methods pass the
 * class defaults to the store as fallbacks. Text comes from the shared Strings, and
 * updatePreferenceLocale relabels the panel after a locale change.
 */
package com.t4l.frames.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The settings of new frames: their size (Frames.frameDimension, 800x600 by default), how long
 * each lasts (Frames.frameTicks, in seconds, 0.5 by default) and their background
 * (Frames.frameBackground, black by default). FRWindow reads these when it makes a frame.
 */
public class FramePreference extends Preference
{
	/**
	 * Static, so the locale set by updatePreferenceLocale applies to every FramePreference.
	 */
	static Strings strings = Strings.getDefaultStrings();

	public static final String DIMENSION_KEY = "Frames.frameDimension";
	public static final String TICKS_KEY = "Frames.frameTicks";
	public static final String BACKGROUND_KEY = "Frames.frameBackground";

	static final Dimension DEFAULT_DIMENSION = new Dimension(800, 600);
	static final float DEFAULT_TICKS = 1f / 2f;
	static final Color DEFAULT_BACKGROUND = Color.black;

	JPanel panel = new JPanel(new GridBagLayout());
	JLabel sizeLabel = new JLabel(strings.get("prefsFrameSizeLabel"));
	JLabel byLabel = new JLabel("x");
	JLabel durationLabel = new JLabel(strings.get("prefsFrameDurationLabel"));
	JLabel secondsLabel = new JLabel(strings.get("DURATION_SECONDS_LABEL"));
	JLabel backgroundLabel = new JLabel(strings.get("prefsFrameBackgroundLabel"));
	/**
	 * The bounds of 16 to 4000 limit what the user can pick; the starting 800 and 600 are replaced
	 * by load.
	 */
	JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(800, 16, 4000, 1));
	JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(600, 16, 4000, 1));
	/**
	 * The model holds doubles from 0.01 to 60 seconds in steps of 0.1; getSelectedTicks narrows
	 * them to float.
	 */
	JSpinner durationSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0.01, 60.0, 0.1));
	ColorWell backgroundWell = new ColorWell(DEFAULT_BACKGROUND);

	public FramePreference()
	{
		super(strings.get("Preference.Frames"), PreferenceGroup.GENERAL_GROUP);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		panel.add(sizeLabel, c);
		c.gridx++;
		panel.add(widthSpinner, c);
		c.gridx++;
		panel.add(byLabel, c);
		c.gridx++;
		panel.add(heightSpinner, c);
		c.gridx = 0;
		c.gridy++;
		panel.add(durationLabel, c);
		c.gridx++;
		panel.add(durationSpinner, c);
		c.gridx++;
		// Spans the two columns used by the x label and the height spinner in the row above.
		c.gridwidth = 2;
		panel.add(secondsLabel, c);
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy++;
		panel.add(backgroundLabel, c);
		c.gridx++;
		panel.add(backgroundWell, c);
		// An empty panel in column 4 with all the weight takes the spare room, so the controls
		// stay packed at the top left.
		c.gridx = 4;
		c.gridy++;
		c.weightx = 1.0;
		c.weighty = 1.0;
		panel.add(new JPanel(), c);
		updateTooltips();
	}

	private void updateTooltips()
	{
		widthSpinner.setToolTipText(strings.get("prefsFrameWidthTip"));
		heightSpinner.setToolTipText(strings.get("prefsFrameHeightTip"));
		durationSpinner.setToolTipText(strings.get("prefsFrameDurationTip"));
		backgroundWell.setToolTipText(strings.get("prefsFrameBackgroundTip"));
	}

	Dimension getStoredDimension()
	{
		return PreferenceManager.roaming.getDimension(DIMENSION_KEY, DEFAULT_DIMENSION);
	}

	float getStoredTicks()
	{
		return PreferenceManager.roaming.getFloat(TICKS_KEY, DEFAULT_TICKS);
	}

	Color getStoredBackground()
	{
		return PreferenceManager.roaming.getColor(BACKGROUND_KEY, DEFAULT_BACKGROUND);
	}

	Dimension getSelectedDimension()
	{
		return new Dimension(((Number) widthSpinner.getValue()).intValue(), ((Number) heightSpinner.getValue()).intValue());
	}

	float getSelectedTicks()
	{
		return ((Number) durationSpinner.getValue()).floatValue();
	}

	public void load() throws Exception
	{
		Dimension d = getStoredDimension();
		widthSpinner.setValue(new Integer(d.width));
		heightSpinner.setValue(new Integer(d.height));
		// The float is widened to a Double to match the model; getSelectedTicks narrows it back to
		// the same float, so a freshly loaded panel is not dirty.
		durationSpinner.setValue(new Double(getStoredTicks()));
		backgroundWell.setColor(getStoredBackground());
	}

	public boolean isDirty()
	{
		// Ticks are compared exactly as floats: a stored 0.5f loads as 0.5 and reads back as 0.5f,
		// so only a real change makes the panel dirty.
		return !getSelectedDimension().equals(getStoredDimension())
			|| getSelectedTicks() != getStoredTicks()
			|| !backgroundWell.getColor().equals(getStoredBackground());
	}

	public boolean save() throws Exception
	{
		// All three values are written whether or not each one changed.
		PreferenceManager.roaming.setDimension(DIMENSION_KEY, getSelectedDimension());
		PreferenceManager.roaming.setFloat(TICKS_KEY, getSelectedTicks());
		PreferenceManager.roaming.setColor(BACKGROUND_KEY, backgroundWell.getColor());
		return true;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale(l);
		this.name = strings.get("Preference.Frames");
		sizeLabel.setText(strings.get("prefsFrameSizeLabel"));
		durationLabel.setText(strings.get("prefsFrameDurationLabel"));
		secondsLabel.setText(strings.get("DURATION_SECONDS_LABEL"));
		backgroundLabel.setText(strings.get("prefsFrameBackgroundLabel"));
		updateTooltips();
	}
}
