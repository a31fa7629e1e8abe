package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;

import java.awt.Insets;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel that edits the parameters of one ImageFilter. Every edit is written into the filter
 * and then reported to the change listeners, which redraw whatever the filter is applied to.
 */
public abstract class ImageFilterEditor {

	public static final Insets normalInsets = new Insets(3, 3, 3, 3);

	/**
	 * The filter being edited. May be null (MultiFilterEditor starts without one).
	 */
	protected ImageFilter filter;

	Vector changeListeners = new Vector();

	public ImageFilterEditor(ImageFilter filter) {
		this.filter = filter;
	}

	public abstract JPanel getPanel();

	/**
	 * Copies the filter's parameters into the controls.
	 */
	public abstract void updatePanel();

	/**
	 * Points this editor at another filter of its kind.
	 */
	public abstract void setImageFilter(ImageFilter f);

	public ImageFilter getImageFilter() {
		return filter;
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void fireChangeListener(ChangeEvent e) {
		for (int i = 0; i < changeListeners.size(); i++) {
			((ChangeListener) changeListeners.get(i)).stateChanged(e);
		}
	}

	/**
	 * Called by the panels after a control changed: reports the change with the control as its
	 * source.
	 */
	public void handleEvent(EventObject e) {
		fireChangeListener(new ChangeEvent(e.getSource()));
	}

	/**
	 * Reports that the filter's parameters were changed, so the filter is applied again.
	 */
	public void applyFilter() {
		fireChangeListener(new ChangeEvent(this));
	}
}
