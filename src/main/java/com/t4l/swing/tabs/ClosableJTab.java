package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

/**
 * A tab with a small close button at its right end. Clicking the button
 * calls close(), which by default takes the tab out of its panel.
 */
public class ClosableJTab extends JTab {
	private static final long serialVersionUID = 1L;

	protected static final int CLOSE_SIZE = 8;

	public ClosableJTab(TabbedComponentPanel panel, String name) {
		super(panel, name);
	}

	/** Closes this tab. */
	public void close() {
		panel.removeTab(this);
	}

	protected Rectangle getCloseButtonBounds() {
		return new Rectangle(getWidth() - CLOSE_SIZE - 6, (getHeight() - CLOSE_SIZE) / 2, CLOSE_SIZE, CLOSE_SIZE);
	}

	protected boolean tabPressed(MouseEvent e) {
		Rectangle r = getCloseButtonBounds();
		r.grow(2, 2);
		if (r.contains(e.getPoint())) {
			close();
			return true;
		}
		return false;
	}

	protected int getExtraWidth() {
		return CLOSE_SIZE + 8;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle r = getCloseButtonBounds();
		g2.setStroke(new BasicStroke(1.5f));
		g2.setColor(isSelected() ? Color.darkGray : Color.gray);
		g2.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
		g2.drawLine(r.x, r.y + r.height, r.x + r.width, r.y);
		g2.dispose();
	}
}
