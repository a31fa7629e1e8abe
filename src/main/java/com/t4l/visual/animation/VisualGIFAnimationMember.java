/*
 * Decodes an animated GIF into fully composed frames with their delays and plays them on a Swing
 * Timer. loadFrames fills frames and delays once, on first need, and getFrameCount triggers it,
 * reporting 0 if decoding fails. start makes a timer whose listener calls step, which advances
 * currentFrame, sets the timer to that frame's delay and asks for a repaint. paintMember stretches
 * the current frame over the member's rectangle, and cache drops the frames while not playing so
 * they are decoded again later.
 */
package com.t4l.visual.animation;

import com.t4l.tree.DocumentNode;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Timer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An animated GIF on a page. The frames are decoded from the file when first needed and released
 * when the member is cached. Playing steps through them with the delays stored in the file.
 */
public class VisualGIFAnimationMember extends VisualAnimationMember {

	/** The delay used for frames that store none (or 0), in milliseconds. */
	static final int DEFAULT_DELAY = 100;

	/**
	 * Parallel arrays of equal length, filled together by loadFrames; null frames means not
	 * decoded yet.
	 */
	private transient BufferedImage[] frames;
	private transient int[] delays;
	private transient int currentFrame = 0;
	private transient Timer timer;

	public VisualGIFAnimationMember() {
		super();
	}

	/**
	 * Decodes at once, so an unreadable file throws here rather than when painted.
	 */
	public VisualGIFAnimationMember(File file) throws IOException {
		super();
		setFile(file);
		loadFrames();
		// A GIF that reports no images leaves the bounds unset, so getRect gives an empty
		// rectangle.
		if (frames.length > 0) {
			setRect(new Rectangle2D.Float(0, 0, frames[0].getWidth(), frames[0].getHeight()));
		}
	}

	public VisualGIFAnimationMember(VisualGIFAnimationMember other) {
		super();
		assign(other);
	}

