package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The scroll bars of scroll panes, while editing and during playback. Dragging a bar's thumb
 * scrolls the pane's member; a press elsewhere on the bar scrolls by one viewport towards the
 * press. The thumb's length shows how much of the member the viewport shows.
 */
public class VisualScrollPaneControls extends VisualComponentControls {
	static final Color thumbColor = new Color(0, 0, 0, 90);

	VisualCanvasPanel vcp;
	DocumentEditor docEditor;

	VisualScrollPane dragPane;
	boolean dragVertical;
	double pressPosition;
	Point2D pressPoint;

	public VisualScrollPaneControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	/** The scroll pane that obj is or lies in, or null. */
	static VisualScrollPane getPane(Object obj) {
		while (obj instanceof VisualMember && !(obj instanceof VisualScrollPane)) obj = ((VisualMember) obj).getParent();
		return obj instanceof VisualScrollPane ? (VisualScrollPane) obj : null;
	}

	static Point2D toPane(VisualScrollPane s, Point2D p) {
		try {
			return s.getTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return p;
		}
	}

	/** The bar along the right (vertical) or bottom side, in the pane's units, or null if hidden. */
	static Rectangle2D getTrack(VisualScrollPane s, boolean vertical) {
		Rectangle2D r = s.getBounds(false, false);
		int w = VisualScrollPane.SCROLL_BAR_WIDTH;
		if (vertical) {
			if (!s.isVerticalScrollBarVisible()) return null;
			return new Rectangle2D.Double(r.getMaxX() - w, r.getY(), w, r.getHeight());
		}
		if (!s.isHorizontalScrollBarVisible()) return null;
		return new Rectangle2D.Double(r.getX(), r.getMaxY() - w, r.getWidth(), w);
	}

	/** How far the member can scroll in the direction: its size beyond the viewport. */
	static double getMaximum(VisualScrollPane s, boolean vertical) {
		VisualMember m = s.getMember();
		if (m == null) return 0;
		Rectangle2D b = m.getBounds(false, false);
		Rectangle2D v = s.getViewport();
		return Math.max(0, vertical ? b.getHeight() - v.getHeight() : b.getWidth() - v.getWidth());
	}

	/** The thumb within the track. */
	static Rectangle2D getThumb(VisualScrollPane s, boolean vertical, Rectangle2D track) {
		Rectangle2D v = s.getViewport();
		double max = getMaximum(s, vertical);
		double length = vertical ? track.getHeight() : track.getWidth();
		double view = vertical ? v.getHeight() : v.getWidth();
		double thumb = Math.max(VisualScrollPane.SCROLL_BAR_WIDTH, length * view / (view + max));
		double pos = vertical ? s.getPosition().getY() : s.getPosition().getX();
		double offset = max <= 0 ? 0 : (length - thumb) * pos / max;
		if (vertical) return new Rectangle2D.Double(track.getX(), track.getY() + offset, track.getWidth(), thumb);
		return new Rectangle2D.Double(track.getX() + offset, track.getY(), thumb, track.getHeight());
	}

	/**
	 * Scrolls the pane so that its member is moved by the given position, kept between 0 and the
	 * maximum.
	 */
	static void scrollTo(VisualScrollPane s, boolean vertical, double pos) {
		pos = Math.max(0, Math.min(getMaximum(s, vertical), pos));
		Point2D old = s.getPosition();
		Point2D p = vertical ? new Point2D.Double(old.getX(), pos) : new Point2D.Double(pos, old.getY());
		if (p.equals(old)) return;
		s.setPosition(p);
		VisualMember m = s.getMember();
		if (m instanceof VisualTextBox) {
			// A text member is laid out at the viewport less the position.
			s.setBounds(s.getBounds(false, false));
		} else if (m != null) {
			boolean wasLocked = m.isLocked();
			m.setLocked(false);
			m.translate(old.getX() - p.getX(), old.getY() - p.getY());
			m.setLocked(wasLocked);
		}
	}

	public boolean contains(VisualComponent c, Point2D p) {
		VisualScrollPane s = getPane(c);
		if (s == null || p == null) return false;
		Point2D q = toPane(s, p);
		Rectangle2D v = getTrack(s, true), h = getTrack(s, false);
		return (v != null && v.contains(q)) || (h != null && h.contains(q));
	}

	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || p == null) return false;
		MouseEvent me = (MouseEvent) e;
		if (me.getID() == MouseEvent.MOUSE_PRESSED) {
			VisualScrollPane s = getPane(obj);
			if (s == null) return false;
			Point2D q = toPane(s, p);
			for (int i = 0; i < 2; i++) {
				boolean vertical = i == 0;
				Rectangle2D track = getTrack(s, vertical);
				if (track == null || !track.contains(q)) continue;
				Rectangle2D thumb = getThumb(s, vertical, track);
				double pos = vertical ? s.getPosition().getY() : s.getPosition().getX();
				if (thumb.contains(q)) {
					dragPane = s;
					dragVertical = vertical;
					pressPosition = pos;
					pressPoint = q;
				} else {
					Rectangle2D v = s.getViewport();
					double page = vertical ? v.getHeight() : v.getWidth();
					boolean before = vertical ? q.getY() < thumb.getY() : q.getX() < thumb.getX();
					scrollTo(s, vertical, before ? pos - page : pos + page);
					vcp.getRepaintable().repaint(s);
				}
				return true;
			}
			return false;
		} else if (me.getID() == MouseEvent.MOUSE_DRAGGED && dragPane != null) {
			Point2D q = toPane(dragPane, p);
			Rectangle2D track = getTrack(dragPane, dragVertical);
			if (track == null) return true;
			Rectangle2D thumb = getThumb(dragPane, dragVertical, track);
			double free = dragVertical ? track.getHeight() - thumb.getHeight() : track.getWidth() - thumb.getWidth();
			if (free > 0) {
				double moved = dragVertical ? q.getY() - pressPoint.getY() : q.getX() - pressPoint.getX();
				scrollTo(dragPane, dragVertical, pressPosition + moved * getMaximum(dragPane, dragVertical) / free);
				vcp.getRepaintable().repaint(dragPane);
			}
			return true;
		} else if (me.getID() == MouseEvent.MOUSE_RELEASED && dragPane != null) {
			dragPane = null;
			return true;
		}
		return false;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		return null;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public Rectangle getBounds(VisualComponent c) {
		return null;
	}

	/**
	 * Right after a scroll pane, draws the thumbs on the bars it shows; the pane draws the bars.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(c instanceof VisualScrollPane)) return false;
		VisualScrollPane s = (VisualScrollPane) c;
		boolean painted = false;
		for (int i = 0; i < 2; i++) {
			Rectangle2D track = getTrack(s, i == 0);
			if (track == null) continue;
			Rectangle2D thumb = getThumb(s, i == 0, track);
			AffineTransform old = g.getTransform();
			g.setTransform(screenTransform);
			g.setColor(thumbColor);
			g.fill(ControlUtils.toPixels(s.getTransform().createTransformedShape(thumb), screenTransform, abstractTransform));
			g.setTransform(old);
			painted = true;
		}
		return painted;
	}
}
