package com.t4l.swing;

import com.t4l.awt.FontUtilities;
import com.t4l.awt.StyledTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;

/**
 * A component that shows a StyledTextBox: text whose runs can carry their
 * own font attributes, wrapped to the component's width.
 */
public class StyledTextBoxComponent extends JComponent {
	private static final long serialVersionUID = 1L;

	protected StyledTextBox box = new StyledTextBox();

	public StyledTextBoxComponent(String text) {
		setOpaque(true);
		setBackground(Color.white);
		setText(text);
	}

	public StyledTextBox getTextBox() {
		return box;
	}

	public void setText(String s) {
		box.setText(s == null ? "" : s);
		Font f = getFont();
		if (f != null) applyFont(f);
		revalidate();
		repaint();
	}

	public int getTextLength() {
		return box.getTextLength();
	}

	/** Gives the characters from start to end the given attributes. */
	public void setAttributes(int start, int end, AttributeSet attributes) {
		box.setAttributes(start, end, attributes);
		revalidate();
		repaint();
	}

	/** The font is applied to the whole text. */
	public void setFont(Font f) {
		super.setFont(f);
		if (f != null && box != null) applyFont(f);
		revalidate();
		repaint();
	}

	private void applyFont(Font f) {
		int length = box.getTextLength();
		if (length > 0) box.setAttributes(0, length, FontUtilities.getAttributeSet(f));
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Insets i = getInsets();
		int w = getWidth() > 0 ? getWidth() : 400;
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		box.bounds = new Rectangle2D.Float(0, 0, w - i.left - i.right, Short.MAX_VALUE);
		int h = (int)Math.ceil(box.getHeight(g));
		g.dispose();
		return new Dimension(w, h + i.top + i.bottom);
	}

	protected void paintComponent(Graphics g) {
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		Insets i = getInsets();
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		box.bounds = new Rectangle2D.Float(i.left, i.top, getWidth() - i.left - i.right,
				getHeight() - i.top - i.bottom);
		box.draw(g2, false, false);
		g2.dispose();
	}
}
