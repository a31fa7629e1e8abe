package com.t4l.animation;

import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A live picture from a camera. Listeners are told each time a new picture arrives.
 */
public abstract class AbstractVideoCapture {
	Vector changeListeners = new Vector();

	/**
	 * Prepares the device at the given size. Returns null when it works, or a message telling why
	 * it does not.
	 */
	public abstract String getSetupError(Dimension size);

	public abstract void startPreviewing() throws Exception;

	public abstract void stopPreviewing() throws Exception;

	/**
	 * The latest picture, or null when there is none yet.
	 */
	public abstract BufferedImage getPlaythroughImage();

	/**
	 * Releases the device.
	 */
	public abstract void dispose();

	/**
	 * A copy of the latest picture, which later pictures leave unchanged. Null when there is no
	 * picture.
	 */
	public BufferedImage getSnapshotImage() {
		BufferedImage bi = getPlaythroughImage();
		if (bi == null) {
			return null;
		}
		BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return copy;
	}

	/**
	 * The device's own settings controls, or null when it has none.
	 */
	public JPanel getControls() {
		return null;
	}

	/**
	 * Brings the controls of getControls() up to date with the device. There is nothing to update
	 * when there are no controls.
	 */
	public void updateControls() {
		JPanel controls = getControls();
		if (controls != null) {
			controls.revalidate();
			controls.repaint();
		}
	}

	/**
	 * Recording to a movie file is not offered unless a subclass offers it.
	 */
	public boolean isRecording() {
		return false;
	}

	public void startRecording() throws Exception {
		throw new UnsupportedOperationException("This video capture cannot record.");
	}

	public File stopRecording() throws Exception {
		throw new UnsupportedOperationException("This video capture cannot record.");
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) {
			changeListeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/**
	 * Tells every listener that a new picture is available. A failing listener is logged and the
	 * others are still told.
	 */
	protected void fireChangeListeners() {
		Object[] listeners = changeListeners.toArray();
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < listeners.length; i++) {
			try {
				((ChangeListener) listeners[i]).stateChanged(e);
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
	}
}
