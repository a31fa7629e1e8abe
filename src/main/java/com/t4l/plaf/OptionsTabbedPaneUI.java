/*
 * Paints a tabbed pane's tabs as rounded-top shapes filled with a vertical gradient, lighter for
 * the selected tab and brighter for disabled ones, over a one-pixel outline frame around the
 * content. getTabShape gives one open outline that paintTabBackground closes and fills and
 * paintTabBorder strokes as is, so no line is drawn along a tab's bottom. paintContentBorder then
 * recolours the frame's top edge under the selected tab so the tab joins the content.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * The look of the side panes' tabs (such as Options and Library): tabs with
 * rounded top corners, the selected one lighter, over a thin frame.
 */
public class OptionsTabbedPaneUI extends BasicTabbedPaneUI {
	protected JTabbedPane pane;

	protected Color selectedTop = new Color(255, 255, 255);
	protected Color selectedBottom = new Color(236, 240, 246);
	protected Color top = new Color(226, 229, 234);
	protected Color bottom = new Color(200, 205, 214);
	protected Color outline = new Color(140, 145, 155);

	public OptionsTabbedPaneUI(JTabbedPane pane) {
		this.pane = pane;
	}

	protected void installDefaults() {
		super.installDefaults();
		tabInsets = new Insets(3, 10, 3, 10);
		selectedTabPadInsets = new Insets(0, 0, 0, 0);
		contentBorderInsets = new Insets(1, 1, 1, 1);
		tabAreaInsets = new Insets(3, 4, 0, 4);
	}

	/**
	 * The path runs from the bottom left, up, round two corners of radius 6 with quadratic curves
	 * and down the right side, leaving the bottom open.
	 */
	private GeneralPath getTabShape(int x, int y, int w, int h) {
		int r = 6;
		GeneralPath p = new GeneralPath();
		p.moveTo(x, y + h);
		p.lineTo(x, y + r);
		p.quadTo(x, y, x + r, y);
		p.lineTo(x + w - r, y);
		p.quadTo(x + w, y, x + w, y + r);
		p.lineTo(x + w, y + h);
		return p;
	}

	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected) {
		// Works on a copy so the antialiasing hint and gradient paint do not carry over into later
		// painting.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color c1 = isSelected ? selectedTop : top;
		Color c2 = isSelected ? selectedBottom : bottom;
		if (!tabPane.isEnabledAt(tabIndex)) {
			c1 = c1.brighter();
			c2 = c2.brighter();
		}
		g2.setPaint(new GradientPaint(0, y, c1, 0, y + h, c2));
		// w - 1 keeps the right edge on the tab's last pixel column rather than one past it.
		GeneralPath p = getTabShape(x, y, w - 1, h);
		p.closePath();
		g2.fill(p);
		g2.dispose();
	}

	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected) {
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(outline);
		g2.draw(getTabShape(x, y, w - 1, h));
		g2.dispose();
	}

	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex,
			Rectangle iconRect, Rectangle textRect, boolean isSelected) {
		if (tabPane.hasFocus() && isSelected) {
			g.setColor(new Color(100, 140, 200));
			g.drawRect(textRect.x - 2, textRect.y - 1, textRect.width + 3, textRect.height + 1);
		}
	}

	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
		int width = tabPane.getWidth();
		int height = tabPane.getHeight();
		Insets insets = tabPane.getInsets();
		int x = insets.left;
		// The frame starts below the tab area; with no insets and a 24-pixel tab area on a
		// 200-pixel pane, y is 24 and h is 176, and the rectangle drawn from y - 1 covers rows 23
		// to 199.
		int y = insets.top + calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		int w = width - insets.right - insets.left;
		int h = height - insets.top - insets.bottom - (y - insets.top);
		g.setColor(outline);
		g.drawRect(x, y - 1, w - 1, h);
		// the selected tab opens into the content
		if (selectedIndex >= 0) {
			Rectangle r = getTabBounds(tabPane, selectedIndex);
			g.setColor(selectedBottom);
			// Stops one pixel inside each side of the tab's bounds so the tab's own outline stays
			// intact.
			g.drawLine(r.x + 1, y - 1, r.x + r.width - 2, y - 1);
		}
	}
}
