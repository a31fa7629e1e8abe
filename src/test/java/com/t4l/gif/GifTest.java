package com.t4l.gif;

import com.t4l.image.GifImageToolkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import junit.framework.TestCase;

public class GifTest extends TestCase {

	public void testAnimatedGif() throws Exception {
		File animated = File.createTempFile("anim", ".gif");
		animated.deleteOnExit();
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(animated);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		for (int i = 0; i < 3; i++) {
			BufferedImage frame = new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_INDEXED);
			frame.setRGB(i, i, 0xffffff);
			writer.writeToSequence(new IIOImage(frame, null, null), null);
		}
		writer.endWriteSequence();
		out.close();
		writer.dispose();
		assertTrue(Gif.isAnimatedGif(animated));

		// One frame written by the GIF toolkit: four colors and a transparent background.
		File still = File.createTempFile("still", ".gif");
		still.deleteOnExit();
		BufferedImage bi = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				bi.setRGB(x, y, 0xffff0000);
		Hashtable settings = new Hashtable();
		settings.put(GifImageToolkit.KEY_NUMBER_OF_COLORS, new Integer(4));
		FileOutputStream fout = new FileOutputStream(still);
		GifImageToolkit.instance.writeImage(bi, fout, "gif", settings, null);
		fout.close();
		assertFalse(Gif.isAnimatedGif(still));
		BufferedImage back = ImageIO.read(still);
		assertEquals(0xffff0000, back.getRGB(5, 5));
		assertEquals(0, back.getRGB(15, 5) >>> 24);

		assertFalse(Gif.isAnimatedGif(new File(still.getPath() + ".missing")));
	}
}
