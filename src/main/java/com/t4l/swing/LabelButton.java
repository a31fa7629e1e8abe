package com.t4l.swing;

import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button that looks like a plain label: its text alone, with no
 * border or background.
 */
public class LabelButton extends JButton {
	private static final long serialVersionUID = 1L;

	public LabelButton(String text) {
		super(text);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
