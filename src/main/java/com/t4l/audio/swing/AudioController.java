/*
 * Shows one AudioEntry on a single-track timeline with play, trim and restore buttons and a
 * loop/stretch choice. Pressing play turns the timeline selection and the entry's looping mode
 * into a time interval and a rate. It then queues a job on a job manager shared by all instances,
 * and that job plays the clip and reports progress to playListener. playListener moves the
 * playhead, and timelineListener stops playback when anything else moves it; counters on both
 * sides keep these listeners from reacting to each other. setAudioEntry and setAllowEditing both
 * end in updatePanel, which refreshes every control from the current entry.
 */
package com.t4l.audio.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.event.ProgressEvent;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.timeline.SimpleTimelineTrack;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AudioController extends JPanel
{
    /**
     * One job manager shared by every controller instance, so play and stop jobs from all panels
     * go through the same queue.
     */
    static JobManager audioController = new JobManager("Audio Controller");
    public static final Insets normalInsets = new Insets(3, 3, 3, 3);
    /**
     * Same as normalInsets but 10 pixels wider on the left.
     */
    public static final Insets indentInsets = new Insets(3, 13, 3, 3);

    /**
     * Track list handed to the timeline; it holds only the single track whose duration and name
     * updatePanel sets.
     */
    WatchableVector timelineTracks = new WatchableVector();

    
    // Setup the panel
    JTimeline timeline;
    JLabel fileLabel = new JLabel(Strings.getDefaultStrings().get("AUDIO_FILENAME"));
    JLabel origDurationLabel = new JLabel();
    FloatPanel duration = new FloatPanel(6, 0.1f, 10000f);
    JButton playButton = new JButton(Strings.getDefaultStrings().get("AUDIO_PLAY"));
    JButton cutButton = new JButton(Strings.getDefaultStrings().get("AUDIO_TRIM"));
    JLabel startTimeLabel = new JLabel(Strings.getDefaultStrings().get("AUDIO_START_TIME"));
    JLabel startTime = new JLabel("");
    JButton resetButton = new JButton(Strings.getDefaultStrings().get("AUDIO_RESTORE"));
    SimpleTimelineTrack track = new SimpleTimelineTrack();
    JRadioButton loopButton = new JRadioButton(Strings.getDefaultStrings().get("AUDIO_LOOP"), true);
    JRadioButton stretchButton = new JRadioButton(Strings.getDefaultStrings().get("AUDIO_SHRINK_STRETCH"), false);
    /**
     * Entry currently playing, or null; being non-null is the playing flag read by the play
     * button, updatePanel, stopPlaying and timelineListener.
     */
    AudioEntry playingEntry = null;
    /**
     * Rebuilt on each play before the job is queued, because playListener evaluates it on every
     * progress event.
     */
    LinearFunction function;

    AudioEntry audioEntry;
    boolean allowEditing = false;
    public AudioController()
    {
        this(null, false);
    }
    
    public AudioController(File file) throws UnsupportedEncodingException
    {
        this(new AudioEntry(file), false);
    }
    
    public AudioController(AudioEntry audioEntry)
    {
       this(audioEntry, false);
    }
    
    /**
     * Components and listeners are built before the last two calls, since both setters run
     * updatePanel, which reads them.
     */
    public AudioController(AudioEntry audioEntry, boolean allowEditing)
    {
        super(new GridBagLayout());
        timelineTracks.add(track);
        timeline = new JTimeline(timelineTracks, 0, 24, null, null);
        timeline.setTimeSelectionEnabled(true);
        timeline.addKeyListener(new KeyListener()
        {
            public void keyPressed(KeyEvent e)
            {
            	// Delete and Backspace trim only in editing mode; other keys are ignored.
            	if (!isAllowEditing()) return;
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
                    trim();
            }

            public void keyReleased(KeyEvent e)
            {
            }

            public void keyTyped(KeyEvent e)
            {
            }
        });
        
        // Setup the GUI
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = normalInsets;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 0;
        constraints.weighty = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        
        constraints.gridy++;
        constraints.insets = indentInsets;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.weightx = 0;
        
        constraints.gridx = 0;
        constraints.insets = normalInsets;
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        // The three earlier gridy increments place this button panel on row 3, so the separator,
        // timeline, play/trim panel, separator and restore button take rows 4 to 8.
        JPanel buttons = new JPanel(new GridBagLayout());
        this.add(buttons, constraints);

        constraints.gridy++;
        this.add(new JSeparator(), constraints);

        constraints.gridy++;
        this.add(timeline, constraints);
        
        constraints.gridy++;
        JPanel buttons2 = new JPanel(new GridBagLayout());
        add(buttons2, constraints);
        
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        this.add(new JSeparator(), constraints);
        constraints.fill = GridBagConstraints.NONE;
        
        constraints.gridy++;
        this.add(resetButton, constraints);

        // The same constraints object is reused for the inner panels, so each field they depend on
        // is reset here.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(0, 0, 0, 6);
        constraints.gridwidth = 1;
        buttons.add(loopButton, constraints);
        constraints.gridx++;
        buttons.add(stretchButton, constraints);
        // The group keeps loop and stretch mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        bg.add(loopButton);
        bg.add(stretchButton);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(0, 0, 0, 5);
        buttons2.add(playButton, constraints);
        constraints.gridx++;
        buttons2.add(cutButton, constraints);
        
        
        // Add listeners
        cutButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                trim();
            }
        });
        
        resetButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                restore();
            }
        });
        
        playButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A press while something plays acts as stop; otherwise it starts the current
                // entry, and does nothing if there is none.
                AudioEntry oldEntry = getAudioEntry();
                if (playingEntry != null)
                    stopPlaying();
                else if (oldEntry != null)
                {
                    playButton.setText(Strings.getDefaultStrings().get("AUDIO_STOP"));
                    playingEntry = oldEntry;

                    float rate;
                    double intervalStart;
                    double intervalEnd;
                    double startTime;
                    // The entry's own looping flag, not the radio buttons, picks the branch; loop
                    // mode plays at natural speed.
                    if (oldEntry.isLooping())
                    {
                        rate = 1;
                        // A selection narrower than 0.1 s counts as none: play from the playhead
                        // to the natural end, or from 0 when the playhead is within 0.1 s of the
                        // end, e.g. natural duration 10 with playhead 9.95 plays 0 to 10.
                        if (Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) <
                                .1)
                        {
                            if (Math.abs(oldEntry.getNaturalDuration() - timeline.getSelectedTime()) < .1)
                            {
                                intervalStart = 0;
                                startTime = 0;
                            }
                            else
                            {
                                intervalStart = timeline.getSelectedTime();
                                startTime = timeline.getSelectedTime();
                            }
                            intervalEnd = oldEntry.getNaturalDuration();
                        }
                        else
                        {
                            // A real selection plays just that range, with its ends ordered,
                            // starting from the playhead.
                            intervalStart = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                            intervalEnd = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                            startTime = timeline.getSelectedTime();
                        }
                    }
                    else
                    {
                        // Stretch mode scales speed so the natural length fits the set duration:
                        // 10 s natural with a 5 s duration gives rate 2.
                        rate = (float) (oldEntry.getNaturalDuration()/oldEntry.getDuration());
                        if (Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) <
                                .1)
                        {
                            if (Math.abs(oldEntry.getNaturalDuration() - timeline.getSelectedTime()) < .1)
                            {
                                intervalStart = 0;
                                startTime = 0;
                            }
                            else
                            {
                                intervalStart = timeline.getSelectedTime();
                                startTime = timeline.getSelectedTime();
                            }
                            intervalEnd = oldEntry.getNaturalDuration();
                        }
                        else
                        {
                            double t1 = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                            double t2 = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                            // A playhead within 0.001 s of the range end replays the whole range
                            // from t1; otherwise playback starts at the playhead, e.g. range 2 to
                            // 6 with playhead 3 plays 3 to 6.
                            if (Math.abs(timeline.getSelectedTime() - t2) < .001)
                            {
                                intervalStart = t1;
                                intervalEnd = t2;
                                startTime = t1;
                            }
                            else
                            {
                                intervalStart = Math.max(timeline.getSelectedTime(), t1);
                                intervalEnd = Math.max(timeline.getSelectedTime(), t2);
                                startTime = timeline.getSelectedTime();
                            }
                        }
                    }
                    float realStart = (float) Math.min(intervalStart, intervalEnd);
                    float realEnd = (float) Math.max(intervalStart, intervalEnd);
                    // Spans exactly the interval handed to playClip, so progress values map onto
                    // the timeline over the part being played.
                    function = new LinearFunction(0, realStart, 1, realEnd);
                    // Final copies let the anonymous job capture these locals.
                    final double startTimeFinal = startTime;
                    final double realStartFinal = realStart;
                    final float realEndFinal = realEnd;
                    final float rateFinal = rate;
                    Job job = new Job()
                    {
                        public int getPriority() { return 50; }
                        @Override
                        public void run()
                        {
                            // The entry is read when the job runs rather than when it was queued,
                            // and progress goes to playListener.
                            AudioUtilities.playClip(getAudioEntry(), startTimeFinal,
                                    realStartFinal, realEndFinal, rateFinal, playListener);
                        }
                    };
                    audioController.addJob(job);
                }
            }
        });
        loopButton.addActionListener(loopListener);
        stretchButton.addActionListener(loopListener);

        duration.addChangeListener(durationListener);
        
        timeline.addPropertyChangeListener(timelineListener);
        
        timeline.setToolTipText(Strings.getDefaultStrings().get("AUDIO_TIMELINE_TIP"));
        duration.setToolTipText(Strings.getDefaultStrings().get("AUDIO_DURATION_TIP"));
        playButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_PLAY_TIP"));
        cutButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_TRIM_TIP"));
        resetButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_RESTORE_TIP"));
        loopButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_LOOP_TIP"));
        stretchButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_SHRINK_STRETCH_TIP"));
        
        setAudioEntry(audioEntry);
        setAllowEditing(allowEditing);
    }
    
    /**
     * Stops playback on an action whose command is "play"; any other command is ignored.
     */
    ActionListener playbackListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            String command = e.getActionCommand();
            
            if (command.equals("play"))
            {
                stopPlaying();
            }
        }
    };

    /**
     * Collapses the selection to its earlier edge after stopping playback, e.g. edges 4 and 1 put
     * the playhead and both edges at 1. Below 0.001 s nothing happens and playback continues. Only
     * the timeline selection changes.
     */
    public void trim()
    {
        double time1 = Math.min(timeline.getSelectionStartTime(),
                    timeline.getSelectionEndTime());
        double time2 = Math.max(timeline.getSelectionStartTime(),
                timeline.getSelectionEndTime());
        if (Math.abs(time1 - time2) < .001)
            return;
        stopPlaying();
        timeline.setSelectedTime(time1);
        timeline.setSelectionStartTime(time1);
        timeline.setSelectionEndTime(time1);
    }
    
    ChangeListener durationListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            // Returns at once while updatePanel is adjusting.
            if (adjusting > 0) return;
        }
    };

    /**
     * Above zero while playListener moves the playhead, so timelineListener can tell playback's
     * own moves from anyone else's.
     */
    int adjustingTimeline = 0;
    ChangeListener playListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            adjustingTimeline++;
            // Every event here is cast to ProgressEvent; on finish playback stops and the playhead
            // lands on the interval end, the function at 1.
            if (((ProgressEvent) e).isFinished())
            {
                stopPlaying();
                timeline.setSelectedTime(function.evaluate(1));
            }
            else
            {
                float progress = (float) ((ProgressEvent) e).getProgress();
                // Mid-playback the playhead follows the reported progress mapped through function.
                timeline.setSelectedTime(function.evaluate(progress));
            }
            adjustingTimeline--;
        }
    };
    
    PropertyChangeListener timelineListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            // Only a change outside playListener stops playback; every property change also
            // refreshes the trim button.
            if (e.getPropertyName().equals("selected time") &&
                    adjustingTimeline == 0 && playingEntry != null)
                stopPlaying();
            updateButtons();
        }
    };

    private void updateButtons()
    {
        double time1 = timeline.getSelectionStartTime();
        double time2 = timeline.getSelectionEndTime();
        // Trim is enabled only for selections wider than 0.1 s, e.g. 2.00 to 2.05 leaves it off.
        // trim() itself acts down to 0.001 s, so the keyboard can still trim a narrower selection.
        boolean b = Math.abs(time1 - time2) > .1;
        cutButton.setEnabled(b);
    }

    private void setButtonEnabled(boolean b)
    {
        playButton.setEnabled(b);
        cutButton.setEnabled(b);
        resetButton.setEnabled(b);
    }
    
    ActionListener loopListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // While updatePanel is syncing the buttons this returns early; otherwise any click on
            // loop or stretch stops playback.
            if (adjusting > 0) return;
            Object src = e.getSource();
            stopPlaying();
            if ((src != loopButton || !loopButton.isSelected()) && src == stretchButton)
                stretchButton.isSelected();
        }
    };

    /**
     * Raised by updatePanel while it sets controls; the duration and loop listeners return early
     * while it is above zero.
     */
    private int adjusting = 0;
    /**
     * Entry the selection was last reset for, so refreshing the same entry keeps the current
     * playhead and selection.
     */
    AudioEntry lastShownEntry;
    
    public void updatePanel()
    {
        AudioEntry e = getAudioEntry();
        // When the entry changed while another plays, the click takes the play handler's stop
        // branch, because playingEntry is non-null.
        if (e != playingEntry && playingEntry != null)
            playButton.doClick();
        // For a null entry only the last shown entry is forgotten; labels, track and timeline keep
        // their previous content.
        if (e == null)
        {
            lastShownEntry = null;
            return;
        }
        
        adjusting++;
        fileLabel.setText(e.getName());
        BufferedImage image = ImageUtilities.getFileIconImage(e.getOriginalFile());
        // Icons taller or wider than 24 pixels are scaled to fit 24 by 24; smaller ones are used
        // as they are.
        if (image != null && (image.getHeight() > 24 || image.getWidth() > 24))
        {
            image = ImageUtilities.createScaledImage(image, 24, 24, true, true);
        }
        if (image != null)
            fileLabel.setIcon(new ImageIcon(image));
        else
            fileLabel.setIcon(null);
        startTime.setText(Strings.getDefaultStrings().get("AUDIO_SECONDS_ABBREVIATION",
                round(e.getStartTime(), 1)));
        origDurationLabel.setText(Strings.getDefaultStrings().get("AUDIO_SECONDS_ABBREVIATION",
                round(e.getNaturalDuration(), 1)));
        // The duration field is first set to its minimum, then to the entry's duration.
        duration.setFloat(duration.getMinimum());
        duration.setFloat((float) e.getDuration());
        track.setDuration(e.getNaturalDuration());
        track.setName(e.getName());
        timeline.setZoom(1);
        timeline.setZoom(0);
        // Selection and playhead return to 0 only when a different entry is shown.
        if (e != lastShownEntry)
        {
            double startTime = 0;
            timeline.setSelectedTime(startTime);
            timeline.setSelectionStartTime(startTime);
            timeline.setSelectionEndTime(startTime);            
            lastShownEntry = e;
        }
        // Radio buttons mirror the entry's looping flag while adjusting is raised.
        loopButton.setSelected(e.isLooping());
        stretchButton.setSelected(!e.isLooping());
        adjusting--;
        // Restore is enabled when the current file is not the same object as the original, or the
        // duration differs by any amount from the natural length.
        resetButton.setEnabled(e.getOriginalFile() != e.getFile() ||
                e.getDuration() != e.getNaturalDuration());
        updateButtons();
    }

    public void stopPlaying()
    {
        // The label resets to play even when nothing is playing.
        playButton.setText(Strings.getDefaultStrings().get("AUDIO_PLAY"));
        if (playingEntry != null)
        {
            // On the event dispatch thread the stop call is queued as a job on the shared manager;
            // on any other thread it runs directly.
            if (SwingUtilities.isEventDispatchThread())
            {
                // The entry is copied because playingEntry is cleared below, before the queued job
                // runs.
                final AudioEntry pe2 = playingEntry;
                Job job = new Job()
                {
                    public int getPriority() { return 50; }
                    @Override
                    public void run()
                    {
                        AudioUtilities.stop(pe2);
                    }
                };
                audioController.addJob(job);
            }
            else
                AudioUtilities.stop(playingEntry);
        }
        playingEntry = null;
    }

    public void restore()
    {
        // Restoring stops any playback.
        stopPlaying();
    }

    public AudioEntry getAudioEntry()
    {
        return audioEntry;
    }

    public void setAudioEntry(AudioEntry audioEntry)
    {
        // Null is accepted; updatePanel then stops playback of a different entry that was still
        // playing.
        this.audioEntry = audioEntry;
        updatePanel();
    }

    public boolean isAllowEditing()
    {
        return allowEditing;
    }

    public void setAllowEditing(boolean allowEditing)
    {
        // Turning editing off hides the editing controls, disables range selection on the timeline
        // and makes Delete/Backspace do nothing.
        this.allowEditing = allowEditing;
        cutButton.setVisible(allowEditing);
        loopButton.setVisible(allowEditing);
        stretchButton.setVisible(allowEditing);
        startTime.setVisible(allowEditing);
        startTimeLabel.setVisible(allowEditing);
        resetButton.setVisible(allowEditing);
        duration.setVisible(allowEditing);
        // This overrides the time selection the constructor enabled, so without editing the
        // timeline has no range selection.
        timeline.setTimeSelectionEnabled(allowEditing);
        updatePanel();
    }

    // Truncates d to the given number of decimal places
    public static String round(double d, int places)
    {
        for (int i = 0; i < places; i++)
            d *= 10;
        // The int cast drops the fraction toward zero: 3.27 with 1 place becomes 32.7, then 32,
        // then "3.2"; -3.27 gives "-3.2" and 3 gives "3.0". Scaled values past the int range are
        // clamped by the cast.
        int x = (int) d;
        d = x;
        for (int i = 0; i < places; i++)
            d /= 10;
        return Double.toString(d);
    }
}
