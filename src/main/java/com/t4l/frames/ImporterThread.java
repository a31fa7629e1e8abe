/*
 * Imports an animation on its own thread while a feedback monitor shows progress. run pulls frames
 * from the FrameImporter one at a time, puts each into a new VisualCanvas sized like the window's
 * root, caches a thumbnail made with the document's image filter, and collects the canvases. When
 * the loop ends, the importer is disposed, the canvases are added to the window, and the
 * importer's audio tracks are placed at the start time of the first canvas once it is in the
 * animation tree. Errors on single frames are counted and reported in one dialog, and cancelling
 * throws UserCancelledException; in both cases the finally block closes the monitor and disposes
 * the importer once.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Reads the frames of a FrameImporter into new canvases and adds them, with
 * their audio tracks, to a window.
 */
class ImporterThread extends Thread
{
   FrameImporter importer;
   FRWindow window;
   String name;

//{{{ ImporterThread constructor
   public ImporterThread(FRWindow window, FrameImporter importer, String name)
   {
      this.importer = importer;
      this.window = window;
      // A null name falls back to the imported file's name without its suffix.
      if(name == null)
         this.name = MiscIO.getFileNameWithoutSuffix(importer.getFile());
      else
         this.name = name;
   }
//}}}

//{{{ run() method
   public void run()
   {
      FeedbackMonitor monitor = window.showFeedbackMonitor(Strings.getDefaultStrings().get("ReadingFile"),
                                                           Strings.getDefaultStrings().get("ImportingAnimation"));
      int estimatedCount = importer.getEstimatedFrameCount();
      // An estimate of zero or less gives an indeterminate monitor, so progress can't be reported
      // as a fraction.
      if(estimatedCount <= 0)
         monitor.setIndeterminate(true);
      else
         monitor.setMaximum(estimatedCount);
      boolean running = true;
      int frame = 0; //the frame we are on
      BufferedImage bi = null;
      Vector v = new Vector();
      int errorCounter = 0;
      boolean disposed = false;
      try
      {
         while(running)
         {
            int oldErrors = errorCounter;
            if(monitor.isCancelled())
               throw new UserCancelledException();
            try
            {
               // The first frame allocates the image. Later frames are read into that same image,
               // and a false return from getFrame(frame, bi) means no frames are left.
               if(bi == null)
               {
                  bi = importer.getFrame(frame);
                  if(bi == null) running = false;
               }
               else
                  running = importer.getFrame(frame, bi);
               if(running)
               {
                  //full page import
                  VisualImage image = new VisualImage(window.resizeImage(bi, false), !importer.supportsTransparency());
                  Dimension frameDimension = PreferenceManager.roaming.getDimension("Frames.frameDimension",
                                                                                    new Dimension(800, 600));
                  // The canvas matches the window's root size; a non-positive dimension falls back
                  // to the preferred frame size, which defaults to 800x600.
                  int width = window.visualRoot.getWidth();
                  int height = window.visualRoot.getHeight();
                  if(width <= 0) width = frameDimension.width;
                  if(height <= 0) height = frameDimension.height;
                  VisualCanvas canvas = new VisualCanvas(
                     PreferenceManager.roaming.getColor("Frames.frameBackground", Color.black), width, height);
                  canvas.setTimeScale(importer.getTimeScale());
                  canvas.setCadence(importer.getFrameLength(frame));
                  canvas.add(image, true);

                  //set and cache the thumbnail
                  Object pf = window.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
                  canvas.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
                  ImageUtilities.checkinImage(canvas.getThumbnail(null, null, false));
                  canvas.cache();
                  canvas.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);

                  v.add(canvas);

                  // Names count from 1, so frame index 0 becomes "name 1".
                  image.setName(name + " " + (frame + 1));
                  canvas.setName(name + Strings.getDefaultStrings().get("Frame", frame+1)); 
               }
            }
            catch(Throwable t)
            {
               //errorCounter determines if we quit the loop
               ErrorManager.println(t);
               ++errorCounter;
            }
            // Progress is reported only while the frame index is within the estimate. Past it, the
            // monitor first switches to indeterminate. After that, a pass that adds an error ends
            // the loop.
            if(frame <= estimatedCount)
            {
               // With an estimate of 10, frames 0 through 10 report progress, and the note is
               // clamped to "10 of 10".
               monitor.setProgress(frame);
               ++frame;
               monitor.setNote(Strings.getDefaultStrings().get("ReadingFrame", Math.min(frame, estimatedCount), estimatedCount));
            }
            else
            {
               ++frame;
               if(!monitor.isIndeterminate())
                  monitor.setIndeterminate(true);
               else if(oldErrors != errorCounter)
                  running = false;
            }
         }
         // Marked as disposed here so that the finally block doesn't dispose the importer a second
         // time.
         importer.dispose();
         disposed = true;
         window.addFramesOrGroups((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
         AudioTrack[] audioTracks = importer.getAudioTracks();
         if(v.size() > 0)
         {
            // wait for canvases to get into the visual tree
            while(((VisualCanvas)v.get(0)).getDocument().getRoot() != window.animation)
            {
               // Waits, with no time limit, until the window has placed the first canvas under
               // window.animation; its start time is not known before then.
               try{Thread.sleep(50);}
               catch(Exception e) {Thread.yield();}
            }
            // All audio tracks begin where the first imported frame begins. When no frame was
            // read, the audio tracks are not added.
            double time = window.visualRoot.getStartTimeOfCanvas((VisualCanvas)v.get(0));
            for(int i = 0; i < audioTracks.length; ++i)
            {
               Action a = window.addAudioTrack(time, audioTracks[i], false);
               if(a != null) a.setTransparent(true);
            }
         }
         // One dialog reports the total number of frames that failed, instead of one dialog for
         // each error.
         if(errorCounter > 0)
            MessageDialog.showErrorDialog(window,  Strings.getDefaultStrings().get("ReadError4", errorCounter, importer.getFile().getName()));
      }
      finally
      {
         // Runs on normal end, on cancel and on exceptions, so the monitor always closes.
         monitor.finish();
         if(!disposed)
            importer.dispose();
      }
   }
//}}}
}

//ImporterThread.java
