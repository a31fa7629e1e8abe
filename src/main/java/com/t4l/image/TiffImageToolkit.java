/*
 * Decodes TIFF streams into ARGB images and encodes images as uncompressed TIFF files. Reading
 * passes Batik's TIFFImageDecoder raster through an 8-bit sRGB BufferedImage, then draws it into
 * an image from ImageUtilities.checkoutImage. Writing computes pixel dimensions from a print size
 * and a resolution taken from the settings map, scales the source image to those dimensions, and
 * records the resolution in XResolution and YResolution fields. On Java versions below 1.4, no
 * readable types are reported.
 */
package com.t4l.image;

import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.util.Strings;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.batik.ext.awt.image.codec.FileCacheSeekableStream;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFDecodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFEncodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFField;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageDecoder;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageEncoder;

public class TiffImageToolkit extends BasicRasterImageToolkit {
    
    /**
     * Static fields initialize in textual order, so this must stay above readable; if it moved
     * below, getReadableTypes would see the default false.
     */
    private static final boolean readingDisabled = SystemConfiguration.getJavaVersion() < 1.4;
    public static final String[] readable = getReadableTypes();
    
    private static String[] getReadableTypes() {
        if (readingDisabled) {
            return new String[] {
            };
        } else {
            return new String[] {"tiff", "tif"};
        }
    }
    
    public static final String[] writeable = new String[] {"tif"};
    
    public static String TIFF_WIDTH = "tiff_width";
    public static String TIFF_HEIGHT = "tiff_height";
    public static String TIFF_DIMENSION_UNIT = "tiff dimension units";
    public static String TIFF_RESOLUTION = "tiff_resolution";
    public static String TIFF_RESOLUTION_UNIT = "tiff resolution units";
    public static String TIFF_UNIT_INCHES = "inches";
    public static String TIFF_UNIT_CM = "cm";
    
    public static String TIFF_PREVIEW = "previewmode";
    
    /**
     * Shared instance, so callers need not construct their own.
     */
    public static TiffImageToolkit instance = new TiffImageToolkit();
    
    /** Creates new TiffImageToolkit */
    public TiffImageToolkit() {
    }
    
