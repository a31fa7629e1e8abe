/*
 * Builds drawable objects from a movie's tag list. The constructor walks the tags in order, and
 * add dispatches on each tag's type and stores the result in objects under its Integer identifier.
 * FontInfo tags rename a font that is already stored, so they take effect only after their font's
 * definition. Shapes and font glyphs pass through createInstructions, which turns SWF shape
 * records (relative steps in twips) into absolute-pixel Segment, SetFill, SetAltFill and SetLine
 * steps for SWFAttributedShape. SWFText and SWFTextField are handed this document, and the static
 * convert helpers turn transforms and colours into their java.awt forms.
 */
package com.t4l.swf;

import com.flagstone.transform.Background;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSDefineTextField;
import com.flagstone.transform.FSFillStyle;
import com.flagstone.transform.FSLineStyle;
import com.flagstone.transform.FSMovieObject;
import com.flagstone.transform.FSText;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.datatype.CoordTransform;
import com.flagstone.transform.font.DefineFont;
import com.flagstone.transform.font.DefineFont2;
import com.flagstone.transform.font.DefineFont3;
import com.flagstone.transform.font.FontInfo;
import com.flagstone.transform.font.FontInfo2;
import com.flagstone.transform.shape.Curve;
import com.flagstone.transform.shape.Line;
import com.flagstone.transform.shape.Shape;
import com.flagstone.transform.shape.ShapeData;
import com.flagstone.transform.shape.ShapeStyle;
import com.flagstone.transform.shape.ShapeStyle2;
import com.flagstone.transform.shape.ShapeTag;
import com.flagstone.transform.text.DefineTextField;
import com.flagstone.transform.text.StaticTextTag;
import com.flagstone.transform.text.TextSpan;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The objects an SWF defines, by identifier: shapes, static texts and text fields as
 * SWFRenderables, and fonts as SWFFonts. Definitions the renderer does not draw (bitmaps, sounds,
 * sprites, buttons) are left out. Coordinates become pixels (twips / 20).
 */
public class SWFDocument {
   /**
    * Values are SWFAttributedShape, SWFFont, SWFText or SWFTextField. A later tag with the same
    * identifier replaces the earlier entry.
    */
   Hashtable objects = new Hashtable();
   /** The stage colour, or null when the SWF sets none. */
   Color background;

   /**
    * @param tags the FS* tags of a movie, in order.
    */
   public SWFDocument( List tags ) throws IOException {
      // Tags that are not FSMovieObjects are skipped, so the order of the remaining ones is kept.
      for ( int i = 0 ; i < tags.size() ; i++ ) {
         Object o = tags.get( i );
         if ( o instanceof FSMovieObject ) {
            add( ( FSMovieObject )o );
         }
      }
   }

   void add( FSMovieObject object ) throws IOException {
      MovieTag tag = object.getTag();
      // The tag's own fill and line lists are the starting style lists that shape records index
      // into.
      if ( tag instanceof ShapeTag ) {
         ShapeTag shape = ( ShapeTag )tag;
         Vector instructions = createInstructions( shape.getShape(), shape.getFillStyles(), shape.getLineStyles() );
         objects.put( new Integer( shape.getIdentifier() ), new SWFAttributedShape( instructions ) );
      }
      else if ( tag instanceof DefineFont ) {
         DefineFont font = ( DefineFont )tag;
         // DefineFont carries no name, so the name starts as null until a FontInfo tag sets it.
         // The third argument is 1024 twips in pixels (51.2).
         objects.put( new Integer( font.getIdentifier() ), new SWFFont( null, createGlyphs( font.getShapes() ), 1024 / 20f ) );
      }
      else if ( tag instanceof DefineFont2 ) {
         DefineFont2 font = ( DefineFont2 )tag;
         objects.put( new Integer( font.getIdentifier() ), new SWFFont( font.getName(), createGlyphs( font.getShapes() ), 1024 / 20f ) );
      }
      else if ( tag instanceof DefineFont3 ) {
         DefineFont3 font = ( DefineFont3 )tag;
         // DefineFont3 is given 20480 twips in pixels (1024) where the other font tags get 51.2.
         objects.put( new Integer( font.getIdentifier() ), new SWFFont( font.getName(), createGlyphs( font.getShapes() ), 20480 / 20f ) );
      }
      else if ( tag instanceof FontInfo ) {
         // Only a font already stored is renamed; a FontInfo tag that comes before its font
         // changes nothing.
         setFontName( ( ( FontInfo )tag ).getIdentifier(), ( ( FontInfo )tag ).getName() );
      }
      else if ( tag instanceof FontInfo2 ) {
         setFontName( ( ( FontInfo2 )tag ).getIdentifier(), ( ( FontInfo2 )tag ).getName() );
      }
      else if ( tag instanceof StaticTextTag ) {
         StaticTextTag text = ( StaticTextTag )tag;
         ArrayList records = new ArrayList();
         List spans = text.getSpans();
         for ( int i = 0 ; i < spans.size() ; i++ ) {
            // Each TextSpan is wrapped as an FSText record for SWFText.
            records.add( new FSText( ( TextSpan )spans.get( i ) ) );
         }
         SWFText swfText = new SWFText( this, records );
         // The text tag's placement matrix is applied once, when the SWFText is made, before any
         // later placement.
         if ( text.getTransform() != null ) {
            swfText.transform( new FSCoordTransform( text.getTransform() ) );
         }
         objects.put( new Integer( text.getIdentifier() ), swfText );
      }
      else if ( tag instanceof DefineTextField ) {
         // The movie object is reused when it is already an FSDefineTextField; otherwise the bare
         // tag is wrapped.
         FSDefineTextField field = object instanceof FSDefineTextField ? ( FSDefineTextField )object
               : new FSDefineTextField( ( DefineTextField )tag );
         objects.put( new Integer( ( ( DefineTextField )tag ).getIdentifier() ), new SWFTextField( this, field ) );
      }
      else if ( tag instanceof Background ) {
         com.flagstone.transform.datatype.Color c = ( ( Background )tag ).getColor();
         // The alpha is dropped, so the stage colour is always opaque. A later Background tag
         // overwrites this one.
         background = new Color( c.getRed(), c.getGreen(), c.getBlue() );
      }
   }