	/**
	 * Decodes every frame as it shows on screen: each image is drawn at its offset over the
	 * previous frame, which is first cleared or restored as the previous image's disposal asks.
	 */
	private synchronized void loadFrames() throws IOException {
		// This guard makes decoding happen only once until cache sets frames back to null.
		if (frames != null)
			return;
		File file = getFile();
		if (file == null)
			throw new IOException("This animation has no file.");
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null)
			throw new IOException("Unable to read \"" + file + "\"");
		Iterator it = ImageIO.getImageReadersByFormatName("gif");
		if (!it.hasNext()) {
			in.close();
			throw new IOException("No GIF reader is available.");
		}
		ImageReader reader = (ImageReader) it.next();
		try {
			reader.setInput(in, false);
			int count = reader.getNumImages(true);
			int width = 0, height = 0;
			IIOMetadata streamData = reader.getStreamMetadata();
			if (streamData != null) {
				Node screen = findNode(streamData.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
				if (screen != null) {
					width = getInt(screen, "logicalScreenWidth", 0);
					height = getInt(screen, "logicalScreenHeight", 0);
				}
			}
			// Falls back to the first image's size when the stream metadata has no positive
			// logical screen size.
			if (width <= 0 || height <= 0) {
				width = reader.getWidth(0);
				height = reader.getHeight(0);
			}

			Vector images = new Vector();
			Vector times = new Vector();
			// The running screen that each image is drawn onto; copies of it become the frames, so
			// later drawing cannot change a stored frame.
			BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < count; i++) {
				BufferedImage image = reader.read(i);
				int x = 0, y = 0, delay = 0;
				String disposal = "none";
				IIOMetadata data = reader.getImageMetadata(i);
				Node root = data.getAsTree("javax_imageio_gif_image_1.0");
				Node descriptor = findNode(root, "ImageDescriptor");
				if (descriptor != null) {
					x = getInt(descriptor, "imageLeftPosition", 0);
					y = getInt(descriptor, "imageTopPosition", 0);
				}
				Node control = findNode(root, "GraphicControlExtension");
				if (control != null) {
					// delayTime is in hundredths of a second: 7 becomes 70 ms, and 0 becomes
					// DEFAULT_DELAY (100 ms).
					delay = getInt(control, "delayTime", 0) * 10;
					Node d = control.getAttributes().getNamedItem("disposalMethod");
					if (d != null)
						disposal = d.getNodeValue();
				}

				// The copy is taken before this image is drawn, so restoreToPrevious brings back
				// the screen as it was before it.
				BufferedImage previous = null;
				if (disposal.equals("restoreToPrevious"))
					previous = copy(screen);

				Graphics2D g = screen.createGraphics();
				g.drawImage(image, x, y, null);
				g.dispose();
				images.add(copy(screen));
				times.add(new Integer(delay > 0 ? delay : DEFAULT_DELAY));

				// Clears only this image's own rectangle to transparent, after the frame was
				// copied, so it affects the next frame only.
				if (disposal.equals("restoreToBackgroundColor")) {
					Graphics2D g2 = screen.createGraphics();
					g2.setComposite(AlphaComposite.Clear);
					g2.fillRect(x, y, image.getWidth(), image.getHeight());
					g2.dispose();
				} else if (previous != null) {
					screen = previous;
				}
			}
			frames = (BufferedImage[]) images.toArray(new BufferedImage[images.size()]);
			delays = new int[times.size()];
			for (int i = 0; i < delays.length; i++)
				delays[i] = ((Integer) times.get(i)).intValue();
		} finally {
			// Runs on errors too, so the reader and stream are released either way.
			reader.dispose();
			in.close();
		}
	}

	private static BufferedImage copy(BufferedImage bi) {
		BufferedImage c = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = c.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return c;
	}

	/**
	 * Searches direct children only, which is where the GIF metadata trees keep these nodes.
	 */
	private static Node findNode(Node root, String name) {
		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeName().equals(name))
				return list.item(i);
		}
		return null;
	}

	private static int getInt(Node node, String attribute, int defaultValue) {
		Node n = node.getAttributes().getNamedItem(attribute);
		if (n == null)
			return defaultValue;
		try {
			return Integer.parseInt(n.getNodeValue());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getFrameCount() {
		try {
			loadFrames();
		} catch (IOException e) {
			return 0;
		}
		return frames.length;
	}

	public int getCurrentFrame() {
		return currentFrame;
	}

	// ---------------------------------------------------------------------
	// Playback
	// ---------------------------------------------------------------------

	private transient ActionListener stepListener;

	/**
	 * Shows the next frame. At the end it starts over when looping, and otherwise stops on the
	 * last frame.
	 */
	synchronized void step() {
		int n = getFrameCount();
		if (n == 0) {
			pause();
			return;
		}
		// With 3 frames and currentFrame 2: looping goes back to 0; otherwise playback pauses and
		// frame 2 stays shown.
		if (currentFrame + 1 >= n) {
			if (!isLooping()) {
				pause();
				return;
			}
			currentFrame = 0;
		} else {
			currentFrame++;
		}
		if (timer != null) {
			// The timer is retimed to the frame now shown, so each frame stays on screen for its
			// own delay.
			timer.setDelay(delays[currentFrame]);
			timer.setInitialDelay(delays[currentFrame]);
		}
		repaintMember();
	}

	public synchronized void start() {
		int n = getFrameCount();
		// A single frame or a failed decode has nothing to animate, so no timer is made.
		if (n < 2)
			return;
		if (timer == null) {
			stepListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					step();
				}
			};
			// The timer is made once and reused; resuming after pause waits the current frame's
			// full delay before stepping.
			timer = new Timer(delays[currentFrame], stepListener);
			timer.setRepeats(true);
		}
		if (!timer.isRunning()) {
			timer.setInitialDelay(delays[currentFrame]);
			timer.start();
		}
	}

	public synchronized void stop() {
		if (timer != null)
			timer.stop();
		// Repaints only when the frame actually changes.
		if (currentFrame != 0) {
			currentFrame = 0;
			repaintMember();
		}
	}

	public synchronized void pause() {
		if (timer != null)
			timer.stop();
	}

	public synchronized boolean isPlaying() {
		return timer != null && timer.isRunning();
	}

	// ---------------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------------

	public void paintMember(Graphics2D g, boolean destOverSource) {
		Rectangle2D r = getRect();
		BufferedImage image = null;
		if (getFrameCount() > 0)
			image = frames[Math.min(currentFrame, frames.length - 1)];
		// A dark box stands in when the file cannot be decoded.
		if (image == null) {
			Composite c = g.getComposite();
			g.setColor(Color.darkGray);
			g.fill(r);
			g.setComposite(c);
			return;
		}
		g.drawImage(image, (int) r.getX(), (int) r.getY(), (int) r.getMaxX(), (int) r.getMaxY(), 0, 0, image.getWidth(),
				image.getHeight(), null);
	}

	/**
	 * Releases the decoded frames; they are decoded again when next painted.
	 */
	public void cache() {
		synchronized (this) {
			// Frames are kept while playing because step and paintMember read them.
			if (!isPlaying())
				frames = null;
		}
		super.cache();
	}

	public DocumentNode cloneNode() {
		return new VisualGIFAnimationMember(this);
	}
}
