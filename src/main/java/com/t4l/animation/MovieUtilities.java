/*
 * Picks a movie library for each file from a static, ordered list of toolkits that initialize
 * fills once. Every lookup goes through getMovieToolkits, which runs initialize first, and walks
 * the list in order, so earlier toolkits win. getFrameImporter takes the first toolkit that lists
 * the file's suffix and opens it, isAvailable checks written suffixes, and getFilenameFilter
 * merges the read suffixes. The JMF and GIF toolkits wrap a sequential FrameIterator in
 * IteratorImporter to meet the FrameImporter contract. GifFrameIterator builds each GIF frame on a
 * lasting ARGB canvas, undoing the previous frame's area as its disposal method asks before
 * drawing the next.
 */
package com.t4l.animation;

import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.animation.export.JMFAnimationExporter;
import com.t4l.audio.AudioTrack;
import com.t4l.ds.DSMovieToolkit;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.jmf.JMFFrameIterator;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * Keeps the movie toolkits that work on this machine and picks one for each movie. QuickTime's
 * and DirectShow's toolkits are tried first; the Java Media Framework and the animated GIF reader
 * work everywhere.
 */
public class MovieUtilities {
	/**
	 * Holds MovieToolkit instances in the order initialize adds them; that order is the preference
	 * order every lookup walks, through the array copy that getMovieToolkits returns.
	 */
	static Vector toolkits = new Vector();
	/**
	 * Set before any toolkit is built, so a second call returns at once even when optional
	 * toolkits failed; a toolkit that failed is not tried again.
	 */
	static boolean initialized = false;

