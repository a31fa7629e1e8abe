/*
 * Writes images as EPS through EpsGraphics2D and reads none. A BufferedImage is wrapped in
 * BufferedImagePaintable, so both write paths end in the Paintable overload, which paints onto an
 * EPS context whose bounds run from 0,0 to the paintable's width and height.
 */
package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.awt.Paintable;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.jibble.epsgraphics.EpsGraphics2D;

public class EpsImageToolkit extends ImageToolkit {
  /*
   * a 'fields' section
   */
  public static final String[] readable = new String[] {};
  /**
   * Only "eps" is writable; readable is empty and createImage always throws
   * UnsupportedOperationException.
   */
  public static final String[] writeable = new String[] { "eps" };

  /*
   * an 'operations' section
   */
  public String[] getReadableFileTypes() {
    return readable;
  }

  public String[] getWriteableFileTypes() {
    return writeable;
  }

  public Image createImage(InputStream is, String expectedFileType,
                           FeedbackMonitor fm)
      throws IOException {
    throw new UnsupportedOperationException();
  }

  public void writeImage(BufferedImage bi, OutputStream os, String fileType,
                         Map props, FeedbackMonitor fm)
      throws IOException {
    writeImage(new BufferedImagePaintable(bi), os, fileType, props, fm);
  }

  public void writeImage(Paintable p, OutputStream os, String fileType,
                         Map props, FeedbackMonitor fm)
      throws IOException {
    // Cancellation is checked before the note is set, so a cancelled monitor is not relabelled.
    if (fm != null) {
      if (fm.isCancelled()) {
        throw new UserCancelledException();
      }

      fm.setNote(Strings.getDefaultStrings().get("WritingImage"));
      fm.setIndeterminate(true);
    }

    int w = p.getWidth();
    int h = p.getHeight();

    EpsGraphics2D g = null;

    try {
      g = new EpsGraphics2D("Eps Document", os, 0, 0, w, h);
      p.paint(g, true);
    }

    finally {
      // Flushing then closing pushes the EPS output to os even when paint throws; g stays null if
      // the EpsGraphics2D constructor failed.
      if (g != null) {
        g.flush();
        g.close();
      }

      // Cancellation seen after writing throws even though output may already be in os; finish is
      // then skipped.
      if (fm != null) {
        if (fm.isCancelled()) {
          throw new UserCancelledException();
        }

        fm.finish();
      }
    }
  }
}
