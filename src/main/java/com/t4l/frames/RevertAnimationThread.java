package com.t4l.frames;

import com.t4l.error.ErrorManager;

/**
 * Reverts the window's animation to its saved file off the event thread, after the user agrees.
 */
final class RevertAnimationThread extends Thread {
	
	final ActionHandler handler;
	
	RevertAnimationThread(ActionHandler handler, String name) {
		super(name);
		this.handler = handler;
	}
	
	public void run() {
		try {
			handler.window.docEditor.revertFile();
		} catch (java.io.IOException e) {
			ErrorManager.println(e);
		}
	}
	
}
