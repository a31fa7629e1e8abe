/*
 * Captures live video through a QuickTime sequence grabber into an offscreen graphics world and
 * hands each new frame to change listeners as a BufferedImage. getSetupError builds the graphics
 * world, image wrapper, grabber and its video and sound channels, and starts preview. It then
 * switches to mode 1, which starts a background thread that idles the grabber, copies the frame
 * into bi, notifies listeners and sleeps speed milliseconds per pass. An options dialog lists the
 * video channel's devices in a shared combo box and applies the choice on OK. dispose stops that
 * thread before freeing the QuickTime objects; the grabber object itself is the lock shared by the
 * thread, setup, suspend and dispose.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.animation.AbstractVideoCapture;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

public class QTVideoCapture extends AbstractVideoCapture {
	/**
	 * Created once by _getSetupError around gworld, read by the grabber thread after each idle,
	 * and set to null by dispose.
	 */
	QTImage qtImage;
	JPanel controls = new JPanel(new GridBagLayout());
	/**
	 * Its listener stops the grabber, opens the channel settings dialog and restarts preview, but
	 * getControls never adds it to the panel.
	 */
	JButton button = new JButton(
			Strings.getDefaultStrings().get(
					"EDIT_SETUP_1"));
	JButton optionsButton=new JButton(
			Strings.getDefaultStrings().get(
					"EDIT_SETUP_2"));
	JLabel inputLabel=new JLabel(
			Strings.getDefaultStrings().get(
					"INPUT_LABEL"));
	/**
	 * Built in the constructor; every switch to mode 1 runs it on a new Thread.
	 */
	Runnable grabber;

	public JPanel getControls(){
		// The components are added only on the first call, so later calls return the same filled
		// panel.
		if (controls.getComponentCount()==0){
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.weightx=0;
			c.weighty=1;
			c.insets=new Insets(3,3,3,3);
			controls.add(inputLabel,c);
			c.gridx++;
			c.weightx=1;
			controls.add(this.optionsButton,c);
		}
		return controls;
	}
	
	/**
	 * Holds the most recently started grabber thread, which setMode(2) polls until it ends.
	 */
	private Thread grabberThread = null;

	Dimension bounds;
	QDRect qdBounds;
	SequenceGrabber mGrabber;
	SGVideoChannel mVideo;
	SGSoundChannel mSound;
	/**
	 * Raised for each _getSetupError in progress and lowered in its finally block; while it is
	 * non-zero the dialog's OK button leaves the device unchanged.
	 */
	int settingUp = 0;
	QDGraphics gworld;
	private Thread warmupThread;

	/**
	 * Stops preview or record but leaves the grabber thread and all QuickTime objects in place, so
	 * preview can be restarted; the lock keeps the stop from landing inside an idle call.
	 */
	protected void suspend() throws QTException {
		if (mGrabber != null) {
			synchronized (mGrabber) {
				if (mGrabber.isPreviewMode() || mGrabber.isRecordMode()) {
					mGrabber.stop();
				}
			}
		}
	}

	// 1 and 3 keep the grabber thread running, 2 stops it
	int mode = 2;

	/**
	 * Latest frame, written by the grabber thread after each successful idle and returned by
	 * getPlaythroughImage.
	 */
	BufferedImage bi;
	OptionsDialog optionsDialog;

	public int getMode() {
		return mode;
	}

	/**
	 * The field is set before the thread starts because the loop exits as soon as it reads a mode
	 * other than 1 or 3. Each call with 1 starts a new thread; mode 3 only stores the value.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		if (mode == 1) {
			grabberThread = new Thread(grabber);
			grabberThread.start();
		} else if (mode == 2) {
			// wait for the grabber thread to finish, unless we are that thread
			while (grabberThread != null && grabberThread.isAlive()
					&& grabberThread != Thread.currentThread()) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					Thread.yield();
				}
			}
		}
	}
	/**
	 * Modal dialog that shows the capture's own options combo box and, on OK, applies the selected
	 * name as the video channel's device.
	 */
	static class OptionsDialog extends JDialog{
		JLabel inputLabel;
		JButton cancelButton;
		JButton okButton;
		final QTVideoCapture videoCapture;
		public OptionsDialog(QTVideoCapture capture,Frame f){
			super(f,
					Strings.getDefaultStrings().get(
							"DIALOG_TITLE"), true);
			videoCapture=capture;
			inputLabel=new JLabel(
					Strings.getDefaultStrings().get(
							"INPUT_LABEL"));
			cancelButton = new JButton(
					Strings.getDefaultStrings().get(
							"CANCEL"));
			okButton = new JButton(
					Strings.getDefaultStrings().get(
							"OK"));
			JPanel controls=new JPanel(new GridBagLayout());
			JPanel buttons=new JPanel(new GridBagLayout());
			getContentPane().setLayout(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			c.weightx=0;
			c.weighty=1;
			c.insets=new Insets(3,3,3,3);
			controls.add(inputLabel,c);
			c.gridx++;
			// This is the capture's combo box, not a copy, so the items added by updateControls
			// appear here.
			controls.add(capture.options,c);
			c.gridx=0;
			c.gridy=0;
			c.weightx=1;
			c.weighty=1;
			c.fill=GridBagConstraints.NONE;
			buttons.add(cancelButton,c);
			c.gridx++;
			buttons.add(okButton,c);
			c.gridx=0;
			c.gridy=0;
			c.weightx=1;
			c.weighty=1;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.insets=new Insets(10,10,10,10);
			getContentPane().add(controls,c);
			c.gridy++;
			c.fill=GridBagConstraints.NONE;
			c.anchor=GridBagConstraints.EAST;
			getContentPane().add(buttons,c);
			this.getRootPane().setDefaultButton(okButton);
			this.setResizable(false);
			okButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					Object selected = videoCapture.options
							.getSelectedItem();
					// The device changes only when an item is selected and no setup is running;
					// either way the dialog closes.
					if (selected != null
							&& videoCapture.settingUp == 0) {
						String s = selected.toString();
						try {
							videoCapture.mVideo.setDevice(s);
						} catch (Exception e2) {
							ErrorManager.println(e2);
						}
					}
					videoCapture.optionsDialog.hide();
				}
			});
			cancelButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					videoCapture.optionsDialog.hide();
				}
			});
		}
		/**
		 * Refills the combo box from the video channel's device list 0, one item per device name.
		 * Returns false after logging on a QTException, true otherwise.
		 */
		public boolean updateControls() {
			try {
				SGDeviceList list = videoCapture.mVideo
						.getDeviceList(0);
				videoCapture.options.removeAllItems();
				for (int index = 0; index < list
						.getCount(); index++) {
					String name = list.getDeviceName(index).getName();
					videoCapture.options.addItem(name);
				}
				int selectedIndex = list.getSelectedIndex();
				// With one device no index is set, so the combo box keeps the first item it
				// selected when filled.
				if (list.getSize() > 1) {
					videoCapture.options.setSelectedIndex(selectedIndex);
				}
				return true;
			} catch (QTException e) {
				ErrorManager.println(e);
				return false;
			}
		}
	}
	/**
	 * Milliseconds the grabber thread sleeps after each pass.
	 */
	int speed = 20;

	public QTVideoCapture(ApplicationFrame frame,Dimension d) {
		this(frame,d,20);
	}
	
	/**
	 * Only copies the size and wires the buttons; no QuickTime object exists until getSetupError
	 * runs.
	 */
	public QTVideoCapture(ApplicationFrame frame,Dimension d,int speed) {
		bounds=new Dimension(d.width, d.height);
		this.speed = speed;
		optionsDialog=new OptionsDialog(this,frame);
		optionsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The refresh and the modal show run on a fresh thread rather than on the event
				// thread that delivered the click.
				Thread t=new Thread(){
					public void run(){
						optionsDialog.updateControls();
						optionsDialog.pack();
						optionsDialog.setLocationRelativeTo(null);
						optionsDialog.show();
					}
				};
				t.start();
			}
		});
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					mGrabber.stop();
				} catch (QTException e2) {
					e2.printStackTrace();
				}
				changeVideoSettings();
				try {
					mGrabber.startPreview();
				} catch (QTException e2) {
					e2.printStackTrace();
				}
			}
		});
		grabber = new Runnable() {
			public void run() {
				boolean notify = false;
				while (mode == 1
						|| mode == 3) {
					notify = false;
					try {
						// When the application is quitting, the thread sets mode 2 itself; setMode
						// skips its wait because the current thread is the grabber thread.
						if (WindowManager.isTryingToQuit()) {
							setMode(2);
							return;
						}
						if (mGrabber != null) {
							synchronized (mGrabber) {
								// Mode is checked again inside the lock, so a stop requested while
								// this thread waited for the lock does not lead to one more idle.
								if (mGrabber != null
										&& (mGrabber.isPreviewMode() || mGrabber
												.isRecordMode())
										&& mGrabber.idleMore()
										&& (mode == 1 || mode == 3)) {
									mGrabber.idle();
									notify = true;
								}
							}
						}
					} catch (Throwable e) {
						boolean ignore = false;
						if (e instanceof QTException) {
							QTException e2 = (QTException) e;

							// That error code is dropped silently; every other throwable is logged
							// and the loop carries on.
							if (e2.errorCode() == -2209) {
								ignore = true;
							}
						}
						if (!ignore) {
							ErrorManager.println(e);
						}
					}
					// The frame is copied and listeners fired outside the lock, only after an idle
					// completed without throwing.
					if (notify) {
						bi = qtImage.getImage();
						fireChangeListeners();
					}

					try {
						Thread.sleep(speed);
					} catch (Exception e) {
						Thread.yield();
					}

				}
			}
		};
	}

	

	/**
	 * Shows the channel's settings dialog, then stores the chosen data source name in roaming
	 * preferences under qtvideo.videoName; failures are logged.
	 */
	protected void changeVideoSettings() {
		try {
			mVideo.settingsDialog();
			PreferenceManager.roaming.setString("qtvideo.videoName",
					mVideo.getDataSourceName().mName);
		} catch (QTException e) {
			ErrorManager.println(e);
		}
	}
	
	JComboBox options=new JComboBox();
	/**
	 * Static, so once any instance has set up successfully, later failures are returned without
	 * reopening the session.
	 */
	private static boolean QT_CAPTURE_SUCCESS=false;

	/**
	 * Returns null on success or a message. Example: first attempt fails and no setup has ever
	 * succeeded, so the session is closed, reopened and setup tried once more, and that second
	 * result is returned.
	 */
	public String getSetupError(Dimension d) {
		String test=_getSetupError(d);
		if (test==null){
			QT_CAPTURE_SUCCESS=true;
			return test;
		}else{
			if (QT_CAPTURE_SUCCESS){
				return test;
			}else{
				// Try reinitialising...
				try{
					// Closes until isInitialized reports false, then opens once.
					while(QTSession.isInitialized()){
						QTSession.close();
					}
					QTSession.open();
				}catch(Exception e){
					ErrorManager.println(e);
				}
				test=_getSetupError(d);
				if (test==null){
					QT_CAPTURE_SUCCESS=true;
				}
				return test;
			}
		}
	}
	/**
	 * Creates only the objects that are still null, so a second call reuses existing ones. Any
	 * exception disposes everything and returns a described message.
	 */
	private String _getSetupError(Dimension d) {
		settingUp++;
		try {
			bounds=new Dimension(d.width, d.height);
			qdBounds = new QDRect(bounds.width, bounds.height);
			QDRect qdRect = new QDRect(0, 0, bounds.width, bounds.height);
			if (gworld == null) {
				gworld = new QDGraphics(32,
						qdRect);
			}
			if (qtImage == null) {
				qtImage = new QTImage(bounds,gworld);
			}
			boolean newlyMade=false;
			if (mGrabber == null) {
				mGrabber = new SequenceGrabber();
				mGrabber.setGWorld(gworld, null);
				newlyMade=true;
			}
			
			synchronized(mGrabber){
				if (mVideo == null) {
					mVideo = new SGVideoChannel(mGrabber);
					mVideo.setBounds(qdBounds);
					mVideo.setUsage(7);
				}
				if (mSound == null) {
					mSound = new SGSoundChannel(mGrabber);
					SGDeviceList dl = mSound.getDeviceList(0);
					mSound.setVolume(1.0f);
					dl.getDeviceName(0);
					mSound.setUsage(1);
				}
				// Only a grabber made in this call is prepared and put through a record start and
				// stop; a QTException from that pair is ignored.
				if (newlyMade){
					mGrabber.prepare(true, true);
					try{
						synchronized(mGrabber){
							mGrabber.startRecord();
							mGrabber.stop();
						}
					}catch (QTException e) {
					}
				}
				// Preview starts only if it is not already running, and the graphics world is set
				// on the grabber again afterwards.
				if (! mGrabber.isPreviewMode()){
					mGrabber.startPreview();
					mGrabber.setGWorld(gworld, null);
				}
			}
			
			// The grabber thread starts before the first frame is read into bi.
			setMode(1);
			// Grab a first frame
			getPlaythroughImage();
		} catch (Exception e) {
			dispose();
			return describeError(e);
		}finally{
			settingUp--;
		}
		return null;
	}
	/**
	 * Turns the error codes it knows into readable messages. -9405 picks a no-camera message that
	 * depends on whether Windows is in use, and -230 gives another; other errors are logged and
	 * return their toString text.
	 */
	private String describeError(Exception e) {
		ErrorManager.getStackTrace(e);
		String msg=e.toString();
		if (e instanceof QTException) {
			QTException e2 = (QTException) e;
			if (e2.errorCode() == -9405) {
				if (OSTricks.usingWindows){
					msg=Strings.getDefaultStrings().get(
					"NO_CAMERA_MESSAGE_1");
				}else{
					msg=Strings.getDefaultStrings().get(
							"NO_CAMERA_MESSAGE_2");
				}
			} else if (e2.errorCode() == -9402) {
				msg = "Attempt to switch to an illegal mode.";
			} else if (e2.errorCode() == -230) {
				msg = Strings.getDefaultStrings().get(
						"NO_CAMERA_MESSAGE_3");
			} else {
				ErrorManager.println(e);
			}
		} else {
			ErrorManager.println(e);
		}
		return msg;
	}
	/**
	 * Makes one pass, stopping the grabber thread before and after it. If any step throws, the
	 * error is logged and the remaining objects are dropped. Channels are removed from the grabber
	 * before it is released, then disposed themselves.
	 */
	public void dispose() {
		// Waiting for the grabber thread first keeps it from idling a grabber that is being torn
		// down.
		setMode(2);
		try {
			if (mGrabber != null) {
				synchronized(mGrabber){
					if (mGrabber.isRecordMode() || mGrabber.isPreviewMode()) {
						mGrabber.stop();
					}
					if (mSound != null) {
						mGrabber.disposeChannel(mSound);
					}
					
					if (mVideo != null) {
						mGrabber.disposeChannel(mVideo);
					}
					
					mGrabber.release();
					mGrabber.disposeQTObject();
					mGrabber = null;
				}
			}
			if (mVideo != null) {
				mVideo.disposeQTObject();
				mVideo = null;
			}
			if (mSound != null) {
				mSound.disposeQTObject();
				mSound = null;
			}
			if (gworld != null) {
				gworld.disposeQTObject();
				gworld = null;
			}
			qtImage = null;
			mGrabber = null;
		} catch (Throwable e) {
			ErrorManager.println(e);
			mGrabber = null;
			mVideo = null;
			mSound = null;
			gworld = null;
			qtImage = null;
		}
		setMode(2);

	}

	/**
	 * Reads from qtImage only while bi is still null, otherwise returns the cached frame; any
	 * throwable, such as qtImage being null, is swallowed and bi returned unchanged.
	 */
	public BufferedImage getPlaythroughImage() {
		try {
			if (bi == null) {
				bi = qtImage.getImage();
			}
		} catch (Throwable e) {
		}
		return bi;
	}

	public BufferedImage getSnapshotImage() {
		return super.getSnapshotImage();
	}

	/**
	 * Starts a new grabber thread on the existing grabber; setup must have run first.
	 */
	public void startPreviewing() throws Exception {
		setMode(1);
	}

	public void stopPreviewing() throws Exception {
		setMode(2);
	}
}
