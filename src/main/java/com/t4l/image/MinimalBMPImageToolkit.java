/*
 * Reads and writes uncompressed BMP images that use a 26-byte header table: a 14-byte file header
 * plus a 12-byte core header with 16-bit width and height, one plane, and 24 or 32 bits per pixel.
 * readImage fills the header from the stream into a buffer borrowed from Closet's pool, checks the
 * signature, header size, planes and bit depth, then reads padded scan lines from the bottom row
 * up, converts each into packed ints, and copies them into the raster of a reused or newly
 * checked-out image. writeImage checks the image type and optional rectangle, encodes the same
 * header layout, then writes rows bottom-up, unpacking each int pixel into little-endian bytes
 * through one shared buffer. main times the median BMP write against MiscAWT.cache on a generated
 * test image.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

/**
 * <p>
 * This class reads and writes <tt>TYPE_INT_RGB</tt> and
 * <tt>TYPE_INT_ARGB</tt> data to the BMP file format, using a <tt>12</tt>
 * byte header and <tt>24</tt> or <tt>32</tt> bit pixels.
 * </p>
 */
public class MinimalBMPImageToolkit extends BasicRasterImageToolkit
{
    // testing code
    public static void main(String[] args)
    {
        // One hundred samples are taken; after sorting, the element at index 50 serves as a
        // median, the upper of the two middle values.
        long[] time = new long[100];
        try
        {
            for (int i = 0; i < time.length; i++)
            {
                // Every iteration encodes identical pixels, because createImage seeds its Random
                // with a fixed value.
                BufferedImage bi = createImage();
                File          file = File.createTempFile("image", ".bmp");
                FileOutputStream out = new FileOutputStream(file);
                // The timing covers only encoding to the stream, not drawing the image or creating
                // the temp file.
                time[i] = System.currentTimeMillis();
                global.writeImage(bi, out, "bmp", null);
                out.close();
                time[i] = System.currentTimeMillis() - time[i];
            }
            Arrays.sort(time);
            System.out.println("BMP time: " + time[time.length / 2]);
            for (int i = 0; i < time.length; i++)
            {
                BufferedImage bi = createImage();
                File          file = File.createTempFile("image", ".raw");
                time[i] = System.currentTimeMillis();
                // The second loop times MiscAWT.cache on the same generated image, for comparison
                // with the BMP figure.
                MiscAWT.cache(bi, file);
                time[i] = System.currentTimeMillis() - time[i];
            }
            Arrays.sort(time);
            System.out.println("raw time: " + time[time.length / 2]);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        System.exit(0);
    }

    private static BufferedImage createImage()
    {
        // The image is TYPE_INT_ARGB, so the timed writes take the 32-bit encoding path.
        BufferedImage bi = new BufferedImage(1024,
                                             768,
                                             BufferedImage.TYPE_INT_ARGB);
        // With seed 1, each call draws the same 100 rectangles and lines.
        Random        r  = new Random(1);
        Graphics2D    g  = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = 0; i < 100; i++)
        {
            // The alpha component is random too, so the pixels carry partial transparency that the
            // 32-bit output keeps.
            g.setColor(new Color((int) (255f * r.nextFloat()),
                                 (int) (255f * r.nextFloat()),
                                 (int) (255f * r.nextFloat()),
                                 (int) (255f * r.nextFloat())));
            g.fillRect((int) (bi.getWidth() * r.nextFloat()),
                       (int) (bi.getHeight() * r.nextFloat()),
                       100,
                       100);
            g.drawLine((int) (bi.getWidth() * r.nextFloat()),
                       (int) (bi.getHeight() * r.nextFloat()),
                       (int) (bi.getWidth() * r.nextFloat()),
                       (int) (bi.getHeight() * r.nextFloat()));
        }
        g.dispose();
        return bi;
    }
    // global instances
    public static MinimalBMPImageToolkit global = new MinimalBMPImageToolkit();