	/**
	 * Registers every toolkit that can be built here, in order of preference. A toolkit whose
	 * library is missing throws while it is built and is left out.
	 */
	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		// Throwable rather than Exception is caught because a missing class or native library
		// shows up as an Error such as NoClassDefFoundError, and such a toolkit must simply be
		// left out.
		try {
			toolkits.add(new QTUtils());
		} catch (Throwable t) {
			System.out.println("MovieUtilities: QuickTime is not available (" + t.getMessage() + ").");
		}
		try {
			toolkits.add(new DSMovieToolkit());
		} catch (Throwable t) {
			System.out.println("MovieUtilities: DirectShow is not available (" + t.getMessage() + ").");
		}
		try {
			toolkits.add(new JMFToolkit());
		} catch (Throwable t) {
			System.out.println("MovieUtilities: JMF is not available (" + t.getMessage() + ").");
		}
		// The GIF toolkit needs only javax.imageio, so it is added without a guard and comes after
		// every other toolkit.
		toolkits.add(new GifToolkit());
	}

	/**
	 * Returns the registered toolkits in order of preference.
	 */
	public static MovieToolkit[] getMovieToolkits() {
		// Calling initialize here means callers need no setup step; the result is an array copy of
		// the list, in preference order.
		initialize();
		return (MovieToolkit[]) toolkits.toArray(new MovieToolkit[toolkits.size()]);
	}

	/**
	 * Releases every toolkit.
	 */
	public static synchronized void shutdown() {
		// A toolkit that throws while shutting down is reported and skipped, so the rest are still
		// released; the list and the initialized flag are left unchanged.
		for (int i = 0; i < toolkits.size(); i++) {
			try {
				((MovieToolkit) toolkits.get(i)).shutdown();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Returns an importer from the first toolkit that reads the file's type and opens it, or null
	 * when none does.
	 */
	public static FrameImporter getFrameImporter(File file) {
		MovieToolkit[] t = getMovieToolkits();
		// The suffix from MiscIO.getFileType is compared case-insensitively with each toolkit's
		// readable suffixes by contains.
		String type = MiscIO.getFileType(file, true);
		for (int i = 0; i < t.length; i++) {
			if (contains(t[i].getReadableFileTypes(), type)) {
				// A toolkit that lists the suffix but returns null, as the JMF and GIF toolkits do
				// when opening fails, lets the search go on to the next toolkit.
				FrameImporter importer = t[i].getFrameImporter(file);
				if (importer != null) {
					return importer;
				}
			}
		}
		return null;
	}

	/**
	 * Whether a registered toolkit writes movies of the given type.
	 */
	public static boolean isAvailable(String type) {
		MovieToolkit[] t = getMovieToolkits();
		for (int i = 0; i < t.length; i++) {
			if (contains(t[i].getWriteableFileTypes(), type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts the movie types that the registered toolkits read.
	 */
	public static SuffixFileFilter getFilenameFilter() {
		MovieToolkit[] t = getMovieToolkits();
		Vector v = new Vector();
		for (int i = 0; i < t.length; i++) {
			String[] types = t[i].getReadableFileTypes();
			// A toolkit may return null for its suffixes and then adds nothing; suffixes are
			// lower-cased and kept once each, so "MOV" and "mov" from two toolkits give one entry.
			for (int j = 0; types != null && j < types.length; j++) {
				String s = types[j].toLowerCase();
				if (!v.contains(s)) {
					v.add(s);
				}
			}
		}
		return new SuffixFileFilter((String[]) v.toArray(new String[v.size()]));
	}

	/**
	 * Case-insensitive membership test; a null list or a null type never matches, so such toolkits
	 * are passed over.
	 */
	static boolean contains(String[] types, String type) {
		if (types == null || type == null) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (types[i].equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hands the frames of a FrameIterator on as a FrameImporter. The frames are read in order, so
	 * the frame index only names the frame that is read next.
	 */
	static class IteratorImporter extends FrameImporter {
		FrameIterator iterator;

		IteratorImporter(File file, FrameIterator iterator) {
			super(file);
			this.iterator = iterator;
		}

		public BufferedImage getFrame(int frame) {
			if (!iterator.hasNext()) {
				return null;
			}
			return iterator.nextFrame(null);
		}

		public boolean getFrame(int frame, BufferedImage dest) {
			if (!iterator.hasNext()) {
				return false;
			}
			return iterator.nextFrame(dest) != null;
		}

		public int getEstimatedFrameCount() {
			return iterator.getFrameCount();
		}

		public int getFrameLength(int frame) {
			return iterator.getFrameLength(frame);
		}

		public int getTimeScale() {
			return iterator.getTimeScale();
		}

		public AudioTrack[] getAudioTracks() {
			return iterator.getAudioTracks();
		}

		public boolean supportsTransparency() {
			// Transparency is reported only for ARGB iterators; GifFrameIterator's frames are
			// ARGB, so GIF importers report true.
			return iterator.getImageType() == BufferedImage.TYPE_INT_ARGB;
		}

		public void dispose() {
			iterator.dispose();
		}
	}

	/**
	 * Reads movies through the Java Media Framework and writes them through JMFAnimationExporter.
	 */
	static class JMFToolkit implements MovieToolkit {
		JMFAnimationExporter exporter = new JMFAnimationExporter();

		JMFToolkit() {
			// Fails here when the JMF classes are not on the class path.
			javax.media.Manager.getVersion();
		}

		public boolean changeMovieSettings(String type, String key, Frame owner, Animation animation, PreferenceManager pm) {
			// editMovieType takes a JFrame, so the owner is passed on only when it is one; any
			// other Frame becomes null.
			return exporter.editMovieType(type, owner instanceof javax.swing.JFrame ? (javax.swing.JFrame) owner : null, animation, pm);
		}

		public File exportMovie(Animation animation, FeedbackMonitor progressFeedback, String type, String key, boolean showSettings, File dest, PreferenceManager pm) {
			// Only the animation, settings key, monitor, destination and preferences reach the
			// exporter; type and showSettings are not used here.
			return exporter.exportMovie(animation, key, progressFeedback, dest, pm);
		}

		public FrameImporter getFrameImporter(File file) {
			try {
				// Any Throwable from opening the file, JMF errors included, becomes null, so
				// getFrameImporter in MovieUtilities moves on to the next toolkit.
				return new IteratorImporter(file, new JMFFrameIterator(file));
			} catch (Throwable t) {
				System.err.println("MovieUtilities: JMF could not read \"" + file.getName() + "\" (" + t + ").");
				return null;
			}
		}

		public String[] getReadableFileTypes() {
			return new String[] { "avi", "mov", "qt" };
		}

		public String[] getWriteableFileTypes() {
			return exporter.getMovieTypes();
		}

		public void shutdown() {
		}
	}

	/**
	 * Reads animated GIFs through javax.imageio and writes them through GifAnimationExporter.
	 */
	static class GifToolkit implements MovieToolkit {
		public boolean changeMovieSettings(String type, String key, Frame owner, Animation animation, PreferenceManager pm) {
			// A fresh exporter is made for each call; GifAnimationExporter keeps no per-instance
			// state, only static constants.
			return new GifAnimationExporter().editMovieType(type, owner instanceof javax.swing.JFrame ? (javax.swing.JFrame) owner : null, animation, pm);
		}

		public File exportMovie(Animation animation, FeedbackMonitor progressFeedback, String type, String key, boolean showSettings, File dest, PreferenceManager pm) {
			return new GifAnimationExporter().exportMovie(animation, key, progressFeedback, dest, pm);
		}

		public FrameImporter getFrameImporter(File file) {
			try {
				// Only IOException is caught; GifFrameIterator reports an unopenable, unreadable
				// or frameless file that way, and the null result lets the search go on.
				return new IteratorImporter(file, new GifFrameIterator(file));
			} catch (IOException e) {
				System.err.println("MovieUtilities: \"" + file.getName() + "\" could not be read as a GIF (" + e.getMessage() + ").");
				return null;
			}
		}

		public String[] getReadableFileTypes() {
			return new String[] { "gif" };
		}

		public String[] getWriteableFileTypes() {
			return new String[] { "gif" };
		}

		public void shutdown() {
		}
	}

	/**
	 * The frames of an animated GIF, each drawn over the frames before it as the GIF's disposal
	 * methods say. Frame lengths are in hundredths of a second.
	 */
	static class GifFrameIterator extends FrameIterator {
		/**
		 * in and reader stay open from the constructor until dispose; next is the index nextFrame
		 * reads; delays holds each frame's delay in hundredths; canvas is the composed picture
		 * carried from frame to frame.
		 */
		ImageInputStream in;
		ImageReader reader;
		int count;
		int next = 0;
		int width, height;
		int[] delays;
		BufferedImage canvas;
		/**
		 * What the area of the previous frame is restored to before the next frame, or null when the
		 * previous frame stays.
		 */
		Runnable disposal;

		/**
		 * Scans all metadata once, up front, to learn the frame count, delays and full size, then
		 * makes the canvas; on any failure it closes what it opened and throws IOException.
		 */
		GifFrameIterator(File file) throws IOException {
			in = ImageIO.createImageInputStream(file);
			if (in == null) {
				throw new IOException("The file could not be opened.");
			}
			Iterator readers = ImageIO.getImageReadersByFormatName("gif");
			if (!readers.hasNext()) {
				in.close();
				throw new IOException("No GIF reader is installed.");
			}
			reader = (ImageReader) readers.next();
			try {
				reader.setInput(in, false);
				// getNumImages(true) reads through the stream to count the frames, so the count is
				// known before the first frame is read.
				count = reader.getNumImages(true);
				delays = new int[count];
				IIOMetadata streamData = reader.getStreamMetadata();
				if (streamData != null) {
					// The logical screen size is the starting size, and each frame's right and
					// bottom edges may enlarge it: a 100x80 screen with a frame at left 90 and
					// width 20 ends with width 110.
					Node lsd = find(streamData.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
					if (lsd != null) {
						width = attribute(lsd, "logicalScreenWidth", 0);
						height = attribute(lsd, "logicalScreenHeight", 0);
					}
				}
				for (int i = 0; i < count; i++) {
					Node root = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
					Node gce = find(root, "GraphicControlExtension");
					// A delay of 0 or 1 is shown as 10 hundredths, as browsers do.
					int delay = gce == null ? 0 : attribute(gce, "delayTime", 0);
					delays[i] = delay <= 1 ? 10 : delay;
					Node desc = find(root, "ImageDescriptor");
					if (desc != null) {
						width = Math.max(width, attribute(desc, "imageLeftPosition", 0) + attribute(desc, "imageWidth", 0));
						height = Math.max(height, attribute(desc, "imageTopPosition", 0) + attribute(desc, "imageHeight", 0));
					}
				}
			} catch (IOException e) {
				// The caller gets no iterator to dispose when the constructor throws, so the
				// reader and stream are closed here before rethrowing.
				dispose();
				throw e;
			}
			// A GIF with no frames or no size cannot give a canvas, so it is refused with the same
			// exception type as a read failure.
			if (count == 0 || width <= 0 || height <= 0) {
				dispose();
				throw new IOException("The GIF has no frames.");
			}
			// The canvas starts fully transparent, so any area no frame has covered stays
			// transparent.
			canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		/**
		 * Looks only at the direct children of node and returns the first with the given name.
		 */
		static Node find(Node node, String name) {
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeName().equals(name)) {
					return n;
				}
			}
			return null;
		}

		/**
		 * A missing or non-numeric attribute gives defaultValue, so callers read absent metadata
		 * as 0.
		 */
		static int attribute(Node node, String name, int defaultValue) {
			Node a = node.getAttributes().getNamedItem(name);
			if (a == null) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(a.getNodeValue());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}

		public AudioTrack[] getAudioTracks() {
			return new AudioTrack[0];
		}

		public Dimension getSize() {
			return new Dimension(width, height);
		}

		/**
		 * Setting next to count makes hasNext false, so nextFrame returns null after dispose
		 * instead of reading from the closed reader.
		 */
		public void dispose() {
			if (reader != null) {
				reader.dispose();
			}
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			next = count;
		}

		public int getImageType() {
			return BufferedImage.TYPE_INT_ARGB;
		}

		public boolean hasNext() {
			return next < count;
		}

		public int getFrameCount() {
			return count;
		}

		/**
		 * The order matters: the previous frame's disposal runs first, then this frame's disposal
		 * is prepared from the canvas as it is before drawing, then the frame is drawn over the
		 * canvas and copied out.
		 */
		public BufferedImage nextFrame(BufferedImage dest) {
			if (!hasNext()) {
				return null;
			}
			try {
				if (disposal != null) {
					disposal.run();
					disposal = null;
				}
				Node root = reader.getImageMetadata(next).getAsTree("javax_imageio_gif_image_1.0");
				Node desc = find(root, "ImageDescriptor");
				Node gce = find(root, "GraphicControlExtension");
				final int x = desc == null ? 0 : attribute(desc, "imageLeftPosition", 0);
				final int y = desc == null ? 0 : attribute(desc, "imageTopPosition", 0);
				BufferedImage frame = reader.read(next);
				final int w = frame.getWidth();
				final int h = frame.getHeight();
				// Only restoreToBackgroundColor and restoreToPrevious set a disposal; any other
				// value, or no GraphicControlExtension, leaves the frame on the canvas for the
				// next one.
				String method = gce == null ? "none" : gce.getAttributes().getNamedItem("disposalMethod").getNodeValue();
				if (method.equals("restoreToBackgroundColor")) {
					// The frame's rectangle is cleared to fully transparent pixels before the next
					// frame rather than filled with a color.
					disposal = new Runnable() {
						public void run() {
							Graphics2D g = canvas.createGraphics();
							g.setComposite(AlphaComposite.Clear);
							g.fillRect(x, y, w, h);
							g.dispose();
						}
					};
				} else if (method.equals("restoreToPrevious")) {
					// The part of the canvas under this frame is saved before the frame is drawn;
					// drawing the canvas at -x, -y puts that rectangle at the saved image's
					// origin.
					final BufferedImage saved = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = saved.createGraphics();
					g.drawImage(canvas, -x, -y, null);
					g.dispose();
					disposal = new Runnable() {
						public void run() {
							Graphics2D g = canvas.createGraphics();
							// Src replaces pixels instead of blending, so transparent parts of the
							// saved area come back transparent.
							g.setComposite(AlphaComposite.Src);
							g.drawImage(saved, x, y, null);
							g.dispose();
						}
					};
				}
				Graphics2D g = canvas.createGraphics();
				g.drawImage(frame, x, y, null);
				g.dispose();
				next++;

				if (dest == null) {
					dest = new BufferedImage(width, height, getImageType());
				}
				g = dest.createGraphics();
				// Src makes dest an exact copy of the canvas, alpha included, whatever dest held
				// before.
				g.setComposite(AlphaComposite.Src);
				g.drawImage(canvas, 0, 0, null);
				g.dispose();
				return dest;
			} catch (IOException e) {
				e.printStackTrace();
				dispose();
				return null;
			}
		}

		public int getFrameLength(int index) {
			// An index out of range gets the last frame's delay; the constructor refuses count 0,
			// so delays[count - 1] exists.
			if (index < 0 || index >= count) {
				return delays[count - 1];
			}
			return delays[index];
		}

		public int getTimeScale() {
			return 100;
		}

		/**
		 * Converts the next frame's delay from hundredths to seconds; after the last frame next
		 * equals count, so the last frame's length is returned.
		 */
		public double getFrameLenth() {
			return getFrameLength(next) / 100.0;
		}

		public int getFrameRate() {
			// A GIF gives each frame its own delay, so no fixed rate is reported.
			return -1;
		}
	}
}
