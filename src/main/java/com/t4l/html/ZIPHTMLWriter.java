/*
 * Publishes an array of HTMLExporter objects as a single ZIP archive. Each object becomes one HTML
 * entry named by HTMLUtils.getPrefferedHTMLName, and then every resource gathered in the resource
 * manager rm becomes its own entry. The constructor fixes the target file, either the one given or
 * one picked in a save dialog, and throws UserCancelledException when there is none. write opens
 * the shared stream zos, and flushResources writes into it, so flushResources works only while
 * write holds the stream open. An optional FeedbackMonitor is driven through three noted steps,
 * and a monitor that reports done cancels the export.
 */
package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;

public class ZIPHTMLWriter extends AbstractHTMLWriter {
    
    /**
     * Non-null whenever the constructor returns normally, so isWriting is true for every
     * constructed writer.
     */
    File zipFile;
    JFrame frame;
    /**
     * Set by write and used by flushResources; it is closed before write returns.
     */
    ZipOutputStream zos;
    
    public ZIPHTMLWriter(final JFrame frame) {
        this(frame, null);
    }

    /**
     * Writes to the given file, or to one chosen in a save dialog when it is null.
     */
    public ZIPHTMLWriter(final JFrame frame, File file) {
        this.frame = frame;
        this.zipFile = file;
        if (file == null)
        MiscAWT.runInEventDispatchThread(true, new Runnable() {
            public void run() {
                File destination = MiscFileDialog.saveFileDialog(null, frame,
                        Strings.getDefaultStrings().getString(
                                "HTMLWriter.ZipDialogTitle"),
                        Strings.getDefaultStrings().getString(
                                "HTMLWriter.DefaultPublishName"), "zip");
                // An existing file at the chosen path is removed as soon as it is chosen, before
                // anything is written.
                if (destination != null)
                    destination.delete();
                
                zipFile = destination;
                
            }
        });
        
        // Reaching this with null means no file was passed and the dialog gave none.
        if (zipFile == null)
            throw new UserCancelledException();
        
    }

    public boolean isWriting() {
        if (zipFile != null)
            return true;
        else
            return false;
    }
    
    public boolean write(HTMLExporter[] exportedObjects, 
            FeedbackMonitor feedbackMonitor) throws Exception {
        
        // Kept in the field so that flushResources reports to the same monitor.
        this.feedbackMonitor = feedbackMonitor;
        
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(exportedObjects.length);
            feedbackMonitor.setIndeterminate(false);
            feedbackMonitor.setNote(Strings.getDefaultStrings().getString(
                    "HTMLWriter.Step1"));
        }
        
        // The file is recreated empty, so opening it in append mode below still starts the archive
        // at byte zero.
        if (zipFile.exists())
            zipFile.delete();
        zipFile.createNewFile();

        // Construct a ZipOutputStream to write to it.
        FileOutputStream fileOut = new FileOutputStream(zipFile, true);
        zos = new ZipOutputStream(fileOut);
        try {
        
        for (int index = 0; index < exportedObjects.length; index++) {
            
            if (feedbackMonitor != null) {
                // Cancellation is checked once per object, before any of its output is produced.
                if (feedbackMonitor.isDone()) 
                    throw new UserCancelledException();
                
                feedbackMonitor.setProgress(index);
            }

            String filename = HTMLUtils.getPrefferedHTMLName(
                    exportedObjects[index]);
            
            // Generate HTML for the object.
            StringWriter htmlString = new StringWriter();
            BufferedWriter html = new BufferedWriter(htmlString);
            // The same style object is passed to every exportHTML call, so it is reset to keep one
            // page's state out of the next.
            style.reset();
            exportedObjects[index].exportHTML(html, "", rm, style, null); 
            
            // Write the whole page into a buffer.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // This writer has no charset argument, so the page bytes use the platform default
            // encoding.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(bos));
            writePage(writer, html, htmlString, exportedObjects[index],
                    rm);            
            // Closing flushes the buffered writer into bos; without it the entry could be written
            // short.
            writer.close();

            // Construct a new entry.
            ZipEntry entry = new ZipEntry(filename);
            // Two objects with the same preferred name would make putNextEntry throw a
            // ZipException for the duplicate entry.
            zos.putNextEntry(entry);

            // And write to it.
            zos.write(bos.toByteArray(), 0, bos.size());
            
            // Finish up with this entry.
            zos.closeEntry();

            bos.close();
        }
        
        // Resources are written after all pages, while zos is still open.
        flushResources();

        // finish writes the archive's central directory, and the finally block closes the file
        // even when an exception such as a cancellation ends the loop.
        zos.finish();
        } finally {
            zos.close();
        }
        
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(exportedObjects.length);
            feedbackMonitor.setNote(Strings.getDefaultStrings().getString(
                    "HTMLWriter.Step3"));
            feedbackMonitor.setIndeterminate(true);
        }
        
        // A finished run always returns true; failures and cancellation arrive as exceptions
        // instead.
        return true;
    }

    /**
     * Walks rm's resource table, skips entries whose value is placeHolder, and writes each other
     * value, cast to ResourceWriter, as an entry named key.toString(). A failure for one resource
     * is recorded through addNonFatalError and the loop goes on. The maximum is the full table
     * size, placeholders included: with 5 entries of which 2 are placeholders, the last progress
     * set is 2.
     */
    public void flushResources() throws IOException  {
        
        Hashtable resourceTable = rm.getResourceTable();
        int progress = 0;
        
        if (feedbackMonitor != null) {
            feedbackMonitor.setMaximum(resourceTable.size());
            feedbackMonitor.setProgress(0);
            feedbackMonitor.setIndeterminate(false);
            feedbackMonitor.setNote(Strings.getDefaultStrings().getString(
                    "HTMLWriter.Step2"));
        }
        

        Enumeration keys = resourceTable.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = resourceTable.get(key);
            
            if (value != placeHolder) {
                if (feedbackMonitor != null) {
                    if (feedbackMonitor.isDone()) 
                        throw new UserCancelledException();
                    
                    feedbackMonitor.setProgress(progress++);
                }
                
                // The whole resource is buffered first, so a failure in outputResource happens
                // before any entry is opened for it.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                try {
                    ResourceWriter writer = (ResourceWriter) value;
                    writer.outputResource(bos);
                    
                    // Convert the key to a string.
                    String rname = key.toString();

                    // Construct a new entry.
                    ZipEntry entry = new ZipEntry(rname);
                    zos.putNextEntry(entry);

                    zos.write(bos.toByteArray(), 0, bos.size());
                } catch (Exception ex) {
                    addNonFatalError(Strings
                            .getDefaultStrings().getString(
                                    "HTMLWriter.MissingResourceMessage")
                            + ": " + key, ex);
                } finally {
                    zos.closeEntry();
                    bos.close();
                }
            }
          }
    }
    
    /**
     * Always null for this writer.
     */
    public URL getIndexURL() {
        return null;
    }
    
}