    /**
     * expectedFileType is ignored; the stream is always decoded as BMP, and the signature must be
     * present.
     */
    public Image createImage(InputStream in, String expectedFileType)
            throws IOException
    {
        // A null dest means the image is checked out for the decoded size and type.
        return readImage(in, null);
    }

    /**
     * Reads a BMP image, reusing <code>dest</code> if its dimensions and type match.
     */
    public BufferedImage readImage(InputStream in, BufferedImage dest)
            throws IOException
    {
        return readImage(in, dest, false);
    }

    /**
     * 
     * @param in
     * @param dest
     *            - reused if its dimensions and type match the file, may be null
     * @param skipSignature
     *            - used when the file signature has already been read
     */
    public BufferedImage readImage(InputStream in, BufferedImage dest,
                                   boolean skipSignature) throws IOException
    {
        // 26 is the 14-byte file header plus the 12-byte core header; with skipSignature, only 24
        // bytes are read.
        int    n       = 0;
        int    size    = 26;    // normal size up to, but not including,
                                // pixel data
        int    offset  = 0;
        byte[] scrap;

        // Without the two signature bytes the header data sits two bytes
        // earlier in the scrap array, so every index is shifted by offset.
        if (skipSignature)
        {
            offset = -2;
        }

        // /////////////////////////////////////////////////////////////
        // Read the header table
        // /////////////////////////////////////////////////////////////
        scrap = Closet.getByteArray(size + offset);
        // The first read takes what is available, and later reads append at index filled until
        // scrap.length bytes are in or the stream reports -1.
        int filled; // filled stands for the number of elements properly
                    // filled in the scrap object.
        for (n = in.read(scrap), filled = n; filled < scrap.length && n != -1; n = in
                .read(scrap, filled, scrap.length - filled), filled += n)
        {
            ;
        }
        // If the stream ends before the header is complete, nothing is decoded; an immediate -1
        // also lands here.
        if (n == -1)
        {
            throw new EOFException();
        }
        if (!skipSignature && (scrap[0] != 'B' || scrap[1] != 'M'))
        {
            throw new TechnicalException("This file does not being with a "
                    + "BMP header.");
        }

        // the file size is read but not checked
        {
            int fileSize;
            fileSize = (scrap[2 + offset] & 0xFF) + ((scrap[3 + offset] & 0xFF) << 8)
                    + ((scrap[4 + offset] & 0xFF) << 16)
                    + ((scrap[5 + offset] & 0xFF) << 24);

            int headerSize;
            // Bytes 14 to 17 hold the header size. Only 12 is accepted, because a larger header
            // would leave unread fields between this fixed-size read and the pixel data.
            headerSize = (scrap[14 + offset] & 0xFF)
                    + ((scrap[15 + offset] & 0xFF) << 8)
                    + ((scrap[16 + offset] & 0xFF) << 16)
                    + ((scrap[17 + offset] & 0xFF) << 24);
            if (headerSize != 12)
            {
                throw new TechnicalException("This file does have an "
                        + "expected header size (" + headerSize + ")");
            }
        }
    
        int w;
        // Width is a 16-bit unsigned little-endian value; for example, bytes 0x00, 0x04 give 1024.
        w = (scrap[18 + offset] & 0xFF) + ((scrap[19 + offset] & 0xFF) << 8);
        int h;
        // Height is read unsigned as well, so the row loop below always treats the first stored
        // row as the bottom one.
        h = (scrap[20 + offset] & 0xFF) + ((scrap[21 + offset] & 0xFF) << 8);
        // The 16-bit planes field in bytes 22 and 23 must equal exactly 1.
        if (scrap[22 + offset] != 1 || scrap[23 + offset] != 0)
        {
            throw new TechnicalException("Unexpected BMP format (planes = "
                    + scrap[22 + offset]
                    + ")");
        }
        int pixelSize;
        // Only the low byte of the bit count is read; byte 25 is not examined.
        pixelSize = scrap[24 + offset];
        if (pixelSize != 24 && pixelSize != 32)
        {
            throw new TechnicalException("This BMP decoder only works with "
                    + "24-bit or 32-bit pixel data.  (" + pixelSize + ")");
        }

        // /////////////////////////////////////////////////////////////
        // Read the pixel data
        // /////////////////////////////////////////////////////////////

        int scanLineSize;
        {
            // Each row is padded to a multiple of 4 bytes. For example, w = 5 at 24 bits gives 15,
            // which rounds up to (3 + 1) * 4 = 16. 32-bit rows are always aligned already.
            scanLineSize = w * (pixelSize == 24 ? 3 : 4);
            if (scanLineSize % 4 != 0)
            {
                scanLineSize = (scanLineSize / 4 + 1) * 4;
            }

            // The header buffer goes back to the pool before a buffer sized for one padded row is
            // taken.
            Closet.putByteArray(scrap);
            scrap = Closet.getByteArray(scanLineSize);
        }

        int[] intArray = Closet.getIntArray(w);
        // The bit depth picks the image type, so the stored byte order B, G, R (and A) maps
        // directly onto the low-to-high bytes of each packed int.
        int type = pixelSize == 24 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        // A mismatched dest does not cause an exception; after a warning it is dropped and a fresh
        // image is checked out instead.
        if (dest != null && (dest.getWidth() != w || dest.getHeight() != h
                || dest.getType() != type))
        {
            System.err.println("Warning: incorrect image dimensions or type used to "
                    + "decode a BMP ("
                    + dest.getWidth()
                    + "x"
                    + dest.getHeight()
                    + " != " + w + "x" + h + ")");
            dest = null;
        }

        if (dest == null)
        {
            dest = ImageUtilities.checkoutImage(w, h, type, false);
        }

        int x, y;
        // BMP stores the bottom row first, so y counts down from h - 1 to 0.
        for (y = h - 1; y >= 0; y--)
        {
            // Each row read also consumes the padding bytes, so the next row starts aligned; a
            // short stream here raises EOFException.
            n = in.read(scrap, 0, scrap.length);
            // Keep counting until there is nothing left to count, or until
            // the buffer is filled with data.
            for (filled = n; filled < scrap.length && n != -1; n = in
                    .read(scrap, filled, scrap.length - filled), filled += n)
            {
                ;
            }
            if (n == -1)
            {
                throw new EOFException();
            }

            if (pixelSize == 24)
            {
                for (x = 0; x < w; x++)
                {
                    // The bytes B, G, R become 0x00RRGGBB; for example, 0x10, 0x20, 0x30 give
                    // 0x302010.
                    intArray[x] =
                          ((scrap[3 * x] & 0xFF) << 0)
                          + ((scrap[3 * x + 1] & 0xFF) << 8)
                          + ((scrap[3 * x + 2] & 0xFF) << 16);
                }
            } else
            {
                for (x = 0; x < w; x++)
                {
                    // The fourth byte of each pixel becomes the alpha in the top 8 bits.
                    intArray[x] =
                        ((scrap[4 * x] & 0xFF) << 0) + ((scrap[4 * x + 1] & 0xFF) << 8)
                        + ((scrap[4 * x + 2] & 0xFF) << 16)
                        + ((scrap[4 * x + 3] & 0xFF) << 24);
                }
            }

            // Only the first w ints of the row buffer are copied into row y of the raster.
            dest.getRaster().setDataElements(0, y, w, 1, intArray);
        }

        return dest;
    }

