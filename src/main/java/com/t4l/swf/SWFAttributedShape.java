package com.t4l.swf;

import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSFillStyle;
import com.flagstone.transform.FSLineStyle;
import com.flagstone.transform.datatype.ColorTransform;
import com.flagstone.transform.fillstyle.FillStyle;
import com.flagstone.transform.fillstyle.FocalGradientFill;
import com.flagstone.transform.fillstyle.Gradient;
import com.flagstone.transform.fillstyle.GradientFill;
import com.flagstone.transform.fillstyle.GradientType;
import com.flagstone.transform.fillstyle.SolidFill;
import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.linestyle.LineStyle1;
import com.flagstone.transform.linestyle.LineStyle2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A shape as SWF defines it: path segments whose left and right sides each name a fill, and a
 * line style for their outline. For painting, the segments of each fill are joined into closed
 * outlines (the segments that have the fill on their other side are turned round first), and the
 * segments of each line style into strokes. The shape keeps a placement transform and a colour
 * transform of its own, so copies can be moved and recoloured while sharing the outline.
 */
public class SWFAttributedShape extends SWFRenderable {
   /** Half the side of the square that SWF gradients are defined on, in pixels (16384 twips). */
   static final float GRADIENT_SQUARE = 16384 / 20f;

   Vector instructions;
   Outline outline;
   AffineTransform transform = new AffineTransform();
   /** Colour transform: multipliers and additions for red, green, blue and alpha. */
   float[] multiply = { 1, 1, 1, 1 };
   float[] add = { 0, 0, 0, 0 };
   /** The colour of the fill that glyph outlines take from their text. */
   Color startingFill = Color.black;

   /**
    * @param instructions Segment, SetFill, SetAltFill and SetLine steps, with coordinates in
    * pixels; they are kept, not copied, and must not change afterwards.
    */
   public SWFAttributedShape( Vector instructions ) {
      this.instructions = instructions;
      this.outline = new Outline();
   }

   public Object clone() {
      SWFAttributedShape s = new SWFAttributedShape( instructions );
      s.outline = outline;
      s.transform = new AffineTransform( transform );
      s.multiply = multiply.clone();
      s.add = add.clone();
      s.startingFill = startingFill;
      return s;
   }

   SWFRenderable place( FSCoordTransform coordTransform, FSColorTransform colorTransform, float progress ) {
      SWFAttributedShape s = ( SWFAttributedShape )clone();
      if ( coordTransform != null ) {
         s.transform( SWFDocument.convert( coordTransform ) );
      }
      s.transform( colorTransform );
      return s;
   }

   /**
    * Applies the transform after the shape's current one.
    */
   public void transform( AffineTransform affine ) {
      AffineTransform t = new AffineTransform( affine );
      t.concatenate( transform );
      transform = t;
   }

   /**
    * Applies the colour transform after the shape's current one.
    */
   public void transform( FSColorTransform colorTransform ) {
      if ( colorTransform == null ) {
         return;
      }
      ColorTransform c = colorTransform.getColorTransform();
      float[] m = { c.getMultiplyRed(), c.getMultiplyGreen(), c.getMultiplyBlue(), c.getMultiplyAlpha() };
      float[] a = { c.getAddRed(), c.getAddGreen(), c.getAddBlue(), c.getAddAlpha() };
      for ( int i = 0 ; i < 4 ; i++ ) {
         add[i] = add[i] * m[i] + a[i];
         multiply[i] = multiply[i] * m[i];
      }
   }

   /**
    * Sets the colour of the fill that glyph outlines take from their text; null keeps black.
    */
   public void setStartingFill( FSColor color ) {
      startingFill = color == null ? Color.black : SWFDocument.convert( color );
   }

   Color transformColor( Color c ) {
      int[] v = { c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() };
      for ( int i = 0 ; i < 4 ; i++ ) {
         v[i] = Math.max( 0, Math.min( 255, Math.round( v[i] * multiply[i] + add[i] ) ) );
      }
      return new Color( v[0], v[1], v[2], v[3] );
   }

