/*
 * Turns a run of SWF text records into placed glyph outlines. Each character's shape is cloned
 * from its SWFFont, scaled to the record's height, shifted to the current pen position and given
 * the current colour. The resulting shape list is what place, both transform methods, paint and
 * getBounds2D work on. Copies made through the copy constructor or clone hold their own shape
 * clones.
 */
package com.t4l.swf;

import com.flagstone.transform.FSCharacter;
import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSText;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Vector;

public class SWFText extends SWFRenderable {
   /**
    * Glyph shapes in reading order; paint draws them in this order, so later glyphs cover earlier
    * ones.
    */
   Vector shapes = new Vector();

   public SWFText( SWFDocument doc, ArrayList textObjects ) {
      // Pen position, scale and font persist across records: a record that omits a field
      // (Integer.MIN_VALUE, or identifier 0 for the font) keeps the value from the record before
      // it.
      float dx = 0;
      float dy = 0;
      float scale = 1;

      int fontIndex = 0;
      // The colour also carries on; a record without one keeps the colour before it.
      FSColor color = null;

      for ( int i = 0 ; i < textObjects.size() ; i++ ) 
      {
         FSText text = ( FSText )textObjects.get( i );
         ArrayList chars = text.getCharacters();

         int height;

         height = text.getHeight();

         if ( text.getIdentifier() != 0 ) {
            fontIndex = text.getIdentifier();
         }

         if ( text.getColor() != null ) {
            color = text.getColor();
         }

         // The font must already be registered in the document under this id, or construction
         // fails.
         SWFFont font = ( SWFFont )doc.get( fontIndex );
         if ( font == null ) {
            throw new NullPointerException( "couldn't find font id " + text.getIdentifier() );
         }
         if ( height != Integer.MIN_VALUE ) {
            // Scale maps the font's own glyph size to the requested height; e.g. height 240 gives
            // 12, and a font height of 24 makes scale 0.5.
            scale = ( ( float )height / 20.0f ) / font.getHeight();
         }
         if ( text.getOffsetX() != Integer.MIN_VALUE ) {
            // Offsets are absolute; when one is absent, x carries on from the advances of the
            // previous record.
            dx = text.getOffsetX() / 20.0f;
         }
         if ( text.getOffsetY() != Integer.MIN_VALUE ) {
            dy = text.getOffsetY() / 20.0f;
         }

         for ( int j = 0 ; j < chars.size() ; j++ ) 
         {
            FSCharacter character = ( FSCharacter )chars.get( j );
            if ( character == null ) {
               throw new NullPointerException();
            }
            // The font's shape is cloned so that transforming it leaves the font untouched; a
            // glyph index past the array throws, and a null shape draws nothing but still advances
            // the pen.
            SWFAttributedShape shape = font.shapes[character.getGlyphIndex()];
            shape = shape == null ? null : ( SWFAttributedShape )shape.clone();

            if ( shape != null ) {
               AffineTransform affine = new AffineTransform();
               affine.translate( dx, dy );
               // Translate then scale means each glyph point is scaled first and then moved to the
               // pen position.
               affine.scale( scale, scale );

               shape.transform( affine );
               shape.setStartingFill( color );
               shapes.add( shape );
            }
            dx += ( character.getAdvance() / 20f );
         }
      }
   }

   public SWFText( SWFText text ) {
      for ( int a = 0 ; a < text.shapes.size() ; a++ ) {
         SWFAttributedShape shape = ( SWFAttributedShape )text.shapes.get( a );
         shapes.add( shape.clone() );
      }
   }

   public Object clone() 
   {
      return new SWFText( this );
   }

   SWFRenderable place( FSCoordTransform coordTransform, FSColorTransform transform, float progress ) 
   {
      // Placement works on a fresh copy so this instance can be placed again; geometry is
      // transformed before colour.
      SWFText text = new SWFText( this );
      text.transform( coordTransform );
      text.transform( transform );
      return text;
   }


   public void transform( FSColorTransform transform ) 
   {
      if ( transform == null ) {
         return;
      }

      for ( int a = 0 ; a < shapes.size() ; a++ ) {
         SWFAttributedShape shape = ( SWFAttributedShape )shapes.get( a );
         if ( shape != null ) {
            shape.transform( transform );
         }
      }
   }

   public void transform( FSCoordTransform transform ) 
   {
      if ( transform == null ) {
         return;
      }

      AffineTransform affine = SWFDocument.convert( transform );

      for ( int a = 0 ; a < shapes.size() ; a++ ) {
         SWFAttributedShape shape = ( SWFAttributedShape )shapes.get( a );
         if ( shape != null ) {
            shape.transform( affine );
         }
      }
   }

   public void paint( Graphics2D g ) 
   {
      for ( int a = 0 ; a < shapes.size() ; a++ ) 
      {
         SWFAttributedShape shape = ( SWFAttributedShape )shapes.get( a );
         shape.paint( g );
      }
   }

   public Rectangle2D getBounds2D() 
   {
      // Stays null when there are no shapes, so callers get null for empty text.
      Rectangle2D bounds = null;
      
      for ( int a = 0 ; a < shapes.size() ; a++ ) {
         SWFAttributedShape shape = ( SWFAttributedShape )shapes.get( a );
         if ( shape != null ) {
            if ( bounds == null ) {
               bounds = shape.getBounds();
            }
            else 
            {
               if ( shape.getBounds() != null ) {
                  bounds = bounds.createUnion( shape.getBounds() );
               }
            }
         }
      }
      return bounds;
   }
}
