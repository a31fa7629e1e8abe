package com.t4l.gif;

import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Facts about GIF files.
 */
public class Gif {
	/**
	 * True when the file is a GIF with more than one frame. A file that is missing, unreadable
	 * or not a GIF gives false.
	 */
	public static boolean isAnimatedGif(File file) {
		ImageInputStream in = null;
		ImageReader reader = null;
		try {
			in = ImageIO.createImageInputStream(file);
			if (in == null)
				return false;
			Iterator readers = ImageIO.getImageReadersByFormatName("gif");
			if (!readers.hasNext())
				return false;
			reader = (ImageReader) readers.next();
			if (!reader.getOriginatingProvider().canDecodeInput(in))
				return false;
			reader.setInput(in, false);
			// Reading the second frame's header is enough; the rest of the file is not scanned.
			reader.getWidth(1);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (reader != null)
				reader.dispose();
			try { if (in != null) in.close(); } catch (Exception e) { }
		}
	}
}
