/*
 * Paints a transition in which image 2 shows through a grid of diamonds, dots or stars that grow
 * from each tile's centre as progress runs from 0 to 1. The transition name picks the shape, and
 * the option picks how many tiles span each side (3, 9 or 27). Each call of paintTransition
 * rebuilds the shape outlines, uses them as clips and paints image 2 through them. The
 * BufferedImage overload wraps both images and delegates. lastProgress carries state between
 * calls: prepareTransition and finishedTransition reset it, so the next paint with fillBg first
 * covers the canvas with image 1.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

public class TiledShapeTransitions implements TransitionRenderer {
    /**
     * These keys become the Transition and option name keys built below, and paintTransition
     * matches getName() results against them.
     */
    protected static final String DIAMONDS = "diamonds";
    protected static final String DOTS = "dots";
    protected static final String STARS = "stars";
    protected static final String OPTION_BIG = "optionBig";
    protected static final String OPTION_SMALL = "optionSmall";
    protected static final String OPTION_TINY = "optionTiny";

    private static final int TYPE_DIAMONDS = 0;
    private static final int TYPE_DOTS = 1;
    private static final int TYPE_STARS = 2;

    public boolean isOpaque(Transition name, TransitionOption option) {
        return true;
    }

    /**
     * One Transition per shape, each with its own copy of the three size options; built once per
     * renderer instance.
     */
    Transition[] transitions =
    {
        new Transition( Strings.getDefaultStrings(), DIAMONDS, buildOptions() ),
        new Transition( Strings.getDefaultStrings(), DOTS, buildOptions() ),
        new Transition( Strings.getDefaultStrings(), STARS, buildOptions() )
    };

    // @see com.t4l.transition.TransitionRenderer#getTransitions(boolean)
    public Transition[] getTransitions(boolean background) {
        // The background flag is ignored, and callers receive this same array every time.
        return transitions;
    }

    /**
     * @see com.t4l.transition.TransitionRenderer#getEstimatedPerformance(Transition, TransitionOption)
     */
    public int getEstimatedPerformance(Transition name, TransitionOption option) {
        return 0;
    }

    /**
     * This order becomes the order of each Transition's options: big, small, tiny.
     */
    private static String[] buildOptions() {
        return new String[] { OPTION_BIG, OPTION_SMALL, OPTION_TINY };
    }

    /**
     * Each call of the BufferedImage overload passes the current images through setBufferedImage
     * on these shared wrappers and hands the results to the Paintable overload.
     */
    BIRepaintable repaintable1 = new BIRepaintable();
    BIRepaintable repaintable2 = new BIRepaintable();

    public Rectangle paintTransition(
        Graphics2D g, BufferedImage img1, BufferedImage img2, Transition name, TransitionOption option,
        float progress, boolean fillBg) {
            return paintTransition( g, repaintable1.setBufferedImage(img1), repaintable2.setBufferedImage(img2), name, option, progress, fillBg );
    }

    public Rectangle paintTransition(Graphics2D g, Paintable img1,
            Paintable img2, Transition name, TransitionOption option,
            float p, boolean fillBg) {
        // Only img1's size is read; it sets the tile grid and the returned rectangle.
        int iw = img1.getWidth();
        int ih = img1.getHeight();

        // An option name that matches none of the three keys keeps 9, the same as small.
        int subdivisions = 9;
        // parse subdivisions out of the option
        if ( option.getName().equals( OPTION_BIG ) ) {
            subdivisions = 3;
        } else
            if ( option.getName().equals( OPTION_SMALL ) ) {
                subdivisions = 9;
            } else
                if ( option.getName().equals( OPTION_TINY ) ) {
                    subdivisions = 27;
                }

        // parse type
        int type;
        // Unlike an unknown option, an unknown shape name is rejected with an exception.
        if ( name.getName().equals( DIAMONDS ) ) {
            type = TYPE_DIAMONDS;
        } else
            if ( name.getName().equals( STARS ) ) {
                type = TYPE_STARS;
            } else
                if ( name.getName().equals( DOTS ) ) {
                    type = TYPE_DOTS;
                } else {
                    throw new IllegalArgumentException( "Unsupported shape name \"" + name + "\"" );
                }

        // Fill the canvas with image 1, before we draw tiles over it.
        // ensures that image 2 won't show up from within where the tiles will
        // end up.
        if (fillBg && lastProgress == -1f  /* lastProgress is used as a hack
        to invoke this code only for the first time the transition is run. */)
        {
            img1.paint(g, true);
        }
        // Any value other than -1 suppresses the fill until prepareTransition or
        // finishedTransition resets it.
        lastProgress = p;

        // end fill bg before drawing the tiles

        // Determine dimensions of each tile
        int tileWidth = iw / subdivisions + 1;
        // The +1 makes the grid reach past the far edge: a 100 px width at 9 subdivisions gives 11
        // + 1 = 12 px tiles, and 9 × 12 = 108 ≥ 100.
        int tileHeight = ih / subdivisions + 1;

        int headWidth = 0;
        int headHeight = 0;

        // Modify tile size by percent complete
        float percentCompleteAdjusted;
        // With 2p, a diamond reaches one tile width at p = 0.5; at p = 1 its half-diagonals equal
        // the tile's full size, so its edges pass exactly through the tile corners. Stars grow to
        // three tile sizes instead.
        if ( type == TYPE_STARS ) {
            percentCompleteAdjusted = 3.0f * p;
        } else {
            percentCompleteAdjusted = 2.0f * p;
        }

        // The casts truncate: with 12 px tiles at p = 0.3, the box is (int)(12 × 0.6) = 7 px.
        headWidth = (int) ( tileWidth * percentCompleteAdjusted );
        headHeight = (int) ( tileHeight * percentCompleteAdjusted );

        GeneralPath checkerboardA = new GeneralPath();
        GeneralPath checkerboardB = new GeneralPath();

        // fade in the layer we're "pouring" over our canvas
        // fade twice as fast as they pour
        float opacityMod = p*2f;
        // At p = 0.25 the tiles are painted at alpha 0.5. From p = 0.5 on, this method sets no
        // composite and painting uses whatever composite g already has.
        if (opacityMod < 1)
            g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, opacityMod ) );

        // Traverse by rows
        for ( int y = -1; y < subdivisions; y++ ) {
            // The paths are reset for every row, so each clip holds only one row's tiles.
            checkerboardA.reset();
            checkerboardB.reset();

            int transhw = headWidth / 2;
            int transhh = headHeight / 2;
            // transx and transy give the top-left corner of the shape's box, which is centred on
            // the tile centre; 12 px tiles in row 0 with a 7 px box give (int)(6 - 3) = 3.
            int transy = (int) ( tileHeight * ( (float) y + 0.5f ) - transhh );

            int transx;
            GeneralPath area;

            // Traverse by columns
            for ( int x = 0; x < subdivisions; x++ ) {
                // Figure X-postion of tile
                transx = (int) ( tileWidth * ( (float) x + 0.5f ) - transhw );

                // Determine which checkerboard to put this tile on
                if ( ( ( x + y ) % 2 ) == 0 ) {
                    // Java's % keeps the sign, so row -1, column 0 gives -1 and goes to
                    // checkerboardB along with the positive odd sums.
                    area = checkerboardA;
                } else {
                    area = checkerboardB;
                }

                if ( type == TYPE_DOTS ) {
                    // Ellipses are built from their centre, so the corner offset computed above is
                    // replaced by the plain tile centre.
                    transy = (int) ( tileHeight * ( (float) y + 0.5f ) );
                    transx = (int) ( tileWidth * ( (float) x + 0.5f ) );

                    // Points are too small to appear, so blow them up larger
                    float ratio = (float) Math.sqrt( 2.0 );
                    // The √2 scale makes the ellipse pass through the box's corners; at p = 0.5
                    // the box equals one tile, so the tile is fully covered.
                    Shape oval = new Ellipse2D.Float(
                            transx - ( ( ratio * (float) headWidth ) / 2.0f ),
                            transy - ( ( ratio * (float) headHeight ) / 2.0f ),
                            ratio * headWidth, ratio * headHeight );
                    area.append( oval, false );
                } else
                    if ( type == TYPE_DIAMONDS ) {
                        // The vertices sit at the midpoints of the box's sides; the halves use
                        // integer division, so a 7 px box puts the tips at 3 rather than 3.5.
                        area.moveTo( transx + 0f, transy + ( headHeight / 2 ) );
                        area.lineTo( transx + ( headWidth / 2 ), transy + 0f );
                        area.lineTo( transx + headWidth, transy + ( headHeight / 2 ) );
                        area.lineTo( transx + ( headWidth / 2 ), transy + headHeight );
                        area.lineTo( transx + 0, transy + ( headHeight / 2 ) );
                        area.closePath();
                    } else
                        if ( type == TYPE_STARS ) {
                            // Every vertex is a fraction between 0 and 1 of the box width and
                            // height, so the star stays inside its box.
                            area.moveTo ( transx + 0.0F*headWidth, transy + 0.3750F*headHeight);
                            area.lineTo ( transx + 0.38554215F*headWidth, transy + 0.3750F*headHeight);
                            area.lineTo ( transx + 0.5060241F*headWidth, transy + 0.0000F*headHeight);
                            area.lineTo ( transx + 0.62650603F*headWidth, transy + 0.3750F*headHeight);
                            area.lineTo ( transx + 1.0000F*headWidth, transy + 0.3750F*headHeight);
                            area.lineTo ( transx + 0.686747F*headWidth, transy + 0.6180556F*headHeight);
                            area.lineTo ( transx + 0.8072289F*headWidth, transy + 1.0000F*headHeight);
                            area.lineTo ( transx + 0.5060241F*headWidth, transy + 0.7638889F*headHeight);
                            area.lineTo ( transx + 0.20481928F*headWidth, transy + 1.0000F*headHeight);
                            area.lineTo ( transx + 0.31325302F*headWidth, transy + 0.6180556F*headHeight);
                            area.lineTo ( transx + 0.0000F*headWidth, transy + 0.3750F*headHeight);
                            area.closePath();
                        }
            }

            // setClip replaces the clip rather than intersecting with it, so any clip g arrived
            // with is discarded.
            g.setClip( checkerboardA );
            img2.paint( g, true );

            g.setClip( checkerboardB );
            img2.paint( g, true );
        }

        return new Rectangle( 0, 0, iw, ih );
    }

    private void areaBuilder( GeneralPath area, int type, int transx, int transy, int transwidth, int transheight ) {
        if ( type == TYPE_DOTS ) {
            Shape oval = new Ellipse2D.Float( transx + 6, transy + 6, transwidth - 12, transheight - 12 );
            area.append( oval, false );
        } else
            if ( type == TYPE_DIAMONDS ) {
                area.moveTo ( transx + 0, transy + (transheight/2) );
                area.lineTo ( transx + (transwidth/2), transy );
                area.lineTo ( transx + transwidth, transy + (transheight/2) );
                area.lineTo ( transx + (transwidth/2), transy + transheight );
                area.lineTo ( transx + 0, transy + (transheight/2) );
                area.closePath();
            } else
                if ( type == TYPE_STARS) {
                    area.moveTo ( transx + 0.0F*transwidth, transy + 0.3750F*transheight);
                    area.lineTo ( transx + 0.38554215F*transwidth, transy + 0.3750F*transheight);
                    area.lineTo ( transx + 0.5060241F*transwidth, transy + 0.0000F*transheight);
                    area.lineTo ( transx + 0.62650603F*transwidth, transy + 0.3750F*transheight);
                    area.lineTo ( transx + 1.0000F*transwidth, transy + 0.3750F*transheight);
                    area.lineTo ( transx + 0.686747F*transwidth, transy + 0.6180556F*transheight);
                    area.lineTo ( transx + 0.8072289F*transwidth, transy + 1.0000F*transheight);
                    area.lineTo ( transx + 0.5060241F*transwidth, transy + 0.7638889F*transheight);
                    area.lineTo ( transx + 0.20481928F*transwidth, transy + 1.0000F*transheight);
                    area.lineTo ( transx + 0.31325302F*transwidth, transy + 0.6180556F*transheight);
                    area.lineTo ( transx + 0.0000F*transwidth, transy + 0.3750F*transheight);
                    area.closePath();
                }
    }

    /**
     * -1 means no paint has run since the last prepare or finish; each paint overwrites it with
     * the current progress.
     */
    float lastProgress = -1f;

    public void prepareTransition(Transition transitionName, TransitionOption option, Dimension d)
    {
        // Resetting re-arms the image-1 background fill for the next paint.
        lastProgress = -1f;
    }

    public void finishedTransition(Transition transitionName, TransitionOption option, Dimension d)
    {
        // Resetting after a run too means a renderer reused without prepareTransition still fills
        // on its first paint.
        lastProgress = -1f;
    }

}
