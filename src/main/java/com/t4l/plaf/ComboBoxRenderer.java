package com.t4l.plaf;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A combo box renderer for items that are JLabels: each is shown with its
 * own text and icon. Other items are shown by their text.
 */
public class ComboBoxRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if (value instanceof JLabel) {
			JLabel l = (JLabel)value;
			super.getListCellRendererComponent(list, l.getText(), index, isSelected, cellHasFocus);
			setIcon(l.getIcon());
			setToolTipText(l.getToolTipText());
		} else {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setToolTipText(null);
		}
		setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		return this;
	}
}
