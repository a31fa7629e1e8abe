/*
 * Replacement for com.sun.jimi.core.decoder.xbm.XBMDecoderFactory of Sun's Jimi image library.
 * javax.imageio has no XBM reader, so this is a small reader of the plain-text X bitmap format:
 * "#define <name>_width" and "_height" lines, then a C array of bytes (or, in the older X10 form,
 * of 16-bit shorts) holding the rows, each padded to whole units, with the leftmost pixel in the
 * lowest bit. A set bit is black, a clear bit white.
 */
package com.sun.jimi.core.decoder.xbm;

import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XBMDecoderFactory implements JimiDecoderFactory
{
  private static final Pattern WIDTH = Pattern.compile("#define\\s+\\S*width\\s+(\\d+)");
  private static final Pattern HEIGHT = Pattern.compile("#define\\s+\\S*height\\s+(\\d+)");
  private static final Pattern NUMBER = Pattern.compile("0[xX]([0-9a-fA-F]+)|(\\d+)");

  public XBMDecoderFactory()
  {
  }

  public BufferedImage decodeImage(InputStream in) throws JimiException
  {
    String text = readText(in).replaceAll("(?s)/\\*.*?\\*/", " ");
    Matcher w = WIDTH.matcher(text);
    Matcher h = HEIGHT.matcher(text);
    int open = text.indexOf('{');
    int close = text.indexOf('}', open + 1);
    if (!w.find() || !h.find() || open < 0 || close < 0)
    {
      throw new JimiException("Not an XBM image");
    }
    int width = Integer.parseInt(w.group(1));
    int height = Integer.parseInt(h.group(1));
    // The X10 form stores 16-bit shorts; the X11 form stores bytes.
    int unitBits = text.substring(0, open).indexOf("short") >= 0 ? 16 : 8;
    int unitsPerRow = (width + unitBits - 1) / unitBits;

    Matcher n = NUMBER.matcher(text.substring(open + 1, close));
    int[] units = new int[unitsPerRow * height];
    int count = 0;
    while (count < units.length && n.find())
    {
      units[count++] = n.group(1) != null ? Integer.parseInt(n.group(1), 16) : Integer.parseInt(n.group(2));
    }
    if (count < units.length)
    {
      throw new JimiException("The XBM data is too short: " + count + " of " + units.length + " values");
    }

    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        int unit = units[y * unitsPerRow + x / unitBits];
        boolean set = ((unit >> (x % unitBits)) & 1) != 0;
        image.setRGB(x, y, set ? 0x000000 : 0xffffff);
      }
    }
    return image;
  }

  private static String readText(InputStream in) throws JimiException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int k;
      while ((k = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, k);
      }
      return out.toString("ISO-8859-1");
    }
    catch (IOException e)
    {
      throw new JimiException("The XBM image could not be read", e);
    }
  }
}
