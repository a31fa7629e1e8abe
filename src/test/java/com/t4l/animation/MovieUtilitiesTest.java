/*
 * Writes a three-frame animated GIF with the exporter and its ThreeFrames animation, then reads it
 * back through MovieUtilities.getFrameImporter and checks the frame count, the time scale, the
 * colour of each frame and one frame length.
 */
package com.t4l.animation;

import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.animation.export.GifAnimationExporterTest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import junit.framework.TestCase;

public class MovieUtilitiesTest extends TestCase {

    public void testImportsTheFramesOfAnAnimatedGif() throws Exception {
        File f = File.createTempFile("frames", ".gif");
        f.deleteOnExit();
        new GifAnimationExporter().exportMovie(new GifAnimationExporterTest.ThreeFrames(), null, null, f, null);

        FrameImporter importer = MovieUtilities.getFrameImporter(f);
        assertNotNull(importer);
        assertEquals(3, importer.getEstimatedFrameCount());
        // A time scale of 100 matches GIF delays, which are stored in hundredths of a second.
        assertEquals(100, importer.getTimeScale());
        BufferedImage bi = importer.getFrame(0);
        assertEquals(Color.red.getRGB(), bi.getRGB(1, 1));
        // Here the two-argument getFrame paints into the image it is given and returns whether the
        // frame exists, so the same image is reused for each later frame.
        assertTrue(importer.getFrame(1, bi));
        assertEquals(Color.green.getRGB(), bi.getRGB(1, 1));
        // At this time scale ThreeFrames gives frame 1 a length of (1 + 1) * 100 / 10 = 20.
        assertEquals(20, importer.getFrameLength(1));
        assertTrue(importer.getFrame(2, bi));
        assertFalse(importer.getFrame(3, bi));
        importer.dispose();
    }
}
