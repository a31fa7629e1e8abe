/*
 * Builds a page of three combo boxes for the font family, size and alignment that new text boxes
 * start with. It stores them in roaming preferences under the inherited FONT_DEFAULT,
 * FONTSIZE_DEFAULT and ALIGNMENT_DEFAULT keys. load puts the stored values into the boxes, isDirty
 * compares the boxes with what is stored, and save writes them back. Sizes are floats, shown as
 * whole numbers when they have no fraction. Alignments map by index: ALIGNMENT_KEYS gives the
 * labels shown and ALIGNMENTS the values stored.
 */
package com.t4l.prefs.general;

import com.t4l.awt.FontUtilities;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyleConstants;

/**
 * The font, size and alignment that new text boxes start with. ApplicationFrame.formatDefaultTextbox
 * reads the font and size, and VisualTextBox reads the alignment.
 */
public class TextBoxPreference extends Preference
{
	/**
	 * Static, so a locale set through one instance applies to every instance.
	 */
	static Strings strings = Strings.getDefaultStrings();

	/** The sizes offered, in points; 24 is the size used when nothing is stored. */
	static final float[] SIZES = {9, 10, 12, 14, 18, 24, 36, 48, 72};

	/** The alignments offered, in the order of ALIGNMENT_KEYS. */
	static final int[] ALIGNMENTS = {StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_CENTER, StyleConstants.ALIGN_RIGHT};
	static final String[] ALIGNMENT_KEYS = {"prefsTextBoxAlignLeft", "prefsTextBoxAlignCenter", "prefsTextBoxAlignRight"};

	JPanel panel = new JPanel(new GridBagLayout());
	JLabel fontLabel = new JLabel(strings.get("prefsTextBoxFont"));
	JLabel sizeLabel = new JLabel(strings.get("prefsTextBoxSize"));
	JLabel alignmentLabel = new JLabel(strings.get("prefsTextBoxAlignment"));
	JComboBox fontChoice = new JComboBox(FontUtilities.getAllFonts());
	JComboBox sizeChoice = new JComboBox();
	JComboBox alignmentChoice = new JComboBox();

	public TextBoxPreference()
	{
		super(strings.get("Preference.TextBox"), PreferenceGroup.TEXT_GROUP);

		for (int i = 0; i < SIZES.length; i++)
		{
			// Sizes are listed as whole numbers, so 9 shows as "9", matching how load formats a
			// whole stored size.
			sizeChoice.addItem(Integer.toString((int) SIZES[i]));
		}
		// A size that is not in the list can still be typed.
		sizeChoice.setEditable(true);
		fillAlignments();

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		panel.add(fontLabel, c);
		c.gridx++;
		panel.add(fontChoice, c);
		c.gridx = 0;
		c.gridy++;
		panel.add(sizeLabel, c);
		c.gridx++;
		panel.add(sizeChoice, c);
		c.gridx = 0;
		c.gridy++;
		panel.add(alignmentLabel, c);
		c.gridx++;
		panel.add(alignmentChoice, c);
		c.gridx++;
		c.gridy++;
		c.weightx = 1.0;
		c.weighty = 1.0;
		panel.add(new JPanel(), c);
		updateTooltips();
	}

	private void fillAlignments()
	{
		// Removing the items drops the selection, so the index is kept first and restored after
		// relabelling; -1, meaning nothing is chosen, is left alone.
		int i = alignmentChoice.getSelectedIndex();
		alignmentChoice.removeAllItems();
		for (int j = 0; j < ALIGNMENT_KEYS.length; j++)
		{
			alignmentChoice.addItem(strings.get(ALIGNMENT_KEYS[j]));
		}
		if (i >= 0)
		{
			alignmentChoice.setSelectedIndex(i);
		}
	}