    /**
     * Returns "bmp" as the only supported image file type.
     */
    public String[] getReadableFileTypes()
    {
        return new String[] { "bmp" };
    }

    /**
     * Returns "bmp" as the only writeable image file type.
     */
    public String[] getWriteableFileTypes()
    {
        return new String[] { "bmp" };
    }

    /**
     * <p>
     * Only writes <tt>TYPE_INT_RGB</tt> and <tt>TYPE_INT_ARGB</tt> images to
     * the BMP file format.
     * </p>
     */
    public void writeImage(BufferedImage image, OutputStream out,
                           String type, Map settings) throws IOException
    {
        // type and settings are ignored; a null rectangle means the whole image is written.
        writeImage(image, out, null);
    }

    /**
     * Implentation for the {@link com.t4l.image.BasicRasterImageToolkit} class,
     * this writes only the selected piece of the image to the sink.
     */
    public void writeImage(BufferedImage image, OutputStream out,
                           Rectangle rect) throws IOException
    {
        // /////////////////////////////////////////////////////////////
        // Verify image type and constrains (checks should be relocated)
        // /////////////////////////////////////////////////////////////

        int imageType = image.getType();
        if (imageType != BufferedImage.TYPE_INT_ARGB &&
            imageType != BufferedImage.TYPE_INT_RGB)
        {
            throw new TechnicalException(
                "This codec only works with TYPE_INT_ARGB and TYPE_INT_RGB images. ("
                    + image.getType() + ")");
        }

        // A non-null rectangle must lie fully inside the image bounds; otherwise nothing is
        // written.
        if (rect != null &&
            (rect.x < 0 ||
             rect.y < 0 ||
             rect.x + rect.width > image.getWidth() ||
             rect.y + rect.height > image.getHeight()))
        {
            Rectangle r2 = new Rectangle(0,
                                         0,
                                         image.getWidth(),
                                         image.getHeight());
            throw new TechnicalException(
                    "The cached area must be inside the image.  ("
                        + rect + " not inside " + r2 + ")");
        }

        // /////////////////////////////////////////////////////////////
        // Encode the header table for the file.
        // /////////////////////////////////////////////////////////////
        int w = rect == null ? image.getWidth() : rect.width;
        int h = rect == null ? image.getHeight() : rect.height;
        int yOffset = rect == null ? 0 : rect.y;
        int xOffset = rect == null ? 0 : rect.x;

        int scanLineSize; // line size padded to a multiple of 4 bytes
        {
            // ARGB pixels take 4 bytes and RGB pixels take 3, matching the 32-bit and 24-bit
            // formats the reader accepts.
            int pixelSize = imageType == BufferedImage.TYPE_INT_ARGB ? 4 : 3;
            scanLineSize = w * pixelSize;
            if (scanLineSize % 4 != 0)
            {
                scanLineSize = (scanLineSize / 4 + 1) * 4;
            }
        }

        int headerSize = 26;
        // For example, a 1024x768 ARGB image gives 4096 * 768 + 26 = 3145754 bytes.
        int fileSize =
            scanLineSize * h  // the pixel data
                + headerSize; // the header table
        // The buffer is at least as large as the header, one padded row and one full-width image
        // row, so a single array serves both the header and every pixel row.
        byte[] scrap = Closet.getByteArray(Math.max(
                                          scanLineSize,
                                          Math.max(
                                                  (imageType ==
                                           BufferedImage.TYPE_INT_ARGB
                                                       ? 4
                                                       : 3)
                                                       * image.getWidth(),
                                                  headerSize)));

        scrap[0] = 'B';
        scrap[1] = 'M';

        // The file size is stored little-endian, low byte first, just as the reader assembles it.
        scrap[2] = (byte) ((fileSize >> 0) & 0xFF); // set first 8 bits
        scrap[3] = (byte) ((fileSize >> 8) & 0xFF); // set next 8 bits
        scrap[4] = (byte) ((fileSize >> 16) & 0xFF); // set next 8 bits
        scrap[5] = (byte) ((fileSize >> 24) & 0xFF); // set last 8 bits

        // reserved
        scrap[6] = 0;
        scrap[7] = 0;
        scrap[8] = 0;
        scrap[9] = 0;

        // Bytes 10 to 13 give the offset of the pixel data, which begins right after the 26-byte
        // header.
        scrap[10] = (byte) ((headerSize >> 0) & 0xFF);// first byte of header
        // size
        scrap[11] = (byte) ((headerSize >> 8) & 0xFF);
        scrap[12] = (byte) ((headerSize >> 16) & 0xFF);
        scrap[13] = (byte) ((headerSize >> 24) & 0xFF);

        // a 12 byte header, the only size this toolkit reads
        scrap[14] = (byte) 12;
        scrap[15] = 0;
        scrap[16] = 0;
        scrap[17] = 0;

        // Only the low 16 bits of w and h are stored, matching the 16-bit fields that readImage
        // decodes.
        scrap[18] = (byte) (w >> 0 & 0xFF);
        scrap[19] = (byte) (w >> 8 & 0xFF);

        scrap[20] = (byte) (h >> 0 & 0xFF);
        scrap[21] = (byte) (h >> 8 & 0xFF);

        // number planes
        scrap[22] = 1;
        scrap[23] = 0;

        // bit count
        if (imageType == BufferedImage.TYPE_INT_ARGB)
        {
            // The bit count chosen here decides which image type readImage will create when the
            // file is read back.
            scrap[24] = (byte) 32;
        } else
        {
            scrap[24] = (byte) 24;
        }
        scrap[25] = 0;

        // Only the 26 header bytes are written; the same buffer is then overwritten by the pixel
        // rows.
        out.write(scrap, 0, headerSize);

        // /////////////////////////////////////////////////////////////
        // Encode the pixel data
        // /////////////////////////////////////////////////////////////

        int[] intArray = Closet.getIntArray(w);

        // move bytes from image to byte array
        int y, x;
        if (imageType == BufferedImage.TYPE_INT_ARGB) // ARGB
        {
            // Rows run from yOffset + h - 1 down to yOffset, bottom first, matching the order the
            // reader expects.
            for (y = h + yOffset - 1; y >= yOffset; y--)
            {
                // Copies w packed ints of row y, starting at column xOffset, into the row buffer.
                image.getRaster().getDataElements(xOffset, y, w, 1, intArray);

                for (x = 0; x < intArray.length; x++)
                {
                    // 0xAARRGGBB is written as B, G, R, A; for example, 0x80302010 becomes 0x10,
                    // 0x20, 0x30, 0x80.
                    scrap[4 * x + 0] = (byte) ((intArray[x] >> 0) & 0xFF);
                    scrap[4 * x + 1] = (byte) ((intArray[x] >> 8) & 0xFF);
                    scrap[4 * x + 2] = (byte) ((intArray[x] >> 16) & 0xFF);
                    scrap[4 * x + 3] = (byte) ((intArray[x] >> 24) & 0xFF);
                }

                // The full padded length is written, so every row occupies scanLineSize bytes, as
                // the reader requires.
                out.write(scrap, 0, scanLineSize);
            }
        } else if (imageType == BufferedImage.TYPE_INT_RGB) // RGB
        {
            for (y = h + yOffset - 1; y >= yOffset; y--)
            {
                image.getRaster().getDataElements(xOffset, y, w, 1, intArray);

                for (x = 0; x < intArray.length; x++)
                {
                    // The top byte of each RGB int is not written, leaving 3 bytes per pixel.
                    scrap[3 * x + 0] = (byte) ((intArray[x] >> 0) & 0xFF);
                    scrap[3 * x + 1] = (byte) ((intArray[x] >> 8) & 0xFF);
                    scrap[3 * x + 2] = (byte) ((intArray[x] >> 16) & 0xFF);
                }

                out.write(scrap, 0, scanLineSize);
            }
        } else
        {
            throw new TechnicalException(
                "This codec only works with TYPE_INT_ARGB and TYPE_INT_RGB images. ("
                    + image.getType() + ")");
        }

        // Both scratch arrays are returned to the pool for later calls.
        Closet.putByteArray(scrap);
        Closet.putIntArray(intArray);
    }
}
