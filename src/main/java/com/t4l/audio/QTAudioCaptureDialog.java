package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.swing.JIdler;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 * Basically, a dialog that carries out the execution of all of the 
 * QuickTime functionality surrounding audio recording.
 */
class QTAudioCaptureDialog extends JDialog implements StdQTConstants {

  /**
   * The dialog owns the temporary movie file held in file. Closing or cancelling deletes it. Save
   * only hides the dialog, so getFile() still returns the file after the modal show() returns.
   */
  QTRecorder recorder;
  JButton recordButton;
  JButton saveButton;
  JButton cancelButton;
  ActionListener actionListener;
  JTextArea text;

	/**
	 * Records audio through a QuickTime SequenceGrabber.
	 */
	class QTRecorder {
		/**
		 * Each QTRecorder holds one grabber, one sound channel and one idle thread. A Thread can
		 * be started only once, so the dialog replaces the recorder after every stop.
		 */
		private SGSoundChannel mAudio; // Use as necessary to create a SoundChannel object.
		SequenceGrabber mGrabber;
		private Thread t; 
    /** 
     * The recorder.
     */
		public QTRecorder() throws QTException{
			createSGObject();
		}
		
		/**
		 * Set by stopRecording. The idle loop checks it after each idle() call and 20 ms sleep, so
		 * the loop ends within about one pass.
		 */
		volatile boolean tStop = false;
    
     /**<!
     * Starts Recording from the user's microphone.
     * <P>
     * This exception is thrown when QuickTime is not 
     * initialized.
     * @throws QTException The exception, if QuickTime errors out.
     * @throws IOException The exception, if File I/O errors out.
     * <P><!/>
     */
		public void startRecording() throws QTException, IOException{
		  // Any earlier capture is deleted and the field is cleared, so getQTFile creates a fresh
		  // temp file.
		  if (QTAudioCaptureDialog.this.file!=null) QTAudioCaptureDialog.this.file.delete();
		  QTAudioCaptureDialog.this.file=null;
			QTFile f = getQTFile();
			mGrabber.setDataOutput(f, 521);		
			mGrabber.prepare(false, true);
			mGrabber.startRecord();
			// The grabber is driven by repeated idle() calls, and this thread makes them every 20
			// ms until tStop is set.
			t.start();
		}
		
     /**<!
     * Stops Recording
     * <P>
     * This exception is thrown when QuickTime is not 
     * initialized.
     * @throws QTException The exception, if QuickTime errors out.
     * <P><!/>
     */		
		public void stopRecording() throws QTException{
			// The flag is set first so the idle loop exits on its next check.
			tStop = true;
			try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
			if (mGrabber != null){
				// stop() is called only when the grabber is actually recording. The channel is
				// disposed before the grabber is released.
				if (mGrabber.isRecordMode())	mGrabber.stop();
				mGrabber.disposeChannel(mAudio);
        mAudio = null;
				mGrabber.release();
			}
			mGrabber = null;
		}
		
     /**<!
     * Creates the QuickTime recorder object.
     * <P>
     * This exception is thrown when QuickTime is not 
     * initialized.
     * @throws QTException The exception, if QuickTime errors out.
     * <P><!/>
     */		
		void createSGObject() throws QTException{
			mGrabber = new SequenceGrabber();
			mAudio = new SGSoundChannel(mGrabber);  // give the Sequence Grabber to the SGSoundChannel constructor
			// Initiate the SGChannel's audio device
			//  remember device list starts at 0
			SGDeviceList dl = mAudio.getDeviceList(0);
			// If this throws, the dialog constructor shows the no-input message and disables
			// Record and Save.
			dl.getDeviceName(0);//this could throw an exception if there is no mic
			mAudio.setUsage(1);
			
			t = new Thread() {
				public void run() {
					try {
						for (;;) { // infinite loop
							mGrabber.idle();
							Thread.currentThread().sleep(20);
							if (tStop) break;
						}	
					}
					catch (Exception e){ ErrorManager.println(e); }
				}
			};
		}
		