   private void setFontName( int id, String name ) {
      Object font = objects.get( new Integer( id ) );
      // An identifier that holds no SWFFont, or holds nothing, is ignored.
      if ( font instanceof SWFFont ) {
         ( ( SWFFont )font ).setName( name );
      }
   }

   /**
    * The object defined under the identifier, or null.
    */
   public Object get( int id ) {
      return objects.get( new Integer( id ) );
   }

   /**
    * Glyph shapes have no style lists, so createInstructions gets nulls and every positive fill
    * index maps to that call's glyph fill.
    */
   SWFAttributedShape[] createGlyphs( List glyphShapes ) throws IOException {
      SWFAttributedShape[] glyphs = new SWFAttributedShape[glyphShapes.size()];
      for ( int i = 0 ; i < glyphs.length ; i++ ) {
         glyphs[i] = new SWFAttributedShape( createInstructions( ( Shape )glyphShapes.get( i ), null, null ) );
      }
      return glyphs;
   }

   /**
    * Turns shape records into instructions. Style indexes count from 1 into the current style
    * lists, 0 meaning none; a record with new style lists replaces them. Without any fill list
    * (glyphs), fill 1 is the fill the text gives.
    */
   static Vector createInstructions( Shape shape, List fillStyles, List lineStyles ) throws IOException {
      Vector instructions = new Vector();
      // A null shape gives an empty list, which becomes a shape with no outline and null bounds.
      if ( shape == null ) {
         return instructions;
      }
      List records = shape.getObjects();
      // A shape held as a single undecoded ShapeData is decoded into records first.
      if ( records.size() == 1 && records.get( 0 ) instanceof ShapeData ) {
         records = Shape.shapeFromData( ( ShapeData )records.get( 0 ) ).getObjects();
      }
      // Its FillStyle is null, which SWFAttributedShape.createPaint paints with the text's
      // starting fill. Each call has one such object, so all of a glyph's edges fall under one
      // fill and are joined together.
      FSFillStyle glyphFill = new FSFillStyle( null );
      Vector fills = wrapFills( fillStyles );
      Vector lines = wrapLines( lineStyles );
      // The pen position stays in integer twips and is divided by 20 only when a step is emitted,
      // so rounding never accumulates.
      int x = 0;
      int y = 0;
      for ( int i = 0 ; i < records.size() ; i++ ) {
         Object r = records.get( i );
         if ( r instanceof ShapeStyle || r instanceof ShapeStyle2 ) {
            Integer moveX, moveY, fill0, fill1, line;
            List newFills, newLines;
            if ( r instanceof ShapeStyle ) {
               ShapeStyle s = ( ShapeStyle )r;
               moveX = s.getMoveX();
               moveY = s.getMoveY();
               fill0 = s.getFillStyle();
               fill1 = s.getAltFillStyle();
               line = s.getLineStyle();
               newFills = s.getFillStyles();
               newLines = s.getLineStyles();
            }
            else {
               ShapeStyle2 s = ( ShapeStyle2 )r;
               moveX = s.getMoveX();
               moveY = s.getMoveY();
               fill0 = s.getFillStyle();
               fill1 = s.getAltFillStyle();
               line = s.getLineStyle();
               newFills = s.getFillStyles();
               newLines = s.getLineStyles();
            }
            // Both lists are replaced together, even if only one is new; a null list becomes
            // empty.
            if ( ( newFills != null && newFills.size() > 0 ) || ( newLines != null && newLines.size() > 0 ) ) {
               fills = wrapFills( newFills );
               lines = wrapLines( newLines );
            }
            // Moves are absolute, and a missing coordinate counts as 0. For example, moveX 200
            // with moveY null gives Segment 0 at (10, 0).
            if ( moveX != null || moveY != null ) {
               x = moveX == null ? 0 : moveX.intValue();
               y = moveY == null ? 0 : moveY.intValue();
               instructions.add( new Segment( 0, new float[] { x / 20f, y / 20f } ) );
            }
            // Index 0 gives SetFill(null), so later segments add no edges to that side.
            if ( fill0 != null ) {
               instructions.add( new SetFill( fillAt( fills, fill0.intValue(), glyphFill ) ) );
            }
            if ( fill1 != null ) {
               instructions.add( new SetAltFill( fillAt( fills, fill1.intValue(), glyphFill ) ) );
            }
            if ( line != null ) {
               int index = line.intValue();
               // Zero or an index past the list gives SetLine(null), which stops stroking later
               // segments.
               instructions.add( new SetLine( index > 0 && index <= lines.size() ? ( FSLineStyle )lines.get( index - 1 ) : null ) );
            }
         }
         else if ( r instanceof Line ) {
            Line l = ( Line )r;
            // Line steps are relative to the pen. From (100, 40), a step of (20, -40) reaches
            // (120, 0) and emits (6, 0).
            x += l.getX();
            y += l.getY();
            instructions.add( new Segment( 1, new float[] { x / 20f, y / 20f } ) );
         }
         else if ( r instanceof Curve ) {
            Curve c = ( Curve )r;
            // The control point is relative to the pen, and the anchor is relative to the control
            // point. From (0, 0), control (40, 0) and anchor (0, 40) give cx 40, cy 0, then x 40,
            // y 40, and emit (2, 0, 2, 2).
            int cx = x + c.getControlX();
            int cy = y + c.getControlY();
            x = cx + c.getAnchorX();
            y = cy + c.getAnchorY();
            instructions.add( new Segment( 2, new float[] { cx / 20f, cy / 20f, x / 20f, y / 20f } ) );
         }
      }
      return instructions;
   }

