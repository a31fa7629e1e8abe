/*
 * Runs a file-open dialog for the program's own file type off the event thread and opens the
 * chosen file in the window, which comes either directly or from an ActionHandler.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.io.MiscFileDialog;
import com.t4l.util.Strings;

import java.io.File;

final class OpenAnimationThread extends Thread {
	
	final FRWindow window;
	
	OpenAnimationThread(FRWindow window) {
		this.window = window;
	}
	
	OpenAnimationThread(ActionHandler handler) {
		this(handler.window);
	}
	
	public void run() {
		File file = MiscFileDialog.openFileDialog(null, window, Tech4Learning.getFRVBDFileFilter(), Strings.getDefaultStrings().get("FRFiles"));
		// Cancelling the dialog ends this thread with an exception instead of opening anything.
		if (file == null) {
			throw new UserCancelledException();
		}
		
		window.open(file);
	}
	
}
