package com.t4l.frames;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioRequest;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The playback controls under a window's preview. Play runs the animation from the timeline's
 * selected time (or from the start when that is at the end) in real time: the timeline follows
 * the clock, the window shows the frame under it, and the sound tracks play along. Stop, the end
 * of the animation, or any edit stops it, and the frame under the timeline is selected.
 */
public class FRController extends JPanel {
	
	/** How often the timeline is moved during playback, in milliseconds. */
	static final int TICK = 40;
	
	final FRWindow window;
	JButton playButton = new JButton();
	JButton rewindButton = new JButton();
	Timer timer;
	boolean playing = false;
	/** Whether the window allows playback; false until its thumbnails are rendered. */
	boolean allowed = true;
	/** The system time at which timeline time 0 would have played. */
	long zeroTime;
	double duration;
	Vector playbackListeners = new Vector();
	Vector playingEntries = new Vector();
	
	static final Icon PLAY_ICON = new ShapeIcon(0);
	static final Icon STOP_ICON = new ShapeIcon(1);
	static final Icon REWIND_ICON = new ShapeIcon(2);
	
	public FRController(FRWindow window) {
		super(new GridBagLayout());
		this.window = window;
		setOpaque(false);
		
		rewindButton.setIcon(REWIND_ICON);
		rewindButton.setToolTipText(Strings.getDefaultStrings().get("FRController.RewindTip"));
		playButton.setIcon(PLAY_ICON);
		playButton.setToolTipText(Strings.getDefaultStrings().get("FRController.PlayTip"));
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 2, 0, 2);
		add(rewindButton, c);
		c.gridx++;
		add(playButton, c);
		
		playButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isPlaying()) {
					stop();
				} else {
					play();
				}
			}
		});
		rewindButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isPlaying()) {
					stop();
				}
				window.timeline.setSelectedTime(0);
			}
		});
		
		timer = new Timer(TICK, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		updateEnabledState();
	}
	
	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * Receives an event for each sound entry when playback starts it ("play") and stops it
	 * ("stop"); the event's source is the AudioRequest of the entry.
	 */
	public void addPlaybackActionListener(ActionListener l) {
		if (!playbackListeners.contains(l)) {
			playbackListeners.add(l);
		}
	}
	
	public void removePlaybackActionListener(ActionListener l) {
		playbackListeners.remove(l);
	}
	
	protected void firePlaybackEvent(AudioRequest r, String command) {
		ActionEvent e = new ActionEvent(r, ActionEvent.ACTION_PERFORMED, command);
		for (int i = 0; i < playbackListeners.size(); i++) {
			((ActionListener) playbackListeners.get(i)).actionPerformed(e);
		}
	}
	
	/**
	 * Starts playback from the timeline's selected time. Does nothing while playback is not
	 * allowed or the animation has no length.
	 */
	public void play() {
		if (playing || !allowed) {
			return;
		}
		duration = window.visualRoot.getDuration();
		if (duration <= 0) {
			return;
		}
		double start = window.timeline.getSelectedTime();
		if (start < 0 || start >= duration) {
			start = 0;
		}
		playing = true;
		zeroTime = System.currentTimeMillis() - (long) (start * 1000);
		playButton.setIcon(STOP_ICON);
		playButton.setToolTipText(Strings.getDefaultStrings().get("FRController.StopTip"));
		window.timeline.setSelectedTime(start);
		startAudio(start);
		timer.start();
	}
	
	/**
	 * Stops playback and selects the frame under the timeline.
	 */
	public void stop() {
		if (!playing) {
			return;
		}
		timer.stop();
		playing = false;
		stopAudio();
		playButton.setIcon(PLAY_ICON);
		playButton.setToolTipText(Strings.getDefaultStrings().get("FRController.PlayTip"));
		window.syncSelectionToTimeline();
		updateEnabledState();
	}
	
	void tick() {
		if (!playing) {
			return;
		}
		double t = (System.currentTimeMillis() - zeroTime) / 1000.0;
		if (t >= duration) {
			window.timeline.setSelectedTime(duration);
			stop();
			return;
		}
		window.timeline.setSelectedTime(t);
	}
	
	/**
	 * Plays every sound entry that has not ended by the start time, each at its place on the
	 * timeline.
	 */
	void startAudio(double start) {
		playingEntries.clear();
		for (int i = 0; i < window.animation.getAudioTrackCount(); i++) {
			AudioTrack track = window.animation.getAudioTrack(i);
			for (int j = 0; j < track.getChildCount(); j++) {
				AudioEntry entry = track.getAudioEntry(j);
				if (entry.getStartTime() + entry.getDuration() <= start) {
					continue;
				}
				if (AudioUtilities.play(entry, false, zeroTime, duration)) {
					playingEntries.add(entry);
					firePlaybackEvent(new AudioRequest(entry, zeroTime), "play");
				}
			}
		}
	}
	
	void stopAudio() {
		for (int i = 0; i < playingEntries.size(); i++) {
			AudioEntry entry = (AudioEntry) playingEntries.get(i);
			AudioUtilities.stop(entry);
			firePlaybackEvent(new AudioRequest(entry, zeroTime), "stop");
		}
		playingEntries.clear();
	}
	
	/**
	 * Allows or refuses playback; the window refuses it until its thumbnails are rendered.
	 */
	public void setEnabled(boolean b) {
		allowed = b;
		updateEnabledState();
	}
	
	/**
	 * Play needs an animation with at least one frame; rewinding needs a frame too.
	 */
	public void updateEnabledState() {
		boolean hasFrames = window.visualRoot != null && window.visualRoot.getCanvasCount() > 0;
		playButton.setEnabled(playing || (allowed && hasFrames));
		rewindButton.setEnabled(hasFrames);
		super.setEnabled(allowed);
	}
	
	/**
	 * A small drawn play triangle (0), stop square (1) or rewind bar and triangle (2).
	 */
	static class ShapeIcon implements Icon {
		final int type;
		
		ShapeIcon(int type) {
			this.type = type;
		}
		
		public int getIconWidth() {
			return 14;
		}
		
		public int getIconHeight() {
			return 14;
		}
		
		public void paintIcon(Component c, Graphics g0, int x, int y) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(c.isEnabled() ? Color.darkGray : Color.lightGray);
			g.translate(x, y);
			if (type == 0) {
				g.fill(new Polygon(new int[] {2, 13, 2}, new int[] {1, 7, 13}, 3));
			} else if (type == 1) {
				g.fillRect(2, 2, 10, 10);
			} else {
				g.fillRect(1, 1, 3, 12);
				g.fill(new Polygon(new int[] {13, 4, 13}, new int[] {1, 7, 13}, 3));
			}
			g.dispose();
		}
	}
}
