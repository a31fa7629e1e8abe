/*
 * Exports an animation as an SWF movie, and writes next to it an HTML page that embeds the movie.
 * Slideshows, including one wrapped in a ScaledAnimation, take one path: each slide is painted
 * into a JPEG file, and SWFTransitionWriter turns those files into still frames and transitions.
 * Any other animation is sampled at a sorted set of times built from frame start times and audio
 * start times. Each frame there is painted, compressed at a quality that depends on how long it
 * shows, and placed as an image-filled shape, followed by enough show-frame tags at a fixed 24 fps
 * to cover its duration. Audio files that pass the suffix and load checks become event sounds,
 * which are defined and started in the movie.
 */
package com.t4l.animation.export;

import com.bric.image.transition.swf.SWFTransitionWriter;
import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSEnvelope;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSMovieObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSRemoveObject2;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.FSSound;
import com.flagstone.transform.FSStartSound;
import com.flagstone.transform.util.FSImageConstructor;
import com.flagstone.transform.util.FSSoundConstructor;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.ScaledAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.image.ImageIOToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.Slide;
import com.t4l.slideshow.SlideShowAnimation;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.transition.BricTransition;
import com.t4l.transition.RandomTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JFrame;

public class SWFAnimationExporter implements AnimationExporter {
    
    /**
     * Accepts AIFF by its suffix alone. WAV and MP3 files are loaded once with FSSoundConstructor,
     * and a load failure is reported once and gives false. A null or empty suffix gives false; for
     * example, "clip.WAV" is lowercased to "wav" and then trial-loaded.
     */
    public static boolean isAudioFileSupported(File file) {    
	String suffix = MiscIO.getSuffix(file);
	if(suffix==null || suffix.length()==0) return false;
	suffix = suffix.toLowerCase();
	if(suffix.equals("aif")||suffix.equals("aiff"))
	    return true;
	if(suffix.equals("wav")||suffix.equals("wave")||suffix.equals("mp3")) {
	    FSSoundConstructor fsc = new FSSoundConstructor();
	    try { fsc.setSound(file.getAbsolutePath()); }
	    catch(Exception e) { ErrorManager.printOnce(e); return false; }
	    return true;
	}
	return false;
    }
    
