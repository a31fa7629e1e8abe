package com.t4l.frames;

import com.t4l.UserCancelledException;

import java.io.File;

/**
 * Adds a frame for every picture in a folder off the event thread. addFolder shows the progress;
 * cancelling it adds nothing.
 */
final class AddFolderThread extends Thread {
	
	final ActionHandler handler;
	
	private final File folder;
	
	AddFolderThread(ActionHandler handler, File folder) {
		super("add folder");
		this.handler = handler;
		this.folder = folder;
	}
	
	public void run() {
		try {
			handler.window.addFolder(folder);
		} catch (UserCancelledException e) {
		}
	}
	
}
