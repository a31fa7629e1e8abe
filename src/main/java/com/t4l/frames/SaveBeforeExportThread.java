/*
 * Walks the visible frames and, for each application frame, looks at its first document editor. A
 * clean document is skipped. A dirty document with no saved file is saved without asking, because
 * result stays 1. A dirty document with a file gets a No/Yes question and is saved only when the
 * answer is 1. Afterwards the earlier foremost frame is brought back to the front, and the export
 * is queued on the event thread.
 */
package com.t4l.frames;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Offers to save every unsaved open document, then runs the Runnable that exports the animation.
 */
final class SaveBeforeExportThread extends Thread {
	
	final FRWindow window;
	private final Runnable exportRunnable;
	
	SaveBeforeExportThread(FRWindow window, String name, Runnable runnable) {
		super(name);
		this.window = window;
		
		exportRunnable = runnable;
	}
	
	public void run() {
		// Read before any dialog appears, so the same frame can be raised again afterwards.
		Frame front = WindowManager.getForemost();
		Frame[] frames = WindowManager.getVisibleFrames();
		
		for (int i=0; i<frames.length; i++) {
			if (frames[i] instanceof ApplicationFrame) {
				DocumentManager docManager = ((ApplicationFrame) frames[i]).getDocumentManager();
				
				// Only document editor 0 of each frame is checked, cast to FileDocumentEditor.
				FileDocumentEditor de = (FileDocumentEditor) docManager.getDocumentEditor(0);
				
				// 1 means save and -1 means skip.
				int result = 1;
				
				if (! de.isDirty()) {
					result = -1;
				} else if (de.getSavedFile() == null) {
					// it will just be saved...
				} else {
					String msg = Strings.getDefaultStrings().get("SaveBeforeExport", "\""+de.getName()+"\"");
					String title = Strings.getDefaultStrings().get("SaveBeforeExportTitle");
					result = MessageDialog.showDialog(window, title, MessageDialog.QUESTION_ICON, msg,
					null, MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS), null, null, null, true);
				}
				
				if (result == 1) {
					de.save();
				}
			}
		}
		
		// Puts back the frame that was foremost before the save questions.
		front.toFront();
		
		// The export runs later on the event dispatch thread, only after every save above has
		// returned.
		SwingUtilities.invokeLater(exportRunnable);
	}
}
