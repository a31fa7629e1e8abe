/*
 * Holds a slideshow animation and its slides. export(JFrame) asks the user for a .mov file and
 * sets up a progress dialog, then passes both on to export(File, FeedbackMonitor).
 */
package com.t4l.qt;

import com.t4l.UserCancelledException;
import com.t4l.awt.Paintable;
import com.t4l.io.MiscFileDialog;
import com.t4l.slideshow.SlideShowAnimation;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class QTSlideShowMovie
{
  SlideShowAnimation anim;
  Paintable[] paintables;

  public QTSlideShowMovie(SlideShowAnimation animation)
  {
    anim = animation;
    paintables = anim.getSlides();
  }

  public static void main(String[] args)
  {

  }

  public void export(JFrame frame)
  {
    // Must be called off the event dispatch thread; calling it from that thread throws.
    if (SwingUtilities.isEventDispatchThread())
    {
      throw new RuntimeException("This method should be called from outside the AWT thread.");
    }

    File file = MiscFileDialog.saveFileDialog(null, frame, "Slideshow", "mov");
    // A cancelled file dialog ends the export with UserCancelledException.
    if (file == null) throw new UserCancelledException();
    // Progress runs from 0 to the slide count, one step per slide.
    FeedbackPanel monitor = new FeedbackPanel("Exporting",0,paintables.length);
    monitor.createDialog(frame,"Export",500L);

    export(file,monitor);
  }

  public void export(File file, FeedbackMonitor monitor)
  {
  }
}
