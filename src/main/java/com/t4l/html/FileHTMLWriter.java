/*
 * Publishes a set of HTMLExporter pages and their registered resources into a folder on disk,
 * rewriting only what changed since the last run. The constructor settles the destination folder
 * and asks the user for one when none is given. write then loads the previous site map into
 * previousFiles, renders each page in memory, compares its checksum with the old entry and writes
 * the changed pages; flushResources then copies resources the same way. Each item produced moves
 * from previousFiles to writtenFiles, so once the new map is saved, whatever remains in
 * previousFiles is deleted as stale.
 */
package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
  * An implemenation of AbstractHTMLWriter that outputs a file-based
  * HTML presentation of a set of Exported HTML Elements.
  */
public class FileHTMLWriter extends AbstractHTMLWriter {
  /**
   * Destination folder; null only until the constructor finishes, after which write and
   * flushResources resolve every path against it.
   */
  File rootPath;
  /**
   * First page written by write, kept for getIndexURL; it is set once and later pages do not
   * change it.
   */
  File indexFile;
  JFrame frame;
  /**
   * Site map path relative to rootPath; each line holds a file name, a tab and that file's
   * checksum from the run that produced it.
   */
  String filemap = "media/site_files.map";
  
  public static String DIALOG_TITLE = Strings.getDefaultStrings().getString("HTMLWriter.DialogTitle");
  public static String DEFAULT_NAME = Strings.getDefaultStrings().getString("HTMLWriter.DefaultPublishName");
                                                                              
  public FileHTMLWriter(JFrame frame) {
    this(frame,null);
  }
                                                                              
