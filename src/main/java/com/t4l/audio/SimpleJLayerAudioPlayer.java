/*
 * Plays a file through a BasicPlayer and accepts only files whose type from MiscIO.getFileType is
 * in a fixed list. The constructor opens the file through setFile. A listener clears the playing
 * flag and fires the change listeners when the player reports STOPPED or EOM. play sets the flag
 * and fires the listeners before playback starts.
 */
package com.t4l.audio;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

/**
* A <code>SimpleJLayerAudioPlayer</code> is an implementation of the
* <code>SimpleAudioPlayer</code> interface that uses the JLayer
* <code>BasicPlayer</code> to play back audio.
**/
public class SimpleJLayerAudioPlayer extends SimpleAudioPlayer {
	/**
	 * Built on the first supportsFile call and shared by all instances.
	 */
	static Vector supportedTypes;
	public static boolean supportsFile(File file) {
		if(supportedTypes == null) {
			supportedTypes = new Vector();
			String[] readableTypes = new String[] {"wav","au","mp3","ogg","aiff","flac"};
			for(int i=0;i<readableTypes.length;i++) {
				supportedTypes.add(readableTypes[i]);
			}
		}
		String type = com.t4l.io.MiscIO.getFileType(file,true);
		return supportedTypes.contains(type);
	}
	
	BasicPlayer player;
		
	public SimpleJLayerAudioPlayer(File file) {
		player = new BasicPlayer();
		try {
			setFile(file);
		}
		catch(Exception e) {
			// Open failures surface as an IllegalArgumentException carrying only the message,
			// which getAudioPlayer catches.
			throw new IllegalArgumentException(e.getLocalizedMessage());
		}
		
        player.addBasicPlayerListener(new BasicPlayerListener() {
			public void opened(Object stream, Map properties) {
			}
			public void progress(int nEncodedBytes, long microsecs, byte[] pcmdata, Map properties) {
			}
			public void setController(BasicController controller) {
			}
			public void stateUpdated(BasicPlayerEvent event) {
				// The flag is cleared when the player stops or reaches end of media, and the change
				// listeners are fired here.
				if(event.getCode()==BasicPlayerEvent.STOPPED || event.getCode()==BasicPlayerEvent.EOM) {					
					playing = false;
					fireChangeListeners();
				}				
			}			
		});
	}
	
	public void setFile(File file) throws Exception {
		super.setFile(file);
		player.open(file);
	}
	
	public void dispose() throws Exception {
		stop();
		player = null;
	}
	
	public float getVolume() {
		// Reports a fixed 1; the value given to setVolume goes to setGain and is not stored.
		return 1f;
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	private boolean playing=false;
	public void setVolume(float volume) {
		try {
                  player.setGain(volume);
		}
		catch(BasicPlayerException e) {
			e.printStackTrace();
		}
	}
	
	public void stop() throws Exception {
		// After dispose the player is null, so further stop calls, including a second dispose,
		// return quietly.
		if(player == null) {
			return;
		}
                player.stop();
	}
	
	public void play() throws IOException {
		try {
                        // Listeners see playing as true before playback begins; if play throws,
                        // the flag is reset, listeners are told again, and the cause is chained
                        // into an IOException.
                        playing = true;
                        fireChangeListeners();
			player.play();
		} 
		catch (Exception e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
                        playing = false;
                        fireChangeListeners();
			throw ioe;
		}
	}	
}
