package com.t4l.visual.animation;

import com.t4l.io.MiscIO;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * An animation whose file cannot be played here: a movie with no player on this system, or a
 * file that is missing. It keeps its place, its settings and its file, so the page is saved and
 * published with the movie, and on the page it shows a placeholder with the file's type.
 */
public class VisualBrokenAnimationMember extends VisualAnimationMember {

	/** The size a new member gets, since the movie's own size cannot be read. */
	static final int DEFAULT_WIDTH = 320, DEFAULT_HEIGHT = 240;

	public VisualBrokenAnimationMember() {
		super();
	}

	public VisualBrokenAnimationMember(File file) {
		super();
		setFile(file);
		setRect(new Rectangle2D.Float(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT));
	}

	public VisualBrokenAnimationMember(VisualBrokenAnimationMember other) {
		super();
		assign(other);
	}

	/** Nothing can play, so the placeholder stays. */
	public void start() {
	}

	public void stop() {
	}

	public void pause() {
	}

	/**
	 * A dark box with a crossed frame and the file type in capitals.
	 */
	public void paintMember(Graphics2D g, boolean destOverSource) {
		Rectangle2D r = getRect();
		g.setColor(Color.darkGray);
		g.fill(r);
		if (r.getWidth() > 10 && r.getHeight() > 10) {
			Shape oldClip = g.getClip();
			g.clip(r);
			g.setStroke(new BasicStroke(2));
			g.setColor(Color.gray);
			g.drawRect((int) r.getX() + 2, (int) r.getY() + 2, (int) r.getWidth() - 4, (int) r.getHeight() - 4);
			g.drawLine((int) r.getX(), (int) r.getY(), (int) r.getMaxX(), (int) r.getMaxY());
			g.drawLine((int) r.getX(), (int) r.getMaxY(), (int) r.getMaxX(), (int) r.getY());
			File f = getFile();
			if (f != null) {
				String type = MiscIO.getSuffix(f.getName(), false).toUpperCase();
				g.setFont(new Font("SansSerif", Font.BOLD, 14));
				FontMetrics fm = g.getFontMetrics();
				int w = fm.stringWidth(type);
				int x = (int) (r.getCenterX() - w / 2.0);
				int y = (int) (r.getCenterY() + fm.getAscent() / 2.0);
				g.setColor(Color.darkGray);
				g.fillRect(x - 4, y - fm.getAscent() - 2, w + 8, fm.getAscent() + fm.getDescent() + 4);
				g.setColor(Color.white);
				g.drawString(type, x, y);
			}
			g.setClip(oldClip);
		}
	}

	public DocumentNode cloneNode() {
		return new VisualBrokenAnimationMember(this);
	}
}
