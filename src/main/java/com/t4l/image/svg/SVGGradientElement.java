/*
 * Turns an SVG linearGradient or radialGradient tag into an AWT Paint sized against a given
 * rectangle. get dispatches on the tag name, and both builders follow the same path. They parse
 * geometry through SVGUtils, collect the stop children, and return a plain Color when the geometry
 * has no length. Otherwise they build parallel arrays of stop colors and offsets for the gradient
 * class. Any exception during parsing is swallowed by get, so callers see null for an unknown tag,
 * a gradient with no stops, or malformed values.
 */
package com.t4l.image.svg;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * This is the handler class for SVG gradients.
 * 
 */
public class SVGGradientElement
{
  /**
   * Returns null rather than throwing for any tag name other than the two gradient types, and for
   * any failure inside the builders, including the no-stops IllegalArgumentException.
   */
  public static Paint get(XMLTag tag, Rectangle2D rect)
  {
    String type = tag.getName();

    try
    {
      if (type.equals(SVGUtils.SVG_LINEAR_GRADIENT))
        return getLinearPaint(tag,rect);
      else if (type.equals(SVGUtils.SVG_RADIAL_GRADIENT))
        return getRadialPaint(tag,rect);

      return null;
    } catch(Exception e)
    {
      return null;
    }
  }

  private static Paint getLinearPaint(XMLTag tag, Rectangle2D rect)
  {
    String x1 = SVGUtils.getValueFromTag(tag,null,SVGUtils.SVG_ATTRIB_X1);
    String y1 = SVGUtils.getValueFromTag(tag,null,SVGUtils.SVG_ATTRIB_Y1);
    String x2 = SVGUtils.getValueFromTag(tag,null,SVGUtils.SVG_ATTRIB_X2);
    String y2 = SVGUtils.getValueFromTag(tag,null,SVGUtils.SVG_ATTRIB_Y2);

    // Coordinates are parsed against rect, so relative units resolve to the target shape's bounds.
    double dx1 = SVGUtils.parseUnit(x1,rect,null);
    double dy1 = SVGUtils.parseUnit(y1,rect,null);
    double dx2 = SVGUtils.parseUnit(x2,rect,null);
    double dy2 = SVGUtils.parseUnit(y2,rect,null);

    // read off the color stops from the gradient
    Vector xmlVector = new Vector();

    // Only direct children named as stops count, and other child tags are skipped.
    for(int i=0;i<tag.getTagCount();i++)
    {
      XMLTag t = tag.getTag(i);

      if ((t != null) && (t.getName().equals(SVGUtils.SVG_ATTRIB_STOP)))
        xmlVector.add(t);
    }
    
    if (xmlVector.size() == 0)
      throw new IllegalArgumentException("There are not enough color stops in the gradient");

    // generate the appropriate points, colors, and distances from the
    // gradient information
    Point2D startPoint = new Point2D.Double(dx1,dy1);
    Point2D endPoint = new Point2D.Double(dx2,dy2);
    
    // is this possible?  a degenerate gradient?
    if (startPoint.equals(endPoint))
    {
      // there really should only be one color stop
      XMLTag stop = (XMLTag)(xmlVector.get(xmlVector.size()-1));
      String sc = SVGUtils.getValueFromTag(stop,tag,SVGUtils.SVG_ATTRIB_STOP_COLOR);
      String so = SVGUtils.getValueFromTag(stop,tag,SVGUtils.SVG_ATTRIB_STOP_OPACITY);
      
      // A stop without a color is white, and a missing opacity means fully opaque; opacity is
      // applied only when the parsed value is neither 1 nor Double.MIN_VALUE.
      Color c = Color.white;
      if (sc != null)
        c = SVGUtils.parseColor(sc,c);
        
      double opacity = 1;
      if (so != null)
        opacity = SVGUtils.parseUnit(so,rect,null);
        
      if ((opacity != Double.MIN_VALUE) && (opacity != 1))
        c = SVGUtils.setOpacity(c,opacity);

      return c;
    }

    // idiot-proof the gradient
    int stops = xmlVector.size();
    Color colors[] = new Color[stops];
    // Holds one offset per stop after the first, so its length is stops-1; the first stop's offset
    // is not read.
    float I[] = new float[stops-1];
    
    // enter the color stops into this gradient
    for(int i=0;i<stops;i++)
    {
      XMLTag stop = (XMLTag)(xmlVector.get(i));
      String sc = SVGUtils.getValueFromTag(stop,tag,SVGUtils.SVG_ATTRIB_STOP_COLOR);
      String so = SVGUtils.getValueFromTag(stop,tag,SVGUtils.SVG_ATTRIB_STOP_OPACITY);

      Color c = Color.white;
      if (sc != null)
        c = SVGUtils.parseColor(sc,c);
        
      double opacity = 1;
      if (so != null)
        opacity = SVGUtils.parseUnit(so,rect,null);
        
      if ((opacity != Double.MIN_VALUE) && (opacity != 1))
        c = SVGUtils.setOpacity(c,opacity);

      colors[i] = c;
      
      if (i > 0) // the first one is always zero
      {
        // Offsets are parsed with no rectangle, so they are not scaled to the shape. Zero or
        // negative offsets become 0.1: stop offsets 0, 0.5, 1 give I = {0.5, 1}, and offsets 0, 0,
        // 1 give I = {0.1, 1}.
        float interval = (float)SVGUtils.parseUnit(SVGUtils.getValueFromTag(stop,null,"offset"),null,null);
        if (interval <= 0)
          interval = 0.1f;
        I[i-1] = interval;
      }
    }
    
    // These checks only print diagnostics to standard output, and construction goes ahead
    // regardless.
    if (startPoint == null)
      System.out.println("startpoint is null");
    if (endPoint == null)
      System.out.println("end point is null");
    if (startPoint.equals(endPoint))
      System.out.println("start == end");
    if (I == null)
      System.out.println("I is null");
    if (colors == null)
      System.out.println("colors is null");
    if (I.length != colors.length - 1)
      System.out.println("I is too long");
    if (colors.length < 2)
      System.out.println("colors is less than 2");
      
    // create the new gradient
    return new GradientPaintExt(startPoint,endPoint,I,colors);
  }
  
