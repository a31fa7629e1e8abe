package com.t4l.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * A ColorWell that can also show a Paint that is not a plain colour, such
 * as a gradient or a texture. Picking a colour from the palette or the
 * chooser replaces such a paint with that colour.
 */
public class PaintWell extends ColorWell {
	private static final long serialVersionUID = 1L;

	/** A paint that is not a Color, or null while the well shows its colour. */
	protected Paint paint;
	protected boolean supportsPaints = false;

	public PaintWell(Color c, boolean clickable) {
		super(c, clickable);
		final Icon colorIcon = button.getIcon();
		button.setIcon(new Icon() {
			public int getIconWidth() {
				return colorIcon.getIconWidth();
			}

			public int getIconHeight() {
				return colorIcon.getIconHeight();
			}

			public void paintIcon(Component c, Graphics g, int x, int y) {
				if (paint == null) {
					colorIcon.paintIcon(c, g, x, y);
					return;
				}
				Insets i = getMargin();
				Rectangle r = new Rectangle(x + i.left, y + i.top, getIconWidth() - 1 - i.left - i.right,
						getIconHeight() - 1 - i.top - i.bottom);
				Graphics2D g2 = (Graphics2D)g.create();
				g2.translate(r.x, r.y);
				g2.setPaint(paint);
				g2.fillRect(0, 0, r.width, r.height);
				g2.setColor(Color.darkGray);
				g2.drawRect(0, 0, r.width, r.height);
				g2.dispose();
			}
		});
	}

	/** Whether paints other than plain colours are shown. Without this they show as gray. */
	public void setSupportsPaints(boolean b) {
		supportsPaints = b;
	}

	public boolean isSupportingPaints() {
		return supportsPaints;
	}

	/** The paint shown: the non-colour paint if there is one, else the colour. */
	public Paint getPaint() {
		if (paint != null) return paint;
		return getColor();
	}

	/**
	 * Shows p. A Color goes to setColor; another paint is kept as it is when paints are
	 * supported, and is shown as gray otherwise. Listeners hear a change of paint.
	 */
	public void setPaint(Paint p) {
		if (p == null) return;
		if (p instanceof Color) {
			paint = null;
			setColor((Color)p);
			button.repaint();
			return;
		}
		if (!supportsPaints) {
			paint = null;
			setColor(Color.gray);
			return;
		}
		if (p.equals(paint)) return;
		paint = p;
		button.repaint();
		fireActionEvent();
	}

	/** A colour picked or set replaces a non-colour paint. */
	public void setColor(Color c) {
		if (c != null && paint != null) {
			paint = null;
			if (c.equals(getColor())) {
				button.repaint();
				fireActionEvent();
				return;
			}
		}
		super.setColor(c);
	}
}
