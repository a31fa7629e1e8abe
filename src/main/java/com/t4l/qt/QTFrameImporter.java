/*
 * Opens a movie through QuickTime for Java and serves each sample of its first video track as one
 * frame. The constructor opens a QuickTime session, picks the first video media and notes whether
 * any sound track exists. It then walks the media time line once to record each sample's start
 * time and duration. getFrame later fetches a sample again by its recorded time and decodes it
 * with a graphics importer. The session is closed when construction fails, or later by dispose.
 */
package com.t4l.qt;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageLoader;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.std.StdQTConstants;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;

/**
 * Reads the frames of a movie through QuickTime for Java. Each sample of the first video track is
 * one frame; its data is opened with a graphics importer, which reads samples stored in an image
 * format (such as photo-JPEG or PNG movies). Frame lengths are the samples' durations in the
 * media's time scale.
 */
public class QTFrameImporter extends FrameImporter implements StdQTConstants {
	Movie movie;
	Media videoMedia;
	/**
	 * The units per second of the video media; the sample times and durations are counted in it.
	 */
	int timeScale;
	/** The media time and duration of each sample, in order. */
	int[] sampleTimes;
	int[] sampleDurations;
	boolean hasSound = false;

	public QTFrameImporter(File file) throws QTException, IOException {
		super(file);
		// Opened before any QuickTime call; a successfully built importer keeps it open until
		// dispose.
		QTSession.open();
		try {
			movie = MiscQT.readMovie(file);
			// QuickTime numbers tracks from 1.
			for (int i = 1; i <= movie.getTrackCount(); i++) {
				Track track = movie.getIndTrack(i);
				Media media = track.getMedia();
				int type = media.getHandlerDescription().subType;
				// Only the first video track is kept; later video tracks are ignored.
				if (type == videoMediaType && videoMedia == null)
					videoMedia = media;
				else if (type == soundMediaType)
					hasSound = true;
			}
			if (videoMedia == null)
				throw new IOException("The movie has no video track: " + file);
			timeScale = videoMedia.getTimeScale();
			int count = videoMedia.getSampleCount();
			Vector times = new Vector();
			Vector durations = new Vector();
			int time = 0;
			int end = videoMedia.getDuration();
			// Stops at the sample count or the media's end, whichever comes first.
			while (times.size() < count && time < end) {
				MediaSample sample = videoMedia.getSample(0, time, 1);
				times.add(new Integer(sample.time));
				// A zero duration counts as 1, so time always advances and the loop ends. For
				// example, a sample at 0 with duration 20 moves time to 20; with duration 0 it
				// moves to 1.
				durations.add(new Integer(Math.max(1, sample.duration)));
				time = sample.time + Math.max(1, sample.duration);
			}
			sampleTimes = new int[times.size()];
			sampleDurations = new int[times.size()];
			for (int i = 0; i < sampleTimes.length; i++) {
				sampleTimes[i] = ((Integer) times.get(i)).intValue();
				sampleDurations[i] = ((Integer) durations.get(i)).intValue();
			}
		} catch (QTException e) {
			// The caller never gets an object to dispose, so the session is closed here before
			// rethrowing.
			QTSession.close();
			throw e;
		} catch (IOException e) {
			QTSession.close();
			throw e;
		}
	}

	public BufferedImage getFrame(int frame) {
		// An out-of-range frame yields null rather than an exception.
		if (frame < 0 || frame >= sampleTimes.length)
			return null;
		try {
			MediaSample sample = videoMedia.getSample(0, sampleTimes[frame], 1);
			GraphicsImporter importer = new GraphicsImporter(new DataRef(sample.data));
			GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(importer);
			// The image is decoded at the sample's own size, whatever the movie's display size.
			Dimension size = new Dimension(drawer.getOriginalSize().getWidth(), drawer.getOriginalSize().getHeight());
			QTImageProducer producer = new QTImageProducer(drawer, size);
			return new ImageLoader(producer, null, null, 1).getImage();
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}

	public boolean getFrame(int frame, BufferedImage dest) {
		BufferedImage image = getFrame(frame);
		if (image == null)
			return false;
		Graphics2D g = dest.createGraphics();
		// The frame is scaled to fill dest, whatever its size.
		g.drawImage(image, 0, 0, dest.getWidth(), dest.getHeight(), null);
		g.dispose();
		return true;
	}

	public int getEstimatedFrameCount() {
		return sampleTimes.length;
	}

	public int getFrameLength(int frame) {
		return sampleDurations[frame];
	}

	public int getTimeScale() {
		return timeScale;
	}

	/**
	 * The movie's sound, as one track holding the whole file; none when it has no sound track.
	 */
	public AudioTrack[] getAudioTracks() {
		if (!hasSound)
			return new AudioTrack[0];
		try {
			AudioTrack track = new AudioTrack();
			// The whole movie file becomes one audio entry starting at time 0.
			track.addAudioEntry(new AudioEntry(0, file, file.getName()), 0);
			return new AudioTrack[] { track };
		} catch (IOException e) {
			ErrorManager.println(e);
			return new AudioTrack[0];
		}
	}

	public boolean supportsTransparency() {
		return false;
	}

	public void dispose() {
		if (movie != null) {
			try {
				movie.disposeQTObject();
			} catch (Exception e) {
				ErrorManager.println(e);
			}
			// Clearing movie makes a second dispose do nothing, so the session is closed only
			// once.
			movie = null;
			QTSession.close();
		}
	}
}
