package com.t4l.audio;

import com.t4l.OSTricks;
import com.t4l.io.UnsupportedFileException;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A <code>SimpleAudioPlayer</code> is a very basic audio player for audio
 * files.  It supplies a single, simple interface for playing an audio 
 * file; implementations use whatever playback means is available to them.
 */
public abstract class SimpleAudioPlayer {
	
	/**
	 * Gets the preferred audio player for the given file.
	 * @return Returns null if object creation fails.
	 */
	public static SimpleAudioPlayer getAudioPlayer(File file) {
		SimpleAudioPlayer player = null;
		// Holds the first failure, from the most preferred backend. Any later success clears it,
		// so a player is only discarded when nothing worked.
		Throwable t = null;
		if(player==null && com.t4l.ds.DSMiddleMan.isDSJavaWorking() && com.t4l.ds.SimpleDSAudioPlayer.supportsFile(file)) {
			try {
				player = new com.t4l.ds.SimpleDSAudioPlayer(file);
			}
			catch(Exception e) {
				t = e;
			}
		}
		if(player==null && com.t4l.qt.QTMiddleMan.isQTJavaWorking() && com.t4l.audio.SimpleQTAudioPlayer.supportsFile(file)) {
			try {
				player = new com.t4l.audio.SimpleQTAudioPlayer(file);
				t = null;
			}
			catch(Exception e) {
				if(t==null) {
					t = e;
				}
			}
		}
		if(player==null && com.t4l.audio.SimpleMIDIAudioPlayer.supportsFile(file)) {
			try {
				player = new com.t4l.audio.SimpleMIDIAudioPlayer(file);
				t = null;
			}
			catch(Exception e) {
				if(t==null) {
					t = e;
				}
			}
		}
		// keep this last
		if(player==null) {
			// looked up reflectively; any failure (e.g. JLayer missing) is ignored
			try {
				// If the JLayer classes cannot be loaded, the Throwable catch below swallows the
				// error and player stays null.
				Class basicPlayer = Class.forName("com.t4l.audio.SimpleJLayerAudioPlayer");
				Class[] cs = new Class[1];
				cs[0] =File.class;
				Method m1 = basicPlayer.getMethod("supportsFile",cs);
				Boolean b = (Boolean)m1.invoke(null,new Object[] {file});
				if(b.booleanValue()) {
					player = new SimpleJLayerAudioPlayer(file);
					t = null;
				}
			}
			catch(Throwable t2) {
				// leave as null, this was expected to happen
			}
		}
		// When no backend accepted the file, an UnsupportedFileException is printed and null is
		// returned.
		if(player == null) {
			t = new UnsupportedFileException(Strings.getDefaultStrings().get("ApplicationFrame.UnsupportedFileMessage")+file+"\"");
		}
		if(t!=null ) {
			t.printStackTrace();
			return null;
		}
		return player;
	}	
	
    /**
     * The listeners added to this player with <code>addChangeListener()</code>.
     */
    Vector listeners = new Vector();

    /**
     * The file we are playing.
     */
    protected File file;
       
	public static FilenameFilter getFileFilter() {
		return new SimpleAudioPlayerFileFilter();
	}
    
	/**
	 * Returns false for a null, missing, unreadable or directory file before any backend is asked.
	 */
	public static boolean supportsFile(File file) {
		if ((file == null) || file.isDirectory() || !file.exists() || !file.canRead()) {
			return false;
		}
		try {
			Class basicPlayer = Class.forName("com.t4l.audio.SimpleJLayerAudioPlayer");
			Class[] cs = new Class[1];
			cs[0] =File.class;
			Method m1 = basicPlayer.getMethod("supportsFile",cs);
			Boolean b = (Boolean)m1.invoke(null,new Object[] {file});
			if(b.booleanValue()) {
				return true;
			}
		}
		catch(Throwable t2) {
			// expected when the JLayer player is unavailable
		}
		if(OSTricks.usingWindows && com.t4l.ds.SimpleDSAudioPlayer.supportsFile(file)) {
			return true;
		}
		else if(com.t4l.qt.QTMiddleMan.isQTJavaWorking() && com.t4l.audio.SimpleQTAudioPlayer.supportsFile(file)) {
			return true;
		}
		else if(com.t4l.audio.SimpleMIDIAudioPlayer.supportsFile(file)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Adds a <code>ChangeListener</code> to this player.  
	 * Duplicates are ignored.
	 * @param listener The <code>ChangeListener</code> to add.
	 */
	public void addChangeListener(ChangeListener listener) {
		// Uses equals through the Vector, so adding the same listener twice registers it only
		// once.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes the given <code>ChangeListener</code> from this player.
	 * @param listener The <code>ChangeListener</code> to remove.  If
	 * it isn't registered with this player, it's no big deal.
	 */
	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
    
    /**
     * Removes all of the <code>ChangeListeners</code> from this object.
     */
    public void removeAllChangeListeners() {
    	listeners.clear();
    }	
	
	public void fireChangeListeners() {
		ChangeEvent evt = new ChangeEvent(this);
		for(int i=0;i<listeners.size();i++) {
			ChangeListener listener = (ChangeListener)listeners.get(i);
			listener.stateChanged(evt);
		}
	}	
	
	
	/**
	 * Sets the file to play.
	 */
	public void setFile(File file) throws Exception {
		this.file = file;
	}
	
	public File getFile() {
		return file;
	}
	
	
	/**
	 * Returns the volume.
	 */
	public abstract float getVolume();
    
	/**
	 * Sets the volume.
	 */
	public abstract void setVolume(float volume);
	
	/**
	 * Plays the file in a new thread.
	 */
	public void start() throws Exception {
		if(file == null) {
			// Fails before the thread starts, because the thread name and play() both need a file.
			throw new NullPointerException();
		}
		Thread t = new Thread("Playing \""+file.getName()+"\"") {
			public void run() {
				try {
					play();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Makes a sound shutup.
	 */
	public abstract void stop() throws Exception;
	
	/**
	 * Plays the file in the same thread as called from.
	 */
	public abstract void play() throws Exception;
	
	
	public abstract boolean isPlaying();
	
	
	/**
	 * Cleans up as the player is no longer needed, nor are the resources
	 * associated with it.
	 */
	public abstract void dispose() throws Exception;
	
}
