package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;

import java.io.File;

/**
 * Save As off the event thread. The saved file is cleared so the save asks for a new one,
 * starting from the old file; if no new file is chosen, the old one is put back.
 */
final class SaveAnimationAsThread extends Thread {
	
	final ActionHandler handler;
	
	SaveAnimationAsThread(ActionHandler handler) {
		super("save as");
		this.handler = handler;
	}
	
	public void run() {
		FRWindow.FRDocumentEditor docEditor = handler.window.docEditor;
		File prevSavedFile = docEditor.getSavedFile();
		if (prevSavedFile != null) {
			docEditor.setLastSavedFile(prevSavedFile);
		}
		docEditor.setSavedFile(null);
		try {
			docEditor.save();
		} catch (UserCancelledException e) {
		} catch (Exception e) {
			ErrorManager.println(e);
		} finally {
			if (docEditor.getSavedFile() == null) {
				docEditor.setSavedFile(prevSavedFile);
			}
		}
	}
	
}
