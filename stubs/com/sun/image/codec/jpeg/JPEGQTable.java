/*
 * Replacement for com.sun.image.codec.jpeg.JPEGQTable, Sun's old JPEG codec (gone since JDK 7). A
 * class, as batik's TIFF encoder expects: it names it in every TIFF it writes, and calls nothing on
 * it; it only hands one from a JPEGDecodeParam on to a JPEGEncodeParam for JPEG-compressed TIFF,
 * which nothing here writes.
 */
package com.sun.image.codec.jpeg;

public class JPEGQTable
{
}
