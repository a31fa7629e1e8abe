/*
 * Shows a label in blue with a hand cursor and draws its own underline after the label paints. A
 * click passes the stored address to OSTricks.openURL while the link is enabled. The address also
 * serves as the tooltip and is kept apart from the shown text, so setURL changes the target
 * without changing the words.
 */
package com.t4l.swing;

import com.t4l.OSTricks;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label that shows a web address as an underlined link. A click opens
 * the address in the browser.
 */
public class JLink extends JLabel {
	private static final long serialVersionUID = 1L;

	protected String url;

	public JLink(String url) {
		this(url, url);
	}

	public JLink(String text, String url) {
		super(text);
		this.url = url;
		setForeground(Color.blue);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(url);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The field is read at click time, so a later setURL takes effect on the next
				// click.
				if (isEnabled()) OSTricks.openURL(JLink.this.url);
			}
		});
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
		setToolTipText(url);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// the underline runs under the text
		String text = getText();
		if (text == null || text.length() == 0) return;
		java.awt.FontMetrics fm = g.getFontMetrics(getFont());
		int w = fm.stringWidth(text);
		int x;
		// The underline's start follows the alignment; a centred label ignores the insets here.
		if (getHorizontalAlignment() == CENTER) {
			x = (getWidth() - w) / 2;
		} else if (getHorizontalAlignment() == RIGHT || getHorizontalAlignment() == TRAILING) {
			x = getWidth() - getInsets().right - w;
		} else {
			x = getInsets().left;
		}
		// For vertically centred text the baseline sits at (height + ascent - descent) / 2, and
		// the line goes one pixel below it.
		int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2 + 1;
		g.setColor(getForeground());
		g.drawLine(x, y, x + w, y);
	}
}