  private static Paint getRadialPaint(XMLTag tag, Rectangle2D rect)
  {
    String cx = SVGUtils.getValueFromTag(tag,null,SVGUtils.SVG_ATTRIB_CX);
    String cy = SVGUtils.getValueFromTag(tag,null,SVGUtils.SVG_ATTRIB_CY);
    String r = SVGUtils.getValueFromTag(tag,null,SVGUtils.SVG_ATTRIB_R);

    // get the values off the tag
    double dcx = SVGUtils.parseUnit(cx,rect,null);
    double dcy = SVGUtils.parseUnit(cy,rect,null);
    double dr = SVGUtils.parseUnit(r,rect,null);

    // read off the color stops
    Vector xmlVector = new Vector();
    
    for(int i=0;i<tag.getTagCount();i++)
    {
      XMLTag t = tag.getTag(i);

      if ((t != null) && (t.getName().equals(SVGUtils.SVG_ATTRIB_STOP)))
        xmlVector.add(t);
    }
    
    if (xmlVector.size() == 0)
      throw new IllegalArgumentException("There are not enough color stops in the gradient");
    
    // The radius is expressed as a second point, the center shifted left by r: cx=50, r=20 gives
    // (30, cy). When r is 0 the two points are equal, which is the degenerate case below.
    Point2D outerPoint = new Point2D.Double(dcx-dr,dcy);
    Point2D centerPoint = new Point2D.Double(dcx,dcy);
    
    // is this a degenerate gradient?
    if (outerPoint.equals(centerPoint))
    {
      // there really should only be one color stop
      XMLTag stop = (XMLTag)(xmlVector.get(xmlVector.size()-1));
      String sc = SVGUtils.getValueFromTag(stop,tag,SVGUtils.SVG_ATTRIB_STOP_COLOR);
      String so = SVGUtils.getValueFromTag(stop,tag,SVGUtils.SVG_ATTRIB_STOP_OPACITY);
      
      Color c = Color.white;
      if (sc != null)
        c = SVGUtils.parseColor(sc,c);
        
      double opacity = 1;
      if (so != null)
        opacity = SVGUtils.parseUnit(so,rect,null);
        
      if ((opacity != Double.MIN_VALUE) && (opacity != 1))
        c = SVGUtils.setOpacity(c,opacity);

      return c;
    }

    // idiot-proof the gradient
    int stops = xmlVector.size();
    Color colors[] = new Color[stops];
    float I[] = new float[stops-1];
    
    // enter the color stops into this gradient
    for(int i=0;i<stops;i++)
    {
      XMLTag stop = (XMLTag)(xmlVector.get(i));
      String sc = SVGUtils.getValueFromTag(stop,tag,SVGUtils.SVG_ATTRIB_STOP_COLOR);
      String so = SVGUtils.getValueFromTag(stop,tag,SVGUtils.SVG_ATTRIB_STOP_OPACITY);

      Color c = Color.white;
      if (sc != null)
        c = SVGUtils.parseColor(sc,c);
        
      double opacity = 1;
      if (so != null)
        opacity = SVGUtils.parseUnit(so,rect,null);
        
      if ((opacity != Double.MIN_VALUE) && (opacity != 1))
        c = SVGUtils.setOpacity(c,opacity);

      colors[i] = c;
      
      if (i > 0) // the first one is always zero
      {
        float interval = (float)SVGUtils.parseUnit(SVGUtils.getValueFromTag(stop,null,"offset"),null,null);
        if (interval <= 0)
          interval = 0.1f;
        I[i-1] = interval;
      }
    }
    
    if (outerPoint == null)
      System.out.println("outerPoint is null");
    if (centerPoint == null)
      System.out.println("centerPoint is null");
    if (outerPoint.equals(centerPoint))
      System.out.println("outerPoint(+" + outerPoint
          + ") == centerPoint(" + centerPoint + ")");
    if (I == null)
      System.out.println("I is null");
    if (colors == null)
      System.out.println("colors is null");
    if (I.length != colors.length - 1)
      System.out.println("I is too long");
    if (colors.length < 2)
      System.out.println("colors is less than 2");
      
    // The argument order differs from the linear case: colors come before the offset array here.
    return new CircularGradientPaintExt(outerPoint,centerPoint,colors,I);
  }
}
