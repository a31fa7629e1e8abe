package com.t4l.swf;

import com.flagstone.transform.FSColorTransform;
import com.flagstone.transform.FSCoordTransform;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Something an SWF defines that can be placed on the stage and painted: a shape, a static text or
 * a text field. Coordinates are in pixels (twips / 20).
 */
public abstract class SWFRenderable implements Cloneable {
   public abstract Object clone();

   /**
    * Returns a copy moved by the placement matrix and recoloured by the colour transform (either
    * may be null). progress is the morph ratio, from 0 to 1, for objects that morph.
    */
   abstract SWFRenderable place( FSCoordTransform coordTransform, FSColorTransform colorTransform, float progress );

   public abstract void paint( Graphics2D g );

   /**
    * The painted area, or null when nothing is painted.
    */
   public abstract Rectangle2D getBounds2D();
}