  public FileHTMLWriter(JFrame frame,File rootPath) {
    this.frame = frame;
    if (rootPath == null) {
      // With no folder given, the save dialog runs through the event dispatch thread helper, and
      // the inner class stores the choice into the outer rootPath.
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {
          File destination = MiscFileDialog.saveFolderDialog(null,frame,DIALOG_TITLE,DEFAULT_NAME);
          if (destination != null) {
            // A folder that does not exist yet is renamed to the HTMLUtils.strip form of its name
            // when that differs other than by case; an existing folder keeps its name.
            if (!destination.exists()) {
              String name = destination.getName();
              String encoded = HTMLUtils.strip(name);
              if (!name.equalsIgnoreCase(encoded)) {
                destination = new File(destination.getParent(),encoded);
              }
            }
            FileHTMLWriter.this.rootPath = destination;
          }
        }
      });
      // A dismissed dialog leaves rootPath null, which is reported as a cancellation.
      if (this.rootPath == null) {
        throw new UserCancelledException();
      }
    } else {
      this.rootPath = rootPath;
    }
    this.rootPath.delete();
    // writtenFiles collects name-to-checksum pairs from this run; previousFiles holds the old
    // map's entries and shrinks as each one is reproduced.
    writtenFiles = new Hashtable();
    previousFiles = new Hashtable();
  }

  /**
    * Returns true if a destination folder has been set.
    */
  public boolean isWriting() {
    if (rootPath != null) return true;
    return false;
   }

  Hashtable writtenFiles;
  Hashtable previousFiles;

  /**
   * Fills previousFiles from the site map; a line without a tab, or with a value that does not
   * parse as a long, maps to -1. A missing map makes the FileReader constructor throw, which is
   * ignored, leaving previousFiles empty so every item is written.
   */
  private void readOldFiles() {
    try {
      File f = new File(rootPath,filemap);
      BufferedReader in = new BufferedReader(new FileReader(f));
      String TAB = "\t";
      String line;
      while ((line = in.readLine()) != null) {
        int tabPosition = line.indexOf(TAB);
        if (tabPosition == -1) {
          previousFiles.put(line,new Long(-1));
        } else {
          String key = line.substring(0,tabPosition);
          long value = -1;
          try {
            value = Long.parseLong(line.substring(tabPosition+1,line.length()));
          } catch (Exception e) {
          }
          previousFiles.put(key,new Long(value));
        }
      }
      in.close();
    } catch (IOException e) {}
  }

  /**
    * Write out a published version of the set of HTMLExporterElements.
    * Return <code>true</code> if publishing was successful. If
    * publishing is cancelled, a UserCancelledException will be thrown.
    * Non-fatal errors are recorded with <code>addNonFatalError</code>.
    *
    * @param exportedObjects an array of HTMLExporters which determines the pages to output
    * @param feedbackMonitor a FeedbackMonitor for providing user information and cancelling operations, may be null
    * @throws Exception An exception is thrown if a non-recoverable error occurs
    * @see com.t4l.swing.FeedbackMonitor
    */
  public boolean write(HTMLExporter[] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception {
    this.feedbackMonitor = feedbackMonitor;
    // mkdirs returns false when the folder already exists, so this message also appears when
    // publishing into an existing folder, and the run continues.
    boolean b = rootPath.mkdirs();
    if (!b) System.err.println("Failed creating directory: " + rootPath);

    if (feedbackMonitor != null) {
      feedbackMonitor.setMaximum(exportedObjects.length);
      feedbackMonitor.setIndeterminate(false);
      feedbackMonitor.setNote(Strings.getDefaultStrings().getString("HTMLWriter.Step1"));
    }

    readOldFiles();

    for (int i=0;i<exportedObjects.length;i++) {
      if (feedbackMonitor != null) {
        // Cancellation is checked once per page before it is rendered; the exception leaves the
        // pages written so far and the old site map in place.
        if (feedbackMonitor.isDone()) throw new UserCancelledException();
        feedbackMonitor.setProgress(i);
      }

      String filename = HTMLUtils.getPrefferedHTMLName(exportedObjects[i]);
      File currentHTMLPage = new File(rootPath,filename);
      if (indexFile == null) indexFile = new File(rootPath,filename);
      String rname = currentHTMLPage.getName();

      StringWriter htmlString = new StringWriter();
      BufferedWriter html = new BufferedWriter(htmlString);

      // style is reset before each export; the exporter body goes into htmlString, and writePage
      // wraps it into the full page held in finalPage.
      style.reset();
      exportedObjects[i].exportHTML(html,"",rm,style,null);

      StringWriter finalPage = new StringWriter();
      BufferedWriter finalWriter = new BufferedWriter(finalPage);
      writePage(finalWriter,html,htmlString,exportedObjects[i],rm);
      finalWriter.close();
      
      // getBytes uses the platform default charset, as does the OutputStreamWriter below, so the
      // checksum covers the same bytes that reach the file.
      byte[] pbytes = finalPage.toString().getBytes();
      long pageCRC = MiscIO.getCRC(new ByteArrayInputStream(pbytes));
      boolean needToWrite = true;
      // A page is skipped only when its checksum is positive and equals the old map's entry for
      // the same name; a new name or a non-positive checksum forces a write.
      if (pageCRC > 0 && previousFiles.get(filename) != null) {
        long previousCRC = ((Long)previousFiles.get(filename)).longValue();
        needToWrite = (previousCRC != pageCRC);
      }

      if (needToWrite) {
        // The old file is removed and recreated empty, so the append-mode stream writes the page
        // from the start.
        currentHTMLPage.delete();
        currentHTMLPage.createNewFile();
        FileOutputStream fileOut = new FileOutputStream(currentHTMLPage,true);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));
        writer.write(finalPage.toString());
        writer.close();
        fileOut.close();
      }

      finalPage.close();

      // Cache the result
      writtenFiles.put(rname,new Long(pageCRC));
      // Removing the name from previousFiles keeps the file from being erased at the end, even
      // when it was not rewritten.
      if (previousFiles.containsKey(rname)) previousFiles.remove(rname);
    }

    // Resources are handled after the page loop, with the same skip-if-unchanged test against
    // previousFiles.
    flushResources();

    if (feedbackMonitor != null) {
      feedbackMonitor.setMaximum(exportedObjects.length);
      feedbackMonitor.setNote(Strings.getDefaultStrings().getString("HTMLWriter.Step3"));
      feedbackMonitor.setIndeterminate(true);
    }

    // Output site map
    File resourceFile = new File(rootPath, filemap);
    resourceFile.createNewFile();
    FileOutputStream fos = new FileOutputStream(resourceFile);
    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));
    // Hashtable enumeration order is unspecified, so map lines come out in no fixed order;
    // readOldFiles does not depend on that order.
    Enumeration e = writtenFiles.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Object value = writtenFiles.get(key);
      out.write(key.toString() + "\t" + value.toString());
      out.newLine();
    }
    out.close();
    fos.close();

    // Erase old files
    Enumeration pe = previousFiles.keys();
    while (pe.hasMoreElements()) {
      String key = (String)pe.nextElement();
      File f = new File(rootPath,key);
      f.delete();
    }

    return true;
  }

  /**
    * Writes the resources out to individual files.
    */
  public void flushResources() throws IOException {
    // Create media directory
    boolean b = new File(rootPath,"media").mkdirs();
    // As in write, false also means the media folder already existed.
    if (!b) System.err.println("Failed creating media directory: " + rootPath);
    Hashtable resourceTable = rm.getResourceTable();
    int c = 0;

    if (feedbackMonitor != null) {
      feedbackMonitor.setMaximum(resourceTable.size());
      feedbackMonitor.setProgress(0);
      feedbackMonitor.setIndeterminate(false);
      feedbackMonitor.setNote(Strings.getDefaultStrings().getString("HTMLWriter.Step2"));
    }

    Enumeration e = resourceTable.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Object value = resourceTable.get(key);
      ResourceWriter writer;

      // Placeholder entries, stored for null writers, have no output and are neither counted for
      // progress nor recorded in writtenFiles.
      if (value != placeHolder) {

        if (feedbackMonitor != null) {
          if (feedbackMonitor.isDone()) throw new UserCancelledException();
          feedbackMonitor.setProgress(c++);
        }

        File resourceFile = null;
        try {
          writer = (ResourceWriter)value;
          String rname = key.toString();
          File cFile;
          // A file-backed writer is checksummed in place; any other writer first streams its
          // output into a temporary file.
          if (writer instanceof FileResourceWriter) {
            cFile = ((FileResourceWriter)writer).getFile();
          } else {
            cFile = FileManager.createTempFile();
            cFile.createNewFile();
            FileOutputStream fout = new FileOutputStream(cFile);
            try {
              writer.outputResource(fout);
            } finally {
              fout.close();
            }
          }

          long newCRC = MiscIO.getCRC(cFile);
          boolean needToWrite = true;
          if (newCRC > 0 && previousFiles.get(rname) != null) {
            long previousCRC = ((Long)previousFiles.get(rname)).longValue();
            needToWrite = (previousCRC != newCRC);
          }
          
          if (needToWrite) {
            // We refuse to persist zero length files, so check first to
            // see if we have any data.
            if (cFile.exists() && cFile.length() > 0) {
              resourceFile = new File(rootPath, key.toString());
              MiscIO.copyFile(cFile,resourceFile);
            }
          }
          // Cache CRC
          writtenFiles.put(rname,new Long(newCRC));
          if (previousFiles.containsKey(rname)) previousFiles.remove(rname);
        } catch (Exception ex) {
          addNonFatalError(
            Strings.getDefaultStrings().getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(), ex);
        }
        // resourceFile is set only when a copy was made; a copy that came out empty is deleted.
        if (resourceFile != null && (resourceFile.length() == 0)) {
          // We refuse to persist zero length files
          resourceFile.delete();
        }
      }
    }
  }

  protected String getSavedFromString() {
    return "";
  }
  
  /**
   * Returns the first page's URL once write has run, and null before that or when the conversion
   * fails.
   */
  public URL getIndexURL() {
    if (indexFile != null) {
      try {
        return indexFile.toURL();
      } catch (MalformedURLException mue) {
        return null;
      }
    }
    return null;
  }
}
