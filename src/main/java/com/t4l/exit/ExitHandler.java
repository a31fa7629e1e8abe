package com.t4l.exit;

/**
 * Receives the user's request to quit the application, from the Mac
 * application menu or from the exit menu item.
 */
public interface ExitHandler {
	/**
	 * Called when the user asks to quit.
	 */
	public void exit();
}
