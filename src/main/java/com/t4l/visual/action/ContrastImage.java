/*
 * Records how two same-sized pixel regions differ and replays that difference onto an image. write
 * reads each row of the old region and the matching row of the new region. It stores the
 * per-channel difference modulo 256 after a 9-byte header, optionally deflated, and returns the
 * temporary file. add and subtract both route to performOperation, which checks the header against
 * the target rectangle and then adds or subtracts each stored byte into the image's pixels row by
 * row. Adding the file to the old pixels gives the new ones, and subtracting it from the new
 * pixels gives the old ones, so the file must be applied to a region in the matching state.
 */
package com.t4l.visual.action;

import com.t4l.Closet;
import com.t4l.TechnicalException;
import com.t4l.io.FileManager;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/*
    Stores the per-channel difference between two equally sized image regions
    in a temporary file, which can later be added to or subtracted from an image.
 */
class ContrastImage {

    /*****************************************************************/
    /*		WRITE						     */
    /*****************************************************************/
    public static File write(BufferedImage origImage, BufferedImage newImage, Rectangle oldArea, Rectangle newArea, boolean compress)
            throws IOException {
        // Both areas must match exactly, since each stored row is a pixel-by-pixel difference and
        // the header keeps only one width and height.
        if (oldArea.width != newArea.width) {
            throw new IllegalArgumentException("Area widths must be equal.");
        }
        if (oldArea.height != newArea.height) {
            throw new IllegalArgumentException("Area heights must be equal.");
        }

        File file = FileManager.createTempFile(null, "replace", "img", true);

        // Scratch rows are taken from Closet and handed back in the finally block whether or not
        // writing succeeds; row3 holds four bytes per pixel.
        int row1[] = Closet.getIntArray(oldArea.width);
        int row2[] = Closet.getIntArray(oldArea.width);
        byte row3[] = Closet.getByteArray(oldArea.width * 4);
        FileOutputStream out = null;
        Deflater deflater = null;

        try {
            out = new FileOutputStream(file);
            // Header layout is width then height as 4-byte little-endian ints, then a flag byte
            // that performOperation uses to decide whether to inflate. A width of 300 (0x12C) is
            // stored as 0x2C, 0x01, 0, 0.
            byte size[] = new byte[9];
            size[0] = (byte) (oldArea.width & 0xff);
            size[1] = (byte) ((oldArea.width >> 8) & 0xff);
            size[2] = (byte) ((oldArea.width >> 16) & 0xff);
            size[3] = (byte) ((oldArea.width >> 24) & 0xff);
            size[4] = (byte) (oldArea.height & 0xff);
            size[5] = (byte) ((oldArea.height >> 8) & 0xff);
            size[6] = (byte) ((oldArea.height >> 16) & 0xff);
            size[7] = (byte) ((oldArea.height >> 24) & 0xff);
            if (compress) {
                size[8] = 1;
            } else {
                size[8] = 0;
            }

            out.write(size, 0, size.length);

            OutputStream dOut;
            if (compress) {
                // The Deflater is created here rather than inside the stream so it can be ended in
                // finally, because a DeflaterOutputStream given its own Deflater does not end it
                // on close.
                deflater = new Deflater(Deflater.BEST_COMPRESSION);
                dOut = new DeflaterOutputStream(out, deflater);
            } else {
                dOut = out;
            }

            // Rows are walked in old-area coordinates, and subtracting this offset picks the
            // matching row of the new area. With oldArea.y 40 and newArea.y 10, old row 45 pairs
            // with new row 35.
            int newOldOffset = oldArea.y - newArea.y;
            for (int y = oldArea.y; y < (oldArea.y + oldArea.height); y++) {
                // The unpacking below treats each pixel as one int with alpha in the top byte,
                // then red, green and blue, so both rasters must hold int-packed ARGB data.
                origImage.getRaster().getDataElements(oldArea.x, y, oldArea.width, 1, row1);
                newImage.getRaster().getDataElements(newArea.x, y - newOldOffset, newArea.width, 1, row2);
                for (int x = 0; x < oldArea.width; x++) {
                    int a1, a2;
                    int r1, r2;
                    int g1, g2;
                    int b1, b2;
                    a1 = ((row1[x] >> 24) & 0xff);
                    r1 = ((row1[x] >> 16) & 0xff);
                    g1 = ((row1[x] >> 8) & 0xff);
                    b1 = ((row1[x] >> 0) & 0xff);

                    a2 = ((row2[x] >> 24) & 0xff);
                    r2 = ((row2[x] >> 16) & 0xff);
                    g2 = ((row2[x] >> 8) & 0xff);
                    b2 = ((row2[x] >> 0) & 0xff);
                    // Adding 256 keeps the difference non-negative so it fits one unsigned byte.
                    // For alpha 200 in the old pixel and 10 in the new one, (10 - 200 + 256) % 256
                    // = 66.
                    int a3 = (a2 - a1 + 256) % 256;
                    int r3 = (r2 - r1 + 256) % 256;
                    int g3 = (g2 - g1 + 256) % 256;
                    int b3 = (b2 - b1 + 256) % 256;
                    row3[4 * x] = (byte) a3;
                    row3[4 * x + 1] = (byte) r3;
                    row3[4 * x + 2] = (byte) g3;
                    row3[4 * x + 3] = (byte) b3;
                }
                dOut.write(row3, 0, row3.length);
            }
            // Closing the deflating stream writes the remaining compressed data and closes the
            // file stream under it, and the file is returned only after this.
            dOut.close(); //necessary to finish the compression
            return file;
        }//try
        finally {
            Closet.putIntArray(row1);
            Closet.putIntArray(row2);
            Closet.putByteArray(row3);
            if (deflater != null) {
                deflater.end();
            }
            if (out != null) {
                out.close();
            }
        }
    }//write(BufferedImage, BufferedImage, Rectangle, Rectangle, boolean)

