/*
 * Decodes BMP, PICT, XPM and XBM data and encodes BMP, JPEG and PICT through the Jimi library.
 * Reading picks a Jimi decoder factory from the expected type and wraps the input in a blocking
 * reader backed by an in-memory image factory. ImageLoader then turns that reader's ImageProducer
 * into an Image. Writing maps short extensions to Jimi's MIME-style names and passes the JPEG
 * quality from the settings map. Jimi failures in either direction are rethrown as IOException
 * with the original as the cause.
 */
package com.t4l.image;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImageFactory;
import com.sun.jimi.core.JimiReader;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.MemoryJimiImageFactory;
import com.sun.jimi.core.decoder.bmp.BMPDecoderFactory;
import com.sun.jimi.core.decoder.pict.PICTDecoderFactory;
import com.sun.jimi.core.decoder.xbm.XBMDecoderFactory;
import com.sun.jimi.core.decoder.xpm.XPMDecoderFactory;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * An image toolkit that reads and writes images through Jimi.
 *
 */
public class JimiImageToolkit extends BasicRasterImageToolkit {
	public static final JimiImageToolkit instance = new JimiImageToolkit();
	/**
	 * Both lists use the short extensions callers pass in; pct is accepted as an alias of pict
	 * when reading and writing.
	 */
	public static final String[] readable = {"bmp", "pict", "pct", "xpm", "xbm"};
	public static final String[] writeable = {"bmp", "jpg", "pct"};
	public Image createImage(InputStream in, String expectedFileType) throws IOException {
		// A null type falls back to bmp; any other unlisted type, including differently cased ones
		// such as BMP, ends in UnsupportedOperationException.
		if(expectedFileType != null && expectedFileType.equals("pct")) {
			expectedFileType = "pict";
		}
		if(expectedFileType == null){
			expectedFileType = "bmp";
		}
		MemoryJimiImageFactory memoryFactory;
		ImageProducer myProducer;

		try {
			// Each branch differs only in the decoder factory it builds.
			if(expectedFileType.equals("bmp")){
				memoryFactory = new MemoryJimiImageFactory();
				BMPDecoderFactory decoderFactory = new BMPDecoderFactory();
				MyReader reader = new MyReader(this, memoryFactory, decoderFactory, in);
                reader.setBlocking(true);
                myProducer = reader.getImageProducer();
			}else
			if(expectedFileType.equals("pict")){
				memoryFactory = new MemoryJimiImageFactory();
				PICTDecoderFactory decoderFactory = new PICTDecoderFactory();
				MyReader reader = new MyReader(this, memoryFactory, decoderFactory, in);
                reader.setBlocking(true);
                myProducer = reader.getImageProducer();
			}else
			if(expectedFileType.equals("xpm")){
				memoryFactory = new MemoryJimiImageFactory();
				XPMDecoderFactory decoderFactory = new XPMDecoderFactory();
				MyReader reader = new MyReader(this, memoryFactory, decoderFactory, in);
                reader.setBlocking(true);
                myProducer = reader.getImageProducer();
			}else
			if(expectedFileType.equals("xbm")){
				memoryFactory = new MemoryJimiImageFactory();
				XBMDecoderFactory decoderFactory = new XBMDecoderFactory();
				MyReader reader = new MyReader(this, memoryFactory, decoderFactory, in);
                reader.setBlocking(true);
                myProducer = reader.getImageProducer();
			}else{
				throw new UnsupportedOperationException();
			}
			// The producer's pixels are gathered into an Image by ImageLoader before returning.
			ImageLoader loader = new ImageLoader(myProducer, null, null, 1);
			return loader.getImage();
		} catch(JimiException jimiException) {
			// The IOException carries no message of its own; the Jimi exception is reachable
			// through getCause.
			IOException ioException = new IOException();
			ioException.initCause(jimiException);
			throw ioException;
		}
	}
	public String[] getReadableFileTypes() {
		return readable;
	}
	public String[] getWriteableFileTypes() {
		return writeable;
	}
	public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException {
    	// Mapping is case-sensitive: jpg becomes jpeg and pct becomes pict, forming MIME types
    	// such as image/jpeg for Jimi.
    	if(type.equals("jpg")) type = "jpeg";
    	if(type.equals("pct")) type = "pict";
    	try {
    		JimiWriter writer = Jimi.createJimiWriter("image/" + type, out);
    		if(type.equalsIgnoreCase("jpeg")) {
    			JPGOptions options = new JPGOptions();
                // A quality of 0.75 becomes 75 after rounding; with no setting it becomes 80.
                float quality = getFloat(settings, KEY_JPEG_QUALITY, 0.8f);
    			//the setting is a fraction; Jimi takes a percentage
    			options.setQuality(Math.round(quality * 100));
    			writer.setOptions(options);
    		}
    		// The image is set as the writer's source and then written to out, the same stream the
    		// writer was created with.
    		writer.setSource(image);
    		writer.putImage(out);
    	} catch(JimiException jimiException) {
    		IOException ioException = new IOException();
    		ioException.initCause(jimiException);
    		throw ioException;
    	}
    }
	/**
	 * JimiReader subclass built by this toolkit for each decode, holding a reference to the
	 * toolkit that created it.
	 */
	static class MyReader extends JimiReader {
		final JimiImageToolkit toolkit;
		protected MyReader(JimiImageToolkit toolkit, JimiImageFactory imageFactory, JimiDecoderFactory decoderFactory, InputStream input) throws JimiException {
			super(imageFactory, decoderFactory, input);
			this.toolkit = toolkit;
		}
	}
}
