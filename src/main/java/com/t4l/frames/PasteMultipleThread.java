package com.t4l.frames;

/**
 * Pastes the clipboard onto every selected frame off the event thread. pasteMultiple shows its
 * own progress, and its localized errors (nothing to paste, no frames selected) reach the user
 * through the error handlers.
 */
final class PasteMultipleThread extends Thread {
	
	final ActionHandler handler;
	
	PasteMultipleThread(ActionHandler handler) {
		super("paste multiple");
		this.handler = handler;
	}
	
	public void run() {
		handler.window.pasteMultiple();
	}
	
}