    /**
     * The only export type. getMovieTypes returns this same array instance rather than a copy.
     */
    String[] types = new String[] {"swf"};
    /**
     * Ignores the type and the animation, and shows the JPEG settings dialog bound to prefs. It
     * returns true whatever the dialog's outcome.
     */
    public boolean editMovieType(String type, JFrame host, Animation animation,  PreferenceManager prefs) {
        SWFJPEGDialog dialog = new SWFJPEGDialog(host,prefs);
        dialog.setVisible(true);
        return true;
    }
    /**
     * Slot 0 holds the image compression description and slot 1 the audio description, both from
     * the default strings; the third slot stays null.
     */
    public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
	Object[] os = new Object[3];
	os[0] = Strings.getDefaultStrings().get("JPEGImageCompression");
	os[1] = Strings.getDefaultStrings().get("WAVMP3Audio");
	return os;
    }
    public String[] getMovieTypes() {
	return types;
    }
    public boolean isMovieTypeEditable(String type) { return true; }
    
    
    /**
     * Unsupported files are skipped without output. The sound is defined under a fresh identifier
     * before the start tag that refers to that identifier is added, so the start tag always points
     * at an already defined sound.
     */
    protected static void addAudio(Animation animation, FSMovie movie, AudioEntry audio, List audioIterators, FeedbackMonitor monitor) throws Exception {
	if(!isAudioFileSupported(audio.getFile())) return;
	if(monitor!=null) monitor.setNote(Strings.getDefaultStrings().get("WritingAudio", audio.getName()) );
	// create nonstreaming audio
	SWFAudioEntry e = new SWFAudioEntry(animation, audio);
	int soundId = movie.newIdentifier();
	FSDefineSound defineSound = e.defineSound(soundId);
	movie.add(defineSound);	
	FSSound sound = new FSSound(soundId, 0); // no looping
	// Full volume is scaled to half of the 16-bit range, and one envelope point at time 0 sets
	// both channels. For example, a volume of 1.0 gives (int)(65535*0.5) = 32767.
	int volume = (int)(0xFFFF*audio.getVolume()* .5f);
	ArrayList list = new ArrayList();
	list.add(new FSEnvelope(0, volume, volume));
	sound.setEnvelopes(list);
	FSStartSound start = new FSStartSound(sound);
	movie.add(start);
    }
    
    /**
     * The exponent passed to getQualityForDuration when the "swf.export.degradation" preference is
     * unset.
     */
    public static final float DEFAULT_DEGRADATION = .5f;
    /**
     * The JPEG quality used when the "swf.export.jpegQuality" preference is unset.
     */
    public static final float DEFAULT_JPEG_QUALITY = .7f;
    /**
     * Returns the written HTML file, or null when the user cancels during the slideshow path. A
     * save dialog that gives no file throws UserCancelledException, and so does a cancel during
     * the frame path.
     */
    public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest, PreferenceManager prefs) {    
	if(dest==null) dest = MiscFileDialog.saveFileDialog(null, null, animation.getName(), "swf");
        if(dest==null) throw new UserCancelledException();
        
	FSMovie movie = new FSMovie();
	// The frame size starts at the animation's own, possibly scaled, size; the frame path replaces
	// it with each frame's shape bounds.
	movie.setFrameSize(new FSBounds(0,0, animation.getWidth(), animation.getHeight()) );
	movie.setFrameRate(24f);
	
	
	// One ScaledAnimation layer is unwrapped, so that the slideshow test sees the original. Its
	// scale factors are then applied to the graphics when slides are painted into images of the
	// scaled size.
	Animation innerAnimation = animation;
	float scaleX = 1.0f;
	float scaleY = 1.0f;
	if(innerAnimation instanceof ScaledAnimation) {
	    ScaledAnimation scaled = (ScaledAnimation)innerAnimation;
	    scaleX = scaled.getScaleX();
	    scaleY = scaled.getScaleY();
	    innerAnimation = ((ScaledAnimation)innerAnimation).getOriginal();
	}
	
	if(innerAnimation instanceof SlideShowAnimation) {
	    SlideShowAnimation slideshow = (SlideShowAnimation)innerAnimation;
	    Paintable[] slides = slideshow.getSlides();
	    // A cancel inside this block makes the method return null. Any other exception, including
	    // an empty slide array failing at slides[0], is rethrown wrapped in a RuntimeException.
	    try {
		float jpegQuality = prefs.getFloat("swf.export.jpegQuality", DEFAULT_JPEG_QUALITY);
		
		SWFTransitionWriter writer = new SWFTransitionWriter(movie);
		
		// Collects the audio passed to every addFrame and addTransition call on the writer.
		Vector audioList = new Vector();
		AudioEntry backgroundAudio = slideshow.getBackgroundAudioEntry();
		if(backgroundAudio!=null) addAudio(slideshow, movie, backgroundAudio, audioList, monitor);
		// Two ARGB buffers alternate: img1 holds the slide already written and img2 receives the
		// next one. They are swapped at the end of each loop pass and checked back in once all
		// slides are done.
		BufferedImage img1 = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		BufferedImage img2 = ImageUtilities.checkoutImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Paintable slide1 = slides[0];
		Graphics2D g = img1.createGraphics();
		g.scale(scaleX, scaleY);
		slide1.paint(g, true);
		g.dispose();
		// Maps the painted slide back to its original, so that Slide-specific caching and audio
		// can be reached.
		slide1 = slideshow.getOriginalSlide(slide1);
		if(slide1 instanceof Slide) {
		    ((Slide)slide1).cache();
		    AudioEntry e = ((Slide)slide1).getAudioEntry();
		    if(e!=null) addAudio(slideshow, movie, e, audioList, monitor);
		}
		    
		// Each slide becomes a JPEG file, which is registered with the writer before it is used as
		// a frame. The file for the first slide is shown for that slide's duration.
		File file1 = ImageIOToolkit.instance.writeJPEG(img1, jpegQuality);
		writer.addFile(file1);
		writer.addFrame(file1, slideshow.getSlideDuration(0), true, audioList);
		for(int a = 1; a<slides.length; a++) {
		    Paintable slide2 = slides[a];
		    g = img2.createGraphics();
		    g.scale(scaleX, scaleY);
		    slide2.paint(g, true);
		    g.dispose();
		    slide2 = slideshow.getOriginalSlide(slide2);
		    if(slide2 instanceof Slide) ((Slide)slide2).cache();
		    File file2 = ImageIOToolkit.instance.writeJPEG(img2, jpegQuality);
		    
		    // Transition a-1 joins slide a-1 to slide a.
		    Transition t4lTransition = slideshow.getTransition(a-1);
		    TransitionOption option = slideshow.getTransitionOption(a-1);
		    // For the "random" key, transitions are drawn until one is a BricTransition. A random
		    // option is picked when the drawn transition has options, and otherwise the
		    // slideshow's option is kept; with three options, for example, Math.random() = 0.7
		    // picks index 2.
		    if(t4lTransition.getKey().equalsIgnoreCase("random")){
			// keep choosing transitions until we find one that works
			while(!(t4lTransition instanceof BricTransition)) {
			    t4lTransition = RandomTransition.getRandomTransition();
			    TransitionOption[] options = t4lTransition.getOptions();
			    if(options.length>0) {
			        option = options[(int)(options.length*Math.random())];
			    }
			}
		    } 
		    
		    com.bric.image.transition.Transition bricTransition;
		    // Transitions that are not BricTransition are adapted through BricTransitionWrapper,
		    // so the writer always receives the com.bric Transition type.
		    if(t4lTransition instanceof BricTransition) bricTransition = ((BricTransition)t4lTransition).getTransition2D(option);
		    else bricTransition = new BricTransitionWrapper(t4lTransition, option);
		    if(monitor!=null) {
			if(monitor.isDone()) throw new UserCancelledException();
			// The division is in integers before the 0.5 is added, so 1 of 3 slides gives 100/3 =
			// 33, then 33.5, which is cast to 33.
			monitor.setProgress((int)(a*100/slides.length + .5f));
			monitor.setNote(Strings.getDefaultStrings().get("WritingTransition", t4lTransition.getLocalizedName()) );
		    }
		    // The transition runs from the previous slide's file to the new one. The new slide's
		    // audio is added only after that, so the sound joins the list from the new slide's own
		    // frame onward.
		    writer.addTransition(file1, file2, bricTransition, slideshow.getTransitionDuration(a-1), audioList);
		    if(slide2 instanceof Slide) {
			AudioEntry e = ((Slide)slide2).getAudioEntry();
			if(e!=null) addAudio(slideshow, movie, e, audioList, monitor);
		    }
		    // The flag is true for every slide except the last.
		    writer.addFrame(file2, slideshow.getSlideDuration(a), a!=slides.length-1, audioList);
		    // After the swap, img1 and file1 hold the slide just written. The old file is released
		    // only after both the transition and the frame that used it have been added.
		    BufferedImage swapImage = img2;
		    img2 = img1;
		    img1 = swapImage;
		    writer.releaseFile(file1);
		    file1 = file2;
		}
		ImageUtilities.checkinImage(img1);
		ImageUtilities.checkinImage(img2);
	    } catch(UserCancelledException ue) { return null; }
	      catch(Exception e) { throw new RuntimeException(e); }
	} 
	
	else {
	
	// Keys are start times in seconds; each value is an array of FrameInfo and AudioEntry objects
	// that share that time.
	TreeMap times = getInterestingTimes(animation, prefs);
	
	Iterator iter = times.keySet().iterator();
	int ctr = 0;
	// The sorted keys are copied into an array so that the next key can give the current entry's
	// duration.
	Double[] timesArray = new Double[times.size()];
	while(iter.hasNext()) timesArray[ctr++] = (Double)iter.next();

	FSImageConstructor imageGenerator = new FSImageConstructor();
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FSMovieObject[] lastFrame = null;
        BufferedImage image = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_RGB);
        Hashtable jpegSettings = new Hashtable();
	double movieTime = 0;
	
	Vector streamingSounds = new Vector();
        for(int a = 0; a<timesArray.length; a++) {
	    // The last time entry has no successor, so it lasts one second. For keys 0.0 and 0.5, for
	    // example, the first entry lasts 0.5 s.
	    float frameDuration = 1f;
	    if(a<timesArray.length-1)
		frameDuration = timesArray[a+1].floatValue() - timesArray[a].floatValue();
	    Object[] values = (Object[])times.get(timesArray[a]);
	    for(int b = 0; b<values.length; b++) {
	        // write audio
	        try {
	            if(values[b] instanceof AudioEntry) {
	                AudioEntry ae = (AudioEntry)values[b];
                        if(!isAudioFileSupported(ae.getFile())) continue;
                        SWFAudioEntry swfae = new SWFAudioEntry(animation, ae);
                        
	                boolean nonstreamingSound = true;
	                if(nonstreamingSound || ae.getVolume()<1) { // create nonstreaming audio
	                    if(monitor!=null) monitor.setNote(Strings.getDefaultStrings().get("WritingAudio", ae.getName()) );
	                    // Built the same way as in addAudio: the sound is defined under a fresh
	                    // identifier, and then a start tag with a half-range volume envelope is
	                    // added.
	                    int soundId = movie.newIdentifier();
	                    FSDefineSound defineSound = swfae.defineSound(soundId);
	                    movie.add(defineSound);
	                
	                    FSSound sound = new FSSound(soundId, 0); // no looping
	                    int volume = (int)(0xFFFF*ae.getVolume()* .5f);
	                    ArrayList list = new ArrayList();
	                    list.add(new FSEnvelope(0, volume, volume));
	                    sound.setEnvelopes(list);
	                    FSStartSound start = new FSStartSound(sound);
	                    movie.add(start);	
	                } else {
	                    if(swfae.hasNextStreamBlock()) {
	                	streamingSounds.add(swfae);
	                	movie.add(swfae.getHeader());
	                    }
	                }
	            
	            } else if(values[b] instanceof FrameInfo) {
	            
	                FrameInfo info = (FrameInfo)values[b];
	                int f = info.intValue();
		        // The single RGB image is reused for every frame, so it is filled white first to
		        // clear what the previous frame left in it.
		        Graphics2D g = image.createGraphics();
                        g.setColor(Color.white);
                        g.fillRect(0,0, animation.getWidth(), animation.getHeight());
                        animation.paint(g, f);
                        g.dispose();
                        float quality = info.quality;
                        // The per-frame quality goes into the settings table under the "JPEG
                        // Quality" key. The encoded bytes are copied into the image constructor,
                        // and the stream is reset so that the next frame starts empty.
                        jpegSettings.put("JPEG Quality", new Float(quality));
                        ImageIOToolkit.instance.writeImage(image, bos, "jpg", jpegSettings, null);
                        imageGenerator.setJPEGImage(image.getWidth(), image.getHeight(), bos.toByteArray());
                        bos.reset();
            
                        // One identifier is for the image, and one for the shape that is filled
                        // with it. The shape is offset by half the image size on each axis, so it
                        // is centred on the origin.
                        int imageId = movie.newIdentifier();
                        int shapeId = movie.newIdentifier();
            
                        int xOrigin = imageGenerator.getWidth() / 2;
                        int yOrigin = imageGenerator.getHeight() / 2;
            
                        FSDefineObject fsImage = imageGenerator.defineImage(imageId);
                        FSDefineShape3 fsShape = imageGenerator.defineEnclosingShape(shapeId, imageId, -xOrigin, -yOrigin, null);
            
                        movie.setFrameSize(fsShape.getBounds());
            
                        // Every object placed for the previous frame is removed by its layer
                        // before the new image is added. Only the last placement is tracked.
                        if (lastFrame != null) { for (int c = 0; c < lastFrame.length; c++) { if (lastFrame[c] instanceof FSPlaceObject2) { FSPlaceObject2 p = (FSPlaceObject2) lastFrame[c]; movie.add(new FSRemoveObject2(p.getLayer())); } } }
                        movie.add(fsImage);
                        movie.add(fsShape);
            
                        // Frame index f is placed on layer f+1, so frame 0 uses layer 1.
                        FSPlaceObject2 placeObject = new FSPlaceObject2(shapeId, f+1, 0, 0);
                        movie.add(placeObject);
                        lastFrame = new FSMovieObject[]{placeObject};
	        
	            }
	        } catch(Throwable t) { ErrorManager.println(t); }
	    }
	    // Show-frame tags are added in 1/24 s steps until this entry's duration is covered. Every
	    // entry gets at least one frame; for example, 0.1 s gives ticks at 0, 0.042 and 0.083,
	    // which is three frames. Because movieTime keeps the overshoot, each entry starts from the
	    // time actually reached.
	    double startTime = movieTime;
	    while(movieTime<startTime+frameDuration) {
		// write streaming audio
		
		for(int b = 0; b<streamingSounds.size(); b++) {
		    SWFAudioEntry ae = (SWFAudioEntry)streamingSounds.get(b);
		    if(ae.hasNextStreamBlock()) movie.add(ae.nextStreamBlock());
		    else streamingSounds.remove(b);
		}
		
	        movie.add(new FSShowFrame() );
	        movieTime += 1/24f;
	    }
	    if(monitor!=null) {
		if(monitor.isDone()) throw new UserCancelledException();
                // Progress counts finished time entries; for example, the first of four gives 25.
                monitor.setProgress((int)((1+a)*100/timesArray.length + .5f));
                monitor.setNote(Strings.getDefaultStrings().get("WritingFrame", 1+a) );
            }
	    
        }
	}
	File html = null;
        try {
            // Encodes the whole movie built in memory in a single write to the chosen path.
            movie.encodeToFile(dest.getAbsolutePath());
            // The page sits next to the movie with the same base name and an .html suffix, and any
            // existing file is replaced. On I/O errors the monitor is finished, and the error is
            // printed and passed on to the caller as a RuntimeException.
            html = new File(dest.getParentFile(), MiscIO.getFileNameWithoutSuffix(dest)+".html");
            if(html.exists()) html.delete();
            html.createNewFile();
             FileWriter fw = new FileWriter(html);
             BufferedWriter bw = new BufferedWriter(fw);
             // The writer is closed even when writing the page fails.
             try {
                 writeSWFHTML(bw, animation, dest.getName() );
                 bw.flush();
             } finally {
                 bw.close();
             }
        } catch(IOException e) { e.printStackTrace(); if(monitor!=null) monitor.finish(); throw new RuntimeException(e); }
        return html;
    
    }
    
    /**
     * The title and the file name are HTML-encoded before they go into attributes. The title also
     * serves as the object ID and the embed NAME. The movie is centred in a full-page table at the
     * animation's width and height, with looping off, and lines end with the system separator.
     */
    private void writeSWFHTML(BufferedWriter writer, Animation animation, String swfname) throws IOException {
        String title = HTMLUtils.encode(MiscIO.getFileNameWithoutSuffix(swfname));
        swfname = HTMLUtils.encode(swfname);
        int width = animation.getWidth();
        int height = animation.getHeight();
        String lf = SystemConfiguration.getLineSeparator();
        writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">"+lf);
            writer.write("<html>"+lf);
              writer.write("<head>"+lf);
                writer.write("<title>"+title+"</title>"+lf);
              writer.write("</head>"+lf);
              writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\"  marginwidth=\"0\" rightmargin=\"0\" bgcolor=\"#FFFFFF\">"+lf);
                writer.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" height=\"100%\">"+lf);
                  writer.write("<tr>"+lf);
                    writer.write("<td width=\"100%\" height=\"100%\" valign=\"middle\" align=\"center\" bgcolor=\"#FFFFFF\">"+lf);
                    writer.write(lf);
                    writer.write("<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\" ID=\""+title+"\" WIDTH=\""+width+"\" HEIGHT=\""+height+"\">"+lf);
                      writer.write("<param name=\"movie\" value=\""+swfname+"\">"+lf);
                      writer.write("<param name=\"loop\" value=\"false\">"+lf);
                      writer.write("<param name=\"quality\" value=\"high\">"+lf);
                      writer.write("<embed NAME=\""+title+"\" SRC=\""+swfname+"\" WIDTH=\""+width+"\" HEIGHT=\""+height+"\" LOOP=\"false\" SWLIVECONNECT=\"true\" QUALITY=\"high\">"+lf);
                    writer.write("</object>"+lf);
                    writer.write(lf);
                    writer.write("</td>"+lf);
                  writer.write("</tr>"+lf);
                writer.write("</table>"+lf);
                writer.write(lf);
              writer.write("</body>"+lf);
            writer.write("</html>"+lf);
    }
    
    /**
     * Sizes the array from the file length, then reads repeatedly, because a single read may
     * return fewer bytes. Reaching the end before the array is full throws a RuntimeException, and
     * an IOException is rethrown as a RuntimeException that keeps it as the cause.
     */
    private static byte[] getBytes(File file) {
	byte[] bytes = new byte[(int)file.length()];
	FileInputStream in = null;
	try {
	    in = new FileInputStream(file);
	    int ctr = 0;
	    while(ctr<bytes.length) {
		int count = in.read(bytes, ctr, bytes.length-ctr);
		if(count==-1) throw new RuntimeException("EOF reached");
		ctr+=count;
	    }
	} catch(IOException e) { RuntimeException e2 = new RuntimeException(); e2.initCause(e); throw e2; }
	finally { try { in.close(); } catch(Exception e) {} }
	return bytes;
    }

    /**
     * Frames shorter than one second lose quality along a power curve. For example, 0.25 s at
     * quality 0.7 with degradation 0.5 gives 0.7*0.5 = 0.35, and a frame of one second or longer
     * keeps the full quality.
     */
    protected float getQualityForDuration(float time, float jpegQuality, float degradation) {
	if(time<1) return (float)(jpegQuality*Math.pow(time, degradation));
	return jpegQuality;
    }
    
    /**
     * Durations are read at a time scale of 1000 and converted to seconds, and each frame gets its
     * duration-based quality. Two smoothing passes then only ever raise qualities, pulling each
     * frame toward a better neighbour.
     */
    protected FrameInfo[] listFrames(Animation animation, PreferenceManager prefs) {
	FrameInfo[] list = new FrameInfo[animation.getFrameCount()];
	float jpegQuality = prefs.getFloat("swf.export.jpegQuality", DEFAULT_JPEG_QUALITY);
	float degradation = prefs.getFloat("swf.export.degradation", DEFAULT_DEGRADATION);
	for(int f = 0; f<list.length; f++) {
	    float duration = animation.getFrameLength(f, 1000);
	    duration = duration / 1000; // seconds
	    list[f] = new FrameInfo(f, duration);
	    list[f].quality = getQualityForDuration(duration, jpegQuality, degradation);
	}
	// When a frame is worse than the one before it, it moves three quarters of the way toward that
	// earlier frame; for example, 0.7 followed by 0.35 makes the second 0.6125. The next two
	// frames are lifted by weaker blends of 1/2 and 1/4, and Math.max keeps them from dropping.
	for(int f = 1; f<list.length; f++) { // try to make sure that adjacent frames have similar quality
	    if(list[f].quality<list[f-1].quality) {
		list[f].quality = 0.75f * list[f-1].quality + .25f*(list[f].quality);
		if(f+1<list.length) list[f+1].quality = Math.max(list[f+1].quality, .5f*list[f-1].quality + .5f*list[f+1].quality );
		if(f+2<list.length) list[f+2].quality = Math.max(list[f+2].quality, .25f*list[f-1].quality + .75f*list[f+2].quality );
	    }
	}
	// Mirrors the forward pass from the end, so that a low frame just before a better one is also
	// raised.
	for(int f = list.length-2; f>=0; f--) {
	    if(list[f].quality<list[f+1].quality) {
		list[f].quality = 0.75f * list[f+1].quality + .25f*(list[f].quality);
		if(f-1>=0) list[f-1].quality = Math.max(list[f-1].quality, .5f*list[f+1].quality + .5f*list[f-1].quality );
		if(f-2>=0) list[f-2].quality = Math.max(list[f-2].quality, .25f*list[f+1].quality + .75f*list[f-2].quality );
	    }
	}
	return list;
    }
    
    /**
     * Frame start times are summed in the animation's preferred time scale and converted to
     * seconds, and each frame is stored as a one-element array. An audio entry is keyed by its
     * start time as returned. It is appended to the array already stored at an exactly equal key,
     * or gets a new key otherwise; for example, a frame and a sound both at 0.5 share one array.
     */
    protected TreeMap getInterestingTimes(Animation animation, PreferenceManager prefs) {
        TreeMap map = new TreeMap();
	int timeScale = animation.getPreferredTimeScale();
	double time = 0;
	FrameInfo[] frames = listFrames(animation, prefs);
	for(int f = 0; f<animation.getFrameCount(); f++) {
	    map.put( new Double(time), new Object[] {frames[f]} );
	    double frameDuration = (double)animation.getFrameLength(f, timeScale) / (double)timeScale;
	    time += frameDuration;
	}
	for(int t = 0; t<animation.getAudioTrackCount(); t++) {
	    AudioTrack track = animation.getAudioTrack(t);
	    for(int e = 0; e<track.getAudioEntryCount(); e++) {
	        AudioEntry ae = track.getAudioEntry(e);
	        Double key = new Double(ae.getStartTime());
	        Object obj = map.get(key);
	        if(obj==null) 
		    map.put(key, new Object[] {ae});
	        else { 
	            if(!(obj instanceof Object[])) {
	        	System.err.println(obj.getClass().getName());
	        	throw new RuntimeException();
	            }
	            Object[] oldArray = (Object[])obj;
	            Object[] newArray = new Object[oldArray.length+1];
	            System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
	            newArray[newArray.length-1] = ae;
	            map.put(key, newArray);
	        }
	    }
	}
        return map;
    }
    
    /**
     * A Number whose every numeric view is the frame index, so intValue() gives the frame to
     * paint. The duration is in seconds, and the quality is filled in afterwards by listFrames.
     */
    static class FrameInfo extends Number {
	int frame;
	float duration;
	float quality;
	public FrameInfo(int frame, float duration) {
	    this.frame = frame;
	    this.duration = duration;
	}
	public double doubleValue() { return frame; }
	public float floatValue() { return frame; }
	public int intValue() { return frame; }
	public long longValue() { return frame; }
    }
    
}
