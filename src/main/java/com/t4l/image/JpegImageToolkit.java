/*
 * Reads and writes JPEG through the com.sun.image.codec.jpeg encoder and decoder. The static
 * exportJPEG helpers write to a numbered file, a given file or a stream at fixed qualities, while
 * writeImage takes its quality from the settings map. Both encode paths first copy an image of
 * type TYPE_INT_ARGB into a TYPE_INT_RGB buffer checked out from ImageUtilities and return it
 * afterwards. Decoding goes straight to a BufferedImage.
 */
package com.t4l.image;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * An image toolkit that reads and writes JPEG images through the
 * com.sun.image.codec.jpeg codec.
 */
public class JpegImageToolkit extends BasicRasterImageToolkit {
    /**
     * Counter shared by all callers of exportJPEG(BufferedImage), naming files Image 0.jpg, Image
     * 1.jpg and so on in the working directory.
     */
    private static int ctr = 0;
    /**
     * Export a single image to a new numbered JPEG file.
     * Returns null if writing fails.
     */
    public static File exportJPEG(BufferedImage bi){
        try{
            // The counter advances even when writing fails, so a failed export leaves a gap in the
            // numbering.
            File file = new File("Image " + (ctr++) + ".jpg");
            exportJPEG(bi, file, false);
            return file;
        }catch(IOException e){
            return null;
        }
    }
    public static File exportJPEG(Image image){
        // Converts any Image to a BufferedImage first, then exports it like the BufferedImage
        // form.
        BufferedImage bi = ImageUtilities.createBufferedImage(image);
        return exportJPEG(bi);
    }

    public static void exportJPEG(BufferedImage bi, File file, boolean smallest) throws IOException{
        // The stream is closed even if encoding throws.
        FileOutputStream out = new FileOutputStream(file);
        try{
            exportJPEG(bi, out, smallest);
        }finally{
            out.close();
        }
    }
    public static void exportJPEG(BufferedImage image, OutputStream out, boolean smallest) throws IOException{
            // Setting smallest trades quality for size: 0.2 instead of the usual 0.8.
            float quality = .8f;
            if (smallest)
                quality = .2f;

            //convert TYPE_INT_ARGB images to RGB before encoding
            BufferedImage uhoh = null;
            // Only TYPE_INT_ARGB is copied, and drawing onto the RGB buffer drops its alpha
            // channel; other image types reach the encoder unchanged.
            if (image.getType()==BufferedImage.TYPE_INT_ARGB){
                uhoh = ImageUtilities.checkoutImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = uhoh.createGraphics();
                g2.drawImage(image, 0, 0, null);
                g2.dispose();
                image = uhoh;
            }

            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
            JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
            param.setQuality(quality, false);
            encoder.setJPEGEncodeParam(param);
            encoder.encode(image);

            // The RGB copy is handed back to ImageUtilities and flushed once encoding has
            // finished.
            if(uhoh != null){
                ImageUtilities.checkinImage(uhoh);
                uhoh.flush();
            }
    }
    public Image createImage(InputStream in, String expectedFileType) throws IOException{
        // The expected type is not consulted; the stream is always decoded as JPEG.
        return createBufferedImage(in);
    }
    public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException{
            // Unlike exportJPEG, quality comes from KEY_JPEG_QUALITY with 0.8 as default, and the
            // type argument is not consulted.
            float quality = getFloat(settings, KEY_JPEG_QUALITY, 0.8f);

            //convert TYPE_INT_ARGB images to RGB before encoding
            BufferedImage uhoh = null;
            if (image.getType()==BufferedImage.TYPE_INT_ARGB){
                uhoh = ImageUtilities.checkoutImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = uhoh.createGraphics();
                g2.drawImage(image, 0, 0, null);
                g2.dispose();
                image = uhoh;
            }

            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
            JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
			param.setQuality(quality, false);
			encoder.setJPEGEncodeParam(param);
			encoder.encode(image);

            if(uhoh != null){
                ImageUtilities.checkinImage(uhoh);
                uhoh.flush();
            }

	}
	public static BufferedImage createBufferedImage(InputStream in) throws IOException {
		// Decodes the stream with the codec's decoder and returns the result; the stream stays
		// open for the caller.
		JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(in);
		return decoder.decodeAsBufferedImage();
	}

	/**
	 * Reading accepts three JPEG extensions, while writing lists only jpg.
	 */
	String[] readableTypes = {"jpg", "jpeg", "jpe"};
	String[] writeableTypes = {"jpg"};
	public String[] getWriteableFileTypes() {
		return writeableTypes;
	}
	public String[] getReadableFileTypes() {
		return readableTypes;
	}
}
