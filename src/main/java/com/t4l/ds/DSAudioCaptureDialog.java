/*
 * Runs a modal dialog that records audio from a capture device into a temporary WAV file and lets
 * the user play it back before accepting or cancelling it. The record button toggles between
 * startRecording and stopRecording, and each stop is followed by showMovie, which puts a playback
 * controller for the file into the center panel. The inner DSRecorder owns the capture device and
 * writes into the dialog's file field, which the cancel button and the window-closing handler
 * delete. Afterwards getFile returns the accepted take, or null after a cancel or close.
 */
package com.t4l.ds;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import de.rennotro.dsj.DSCapture;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.SwingMovieController;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
* This class provides a modal dialog with all the necessary logic and user
* interface elements to record audio, preview it and either accept or cancel
* the recording.
*/
class DSAudioCaptureDialog extends JDialog {
    
    /**
     * Null only when DSRecorder construction failed in the constructor; the record button is then
     * disabled, which is why startRecording can call it without a check.
     */
    DSRecorder recorder;
    DSFiltergraph dsfg;
    
    JButton recordButton, saveButton, cancelButton;
    ActionListener actionListener;
    JTextArea text;
    
    /**
     * Wraps one DSCapture device: capture is null whenever the device is closed, and opening,
     * starting, stopping and releasing all happen under lockObject so that setting up a take and
     * stopping it cannot interleave.
     */
    class DSRecorder {
        
        Object lockObject = new Object();
        
        private DSCapture capture;
        
        /**
         * Opens the device and releases it right away, so a missing input device shows up as an
         * exception at dialog creation rather than on the first record click.
         */
        public DSRecorder() throws Exception {
            createCaptureDevice();
            stopRecording();
        }
        
        private boolean tStop = false;
        
        public void startRecording() throws Exception {
            if (file != null) {
                file.delete();
            }
            // Each take gets a fresh temp file; the previous one was deleted just above, so only
            // the latest take stays on disk.
            file = FileManager.createTempFile(null, "capture", ".wav", true);
            // The last stopRecording disposed the device and nulled capture, so a second take
            // always reopens it here.
            if (capture == null) {
                createCaptureDevice();
            }
            synchronized (lockObject) {
                capture.setCaptureFile(file.getAbsolutePath(), DSFilterInfo.doNotRender(),
                    DSFilterInfo.doNotRender(), false);
                capture.record();
            }
        }
        
        public void stopRecording() throws Exception {
            tStop = true;
            if (capture != null) {
                synchronized (lockObject) {
                    // dispose runs even when the device is no longer valid, and nulling capture
                    // afterwards is what makes the next startRecording reopen it.
                    if (capture.isValid()) {
                        capture.stop();
                    }
                    capture.dispose();
                    capture = null;
                }
            }
        }
        
        void createCaptureDevice() throws Exception {
            if (capture != null) {
                return;
            }
            synchronized (lockObject) {
                // The device list is queried once and cached in DSAudioToolkit.devices, so later
                // dialogs reuse it.
                if (DSAudioToolkit.devices == null) {
                    DSAudioToolkit.devices = DSCapture.queryDevices();
                }
                capture = new DSCapture(4, DSFilterInfo.doNotRender(), false, DSAudioToolkit.devices[1][0], null);
            }
        }
        
        public void changeSettings() throws Exception {
        }
    };
    
    /**
     * True while a take is running; it decides whether the record button starts a take or stops
     * one.
     */
    boolean recordingMode = false;
    JPanel buttonPanel, centerPanel;
    JIdler spinner = new JIdler();
    /**
     * Shared with DSRecorder, which replaces it on every start; set to null when the dialog is
     * cancelled or closed.
     */
    File file;
    JLabel recordingLabel = new JLabel(Strings.getDefaultStrings().get("QTAudioToolkit.RecordingInProgressLabel"));
    GridBagConstraints saveConstraints;
    