   private static FSFillStyle fillAt( Vector fills, int index, FSFillStyle glyphFill ) {
      // SWF style indexes count from 1, so 0 and below mean no fill.
      if ( index <= 0 ) {
         return null;
      }
      // An empty list occurs for glyphs, but also for any shape without fills; every positive
      // index then maps to the glyph fill.
      if ( fills.size() == 0 ) {
         return glyphFill;
      }
      // An index past the list gives null rather than failing.
      return index <= fills.size() ? ( FSFillStyle )fills.get( index - 1 ) : null;
   }

   private static Vector wrapFills( List fillStyles ) {
      Vector v = new Vector();
      if ( fillStyles != null ) {
         for ( int i = 0 ; i < fillStyles.size() ; i++ ) {
            // Each call makes new wrappers; Outline groups edges by these FSFillStyle objects as
            // Hashtable keys.
            v.add( new FSFillStyle( ( com.flagstone.transform.fillstyle.FillStyle )fillStyles.get( i ) ) );
         }
      }
      return v;
   }

   private static Vector wrapLines( List lineStyles ) {
      Vector v = new Vector();
      if ( lineStyles != null ) {
         for ( int i = 0 ; i < lineStyles.size() ; i++ ) {
            v.add( new FSLineStyle( ( com.flagstone.transform.linestyle.LineStyle )lineStyles.get( i ) ) );
         }
      }
      return v;
   }

   /**
    * The placement matrix in pixels: the translation is divided by 20. Null gives the identity.
    */
   public static AffineTransform convert( FSCoordTransform transform ) {
      // A wrapper without a matrix also gives the identity, through the overload below.
      return transform == null ? new AffineTransform() : convert( transform.getCoordTransform() );
   }

   static AffineTransform convert( CoordTransform transform ) {
      if ( transform == null ) {
         return new AffineTransform();
      }
      float[][] m = transform.getMatrix();
      // The matrix is read as [row][column] with the translation in column 2, which is the only
      // part scaled. For example, a translation of 400 twips becomes 20 pixels, while scale and
      // shear stay as they are.
      return new AffineTransform( m[0][0], m[1][0], m[0][1], m[1][1], m[0][2] / 20f, m[1][2] / 20f );
   }

   /**
    * Null gives black.
    */
   public static Color convert( FSColor color ) {
      // Unlike the background, this conversion keeps the alpha.
      if ( color == null ) {
         return Color.black;
      }
      return new Color( color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
   }
}
