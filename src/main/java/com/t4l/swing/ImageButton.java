package com.t4l.swing;

import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button that shows a picture, such as a thumbnail in a picture browser.
 * The address of the full picture is kept in the client property
 * SRC_PROPERTY ("src"), where the button's action listeners read it.
 */
public class ImageButton extends JButton {
	private static final long serialVersionUID = 1L;

	public static final String SRC_PROPERTY = "src";

	public ImageButton(Image image, String src) {
		super(image == null ? null : new ImageIcon(image));
		putClientProperty(SRC_PROPERTY, src);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setContentAreaFilled(false);
		setFocusPainted(true);
	}

	/** The address of the picture this button stands for. */
	public String getSource() {
		return (String)getClientProperty(SRC_PROPERTY);
	}
}
