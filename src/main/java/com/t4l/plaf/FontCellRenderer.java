package com.t4l.plaf;

import com.t4l.awt.FontUtilities;

import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Shows each font name of a font combo box in that font. The box itself
 * (index -1) keeps the combo box's font, so the chosen name stays readable.
 */
public class FontCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	protected JComboBox comboBox;
	private Hashtable fonts = new Hashtable();

	public FontCellRenderer(JComboBox comboBox) {
		this.comboBox = comboBox;
	}

	/** The font a name is shown in, at the combo box's size. */
	protected Font getFont(String fontName) {
		Font f = (Font)fonts.get(fontName);
		if (f == null) {
			float size = comboBox.getFont() == null ? 12 : comboBox.getFont().getSize2D();
			f = new Font(FontUtilities.strip(fontName), Font.PLAIN, 12).deriveFont(size);
			fonts.put(fontName, f);
		}
		return f;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value != null && index >= 0) {
			Font f = getFont(value.toString());
			// a font that cannot show its own name is shown in the list's font
			if (f.canDisplayUpTo(value.toString()) == -1) setFont(f);
		}
		return this;
	}
}
