/*
 * Opens a SWF movie, keeps only its opening frames, and paints them once into a window as a still
 * image. main starts a session and calls open with no file, so the user picks one from a dialog,
 * and each Open menu choice builds a fresh window and repeats that. open prints the movie header
 * and the tag list, trims the tags using isStop and a frame count, hands the rest to SWFRenderer,
 * and shows the painted result in an ImagePanel.
 */
package com.t4l.swf;

import com.flagstone.transform.FSAction;
import com.flagstone.transform.FSDoAction;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSShowFrame;
import com.t4l.io.SessionManager;
import com.t4l.swing.ImagePanel;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class SWFRendererTest extends JFrame {
   public static void main( String[] args ) {
      try {
         SessionManager.initialize( "SWFRenderer Test", 1f, true );

         SWFRendererTest test = new SWFRendererTest();
         test.open( null );
      }
      catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   public SWFRendererTest() {
      super( "SWFRenderer Test" );

      setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

      JMenuBar mb = new JMenuBar();
      JMenu file = new JMenu( "File" );
      JMenuItem open = new JMenuItem( "Open" );

      file.add( open );
      mb.add( file );
      setJMenuBar( mb );

      open.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            // A new frame is built rather than reusing this one, so each opened movie gets its own
            // window and the current one stays as it is.
            SWFRendererTest t = new SWFRendererTest();
            t.open( null );
         }
      } );
   }

   /**
    * True only when the tag is an FSDoAction holding at least one FSAction of type 7; every other
    * tag, including one with an empty action list, gives false.
    */
   boolean isStop( Object tag ) {
      if ( tag instanceof FSDoAction ) {
         ArrayList actions = ( ( FSDoAction )tag ).getActions();
         for ( int i = 0 ; i < actions.size() ; i++ ) {
            Object action = actions.get( i );
            if ( action instanceof FSAction && ( ( FSAction )actions.get( i ) ).getType() == 7 ) {
               return true;
            }
         }
         return false;
      }
      return false;
   }

   public void open( File file ) {
      try {
         if ( file == null ) {
            FileDialog fd = new FileDialog( this );
            fd.setVisible( true );
            // A cancelled dialog leaves getFile null, so nothing is loaded and no window is shown.
            if ( fd.getFile() == null ) return;
            file = new File( fd.getDirectory() + fd.getFile() );
         }

         FSMovie movie = new FSMovie( file.getAbsolutePath() );
         ArrayList list = movie.getObjects();
         int end = -1;

         int ctr = 0;

         System.out.println( movie.getFrameRate() );
         System.out.println( movie.getFrameSize() );

         for ( int f = 0 ; f < list.size() ; f++ ) {
            System.out.println( f + ": " + list.get( f ) );
         }

         boolean hitStop = false;
         int numFrames = 0;

         // cut the movie after a stop action or after more than 5 frames
         while ( end == -1 && ctr < list.size() ) {
            if ( isStop( list.get( ctr ) ) ) {
               hitStop = true;
            }
            if ( list.get( ctr ) instanceof FSShowFrame ) {
               numFrames++;
               // end marks the sixth FSShowFrame, or the first FSShowFrame at or after a stop tag;
               // e.g. the tags [Shape, Show, DoAction(stop), Show, ...] give end = 3.
               if ( numFrames > 5 || hitStop ) {
                  end = ctr;
               }
            }
            ctr++;
         }

         // Removal runs down to index end inclusive, so the marking FSShowFrame itself is dropped
         // and the example above keeps 3 tags; with no mark the whole movie is kept.
         if ( end > -1 ) {
            while ( list.size() > end ) {
               list.remove( list.size() - 1 );
            }
         }

         SWFRenderer renderer = new SWFRenderer( list, new Dimension( movie.getFrameSize().getWidth(), movie.getFrameSize().getHeight() ) );

         // The image is the renderer's size divided by 20, e.g. 11000 by 8000 becomes 550 by 400.
         BufferedImage bi = new BufferedImage( renderer.getWidth() / 20, renderer.getHeight() / 20, BufferedImage.TYPE_INT_ARGB );
         Graphics2D g = bi.createGraphics();
         g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
         renderer.paint( g );
         g.dispose();
         getContentPane().add( new ImagePanel( bi ) );
         pack();
         setVisible( true );
      }
      catch ( Exception e ) {
         e.printStackTrace();
      }
   }
}
