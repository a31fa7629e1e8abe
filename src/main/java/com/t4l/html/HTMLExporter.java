package com.t4l.html;

import com.t4l.io.ResourceManager;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.IOException;

/**
  * This interface must be implemented by all HTML Exporters.
  */
public interface HTMLExporter {
  //--------------------------------------------------
  // Properties keys
  //--------------------------------------------------

  /**
    * Property key for the canvas scale.
    */
  public static final String KEY_CANVAS_SCALE = "html.canvas.scale";

  /**
    * Should RSS feed be provided?
    */
  public static final String KEY_RSS_FEED = "html.rss.feed";

  /**
    * Fill mode constant indicating the canvases should be
    * filled by tiling the content.
    */
  public static final int TILE_CANVAS_FILL = 0;

  /**
    * Fill mode constant indicating the canvases should be
    * filled by scaling the content.
    */
  public static final int SCALE_CANVAS_FILL = 1;

  /**
    * Set the canvas content fill mode to...
    * 'tile'
    */
  public static final int CANVAS_FILL_MODE = TILE_CANVAS_FILL;

  public static final int ANTIALIASED_IMAGE_RESAMPLING_FACTOR = 2;
  

  public static final String SCALE_TO_FIT = "scale.to.fit";
  public static final String SCALE_TO_WIDTH = "scale.to.width";
  public static final String NO_SCALING = "scale.none";

  //--------------------------------------------------
  // Component methods
  //--------------------------------------------------

  /**
    * Get the string name of the element.
    */
  public String getName();

  /**
    * Write out the HTML representation of the exported element.
    * @param out A BufferedWriter to write output to
    * @param indent the indent of the HTML element
    * @param rm the associated resource manager
    * @param styleSheet the associated style sheet manager
    * @param scale the scale that the exported object should use
    */
  public void exportHTML(BufferedWriter out,String indent,ResourceManager rm,
                         StyleSheetManager styleSheet,Dimension scale) throws IOException;
}