    /**
    * Creates a DSAudioCaptureDialog
    */
    public DSAudioCaptureDialog(JFrame host) throws UnsupportedOperationException, Exception {
        super(host, Strings.getDefaultStrings().get("QTAudioToolkit.RecordDialogTitle"), true);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowActivated(WindowEvent e) {
            }
            
            // Closing the window always releases the capture device. Errors are ignored because
            // the dialog is already gone; its controls are left alone, so it stays disposed.
            public void windowClosed(WindowEvent e) {
                try {
                    if (recorder != null) recorder.stopRecording();
                } catch (Exception ex) {
                }
            }
            
            // Closing through the window frame counts as a cancel: the take is stopped and the
            // file deleted, so getFile returns null.
            public void windowClosing(WindowEvent e) {
                try {
                    stopRecording();
                } catch (Exception ex) {
                }
                if (file != null) {
                    file.delete();
                    file = null;
                }
            }
            
            public void windowDeactivated(WindowEvent e) {
            }
            
            public void windowDeiconified(WindowEvent e) {
            }
            
            public void windowIconified(WindowEvent e) {
            }
            
            public void windowOpened(WindowEvent e) {
            }
        });
        setResizable(false);
        text = new JTextArea(3, 3);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(new Font("Default", Font.PLAIN, 14));
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets(10, 10, 10, 10);
        panel.add(text, c);
        c.gridy++;
        buttonPanel = new JPanel(new GridBagLayout());
        centerPanel = new JPanel(new GridBagLayout());
        panel.add(centerPanel, c);
        c.gridy++;
        panel.add(buttonPanel, c);
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(2, 10, 10, 10);
        recordButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.RecordButton"));
        cancelButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.CancelButton"));
        saveButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.OKButton"));
        buttonPanel.add(recordButton, c);
        c.gridx++;
        buttonPanel.add(cancelButton, c);
        c.gridx++;
        // The save button takes the third column but stays hidden until the first take is stopped,
        // which also makes it visible.
        saveConstraints = (GridBagConstraints)c.clone();
        buttonPanel.add(saveButton, saveConstraints);
        saveButton.setVisible(false);
        actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // In idle mode the click clears any playback and the old file and starts a
                    // take; in recording mode it stops the take and shows playback of the new
                    // file.
                    if (e.getSource() == recordButton) {
                        if (!recordingMode) {
                            centerPanel.removeAll();
                            if ((file != null) && file.exists()) {
                                file.delete();
                            }
                            startRecording();
                        } else {
                            stopRecording();
                            showMovie();
                        }
                    } else if (e.getSource() == cancelButton) {
                        // The dialog is hidden first, then the take is stopped and the file
                        // deleted, so the caller gets no recording.
                        hide();
                        stopRecording();
                        if (file != null) {
                            file.delete();
                            file = null;
                        }
                    } else if (e.getSource() == saveButton) {
                        // Save leaves file in place, so getFile returns the last take.
                        stopRecording();
                        hide();
                    }
                } catch (Exception ex) {
                    // A JButton's action command defaults to its label, so the message names the
                    // failed button's label in lower case.
                    System.err.println("The following error occurred while trying to "
                        + e.getActionCommand().toLowerCase() + ".");
                    ErrorManager.println(ex);
                    text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.ActionError") + " " +
                        e.getActionCommand().toLowerCase() + ".");
                }
            }
        };
        recordButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);
        saveButton.addActionListener(actionListener);
        setContentPane(panel);
        text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.InstructionalMessage"));
        pack();
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the dialog on the screen; for a 1920x1080 screen and a 400x300 dialog the
        // top-left corner lands at (760, 390).
        setLocation(d.width/2-getWidth()/2, d.height/2-getHeight()/2);
        // If no input device can be opened, the error message replaces the instructions and both
        // record and save are disabled, leaving only cancel.
        try {
            recorder = new DSRecorder();
        } catch (Exception e) {
            ErrorManager.println(e);
            text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.NoInputMessage"));
            saveButton.setEnabled(false);
            recordButton.setEnabled(false);
        }
    }
    
    /**
    * Returns the recorded audio file for this dialog
    */
    public File getFile() {
        return file;
    }
    
    /**
     * Returns the controls to idle and makes save visible and enabled before releasing the device;
     * clearing the center panel also disposes any playback graph through the listener added in
     * showMovie.
     */
    protected void stopRecording() throws Exception {
        recordButton.setText(Strings.getDefaultStrings().get("QTAudioToolkit.RecordButton"));
        recordingMode = false;
        saveButton.setEnabled(true);
        centerPanel.removeAll();
        spinner.stop();
        saveButton.setVisible(true);
        pack();
        if (recorder != null) {
            recorder.stopRecording();
        }
    }
    
    /**
     * The device is started before the button text, spinner and label switch to recording mode.
     */
    protected void startRecording() throws Exception {
        if (file != null) {
            file.delete();
        }
        recordingMode = true;
        recorder.startRecording();
        recordButton.setText(Strings.getDefaultStrings().get("QTAudioToolkit.StopButton"));
        saveButton.setEnabled(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(4, 4, 4, 4);
        centerPanel.removeAll();
        spinner.start();
        centerPanel.add(spinner, c);
        // With weights 1 and 10 the label's cell takes most of the spare width; the spinner is
        // anchored east and the label west, so the two sit side by side.
        c.weightx = 10;
        c.fill = GridBagConstraints.VERTICAL;
        c.gridx++;
        c.anchor = GridBagConstraints.WEST;
        centerPanel.add(recordingLabel, c);
        text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.MessageStop"));
        pack();
    }
    
    /**
     * Does nothing when there is no file; otherwise it opens the file in a new filtergraph, shows
     * it through a SwingMovieController and replaces whatever the center panel held.
     */
    void showMovie() throws Exception {
        if (file != null) {
            dsfg = DSFiltergraph.createDSFiltergraph(getFile().getAbsolutePath(),
                2, null);
            final SwingMovieController mc = new SwingMovieController();
            mc.setFiltergraph(dsfg);
            centerPanel.removeAll();
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.weighty = 1;
            c.insets = new Insets(0, 12, 0, 12);
            centerPanel.add(mc, c);
            // The playback graph is released when its controller leaves the panel.
            final DSFiltergraph graph = dsfg;
            // The listener detaches itself on its first match, so each graph is disposed once,
            // when a later start or stop clears the panel.
            centerPanel.addContainerListener(new ContainerAdapter() {
                public void componentRemoved(ContainerEvent e) {
                    if (e.getChild() == mc) {
                        graph.dispose();
                        centerPanel.removeContainerListener(this);
                    }
                }
            });
            text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.MessagePlayback"));
            pack();
        }
    }
};
