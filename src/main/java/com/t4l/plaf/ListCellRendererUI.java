package com.t4l.plaf;

import java.awt.Component;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A list cell renderer for lists of labels and files. A JLabel value is
 * shown with its own text, icon and tooltip; a File by its name; any other
 * value by its text.
 */
public class ListCellRendererUI extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	protected boolean namesOnly;
	protected int padding;

	public ListCellRendererUI() {
		this(false, 3);
	}

	/**
	 * @param namesOnly show a File by its name without the folders (otherwise its full path).
	 * @param padding the empty space around each cell's contents, in pixels.
	 */
	public ListCellRendererUI(boolean namesOnly, int padding) {
		this.namesOnly = namesOnly;
		this.padding = padding;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		Object shown = value;
		if (value instanceof JLabel) {
			shown = ((JLabel)value).getText();
		} else if (value instanceof File) {
			shown = namesOnly ? ((File)value).getName() : ((File)value).getPath();
		}
		super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
		if (value instanceof JLabel) {
			JLabel l = (JLabel)value;
			setIcon(l.getIcon());
			setToolTipText(l.getToolTipText());
			if (!l.isEnabled()) setEnabled(false);
		} else {
			setToolTipText(null);
		}
		setBorder(BorderFactory.createEmptyBorder(padding, padding + 2, padding, padding + 2));
		return this;
	}
}
