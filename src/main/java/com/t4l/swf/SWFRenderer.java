package com.t4l.swf;

import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSMovieObject;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place;
import com.flagstone.transform.Place2;
import com.flagstone.transform.PlaceType;
import com.flagstone.transform.Remove;
import com.flagstone.transform.Remove2;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Draws the stage of an SWF as it stands after a list of tags: the definitions are collected in
 * an SWFDocument, the place and remove tags are played through to build the display list, and
 * paint draws the background and then each layer from the lowest up. Drawing is in pixels
 * (twips / 20).
 */
public class SWFRenderer {
   SWFDocument document;
   Dimension size;
   /** What stands on each layer: Integer layer to Placement, lowest first. */
   TreeMap layers = new TreeMap();

   /**
    * @param tags the FS* tags of a movie, up to the frame to draw.
    * @param size the stage size, which the background fills.
    */
   public SWFRenderer( List tags, Dimension size ) throws IOException {
      this.size = size;
      document = new SWFDocument( tags );
      for ( int i = 0 ; i < tags.size() ; i++ ) {
         Object o = tags.get( i );
         if ( o instanceof FSMovieObject ) {
            play( ( ( FSMovieObject )o ).getTag() );
         }
      }
   }

   /**
    * Draws the stage after the tags onto g.
    */
   public static void render( List tags, Dimension size, Graphics2D g ) throws IOException {
      new SWFRenderer( tags, size ).paint( g );
   }

   void play( MovieTag tag ) {
      if ( tag instanceof Place ) {
         Place p = ( Place )tag;
         Placement placement = new Placement();
         placement.id = p.getIdentifier();
         placement.transform = p.getTransform() == null ? null : new FSCoordTransform( p.getTransform() );
         placement.colorTransform = p.getColorTransform() == null ? null : new FSColorTransform( p.getColorTransform() );
         layers.put( new Integer( p.getLayer() ), placement );
      }
      else if ( tag instanceof Place2 ) {
         Place2 p = ( Place2 )tag;
         Integer layer = new Integer( p.getLayer() );
         Placement placement = ( Placement )layers.get( layer );
         // A new object starts afresh; a change or a replacement keeps what it does not set.
         if ( placement == null || p.getType() == PlaceType.NEW ) {
            placement = new Placement();
         }
         if ( p.getType() == PlaceType.NEW || p.getType() == PlaceType.REPLACE ) {
            placement.id = p.getIdentifier();
         }
         if ( p.getTransform() != null ) {
            placement.transform = new FSCoordTransform( p.getTransform() );
         }
         if ( p.getColorTransform() != null ) {
            placement.colorTransform = new FSColorTransform( p.getColorTransform() );
         }
         if ( p.getRatio() != null ) {
            placement.ratio = p.getRatio().intValue() / 65535f;
         }
         layers.put( layer, placement );
      }
      else if ( tag instanceof Remove ) {
         layers.remove( new Integer( ( ( Remove )tag ).getLayer() ) );
      }
      else if ( tag instanceof Remove2 ) {
         layers.remove( new Integer( ( ( Remove2 )tag ).getLayer() ) );
      }
   }

   public int getWidth() {
      return size.width;
   }

   public int getHeight() {
      return size.height;
   }

   public void paint( Graphics2D g ) {
      if ( document.background != null ) {
         g.setColor( document.background );
         g.fillRect( 0, 0, size.width, size.height );
      }
      Iterator i = layers.values().iterator();
      while ( i.hasNext() ) {
         Placement placement = ( Placement )i.next();
         Object o = document.get( placement.id );
         // Fonts, and definitions that are not drawn, have nothing to show.
         if ( o instanceof SWFRenderable ) {
            SWFRenderable placed = ( ( SWFRenderable )o ).place( placement.transform, placement.colorTransform, placement.ratio );
            placed.paint( g );
         }
      }
   }

   static class Placement {
      int id;
      FSCoordTransform transform;
      FSColorTransform colorTransform;
      float ratio = 0;
   }
}
