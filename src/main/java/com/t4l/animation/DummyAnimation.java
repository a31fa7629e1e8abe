package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A single black frame with no audio, for places that need an Animation but have no pictures,
 * such as the empty video track of a sound-only movie.
 */
public class DummyAnimation extends AbstractAnimation {
	static final int WIDTH = 160;
	static final int HEIGHT = 120;
	static final int FPS = 30;

	public DummyAnimation() {
		name = "Dummy";
	}

	public int getWidth() {
		return WIDTH;
	}

	public int getHeight() {
		return HEIGHT;
	}

	public int getFrameCount() {
		return 1;
	}

	/**
	 * One frame at 30 frames per second, rounded up: 600 / 30 gives 20.
	 */
	public int getFrameLength(int frame, int timescale) {
		return (timescale + FPS - 1) / FPS;
	}

	public Rectangle[] paint(Graphics2D g, int frame) {
		g.setColor(Color.black);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		return new Rectangle[] { new Rectangle(0, 0, WIDTH, HEIGHT) };
	}

	public int getAudioTrackCount() {
		return 0;
	}

	public AudioTrack getAudioTrack(int index) {
		throw new IndexOutOfBoundsException("This animation has no audio tracks.");
	}

	public double getLength() {
		return 1.0 / FPS;
	}

	public boolean isRenameable() {
		return false;
	}
}