    /*****************************************************************/
    /*		ADD    ADD    ADD    ADD    ADD    ADD           */
    /*****************************************************************/
    public static void add(BufferedImage img, File file, Rectangle r)
            throws IOException {
        // An m of 1 adds the stored difference, turning the old region's pixels into the new ones.
        performOperation(img, file, r, 1);
    }

    /*****************************************************************/
    /*		SUBTRACT   SUBTRACT     SUBTRACT    SUBTRACT       */
    /*****************************************************************/
    public static void subtract(BufferedImage img, File file, Rectangle r)
            throws IOException {
        // An m of -1 takes the stored difference away, turning the new region's pixels back into
        // the old ones.
        performOperation(img, file, r, -1);
    }

    /*****************************************************************/
    /*		OPERATION  OPERATION  OPERATION  OPERATION             */
    /*****************************************************************/
    private static void performOperation(BufferedImage img, File file, Rectangle r, int m)
            throws IOException {
        FileInputStream in = null;
        InputStream iIn = null;
        byte row1[] = Closet.getByteArray(r.width * 4);
        int row2[] = Closet.getIntArray(r.width);
        try {
            in = new FileInputStream(file);

            // read may return fewer bytes than asked, so the loop keeps reading until all 9 header
            // bytes arrive; if the stream ends first, EOFException is thrown.
            byte size[] = new byte[9];
            int t = in.read(size);
            int read = t;
            while (read < size.length && t != -1) {
                t = in.read(size, read, size.length - read);
                if (t != -1) {
                    read += t;
                }
            }
            if (t == -1) {
                throw new EOFException();
            }

            int w = ((size[0] & 0xff) << 0) + ((size[1] & 0xff) << 8)
                    + ((size[2] & 0xff) << 16) + ((size[3] & 0xff) << 24);
            int h = ((size[4] & 0xff) << 0) + ((size[5] & 0xff) << 8)
                    + ((size[6] & 0xff) << 16) + ((size[7] & 0xff) << 24);
            // Only the size is checked, not the position, so r may sit anywhere in img as long as
            // its width and height equal the stored ones.
            if (w != r.width || h != r.height) {
                throw new TechnicalException(r + " does not match " + w + "x" + h);
            }

            // Any non-zero flag means the rows after the header are deflated.
            int compression = size[8];
            if (compression == 0) {
                iIn = in;
            } else {
                iIn = new InflaterInputStream(in);
            }
            for (int y = r.y; y < (r.y + r.height); y++) {
                // Each row is read in full with the same partial-read loop as the header. A file
                // that ends early raises EOFException partway through, and the rows already
                // written into img stay changed.
                t = iIn.read(row1);
                read = t;
                while (read < row1.length && t != -1) {
                    t = iIn.read(row1, read, row1.length - read);
                    if (t != -1) {
                        read += t;
                    }
                }
                if (t == -1) {
                    throw new EOFException();
                }

                img.getRaster().getDataElements(r.x, y, r.width, 1, row2);
                for (int x = 0; x < r.width; x++) {
                    int a1, a2;
                    int r1, r2;
                    int g1, g2;
                    int b1, b2;
                    a1 = ((row2[x] >> 24) & 0xff);
                    r1 = ((row2[x] >> 16) & 0xff);
                    g1 = ((row2[x] >> 8) & 0xff);
                    b1 = ((row2[x] >> 0) & 0xff);

                    a2 = (row1[4 * x] & 0xff);
                    r2 = (row1[4 * x + 1] & 0xff);
                    g2 = (row1[4 * x + 2] & 0xff);
                    b2 = (row1[4 * x + 3] & 0xff);
                    // The stored byte is added or subtracted and wrapped into 0 to 255. Continuing
                    // the write example, adding 66 to 200 gives (200 + 66 + 256) % 256 = 10, and
                    // subtracting 66 from 10 gives (10 - 66 + 256) % 256 = 200.
                    int a3 = (a1 + (m * a2) + 256) % 256;
                    int r3 = (r1 + (m * r2) + 256) % 256;
                    int g3 = (g1 + (m * g2) + 256) % 256;
                    int b3 = (b1 + (m * b2) + 256) % 256;
                    // Each channel lies within 0 to 255, so shifting and adding rebuilds the
                    // packed ARGB int without carries between channels.
                    row2[x] = (a3 << 24) + (r3 << 16) + (g3 << 8) + (b3 << 0);
                }
                img.getRaster().setDataElements(r.x, y, r.width, 1, row2);
            }

        }//try
        finally {
            Closet.putByteArray(row1);
            Closet.putIntArray(row2);
            if (iIn != null) {
                iIn.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }//performOperation(BufferedImage, File, Rectangle, int)
}//class ContrastImage
