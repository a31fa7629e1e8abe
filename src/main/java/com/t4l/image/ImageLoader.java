package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.Hashtable;

/**
 * An ImageConsumer that collects the pixels an ImageProducer sends into a TYPE_INT_ARGB
 * BufferedImage. Production stops once the requested number of frames is complete, so an
 * animated source gives its first frame when one frame is asked for.
 */
public class ImageLoader implements ImageConsumer {
	private static MediaTracker tracker = new MediaTracker(new Canvas());

	ImageProducer producer;
	BufferedImage image;
	FeedbackMonitor monitor;
	int framesWanted;
	int framesDone = 0;
	boolean done = false;
	boolean started = false;
	String error = null;
	int[] row;

	/**
	 * @param producer the source of the pixels.
	 * @param dest an image to fill when it has the producer's size and is TYPE_INT_ARGB, or null
	 * for a new image.
	 * @param monitor told of the rows received and asked whether to cancel; may be null.
	 * @param frames the number of frames to read before production is stopped (at least 1).
	 */
	public ImageLoader(ImageProducer producer, BufferedImage dest, FeedbackMonitor monitor, int frames) {
		this.producer = producer;
		this.image = dest;
		this.monitor = monitor;
		this.framesWanted = Math.max(1, frames);
	}

	/**
	 * Starts production if it has not started and waits for it to end. Throws an IOException when
	 * the producer reports an error or sends no pixels at all.
	 */
	public BufferedImage getImage() throws IOException {
		synchronized (this) {
			if (!started) {
				started = true;
				producer.startProduction(this);
			}
			while (!done) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					throw new UserCancelledException();
				}
				if (!done && monitor != null && monitor.isCancelled()) {
					finish("cancelled");
					throw new UserCancelledException();
				}
			}
		}
		if ("cancelled".equals(error))
			throw new UserCancelledException();
		if (error != null)
			throw new IOException(error);
		if (image == null)
			throw new IOException("The image producer sent no image.");
		return image;
	}

	/**
	 * Converts any Image, such as a Toolkit image or a TYPE_CUSTOM BufferedImage, into a
	 * TYPE_INT_ARGB BufferedImage by reading its source.
	 */
	public static BufferedImage createImage(Image image) throws IOException {
		return new ImageLoader(image.getSource(), null, null, 1).getImage();
	}

	/**
	 * Blocks until a Toolkit image is completely loaded, so painting it afterwards draws every
	 * pixel.
	 */
	public static void loadImage(Image image) throws InterruptedException {
		if (image == null || image instanceof BufferedImage)
			return;
		synchronized (tracker) {
			tracker.addImage(image, 0);
			try {
				tracker.waitForID(0);
			} finally {
				tracker.removeImage(image, 0);
			}
		}
	}

	private synchronized void finish(String errorMessage) {
		if (done)
			return;
		if (errorMessage != null && error == null)
			error = errorMessage;
		done = true;
		producer.removeConsumer(this);
		notifyAll();
	}

	public void setDimensions(int width, int height) {
		if (width <= 0 || height <= 0) {
			finish("The image has no size (" + width + "x" + height + ").");
			return;
		}
		if (image == null || image.getWidth() != width || image.getHeight() != height
				|| image.getType() != BufferedImage.TYPE_INT_ARGB) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}
		if (monitor != null) {
			monitor.setIndeterminate(false);
			monitor.setMaximum(height);
			monitor.setProgress(0);
		}
	}

	public void setProperties(Hashtable props) {
	}

	public void setColorModel(ColorModel model) {
	}

	public void setHints(int hintflags) {
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
		if (image == null || done)
			return;
		if (row == null || row.length < w)
			row = new int[w];
		for (int j = 0; j < h; j++) {
			int base = off + j * scansize;
			for (int i = 0; i < w; i++) {
				row[i] = model.getRGB(pixels[base + i] & 0xff);
			}
			setRow(x, y + j, w);
		}
		progress(y + h);
	}

	public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
		if (image == null || done)
			return;
		if (row == null || row.length < w)
			row = new int[w];
		boolean defaultModel = model == null || model.equals(ColorModel.getRGBdefault());
		for (int j = 0; j < h; j++) {
			int base = off + j * scansize;
			for (int i = 0; i < w; i++) {
				row[i] = defaultModel ? pixels[base + i] : model.getRGB(pixels[base + i]);
			}
			setRow(x, y + j, w);
		}
		progress(y + h);
	}

	/**
	 * Rows or columns outside the image are clipped, since some producers send padded blocks.
	 */
	private void setRow(int x, int y, int w) {
		if (y < 0 || y >= image.getHeight())
			return;
		int start = Math.max(0, -x);
		int end = Math.min(w, image.getWidth() - x);
		if (end > start)
			image.setRGB(x + start, y, end - start, 1, row, start, w);
	}

	private void progress(int rowsDone) {
		if (monitor != null) {
			monitor.setProgress(rowsDone);
			if (monitor.isCancelled())
				finish("cancelled");
		}
	}

	public void imageComplete(int status) {
		if (status == IMAGEERROR) {
			finish("The image could not be decoded.");
		} else if (status == IMAGEABORTED) {
			finish("Decoding the image was aborted.");
		} else if (status == STATICIMAGEDONE) {
			finish(null);
		} else if (status == SINGLEFRAMEDONE) {
			framesDone++;
			if (framesDone >= framesWanted)
				finish(null);
		}
	}
}