     /**<!
     * Method that changes the internal QuickTime recording settings.
     * <P>
     * This exception is thrown when QuickTime is not 
     * initialized.
     * @throws QTException The exception, if QuickTime errors out.
     * <P><!/>
     */				
		public void changeSettings () throws QTException{
			if (mAudio == null) createSGObject();
			// Settings cannot be changed while recording.
			if ( ! recordingMode )
			  mAudio.settingsDialog();
		}
	}
  /**
   * True between startRecording and stopRecording; the Record button toggles on it.
   */
  boolean recordingMode = false;


  JPanel buttonPanel;
  JPanel centerPanel;
  JIdler spinner = new JIdler();
  File file;
  JLabel recordingLabel = new JLabel(Strings.getDefaultStrings().get("QTAudioToolkit.RecordingInProgressLabel"));
  GridBagConstraints saveConstraints;
	public QTAudioCaptureDialog(JFrame host)
  throws UnsupportedOperationException, QTException {
    super(host,Strings.getDefaultStrings().get("QTAudioToolkit.RecordDialogTitle"),true);
    addWindowListener(new WindowListener() {
      public void 	windowActivated(WindowEvent e) {}
      // Both close events delete the temp file. hide() fires neither, which is how Save keeps the
      // file.
      public void 	windowClosed(WindowEvent e) {
        if (file!=null) file.delete();
        file = null;
      }
      public void 	windowClosing(WindowEvent e) {
        try {
          if (recordingMode) stopRecording();
          if (recorder != null) recorder.stopRecording();
        }
        catch (Exception ex) {
          ErrorManager.println(ex);
        }
        if (file!=null) file.delete();
        file = null;
      }

      public void 	windowDeactivated(WindowEvent e) {}
      public void 	windowDeiconified(WindowEvent e) {}
      public void 	windowIconified(WindowEvent e) {}
      public void 	windowOpened(WindowEvent e) {}
    });
		setResizable(false);
		
    text = new JTextArea(3,3);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
    text.setFont(new java.awt.Font("Default",java.awt.Font.PLAIN,14));

    
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(10,10,10,10);
    panel.add(text, c);
    c.gridy++;
    
    buttonPanel = new JPanel(new GridBagLayout());
    centerPanel = new JPanel(new GridBagLayout());
    panel.add(centerPanel, c);
    c.gridy++;    
    panel.add(buttonPanel, c);
 
		//create the gridBagConstraints
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2,10,10,2);
		// The cancel cell gets all the extra width and is anchored EAST, which pushes the buttons
		// to the right. weightx then drops to 0 for the other buttons.
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 1;
		c.weighty = 0;
		c.weightx = 1.0;
    
		recordButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.RecordButton"));
    cancelButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.CancelButton"));
    saveButton = new JButton(Strings.getDefaultStrings().get("QTAudioToolkit.OKButton"));

    

		buttonPanel.add(cancelButton,c);

		c.gridx++;
		c.weightx-=1.0;
		buttonPanel.add(recordButton,c);

		c.gridx++;
    saveConstraints = (GridBagConstraints) c.clone();
    buttonPanel.add(saveButton,saveConstraints);
    // Save stays hidden until a recording has been stopped.
    saveButton.setVisible(false);



		actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e){
				try {
					if (e.getSource() == recordButton) {
						if (!recordingMode){
              if (file!=null && file.exists())
                file.delete();
							startRecording();
						}
						else {
							stopRecording();	
              showMovie();
						}
					}
					else if (e.getSource() == cancelButton) {
            // Hiding first ends the modal show() before the recording is stopped and its file is
            // deleted.
            hide();
            stopRecording();
            recorder.stopRecording();
            if (file!=null) {
              file.delete();//say goodbye
              file=null;//make sure no one grabs this by accident
            }
          }
					else if (e.getSource() == saveButton) {
            // The file is kept, and the caller reads it with getFile() once the dialog hides.
            stopRecording();
            recorder.stopRecording();
            QTAudioCaptureDialog.this.hide();
          }
				}
				catch (Exception ex){
					// The action command defaults to the button label, so the message names the
					// action in the label's language.
					System.err.println("The following error occurred while trying to " + 
							e.getActionCommand().toLowerCase()+".");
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
		
		java.awt.Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog after pack(), so its size is known. A 400-pixel wide dialog on a
		// 1280-pixel screen gets x = 440.
		this.setLocation((d.width / 2) - (getWidth() / 2), (d.height / 2) - (getHeight() / 2));
		try {
			recorder = new QTRecorder();
		}
		catch (QTException e){
      text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.NoInputMessage"));
      saveButton.setEnabled(false);
      recordButton.setEnabled(false);
		}
  }

  /**<!
   * Accessor which gets the <CODE>File</CODE> object
   * which points to the temporary file that will hold the captured data.
   * <P><!/>
   * @return A <CODE>File</CODE> object that holds the data.
   */   
  public File getFile(){
	  return file;
  }

  /**<!
   * Accessor which gets the <CODE>QTFile</CODE> object
   * which points to the temporary file that will hold the captured data.
   * <P><!/>
   * @return A <CODE>QTFile</CODE> objectthat holds the data.
   */
	protected QTFile getQTFile() throws QTException, IOException {
	  // Created on first use and reused until startRecording clears file.
	  if (file == null) file = FileManager.createTempFile(null, "capture", ".mov", true);
		return MiscQT.getQTFile(file,true);
	}
	
  /**<!
   * Tells the active recorder object to stop recording 
   * and haults all display actions.  It also resets 
   * the recorder object, so that it is clean.
   * <P>
   * This exception is thrown when QuickTime is not 
   * initialized.
   * @throws QTException The exception, if QuickTime errors out.
   * @throws IOException The exception, if File I/O errors out.
   * <P><!/>
   */
	protected void stopRecording() throws QTException, IOException {
		recordButton.setText(Strings.getDefaultStrings().get("QTAudioToolkit.RecordButton"));
		recordingMode=false;
    saveButton.setEnabled(true);
    centerPanel.removeAll();
    spinner.stop();
		saveButton.setVisible(true);
    pack();
		// A stopped recorder cannot be restarted because its idle thread has already run, so a new
		// one is built right away.
		recorder.stopRecording();
		recorder = new QTRecorder();
		QTUtils.reclaimMemory();	
	}
			
  /**<!
   * Tells the active recorder object to start recording.
   * <P>
   * This exception is thrown when QuickTime is not 
   * initialized.
   * @throws QTException The exception, if QuickTime errors out.
   * @throws IOException The exception, if File I/O errors out.
   * <P><!/>
   */	
	protected void startRecording() throws QTException, IOException {
    if (file!=null) file.delete();//delete old versions
    if (recorder.mGrabber == null) recorder = new QTRecorder();
		// recordingMode is set before the recorder starts, so the next press of Record is handled
		// as a stop.
		recordingMode = true;
		recorder.startRecording();
		recordButton.setText(Strings.getDefaultStrings().get("QTAudioToolkit.StopButton"));
    saveButton.setEnabled(false);

		//put in the picture
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(4,4,4,4);
    centerPanel.removeAll();
		spinner.start();
		centerPanel.add(spinner,c);
		c.weightx = 10.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		centerPanel.add(recordingLabel,c);
    text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.MessageStop"));
		saveButton.setVisible(false);
    pack();
	}

  void showMovie() throws QTException, IOException {
    if (file!=null) {
      // The file is opened read-only, and its handle is closed once the Movie has been built from
      // it.
      OpenMovieFile movieFile = OpenMovieFile.asRead(getQTFile());
      Movie mc = Movie.fromFile (movieFile);
      movieFile.close();
      centerPanel.removeAll();
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.EAST;
      c.gridx = 0;
      c.gridy = 0;
      c.fill = GridBagConstraints.NONE;
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.insets = new Insets(0,12,0,12);
      QTControllerTimeline scrubber = new QTControllerTimeline(mc);
      centerPanel.add(scrubber,c);
      scrubber.addComponentListener(new ComponentListener() {
        public void componentResized(ComponentEvent e) {
        }
        public void componentHidden(ComponentEvent e) {

        }
        public void componentMoved(ComponentEvent e) {

        }
        public void componentShown(ComponentEvent e) {
        }
      });
      text.setText(Strings.getDefaultStrings().get("QTAudioToolkit.MessagePlayback"));
      pack();
    }
  }
}
