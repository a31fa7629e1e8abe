/*
 * Writes a three-frame GIF with the ImageIO sequence writer and a single-frame GIF with
 * ImageIO.write. Gif.isAnimatedGif must return true only for the first, and false for a file that
 * does not exist.
 */
package com.t4l.gif;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import junit.framework.TestCase;

public class GifTest extends TestCase {

	public void testAnimatedGif() throws Exception {
		File animated = File.createTempFile("anim", ".gif");
		animated.deleteOnExit();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(animated);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (int i = 0; i < 3; i++) {
			BufferedImage frame = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_INDEXED);
			// Each frame differs by one white pixel on the diagonal, at (i, i).
			frame.setRGB(i, i, 0xffffff);
			writer.writeToSequence(new IIOImage(frame, null, null), null);
		}
		// The stream is closed before the check, so the file is complete on disk.
		writer.endWriteSequence();
		out.close();
		writer.dispose();
		assertTrue(Gif.isAnimatedGif(animated));

		File still = File.createTempFile("still", ".gif");
		still.deleteOnExit();
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_INDEXED), "gif", still);
		assertFalse(Gif.isAnimatedGif(still));
		assertFalse(Gif.isAnimatedGif(new File(still.getPath() + ".missing")));
	}
}
