/*
 * Decodes GIF, PNG and JPEG images through the AWT default Toolkit and writes none. Each
 * byte-array, File and file-name createImage variant checks the expected type or file-name suffix
 * against the readable types, returns null when it is unsupported, puts an optional
 * FeedbackMonitor into indeterminate mode, throws UserCancelledException if cancellation is seen
 * before or after the decode, and then finishes the monitor. The InputStream variant delegates to
 * createImageUsingFile in ImageToolkit.
 */
package com.t4l.image;

import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class BasicJavaImageToolkit extends ImageToolkit {
  /**
   * Returned by reference from getReadableFileTypes, so a caller that edits the array changes what
   * this instance accepts.
   */
  String[] readTypes = new String[] { "gif", "png", "jpg", "jpeg" };

  public String[] getReadableFileTypes() {
    return readTypes;
  }

  public String[] getWriteableFileTypes() {
    // Empty: writeImage throws UnsupportedOperationException for every type.
    return new String[0];
  }

  public Image createImage(byte[] imageData, int offset, int length,
                           String expectedFileType, FeedbackMonitor fm)
      throws IOException {
    // An unsupported type yields null rather than an exception, so callers must check the result.
    if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) {
      return null;
    }

    if (fm != null) {
      fm.setNote(Strings.getDefaultStrings().get("CreatingImage"));
      fm.setIndeterminate(true);

      // Checking before the decode lets an already cancelled request skip the work.
      if (fm.isCancelled()) {
        throw new UserCancelledException();
      }
    }

    try {
      // Images from the AWT Toolkit may load asynchronously, so the returned Image need not be
      // fully decoded when finish runs.
      return Toolkit.getDefaultToolkit().createImage(imageData, offset, length);
    }

    finally {
      // The finally block also runs when the decode throws; a cancellation seen here throws
      // UserCancelledException in place of the result or the original exception, and finish is
      // then skipped.
      if (fm != null) {
        if (fm.isCancelled()) {
          throw new UserCancelledException();
        }

        fm.finish();
      }
    }
  }

  public Image createImage(byte[] imageData, String expectedFileType,
                           FeedbackMonitor fm)
      throws IOException {
    if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) {
      return null;
    }

    if (fm != null) {
      fm.setNote(Strings.getDefaultStrings().get("CreatingImage"));
      fm.setIndeterminate(true);

      if (fm.isCancelled()) {
        throw new UserCancelledException();
      }
    }

    try {
      return Toolkit.getDefaultToolkit().createImage(imageData);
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

  public Image createImage(File imageFile, FeedbackMonitor fm)
      throws IOException {
    // The type check uses only the suffix of the file name; the file's content is not examined.
    if (!ImageUtilities.supportsReadingFileType(this,
           getSuffix(imageFile.getName()))) {
      return null;
    }

    if (fm != null) {
      fm.setNote(Strings.getDefaultStrings().get("CreatingImage"));
      fm.setIndeterminate(true);

      if (fm.isCancelled()) {
        throw new UserCancelledException();
      }
    }

    try {
      // The absolute path is passed to the Toolkit as a file-name string.
      return Toolkit.getDefaultToolkit()
                    .createImage(imageFile.getAbsolutePath());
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

  public Image createImage(String filename, FeedbackMonitor fm)
      throws IOException {
    if (!ImageUtilities.supportsReadingFileType(this, getSuffix(filename))) {
      return null;
    }

    if (fm != null) {
      fm.setNote(Strings.getDefaultStrings().get("CreatingImage"));
      fm.setIndeterminate(true);

      if (fm.isCancelled()) {
        throw new UserCancelledException();
      }
    }

    try {
      return Toolkit.getDefaultToolkit().createImage(filename);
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

  public void writeImage(BufferedImage bi, OutputStream os, String fileType,
                         Map props, FeedbackMonitor fm)
      throws IOException {
    // No write support, matching the empty writeable type list.
    throw new UnsupportedOperationException();
  }

  public Image createImage(InputStream is, String expectedFileType,
                           FeedbackMonitor fm)
      throws IOException {
    return createImageUsingFile(is, expectedFileType, fm);
  }
}
