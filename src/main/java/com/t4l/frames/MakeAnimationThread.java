package com.t4l.frames;

import com.t4l.UserCancelledException;

/**
 * Exports the animation off the event thread: exportAnimation waits for the background jobs,
 * offers to save unsaved windows and then shows the export dialog. The make button, disabled
 * when the command arrived, is enabled again if the wait is cancelled.
 */
final class MakeAnimationThread extends Thread {
	
	final ActionHandler handler;
	
	MakeAnimationThread(ActionHandler handler) {
		super("make animation");
		this.handler = handler;
	}
	
	public void run() {
		try {
			handler.window.exportAnimation();
		} catch (UserCancelledException e) {
			handler.window.toolbar.setEnabled(handler.window.actions.makeAnimation, true);
		}
	}
	
}
