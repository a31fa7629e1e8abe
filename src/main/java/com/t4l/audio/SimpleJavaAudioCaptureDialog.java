/*
 * Records audio into a file from a modal dialog and plays the result back. It uses a QuickTime
 * recorder when QTMiddleMan reports QuickTime working, otherwise a Java one. A single
 * ActionListener handles all three buttons by event source: Record toggles between startRecording
 * and stopRecording, Cancel stops and clears the file, and Save stops and keeps it. Closing the
 * window clicks Cancel. The shared file field is cleared on start and on cancel and is set from
 * the recorder's AudioEntry on stop, so callers read getFile after setVisible(true) returns.
 */
package com.t4l.audio;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.audio.swing.AudioController;
import com.t4l.error.ErrorManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This is a Modal Dialog used to capture audio from devices
 * on the system. To use this class, simply instantiate the class and
 * call setVisible(true). Then get the captured "File" from "getFile"
 *
 * This dialog will initially be displayed at the center of the
 * screen.
 *
 */
public class SimpleJavaAudioCaptureDialog extends JDialog {
  /**
   * Stays null if neither recorder could be built; stopRecording checks for that.
   */
  AudioRecorder recorder;
  JButton recordButton;
  JButton saveButton;
  JButton cancelButton;
  ActionListener actionListener;
  JTextArea text;
  /**
   * Decides whether the Record button starts or stops; only startRecording sets it and
   * stopRecording clears it.
   */
  boolean recordingMode = false;
  JPanel buttonPanel;
  JPanel centerPanel;
  JIdler spinner = new JIdler();
  File file;
  JLabel recordingLabel = new JLabel (Strings.getDefaultStrings().get("QTAudioToolkit.RecordingInProgressLabel"));

  GridBagConstraints saveConstraints;

  /**
   *
   * After calling the constructor, you must make this dialog
   * VISIBLE and then go to "getFile" to retrieve the captured
   * media.
   *
   * NOTE: Recording will be terminated if the window is disposed.
   * Access to the final "File" will NOT be available if the window
   * is disposed.
   *
   * @param host the owner of this dialog
   * @exception Exception if something goes wrong recording
   * @exception HeadlessException if this is run in Headless mode
   */
  public SimpleJavaAudioCaptureDialog (JFrame host)
    throws UnsupportedOperationException,
           Exception {
    // The true flag makes the dialog modal, so setVisible(true) blocks the caller until the dialog
    // is hidden.
    super(host,  Strings.getDefaultStrings().get("QTAudioToolkit.RecordDialogTitle"), true);
    this.addWindowListener (new WindowAdapter () {
        // Attempt to Stop Recording
        public void windowClosing (WindowEvent e) {
          // Both closing events act as Cancel, so closing the window stops recording and leaves
          // getFile returning null.
          cancelButton.doClick ();
        }
        public void windowClosed (WindowEvent e) {
          cancelButton.doClick ();
        }
      });

    this.setResizable(false);

    // Create a UI Component
    text = new JTextArea (3,3);
    text.setEditable (false);
    text.setOpaque (false);
    text.setLineWrap (true);
    text.setWrapStyleWord (true);
    text.setFont (new Font ("Default", Font.PLAIN, 14));
    JPanel panel = new JPanel (new GridBagLayout ());
    GridBagConstraints c = new GridBagConstraints ();
    c.gridx = 0;    c.gridy = 0;
    c.fill = c.BOTH;
    c.weightx = 1f; c.weighty = 1f;
    c.insets = new Insets (10,10,10,10);
    // One GridBagConstraints is reused with gridy stepping 0, 1, 2, stacking the message,
    // centerPanel and buttonPanel vertically.
    panel.add (text, c);
    c.gridy++;
    buttonPanel = new JPanel (new GridBagLayout ());
    centerPanel = new JPanel (new GridBagLayout ());
    panel.add (centerPanel, c);
    c.gridy++;
    panel.add (buttonPanel, c);

    // The same constraints object is reset here for the buttons' own grid, placing Record, Cancel
    // and Save in columns 0, 1 and 2.
    c.gridx = 0;
    c.gridy = 0;
    c.fill = c.NONE;
    c.insets = new Insets (2, 10, 10, 10);
    recordButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.RecordButton"));
    cancelButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.CancelButton"));
    saveButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.OKButton"));

    buttonPanel.add (recordButton, c);
    c.gridx++;
    buttonPanel.add (cancelButton, c);
    c.gridx++;
    saveConstraints = (GridBagConstraints) c.clone();
    buttonPanel.add (saveButton, saveConstraints);
    // Save stays hidden until the first stopRecording shows it.
    saveButton.setVisible (false);

    actionListener = new ActionListener () {
        public void actionPerformed(ActionEvent e) {
          try {
            // Record alternates on recordingMode; stopping also swaps the spinner for a playback
            // control.
            if (e.getSource () == recordButton) {
              if (recordingMode == false ) {
                startRecording();
              }
              else {
                stopRecording();
                showMovie();
              }
            }
            else if (e.getSource () == cancelButton) {
              stopRecording ();
              file = null;
              setVisible (false);
            }
            else if (e.getSource () == saveButton) {
              stopRecording ();
              setVisible (false);
            }
          }
          catch  (Exception ex) {
            // The action command defaults to the button label, so a failing Stop click reports
            // "stop".
            System.err.println ("The following error occurred while trying to "
                                + e.getActionCommand().toLowerCase() + ".");
            ErrorManager.println (ex);
            text.setText (Strings.getDefaultStrings().get("QTAudioToolkit.ActionError") + " " + e.getActionCommand().toLowerCase() + ".");
          }
        }
      };
    recordButton.addActionListener (actionListener);
    cancelButton.addActionListener (actionListener);
    saveButton.addActionListener (actionListener);

    this.setContentPane (panel);
    text.setText (Strings.getDefaultStrings().get("QTAudioToolkit.InstructionalMessage"));
    this.pack ();
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize ();
    // Centers the dialog; e.g. a 1920-wide screen and a 400-wide dialog give x = 960 - 200 = 760.
    this.setLocation ((d.width / 2) - (this.getWidth ()  / 2),
                      (d.height / 2) - (this.getHeight () / 2));
    if (SystemConfiguration.getJavaVersion() > 1.4) {
      Dimension d1 = new Dimension(this.getPreferredSize());
      this.setMaximumSize (d1);
    }


			try {
        // If building a recorder throws, Record and Save are disabled and the instructions are
        // replaced, but Cancel still works.
        if (QTMiddleMan.isQTJavaWorking()) {
          recorder = new QTAudioRecorder ();
        }
        else {
          recorder = new JavaAudioRecorder ();
        }
			}
			catch (Exception e) {
				ErrorManager.println (e);
        text.setText (Strings.getDefaultStrings().get("QTAudioToolkit.NoInputMessage"));
        saveButton.setEnabled (false);
        recordButton.setEnabled (false);
			}


  }

