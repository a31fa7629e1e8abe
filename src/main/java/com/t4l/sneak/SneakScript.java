package com.t4l.sneak;

import javax.swing.JPanel;

/**
 * An operation applied to a piece of text, with a panel to edit its settings.
 */
public interface SneakScript {
	/**
	 * Returns the text after the operation; the argument is left as it is.
	 */
	public String run(String s);

	/**
	 * The panel that edits this script's settings.
	 */
	public JPanel getPanel();
}
