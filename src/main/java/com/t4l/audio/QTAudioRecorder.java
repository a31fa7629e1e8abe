package com.t4l.audio;

import com.t4l.UserFriendlyException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**
 * Basically, the class that carries out the execution of all of the 
 * QuickTime functionality surrounding audio recording.
 */
public class QTAudioRecorder implements AudioRecorder{

  /**
   * Temp movie file of the last capture. startRecording deletes it, and getQTFile creates a new
   * one on first use.
   */
  File file;
  QTRecorder recorder;  

	/**
	 * Records audio through a QuickTime SequenceGrabber.
	 */
	class QTRecorder {
		private SGSoundChannel mAudio; // Use as necessary to create a SoundChannel object.
		SequenceGrabber mGrabber;
		private Thread t;

    /** 
     * The recorder.
     */
		public QTRecorder() throws QTException{
			createSGObject();
		}
		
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
		  if (QTAudioRecorder.this.file!=null) QTAudioRecorder.this.file.delete();
		  QTAudioRecorder.this.file=null;
			QTFile f = getQTFile();		
			// Rebuilds the grabber and channel, plus a new idle thread, when the channel has been
			// disposed.
			if (mAudio == null) createSGObject();

			System.out.println(mAudio.getUsage() + "--" +  mAudio.getRecordChunkSize());
			mGrabber.setDataOutput(f, 521);		
			mGrabber.prepare(false, true);
			mGrabber.startRecord();
			// The grabber is driven by repeated idle() calls, which this thread makes every 20 ms
			// until tStop is set.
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
			tStop = true;
			try {
				if (t != null && t != Thread.currentThread()) t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (mGrabber != null){			
				if (mGrabber.isRecordMode())	mGrabber.stop();
        // The grabber is released only when a channel was still attached; mGrabber is cleared
        // either way.
        if (mAudio != null) {
				  mGrabber.disposeChannel(mAudio);
          mAudio = null;
				  mGrabber.release();
        }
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
					catch (Exception e){ErrorManager.printOnce(e);}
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
			if ( ! recordingMode )
			  mAudio.settingsDialog();
		}
	}
  boolean recordingMode = false;

  /**<!
   * Accessor which gets the <CODE>QTFile</CODE> object
   * which points to the temporary file that will hold the captured data.
   * <P><!/>
   * @return A <CODE>QTFile</CODE> objectthat holds the data.
   */
	protected QTFile getQTFile() throws QTException, IOException {
	  if (file == null) file = FileManager.createTempFile(null, "capture", ".mov", true);
		return MiscQT.getQTFile(file,true);
	}
	
  /**
   * Reports the flag set by start and stop, not the grabber's own state.
   */
  public boolean isRecording() {
    return recordingMode;
  }

  /**<!
   * Tells the active recorder object to stop recording
   * and releases it.
   * <P>
   * This exception is thrown when QuickTime is not
   * initialized.
   * @throws QTException The exception, if QuickTime errors out.
   * @throws IOException The exception, if File I/O errors out.
   * <P><!/>
   */
  public void stopRecording() throws QTException, IOException {
    recordingMode=false;
    // Errors from the recorder are printed, not thrown, so reclaimMemory always runs. recorder
    // stays set if its stop fails.
    try {
    	if (recorder != null) {
			  recorder.stopRecording();
			  recorder = null;
    	}
    }catch (Exception e) {
      System.err.println("QTAudioRecorder.stopRecording: " + e);

    }
    QTUtils.reclaimMemory();	
  }

  public void initRecorder() throws QTException {
    try {
      recorder = new QTRecorder();
    } catch (QTException e) {
      // Only error code -9405 becomes a UserFriendlyException, after the original is logged. Any
      // other QTException is rethrown.
      if (e.errorCode() == -9405) {
        ErrorManager.println(e);
        throw new UserFriendlyException(Strings.getDefaultStrings().
        getString("UnableToRecord"));
      }
      else throw e;
    }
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
	public void startRecording() throws QTException, IOException {
    if (file!=null) file.delete();//delete old versions
    // The recorder is built on first use. initRecorder throws rather than leave it null.
    if (recorder == null) initRecorder();
    if (recorder != null)
		  recorder.startRecording();
		recordingMode = true;
	}

  public AudioEntry getAudioEntry() throws UnsupportedOperationException, UnsupportedEncodingException  {
    // Returns null when nothing has been recorded or the file is gone.
    if (file!=null && file.exists()) {
      AudioEntry ae=null;
      try {
        ae = new AudioEntry(0.0,file,Strings.getDefaultStrings().getString("RecordedAudio"));
      } catch (Exception e) {
        // If no entry can be built from the file, the file is deleted and null is returned.
        file.delete();
        ae = null;
      }
      return ae;
    } else
      return null;
  }
}
