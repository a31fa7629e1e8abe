/*
 * Reads "wmf" streams by handing a WmfDecoder to an ImageLoader and returning the loader's image.
 * It lists no writable types, and writing always throws UnsupportedOperationException.
 */
package com.t4l.image;

import com.t4l.image.wmf.WmfDecoder;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class WMFImageToolkit extends BasicRasterImageToolkit {
    public static final String[] readable = new String[] {"wmf"};
    public static final String[] writeable = new String[] {};
    
    /** Creates a new instance of WMFImageToolkit */
    public WMFImageToolkit() {
    }
    
    public String[] getReadableFileTypes() {
        return readable;
    }
    
    public String[] getWriteableFileTypes() {
        return writeable;
    }
    
    public Image createImage(InputStream in, String expectedFileType) throws IOException {
        // Any expected type other than "wmf", in any letter case, is rejected before the stream is
        // read.
        if (!expectedFileType.equalsIgnoreCase("wmf")) throw new UnsupportedOperationException();
        else {
            WmfDecoder  decoder = new WmfDecoder (in);
            // The decoder reads from the caller's stream, which is not closed here.
            ImageLoader loader = new ImageLoader(decoder,null,null,1);
            return loader.getImage();
        }
    }
    
    public void writeImage(BufferedImage image, OutputStream out, String type, Map settings) throws IOException{
        throw new UnsupportedOperationException();
    }
    
}
