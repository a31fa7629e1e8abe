package com.t4l.image.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.Localizable;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Base panel for the per-format export editors. Subclasses place the shared description area in
 * their own layout and fill its text in updateLocale.
 */
public abstract class ImageToolkitEditor extends JPanel implements Localizable {

	/**
	 * The listener list is created on the first addPropertyChangeListener call. Until then, firing
	 * an event does nothing.
	 */
	Vector listeners = null;
	JTextArea description = new JTextArea();


	public ImageToolkitEditor() {
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setOpaque(false);
		description.setEditable(false);
		// The dialog font size is rounded to the nearest whole point, so 12.6 gives 13.
		Font font = new Font(Font.DIALOG, Font.PLAIN, (int) (MiscAWT.getDialogFontSize() + 0.5));
		description.setFont(font);
		description.setBorder(new EmptyBorder(0,0,0,0));
	}

	public abstract String getFileSuffix();

	public void setDescriptionVisible(boolean b) {
		description.setVisible(b);
	}

	/**
	 * @return the String describing the current plugin in the local
	 * language.
	 */
	public abstract String getDescription();

	public abstract void saveSettings();

	public abstract void restoreSavedSettings();

	/**
	 * @return the ImageToolkit settings.
	 */
	public abstract Map getSettings();

	/**
	 * Registers a listener that is notified when changes happen.
	 * @param listener the listener to register.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		// A listener added twice is kept only once, so it gets one call per change.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}

	/**
	 * Removes a listener that had been notified when changes happened.
	 * @param listener the listener to remove.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listeners == null) {
			return;
		}
		listeners.remove(listener);
	}

	/**
	 * Alerts the listeners that something changed.
	 * @param property the name of the property that changed.
	 * @param oldV the old value.
	 * @param newV the new value.
	 */
	protected void firePropertyChangeListeners(String property, Object oldV, Object newV) {
		if (listeners == null) {
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			// If one listener throws a RuntimeException, the trace is printed and the remaining
			// listeners still get the event.
			try {
			PropertyChangeListener l = (PropertyChangeListener)listeners.get(i);
			l.propertyChange(new PropertyChangeEvent(this, property, oldV, newV));
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
