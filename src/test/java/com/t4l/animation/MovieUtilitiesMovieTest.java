/*
 * Writes a three-frame uncompressed RGB AVI through JMF's own multiplexer and data sink. Then it
 * checks that MovieUtilities.getFrameImporter reads the frames back at their size and colors, and
 * returns no frame past the third.
 */
package com.t4l.animation;

import com.t4l.animation.export.GifAnimationExporterTest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;

import javax.media.Buffer;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Multiplexer;
import javax.media.PlugInManager;
import javax.media.format.RGBFormat;
import javax.media.protocol.FileTypeDescriptor;

import junit.framework.TestCase;

public class MovieUtilitiesMovieTest extends TestCase {

    public void testImportsTheFramesOfAnUncompressedAvi() throws Exception {
        // The project's JMF exporter asks for a movie in a dialog, so JMF's AVI multiplexer writes it.
        File f = File.createTempFile("frames", ".avi");
        f.deleteOnExit();
        FileTypeDescriptor avi = new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO);
        // The first multiplexer JMF lists for AVI output is made by reflection, since the list
        // gives only its class name.
        String mux = (String) PlugInManager.getPlugInList(null, avi, PlugInManager.MULTIPLEXER).get(0);
        Multiplexer m = (Multiplexer) Class.forName(mux).getDeclaredConstructor().newInstance();
        m.setContentDescriptor(avi);
        m.setNumTracks(1);
        // Each frame is 24 by 16 pixels of 3 bytes, so 1152 bytes a frame and 72 a row. The masks
        // 3, 2 and 1 are byte positions, which puts blue first as in TYPE_3BYTE_BGR.
        Format rgb = new RGBFormat(new Dimension(24, 16), 24 * 16 * 3, Format.byteArray, 10f, 24, 3, 2, 1, 3, 72, Format.TRUE, Format.NOT_SPECIFIED);
        assertNotNull(m.setInputFormat(rgb, 0));
        m.open();
        DataSink sink = Manager.createDataSink(m.getDataOutput(), new MediaLocator(f.toURI().toURL()));
        sink.open();
        sink.start();
        Animation a = new GifAnimationExporterTest.ThreeFrames();
        // Four buffers go to track 0: frames 0 to 2 painted by ThreeFrames, and a blank fourth
        // marked as the end of media.
        for (int i = 0; i <= 3; i++) {
            BufferedImage frame = new BufferedImage(24, 16, BufferedImage.TYPE_3BYTE_BGR);
            if (i < 3) a.paint(frame.createGraphics(), i);
            Buffer b = new Buffer();
            b.setFormat(rgb);
            b.setData(((DataBufferByte) frame.getRaster().getDataBuffer()).getData());
            b.setLength(24 * 16 * 3);
            b.setEOM(i == 3);
            m.process(b, 0);
        }
        m.close();
        sink.close();

        // JMF does not know the count ahead, so the three frames are counted as they are read.
        FrameImporter importer = MovieUtilities.getFrameImporter(f);
        assertNotNull(importer);
        BufferedImage bi = importer.getFrame(0);
        assertEquals(24, bi.getWidth());
        assertEquals(Color.red.getRGB(), bi.getRGB(1, 1));
        assertTrue(importer.getFrame(1, bi));
        assertEquals(Color.green.getRGB(), bi.getRGB(1, 1));
        assertTrue(importer.getFrame(2, bi));
        assertEquals(Color.blue.getRGB(), bi.getRGB(1, 1));
        // The end-of-media buffer adds no frame, so index 3 is past the end.
        assertFalse(importer.getFrame(3, bi));
        importer.dispose();
    }
}
