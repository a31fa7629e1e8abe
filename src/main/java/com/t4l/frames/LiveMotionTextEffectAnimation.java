/*
 * Plays a text effect across a run of canvases as a fixed 24 fps animation. The length in seconds
 * sets the frame count. paint turns the frame number into a fraction of the whole, picks the
 * canvas whose share of the total canvas duration covers that fraction, and paints that canvas
 * with its members. In place of the chosen text box, it draws TextEffectManager's effect for the
 * same fraction. The transform given to setTransform scales both the reported size and the
 * painting.
 */
package com.t4l.frames;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.text.effects.TextEffectManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.File;

/**
 * Enables the playback of live motion text effects by creating an animation
 * item that bolts into the playback chain.
 */
class LiveMotionTextEffectAnimation implements Animation
{
   //{{{ variables setup
   VisualCanvas[] canvases;
   String effectName;
   String effectOptions;
   float duration;
   VisualTextBox theTextBox;
   float totalCanvasDuration = 0f;
   AffineTransform transform = new AffineTransform();
   //}}}
   
   //{{{ constructor and other stuff
   public LiveMotionTextEffectAnimation(VisualCanvas[] sourceCanvases, VisualTextBox textBox,
      String effectName, String effectOptions, float duration)
   {
      super();
      // The array is copied, so later changes to the caller's array don't change the sequence; the
      // canvases themselves are shared.
      this.canvases = new VisualCanvas[sourceCanvases.length];
      System.arraycopy(sourceCanvases, 0, this.canvases, 0, sourceCanvases.length);
      this.theTextBox = textBox;
      this.effectName = effectName;
      this.name = effectName;
      this.effectOptions = effectOptions;
      this.duration = duration;
      
      // The sum is used in paint to turn each canvas duration into a share of the whole.
      for(int i = 0; i < canvases.length; ++i)
         totalCanvasDuration += canvases[i].getDuration();
   }
   
   public File[] getAudioFiles()
   {
      return new File[0];
   }

   public boolean canAdjustFps() {return false;}

   public AudioTrack getAudioTrack(int index)
   {
      return null;
   }
   
   public int getAudioTrackCount()
   {
      return 0;
   }
   
   public int getFrameCount()
   {
      // Truncates: a 2.5 s effect gives 60 frames.
      return (int) (duration * 24);
   }

   public int getFrameLength(int which, int timescale)
   {
      // Only a time scale of 24 is accepted, and each frame lasts one tick at that scale.
      if(timescale == 24)
         return 1;
      else
         throw new IllegalArgumentException("This animation will only run at 24 fps.  Illegal time scale: " + timescale);
   }

   public int getHeight()
   {
      // The canvas height is scaled by the current transform and rounded to the nearest pixel;
      // getWidth works the same way.
      return (int) (0.5 + theTextBox.getCanvas().getHeight() * transform.getScaleY());
   }

   public double getLength() {return duration;}

   String name = "Untitled";
   public String getName() {return name;}

   public int getPreferredTimeScale()
   {
      return 24;
   }

   public int getWidth()
   {
      return (int) (0.5 + theTextBox.getCanvas().getWidth() * transform.getScaleX());
   }
   
   public void setTransform(AffineTransform transform)
   {
      // Copied, so later changes to the caller's transform don't alter painting.
      this.transform = new AffineTransform(transform);
   }
   
   public boolean isFrameAlphaEnabled(int frame)
   {
      return true;
   }
   
   public boolean isRenameable()
   {
      return true;
   }
   //}}}
   
   //{{{ paint(Graphics2D, int) method
   public java.awt.Rectangle[] paint(Graphics2D g, int frame)
   {
      //decide which canvas we are "in"
      float fraction = ((float) frame) / (getFrameCount() - 1);
      // Picks the canvas by cumulative share of duration. With durations 1 and 3 (total 4) and 24
      // frames, frame 10 gives fraction 10/23, about 0.43; that passes the first share of 0.25 and
      // selects canvas 1. n starts at the last index because at fraction 1.0 the sum never exceeds
      // it.
      float sum = 0;
      int n = canvases.length - 1;
      for(int i = 0; i < canvases.length; ++i)
      {
         sum += canvases[i].getDuration() / totalCanvasDuration;
         if(sum > fraction)
         {
            n = i;
            // Setting i to the length ends the loop once a match is found.
            i = canvases.length;
         }
      }
      VisualCanvas vc = canvases[n];
      boolean cached = vc.isCached();
      vc.uncache();
            
      g.setTransform(transform);
      
      vc.paint(g, true, false);
      boolean foundTextBox = false;
      //draw the members but replace the text with the text effect.
      for(int i = 0; i < vc.getChildCount(); ++i)
      {
         VisualMember vm = (VisualMember) vc.getChildAt(i);
         VisualMember test = vm;
         // A text box inside a scroll pane is matched through the pane's first child.
         if(test instanceof VisualScrollPane)
            test = (VisualMember) ((VisualScrollPane) test).getChildAt(0);
         if(test == theTextBox)
         {
            paintTextEffect(g, fraction);
            foundTextBox = true;
         }
         else
            vm.paint(g, false);
      }
      // When the text box isn't a child of this canvas, the effect is painted on top of all
      // members.
      if(!foundTextBox)
         paintTextEffect(g, fraction);
      if(cached) vc.cache();
      // The whole scaled area is reported as changed on every frame.
      return new Rectangle[]{new Rectangle(0, 0, getWidth(), getHeight())};
   }
   //}}}

   //{{{ paintTextEffect(Graphics2D, float)
   private void paintTextEffect(Graphics2D g, float fraction)
   {
      TextEffectManager.paintTextEffect(g, theTextBox, effectName, effectOptions, fraction);
   }
   //}}}
   
   //{{{ setFps() and setName() methods
   public void setFps(int fps)
   {
      // Fixed at 24 fps, as canAdjustFps reports.
      throw new java.lang.UnsupportedOperationException();
   }
   
   public boolean setName(String name)
   {
      // Returns false when the name doesn't change, so callers can tell whether a rename happened.
      if(this.name.equals(name)) return false;
      this.name = name;
      return true;
   }
   //}}}
}
