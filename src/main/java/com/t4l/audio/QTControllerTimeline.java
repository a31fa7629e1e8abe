/*
 * Builds a small panel that plays a QuickTime movie, with a play/stop button beside a timeline,
 * and keeps the two in step both ways. The button toggles the movie's rate between 0 and 1 and
 * swaps its own text. Dragging the timeline stops the movie and seeks to the matching fraction of
 * its duration. A scheduled updater moves the timeline to the movie's time and refreshes the
 * button, raising adjustingTimeline so the timeline listener ignores those moves.
 */
package com.t4l.audio;

import com.bric.Timeline;
import com.t4l.action.ActionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/**
 * A very simple playback widget that puts play/stop button and
 * a timeline in a very simple little <code>JPanel</code>.
 */
public class QTControllerTimeline extends JPanel {
	
	/**
	 * Asks for a movie file and shows it in a frame; QTSession.open must run before any QuickTime
	 * file or movie is made. Failures are printed, and the frame is still shown.
	 */
	public static void main(String[] arg) {
		// first off, make sure the prefs file is around.
		PreferenceManager.initialize("Test.prefs",null);
		JFrame frame = new JFrame();
		FileDialog dlog = new FileDialog(frame);
		dlog.show();
		try {
			QTSession.open();
			QTFile qtFile = new QTFile(dlog.getDirectory()+ File.separator+dlog.getFile());
			System.out.println(qtFile+" "+qtFile.exists());
			OpenMovieFile omf = OpenMovieFile.asRead(qtFile);
			Movie movie = Movie.fromFile(omf);
			QTControllerTimeline qtl = new QTControllerTimeline(movie);
			frame.getContentPane().add(qtl);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		frame.pack();
		frame.setVisible(true);		
	}
	
	Movie movie;
	Timeline timeline;
	JButton play = new JButton(Strings.getDefaultStrings().get("QTControllerTimeline.StartButton"));
	JLabel label = new JLabel();
	
	public void dispose() {
		ActionManager.stopRunnable(updater);
		movie = null;
	}
	
	public QTControllerTimeline(Movie movie) {
		this.movie = movie;
		
		// get the timeline ready
		timeline = new Timeline(1,100,5,25,25);
		timeline.setPreferredSize(new Dimension(200,timeline.getPreferredSize().height));
		
		// get the gui set up
		setLayout(new GridBagLayout());	
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx= 0;
		c.weighty = 1;
		c.gridheight=2;
		// The button sits in column 0 across two rows with no horizontal weight, so it keeps its
		// size while the timeline stretches.
		add(play,c);
		play.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Movie movie = QTControllerTimeline.this.movie;
					if(movie.getRate()==0) {
						// A movie stopped at its end is rewound to 0 first, so pressing play
						// restarts it instead of staying at the end.
						if(movie.getTime()==movie.getDuration()) {
							movie.setTimeValue(0);
						}
						// time to play.
						movie.setRate(1);
						play.setText(Strings.getDefaultStrings().get("QTControllerTimeline.StopButton"));
						play.setToolTipText(Strings.getDefaultStrings().get("QTControllerTimeline.StopButtonTip"));						
					}
					else {
						movie.setRate(0);
						play.setText(Strings.getDefaultStrings().get("QTControllerTimeline.PlayButton"));
						play.setToolTipText(Strings.getDefaultStrings().get("QTControllerTimeline.PlayButtonTip"));
					}
				} 
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		c.gridx++;
		c.weightx = 1;
		c.weighty=1;
		c.gridheight = 1;
		add(timeline,c);
		c.gridy++;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0;
		
		timeline.setTimeIndicator(label);		
		
		timeline.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A positive count means the updater's own setIndex call caused this event;
				// seeking here would stop the movie on every refresh.
				if(adjustingTimeline>0) {
					// its the updater making the change
					return;
				}				
				try {
					Movie movie = QTControllerTimeline.this.movie;
					movie.stop();
					// get the timeline position as a percentage
					float p = (float)timeline.getIndex()/(float)timeline.getTotalTicks();
					movie.setTimeValue((int)(movie.getDuration()*p));
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		});		
		timeline.setSelectable(false);
		
		// start tasking
		TaskAllMovies.addMovieAndStart();
		
		// we need to update our components periodically
		ActionManager.scheduleTimedRunnable(updater,100);
	}
	
	boolean hasShown = false;
	
	Runnable updater = new Runnable() {
		public void run() {
			// hasShown keeps the updater running before the panel is first displayed; the panel is
			// disposed only once it has been seen and then stops showing.
			if(!isShowing()&&hasShown) {
				dispose();
				return;
			}
			if(isShowing()) {
				hasShown = true;
			}
			adjustingTimeline++;
			try {
				Movie movie = QTControllerTimeline.this.movie;
				// Reverse of the seek mapping: time 3000 of 6000 with 100 total ticks gives index
				// 50.
				float p = (float)movie.getTime()/(float)movie.getDuration();
				int i = (int)(p*timeline.getTotalTicks());
				// Skipped while the user is dragging, so playback does not pull the knob away.
				if(!timeline.isValueAdjusting()) {
					timeline.setIndex(i);
				}
				
				// Setting the rate to 0 at the end lets the code below show the play text, and
				// lets the button handler rewind on the next press.
				if(movie.getTime()==movie.getDuration() && movie.getRate()!=0) {
					movie.setRate(0);
				}
				float rate = movie.getRate();
				if(rate==0) {
					play.setText(Strings.getDefaultStrings().get("QTControllerTimeline.PlayButton"));
					play.setToolTipText(Strings.getDefaultStrings().get("QTControllerTimeline.PlayButtonTip"));						
				}
				else {
					play.setText(Strings.getDefaultStrings().get("QTControllerTimeline.StopButton"));
					play.setToolTipText(Strings.getDefaultStrings().get("QTControllerTimeline.StopButtonTip"));						
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				// Decremented in finally so an exception cannot leave the listener permanently
				// muted.
				adjustingTimeline--;
			}
		}
	};
	
	private int adjustingTimeline = 0;

}
