/*
 * Shows an array of slides full-screen in a JWindow, animating transitions between pre-rendered
 * slide images while background and per-slide audio plays. setCanvas records a requested slide
 * index, and a worker thread started when the window becomes visible compares it with the
 * displayed index. When they differ, the worker calls uncacheCanvases so the requested slide and
 * its two neighbours hold rendered images, then transition paints frames into currentImage and
 * paintNow copies the panel through an offscreen image to the window's BufferStrategy. Rendered
 * images are recycled through a stack of BufferedImages and can be written to files in static
 * tables so later renders restore from disk. start() must follow construction; stop() restores the
 * display mode, leaves full screen and caches every slide. A nested preview panel loops a
 * two-image demo of a chosen transition, and a nested MusicList gathers audio files from a media
 * folder.
 */
package com.t4l.slideshow;

import com.apple.dts.FullScreenHelper;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.swing.FileLabel;
import com.t4l.swing.MessageDialog;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class SlideShow extends JPanel {
	/**
	 * Gates console tracing in image checkout and checkin, prepImage and setCanvas.
	 */
	static boolean debug = false;
	
	public static boolean usingOSX102 = OSTricks.usingOSX102;
	
	/**
	 * Indexed as [button][state]; the static block fills each state column from one of three image
	 * strips, and paintControls uses state 0 for normal, 1 for hover and 2 for pressed.
	 */
	private static BufferedImage[][] buttons = new BufferedImage[5][3]; // previous, sound, stop, next, muted
	/**
	 * Numbers MyWindow instances for their toString; the static block resets it to zero.
	 */
	static int idCtr;
	
	JWindow window;
	
	/**
	 * Loops a demo of the transition and option currently selected in the two combo boxes,
	 * painting the frame computed by getCurrentImage scaled to the panel.
	 */
	public static class TransitionPreviewPanel extends JPanel {
		BufferedImage bi1, bi3, bi2;
		Transition lastName = null;
		TransitionOption lastOption = null;
		
		LocalizedComboBox transitionNameBox;
		LocalizedComboBox transitionOptionBox;
		
		public TransitionPreviewPanel(LocalizedComboBox transitionNameBox, LocalizedComboBox transitionOptionBox) {
			this.transitionNameBox = transitionNameBox;
			this.transitionOptionBox = transitionOptionBox;
		}
		
	    /**
	     * -1 means no frame has been painted yet, so the first getCurrentImage prepares the
	     * selected transition unconditionally.
	     */
	    float lastP = -1;
		/**
		 * Any size query builds the example images first, so they exist before layout or painting
		 * reads them.
		 */
		public Dimension getSize() {
			initialize();
			return super.getSize();
		}

		/**
		 * Holds stack-trace strings; the first occurrence of a trace is stored and its exception
		 * printed, and later occurrences print the stored string.
		 */
		Vector printedErrors = new Vector();
		public void paintComponent(Graphics g) {
		    if(bi1 == null)
		        initialize();
		    
            try {
                // The returned image is 100x100 and is stretched to the panel's current width and
                // height with the quality hints.
                BufferedImage current = getCurrentImage();
                ((Graphics2D) g).setRenderingHints(VisualComponent.qualityHints);
               g.drawImage(current, 0, 0, getWidth(), getHeight(), null);
            } catch(RuntimeException e) {
                String s = ErrorManager.getStackTrace();
                if(printedErrors.contains(s)) {
                    System.err.println(s);
                } else {
                    printedErrors.add(s);
                    e.printStackTrace();
                }
            }
	    }

	    /**
	     * How many cycles should the animation last by default?
	     */
	    public static int DEFAULT_CYCLES = 2;
	    
	    /**
	     * Timing of one 5000 ms loop: 0-1300 ms plays image 1 to image 2, 1300-2500 ms holds image
	     * 2, 2500-3800 ms plays back to image 1, and 3800-5000 ms holds image 1.
	     */
	    public long CYCLE_LENGTH = 5000;
	    public long CYCLE_IN_SEGMENT = 1300;

	    /**
	     * Derived from CYCLE_LENGTH once, when the panel is constructed; assigning CYCLE_LENGTH
	     * later does not update this or CYCLE_OUT_SEGMENT.
	     */
	    public long HALF_CYCLE = CYCLE_LENGTH / 2;

	    /**
	     * 2500 + 1300 = 3800 with the defaults: the end of the return transition.
	     */
	    public long CYCLE_OUT_SEGMENT = HALF_CYCLE + CYCLE_IN_SEGMENT;

	    boolean isAnimating = true;
	    
	    int cyclesRemaining = DEFAULT_CYCLES;
	    
	    /**
	     * Moves the queued transition and option into the current slots, stamps the start time,
	     * prepares the transition at the panel size and spends one of the remaining cycles.
	     */
	    private void startCycle() {
	        currentCycleStart = System.currentTimeMillis();
	        currentCycleTransition = nextCycleTransition;
	        currentCycleOption = nextCycleOption;
	        isAnimating = true;
	        TransitionManager.prepareTransition(currentCycleTransition, currentCycleOption, new Dimension(getWidth(), getHeight()));
	        cyclesRemaining--;
	    }
	    
	    /**
	     * A start time of -1 is what getCurrentImage reads as a request to begin a new cycle.
	     */
	    private void endCycle() {
	        currentCycleStart = -1;
	        TransitionManager.finishedTransition(currentCycleTransition, currentCycleOption, new Dimension(getWidth(), getHeight()));
	    }
	    
	    long currentCycleStart;
	    Transition currentCycleTransition;
	    TransitionOption currentCycleOption;
	    
	    Transition nextCycleTransition;
	    TransitionOption nextCycleOption;
	    
	    public BufferedImage getCurrentImage() {
	        // Starts another cycle only while cycles remain; otherwise it just records that
	        // animation has stopped and still goes on to compute a frame.
	        if(currentCycleStart == -1) {
	            // new cycle!!
	            if(cyclesRemaining > 0) {
	                startCycle();
	            } else {
	                isAnimating = false;
	            }
	        }
	        
	        // While the top-level window is inactive the last frame in bi3 is returned unchanged;
	        // the cast assumes the ancestor is a Window.
	        if(!((Window)getTopLevelAncestor()).isActive()) {
	            return bi3;
	        }
	        
            BufferedImage img1 = bi1, img2 = bi2;
            Graphics2D g2 = bi3.createGraphics();
            
            // The phase comes from the wall clock, not a frame counter. Example: time mod 5000 =
            // 650 gives p = 650/1300 = 0.5 forward; 3150 gives p = (3150-2500)/1300 = 0.5 with the
            // images swapped, so the return leg is painted as a forward transition from bi2 to
            // bi1.
            float p =  System.currentTimeMillis() % CYCLE_LENGTH;
            if(p < CYCLE_IN_SEGMENT) {
                // img1 -> img2
                p /= CYCLE_IN_SEGMENT;
            } else if(p < HALF_CYCLE) {
                // img2
                p = 1;
            } else if (p < CYCLE_OUT_SEGMENT) {
                // img2 -> img1, 
                p  = (p - HALF_CYCLE) / CYCLE_IN_SEGMENT;
                img1 = bi2;
                img2 = bi1;
            } else {
                // img1
                p = 0;
            }
            
            // Selections are read on every frame, so changing a combo box takes effect on the next
            // paint.
            Transition transition = (Transition) transitionNameBox.getSelectedItem();
            TransitionOption option = (TransitionOption) transitionOptionBox.getSelectedItem();

            Dimension d = new Dimension(img1.getWidth(), img1.getHeight());
            // Before painting, the transition is prepared on the first frame, or the previous one
            // finished and the new one prepared whenever the transition or option differs from the
            // last frame's.
            if(lastP == -1) {
                TransitionManager.prepareTransition(transition, option, d);
            } else if(lastName == null || !lastName.equals(transition) || (lastOption == null && option != null) || (lastOption != null && !lastOption.equals(option))) {
                if(lastName != null)
                    TransitionManager.finishedTransition(lastName, lastOption, d);
                TransitionManager.prepareTransition(transition, option, d);
            }
            
            lastName = transition;
            lastOption = option;
            
            // Speed-oriented hints for the small preview image, unlike the quality hints used when
            // the result is scaled onto the panel.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            
            // Renders into bi3, which holds the latest frame between calls and is what an inactive
            // window gets back.
            TransitionManager.paintTransition(g2, img1, img2, transition, option, p, true);

            // When p lands on a hold value (0 or 1) right after a frame strictly between them, the
            // transition is finished and prepared again so the next leg starts from fresh state.
            if((p == 0 || p == 1) && lastP > 0 && lastP < 1) {
                TransitionManager.finishedTransition(transition, option, d);
                TransitionManager.prepareTransition(transition, option, d);
            }
            
            lastP = p;

            g2.dispose();
	        return bi3;
	    }
	    
		/**
		 * Builds the two 100x100 example images once: a red-to-yellow gradient with the ExampleA
		 * string and a green-to-blue gradient with ExampleB; bi3 starts blank as the frame target.
		 */
		private void initialize() {
			if(bi1 != null)
				return;
			
			bi1 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			bi2 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
            bi3 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			
			Color exampleTextColor;
			exampleTextColor = Color.black;
			SimpleTextBox t = new SimpleTextBox("Default", 72, Strings.getDefaultStrings().getString("VisualCanvasSlideShow.ExampleA"), exampleTextColor, true);
			t.setVerticalAlignment(0.5f);

			Graphics2D g = bi1.createGraphics();
			g.setPaint(new GradientPaint(0, 0, Color.red, bi1.getWidth(), bi1.getHeight(), Color.yellow));
			g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());

			// The same text box is reused for both images, so its bounds cover the whole 100x100
			// area for each draw.
			t.bounds = new Rectangle(0, 0, bi1.getWidth(), bi1.getHeight());
			t.draw(g, false, false);
			g.dispose();

			g = bi2.createGraphics();
			g.setPaint(new GradientPaint(0, bi1.getHeight(), Color.green, bi1.getWidth(), 0, Color.blue));
			g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());

			t.setText(Strings.getDefaultStrings().getString("VisualCanvasSlideShow.ExampleB"));
			t.draw(g, false, false);
			g.dispose();
		}
	}
	
	/**
	 * Counts transition() calls in progress; paintControls skips drawing the buttons while it is
	 * positive and usingOSX102 is set.
	 */
	int transitioning = 0;
	
	GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	/**
	 * Assigned in buildWindow from the default screen device.
	 */
	GraphicsConfiguration gc;
	
	boolean paused = false;
	/**
	 * This object's own array: setSlides copies the caller's array, and shuffle and removeSlide
	 * replace it.
	 */
	Slide[] slides;
	/**
	 * Position used by goNext and goPrevious; setCanvas is then told the new index.
	 */
	int slideCtr = 0;
	
	/**
	 * Created in start; paintNow spins until it is non-null.
	 */
	BufferStrategy bufferStrategy;

	/**
	 * The duration of each slide.
	 */
	long slideDuration;
	
	boolean muted = false;
	public boolean isMuted() {
		return muted;
	}
	
	/**
	 * Background audio goes to 0 or back to the volume in the settings, while each slide's own
	 * audio entry goes to 0 or 1.
	 */
	public void setMuted(boolean b) {
		muted = b;
		float volume = muted ? 0 : 1;
		if(audio != null)
			audio.setVolume(muted ? 0 : slideShowSettings.getBackgroundSoundVolume());
		for(int i=0;i<slides.length;i++) {
			AudioEntry e = slides[i].getAudioEntry();
			if(e != null)
				e.setVolume(volume);
		}
	}
	
	/**
	 * Stamped each time the slide-show window is shown.
	 */
	long lastTimeCanvasChanged = -1;
	
	/**
	 * Start as the default screen bounds and are replaced by the chosen display mode's size in
	 * start; they size pooled images, cache keys and the control layout.
	 */
	int windowWidth;
	int windowHeight;
	
	/**
	 * Hidden when slides change automatically; the worker only auto-advances while controls are
	 * hidden and the show is not paused.
	 */
	boolean controlsVisible = true;
	
	float volume = 1;
	
    DisplayMode originalDisplayMode;
    
    /**
     * When set, paintComponent draws the "loading images" box over the slide.
     */
    boolean idlerVisible = false;
    
    /**
     * The image paintComponent draws: transition frames while a transition runs, then the target
     * slide's image; null paints a blank screen.
     */
    BufferedImage currentImage = null;
    
	Controls controls = new Controls();

	AudioEntry audio;
	
	VisualCanvasSlideShowSettings slideShowSettings;
	
	/**
	 * Value read by the worker's auto-advance test in milliseconds.
	 */
	private void setSlideDurationInMillis(long ms) {
		slideDuration = ms;
	}

	/**
	 * Copies the array so later shuffles and removals leave the caller's array untouched; the
	 * Slide objects themselves are shared.
	 */
	public void setSlides(Slide[] vc) {
		slides = new Slide[vc.length];
		System.arraycopy(vc, 0, slides, 0, vc.length);
	}
	
	/**
	 * Remembers the previous result so the console message is printed only when the answer
	 * changes.
	 */
	static boolean lastValue;
    /**
     * Reports whether any frame owns a visible slide-show window, scanning the owned windows of
     * every frame.
     */
    public static boolean isPlaying() {
        Frame[] f = Frame.getFrames();
        for(int i=0;i<f.length;i++) {
            Window[] w = f[i].getOwnedWindows();
            for(int j=0;j<w.length;j++)
                if(w[j] instanceof MyWindow && w[j].isVisible()) {
                    if(!lastValue)
                        System.out.println("SWITCHED TO TRUE");
                    lastValue = true;
                    return true;
                }
        }
        if(lastValue)
            System.out.println("SWITCHED TO FALSE");
        lastValue = false;
        return false;
    }
    
    /** Simple class to wrap up the music list. **/
    public static class MusicList {
        File directory;
        Vector musicFiles;
        public MusicList() {
            directory = MiscIO.getMediaDirectory("Sounds"+File.separator+"Music");
            musicFiles = new Vector();
            FileFilter musicFilter = (FileFilter) SimpleAudioPlayer.getFileFilter();
            loadDirectory(directory, musicFilter);
        }
        
        /**
         * Walks the folder tree depth-first in natural sort order, taking each readable,
         * non-hidden file the audio filter accepts and recursing into subfolders.
         */
        private void loadDirectory(File dir, FileFilter musicFilter) {
            if(dir == null)
                return;
            File[] files = dir.listFiles();
            if(files == null || files.length == 0)
                return;
            Arrays.sort(files, new NaturalFileComparator(true));
            
            // An optional index.properties in each folder supplies labels for that folder's files;
            // when it cannot be loaded the labels get null strings.
            Strings strings = null;
            try {
                File localization = new File(dir, "index.properties");
                strings = Strings.getLoadStrings(localization, null);
            }catch(Exception e) { // no default file
            }
            for(int i = 0; i < files.length; i++) {
                if(musicFilter.accept(files[i]) && !files[i].isDirectory() && !files[i].isHidden() && files[i].canRead()) {
                    FileLabel l = new FileLabel(files[i], strings);
                    l.updateIcon();
                    l.setFont(l.getFont().deriveFont(12f));
                    musicFiles.add(l);
                }   
                if(files[i].isDirectory()) {
                    loadDirectory(files[i], musicFilter);
                }
            }
        }
        
        public File getDirectory() {
            return directory;
        }
        
        public Vector getMusicFiles() {
            return musicFiles;
        }
    }
    
	/**
	 * The full-screen window owned by the host frame; showing it starts a new worker thread, and
	 * the worker's loops end once the window is hidden.
	 */
	static class MyWindow extends JWindow {
		int id;
		final SlideShow slideShow;

		public MyWindow(SlideShow slideShow, JFrame host) {
			super(host);
			this.slideShow = slideShow;
			this.id = idCtr++;
			setFocusableWindowState(true);
		}
		
		public void setVisible(boolean b) {
			if(b)
				slideShow.lastTimeCanvasChanged = System.currentTimeMillis();
			// The window is made visible before the worker starts, because the worker loops only
			// while window.isVisible() is true.
			super.setVisible(b);
			if(b) {
				Thread painter = new Thread(slideShow.slideShowWorker, "Slide Show Worker");
				painter.start();
			}
		}
		
		public String toString() {
			return "MyWindow[id = "+id+" super = "+super.toString()+"]";
		}
	}
	
	/**
	 * Order matters: settings are read before the window is built (they may shuffle, set the slide
	 * duration and hide controls), and the first slide is only requested here, not drawn; start()
	 * shows the window.
	 */
	public SlideShow(JFrame host, Slide[] vc, VisualCanvasSlideShowSettings settings) {
		this.host = host;
		
		slideShowSettings = settings;
		setSlides(vc);
		loadSettings();
		buildWindow();
		setCanvas(0, false);

		// Keeps the FPS-counting flag in step with the debugger mask while the show runs.
		Debugger.addInstanceChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e) {testingFPS = Debugger.getMask(Debugger.VCP_FPS_MASK);}});

	}
	
	/**
	 * Listeners go on this panel, which requests focus during the show; the window ignores system
	 * repaints because all drawing goes through paintNow.
	 */
	private void buildWindow() {
		setRequestFocusEnabled(true);
		window = new MyWindow(this, host);
		
		addKeyListener(controls.keyListener);
		addMouseListener(controls.mouseListener);
		addMouseMotionListener(controls.mouseListener);
		addFocusListener(controls.focusListener);

		gc = gd.getDefaultConfiguration();

		// the GraphicsConfiguration's bounds are used as the dimensions of the screen
		Rectangle r2 = gc.getBounds();
		windowWidth = r2.width;
		windowHeight = r2.height;

		window.setIgnoreRepaint(true);
		window.getContentPane().add(this);
	}
	
	/**
	 * Background colour falls back to black when there is no theme or the theme has no colour.
	 */
	private void loadSettings() {
		if(slideShowSettings.getCurrentTheme() != null && slideShowSettings.getCurrentTheme().getBackgroundColor() != null) {
			slideBackgroundColor = slideShowSettings.getCurrentTheme().getBackgroundColor();
		} else {
			slideBackgroundColor = Color.black;
		}
		
			
		if(slideShowSettings.isUsingBackgroundSound()) {
			setAudioTrack(slideShowSettings.getBackgroundSoundFile(), slideShowSettings.getBackgroundSoundVolume());
		} else {
			setAudioTrack(null, 1f);
		}
	
		// shuffle checks isOrderRandom again, so the call has no effect unless random order is on.
		if(slideShowSettings.isOrderRandom())
			shuffle();

		// Without automatic changes slideDuration stays 0 and controls stay visible, so the worker
		// never auto-advances and the user moves with keys or buttons.
		if(slideShowSettings.isChangingAutomatically()) {
			setSlideDurationInMillis(slideShowSettings.getDefaultSlideDurationInMillis());
			setControlsVisible(false);
		}
		
	}
	
	/**
	 * A null file clears the track; if the AudioEntry cannot be built the exception is printed and
	 * the previous track, if any, stays in place.
	 */
	protected void setAudioTrack(File file, float volume) {
		if(file == null) {
			audio = null;
		} else { 
			try {
				audio = new AudioEntry(0.0, file, file.getName());
				audio.setVolume(volume);
				audio.setLooping(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public boolean isFocusTraversable() {
		return true;
	}

	/**
	 * Paint our image
	 */
	protected void paintComponent(Graphics g) {
		// With a current image, drawing holds its lock so transition, which locks its frame image
		// while painting into it, cannot change the pixels mid-draw.
		Graphics2D g2 = (Graphics2D) g;
		if(currentImage == null) {
			g2.setColor(blankScreenColor);
			g2.fillRect(0, 0, getWidth(), getHeight());
		} else {
		    synchronized(currentImage) {
	            g2.drawImage(currentImage, 0, 0, null);
	            if(controlsVisible) {
	                controls.paintControls(g2);
	            }
		    }
		}

		if(idlerVisible) {
		    paintIdler(g2);
		}
		
		if(testingFPS)
			countFPS();
	}
		
	boolean testingFPS = Debugger.getMask(Debugger.VCP_FPS_MASK);
	int count = 1;
	long lastTime;
	/**
	 * Prints once every 100 paints. Example: 100 paints in 2000 ms gives 20 ms per frame and 1000
	 * / 20 = 50 fps.
	 */
	private void countFPS() {
		if(count++ % 100 == 0) {
			long now = System.currentTimeMillis();
			long delta = (now - lastTime);
			lastTime = now;

			float frametime = (float)delta / 100;
			float fps = 1000 / frametime;
			System.out.println(delta + " ms = " + fps + " fps");
		}
	}
	
	
	private Color slideBackgroundColor = Color.black;
	private Color blankScreenColor = Color.black;
	private SimpleTextBox stb;
	private Shape textBackground;
	private Shape backgroundOutline;
	/**
	 * Translucency for the idler box: 0.5 alpha for its background and outline.
	 */
	private AlphaComposite controlComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
	private AlphaComposite controlComposite2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
	private Color controlBackground = Color.white;
	private Color idlerTextColor = Color.black;
		
	/**
	 * The box's shapes are built on first use, centred on the window size of that moment, and
	 * reused afterwards.
	 */
	protected void paintIdler(Graphics2D g) {
	   if(stb == null || textBackground == null || backgroundOutline == null) {
		  stb = new SimpleTextBox("Arial", 16, Strings.getDefaultStrings().getString("VisualCanvasSlideShow.LoadingImages"), idlerTextColor, true);
		  
		  int x = windowWidth / 2;
		  float w = stb.getWidth(g) + 10;
		  float h = stb.getHeight(g) + 2;
		  
		  float strokeWidth = 10;
		  float inset = 5;
		  
		  // The rounded box is the text width plus 10, widened by 5 on each side; the outline is
		  // the 10-pixel stroke around it minus the box interior, so only the outer ring is
		  // filled.
		  textBackground = new RoundRectangle2D.Float(x - w/2 - inset, windowHeight/2 - h/2 - strokeWidth/2 - inset, w + (2*inset), h, 15, 15);
		  BasicStroke stroke = new BasicStroke(strokeWidth);
		  Area area = new Area(stroke.createStrokedShape(textBackground));
		  area.subtract(new Area(textBackground));
		  backgroundOutline = new GeneralPath(area);
		  
		  stb.bounds = new Rectangle2D.Float(x - w / 2, windowHeight/2 - h/2 - strokeWidth/2 - inset, w, h);
		}
		
		g.setRenderingHints(VisualComponent.qualityHints);
		g.setComposite(controlComposite);
		g.setColor(controlBackground);
		g.fill(textBackground);
		
		g.setColor(idlerTextColor);
		g.fill(backgroundOutline);
		g.setComposite(AlphaComposite.SrcOver);
		
		stb.draw(g, false, false);
	}

	long lastStartedSlideShow = 0;
	/**
	 * True between start and stop; the focus listener and the per-slide audio playback check it.
	 */
	boolean runningSlideShow = false;
	/**
	 * Start the slide show.
	 * @throws Exception
	 */
	public void start() throws Exception {
		// When looping, the user is first told to press Escape to end, and a 400 ms pause follows
		// the dialog.
		if(slideShowSettings.isLooping()) {
			MessageDialog.showDialog(host,  "", MessageDialog.INFORMATION_ICON, Strings.getDefaultStrings().getString("VisualCanvasSlideShow.PressEscapeToEndSlideShow"), null, new String[]{Strings.getDefaultStrings().getString("VisualCanvasSlideShow.OK")}, null, null, "slideshow.howToExit", true);
			try { Thread.sleep(400); } catch(Exception e) {};
		}
		
		// On Windows the host frame stops repainting for the duration; stop turns it back on.
		if(OSTricks.usingWindows) {
			host.setIgnoreRepaint(true);
		}
		
		System.out.println(window);
		runningSlideShow = true;
		
		setMaximumSize(new Dimension(windowWidth, windowHeight));

		lastStartedSlideShow = System.currentTimeMillis();
		
		// Three ways into full screen: the helper when usingOSX102 is set, a screen-sized visible
		// window on Java newer than 1.5, or the device's full-screen window mode otherwise. Making
		// the window visible starts the worker.
		if(usingOSX102) {
		    FullScreenHelper.startFullScreen();
		} else {
		    if(SystemConfiguration.getJavaVersion() > 1.5d) {
		        window.setBounds(gc.getBounds());
		        window.setVisible(true);
		    } else {
		        gd.setFullScreenWindow(window);
		    }
		}
		
        // Outside Windows a configured display mode is applied and the original kept for stop; the
        // window size then follows the new mode.
        if(!OSTricks.usingWindows && slideShowSettings.getDisplayMode() != null) {
			try {
				originalDisplayMode = gd.getDisplayMode();
				gd.setDisplayMode(slideShowSettings.getDisplayMode());
				windowWidth = slideShowSettings.getDisplayMode().getWidth();
				windowHeight = slideShowSettings.getDisplayMode().getHeight();
			} catch(Exception e) {
				ErrorManager.println(e);
			}
		}

    	window.setSize(windowWidth, windowHeight);
		
		// Two-buffer strategy, created after the window has been shown; paintNow cannot draw until
		// this field is set.
		bufferStrategy = window.getBufferStrategy();
		if(bufferStrategy == null) {
			window.createBufferStrategy(2);
			bufferStrategy = window.getBufferStrategy();
		}
		
		window.enableInputMethods(false);
		
		if(usingOSX102) {
		    window.setBounds(gc.getBounds());
		    window.setVisible(true);
		}

		resume();
		
		// Requests slide 0 again; the worker sees it differs from the displayed index and brings
		// it in with a blend from a blank screen.
		setCanvas(0, false);

		requestFocus();

		paintNow();

		if(audio != null) {
			// play the background track for a week
			long weekMillis = 1000L*60*60*24*7;
			double week = weekMillis / 1000.0;
			audio.setDuration(week);
			AudioUtilities.play(audio, false, System.currentTimeMillis(), weekMillis);
		}
	}
	
	/**
	 * Stop this slide show.
	 */
	public void stop() {
		// Cleared first so the focus listener, which may fire as the window goes away, returns
		// instead of calling stop again.
		runningSlideShow = false;
		pause();
		
		if(audio != null) {
			AudioUtilities.stop(audio);
		}
		
		if (slide_audio != null)
		{
			slide_audio.stopPlaying();
		}

		// Any failure while restoring the display mode is ignored so the rest of shutdown still
		// runs.
		try {
			if(originalDisplayMode != null) {
				gd.setDisplayMode(originalDisplayMode);
			}
		} catch(Exception e) {
		}
	    
	    if(usingOSX102) {
	        FullScreenHelper.endFullScreen();
	    } else {
	        try {
	            gd.setFullScreenWindow(null);
	            System.err.println("called setFullScreenWindow(null)");
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
	    }
		
		// Same lock as paintNow, so the offscreen image is not returned to ImageUtilities while a
		// paint is using it.
		synchronized(this) {
			if(bufferImage != null) {
			    ImageUtilities.checkinImage(bufferImage);
			    bufferImage = null;
			}
		}
		
		if(bufferStrategy != null) {
		    try {
    			// dispose is invoked reflectively and any failure is ignored.
    			Class c = bufferStrategy.getClass();
    			Method m = c.getMethod("dispose", null);
    			m.invoke(bufferStrategy, null);
		    } catch(Exception e) {
		    }
		}

		// Hiding the window also ends the worker's loops.
		window.setVisible(false);
		window.dispose();
		
		if(OSTricks.usingWindows)
			host.setIgnoreRepaint(false);
		host.repaint();
		
		// Every slide and loaded canvas is cached so rendered images go to the file table and the
		// pool before memory is cleaned.
		for(int i=0;i<slides.length;i++)
			slides[i].cache();
		
		if(nextCanvas != null) nextCanvas.cache();
		if(currentCanvas != null) currentCanvas.cache();
		if(previousCanvas != null) previousCanvas.cache();
		
		ActionManager.cleanMemory();
	}
	
	/**
	 * Button indices are 0 previous, 1 mute, 2 stop and 3 next; -1 means none. keyPressed,
	 * mousePressed and mouseOver each hold an index that selects the pressed or hover image.
	 */
	class Controls {
		int keyPressed = -1;
		int mousePressed = -1;
		int mouseOver = -1;
		
		KeyListener keyListener = new KeyListener() {
			// Repaints only when the highlighted key button changed; space toggles pause without
			// touching keyPressed, so it repaints nothing.
			public void keyPressed(KeyEvent e) {
				int oldKeyPressed = keyPressed;
				keyEvent(e);
				if(oldKeyPressed != keyPressed)
					repaintButtons();
			}
			
			public void keyReleased(KeyEvent e) {
				int oldKeyPressed = keyPressed;
				keyPressed = -1;
				if(oldKeyPressed != keyPressed)
					repaintButtons();
			}
			
			public void keyTyped(KeyEvent e) {
			}

			public void keyEvent(KeyEvent e) {
				int code = e.getKeyCode();
				
				if (code == KeyEvent.VK_LEFT) {
					keyPressed = 0;
					goPrevious(true);
				} else if (code == KeyEvent.VK_RIGHT) {
					keyPressed = 3;
					goNext(true);
				} else if (code == KeyEvent.VK_SPACE) {
					if (isPaused()) {
						resume();
					} else {
						pause();
					}
				} else if (code == KeyEvent.VK_ESCAPE) {
					keyPressed = 2;
					stop();
				}
			}
		};
	
		MouseInputListener mouseListener = new MouseInputAdapter() {
			public void mouseMoved(MouseEvent e) {
				if(!controlsVisible)
					return;
				
				Point p = e.getPoint();
				
				int oldMouseOver = mouseOver;
				if(background != null && background.contains(p)) {
					// Offset from the bar's left edge, divided by the 70-pixel button width.
					// Example: width 1024 and 4 buttons put the bar at 512 - 140 = 372, so x = 450
					// gives 78 / 70 = button 1.
					int x = p.x - (windowWidth / 2 - (buttonCount * 70)/2);

					mouseOver = x / 70;
				} else {
					mouseOver = -1;
				}
				
				if(oldMouseOver != mouseOver)
					repaintButtons();
			}
			
			// Entering clears hover just as leaving does; the next mouseMoved sets it.
			public void mouseEntered(MouseEvent e) {
				mouseExited(e);
			}
			
			public void mouseExited(MouseEvent e) {
				int oldMouseOver = mouseOver;
				mouseOver = -1;
				if(oldMouseOver != mouseOver)
					repaintButtons();
			}
			
			public void mousePressed(MouseEvent e) {
				if(!controlsVisible || background == null) {
					return;
				}
				
				Point p = e.getPoint();

				// A press outside the bar leaves mousePressed as it was, which mouseReleased
				// normally has reset to -1, so no action runs.
				if(background.contains(p)) {
					int x = p.x - (windowWidth / 2 - (buttonCount * 70)/2);

					mousePressed = x / 70;
				}
				
				if (mousePressed == 0) {
					goPrevious(true);
				} else if (mousePressed == 1) {
					// Mute toggles on the press itself; the release only clears the pressed
					// highlight.
					setMuted(!isMuted());
				} else if (mousePressed == 2) {
					stop();
				} else if (mousePressed == 3) {
					goNext(true);
				}
				repaintButtons();
			}
			
			public void mouseReleased(MouseEvent e) {
				if(!controlsVisible)
					return;
				mousePressed = -1;
				repaintButtons();
			}
		};
		
		FocusListener focusListener = new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			
			// Losing focus ends a running show.
			public void focusLost(FocusEvent e) {
				if(!runningSlideShow)
				    return;
				stop();
			}
		};
				
		/**
		 * The control bar's rounded rectangle, null until the first paintControls, so hit-testing
		 * before then finds nothing.
		 */
		Shape background;
		
		protected void repaintButtons() {
			paintNow();
		}

		private Color controlBackgroundColor = Color.white;
		private Color controlBackgroundOutlineColor = Color.black;
		private AlphaComposite controlComposite;
		private AlphaComposite controlComposite2;
		private Shape backgroundOutline;

		int buttonCount = 4;
		/**
		 * A change of buttonCount rebuilds the bar geometry on the next paint.
		 */
		int lastButtonCount = 4;
		
		protected void paintControls(Graphics2D g) {
			if(background == null || lastButtonCount != buttonCount) {
				int x = windowWidth / 2;

				int w = buttonCount * 70;
				int h = 70;

				float strokeWidth = 10;
				float inset = 5;

				// The bar is 70 pixels per button wide and 70 tall, centred horizontally; its top
				// is windowHeight - 70 - 5 - 5 = windowHeight - 80, and button images are drawn at
				// windowHeight - 82.
				background = new RoundRectangle2D.Float(x - (w / 2), windowHeight - h - strokeWidth / 2 - inset, w, h, 15, 15);
				controlComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
				controlComposite2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);

				BasicStroke stroke = new BasicStroke(strokeWidth);
				Area area = new Area(stroke.createStrokedShape(background));
				area.subtract(new Area(background));
				backgroundOutline = new GeneralPath(area);
				
				lastButtonCount = buttonCount;
			}
			
			// The return comes after building the geometry so mouse hit-testing still works during
			// the transition.
			if(transitioning > 0 && usingOSX102) {
				return;
			}
			
			g.setRenderingHints(VisualComponent.qualityHints);
			g.setComposite(controlComposite);
			g.setColor(controlBackgroundColor);
			g.fill(background);
			
			g.setColor(controlBackgroundOutlineColor);
			g.fill(backgroundOutline);
			g.setComposite(controlComposite2);
				
			int x = windowWidth / 2 - buttonCount * 70 / 2;
			
			int previousButton = 0;
			if (previousButton == mousePressed || previousButton == keyPressed) {
				g.drawImage(buttons[previousButton][2], x, windowHeight - 82, null);
			} else if (previousButton == mouseOver) {
				g.drawImage(buttons[previousButton][1], x, windowHeight - 82, null);
			} else {
				g.drawImage(buttons[previousButton][0], x, windowHeight - 82, null);
			}
			x += 70;
			
			// While muted, hover and normal use row 4 images and pressed uses row 1; while not
			// muted, hover and normal use row 1 and pressed uses row 4.
			int muteButton = 1;
			if(isMuted()) {
			    int muteImage = 4;
    			if (muteButton == mousePressed || muteButton == keyPressed) {
    				g.drawImage(buttons[muteButton][2], x, windowHeight - 82, null);
    			} else if (muteButton == mouseOver) {
    				g.drawImage(buttons[muteImage][1], x, windowHeight - 82, null);
    			} else {
    				g.drawImage(buttons[muteImage][0], x, windowHeight - 82, null);
    			}
			} else {
			    int muteImage = 1;
    			if (muteButton == mousePressed || muteButton == keyPressed) {
    				g.drawImage(buttons[muteButton+3][2], x, windowHeight - 82, null);
    			} else if (muteButton == mouseOver) {
    				g.drawImage(buttons[muteImage][1], x, windowHeight - 82, null);
    			} else {
    				g.drawImage(buttons[muteImage][0], x, windowHeight - 82, null);
    			}
			}
			
			x += 70;
			
			int stopButton = 2;
			if (stopButton == mousePressed || stopButton == keyPressed) {
				g.drawImage(buttons[stopButton][2], x, windowHeight - 82, null);
			} else if (stopButton == mouseOver) {
				g.drawImage(buttons[stopButton][1], x, windowHeight - 82, null);
			} else {
				g.drawImage(buttons[stopButton][0], x, windowHeight - 82, null);
			}
			
			x += 70;
			
			int nextButton = 3;
			if (nextButton == mousePressed || nextButton == keyPressed) {
				g.drawImage(buttons[nextButton][2], x, windowHeight - 82, null);
			} else if (nextButton == mouseOver) {
				g.drawImage(buttons[nextButton][1], x, windowHeight - 82, null);
			} else {
				g.drawImage(buttons[nextButton][0], x, windowHeight - 82, null);
			}
		}
	}
	
	protected void setControlsVisible(boolean b) {
		controlsVisible = b;
	}
	
	/**
	 * The worker transitions whenever these differ; transition sets the displayed index once its
	 * last frame is shown.
	 */
	int requestedCanvasIndex = -1;
	int displayedCanvasIndex = -1;
	
	/**
	 * The current canvas we're showing.
	 */
	UncachedCanvas currentCanvas;
	UncachedCanvas previousCanvas;
	UncachedCanvas nextCanvas;
	
	/**
	 * Pool of window-sized images reused by checkoutImage and checkinImage.
	 */
	private Stack images = new Stack();
	
	/**
	 * Number of images we've created.
	 */
	private static int newImageCtr = 1;
	
	/**
	 * Pops a pooled image when one exists and the debugger's shutdown mask is off; otherwise
	 * creates one at the current window size, via ImageUtilities on Linux and a screen-compatible
	 * image elsewhere.
	 */
	private BufferedImage checkoutImage() {
		if(!(images.size() > 0) || Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK)) {
			if(debug)
				System.out.println("Creating new image "+(newImageCtr++)+": "+images.size());

			if(OSTricks.usingLinux)
				return ImageUtilities.checkoutImage(windowWidth, windowHeight);

			return gc.createCompatibleImage(windowWidth, windowHeight);
		}
		
		BufferedImage bi = (BufferedImage)images.pop();
		if(debug)
			System.out.println("checkout "+bi);		

		ImageFactory.fixTigerImage(bi);

		return bi;
	}
	
	/**
	 * With the shutdown mask set, images are not pooled.
	 */
	private void checkinImage(BufferedImage bi) {
		if(Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK))
			return;
		
		if(debug)
			System.out.println("checkin "+bi);		

		ImageFactory.fixTigerImage(bi);
		
		images.add(bi);
	}
	
	private void uncacheCanvases(int index, boolean includeNeighbors) {
		// Indices wrap around. Example: 5 slides and index 0 give current 0, next 1 and previous
		// 4; adding slides.length first keeps index - 1 non-negative.
		int i1 = (index + slides.length) % slides.length;
		int i2 = (index+slides.length + 1) % slides.length;
		int i3 = (index+slides.length - 1) % slides.length;

		if(!includeNeighbors) {
			i2 = -1;
			i3 = -1;
		}
		
		UncachedCanvas[] newSet = new UncachedCanvas[3];
		UncachedCanvas[] oldSet = new UncachedCanvas[] { currentCanvas, nextCanvas, previousCanvas };
		
		// Existing canvases whose index is still wanted are reused in their new slot; the rest are
		// cached, freeing their images.
		for(int i=0;i<oldSet.length;i++) {
			if(oldSet[i] != null) {
				int t = oldSet[i].index;
				if(t == i1) {
					newSet[0] = oldSet[i];
				} else if(t == i2) {
					newSet[1] = oldSet[i];
				} else if(t == i3) {
					newSet[2] = oldSet[i];
				} else {
					oldSet[i].cache();
				}
			}
		}
		
		if(newSet[0] == null && i1 != -1)
			newSet[0] = new UncachedCanvas(i1);
		if(newSet[1] == null && i2 != -1)
			newSet[1] = new UncachedCanvas(i2);
		if(newSet[2] == null && i3 != -1)
			newSet[2] = new UncachedCanvas(i3);
		
		// If a slide fails to load, it is removed, every canvas in the set is cached, and the
		// whole selection is retried; an empty show stops and reports corrupt images.
		for(int i=0;i<newSet.length;i++) {
			try {
				if(newSet[i] != null)
					newSet[i].uncache();
			} catch(Exception e) {
				removeSlide(newSet[i].index);
				
				for(int k=0;k<newSet.length;k++) {
					if(newSet[k] != null)
						newSet[k].cache();
					newSet[k] = null;
				}
				if(slides.length == 0) {
					stop();
					MessageDialog.showErrorDialog(host, Strings.getDefaultStrings().getString("VisualCanvasSlideShow.CorruptImages"));
					return;
				}
				// The retry relies on the wrapping above, so an index now past the end maps back
				// into range; for example index 4 after dropping to 4 slides becomes 0.
				uncacheCanvases(index, includeNeighbors);
				return;
			}
			if(newSet[i] != null)
				newSet[i].prepImage();
		}
			
		// Slots are assigned only after every canvas has been loaded and rendered.
		currentCanvas = newSet[0];
		nextCanvas = newSet[1];
		previousCanvas = newSet[2];
	}
	
	private void removeSlide(int index) {
		// Builds a new array one shorter with the slide at index left out; the index must be in
		// range.
		Slide[] newArray = new Slide[slides.length - 1];
		int j = 0;
		for(int i=0;i<slides.length;i++)
			if(i != index)
				newArray[j++] = slides[i];
		slides = newArray;
	}
	
	/**
	 * A slide held in memory as a rendered image. cache() writes the image
	 * to a file and releases it; prepImage() renders or restores it.
	 */
	class UncachedCanvas {
		/**
		 * Null while the slide's image is cached or not yet rendered.
		 */
		BufferedImage bi;
		AudioEntry audioEntry;
		
		Slide vc;
	
		int index;
		
		public UncachedCanvas(int i) {
			this.index = i;
			this.vc = slides[i];
		}
		
		/**
		 * Key is the window size plus the slide's hash, e.g. "1024x768 <hash> ", so renders at
		 * different sizes are cached separately.
		 */
		public Object getKey() {
			String s = windowWidth+"x"+windowHeight+" ";
			s += vc.getSlideHashCode()+" ";
			return s;
		}
		
		/**
		 * The slide's own data is reloaded only when no cached image file exists, because
		 * prepImage can restore the picture from that file.
		 */
		public void uncache() throws RuntimeException {
            if(bi != null)
                return;
			Object key = getKey();
			if(!cachedFiles.containsKey(key))
				vc.uncache();
		}
		
		/**
		 * Takes an image from the pool and either renders the slide into it or reads back the
		 * cached file, in which case audio comes from the cached audio file and is silenced when
		 * muted.
		 */
		public void prepImage() {
            if(bi != null)
            	return;
			Object key = getKey();
			bi = checkoutImage(); 
			
			File file = (File)cachedFiles.get(key);
			
			if(file == null) {
				if(debug)
					System.out.println("Rendered "+key);
				paintCanvas(vc, bi);
				audioEntry = vc.getAudioEntry();
			} else {
				if(debug)
					System.out.println("Uncached "+key);
				try {
					MiscAWT.uncache(bi, file, null);
				} catch(Exception e) {
					ErrorManager.printOnce(e);
				}
				
				String audioKey = key + " audio";
				audioEntry = null;
				File audioFile = (File)cachedAudioFiles.get(audioKey);
				
				try {
					if(audioFile != null) {
						audioEntry = new AudioEntry(0, audioFile, audioFile.getName());
						if(muted)
							audioEntry.setVolume(0);
					}
				} catch(Exception e) {
					ErrorManager.println(e);
				}
			}
		}
		
		/**
		 * The slide is always told to cache. The image is written to a file only the first time
		 * for its key, the slide's audio file is recorded likewise, and the image then goes back
		 * to the pool.
		 */
		public void cache() {
			vc.cache();

			Object key = getKey();
			
			if(bi != null) {

				File file;
				if(!cachedFiles.containsKey(key)) {
					try {
						file = MiscAWT.cache(bi);
						
						if(debug)
							System.out.println("cached \""+key+"\"");
						cachedFiles.put(key, file);						
					} catch(Exception e) {
						ErrorManager.printOnce(e);
					}
				}

				String audioKey = key + " audio";
				if(!cachedAudioFiles.containsKey(audioKey)) {
					AudioEntry entry = vc.getAudioEntry();
					if(entry != null) {
						file = entry.getFile();
						cachedAudioFiles.put(audioKey, file);
					}
				}			
					
				checkinImage(bi);
				bi = null;
			}		
		}
	}

	long lastTransitionFinished = 0;
	
	Runnable slideShowWorker = new Runnable() {
		// Waits half a second before the first check, then polls every 5 ms while the window is
		// visible; the outer loop logs exceptions and re-enters the inner loop.
		public void run() {
		    long t = System.currentTimeMillis();
		    
		    while(System.currentTimeMillis() - t < 500) {
	            try { Thread.sleep(10); } catch(Exception e) { Thread.yield(); };
		    }

			int focusCtr = 0;
			while(window.isVisible()) { 
			    try {
    				while(window.isVisible()) {

    				    t = System.currentTimeMillis();
    				    
    					try { 
    						Thread.sleep(5); 
    					} catch(Exception e) {
    						Thread.yield();
    					};
    					
    					if(requestedCanvasIndex != displayedCanvasIndex) {
    					    // First slide: show the idler, blend from a blank screen to only the
    					    // requested slide, then load its neighbours.
    					    if(currentImage == null) {
    					        idlerVisible = true;
    					        
    					        paintNow();
    					        
    					        BufferedImage backgroundImage = checkoutImage();
    					        Graphics g = backgroundImage.createGraphics();
    					        g.setColor(blankScreenColor);
    					        g.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
    					        g.dispose();
    					        currentImage = backgroundImage;

    					        uncacheCanvases(requestedCanvasIndex, false);
    					        
                                idlerVisible = false;

                                transition(backgroundImage, currentCanvas.bi, BricTransitionRenderer.BLEND, requestedCanvasIndex);
                                checkinImage(backgroundImage);
                                
                                uncacheCanvases(requestedCanvasIndex, true);

    					    } else {
                                // Later slides: transition to the requested slide if it is already
                                // loaded, then shift the three-canvas window around it; if it was
                                // not loaded, uncacheCanvases has now made it current and the
                                // search runs again.
                                BufferedImage lastImage = currentImage;
    					        UncachedCanvas[] c = new UncachedCanvas[] { previousCanvas, currentCanvas, nextCanvas };
    					        boolean transitioned = false;
    					        
    			                for(int i=0;i<c.length;i++) {
    			                	if(c[i] != null && c[i].index == requestedCanvasIndex && !transitioned) {
    			                		idlerVisible = false;
    			                		transition(currentImage, c[i].bi, slideShowSettings.getTransitionName(), requestedCanvasIndex);
    			                		transitioned = true;
    			                	}
    			                }
    					        
    			                uncacheCanvases(requestedCanvasIndex, true);
    			                
    							if(!transitioned) {
    							    for(int i=0;i<c.length;i++) {
    							    	if(c[i] != null && c[i].index == requestedCanvasIndex) {
    	                                    idlerVisible = false;
    							    		transition(currentImage, c[i].bi, slideShowSettings.getTransitionName(), requestedCanvasIndex);
    				    					transitioned = true;
    							    	}
    							    }
    							}
    							
    							// The outgoing image goes back to the pool unless one of the three
    							// canvases still owns it.
    							if (lastImage != previousCanvas.bi && lastImage != currentCanvas.bi && lastImage != nextCanvas.bi)
    							{
    								checkinImage(lastImage);
    							}
    					    }
    					} else {
    						// Focus is requested on up to ten idle polls after the window opens.
    						if(focusCtr < 10) {
    							requestFocus();
    							grabFocus();
    							focusCtr++;
    						}
    						if(idlerVisible) {
    						    idlerVisible = false;
    						    paintNow();
    						} else if (!controlsVisible && !paused) {
    						    long t2 = System.currentTimeMillis();
    						    if(t2 - lastTransitionFinished >= slideDuration) {
    						        goNext(false);
    						    }
    						}
    					}
    				}
			    } catch (IllegalStateException e) {
			    	ErrorManager.printOnce(e);
			    } catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}
	};	
	
	/**
	 * Transition last shown in each option combo box, so repeated calls for the same transition
	 * return early.
	 */
	private static Map lastTransitions;
	
	/** Utility method to update the transition options given the currently selected transition. */
	public static void updateTransitionOptions(Transition selected, LocalizedComboBox transitionOptionBox) {
		if(selected == null) {
			return;
		}
		
		Object lastTransition = lastTransitions.get(transitionOptionBox);
		if(selected == lastTransition) {
			return;
		}
		lastTransitions.put(transitionOptionBox, selected);
		
		TransitionOption[] options = selected.getOptions();
		
		// The previously selected option stays selected if the new transition offers an equal one;
		// otherwise the first option is the fallback.
		TransitionOption lastOption = (TransitionOption) transitionOptionBox.getSelectedItem();
		
		if(lastOption == null && options.length > 0)
			lastOption = options[0];
		
		transitionOptionBox.removeAllItems();

		if(options.length > 0) {
			transitionOptionBox.setEnabled(true);
			for(int i=0;i<options.length;i++) {
				transitionOptionBox.addItem(options[i]);
				if(options[i].equals(lastOption))
					transitionOptionBox.setSelectedIndex(i);
			}
		} else {
			// A transition without options disables the box and shows the NoOption placeholder.
			transitionOptionBox.setEnabled(false);
			transitionOptionBox.addItem(DefaultTransitions.NoOption);
		}
		
	}	

	AudioEntry slide_audio = null;
	private void transition(BufferedImage bi1, BufferedImage bi2,
			Transition transitionName, int originalRequestedIndex) {
	    // The counter is decremented in the finally block, so paintControls resumes drawing even
	    // if a transition throws.
	    transitioning++;
	    try {
		   	
	        TransitionOption transitionOption = slideShowSettings.getTransitionOption();
	    	// A null or "Random" transition is replaced by a random pick from the manager's list;
	    	// any transition other than the configured one also gets a random option, or null when
	    	// it has none.
	    	while(transitionName == null || transitionName.getName().equals("Random")) {
	    		Transition[] s = TransitionManager.getTransitions(true, false, new int[] {0, 1});
	    		transitionName = s[(int)(Math.random() * s.length)];
	    	}
	    	if(!transitionName.equals(slideShowSettings.getTransitionName())) {
	    		TransitionOption[] s = transitionName.getOptions();
	    		if(s == null || s.length == 0) {
	    			transitionOption = null;
	    		} else {
	    			transitionOption = s[(int)(Math.random() * s.length)];
	    		}
	    	}
			BufferedImage dest = null;

	    	Dimension d2 = new Dimension(bi1.getWidth(), bi1.getHeight());
	        
	        if(transitionName != null) {
	    		TransitionManager.prepareTransition(transitionName, transitionOption, d2);
	    		
	    		long t = System.currentTimeMillis();
	        	dest = checkoutImage();
	        	
	 			float progress = 0;

	 			boolean firstFrame = true;
	 			
	 			if(!transitionName.getName().equalsIgnoreCase("None")) {
	 				// paint frames until the transition duration has elapsed
					while(System.currentTimeMillis() - t < slideShowSettings.getTransitionDurationInMillis()) {
		 				progress = (System.currentTimeMillis() - t);
		 				progress /= (float)slideShowSettings.getTransitionDurationInMillis();
		 				if(progress < 0)
		    	    		progress = 0;
		    	    	if(progress > 1)
		    	    		progress = 1;
		    	    	
						synchronized(dest) {
		    	    		Graphics2D g = dest.createGraphics();
		    	    		TransitionManager.paintTransition(g, bi1, bi2, transitionName, transitionOption, progress, firstFrame);
		    	    		firstFrame = false;
		    				g.dispose();
						}
						
						currentImage = dest;

						paintNow();
					}
	 			} else {
    	    		// A "None" transition paints one frame at progress 1 and shows no intermediate
    	    		// frames.
    	    		progress = 1;
	    			Graphics2D g = dest.createGraphics();
	    			TransitionManager.paintTransition(g, bi1, bi2, transitionName, transitionOption, progress, firstFrame);
	    			firstFrame = false;
	    			g.dispose();
	    			currentImage = dest;
	 			}
	        }
	        // The slide's own image replaces the frame image, which goes back to the pool after
	        // this last paint.
	        currentImage = bi2;
	        
	        paintNow();
	        
			if(dest != null) {
				checkinImage(dest);
			}	    	
			displayedCanvasIndex = originalRequestedIndex;

			lastTransitionFinished = System.currentTimeMillis();
			
			TransitionManager.finishedTransition(transitionName, transitionOption, d2);
	    } finally {
	        transitioning--;
	    
		    if(usingOSX102) {
		        paintNow();
		    }
	
			if (slide_audio != null)
			{
				slide_audio.stopPlaying();
			}
	
			// Audio comes from whichever loaded canvas matches the displayed index, falling back
			// to the current canvas.
			UncachedCanvas displayedCanvas = currentCanvas;
			if(nextCanvas != null && nextCanvas.index == displayedCanvasIndex) {
				displayedCanvas = nextCanvas;
			} else if(previousCanvas != null && previousCanvas.index == displayedCanvasIndex) {
				displayedCanvas = previousCanvas;
			}
			Object obj = displayedCanvas.audioEntry;
			if (obj != null && runningSlideShow)
			{
				slide_audio = (AudioEntry) obj;
				slide_audio.play(false, System.currentTimeMillis());
				
				System.out.println("Waiting: " + slideShowSettings.isWaitingForSound());
				System.out.println("Original: " + slideShowSettings.getDefaultSlideDurationInMillis());
				System.out.println("Audio: " + slide_audio.getDuration());
				
				// Waiting for sound stretches the slide to its audio length. Example: a 5000 ms
				// default and 7.5 s of audio give 7500 ms; a shorter clip keeps 5000.
				if (slideShowSettings.isWaitingForSound() && (slide_audio.getDuration() * 1000) > slideShowSettings.getDefaultSlideDurationInMillis())
					setSlideDurationInMillis((long)(slide_audio.getDuration() * 1000));
				else
					setSlideDurationInMillis(slideShowSettings.getDefaultSlideDurationInMillis());
			}
			else
			{
				setSlideDurationInMillis(slideShowSettings.getDefaultSlideDurationInMillis());
			}
	    }
	}

	protected void paintCanvas(Slide vc, BufferedImage bi) {
		// Scales the slide to fit, keeping its aspect ratio. Example: a 1024x768 image and an
		// 800x800 slide give ratios 1.28 and 0.96, so 0.96 yields 768x768 centred at x = 128, with
		// the background colour filling the sides.
		float wRatio = (float)bi.getWidth() / vc.getWidth();
		float hRatio = (float)bi.getHeight() / vc.getHeight();
		float ratio = wRatio;
		if(hRatio < ratio)
			ratio = hRatio;
		float w = vc.getWidth() * ratio;
		float h = vc.getHeight() * ratio;
		
		AffineTransform stretch = AffineTransformUtils.createTransform(
				new Rectangle2D.Double(0, 0, vc.getWidth(), vc.getHeight()), 
				new Rectangle2D.Double(
					(bi.getWidth()/2) - w / 2, 
					(bi.getHeight()/2) - h / 2, 
					w, h));

		Graphics2D g = bi.createGraphics();

		g.setRenderingHints(VisualComponent.qualityHints);
		
		g.setColor(slideBackgroundColor);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());

		g.setTransform(stretch);
		vc.paint(g, true);
		
		g.dispose();
	}

	public void goNext(boolean userRequested) {
		// At the last slide a non-looping show stops; a looping one reshuffles (if random) and
		// wraps to 0. Example: 5 slides and slideCtr 4 give (4+1) % 5 = 0.
		if(slideCtr == slides.length-1) {
			if(!slideShowSettings.isLooping()) {
				stop();
				return;
			} else {
				shuffle(); // shuffle when looping
			}
		}
		slideCtr = (slideCtr+1) % slides.length;
		setCanvas(slideCtr, userRequested);
	}

	public void goPrevious(boolean userRequested) {
		// At slide 0 a non-looping show stops; a looping one reshuffles (if random) and wraps to
		// the last slide.
		if(slideCtr == 0) {
			if(!slideShowSettings.isLooping()) {
				stop();
				return;
			} else {
				shuffle();
			}
		}
		// modulus of negative numbers is negative..
		slideCtr = (slideCtr-1+slides.length) % slides.length;
		setCanvas(slideCtr, userRequested);
	}

	protected void shuffle() {
		if(!slideShowSettings.isOrderRandom())
			return;
		
		// Draws slides without replacement, so each appears exactly once in the new order.
		Slide[] copy = new Slide[slides.length];
		Vector v = new Vector();
		for(int i=0;i<slides.length;i++)
			v.add(slides[i]);
		int ctr = 0;
		while(v.size() > 0) {
			copy[ctr++] = (Slide)v.remove((int)(Math.random()*v.size()));
		}
		slides = copy;
	}
	
	public static DisplayMode[] getDisplayModes() {
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		return gd.getDisplayModes();
	}
	
	public static DisplayMode getDefaultDisplayMode() {
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		return gd.getDisplayMode();
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * Only sets the flag; the worker reads it to hold off auto-advance.
	 */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

    /**
     * Only the request is recorded; the worker does the loading and transition. For user requests,
     * the idler is shown when the slide is neither loaded nor next to one that is.
     */
    public void setCanvas(int index, boolean userRequested) {
	    if(debug)
	        System.out.println("requestedCanvasIndex = "+index);
	    
		requestedCanvasIndex = index;
		
		if(!userRequested) {
			return;
		}
		
		boolean available = false;
		boolean almostAvailable = false;
		UncachedCanvas[] c = new UncachedCanvas[] { previousCanvas, currentCanvas, nextCanvas };
		for(int i=0;i<c.length;i++)
			if(c[i] != null) {
				if(c[i].index == requestedCanvasIndex)
					available = true;
				// Example: with 10 slides and canvases 3, 4 and 5 loaded, a request for 7 differs
				// from every index by at least 2, so the idler shows; 0 and the last slide count
				// as adjacent.
				if(Math.abs(c[i].index - requestedCanvasIndex) <= 1.5 || 
					(c[i].index == 0 && requestedCanvasIndex == slides.length-1) ||
					(requestedCanvasIndex == 0 && c[i].index == slides.length-1))
						almostAvailable = true;
			}

		if(!available && !almostAvailable) {
			idlerVisible = true; // not going to be doing anything too soon
		}
	}
	
	public static void showDialog(JFrame host, VisualCanvas[] openDocs) {
		showDialog(host, null, openDocs, true);
	}

	public static void showDialog(JFrame host, String title, VisualCanvas[] openDocs, boolean allowOpenDocs) {
	    VCSSDialog vcssDialog = new VCSSDialog(host, title, openDocs, allowOpenDocs);
		vcssDialog.pack();
		WindowManager.centerWindow(vcssDialog);
		vcssDialog.show();
	}

	public static void startSlideShow(JFrame host, VisualCanvas[] openDocs) {
	    VCSSDialog vcssDialog = new VCSSDialog(host, null, openDocs, true);
	    vcssDialog.startSlideShow();
	}
	
	/**
	 * Synchronized so the worker and event thread never draw into the offscreen image at once.
	 * Returns at once if the window is hidden and spins until start has created the buffer
	 * strategy.
	 */
	protected synchronized void paintNow() {
		if(!window.isVisible())
			return;
		
		while(bufferStrategy == null) {
			try {
				Thread.sleep(5);
			} catch(Exception e) {
				Thread.yield();
			}
		}
		
		// The offscreen image is sized to the window on first use and kept until stop releases it.
		if(bufferImage == null)
			bufferImage = ImageUtilities.checkoutImage(window.getWidth(), window.getHeight());
	
		// When the strategy reports lost contents the frame is skipped; errors from
		// getDrawGraphics or show are ignored.
		if(!bufferStrategy.contentsLost()) {
			Graphics2D g2 = bufferImage.createGraphics();
			g2.clearRect(0, 0, window.getWidth(), window.getHeight());
			paintComponent(g2);
			g2.dispose();
			
			try {
				Graphics2D g = (Graphics2D) bufferStrategy.getDrawGraphics();
				g.drawImage(bufferImage, 0, 0, null);
				bufferStrategy.show();
				
				g.dispose();
			} catch(Exception e) {
			}
		}

	    if(usingOSX102) {
	    	window.setBounds(0, 0, windowWidth, windowHeight);
	    }
	}
	
	BufferedImage bufferImage;
	
	public void setHost(JFrame host) {
		this.host = host;
	}
	
	JFrame host = null;
	
	/**
	 * Load the buttons.
	 */
	static {
	    // Each button image is a 70x70 slice of a strip: button i, state j copies x from 70*i to
	    // 70*(i+1) of strip j; for example, stop (i = 2) reads x 140 to 210.
	    BufferedImage[] bi = createBufferedImage();

		for(int i=0;i<buttons.length;i++) {
			for(int j=0;j<buttons[i].length;j++) {
				buttons[i][j] = new BufferedImage(70, 70, BufferedImage.TYPE_INT_ARGB);

				Graphics2D g = buttons[i][j].createGraphics();
				g.drawImage(bi[j], 0, 0, 70, 70, 70*i, 0, 70*(i+1), 70, null);
				g.dispose();
			}
		}
		
		idCtr = 0;
		newImageCtr = 1;
		
		// The file tables are static, shared by every slide show in the program and keyed by
		// strings built in getKey.
		cachedAudioFiles = new Hashtable();
		cachedFiles = new Hashtable();
		
		lastTransitions = new HashMap();
	}
	
	/**
     * Loads the three strips of control button images.
     */
    private static BufferedImage[] createBufferedImage() {
        // Loads the normal, hover and pressed strips from resources next to this class; a missing
        // strip throws, which fails class initialisation.
        ImageUtilities.initialize(true);

        BufferedImage[] bi = new BufferedImage[3];
        bi[0] = ImageUtilities.createBufferedImage(SlideShow.class.getResource("resources/controls0.png"));
        bi[1] = ImageUtilities.createBufferedImage(SlideShow.class.getResource("resources/controls1.png"));
        bi[2] = ImageUtilities.createBufferedImage(SlideShow.class.getResource("resources/controls2.png"));
        if(bi[0] == null)
        	throw new RuntimeException("bi[0] is null");
        if(bi[1] == null)
        	throw new RuntimeException("bi[1] is null");
        if(bi[2] == null)
        	throw new RuntimeException("bi[2] is null");
        return bi;
    }
	
	/**
	 * Map getKey strings to cached image files and "<key> audio" strings to audio files.
	 */
	private static Hashtable cachedAudioFiles, cachedFiles;
}
