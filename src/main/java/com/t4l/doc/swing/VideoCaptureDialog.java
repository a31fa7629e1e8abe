/*
 * Shows a modal dialog with a live preview from a QuickTime-based video capture. The constructor
 * throws NonReportedException when QuickTime for Java is not working or the capture reports a
 * setup error for the preferred size. Previewing starts and stops with the dialog's visibility and
 * focus, and losing focus while the dialog is hidden disposes the capture. The inner panel
 * repaints on every capture change, stretching the latest frame to fill itself.
 */
package com.t4l.doc.swing;

import com.t4l.animation.AbstractVideoCapture;
import com.t4l.error.NonReportedException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;
import com.t4l.util.Strings;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VideoCaptureDialog {

  ApplicationFrame frame;

	AbstractVideoCapture capture;
	JDialog dialog;
  
	public VideoCaptureDialog(ApplicationFrame frame) throws Exception {

    this.frame = frame;

    if (!QTMiddleMan.isQTJavaWorking()) {
      String msg = Strings.getDefaultStrings().get("VideoCaptureDialog.QuicktimeNotFound");
      throw new NonReportedException(msg);
    }

		// Creates the capture here, since the field is still null. The check at the top ensures
		// this call does not return null.
		capture = getVideoCapture();

    // first see if there was an error in setup
    String setupError = capture.getSetupError(getDefaultDimension());
    if (setupError != null)
      throw new NonReportedException(setupError);

		PlaybackPanel playbackPanel = new PlaybackPanel(this, capture);
		playbackPanel.setPreferredSize(new Dimension(320, 240));

    dialog = new JDialog(frame);
    // Errors from starting or stopping the preview are swallowed. A focus loss after the dialog is
    // hidden releases the capture.
    dialog.addFocusListener(new FocusListener() {
                              public void focusGained(FocusEvent e) {
                                try{capture.startPreviewing();}catch(Exception ex){}
                              }
                              public void focusLost(FocusEvent e) {
                                try{capture.stopPreviewing();}catch(Exception ex){}
	if (!dialog.isVisible()) {
		capture.dispose();
    }
                              }
                            });
    Container contents = dialog.getContentPane();
    contents.add(playbackPanel);
	}

	/**
	 * Sets the preview state before the dialog changes visibility. Because the dialog is made
	 * modal first, showing it blocks the caller until it is closed.
	 */
	public void setVisible(boolean b) throws Exception {

		if (b) {
					capture.startPreviewing();
				}
				else {
					capture.stopPreviewing();
				}

    dialog.pack();
    dialog.setModal(true);
    dialog.setVisible(b);
  }

	/**
	 * Returns null without QuickTime for Java. Otherwise it builds the capture once, at the
	 * preferred size, and reuses it after that.
	 */
	public AbstractVideoCapture getVideoCapture() {

    if (!QTMiddleMan.isQTJavaWorking()) {
      return null;
    }

		if (capture == null) {
      Dimension d = getDefaultDimension();
			capture = new QTVideoCapture(frame, d);
		}

		return capture;
	}

	/**
	 * Reads the capture size from the roaming preferences, defaulting to 1024 by 768. The preview
	 * panel asks for only 320 by 240 and scales the frames to fit.
	 */
	protected Dimension getDefaultDimension() {
		Dimension dimension = PreferenceManager.roaming.getDimension("video.capture.dimensions",
                                                                new Dimension(1024, 768));
		return dimension;
	}

	static class PlaybackPanel extends JPanel {

    AbstractVideoCapture capture;
    final VideoCaptureDialog owner;

		public PlaybackPanel(VideoCaptureDialog dialog,
                         AbstractVideoCapture capture) {

      owner = dialog;

			this.capture = capture;

			capture.addChangeListener(new ChangeListener() {

																  public void stateChanged(ChangeEvent e) {
																    repaint();
																  }
																});
		}



		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (capture == null) {
				return;
			}

			// Draws on a copy of the Graphics, so disposing it leaves the caller's Graphics
			// usable. The frame is stretched to the panel's current size.
			Graphics2D g2 = (Graphics2D)g.create();
			BufferedImage image = capture.getPlaythroughImage();
			g2.drawImage(image, 0, 0, getWidth(), getHeight(), null);

			g2.dispose();
		}
	}
}