	private void updateTooltips()
	{
		fontChoice.setToolTipText(strings.get("prefsTextBoxFontTip"));
		sizeChoice.setToolTipText(strings.get("prefsTextBoxSizeTip"));
		alignmentChoice.setToolTipText(strings.get("prefsTextBoxAlignmentTip"));
	}

	String getStoredFont()
	{
		// When nothing is stored, falls back to the family of FontUtilities' default font.
		return PreferenceManager.roaming.getString(FONT_DEFAULT, FontUtilities.defaultFont().getFamily());
	}

	float getStoredSize()
	{
		return PreferenceManager.roaming.getFloat(FONTSIZE_DEFAULT, 24);
	}

	int getStoredAlignment()
	{
		return PreferenceManager.roaming.getInt(ALIGNMENT_DEFAULT, StyleConstants.ALIGN_LEFT);
	}

	/**
	 * Returns the size shown, or the stored size when the text is not a number.
	 */
	float getSelectedSize()
	{
		try
		{
			// The editable box can hold typed text or a list item; String.valueOf covers both and
			// turns null into "null", which fails to parse. Example: " 11.5 " gives 11.5, while
			// "big" gives the stored size.
			return Float.parseFloat(String.valueOf(sizeChoice.getSelectedItem()).trim());
		}
		catch (NumberFormatException e)
		{
			return getStoredSize();
		}
	}

	int getSelectedAlignment()
	{
		int i = alignmentChoice.getSelectedIndex();
		// -1 means nothing is chosen, so the stored alignment is used instead of indexing
		// ALIGNMENTS.
		if (i < 0)
		{
			return getStoredAlignment();
		}
		return ALIGNMENTS[i];
	}

	public void load() throws Exception
	{
		fontChoice.setSelectedItem(getStoredFont());
		float size = getStoredSize();
		// Example: a stored 24 shows as "24", matching a list item, while 10.5 shows as "10.5".
		sizeChoice.setSelectedItem((size == (int) size) ? Integer.toString((int) size) : Float.toString(size));
		int a = getStoredAlignment();
		// Starts at Left, so a stored value that isn't in ALIGNMENTS shows as Left.
		alignmentChoice.setSelectedIndex(0);
		for (int i = 0; i < ALIGNMENTS.length; i++)
		{
			if (ALIGNMENTS[i] == a)
			{
				alignmentChoice.setSelectedIndex(i);
			}
		}
	}

	public boolean isDirty()
	{
		Object font = fontChoice.getSelectedItem();
		// A null font selection is not compared, so it never makes the page dirty; save skips it
		// too.
		if (font != null && !font.equals(getStoredFont()))
		{
			return true;
		}
		// Floats are compared exactly; a typed "12.0" equals a stored 12, so it isn't dirty.
		return getSelectedSize() != getStoredSize() || getSelectedAlignment() != getStoredAlignment();
	}

	public boolean save() throws Exception
	{
		Object font = fontChoice.getSelectedItem();
		if (font != null)
		{
			PreferenceManager.roaming.setString(FONT_DEFAULT, font.toString());
		}
		float size = getSelectedSize();
		// A size of zero or less is not stored, but the font and alignment are still saved and
		// save still returns true.
		if (size > 0)
		{
			PreferenceManager.roaming.setFloat(FONTSIZE_DEFAULT, size);
		}
		// The alignment is always written, falling back to the stored value when nothing is
		// chosen.
		PreferenceManager.roaming.setInt(ALIGNMENT_DEFAULT, getSelectedAlignment());
		return true;
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void updatePreferenceLocale(Locale l)
	{
		strings.setLocale(l);
		this.name = strings.get("Preference.TextBox");
		fontLabel.setText(strings.get("prefsTextBoxFont"));
		sizeLabel.setText(strings.get("prefsTextBoxSize"));
		alignmentLabel.setText(strings.get("prefsTextBoxAlignment"));
		// Rebuilds the alignment names in the new language, keeping the chosen index.
		fillAlignments();
		updateTooltips();
	}
}
