/*
 * Wraps another Animation and draws it at a new width and height by painting the original through
 * a scale transform. Only the size and paint differ from the original; every other call, renaming
 * and setFps included, goes to the wrapped animation, so changes made through the wrapper affect
 * it. The scale factors are computed from the original's size on each call, so they follow that
 * size if it changes.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.File;

/**
 * Shows another animation stretched to a new width and height. Everything but the size and the
 * painting is handed on to the original.
 */
public class ScaledAnimation implements Animation {
	Animation original;
	boolean highQuality;
	int width;
	int height;

	/**
	 * @param highQuality whether frames are scaled with bilinear interpolation and antialiasing.
	 */
	public ScaledAnimation(Animation original, boolean highQuality, int width, int height) {
		this.original = original;
		this.highQuality = highQuality;
		this.width = width;
		this.height = height;
	}

	public Animation getOriginal() {
		return original;
	}

	public float getScaleX() {
		return ((float) width) / original.getWidth();
	}

	public float getScaleY() {
		return ((float) height) / original.getHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Paints the original's frame through the scale, and returns its changed areas in the scaled
	 * size, rounded outwards.
	 */
	public Rectangle[] paint(Graphics2D g, int frame) {
		// Painting goes to a copy of g so the hints and transform do not reach the caller's
		// Graphics; the copy is disposed in finally even when the original's paint throws.
		Graphics2D g2 = (Graphics2D) g.create();
		if (highQuality) {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		// The scale is the new size over the original's: a 320x240 original shown at 160x120 gives
		// 0.5 on both axes.
		AffineTransform t = AffineTransform.getScaleInstance(getScaleX(), getScaleY());
		g2.transform(t);
		Rectangle[] r;
		try {
			r = original.paint(g2, frame);
		} finally {
			g2.dispose();
		}
		if (r == null) {
			return null;
		}
		Rectangle[] scaled = new Rectangle[r.length];
		for (int i = 0; i < r.length; i++) {
			// Each changed area goes through the same transform and getBounds widens it to whole
			// pixels: a 3x3 area at 1,1 scaled by 0.5 covers 0.5 to 2.0, giving x 0 and width 2. A
			// null entry stays null.
			scaled[i] = r[i] == null ? null : t.createTransformedShape(r[i]).getBounds();
		}
		return scaled;
	}

	public int getFrameCount() {
		return original.getFrameCount();
	}

	public int getFrameLength(int frame, int timescale) {
		return original.getFrameLength(frame, timescale);
	}

	public int getAudioTrackCount() {
		return original.getAudioTrackCount();
	}

	public AudioTrack getAudioTrack(int index) {
		return original.getAudioTrack(index);
	}

	public File[] getAudioFiles() {
		return original.getAudioFiles();
	}

	public double getLength() {
		return original.getLength();
	}

	public String getName() {
		return original.getName();
	}

	public boolean setName(String name) {
		return original.setName(name);
	}

	public boolean isRenameable() {
		return original.isRenameable();
	}

	public int getPreferredTimeScale() {
		return original.getPreferredTimeScale();
	}

	public boolean canAdjustFps() {
		return original.canAdjustFps();
	}

	public void setFps(int fps) {
		original.setFps(fps);
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return original.isFrameAlphaEnabled(frame);
	}
}
