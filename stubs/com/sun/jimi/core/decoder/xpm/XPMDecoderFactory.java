/*
 * Replacement for com.sun.jimi.core.decoder.xpm.XPMDecoderFactory of Sun's Jimi image library.
 * javax.imageio has no XPM reader, so this is a small reader of the plain-text XPM (version 3)
 * format: a C array of strings holding "<width> <height> <colors> <chars per pixel>", one line per
 * color ("<chars> c <color>", where the color is #RGB in hex, a basic X11 name or None for
 * transparent), then one string per row of pixels.
 */
package com.sun.jimi.core.decoder.xpm;

import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class XPMDecoderFactory implements JimiDecoderFactory
{
  /** The X11 colors by name that this reader knows. */
  private static final Hashtable NAMED = new Hashtable();
  static
  {
    NAMED.put("black", new Integer(0x000000));
    NAMED.put("white", new Integer(0xffffff));
    NAMED.put("red", new Integer(0xff0000));
    NAMED.put("green", new Integer(0x00ff00));
    NAMED.put("blue", new Integer(0x0000ff));
    NAMED.put("yellow", new Integer(0xffff00));
    NAMED.put("cyan", new Integer(0x00ffff));
    NAMED.put("magenta", new Integer(0xff00ff));
    NAMED.put("gray", new Integer(0xbebebe));
    NAMED.put("grey", new Integer(0xbebebe));
  }

  public XPMDecoderFactory()
  {
  }

  public BufferedImage decodeImage(InputStream in) throws JimiException
  {
    Vector strings = readStrings(readText(in));
    if (strings.size() < 1)
    {
      throw new JimiException("Not an XPM image");
    }
    StringTokenizer values = new StringTokenizer((String) strings.get(0));
    int width, height, colorCount, cpp;
    try
    {
      width = Integer.parseInt(values.nextToken());
      height = Integer.parseInt(values.nextToken());
      colorCount = Integer.parseInt(values.nextToken());
      cpp = Integer.parseInt(values.nextToken());
    }
    catch (RuntimeException e)
    {
      throw new JimiException("The XPM values line is not valid", e);
    }
    if (strings.size() < 1 + colorCount + height)
    {
      throw new JimiException("The XPM data is too short");
    }

    Hashtable colors = new Hashtable();
    for (int i = 0; i < colorCount; i++)
    {
      String line = (String) strings.get(1 + i);
      if (line.length() < cpp)
      {
        throw new JimiException("The XPM color line \"" + line + "\" is not valid");
      }
      colors.put(line.substring(0, cpp), new Integer(parseColorLine(line.substring(cpp))));
    }

    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < height; y++)
    {
      String row = (String) strings.get(1 + colorCount + y);
      for (int x = 0; x < width; x++)
      {
        Integer argb = (x + 1) * cpp <= row.length() ? (Integer) colors.get(row.substring(x * cpp, (x + 1) * cpp)) : null;
        if (argb == null)
        {
          throw new JimiException("The XPM pixel at " + x + "," + y + " has no color");
        }
        image.setRGB(x, y, argb.intValue());
      }
    }
    return image;
  }

  /**
   * Reads the color of a color line (after its pixel characters) as ARGB. The "c" (color) key
   * wins; otherwise the grayscale keys "g" and "g4" or the mono key "m" are used.
   */
  private static int parseColorLine(String s) throws JimiException
  {
    Hashtable byKey = new Hashtable();
    String key = null;
    StringBuffer value = null;
    StringTokenizer t = new StringTokenizer(s);
    while (t.hasMoreTokens())
    {
      String token = t.nextToken();
      if (token.equals("c") || token.equals("m") || token.equals("g") || token.equals("g4") || token.equals("s"))
      {
        if (key != null) byKey.put(key, value.toString());
        key = token;
        value = new StringBuffer();
      }
      else if (value != null)
      {
        if (value.length() > 0) value.append(' ');
        value.append(token);
      }
    }
    if (key != null) byKey.put(key, value.toString());
    String[] order = {"c", "g", "g4", "m"};
    for (int i = 0; i < order.length; i++)
    {
      String color = (String) byKey.get(order[i]);
      if (color != null && color.length() > 0)
      {
        return parseColor(color);
      }
    }
    throw new JimiException("The XPM color line \"" + s + "\" has no color");
  }

  /** Reads #RGB (1 to 4 hex digits a channel), None, a known name, or grayN / greyN (N in percent). */
  private static int parseColor(String color) throws JimiException
  {
    if (color.equalsIgnoreCase("none"))
    {
      return 0;
    }
    if (color.startsWith("#"))
    {
      String hex = color.substring(1);
      int digits = hex.length() / 3;
      if (digits < 1 || digits > 4 || hex.length() % 3 != 0)
      {
        throw new JimiException("Unknown XPM color " + color);
      }
      int argb = 0xff;
      try
      {
        for (int i = 0; i < 3; i++)
        {
          int v = Integer.parseInt(hex.substring(i * digits, (i + 1) * digits), 16);
          int max = (1 << (4 * digits)) - 1;
          argb = (argb << 8) | Math.round(v * 255f / max);
        }
      }
      catch (NumberFormatException e)
      {
        throw new JimiException("Unknown XPM color " + color, e);
      }
      return argb;
    }
    String name = color.toLowerCase().replaceAll("\\s", "");
    Integer rgb = (Integer) NAMED.get(name);
    if (rgb != null)
    {
      return 0xff000000 | rgb.intValue();
    }
    if ((name.startsWith("gray") || name.startsWith("grey")) && name.length() > 4)
    {
      try
      {
        int percent = Integer.parseInt(name.substring(4));
        if (percent >= 0 && percent <= 100)
        {
          int v = Math.round(percent * 255f / 100);
          return 0xff000000 | (v << 16) | (v << 8) | v;
        }
      }
      catch (NumberFormatException e)
      {
      }
    }
    throw new JimiException("Unknown XPM color " + color);
  }

  /** Collects the C string literals of the text in order, skipping comments. */
  private static Vector readStrings(String text)
  {
    Vector strings = new Vector();
    int i = 0;
    int n = text.length();
    while (i < n)
    {
      char c = text.charAt(i);
      if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*')
      {
        int end = text.indexOf("*/", i + 2);
        i = end < 0 ? n : end + 2;
      }
      else if (c == '"')
      {
        StringBuffer sb = new StringBuffer();
        i++;
        while (i < n && text.charAt(i) != '"')
        {
          if (text.charAt(i) == '\\' && i + 1 < n)
          {
            i++;
          }
          sb.append(text.charAt(i));
          i++;
        }
        strings.add(sb.toString());
        i++;
      }
      else
      {
        i++;
      }
    }
    return strings;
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
      throw new JimiException("The XPM image could not be read", e);
    }
  }
}
