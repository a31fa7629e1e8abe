/*
 * Turns a list of paintables into a frame-by-frame animation at 24 frames per second, with
 * optional colored fade-in and fade-out, transitions between slides and two audio tracks. The
 * constructor wraps each input in a CenteredPaintable, and createSlides then expands the slides
 * into an array with one entry per output frame: a BasicSlide that holds a slide for its whole
 * duration, or a one-frame TransitionSlide that draws one step of a transition. The per-slide
 * query methods map slide indices onto that array by counting BasicSlide entries. paint draws one
 * frame, keeps only the current frame's slides uncached, and drives transition setup through
 * static fields shared by every instance.
 */
package com.t4l.slideshow;

import com.t4l.animation.AbstractAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.DisposablePaintable;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.error.ErrorManager;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.VisualCanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;

/**Adapts an array of Paintables to the
animation system (includes transitions).*/
public class SlideShowAnimation
	extends AbstractAnimation
{
	Dimension bounds;
	/**
	 * Holds one entry per output frame. Inside this class the type name Slide resolves to the
	 * inner abstract class, not the Slide interface, so the interface is written out in full
	 * elsewhere.
	 */
	Slide[] slides;
	float transitionDuration;
	boolean waitForAudio;
	float slideDuration;
	Transition permanentTransitionName;
	TransitionOption permanentTransitionType;
	Color initialColor;
	/**
	 * Frames per second; every frame duration is stored as a fraction over this value.
	 */
	private static final int FRAME_RATE = 24;
	
	public AudioEntry getBackgroundAudioEntry()
	{
		// Only the first background entry is returned, although the constructor may add several.
		if (backgroundTrack.getChildCount()>0) {
				return backgroundTrack.getAudioEntry(0);
		}
		return null;
	}
	

	
	public SlideShowAnimation(
		Dimension size,
		Paintable[] slides,
		VisualCanvasSlideShowSettings settings,
		Color padWithColor,
		boolean loop)
	{
		bounds = new Dimension(size.width, size.height);
		CenteredPaintable[] wrappedSlides = wrapSlides(slides);
		slideDuration = settings.getDefaultSlideDurationInSecs();
		transitionDuration = settings.getTransitionDurationInSecs();
		waitForAudio = settings.isWaitingForSound();
		initialColor = padWithColor;
		isLooping = loop;
		
		// A looping show must return to its first slide, so the color fade-in and fade-out are
		// turned off by clearing the color.
		if (isLooping) initialColor = null;
		this.permanentTransitionName = settings.getTransitionName();
		this.permanentTransitionType = settings.getTransitionOption();

		// Checked exceptions from audio loading are logged and rethrown unchecked, so the
		// constructor declares none.
		try
			{createSlides(wrappedSlides);}
		catch	(RuntimeException e)
			{throw e;}
		catch	(Exception e)
			{
				ErrorManager.println(e);
				throw new RuntimeException("An audio-related problem occured while preparing the slides of this slide show.");
			}
			
		//======================================================	
		//	Prepare background audio.
		//======================================================	
		double totalDuration = this.getDuration();
		File bgSound = settings.getBackgroundSoundFile();
		if (
			settings.isUsingBackgroundSound()
				&&
			bgSound != null
				&&
			bgSound.canRead()
		) {
			try {
				AudioEntry backgroundMusic = new AudioEntry(bgSound);
				backgroundMusic.setVolume(settings.getBackgroundSoundVolume());
				// Lays copies of the background sound end to end until the show's length is
				// covered. The extra 0.01 s per step means t always grows, even for a zero-length
				// sound.
				for (
					double t = 0.;
					t < totalDuration;
					t += backgroundMusic.getDuration() + 0.01
				) {
					AudioEntry e = new AudioEntry(settings.getBackgroundSoundFile());
					e.setVolume(settings.getBackgroundSoundVolume());
					e.setStartTime(t);
					// The last copy is trimmed to the time left. For example, a 10 s show with a 4
					// s sound gives copies at 0, 4.01 and 8.02, and the last runs 1.98 s.
					e.setDuration(Math.min(totalDuration - t, e.getNaturalDuration()));
					e.setLooping(true);
					backgroundTrack.addAudioEntry(e, t);
				}
			}
			catch	(UnsupportedEncodingException e) {
				//----------------------------------
				//	Background sound failed to load, just ignore it.
				//----------------------------------
				ErrorManager.catchError(e);
			}
			catch	(RuntimeException e)
				{throw e;}
			catch	(Exception e)
				{
					ErrorManager.println(e);
					throw new RuntimeException("The background audio could not be loaded.");
				}
		}
	}
	
	/**
	 * Sums every frame's length in whole milliseconds. A 72/24 BasicSlide adds 3.0 s, and a
	 * one-frame TransitionSlide adds 1000/24 = 41 ms, truncated.
	 */
	public double getDuration()
	{
		double sum = 0.;
		for (int i=0; i<slides.length; i++) {
			sum += slides[i].getDuration(1000) / 1000.;
		}
		return sum;
	}
	
	private CenteredPaintable[] wrapSlides(Paintable[] paintables)
	{
		CenteredPaintable[] wrapped = new CenteredPaintable[paintables.length];
		for (int i=0; i<paintables.length; i++) {
			// Inputs that are already CenteredPaintable are reused rather than wrapped twice.
			if (!(paintables[i] instanceof CenteredPaintable)) {
				wrapped[i] = new CenteredPaintable(paintables[i], bounds);
			} else {
				wrapped[i] = (CenteredPaintable)paintables[i];
			}
		}
		return wrapped;
	}
	
	/**This function unwraps a paintable, in case a list of slides
	were wrapped up.*/
	public Paintable getOriginalSlide(Paintable slide)
	{
		if (slide instanceof CenteredPaintable) {
			return ((CenteredPaintable)slide).p;
		} else {
			return slide;
		}
	}
	
	/**
	 * Builds the frame array in order: an optional 24-frame blend from the pad color into the
	 * first slide; then, for each slide, its BasicSlide followed by its outgoing transition
	 * frames; then an optional closing color frame. The audio for each slide is placed on
	 * slideTrack at the running start time.
	 */
	private void createSlides(CenteredPaintable[] wrappedSlides)
		throws UnsupportedEncodingException
	{
		ColorPaintable color = new ColorPaintable(initialColor);
		Vector slides = new Vector();
		Transition transitionName = this.permanentTransitionName;
		TransitionOption transitionType = this.permanentTransitionType;
		// For example, a 1.0 s transition gives (int)23.5 = 23. The loop below starts at j = 1, so
		// 22 transition frames are emitted.
		int transitionFrameCount = (int)(this.transitionDuration * FRAME_RATE - 0.5);
		double totalTimeSoFar = 0.;
	
		// This fade-in reads wrappedSlides[0], so it needs at least one slide.
		if (initialColor!=null) {
			for (int i=0; i<FRAME_RATE; i++) {
				slides.add(new TransitionSlide((i)/(float)(FRAME_RATE), color, wrappedSlides[0], BricTransitionRenderer.BLEND, null));
				totalTimeSoFar += 1. / FRAME_RATE;
			}
		}
		for (int i=0; i<wrappedSlides.length; i++) {
			float duration = this.slideDuration;
			File audioFile = wrappedSlides[i].getAudioFile();
			AudioEntry entry = audioFile==null ? null : new AudioEntry(audioFile);
			// When waiting for audio, the slide lasts as long as its sound. Otherwise the sound is
			// cut to the slide's length and looped to fill it.
			if (waitForAudio && entry!=null) 
			{
				duration = (float)entry.getNaturalDuration();
			}
			else if (entry != null) {
				entry.setDuration(duration);
				entry.setLooping(true);
			}
			if (entry != null) slideTrack.addAudioEntry(entry, totalTimeSoFar + (waitForAudio ? 0.01 : 0.));
			BasicSlide s = new BasicSlide(duration, wrappedSlides[i]);
			slides.add(s);
			// Advances by the rounded frame length, not the requested duration, so later audio
			// stays aligned with the frames.
			totalTimeSoFar += s.numerator / (double)FRAME_RATE;
			Paintable next;
			
			// A non-looping show's last slide fades to the pad color, or has no outgoing
			// transition when there is none. Otherwise the index wraps, so a looping show's last
			// slide transitions back to slide 0.
			if (i==wrappedSlides.length-1 && !isLooping)
			{
				if (this.initialColor != null) { next = color; }
				else { next = null; }
			}
			else {
				next = wrappedSlides[(i + 1) % wrappedSlides.length];
			}
			
			if (next != null) {
				// A fade-out to the pad color always uses a one-second blend, whatever transition
				// is configured.
				int thisTransitionFrameCount = (
					(i == wrappedSlides.length - 1) && (this.initialColor != null)) ?
						FRAME_RATE
					:
						transitionFrameCount;
				transitionName = (
					(i == wrappedSlides.length - 1) && (this.initialColor != null)) ?
						BricTransitionRenderer.BLEND
					:
						this.permanentTransitionName;
				
				if ((transitionName == null || !transitionName.getKey().equals("none")) && (i != wrappedSlides.length - 1 || color != null)) {
				
					for (int j=1; j<thisTransitionFrameCount; j++) {
						// With no configured transition, the first frame picks a random one, and
						// its choice is copied into transitionName so that the remaining frames of
						// the same transition reuse it.
						if (transitionName == null) {
							TransitionSlide x = new TransitionSlide((j)/(float)(thisTransitionFrameCount), wrappedSlides[i], next);
							slides.add(x);
							transitionName = x.getTransitionName();
							transitionType = x.getTransitionOptions();
						} else {
							slides.add(new TransitionSlide((j)/(float)(thisTransitionFrameCount), wrappedSlides[i], next, transitionName, transitionType));
						}
						totalTimeSoFar += 1. / FRAME_RATE;
					}
				}
			}
		}
		if (this.initialColor != null) {
				// 0.045833334 × 24 + 0.5 = 1.6, truncated to 1, so this is one frame of solid
				// color.
				slides.add(new BasicSlide(0.045833334f, color));
		}
		this.slides = (Slide[])slides.toArray(new Slide[slides.size()]);
	}

	public int getHeight() { return bounds.height; }

	public int getWidth() { return bounds.width; }
	
	/**
	 * Index 0 is the background track, and any other index returns the slide audio track.
	 */
	public AudioTrack getAudioTrack(int i)
	{
		if (i==0) return backgroundTrack;
		else return slideTrack;
	}
	
	public int getAudioTrackCount() { return 2; }

	public int getFrameLength(int which, int denominator) 
	{
		// A single-frame show reports two frames (see getFrameCount), so its duration is split
		// between them. For example, 3001 units gives 1500 and 1501.
		if (slides.length == 1) {
			int totalTime = this.slides[0].getDuration(denominator);
			int t1 = totalTime / 2;
			int t2 = totalTime - t1;
			if (which == 0) return t1;
			else return t2;
		}
		else return slides[which].getDuration(denominator);
	}

	/**
	 * Returns the paintable of each BasicSlide frame in order. These are the CenteredPaintable
	 * wrappers, and the closing color frame is included when present.
	 */
	public Paintable[] getSlides() 
	{
		Vector paintables = new Vector();
		for (int i=0; i<slides.length; i++) {
			if (slides[i] instanceof BasicSlide) {
				paintables.add(((BasicSlide)slides[i]).slide);
			}
		}
		
		return (Paintable[])paintables.toArray(new Paintable[paintables.size()]);
	}
	
	public Transition getTransition(int i)
	{
		int slideCtr = 0;
		for (int a=0; a<slides.length; a++) {
			if (slides[a] instanceof BasicSlide) {
				slideCtr++;
			} else if (slides[a] instanceof TransitionSlide) {
				// slideCtr - 1 is the index of the last BasicSlide seen, so this matches the first
				// transition frame after slide i. The fade-in frames come before any BasicSlide
				// and never match.
				if (i==slideCtr-1) {
					return ((TransitionSlide)slides[a]).transitionName;
				}
			}
		}
		return DefaultTransitions.NoTransition;
	}
	
	/**
	 * The configured duration is returned for every index, including the fixed one-second
	 * fade-out.
	 */
	public float getTransitionDuration(int i) { return transitionDuration; }
	
	public TransitionOption getTransitionOption(int i)
	{
		int slideCtr = 0;
		for (int a=0; a<slides.length; a++) {
			if (slides[a] instanceof BasicSlide) {
				slideCtr++;
			} else if (slides[a] instanceof TransitionSlide) {
				if (i==slideCtr-1) {
					return ((TransitionSlide)slides[a]).transitionOptions;
				}
			}
		}
		return DefaultTransitions.NoOption;
	}
	
	public int getSlideCount()
	{
		int ctr = 0;
		for (int a=0; a<slides.length; a++) {
			if (slides[a] instanceof BasicSlide) {
				ctr++;
			} 
		}
		return ctr;
	}
	
	/**
	 * Returns the length in seconds of the index-th BasicSlide frame.
	 */
	public float getSlideDuration(int slide)
	{
		int ctr = 0;
		for (int a=0; a<slides.length; a++) {
			if (slides[a] instanceof BasicSlide) {
				if (slide==ctr) {
					return (float)slides[a].getDuration(1000)/1000f;
				} else {
					ctr++;
				}
			} 
		}
		return ctr;
	}

	/**
	 * The Slide-interface objects currently left uncached, compared by identity.
	 */
	private Vector uncachedSlides = new Vector();
	
	/**
	 * Keeps exactly the slides drawn by the target frame uncached. Slides no longer in use are
	 * cached again and dropped, and newly used ones are uncached and recorded.
	 */
	private void updateUncachedResources(Slide target)
	{
		Paintable[] p;
		if (target instanceof BasicSlide) {
			p = new Paintable[] { ((BasicSlide)target).slide };
		} else 
		if (target instanceof TransitionSlide) {
			p = new Paintable[] {
				((TransitionSlide)target).slide1,
				((TransitionSlide)target).slide2
			};
		} else {
			System.err.println("unexpected slide: "+target.getClass().getName());
			p = new Paintable[0];
		}
		
		// Unwraps CenteredPaintable wrappers. Anything that is still not a Slide, such as a
		// ColorPaintable or a ScalablePaintable, is logged and nulled so that it is skipped.
		for (int i=0; i<p.length; i++) {
			if (p[i] instanceof CenteredPaintable) {
				p[i] = ((CenteredPaintable)p[i]).p;
			}
			if (!(p[i] instanceof com.t4l.slideshow.Slide)) {
				System.err.println("unexpected paintable: "+p[i].getClass().getName());
				p[i]=null;
			}
		}
		
		for(int i=0; i<uncachedSlides.size(); i++) {
			com.t4l.slideshow.Slide slide = (com.t4l.slideshow.Slide)uncachedSlides.get(i);
			boolean found = false;
			for (int j=0; j<p.length; j++) {
				if (slide == p[j]) {found=true;}
			}
			if (!found) {
				slide.cache();
				// Removal shifts the later elements left, so i is stepped back to avoid skipping
				// one.
				uncachedSlides.remove(i);
				i--;
			}
		}
		{
			for (int i=0; i<p.length; i++) {
				com.t4l.slideshow.Slide slide = (com.t4l.slideshow.Slide)p[i];
				boolean found = false;
				for (int a=0; a<uncachedSlides.size(); a++) {
					if (uncachedSlides.get(a)==slide) {
						found = true;
						break;
					}
				}
				// Null entries come from the unwrapping step above.
				if (!found && slide != null) {
					slide.uncache();
					uncachedSlides.add(slide);
				}
			}
		}
	}
	
	/**
	 * Called after the last frame so that no slide is left uncached when playback ends.
	 */
	private void releaseUncachedResources()
	{
		for (int i=0; i<uncachedSlides.size(); i++) {
			com.t4l.slideshow.Slide slide = (com.t4l.slideshow.Slide)uncachedSlides.get(i);
			slide.cache();
		}
		uncachedSlides.clear();
	}
	
	public Rectangle[] paint(Graphics2D g, int frame) 
	{
		// A single-frame show paints the same slide for both of its reported frames and skips
		// cache and transition bookkeeping.
		if (slides.length == 1) {
			slides[0].paint(g);
			return new Rectangle[] {
				new Rectangle(0,0, getWidth(), getHeight())
			};
		}
		this.updateUncachedResources(slides[frame]);
		slides[frame].paint(g);
		// On the last frame the shared transition state is finished and reset to null, so the next
		// playback starts fresh.
		if (frame == slides.length - 1) {
			this.prepTransition(null,null,true);
			this.releaseUncachedResources();
		}
		// Once a new slide is fully shown, the outgoing slide of the previous frame is released:
		// disposed if it can be, else cached. For a transition frame that is slide1, which may be
		// a ScalablePaintable wrapper.
		if (frame > 0 && slides[frame] instanceof BasicSlide) {
			Paintable oldPaintable = null;
			if (slides[frame-1] instanceof TransitionSlide) {
				oldPaintable = ((TransitionSlide)slides[frame-1]).slide1;
			} else
			if (slides[frame-1] instanceof BasicSlide) {
				oldPaintable = ((BasicSlide)slides[frame-1]).slide;
			}
			if (oldPaintable instanceof DisposablePaintable) {
				((DisposablePaintable)oldPaintable).dispose();
			}
			else
			if (oldPaintable instanceof VisualCanvas) {
				((VisualCanvas)oldPaintable).cache();
			}
		}
		return new Rectangle[] {
			new Rectangle(0,0, bounds.width, bounds.height)
		};
	}

	public int getFrameCount() { 
		// Reporting two frames gives the single slide a start and an end frame.
		if (slides.length == 1) return 2;
		else return slides.length; 
	}
	
	/**
	 * A frame length stored as the fraction numerator/denominator seconds.
	 */
	abstract class Slide {
		int numerator, denominator;
		
		public Slide(int numerator, int denominator) {
			this.denominator = denominator;
			this.numerator = numerator;
		}
		
		/**
		 * Converts to units of 1/denominator with integer division. For example, 72/24 at 1000
		 * gives 3000.
		 */
		public int getDuration(int denominator) {
			return ((numerator * denominator) / this.denominator);
		}
		
		public abstract void paint(Graphics2D g);
	}
	
	/**
	 * Static, so every instance and every transition frame shares one record of which transition
	 * is currently prepared.
	 */
	static Transition lastTransitionName=null;
	static TransitionOption lastTransitionOptions=null;
	static float lastTransitionProgress = 0f;
	static Transition[] transitionNames = TransitionManager.getTransitions(false);
	private void prepTransition(Transition transitionName, TransitionOption transitionOptions,
		boolean first)
	{
		// Preparation is redone when the caller marks a restart, or when the transition or its
		// options change. The previous transition is finished first, and a failure there is only
		// logged.
		if (    first
			|| !ObjectUtils.equals(transitionName, lastTransitionName)
			|| !ObjectUtils.equals(transitionOptions, lastTransitionOptions)
		) {
			if (lastTransitionName != null) {
				try {
					TransitionManager.finishedTransition(lastTransitionName, lastTransitionOptions, bounds);
				}
				catch	(Exception e) 
					{ErrorManager.println(e);}
			}
			lastTransitionName = transitionName;
			lastTransitionOptions=transitionOptions;
			if (lastTransitionName != null) {
				TransitionManager.prepareTransition(lastTransitionName, lastTransitionOptions, bounds);
			}
		}
	}

	class BasicSlide extends Slide {
		Paintable slide;
		
		public BasicSlide(float duration, Paintable slide) {
			// Rounds to the nearest whole frame. For example, 2.5 s becomes (int)60.5 = 60 frames.
			super(
				(int)(duration * FRAME_RATE + 0.5), 
				FRAME_RATE
			);
			this.slide = slide;
		}

		/**
		 * Stretches the slide's own size to fill bounds.
		 */
		public void paint(Graphics2D g) {
			g.scale(
				(double)bounds.width/(double)slide.getWidth(),
				(double)bounds.height/(double)slide.getHeight()
			);
			slide.paint(g, true);
		}
	}
	
	class TransitionSlide extends Slide {
		Paintable slide1, slide2;
		float progress;
		Transition transitionName;
		TransitionOption transitionOptions;
		
		public TransitionSlide(float progress, Paintable slide1, Paintable slide2)
		{
			this(progress, slide1, slide2, true);
		}
		
		public TransitionSlide(
			float progress, 
			Paintable slide1, 
			Paintable slide2,
			Transition transitionName, 
			TransitionOption transitionOptions
		) {
			this(progress, slide1, slide2, false);
			this.transitionName = transitionName;
			this.transitionOptions = transitionOptions;
		}
		
		public Transition getTransitionName() { return transitionName; }
		public TransitionOption getTransitionOptions() { return transitionOptions; }
		
		/**
		 * Every transition frame lasts 1/24 s. Inputs whose size differs from bounds are wrapped
		 * in a ScalablePaintable so that both sides of the transition match.
		 */
		private TransitionSlide(float progress, Paintable slide1, Paintable slide2, boolean findRandomTransition) {
			super(
				1,
				FRAME_RATE
			);
			if (slide1.getWidth()==bounds.width && slide1.getHeight()==bounds.height) {
				this.slide1 = slide1;
			} else {
				this.slide1 = new ScalablePaintable(slide1, bounds);
			}
			if (slide2.getWidth()==bounds.width && slide2.getHeight()==bounds.height) {
				this.slide2 = slide2;
			} else {
				this.slide2 = new ScalablePaintable(slide2, bounds);
			}
			this.progress = progress;
			if (findRandomTransition) {
				this.transitionName = TransitionManager.Legacy.getTransitionByName("Random");
			}
		}

		public void paint(Graphics2D g) {
			// Progress within one transition only rises, so a drop below the last painted value
			// means a new transition has started and must be prepared again.
			boolean first = progress < lastTransitionProgress;
			prepTransition(transitionName, transitionOptions, first);
			// Clears the frame to transparent, then restores normal blending before the transition
			// is drawn over it.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, bounds.width, bounds.height);
			g.setComposite(AlphaComposite.SrcOver);
			TransitionManager.paintTransition(g, slide1, slide2, transitionName, transitionOptions, progress, true);
			lastTransitionProgress = progress;
		}
	}
	
	/**
	 * Fills the whole frame with one color, used for the fade-in and fade-out frames.
	 */
	class ColorPaintable
		implements Paintable
	{
		Color myColor = Color.black;
		
		public ColorPaintable(Color c) { myColor = c; }
	
		public int getWidth() { return bounds.width; }
		public int getHeight() { return bounds.height; }
		public void paint(Graphics g, boolean topleft) {
			g.setColor(myColor);
			g.fillRect(0, 0, bounds.width, bounds.height);
		}
	}
	
	boolean isLooping = false;
	/**
	 * Instance field initializers run before the constructor body, so both tracks exist by the
	 * time createSlides and the background loop add entries.
	 */
	AudioTrack backgroundTrack = new AudioTrack();
	double duration = 0.;
	AudioTrack slideTrack = new AudioTrack();
}