    public Image createImage(InputStream in, String expectedFileType) throws IOException {
        // Wraps the plain stream so the decoder can seek within it; the finally block closes it
        // even when decoding throws.
        FileCacheSeekableStream stream = new FileCacheSeekableStream(in);
        Raster raster;
        try {
            TIFFDecodeParam param = new TIFFDecodeParam();
            TIFFImageDecoder decoder = new TIFFImageDecoder(stream, param);
            raster = decoder.decodeAsRaster();
        } finally {
            stream.close();
        }
        int w = raster.getWidth();
        int h = raster.getHeight();
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        // Three 8-bit sRGB components, and alpha when the decoded raster has a fourth band (as
        // writeImage writes); setDataElements below copies the decoded raster into this layout.
        boolean hasAlpha = raster.getNumBands() == 4;
        // The alpha flag also sets the component count, so the sample model below has one byte
        // band per decoded band.
        ColorModel cm = new ComponentColorModel(cs, 
        bitsArrayHelper(DataBuffer.TYPE_BYTE, cs, hasAlpha), hasAlpha, 
        false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        SampleModel  sm = cm.createCompatibleSampleModel(w, h);
        DataBuffer db = sm.createDataBuffer();
        WritableRaster wr = Raster.createWritableRaster(sm, db, null);
        wr.setDataElements(0, 0, raster);
        BufferedImage bimg = new BufferedImage(cm, wr, false, null);
        // Redraws into an ARGB image, so callers always get that type whatever the decoded layout;
        // the intermediate image is flushed once drawn.
        BufferedImage bi = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g  =bi.createGraphics();
        g.drawImage(bimg,0,0,null);
        g.dispose();
        bimg.flush();
        return bi;
    }
    
    public String[] getReadableFileTypes() {
        return readable;
    }
    
    public String[] getWriteableFileTypes() {
        return writeable;
    }
    
    /**
     * Gives every component the full width of the transfer type. For example, TYPE_BYTE (8 bits)
     * with sRGB (3 components) plus alpha yields {8, 8, 8, 8}.
     */
    private static int[] bitsArrayHelper(int transferType, ColorSpace
    colorSpace, boolean hasAlpha)
    {
        int numBits = DataBuffer.getDataTypeSize(transferType);
        int numComponents = colorSpace.getNumComponents();
        if(hasAlpha)
            numComponents++;
        int[] bits =new int[numComponents];
        for(int i = 0; i < numComponents; i++) {
            bits[i] = numBits;
        }
        return bits;
    }
    
    public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException {
        // -1 marks a missing setting; only positive values replace the size derived from the pixel
        // count at 72 dpi.
        float ttwidth = getFloat(settings, "tiff width", -1);
        float ttheight = getFloat(settings, "tiff height", -1);
        if (Debugger.isDebugging()) {
            System.out.println("Thinking the stored dims are "+ttwidth+"x"+ttheight);
        }
        float resolution = 72; //72 dpi
        // For example, a 720-pixel-wide image at 72 dpi gives a print width of 10 inches.
        float printwidth = image.getWidth() / resolution;
        float printheight = image.getHeight() / resolution;
        
        // get and default some settings
        String dimensionUnit = getString(settings, "tiff dimensions unit", TIFF_UNIT_INCHES);
        String resolutionUnit = getString(settings, "tiff resolution unit", TIFF_UNIT_INCHES);
        
        
        // get print area
        if (ttwidth > 0) printwidth = ttwidth;
        if (ttheight > 0) printheight = ttheight;
        // Converts centimetres to inches, so 25.4 cm becomes about 10 inches.
        if (dimensionUnit.equals(TIFF_UNIT_CM)) {
            printwidth *= 0.393700787;
            printheight *= 0.393700787;
        }
        
        // get resolution
        float tres = getFloat(settings, "tiff resolution", -1);
        // The resolution unit applies only to a supplied resolution; the 72 dpi default is already
        // per inch.
        if (tres > 0) {
            resolution = tres;
            if (resolutionUnit.equals(TIFF_UNIT_CM)) {
                // Converts per-centimetre to per-inch, so 100 per cm becomes 254.
                resolution *= 2.54;
            }
        }
        if (Debugger.isDebugging()) {
            System.out.println("Thinking the printwidth dims now are "+printwidth+"x"+printheight+" at resolution "+resolution);
        }
        
        
        // *** shouldn't be above 6600
        int width = (int) (printwidth * resolution);
        int height = (int) (printheight * resolution);
        if (width <= 0) width = 1;
        if (height <= 0) height = 1;
        if (Debugger.isDebugging()) {
            System.out.println("Thinking the real dims are "+width+"x"+height);
        }
        // The localized message is followed by the offending size.
        if (width > 6600) {
            throw new IllegalArgumentException(Strings.getDefaultStrings().get("TiffImageToolkit.WidthError")+width);
        }
        if (height > 6600) {
            throw new IllegalArgumentException(Strings.getDefaultStrings().get("TiffImageToolkit.HeightError")+height);
        }
        TIFFEncodeParam param = new TIFFEncodeParam();
        param.setCompression(TIFFEncodeParam.COMPRESSION_NONE);
        
        TIFFField[] extras = new TIFFField[2];
        // Field type 5 is a TIFF RATIONAL, stored here as resolution/1, so a fractional resolution
        // loses its fraction in the long cast.
        extras[0] = new TIFFField(282, 5, 1, new long[][]{{(long) resolution,1L},new long[2]});  //XResolution
        extras[1] = new TIFFField(283, 5, 1, new long[][]{{(long) resolution,1L},new long[2]}); //YResolution
        param.setExtraFields(extras);
        
        TIFFImageEncoder encoder = new TIFFImageEncoder(out, param);
        // Four byte bands, so createImage reading this file back sees four bands and keeps alpha.
        BufferedImage byteImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = byteImage.createGraphics();
        // Scales the source to the computed size rather than copying it pixel for pixel.
        g.drawImage(image,0,0,width,height,null);
        g.dispose();
        encoder.encode(byteImage);
    }
    
    
}
