package com.t4l.ds;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

import de.rennotro.dsj.DSFiltergraph;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Reads the frames of a movie through a DirectShow filter graph: the graph is moved to each
 * frame's time and the image it shows is taken. Graph times are in milliseconds, and the frames
 * are evenly spaced at the graph's frame rate.
 */
public class DSFrameImporter extends FrameImporter {
	DSFiltergraph graph;
	int duration;
	float frameRate;
	int frameCount;

	public DSFrameImporter(File file) {
		super(file);
		// Flag 2 opens the file for playback, as DSAudioToolkit does.
		graph = DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(), 2, null);
		graph.pause();
		duration = graph.getDuration();
		frameRate = graph.getFrameRate();
		if (frameRate <= 0) {
			dispose();
			throw new IllegalArgumentException("The movie has no video frames: " + file);
		}
		frameCount = Math.max(1, (int) (duration * frameRate / 1000f));
	}

	public BufferedImage getFrame(int frame) {
		if (frame < 0 || frame >= frameCount)
			return null;
		BufferedImage image = grab(frame);
		if (image == null)
			return null;
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return copy;
	}

	public boolean getFrame(int frame, BufferedImage dest) {
		if (frame < 0 || frame >= frameCount)
			return false;
		BufferedImage image = grab(frame);
		if (image == null)
			return false;
		Graphics2D g = dest.createGraphics();
		g.drawImage(image, 0, 0, dest.getWidth(), dest.getHeight(), null);
		g.dispose();
		return true;
	}

	private synchronized BufferedImage grab(int frame) {
		graph.setTimeValue((int) (frame * 1000f / frameRate));
		return graph.getImage();
	}

	public int getEstimatedFrameCount() {
		return frameCount;
	}

	/**
	 * In milliseconds; the last frame ends with the movie.
	 */
	public int getFrameLength(int frame) {
		int start = (int) (frame * 1000f / frameRate);
		int end = frame + 1 >= frameCount ? duration : (int) ((frame + 1) * 1000f / frameRate);
		return Math.max(1, end - start);
	}

	public int getTimeScale() {
		return 1000;
	}

	/**
	 * The movie's sound, as one track holding the whole file.
	 */
	public AudioTrack[] getAudioTracks() {
		try {
			AudioTrack track = new AudioTrack();
			track.addAudioEntry(new AudioEntry(0, file, file.getName()), 0);
			return new AudioTrack[] { track };
		} catch (UnsupportedEncodingException e) {
			return new AudioTrack[0];
		}
	}

	public boolean supportsTransparency() {
		return false;
	}

	public synchronized void dispose() {
		if (graph != null) {
			graph.stop();
			graph.dispose();
			graph = null;
		}
	}
}
