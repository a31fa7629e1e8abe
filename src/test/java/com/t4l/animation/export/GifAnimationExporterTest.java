/*
 * Defines a fixed three-frame Animation and checks that GifAnimationExporter writes one GIF image
 * per frame, each with its own delay. It also checks that the frame colours survive the palette
 * and that a looping extension is added. The file is read back with the platform's GIF
 * ImageReader, using its native image metadata tree.
 */
package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import junit.framework.TestCase;

public class GifAnimationExporterTest extends TestCase {

    /**
     * Three frames of 10, 20 and 30 hundredths of a second: red, green, blue.
     */
    public static class ThreeFrames implements Animation {
        /**
         * paint indexes this array by frame number, so frames must be 0 to 2.
         */
        Color[] colors = { Color.red, Color.green, Color.blue };
        public int getWidth() { return 24; }
        public int getHeight() { return 16; }
        public int getFrameCount() { return 3; }
        /**
         * At time scale 100 this gives 10, 20 and 30. At the preferred 600 it gives 60, 120 and
         * 180, which is 0.1 + 0.2 + 0.3 seconds and matches getLength's 0.6.
         */
        public int getFrameLength(int frame, int timescale) { return (frame + 1) * timescale / 10; }
        public Rectangle[] paint(Graphics2D g, int frame) {
            g.setColor(colors[frame]);
            g.fillRect(0, 0, 24, 16);
            return new Rectangle[] { new Rectangle(0, 0, 24, 16) };
        }
        public int getAudioTrackCount() { return 0; }
        public AudioTrack getAudioTrack(int index) { return null; }
        public File[] getAudioFiles() { return new File[0]; }
        public double getLength() { return 0.6; }
        public String getName() { return "test"; }
        public boolean setName(String name) { return false; }
        public boolean isRenameable() { return false; }
        public int getPreferredTimeScale() { return 600; }
        public boolean canAdjustFps() { return false; }
        public void setFps(int fps) {}
        public boolean isFrameAlphaEnabled(int frame) { return false; }
    }

    public void testWritesEachFrameWithItsDelay() throws Exception {
        File f = File.createTempFile("anim", ".gif");
        f.deleteOnExit();
        File written = new GifAnimationExporter().exportMovie(new ThreeFrames(), null, null, f, null);
        // The exporter is expected to return the destination file itself.
        assertEquals(f, written);

        ImageInputStream in = ImageIO.createImageInputStream(f);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(in);
        try {
            // Passing true lets the reader scan the whole stream to count the images.
            assertEquals(3, reader.getNumImages(true));
            for (int i = 0; i < 3; i++) {
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // delayTime is in hundredths of a second, so frame 2 must carry "30".
                assertEquals(String.valueOf((i + 1) * 10), gce.getAttribute("delayTime"));
            }
            // the optimized palette keeps the pure colors
            assertEquals(Color.green.getRGB(), reader.read(1).getRGB(3, 3));
            // looping forever is the default: a NETSCAPE2.0 block with 0 repeats
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode ext = (IIOMetadataNode) root.getElementsByTagName("ApplicationExtension").item(0);
            assertEquals("NETSCAPE", ext.getAttribute("applicationID"));
            byte[] data = (byte[]) ext.getUserObject();
            // In the NETSCAPE2.0 block, bytes 1 and 2 hold the little-endian repeat count. OR-ing
            // them gives 0 only when both bytes are zero, which means loop forever.
            assertEquals(0, data[1] | data[2]);
        } finally {
            // The reader is disposed before its stream is closed, and both happen even when an
            // assertion fails.
            reader.dispose();
            in.close();
        }
    }
}
