/*
 * Collects the batch converter's output choices, keeps them in the roaming preferences and applies
 * the size limit to images. The constructor builds two card panels: editorPanel switches between
 * the JPEG editor, the GIF editor and an empty card by file type, and sizeOptionsPanel holds the
 * options card. Any change to the type box, the limit box or either spinner runs
 * updateCurrentOptions, which picks the cards, enables the size fields and writes every choice
 * back. resize reads the spinners each time it is called.
 */
package com.t4l.image;

import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The batch converter's output options: the file type, that type's own settings (JPEG quality,
 * GIF colors) and an optional largest size. sizeOptionsPanel is a card panel; the converter adds
 * its progress card to it and shows that while it runs, and updateCurrentOptions brings the
 * options back.
 */
public class OptionsPanel extends JPanel {
	/**
	 * The order here is the order of the combo box; "JPG" and "GIF" are also the card names of
	 * their editors.
	 */
	static final String[] FILE_TYPES = { "JPG", "PNG", "GIF", "BMP", "TIF", "PICT" };
	static final String OPTIONS_CARD = "options";
	static final String NO_EDITOR_CARD = "none";

	JpegImageToolkitEditor jpegEditor;
	GifImageToolkitEditor gifEditor;

	JLabel typeLabel = new JLabel(Strings.getDefaultStrings().get("Format"));
	JComboBox typeBox = new JComboBox(FILE_TYPES);
	CardLayout cardLayout = new CardLayout();
	JPanel sizeOptionsPanel = new JPanel(cardLayout);
	CardLayout editorLayout = new CardLayout();
	JPanel editorPanel = new JPanel(editorLayout);
	JCheckBox limitSizeBox = new JCheckBox(Strings.getDefaultStrings().get("Frames.resize"));
	JLabel widthLabel = new JLabel(Strings.getDefaultStrings().get("ImageToolkitEditor.WidthLabel"));
	JLabel heightLabel = new JLabel(Strings.getDefaultStrings().get("ImageToolkitEditor.HeightLabel"));
	/**
	 * The lower bound of 1 keeps the divisions in resize from dividing by zero.
	 */
	JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(640, 1, 10000, 10));
	JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(480, 1, 10000, 10));

	public OptionsPanel(JpegImageToolkitEditor jpegEditor, GifImageToolkitEditor gifEditor) {
		super(new GridBagLayout());
		this.jpegEditor = jpegEditor;
		this.gifEditor = gifEditor;

		// These card names match the FILE_TYPES entries, so updateCurrentOptions can show the
		// chosen type directly as a card name.
		editorPanel.add(jpegEditor, "JPG");
		editorPanel.add(gifEditor, "GIF");
		editorPanel.add(new JPanel(), NO_EDITOR_CARD);

		JPanel sizePanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 4;
		sizePanel.add(limitSizeBox, c);
		c.gridwidth = 1;
		c.gridy++;
		sizePanel.add(widthLabel, c);
		c.gridx++;
		sizePanel.add(widthSpinner, c);
		c.gridx++;
		sizePanel.add(heightLabel, c);
		c.gridx++;
		sizePanel.add(heightSpinner, c);

		JPanel options = new JPanel(new GridBagLayout());
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		options.add(editorPanel, c);
		c.gridy++;
		options.add(sizePanel, c);
		sizeOptionsPanel.add(options, OPTIONS_CARD);

		c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		add(typeLabel, c);
		c.gridx++;
		add(typeBox, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(sizeOptionsPanel, c);

		// Stored choices are restored before the listeners below are added, so restoring does not
		// call updateCurrentOptions. A stored type that is not in FILE_TYPES leaves the combo
		// box's selection unchanged.
		if (PreferenceManager.roaming != null) {
			typeBox.setSelectedItem(PreferenceManager.roaming.getString("batchconverter.filetype", "JPG"));
			limitSizeBox.setSelected(PreferenceManager.roaming.getBoolean("batchconverter.limitsize", false));
			widthSpinner.setValue(new Integer(PreferenceManager.roaming.getInt("batchconverter.width", 640)));
			heightSpinner.setValue(new Integer(PreferenceManager.roaming.getInt("batchconverter.height", 480)));
		}

		// A single listener serves the combo box and the check box, since both only need the
		// cards, enabled states and preferences brought up to date.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateCurrentOptions();
			}
		};
		typeBox.addActionListener(listener);
		limitSizeBox.addActionListener(listener);
		// Every spinner step fires this, so each step also writes the preferences.
		ChangeListener sizeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateCurrentOptions();
			}
		};
		widthSpinner.addChangeListener(sizeListener);
		heightSpinner.addChangeListener(sizeListener);
	}

	/**
	 * The chosen type as a file suffix in capitals, such as "JPG".
	 */
	public String getFileType() {
		return (String) typeBox.getSelectedItem();
	}

	/**
	 * Shows the options card with the chosen type's settings, and stores the choices.
	 */
	public void updateCurrentOptions() {
		String type = getFileType();
		if (type.equals("JPG") || type.equals("GIF")) {
			editorLayout.show(editorPanel, type);
		} else {
			editorLayout.show(editorPanel, NO_EDITOR_CARD);
		}
		// Brings the options card back after the converter has shown its progress card in the same
		// panel.
		cardLayout.show(sizeOptionsPanel, OPTIONS_CARD);
		// Checking isEnabled keeps the size fields off while setEnabled(false) has disabled the
		// whole panel.
		boolean limit = limitSizeBox.isSelected() && limitSizeBox.isEnabled();
		widthSpinner.setEnabled(limit);
		heightSpinner.setEnabled(limit);
		widthLabel.setEnabled(limit);
		heightLabel.setEnabled(limit);
		if (PreferenceManager.roaming != null) {
			PreferenceManager.roaming.setString("batchconverter.filetype", type);
			PreferenceManager.roaming.setBoolean("batchconverter.limitsize", limitSizeBox.isSelected());
			// Width and height are stored even when the limit is off, so they come back when it is
			// turned on again.
			PreferenceManager.roaming.setInt("batchconverter.width", getMaxWidth());
			PreferenceManager.roaming.setInt("batchconverter.height", getMaxHeight());
		}
		revalidate();
		repaint();
	}

	int getMaxWidth() {
		return ((Number) widthSpinner.getValue()).intValue();
	}

	int getMaxHeight() {
		return ((Number) heightSpinner.getValue()).intValue();
	}

	/**
	 * Returns the image scaled down, keeping its proportions, to fit in the largest size when that
	 * option is on and the image is larger; otherwise returns the image itself. A scaled image
	 * comes from ImageUtilities.checkoutImage.
	 */
	public BufferedImage resize(BufferedImage bi) {
		if (!limitSizeBox.isSelected())
			return bi;
		int w = bi.getWidth();
		int h = bi.getHeight();
		// The smaller ratio wins so both sides fit. For a 2000x500 image and a 640x480 limit, the
		// ratios are 0.32 and 0.96; 0.32 gives 640x160.
		double scale = Math.min((double) getMaxWidth() / w, (double) getMaxHeight() / h);
		// A scale of 1 or more means the image already fits, and images are never enlarged.
		if (scale >= 1)
			return bi;
		// Rounding can reach 0 for a thin image: 10000x1 at scale 0.064 would be 0 pixels high, so
		// each side is kept at least 1.
		int newWidth = Math.max(1, (int) Math.round(w * scale));
		int newHeight = Math.max(1, (int) Math.round(h * scale));
		BufferedImage scaled = ImageUtilities.checkoutImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = scaled.createGraphics();
		// Bicubic interpolation with quality rendering gives a smoother reduction than the default
		// nearest-neighbour drawing.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// A BufferedImage is fully loaded, so no image observer is needed.
		g.drawImage(bi, 0, 0, newWidth, newHeight, null);
		g.dispose();
		return scaled;
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		typeLabel.setEnabled(b);
		typeBox.setEnabled(b);
		jpegEditor.setEnabled(b);
		gifEditor.setEnabled(b);
		limitSizeBox.setEnabled(b);
		// The size fields follow both the panel's state and the check box, matching the rule in
		// updateCurrentOptions.
		boolean limit = b && limitSizeBox.isSelected();
		widthSpinner.setEnabled(limit);
		heightSpinner.setEnabled(limit);
		widthLabel.setEnabled(limit);
		heightLabel.setEnabled(limit);
	}
}
