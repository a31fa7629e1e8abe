/*
 * Implements the audio toolkit on Java Sound: wraps files as AudioEntry objects, measures their
 * duration, plays them through SimpleAudioPlayer instances kept in a table keyed by file, and
 * records through a modal dialog that holds a JavaAudioApp. Each clip editing method and playClip
 * throws UnsupportedOperationException. stop finds the player that play stored for the same file.
 */
package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;
import com.t4l.window.WindowManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * An AudioToolkit implementation based on Java Sound.
 */
public class JavaAudioToolkit implements AudioToolkit {


  public boolean copyClip(AudioEntry audio, double startTime, double endTime) {
  	throw new UnsupportedOperationException("copyClip() is not supported.");
  }
  
  public boolean cutClip(AudioEntry audio, double startTime, double endTime) {
      throw new UnsupportedOperationException("cutClip() is not supported.");      
  }

  public boolean deleteClip(AudioEntry audio, double startTime, double endTime) throws Exception{
      throw new UnsupportedOperationException("deleteClip() is not supported.");

  }

  public boolean pasteClip(AudioEntry audio, double startTime) {
      throw new UnsupportedOperationException("pasteClip() is not supported.");      
  }

	public boolean playClip(AudioEntry audio, long systemStartTime, double startTime,
			                double selectionStart, double endTime, float rate,
											ChangeListener listener) throws Exception{
		
		throw new UnsupportedOperationException("playClip() is not supported.");
	}

  public String getDataType(AudioEntry audio) {
    return "sound";
  }

  public void shutdown() {}

  public com.t4l.audio.AudioEntry createAudioEntry(java.io.File file,
      java.lang.String name)
      throws Exception
  {
    String suffix = MiscIO.getSuffix(file);
    if (suffix==null) suffix=""; else suffix=suffix.toLowerCase();
    if (suffix.equals("wave")) suffix="wav";
    if (suffix.equals("aiff")) suffix="aif";
    if (suffix.equals("midi")) suffix="mid";

    // The entry is built from the file alone and then given the caller's name.
    AudioEntry e = new AudioEntry(file);
    e.setName(name);
    return e;
  }

  /**
   * For a "mid" or "midi" suffix in any case, the MIDI sequence length is converted from
   * microseconds, e.g. 2500000 gives 2.5 seconds; every other suffix, including none, is read as
   * sampled audio, where 441000 frames at 44100 frames per second gives 10.0 seconds.
   */
  public double getNaturalDuration(AudioEntry audio) throws Exception{
  	File file = audio.getFile();
  	String type = MiscIO.getSuffix(file);
  	if (type==null) type="";
  	
  	if (type.equalsIgnoreCase("mid") || type.equalsIgnoreCase("midi")) {
  		Sequence sequence = MidiSystem.getSequence(file);
  		long mslength = sequence.getMicrosecondLength();
  		return mslength/1000000.0;
  	} else {
			AudioInputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(audio.getFile());
			try {
			double time = in.getFrameLength();
			time /= in.getFormat().getFrameRate();
			return time;
			} finally {
				// Closing in finally releases the stream even if reading the format or frame rate
				// throws.
				in.close();
			}
  	}
  }

  public String[] getReadableFileTypes() {
  	//NOTE: Careful assuming wav, aiff, etc will work. There are problems with reading
  	//odd sampling rates, etc and you can't really make any assumptions about this stuff.
    return new String[] {"wav", "aif", "wave", "aiff", "mid", "midi" }; 
  }


  /**
   * Static, so it is shared by every toolkit instance and maps each File to the player most
   * recently started for it.
   */
  static Hashtable playingTable = new Hashtable();

  /**
   * Returns false when no player can be obtained for the file; otherwise starts it and stores it,
   * replacing any earlier player for the same file.
   */
  public boolean play(AudioEntry audio, boolean reverse, long startTime, double duration) throws Exception {
    SimpleAudioPlayer sap = SimpleAudioPlayer.getAudioPlayer(audio.getFile());
    if (sap==null) return false;
    sap.start();
    playingTable.put(audio.getFile(),sap);
    return true;
  }

  public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException
  {
  	//exceptions other than the declared ones are wrapped in a RuntimeException
  	
    JavaAudioApp cp = new JavaAudioApp();
    // The dialog is modal, so show() returns only after it is closed, and cp.file is read
    // afterwards.
    JDialog jd = new JDialog(host, true);
    jd.setContentPane(cp);
    jd.pack();
    WindowManager.centerWindow(jd);
    jd.show();
    jd.dispose();
    
    //now we should have a file; none means the user cancelled
    if (cp.file == null) throw new UserCancelledException();
    try {
      return createAudioEntry(cp.file, "Recorded Audio");
    } catch (UnsupportedOperationException e) {
    	throw e;
    } catch (UnsupportedEncodingException e) {
    	throw e;
    } catch (Exception e) {
    	// Exceptions other than the two declared types are wrapped, with the original kept as the
    	// cause.
    	RuntimeException e2 = new RuntimeException();
    	e2.initCause(e);
    	throw e2;
    }
  }
  
  
  /**
   * Returns true whether or not a player was found; a stopped player stays in the table.
   */
  public boolean stop(AudioEntry audio) throws Exception {
    SimpleAudioPlayer sap = (SimpleAudioPlayer) playingTable.get(audio.getFile());
    if (sap == null)//it is not there already
       return true;
    sap.stop();
    return true;
  }
}
