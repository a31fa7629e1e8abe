/*
 * Supplies a Paintable as the contents of a ScrollablePreview, and its width and height become the
 * contents size. It is painted over a white fill clipped to its bounds. When it is null, the
 * preview's empty contents are painted instead.
 */
package com.t4l.swing;

import com.t4l.awt.Paintable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A ScrollablePreview of a Paintable, drawn on white.
 */
public class ScrollablePaintable extends ScrollablePreview {
	private static final long serialVersionUID = 1L;

	protected Paintable paintable;

	public ScrollablePaintable() {
		this(null);
	}

	public ScrollablePaintable(Paintable p) {
		paintable = p;
	}

	public Paintable getPaintable() {
		return paintable;
	}

	/** Shows another paintable, keeping the magnification (or applying the forced zoom again). */
	public void setPaintable(Paintable p) {
		paintable = p;
		// reset() applies any forced zoom again and clamps the centre to the size of the new
		// contents.
		reset();
	}

	public int getContentsWidth() {
		return paintable == null ? 0 : paintable.getWidth();
	}

	public int getContentsHeight() {
		return paintable == null ? 0 : paintable.getHeight();
	}

	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds) {
		Paintable p = paintable;
		if (p == null) {
			// g arrives in abstract units, so going back to screenTransform lets the empty fill
			// cover the whole panel in pixels.
			g.setTransform(screenTransform);
			paintEmptyContents(g, getContentPanel().getWidth(), getContentPanel().getHeight());
			return;
		}
		g.setColor(Color.white);
		g.fillRect(0, 0, p.getWidth(), p.getHeight());
		// The clip keeps anything the paintable draws past its own bounds off the grey background.
		g.clipRect(0, 0, p.getWidth(), p.getHeight());
		p.paint(g, true);
	}
}
