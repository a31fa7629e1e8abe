/*
 * Draws an SWF text field's initial text with an AWT font instead of glyph outlines. place copies
 * the field and stores the placement transforms. getBounds2D scales the source bounds down by 20
 * and maps them through the stored coordinate transform, and paint positions the string inside
 * those bounds.
 */
package com.t4l.swf;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSDefineTextField;
import com.t4l.awt.AffineTransformUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class SWFTextField extends SWFRenderable {
   FSDefineTextField source;
   SWFDocument myDoc;
   FSCoordTransform coordTransform;
   FSColorTransform colorTransform;

   public SWFTextField( SWFDocument doc, FSDefineTextField textField ) {
      myDoc = doc;
      source = textField;
   }

   public Object clone() {
      return new SWFTextField( myDoc, source );
   }

   SWFRenderable place( FSCoordTransform coordTransform, FSColorTransform colorTransform, float progress ) 
   {
      SWFTextField textField = ( SWFTextField )clone();
      System.out.println( coordTransform );
      System.out.println( colorTransform );
      textField.coordTransform = coordTransform;
      textField.colorTransform = colorTransform;
      return textField;
   }

   public void paint( Graphics2D g ) {
      getBounds2D();

      SWFFont swfFont = ( SWFFont )myDoc.get( source.getFontIdentifier() );
      // The AWT font is chosen by the SWF font's name, so the result depends on a matching system
      // font; its size is the field's font height divided by 20.
      Font font = Font.decode( swfFont.getName() );
      font = font.deriveFont( source.getFontHeight() / 20f );

      float descent = font.getLineMetrics( source.getInitialText(), 0, source.getInitialText().length(), g.getFontRenderContext() ).getDescent();

      g.setFont( font );
      g.setColor( SWFDocument.convert( source.getColor() ) );
      // The baseline sits one font descent above the bottom of the bounds, so descenders stay
      // inside the box.
      g.drawString( source.getInitialText(), ( int )getBounds2D().getX(), ( int )getBounds2D().getMaxY() - descent );
   }

   public Rectangle2D getBounds2D() {
      FSBounds sourceBounds = source.getBounds();
      Rectangle2D bounds = new Rectangle2D.Float( sourceBounds.getMinX() / 20f, sourceBounds.getMinY() / 20f, sourceBounds.getWidth() / 20f, sourceBounds.getHeight() / 20f );
      if ( coordTransform != null ) {
         bounds = AffineTransformUtils.transform( SWFDocument.convert( coordTransform ), bounds );
      }

      return bounds;
   }
}
