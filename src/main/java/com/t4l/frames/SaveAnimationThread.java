package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;

/**
 * Saves the window's animation off the event thread. A file that was never saved gets a save
 * dialog; cancelling it, or the wait for background jobs, saves nothing.
 */
final class SaveAnimationThread extends Thread {
	
	final ActionHandler handler;
	
	SaveAnimationThread(ActionHandler handler, String name) {
		super(name);
		this.handler = handler;
	}
	
	public void run() {
		try {
			handler.window.docEditor.save();
		} catch (UserCancelledException e) {
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
	
}