  /**
   * This method is valid as soon as this Dialog
   * disappears.
   */
  public File getFile () {
    // Null after a cancel, after closing the window, or if the recorder produced no AudioEntry.
    return file;
  }


  protected  void stopRecording ()
    throws Exception {
    // The interface is reset to its idle state before the recorder is stopped, so the buttons
    // recover even if recorder.stopRecording throws.
    recordButton.setText (Strings.getDefaultStrings().get("QTAudioToolkit.RecordButton"));
    recordingMode = false;
    saveButton.setEnabled (true);
    centerPanel.removeAll ();
    spinner.stop();
    saveButton.setVisible (true);
    this.pack();

    if (recorder != null) {
      recorder.stopRecording();
      // Cleared first so that a failed getAudioEntry leaves no stale file from an earlier take.
      file = null;
      AudioEntry ae = null;
      try {
        ae = recorder.getAudioEntry ();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      if (ae != null) {
        file = ae.getFile ();
      }
    }
  }

  protected void startRecording ()
    throws Exception {
    // Drops any earlier take so Save cannot return it while a new recording runs.
    file = null;
    recordingMode = true;
    recorder.startRecording();
    recordButton.setText (Strings.getDefaultStrings().get("QTAudioToolkit.StopButton"));
    saveButton.setEnabled (false);
    GridBagConstraints c = new GridBagConstraints ();
    c.gridx = 0; c.gridy = 0;
    c.weightx = 1f;
    c.weighty = 1f;
    // The spinner is anchored east in column 0 and the label west in column 1, so the two meet in
    // the middle of centerPanel.
    c.anchor = c.EAST;
    c.fill = c.NONE;
    c.insets = new Insets (4,4,4,4);
    centerPanel.removeAll ();
    spinner.start();
    centerPanel.add (spinner, c);
    // The weight of 10 against the spinner's 1 gives the label most of the spare width.
    c.weightx = 10f;
    c.fill = c.VERTICAL;
    c.gridx++;
    c.anchor = c.WEST;

    centerPanel.add (recordingLabel, c);
    text.setText (Strings.getDefaultStrings().get("QTAudioToolkit.MessageStop"));
    this.pack();
  }

  void showMovie () throws Exception {

    // Nothing changes when stopping gave no file; the emptied centerPanel stays blank.
    if (file != null) {


      AudioController ac = new AudioController(file);

      Dimension d = ac.getPreferredSize();
      // Width is fixed at 200 and height kept; e.g. a preferred 350x30 control becomes 200x30.
      Dimension d1 = new Dimension(200,d.height);

      ac.setMaximumSize(d1);
      ac.setMinimumSize(d1);
      ac.setPreferredSize(d1);
      centerPanel.removeAll();

      GridBagConstraints c = new GridBagConstraints();

      c.anchor = c.CENTER;
      c.gridx = 0;
      c.gridy = 0;
      c.fill = c.HORIZONTAL;
      c.weightx = 1f;
      c.weighty = 1f;
      c.insets = new Insets(0,12,0,12);

      centerPanel.add(ac,c);

      centerPanel.addContainerListener(new ContainerAdapter() {
          public void componentRemoved(ContainerEvent e) {
          }

        });

      text.setText (Strings.getDefaultStrings().get("QTAudioToolkit.MessagePlayback"));
      this.pack();

    }
  }



  public static void main(String[] args) {
    Application.StubApplication app = new Application.StubApplication("SimpleJavaAudioCapture");
    try {
      // Blocks here until the dialog is hidden, then prints the chosen file or null.
      SimpleJavaAudioCaptureDialog d = new SimpleJavaAudioCaptureDialog (new JFrame());
      d.setVisible (true);
      System.err.println ("Returned File: " + d.getFile ());
    }
    catch (HeadlessException e) {
      e.printStackTrace();
    }
    catch (UnsupportedOperationException e) {
      e.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Exits explicitly because the Swing event thread would otherwise keep the program running.
    System.exit(0);
  }


}
