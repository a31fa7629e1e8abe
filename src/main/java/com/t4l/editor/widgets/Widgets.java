package com.t4l.editor.widgets;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

/**
 * A labelled editor control that can place itself in a GridBagLayout
 * panel and tells its listeners about changes.
 */
public interface Widgets {

	/**
	 * Adds the widget at the next cell of c, moving along BoxLayout.X_AXIS or down a row
	 * otherwise.
	 */
	public void addToPanel(JPanel panel, GridBagConstraints c, int orientation);

	/** A panel holding only this widget. */
	public JPanel getPanel();

	public void addListener(Object l);

	public void removeListener(Object l);

	/** Passes the event on to every listener. */
	public void fireListener(Object event);

	public void setVisible(boolean b);
}