   Color transformColor( com.flagstone.transform.datatype.Color c ) {
      return transformColor( new Color( c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() ) );
   }

   public void paint( Graphics2D g ) {
      outline.build( instructions );
      Graphics2D g2 = ( Graphics2D )g.create();
      try {
         g2.transform( transform );
         for ( int i = 0 ; i < outline.fills.size() ; i++ ) {
            FSFillStyle fill = ( FSFillStyle )outline.fills.get( i );
            Paint paint = createPaint( fill );
            if ( paint != null ) {
               g2.setPaint( paint );
               g2.fill( ( GeneralPath )outline.fillPaths.get( fill ) );
            }
         }
         for ( int i = 0 ; i < outline.lines.size() ; i++ ) {
            FSLineStyle line = ( FSLineStyle )outline.lines.get( i );
            LineStyle style = line.getLineStyle();
            int width = 20;
            com.flagstone.transform.datatype.Color color = null;
            if ( style instanceof LineStyle1 ) {
               width = ( ( LineStyle1 )style ).getWidth();
               color = ( ( LineStyle1 )style ).getColor();
            }
            else if ( style instanceof LineStyle2 ) {
               width = ( ( LineStyle2 )style ).getWidth();
               color = ( ( LineStyle2 )style ).getColor();
            }
            g2.setColor( color == null ? transformColor( Color.black ) : transformColor( color ) );
            // A width of 0 is a hairline of one pixel.
            g2.setStroke( new BasicStroke( Math.max( width / 20f, 1f ), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
            g2.draw( ( GeneralPath )outline.linePaths.get( line ) );
         }
      }
      finally {
         g2.dispose();
      }
   }

   /**
    * The paint of a fill, recoloured; null for fills that are not drawn (bitmap fills).
    */
   Paint createPaint( FSFillStyle fill ) {
      FillStyle style = fill.getFillStyle();
      if ( style == null ) {
         return transformColor( startingFill );
      }
      if ( style instanceof SolidFill ) {
         return transformColor( ( ( SolidFill )style ).getColor() );
      }
      if ( style instanceof GradientFill ) {
         GradientFill gradient = ( GradientFill )style;
         return createGradient( gradient.getGradients(), SWFDocument.convert( gradient.getTransform() ),
               gradient.getType() == GradientType.RADIAL, 0 );
      }
      if ( style instanceof FocalGradientFill ) {
         FocalGradientFill gradient = ( FocalGradientFill )style;
         return createGradient( gradient.getGradients(), SWFDocument.convert( gradient.getTransform() ), true,
               gradient.getFocalPoint() );
      }
      return null;
   }

   Paint createGradient( List gradients, AffineTransform gradientTransform, boolean radial, float focalPoint ) {
      if ( gradients == null || gradients.size() == 0 ) {
         return null;
      }
      Vector fractions = new Vector();
      Vector colors = new Vector();
      float last = -1;
      for ( int i = 0 ; i < gradients.size() ; i++ ) {
         Gradient stop = ( Gradient )gradients.get( i );
         float f = stop.getRatio() / 255f;
         // Stops must rise strictly; a stop at the same place as the one before is moved on a little.
         if ( f <= last ) {
            f = last + 0.0001f;
         }
         if ( f > 1 ) {
            break;
         }
         fractions.add( new Float( f ) );
         colors.add( transformColor( stop.getColor() ) );
         last = f;
      }
      if ( colors.size() == 1 ) {
         return ( Color )colors.get( 0 );
      }
      float[] fr = new float[fractions.size()];
      for ( int i = 0 ; i < fr.length ; i++ ) {
         fr[i] = ( ( Float )fractions.get( i ) ).floatValue();
      }
      Color[] c = ( Color[] )colors.toArray( new Color[colors.size()] );
      try {
         if ( radial ) {
            return new RadialGradientPaint( new Point2D.Float( 0, 0 ), GRADIENT_SQUARE,
                  new Point2D.Float( focalPoint * GRADIENT_SQUARE, 0 ), fr, c,
                  MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB,
                  gradientTransform );
         }
         return new LinearGradientPaint( new Point2D.Float( -GRADIENT_SQUARE, 0 ), new Point2D.Float( GRADIENT_SQUARE, 0 ),
               fr, c, MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB,
               gradientTransform );
      }
      catch ( RuntimeException e ) {
         // A gradient squeezed to nothing cannot be inverted; its first colour stands in.
         return c[0];
      }
   }

   /**
    * The painted area after the shape's transform, or null for an empty shape.
    */
   public Rectangle2D getBounds() {
      outline.build( instructions );
      Rectangle2D bounds = null;
      for ( int i = 0 ; i < outline.fills.size() ; i++ ) {
         bounds = union( bounds, ( GeneralPath )outline.fillPaths.get( outline.fills.get( i ) ), 0 );
      }
      for ( int i = 0 ; i < outline.lines.size() ; i++ ) {
         FSLineStyle line = ( FSLineStyle )outline.lines.get( i );
         LineStyle style = line.getLineStyle();
         int width = style instanceof LineStyle1 ? ( ( LineStyle1 )style ).getWidth()
               : style instanceof LineStyle2 ? ( ( LineStyle2 )style ).getWidth() : 20;
         bounds = union( bounds, ( GeneralPath )outline.linePaths.get( line ), Math.max( width / 20f, 1f ) / 2 );
      }
      return bounds;
   }

   private Rectangle2D union( Rectangle2D bounds, GeneralPath path, float grow ) {
      Rectangle2D r = path.getBounds2D();
      if ( grow > 0 ) {
         r = new Rectangle2D.Double( r.getX() - grow, r.getY() - grow, r.getWidth() + 2 * grow, r.getHeight() + 2 * grow );
      }
      r = transform.createTransformedShape( r ).getBounds2D();
      return bounds == null ? r : bounds.createUnion( r );
   }

   public Rectangle2D getBounds2D() {
      return getBounds();
   }

   /**
    * The closed outline of each fill and the stroke path of each line style, built once from the
    * instructions and shared by all copies of a shape.
    */
   static class Outline {
      boolean built = false;
      /** Fills and line styles in the order they first appear. */
      Vector fills = new Vector();
      Vector lines = new Vector();
      Hashtable fillPaths = new Hashtable();
      Hashtable linePaths = new Hashtable();

      synchronized void build( Vector instructions ) {
         if ( built ) {
            return;
         }
         built = true;
         Hashtable edges = new Hashtable();
         Hashtable lastLinePoint = new Hashtable();
         FSFillStyle fill0 = null;
         FSFillStyle fill1 = null;
         FSLineStyle line = null;
         float x = 0;
         float y = 0;
         for ( int i = 0 ; i < instructions.size() ; i++ ) {
            Object o = instructions.get( i );
            if ( o instanceof SetFill ) {
               fill0 = ( ( SetFill )o ).fill;
            }
            else if ( o instanceof SetAltFill ) {
               fill1 = ( ( SetAltFill )o ).fill;
            }
            else if ( o instanceof SetLine ) {
               line = ( ( SetLine )o ).line;
            }
            else if ( o instanceof Segment ) {
               Segment s = ( Segment )o;
               if ( s.type == 0 ) {
                  x = s.data[0];
                  y = s.data[1];
                  continue;
               }
               float[] e;
               if ( s.type == 2 ) {
                  e = new float[] { x, y, s.data[0], s.data[1], s.data[2], s.data[3] };
               }
               else {
                  e = new float[] { x, y, s.data[0], s.data[1] };
               }
               if ( fill0 != null ) {
                  addEdge( edges, fill0, e );
               }
               if ( fill1 != null ) {
                  addEdge( edges, fill1, reverse( e ) );
               }
               if ( line != null ) {
                  GeneralPath p = ( GeneralPath )linePaths.get( line );
                  if ( p == null ) {
                     p = new GeneralPath();
                     linePaths.put( line, p );
                     lines.add( line );
                  }
                  Point2D last = ( Point2D )lastLinePoint.get( line );
                  if ( last == null || last.getX() != e[0] || last.getY() != e[1] ) {
                     p.moveTo( e[0], e[1] );
                  }
                  append( p, e );
                  lastLinePoint.put( line, new Point2D.Float( e[e.length - 2], e[e.length - 1] ) );
               }
               x = e[e.length - 2];
               y = e[e.length - 1];
            }
         }
         for ( int i = 0 ; i < fills.size() ; i++ ) {
            Object fill = fills.get( i );
            fillPaths.put( fill, join( ( Vector )edges.get( fill ) ) );
         }
      }

      private void addEdge( Hashtable edges, FSFillStyle fill, float[] e ) {
         Vector v = ( Vector )edges.get( fill );
         if ( v == null ) {
            v = new Vector();
            edges.put( fill, v );
            fills.add( fill );
         }
         v.add( e );
      }

      static float[] reverse( float[] e ) {
         if ( e.length == 6 ) {
            return new float[] { e[4], e[5], e[2], e[3], e[0], e[1] };
         }
         return new float[] { e[2], e[3], e[0], e[1] };
      }

      static void append( GeneralPath p, float[] e ) {
         if ( e.length == 6 ) {
            p.quadTo( e[2], e[3], e[4], e[5] );
         }
         else {
            p.lineTo( e[2], e[3] );
         }
      }

      static String key( float x, float y ) {
         return Math.round( x * 100 ) + "," + Math.round( y * 100 );
      }

      /**
       * Joins the edges end to start into outlines: each outline starts with an unused edge and
       * goes on with an unused edge that starts where the last one ended.
       */
      static GeneralPath join( Vector edges ) {
         GeneralPath path = new GeneralPath( GeneralPath.WIND_EVEN_ODD );
         Hashtable byStart = new Hashtable();
         for ( int i = 0 ; i < edges.size() ; i++ ) {
            float[] e = ( float[] )edges.get( i );
            String k = key( e[0], e[1] );
            Vector v = ( Vector )byStart.get( k );
            if ( v == null ) {
               v = new Vector();
               byStart.put( k, v );
            }
            v.add( e );
         }
         boolean[] used = new boolean[edges.size()];
         Hashtable index = new Hashtable();
         for ( int i = 0 ; i < edges.size() ; i++ ) {
            index.put( edges.get( i ), new Integer( i ) );
         }
         for ( int i = 0 ; i < edges.size() ; i++ ) {
            if ( used[i] ) {
               continue;
            }
            float[] e = ( float[] )edges.get( i );
            used[i] = true;
            path.moveTo( e[0], e[1] );
            append( path, e );
            String startKey = key( e[0], e[1] );
            while ( true ) {
               String endKey = key( e[e.length - 2], e[e.length - 1] );
               if ( endKey.equals( startKey ) ) {
                  path.closePath();
                  break;
               }
               Vector candidates = ( Vector )byStart.get( endKey );
               float[] next = null;
               if ( candidates != null ) {
                  for ( int j = 0 ; j < candidates.size() ; j++ ) {
                     float[] c = ( float[] )candidates.get( j );
                     int ci = ( ( Integer )index.get( c ) ).intValue();
                     if ( !used[ci] ) {
                        next = c;
                        used[ci] = true;
                        break;
                     }
                  }
               }
               if ( next == null ) {
                  break;
               }
               append( path, next );
               e = next;
            }
         }
         return path;
      }
   }
}
