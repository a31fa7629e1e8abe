/*
 * Lets subclasses supply plain createImage and writeImage methods without progress handling; the
 * FeedbackMonitor overloads wrap those calls. Each wrapper sets a note and indeterminate mode,
 * throws UserCancelledException when cancellation is seen before or after the call, and finishes
 * the monitor.
 */
package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class BasicRasterImageToolkit extends ImageToolkit {
  public Image createImage(InputStream is, String expectedFileType,
                           FeedbackMonitor fm)
      throws IOException {
    if (fm != null) {
      fm.setNote(Strings.getDefaultStrings().get("ReadingData"));
      fm.setIndeterminate(true);

      if (fm.isCancelled()) {
        throw new UserCancelledException();
      }
    }

    try {
      // Dispatches to the subclass's two-argument decoder.
      return createImage(is, expectedFileType);
    }

    finally {
      if (fm != null) {
        if (fm.isCancelled()) {
          throw new UserCancelledException();
        }

        fm.finish();
      }
    }
  }

  public abstract Image createImage(InputStream is, String expectedFileType)
      throws IOException;

  public void writeImage(BufferedImage bi, OutputStream os, String fileType,
                         Map props, FeedbackMonitor fm)
      throws IOException {
    if (fm != null) {
      fm.setNote(Strings.getDefaultStrings().get("ReadingData"));
      fm.setIndeterminate(true);

      if (fm.isCancelled()) {
        throw new UserCancelledException();
      }
    }

    try {
      writeImage(bi, os, fileType, props);
    }

    finally {
      // A cancellation seen after the write still throws, even though the subclass may already
      // have written data to os.
      if (fm != null) {
        if (fm.isCancelled()) {
          throw new UserCancelledException();
        }

        fm.finish();
      }
    }
  }

  public abstract void writeImage(BufferedImage bi, OutputStream os,
                                  String fileType, Map props)
      throws IOException;
}
