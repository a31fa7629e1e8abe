package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The playback bar of animation members that show their controls: a strip along the bottom of
 * the member with a play or pause button on the left and a stop button next to it. During
 * playback a click anywhere on such a member plays or pauses it; while editing, only the buttons
 * respond.
 */
public class VisualAnimationControls extends VisualComponentControls {
	/** Transient value of a member while it plays. */
	public static final String PLAYING_KEY = "animation controls playing";

	/** The height of the bar, in pixels. */
	static final int BAR_HEIGHT = 16;

	static final Color barColor = new Color(0, 0, 0, 140);

	VisualCanvasPanel vcp;
	DocumentEditor docEditor;

	public VisualAnimationControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	static boolean isPlaying(VisualAnimationMember m) {
		return Boolean.TRUE.equals(m.getTransientValue(PLAYING_KEY));
	}

	/** Starts or pauses the member. */
	static void togglePlaying(VisualAnimationMember m) {
		if (isPlaying(m)) {
			m.pause();
			m.setTransientValue(PLAYING_KEY, Boolean.FALSE, true);
		} else {
			m.start();
			m.setTransientValue(PLAYING_KEY, Boolean.TRUE, true);
		}
	}

	static void stop(VisualAnimationMember m) {
		m.stop();
		m.setTransientValue(PLAYING_KEY, Boolean.FALSE, true);
	}

	/** The animation member (or the one holding c) that shows controls, or null. */
	static VisualAnimationMember getAnimation(Object c) {
		while (c instanceof VisualMember && !(c instanceof VisualAnimationMember)) c = ((VisualMember) c).getParent();
		if (c instanceof VisualAnimationMember && ((VisualAnimationMember) c).isShowingControls()) return (VisualAnimationMember) c;
		return null;
	}

	/** The bar of the member in panel pixels. */
	Rectangle2D getBar(VisualAnimationMember m, AffineTransform screenTransform, AffineTransform abstractTransform) {
		Rectangle2D r = ControlUtils.toPixels(m.getBounds(), screenTransform, abstractTransform).getBounds2D();
		double h = Math.min(BAR_HEIGHT, r.getHeight());
		return new Rectangle2D.Double(r.getX(), r.getMaxY() - h, r.getWidth(), h);
	}

	/** 0 for the play button, 1 for stop, or -1, for a point in panel pixels. */
	int getButton(VisualAnimationMember m, Point2D pixel, AffineTransform screenTransform, AffineTransform abstractTransform) {
		Rectangle2D bar = getBar(m, screenTransform, abstractTransform);
		if (!bar.contains(pixel)) return -1;
		double x = pixel.getX() - bar.getX();
		if (x < bar.getHeight()) return 0;
		if (x < 2 * bar.getHeight()) return 1;
		return -1;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent) || e.getID() != MouseEvent.MOUSE_PRESSED || p == null) return false;
		VisualAnimationMember m = getAnimation(obj);
		if (m == null) return false;
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			togglePlaying(m);
		} else {
			int b = getButton(m, ControlUtils.toPixels(p, screenTransform, abstractTransform), screenTransform, abstractTransform);
			if (b == -1) return false;
			if (b == 0) togglePlaying(m);
			else stop(m);
		}
		vcp.getRepaintable().repaint(m);
		return true;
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
	 * Right after a member that shows its controls, draws its bar: a play triangle, or two pause
	 * bars while it plays, and a stop square.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(c instanceof VisualAnimationMember)) return false;
		VisualAnimationMember m = getAnimation(c);
		if (m == null) return false;
		Rectangle2D bar = getBar(m, screenTransform, abstractTransform);
		AffineTransform old = g.getTransform();
		g.setTransform(screenTransform);
		g.setColor(barColor);
		g.fill(bar);
		g.setColor(Color.white);
		double s = bar.getHeight();
		double x = bar.getX(), y = bar.getY();
		if (isPlaying(m)) {
			g.fill(new Rectangle2D.Double(x + s * 0.25, y + s * 0.25, s * 0.18, s * 0.5));
			g.fill(new Rectangle2D.Double(x + s * 0.57, y + s * 0.25, s * 0.18, s * 0.5));
		} else {
			GeneralPath play = new GeneralPath();
			play.moveTo((float) (x + s * 0.3), (float) (y + s * 0.2));
			play.lineTo((float) (x + s * 0.8), (float) (y + s * 0.5));
			play.lineTo((float) (x + s * 0.3), (float) (y + s * 0.8));
			play.closePath();
			g.fill(play);
		}
		g.fill(new Rectangle2D.Double(x + s * 1.25, y + s * 0.25, s * 0.5, s * 0.5));
		g.setTransform(old);
		return true;
	}
}
