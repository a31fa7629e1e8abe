package com.t4l.image.svg;

import com.t4l.image.ImageUtilities;
import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import java.util.Base64;

/**
 * This handles the image tag for SVG image elements.
 * 
 */
public class SVGImageElement
{
  public static BufferedImage get(XMLTag tag)
  {
    XMLAttribute attrib = tag.getAttribute(SVGUtils.SVG_ATTRIB_XLINK);

    if (attrib == null)
      return null;

    // okay, we have the actual reference to the image 
    String resource = attrib.getAttribute();

    // it's an inline encoded image
    if (resource.startsWith("data:"))
    {
      try
      {
        return decode(resource);
      } catch(Exception e)
      {
        return null;
      }

    } else   // this is an actual URI
    {
      try
      {
        URL url = new URL(resource);
        return ImageUtilities.createBufferedImage(url);
      } catch(MalformedURLException e)
      {
        return null;
      }
    }
  }

  /**
   * This method decodes a base64 data URI into an image.
   * 
   * @param s the image data
   * @return the decoded image or null if there is an error
   */
  public static BufferedImage decode(String s)
  {
    Base64.Decoder decoder = Base64.getMimeDecoder();

    try
    {
      // extract the mime type from the string
      String type = s.substring(s.indexOf(":")+1,s.indexOf(";"));

      // get the actual base64-encoded bytes from the string
      String base = s.substring(s.indexOf(",")+1,s.length());
      byte data[] = decoder.decode(base);
      return ImageUtilities.createBufferedImage(data,ImageUtilities.convertMimeTypeToFileType(type));
    } catch(IllegalArgumentException e)
    {
      e.printStackTrace();
      return null;
    }
  }
}
