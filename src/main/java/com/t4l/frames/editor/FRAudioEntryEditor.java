/*
 * Provides the side panel and menu items for editing a single audio entry: file name and icon,
 * natural length, start time, playback duration, loop or stretch mode, a one-track timeline for
 * picking a range, and play, trim and restore buttons. SimplePanel passes user edits on to the
 * enclosing editor (setDuration, setLooping, cut, restore) and rebuilds its widgets from the entry
 * in updatePanel. While it does so, the adjusting counters keep its own listeners from sending
 * those writes back. Preview playback goes through Jobs on a shared static JobManager, and the
 * main window's controller is stopped before a preview starts. MenuPanel and the object-menu items
 * reach the same duration, looping and restore operations through a dialog and menu.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioRequest;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.timeline.SimpleTimelineTrack;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRAudioEntryEditor extends AudioEntryEditor {

    /**
     * Shared by every instance: preview play requests, and stop requests made on the event thread,
     * are added here as Jobs with priority 50.
     */
    static JobManager audioController = new JobManager("Audio Controller");
    
    /**
     * Holds the widgets and listeners of the side panel. It keeps a back reference to its editor
     * and records the entry being previewed in playingEntry.
     */
    static class SimplePanel extends JPanel {
        
        /**
         * Holds only the single track added below; the JTimeline is built over this vector.
         */
        WatchableVector timelineTracks;
        JTimeline timeline;
        JLabel fileLabel;
        JLabel origDurationLabel;
        FloatPanel duration;
        JButton playButton;
        JButton cutButton;
        JLabel startTimeLabel;
        JLabel startTime;
        JButton resetButton;
        SimpleTimelineTrack track;
        JRadioButton loopButton;
        JRadioButton stretchButton;
        /**
         * Non-null while a preview is running, and the play button toggles on it. It is cleared by
         * stopPlaying and by playListener once the entry's current time becomes NaN.
         */
        AudioEntry playingEntry = null;
        
        /**
         * Rebuilt on each play to map 0..1 linearly onto the played interval; with realStart 2 and
         * realEnd 6, an input of 0.5 gives 4.
         */
        LinearFunction function;
        
        public SimplePanel(final FRAudioEntryEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            
            timelineTracks = new WatchableVector();
            fileLabel = new JLabel(Strings.getDefaultStrings().get("AUDIO_FILENAME"));
            origDurationLabel = new JLabel();
            duration = new FloatPanel(6, 0.1f, 10000f);
            playButton = new JButton(Strings.getDefaultStrings().get("AUDIO_PLAY"));
            cutButton = new JButton(Strings.getDefaultStrings().get("AUDIO_TRIM"));
            startTimeLabel = new JLabel(Strings.getDefaultStrings().get("AUDIO_START_TIME"));
            startTime = new JLabel("");
            resetButton = new JButton(Strings.getDefaultStrings().get("AUDIO_RESTORE"));
            track = new SimpleTimelineTrack();
            loopButton = new JRadioButton(Strings.getDefaultStrings().get("AUDIO_LOOP"), true);
            stretchButton = new JRadioButton(Strings.getDefaultStrings().get("AUDIO_SHRINK_STRETCH"), false);
            
            timelineTracks.add(track);
            
            timeline = new JTimeline(timelineTracks, 0, 24, null, null);
            timeline.setTimeSelectionEnabled(true);
            
            // Backspace on the focused timeline trims the selected range; the event is consumed so
            // the key gets no further handling.
            timeline.addKeyListener(new KeyAdapter() {
                
                public void keyTyped(KeyEvent e) {
                    if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
                        trim();
                        e.consume();
                    }
                }
                
            });
            
            // One constraints object is reused for every row, so each field set here carries into
            // later rows until it is changed. Full-width rows use REMAINDER, and label/value rows
            // put a right-aligned label in column 0 and the value in column 1.
            GridBagConstraints c = new GridBagConstraints();
            
            c.gridx = 0;
            c.gridy = 0;
            c.insets = normalInsets;
            c.weightx = 1d;
            c.weighty = 0d;
            c.anchor = GridBagConstraints.CENTER;
            c.gridwidth = GridBagConstraints.REMAINDER;
            
            JLabel header = new JLabel(Strings.getDefaultStrings().get("AUDIO_OPTIONS"));
            header.setFont(header.getFont().deriveFont(15f));
            add(header, c);
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(new JSeparator(), c);
            c.gridy++;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 0d;
            c.weighty = 1d;
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(fileLabel, c);
            c.gridy++;
            c.insets = indentInsets;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0d;
            c.gridx = 0;
            add(new JLabel(Strings.getDefaultStrings().get("AUDIO_DURATION")), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1d;
            c.insets = normalInsets;
            add(origDurationLabel, c);
            c.gridy++;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0d;
            c.gridx = 0;
            c.insets = indentInsets;
            add(startTimeLabel, c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1d;
            c.insets = normalInsets;
            add(startTime, c);
            c.gridy++;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0d;
            c.gridx = 0;
            c.insets = indentInsets;
            add(new JLabel(Strings.getDefaultStrings().get("AUDIO_PLAYBACK")), c);
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1d;
            c.insets = normalInsets;
            add(duration, c);
            c.gridy++;
            c.insets = normalInsets;
            c.gridx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            
            // Filled with the loop and stretch radio buttons after the outer layout is done, using
            // the same constraints object reset below.
            JPanel buttons = new JPanel(new GridBagLayout());
            add(buttons, c);
            
            c.gridy++;
            add(new JSeparator(), c);
            c.gridy++;
            add(timeline, c);
            c.gridy++;
            
            JPanel buttons2 = new JPanel(new GridBagLayout());
            add(buttons2, c);
            
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1d;
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(new JSeparator(), c);
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            add(resetButton, c);
            
            // The constraints are reset here because the inner button panels start their own grids
            // at 0,0.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1d;
            c.weighty = 1d;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(0, 0, 0, 6);
            c.gridwidth = 1;
            buttons.add(loopButton, c);
            c.gridx++;
            buttons.add(stretchButton, c);
            
            // Grouping makes loop and stretch mutually exclusive, matching the entry's single
            // looping flag.
            ButtonGroup bg = new ButtonGroup();
            bg.add(loopButton);
            bg.add(stretchButton);
            
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1d;
            c.weighty = 1d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 0, 0, 5);
            buttons2.add(playButton, c);
            c.gridx++;
            buttons2.add(cutButton, c);
            
            cutButton.addActionListener(new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    trim();
                }
                
            });
            
            resetButton.addActionListener(new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    editor.restore();
                }
                
            });
            
            playButton.addActionListener(new ActionListener() {
                
                // Acts as a toggle: a second click while playingEntry is set stops the preview
                // instead of starting one.
                public void actionPerformed(ActionEvent e) {
                    final AudioEntry entry = editor.getAudioEntry();
                    if (playingEntry != null) {
                        editor.stopPlaying();
                    } else {
                        // Main-window playback is stopped and given 20 ms so the two players do
                        // not overlap. If the sleep throws, the thread yields instead.
                        if (editor.frw.controller.isPlaying()) {
                            editor.frw.controller.stop();
                            try {
                                Thread.sleep(20L);
                            } catch (Exception ex) {
                                Thread.yield();
                            }
                        }
                        playButton.setText(Strings.getDefaultStrings().get("AUDIO_STOP"));
                        playingEntry = entry;

                        float realStart;
                        float realEnd;
                        float rate;
                        double startTime;
                        double intervalStart;
                        double intervalEnd;
                        // Looping entries play at rate 1 in the entry's own time, so the timeline
                        // selection is used directly as the interval.
                        if (entry.isLooping()) {
                            rate = 1f;
                            // A selection narrower than 0.1 counts as a single point. With a
                            // natural duration of 10, a playhead at 9.95 restarts from 0, while a
                            // playhead at 4 plays 4 to 10.
                            if (Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) < 0.1) {
                                if (Math.abs(entry.getNaturalDuration() - timeline.getSelectedTime()) < 0.1) {
                                    intervalStart = 0.0;
                                    startTime = 0.0;
                                } else {
                                    intervalStart = timeline.getSelectedTime();
                                    startTime = timeline.getSelectedTime();
                                }
                                intervalEnd = entry.getNaturalDuration();
                            } else {
                                intervalStart = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                                intervalEnd = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                                startTime = timeline.getSelectedTime();
                            }
                        } else {
                            // Stretched entries play at natural length divided by playback length;
                            // natural 10 with playback 5 gives rate 2.
                            rate = (float) (entry.getNaturalDuration() / entry.getDuration());
                            if (Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) < 0.1) {
                                if (Math.abs(entry.getNaturalDuration() - timeline.getSelectedTime()) < 0.1) {
                                    intervalStart = 0.0;
                                    startTime = 0.0;
                                } else {
                                    intervalStart = timeline.getSelectedTime();
                                    startTime = timeline.getSelectedTime();
                                }
                                intervalEnd = entry.getNaturalDuration();
                            } else {
                                double t1 = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                                double t2 = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                                // If the playhead sits at the selection end (within 0.001), the
                                // whole selection plays from its start. Otherwise playback starts
                                // at the playhead; for a selection of 2 to 6 with the playhead at
                                // 3, it plays 3 to 6 from 3.
                                if (Math.abs(timeline.getSelectedTime() - t2) < 0.001) {
                                    intervalStart = t1;
                                    intervalEnd = t2;
                                    startTime = t1;
                                } else {
                                    intervalStart = Math.max(timeline.getSelectedTime(), t1);
                                    intervalEnd = Math.max(timeline.getSelectedTime(), t2);
                                    startTime = timeline.getSelectedTime();
                                }
                            }
                        }

                        // Sorting the bounds here keeps realStart at or below realEnd, whichever
                        // branch above produced them.
                        realStart = (float) Math.min(intervalStart, intervalEnd);
                        realEnd = (float) Math.max(intervalStart, intervalEnd);

                        function = new LinearFunction(0.0, realStart, 1.0, realEnd);

                        // The anonymous Job can only capture final locals, so the computed values
                        // are copied.
                        final double startTimeFinal = startTime;
                        final double realStartFinal = realStart;
                        final float realEndFinal = realEnd;
                        final float rateFinal = rate;
                        
                        Job t = new Job() {
                            
                            public int getPriority() {
                                return 50;
                            }
                            
                            public void run() {
                                // The interval is pulled in by 0.05 at each end, so 3..6 is passed
                                // as 3.05..5.95. The start position is passed unchanged.
                                AudioUtilities.play(entry, startTimeFinal, realStartFinal + 0.05f, realEndFinal - 0.05f, rateFinal);
                            }
                            
                        };
                        
                        audioController.addJob(t);
                    }
                }
                
            });
            
            loopButton.addActionListener(loopListener);
            stretchButton.addActionListener(loopListener);
            duration.addChangeListener(durationListener);
            timeline.addPropertyChangeListener(timelineListener);
            
            Editor.setFont(this, preferedFont, new Component[] {header});
            
            timeline.setToolTipText(Strings.getDefaultStrings().get("AUDIO_TIMELINE_TIP"));
            duration.setToolTipText(Strings.getDefaultStrings().get("AUDIO_DURATION_TIP"));
            playButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_PLAY_TIP"));
            cutButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_TRIM_TIP"));
            resetButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_RESTORE_TIP"));
            loopButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_LOOP_TIP"));
            stretchButton.setToolTipText(Strings.getDefaultStrings().get("AUDIO_SHRINK_STRETCH_TIP"));
        }

        /**
         * Selections under 0.001 are ignored. The preview is stopped before cut changes the entry,
         * and afterwards the selection collapses to a point at the cut's start.
         */
        public void trim() {
            double time1 = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
            double time2 = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
            if (Math.abs(time1 - time2) < 0.001)
                return;
            editor.stopPlaying();
            editor.cut(time1, time2);
            timeline.setSelectedTime(time1);
            timeline.setSelectionStartTime(time1);
            timeline.setSelectionEndTime(time1);
        }
        
        /**
         * Enables trimming only for selections wider than 0.1. The Backspace path through trim
         * checks against 0.001 instead.
         */
        final void updateButtons() {
            double time1 = timeline.getSelectionStartTime();
            double time2 = timeline.getSelectionEndTime();
            boolean b = Math.abs(time1 - time2) > 0.1;
            cutButton.setEnabled(b);
        }
        
        /**
         * Toggles the three buttons together: play, trim and restore.
         */
        private void setButtonEnabled(boolean b) {
            playButton.setEnabled(b);
            cutButton.setEnabled(b);
            resetButton.setEnabled(b);
        }
        
        final FRAudioEntryEditor editor;
        
        /**
         * Registered on the main window's controller in updatePanel. The source is an
         * AudioRequest, and events for other entries are ignored. A command starting with "play"
         * disables the buttons, and any other command enables them again.
         */
        ActionListener playbackListener = new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                String command = e.getActionCommand();
                AudioRequest info = (AudioRequest) e.getSource();
                AudioEntry entry = info.getEntry();
                if (entry == editor.getAudioEntry()) {
                    if (command.startsWith("play")) {
                        setButtonEnabled(false);
                    } else {
                        setButtonEnabled(true);
                    }
                }
            }
            
        };
        
        /**
         * Skipped while adjusting is nonzero, so the setFloat calls in updatePanel do not write
         * the duration back to the editor.
         */
        ChangeListener durationListener = new ChangeListener() {
            
            public void stateChanged(ChangeEvent e) {
                if (adjusting != 0)
                    return;
                editor.setDuration(duration.getFloat());
            }
            
        };
        
        /**
         * Nonzero while playListener moves the playhead. This stops timelineListener from treating
         * that move as a user seek that should end the preview.
         */
        int adjustingTimeline = 0;
        
        /**
         * Makes the timeline playhead follow the previewed entry's current time. A NaN current
         * time marks the end of playback: playingEntry is cleared and the panel refreshed.
         */
        ChangeListener playListener = new ChangeListener() {
            
            public void stateChanged(ChangeEvent e) {
                if (adjustingTimeline != 0)
                    return;
                
                AudioEntry e2 = (AudioEntry) e.getSource();
                adjustingTimeline++;
                if (playingEntry == e2)
                    timeline.setSelectedTime(e2.getCurrentTime());
                if (playingEntry == e2 && Float.isNaN(e2.getCurrentTime())) {
                    playingEntry = null;
                    updatePanel();
                }
                adjustingTimeline--;
            }
            
        };
        
        /**
         * When the user moves the selected time during a preview, both the main controller and the
         * preview are stopped. The trim button state is refreshed for every property change.
         */
        PropertyChangeListener timelineListener = new PropertyChangeListener() {
            
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("selected time") && adjustingTimeline == 0) {
                    if (playingEntry != null) {
                        if (editor.frw.controller.isPlaying()) {
                            editor.frw.controller.stop();
                            try {
                                Thread.sleep(20L);
                            } catch (Exception ex) {
                                Thread.yield();
                            }
                        }
                        editor.stopPlaying();
                    }
                }
                updateButtons();
            }
            
        };
        
        /**
         * Ignored during updatePanel's own selection changes. Otherwise the mode is written to the
         * editor and the panel is rebuilt from the entry.
         */
        ActionListener loopListener = new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                if (adjusting != 0)
                    return;
                boolean loop = loopButton.isSelected();
                editor.setLooping(loop);
                updatePanel();
                // This runs after updatePanel, so the track ends up at the editor's playback
                // duration rather than the natural duration updatePanel set.
                track.setDuration(editor.getDuration());
            }
            
        };
        
        /**
         * Counter, not flag, so nested updates only re-enable the listeners once the outermost one
         * ends.
         */
        int adjusting = 0;
        
        /**
         * The playhead is repositioned only when a different entry appears, so refreshing the same
         * entry keeps the user's selection.
         */
        AudioEntry lastShownEntry = null;
        
        public void updatePanel() {
            if (editor.frw.controller != null)
                editor.frw.controller.addPlaybackActionListener(playbackListener);
            AudioEntry e = editor.getAudioEntry();
            // If the shown entry changed during a preview, clicking play runs its stop branch,
            // because playingEntry is set.
            if (e != playingEntry && playingEntry != null)
                playButton.doClick();
            if (e == null) {
                lastShownEntry = null;
                return;
            }
            adjusting++;
            fileLabel.setText(e.getName());
            BufferedImage b = ImageUtilities.getFileIconImage(e.getOriginalFile());
            // File icons larger than 24 pixels in either dimension are scaled down to 24×24 before
            // being shown.
            if (b != null && (b.getHeight() > 24 || b.getWidth() > 24)) {
                b = ImageUtilities.createScaledImage(b, 24, 24, true, true);
            }
            if (b != null) {
                fileLabel.setIcon(new ImageIcon(b));
            } else {
                fileLabel.setIcon(null);
            }
            startTime.setText(Strings.getDefaultStrings().get("AUDIO_SECONDS_ABBREVIATION", round(e.getStartTime(), 1)));
            origDurationLabel.setText(Strings.getDefaultStrings().get("AUDIO_SECONDS_ABBREVIATION", round(e.getNaturalDuration(), 1)));
            duration.setFloat(duration.getMinimum());
            duration.setFloat((float) e.getDuration());
            track.setDuration(e.getNaturalDuration());
            track.setName(e.getName());
            timeline.setZoom(1f);
            timeline.setZoom(0f);
            if (e != lastShownEntry) {
                // map the main timeline's selected time into this entry's own time
                double startTime = editor.frw.timeline.getSelectedTime();
                startTime -= e.getStartTime();
                if (!e.isLooping()) {
                    startTime = (startTime / e.getDuration()) * e.getNaturalDuration();
                }
                // Example: main playhead 12, entry start 10, playback 4, natural 8 gives (2/4)*8 =
                // 4. Negative results clamp to 0, and results beyond the timeline's length reset
                // to 0.
                if (startTime < 0d)
                    startTime = 0d;
                if (startTime > timeline.getDuration())
                    startTime = 0d;
                timeline.setSelectedTime(startTime);
                timeline.setSelectionStartTime(startTime);
                timeline.setSelectionEndTime(startTime);
                lastShownEntry = e;
            }
            // Both radio buttons are set explicitly while adjusting is held, so loopListener does
            // not react.
            loopButton.setSelected(e.isLooping());
            stretchButton.setSelected(!e.isLooping());
            adjusting--;
            // Restore is offered when the file differs by reference from the original or the
            // playback duration differs from the natural one.
            resetButton.setEnabled(e.getOriginalFile() != e.getFile() || e.getDuration() != e.getNaturalDuration());
            updateButtons();
        }
        
    }
    
    /**
     * Always resets the button label and clears playingEntry. On the event thread the stop is
     * queued as a Job, so the entry is captured first because the field is nulled straight after.
     * Off the event thread it stops directly.
     */
    public void stopPlaying() {
        panel.playButton.setText(Strings.getDefaultStrings().get("AUDIO_PLAY"));
        if (panel.playingEntry != null) {
            if (SwingUtilities.isEventDispatchThread()) {
                final AudioEntry pe2 = panel.playingEntry;
                Job t = new Job() {
                    
                    public int getPriority() {
                        return 50;
                    }
                    
                    public void run() {
                        AudioUtilities.stop(pe2);
                    }
                    
                };
                audioController.addJob(t);
            } else {
                AudioUtilities.stop(panel.playingEntry);
            }
        }
        panel.playingEntry = null;
    }
    
    public void restore() {
        stopPlaying();
        // The buttons stay disabled from here until v2's hook runs, or until the catch block
        // re-enables them on an exception.
        DocumentEditor docEditor = frame.getDocumentEditor();
        AudioEntry e = getAudioEntry();
        try {
            panel.setButtonEnabled(false);
            ChangeFileAudioEntryAction a;
            boolean x = false;
            // The file is swapped back only if it differs by reference. The loop then polls every
            // 10 ms, blocking this thread, until the action reports STATE_FINISHED.
            if (e.getFile() != e.getOriginalFile()) {
                a = new ChangeFileAudioEntryAction(docEditor, e);
                docEditor.getActionManager().perform(a);
                x = true;
                // wait until the file change has been performed
                while (a.getState() != Action.STATE_FINISHED) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e2) {
                        Thread.yield();
                    }
                }
            }
            // The volume action is marked transparent only when a file change was performed before
            // it; otherwise only the flag is set.
            ChangeAudioEntryAction v = new ChangeAudioEntryAction(docEditor, e, e.getOriginalVolume());
            if (!x) {
                x = true;
            } else {
                v.setTransparent(true);
            }
            docEditor.getActionManager().perform(v);
            // Resets playback duration to the natural duration, keeping the current start time and
            // parent track. It is also marked transparent.
            ChangeAudioEntryAction v2 = new ChangeAudioEntryAction(docEditor, e, e.getStartTime(), e.getNaturalDuration(), (AudioTrack) e.getParent());
            v2.setTransparent(true);
            // The duration action is not performed until the volume action reports STATE_FINISHED.
            while (v.getState() != Action.STATE_FINISHED) {
                try {
                    Thread.sleep(10L);
                } catch (Exception e2) {
                    Thread.yield();
                }
            }
            // The buttons are re-enabled only through this hook once v2 is performed.
            v2.addActionHook(new Runnable() {
                
                public void run() {
                    panel.setButtonEnabled(true);
                }
                
            });
            docEditor.getActionManager().perform(v2);
        } catch (Exception e2) {
            panel.setButtonEnabled(true);
            e2.printStackTrace();
        }
    }
    
    /**
     * Field initialisers run after super(frame) returns but before frw is assigned, so the
     * SimplePanel constructor must not touch frw.
     */
    SimplePanel panel = new SimplePanel(this);
    FRWindow frw = null;
    
    public FRAudioEntryEditor(FRWindow frame) {
        super(frame);
        frw = frame;
    }
    
    /**
     * Hidden in capture mode. Otherwise it shows only when the superclass agrees and exactly one
     * audio entry is selected.
     */
    public boolean shouldShow() {
        if (frw.isCaptureMode())
            return false;
        if (super.shouldShow() && getAudioEntries().length == 1)
            return true;
        return false;
    }
    
    public JPanel getPanel() {
        return panel;
    }
    
    /**
     * Keeps the object-menu radio items and restore item in step with the side panel.
     */
    public void updatePanel() {
        panel.updatePanel();
        updateMenuItems();
    }

    /**
     * Dialog content for playback duration. load fills the fields from the editor, isDirty
     * compares them, and save writes them back.
     */
    static class MenuPanel extends SaveablePanel {
        
        FloatPanel playbackField;
        JLabel duration;
        JLabel durationLabel;
        JLabel playbackLabel;
        JLabel secondLabel1;
        JLabel secondLabel2;
        
        final FRAudioEntryEditor editor;
        
        public MenuPanel(FRAudioEntryEditor editor) {
            this.editor = editor;
            playbackField = new FloatPanel(6, 0.01f, 9999f, 5f, 0.1f);
            duration = new JLabel();
            durationLabel = new JLabel(Strings.getDefaultStrings().get("AUDIO_DURATION"));
            playbackLabel = new JLabel(Strings.getDefaultStrings().get("AUDIO_PLAYBACK"));
            secondLabel1 = new JLabel(Strings.getDefaultStrings().get("DURATION_SECONDS_LABEL"));
            secondLabel2 = new JLabel(Strings.getDefaultStrings().get("DURATION_SECONDS_LABEL"));
            
            setLayout(new GridBagLayout());
            
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0d;
            c.weighty = 0d;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(3, 3, 3, 3);

            // The same constraints object lays out both inner panels and then the outer grid;
            // gridx is reset before each reuse.
            JPanel p1 = new JPanel(new GridBagLayout());
            p1.add(duration, c);
            c.gridx++;
            p1.add(secondLabel1, c);
            
            JPanel p2 = new JPanel(new GridBagLayout());
            c.gridx = 0;
            p2.add(playbackField, c);
            c.gridx++;
            p2.add(secondLabel2, c);
            
            c.gridx = 0;
            c.anchor = GridBagConstraints.WEST;
            add(durationLabel, c);
            c.gridx++;
            add(p1, c);
            c.gridx = 0;
            c.gridy++;
            add(playbackLabel, c);
            c.gridx++;
            add(p2, c);
        }
        
        protected String getRevertText() {
            return null;
        }
        
        public void load() {
            duration.setText(FRAudioEntryEditor.round(editor.getNaturalDuration(), 1));
            playbackField.setFloat(editor.getDuration());
        }
        
        /**
         * Uses exact float equality, so any change in the field marks the panel dirty.
         */
        public boolean isDirty() {
            if (playbackField.getFloat() != editor.getDuration())
                return true;
            return false;
        }
        
        /**
         * Failures from setDuration are shown later on the event thread through invokeLater. The
         * method returns true whether or not the write succeeded.
         */
        public boolean save() {
            try {
                editor.setDuration(playbackField.getFloat());
            } catch (final Exception e) {
                SwingUtilities.invokeLater(new Runnable() {
                    
                    public void run() {
                        JOptionPane.showMessageDialog((JFrame) editor.frw, e.getMessage());
                    }
                    
                });
            }
            return true;
        }
        
    }
    
    JMenuItem durationItem;
    JMenu loopingMenu;
    JMenuItem restoreItem;
    JRadioButtonMenuItem loopingItem;
    JRadioButtonMenuItem stretchItem;
    
    @SuppressWarnings("synthetic-access")
    public void updateObjectMenu(JMenu objectMenu) {
        if (objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();
        if (durationItem == null) {
            durationItem = new JMenuItem(Strings.getDefaultStrings().get("AUDIO_DURATION_MENU_ITEM"));
            loopingMenu = new JMenu(Strings.getDefaultStrings().get("AUDIO_LOOPING_MENU"));
            restoreItem = new JMenuItem(Strings.getDefaultStrings().get("AUDIO_RESTORE_MENU_ITEM"));
            loopingItem = new JRadioButtonMenuItem(Strings.getDefaultStrings().get("AUDIO_LOOPING_MENU_ITEM"));
            stretchItem = new JRadioButtonMenuItem(Strings.getDefaultStrings().get("AUDIO_STRETCH_MENU_ITEM"));
            
            loopingMenu.add(loopingItem);
            loopingMenu.add(stretchItem);
            
            durationItem.addActionListener(new ActionListener() {

                // One dialog panel is created per listener and reloaded from the editor each time
                // the item is chosen.
                MenuPanel mp = new MenuPanel(FRAudioEntryEditor.this);
                
                public void actionPerformed(ActionEvent e) {
                    mp.load();
                    mp.showDialog(frw, Strings.getDefaultStrings().get("durationDialogName"));
                }
                
            });
            stretchItem.addActionListener(new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    setLooping(false);
                }
                
            });
            loopingItem.addActionListener(new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    setLooping(true);
                }
                
            });
            restoreItem.addActionListener(new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    restore();
                }
                
            });
            
            // Registered once, together with the items, so the radio and restore items refresh
            // after every ChangeAudioEntryAction, including those from restore.
            frw.getActionManager().addActionListener(new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();
                    if (src instanceof ChangeAudioEntryAction) {
                        updateMenuItems();
                    }
                }
                
            });
        }
        updateMenuItems();
        objectMenu.add(durationItem);
        objectMenu.add(loopingMenu);
        objectMenu.add(restoreItem);
    }
    
    @SuppressWarnings("synthetic-access")
    private void updateMenuItems() {
        if (loopingItem == null)
            return;
        loopingItem.setSelected(isLooping());
        stretchItem.setSelected(!isLooping());
        AudioEntry e = getAudioEntry();
        if (e != null)
            restoreItem.setEnabled(e.getFile() != e.getOriginalFile() || e.getDuration() != e.getNaturalDuration());
    }
    
}
