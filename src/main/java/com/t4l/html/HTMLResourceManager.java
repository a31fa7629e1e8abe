/*
 * Registers named ResourceWriters in resourceTable under sanitized, lowercase names, placed by
 * default inside the media folder. addUniqueResource makes a taken name unique by inserting a
 * counter. It then asks resourceCompare whether a byte-identical resource is already known; if so,
 * it returns the earlier name and stores nothing new. addResource instead keeps whichever writer
 * first claimed a name. A null writer is stored as AbstractHTMLWriter.placeHolder so that the name
 * stays reserved.
 */
package com.t4l.html;

import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.util.Hashtable;

/**
  * An ResourceManager for checking ResourceWriter names
  * and for maintaining uniqueness and doing checksum
  * comparisons on Resources
  */
public class HTMLResourceManager implements ResourceManager {
  FeedbackMonitor feedbackMonitor;
  /**
   * When false, resourceCompare returns null at once, so identical resources each get their own
   * name.
   */
  boolean compareResources = true;

  public HTMLResourceManager() {
  }

  public HTMLResourceManager(FeedbackMonitor feedbackMonitor) {
    this.feedbackMonitor = feedbackMonitor;
  }

  public HTMLResourceManager(FeedbackMonitor feedbackMonitor,boolean compareResources) {
    this.feedbackMonitor = feedbackMonitor;
    this.compareResources = compareResources;
  }

  public Hashtable getResourceTable() {
    return resourceTable;
  }

  Hashtable resourceTable = new Hashtable();
  /**
   * Maps an output's byte count to a Hashtable from checksum to the first name registered with
   * that size and checksum.
   */
  Hashtable sizeTable = new Hashtable();
  Hashtable bytesTable = new Hashtable();
  Hashtable byteDumpTable = new Hashtable();

  private static long idCtr = 0;
  /**
   * Each instance takes the next value of the static counter, starting at 0.
   */
  private long myID = idCtr++;
  public long getID() {
    return myID;
  }

  /**
   * The priority argument is not used.
   */
  public String addUniqueResource(String resourceName,ResourceWriter writer,int priority) {
    return addUniqueResource(resourceName,writer);
  }

  String mediadirectory = "media/";

  public String addUniqueResource(String resourceName,ResourceWriter writer) {
    resourceName = stripResourceName(resourceName);
    if (!resourceName.startsWith(mediadirectory)) resourceName = mediadirectory + resourceName;
    String name = resourceName;
    String oname = name;
    if (resourceTable.containsKey(name)) {
      // The counter goes before the extension only when the last dot is within the final five
      // characters: a taken media/photo.jpg becomes media/photo2.jpg, then media/photo3.jpg. With
      // a longer or missing extension, the counter is added to the end, as in media/a.backup2.
      int dot = name.lastIndexOf(".");
      String root, suffix;
      if (dot == -1 || dot < name.length() - 5) {
        root = name;
        suffix = "";
      } else {
        root = name.substring(0,dot);
        suffix = name.substring(dot);
      }
      int ctr = 2;
      String newName = root + Integer.toString(ctr) + suffix;
      while (resourceTable.containsKey(newName)) {
        ctr++;
        newName = root + Integer.toString(ctr) + suffix;
      }
      name = newName;
    }
    // Comparison runs on the deduplicated name; on a match the earlier name is returned and
    // neither name is stored in resourceTable.
    String comparedName = resourceCompare(name,writer);
    if (comparedName != null) {
      return comparedName;
    } else {
      if (writer != null) {
        resourceTable.put(name,writer);
      } else {
        resourceTable.put(name,AbstractHTMLWriter.placeHolder);
      }
    }

    return name;
  }

  /**
   * Keeps only letters, digits and dots, then lowercases the result; a name starting with a dot
   * gets untitled in front, so .png becomes untitled.png.
   */
  public String stripResourceName(String name) {
    StringBuffer sb = new StringBuffer();
    for (int i=0;i<name.length();i++) {
      char ch = name.charAt(i);
      if (Character.isLetterOrDigit(ch) || ch == '.') sb.append(ch);
    }
    if (sb.indexOf(".") == 0) sb.insert(0,"untitled");
    return sb.toString().toLowerCase();
  }

  public String addResource(String resourceName,ResourceWriter writer) {
    return addResource(resourceName,writer,true);
  }

  public String addResource(String resourceName,ResourceWriter writer,boolean isMedia) {
    resourceName = stripResourceName(resourceName);
    if (isMedia && !resourceName.startsWith(mediadirectory)) resourceName = mediadirectory + resourceName;

    String name = resourceName;
    // An existing entry keeps its writer and the same name is returned, so callers share one file.
    if (!resourceTable.containsKey(name)) {
        if (writer != null) {
          resourceTable.put(name,writer);
        } else {
          resourceTable.put(name,AbstractHTMLWriter.placeHolder);
        }
    }
    
    return name;
  }

  public String resourceCompare(String name,ResourceWriter writer) {
    // If we're not comparing resources then we're outta here.
    if (!compareResources) return null;

    // Null or non-comparable writers never match and are never recorded in sizeTable.
    if (writer != null && writer.isComparable()) {
      if (writer instanceof EncodedResourceWriter) {
        EncodedResourceWriter erw = (EncodedResourceWriter)writer;
        erw.setCachingActive(true);
      }
      try {
        Hashtable innerTable;

        if (feedbackMonitor != null) {
          feedbackMonitor.setNote(Strings.getDefaultStrings().getString("HTMLWriter.ComparingResources") +": "+name);
        }

        // Compute the size and checksum of the resource output
        CRCFakeOutputStream out = new CRCFakeOutputStream();
        // The resource is written once into CRCFakeOutputStream, which supplies the size and
        // checksum used as the two lookup keys.
        writer.outputResource(out);
        out.close();
        int size = out.size();
        Object key = new Integer(size);
        innerTable = (Hashtable)sizeTable.get(key);
        // The first resource of a given size is recorded and reported as new; later ones of that
        // size match only when their checksum is already present under it.
        if (innerTable == null) {
          innerTable = new Hashtable();
          innerTable.put(new Long(out.getChecksum()),name);
          sizeTable.put(key,innerTable);
          return null;
        } else {
          key = new Long(out.getChecksum());
          String v = (String)innerTable.get(key);
          if (v != null) {
            return v;
          } else {
            innerTable.put(key,name);
            return null;
          }
        }
      } catch (Exception e) {
          // A writer that fails during the trial output is treated as having no match.
          return null;
      }
    } else {
      return null;
    }
  }
}
