package com.t4l.swing;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import junit.framework.TestCase;

public class ToolbarButtonTest extends TestCase {

	/** The arrow and the scale are put on the bare icon each time, not on the last result. */
	public void testIconUpdatesDoNotStack() {
		ImageIcon icon = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
		ToolbarButton b = new ToolbarButton(icon, "Shape", "tip");
		b.setPopupMenu(new JPopupMenu());
		int width = b.getIcon().getIconWidth();

		new JToolBar().add(b);
		assertEquals(width, b.getIcon().getIconWidth());

		b.setLargeIcon(false);
		int smallWidth = b.getIcon().getIconWidth();
		b.setLargeIcon(false);
		assertEquals(smallWidth, b.getIcon().getIconWidth());
		b.setLargeIcon(true);
		assertEquals(width, b.getIcon().getIconWidth());
	}
}
