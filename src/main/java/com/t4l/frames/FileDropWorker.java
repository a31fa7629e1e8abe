/*
 * Handles a list of dropped files on a background thread, in list order, and skips hidden files.
 * Audio files go to addAudioFile. Folders go to addFolder, and any other file goes to addFrame.
 * The names of files that produced no undoable action are collected and shown together in a single
 * error dialog at the end.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.io.File;
import java.util.List;

final class FileDropWorker extends Thread {
	
	final FileDropHandler dropper;
	
	/**
	 * Its elements are cast to File one at a time.
	 */
	private final List list;
	
	FileDropWorker(FileDropHandler dropper, List list) {
		this.dropper = dropper;
		
		this.list = list;
	}
	
	public void run() {
		StringBuffer unsupportedFiles = new StringBuffer();
		
		boolean foundActionYet = false;
		
		for (int index=0; index<list.size(); index++) {
			File file = (File) list.get(index);
			if (! file.isHidden()) {
				Action action = null;
				
				if (file.isDirectory() == false && AudioUtilities.getFilenameFilter().accept(file)) {
					// Only the first audio file in a drop can pick up a stored drag name; the
					// table is cleared right away, so later ones find it empty. Audio files are
					// never listed as unsupported.
					String name = (String) VisualMember.DRAG_HASHTABLE.get("name");
					VisualMember.DRAG_HASHTABLE.clear();
					dropper.owner.window.addAudioFile(file, name);
					
				} else {
					try {
						if (file.isDirectory()) {
							action = dropper.owner.window.addFolder(file);
						} else {
							action = dropper.owner.window.addFrame(file, true);
						}
					} catch (Exception e) {
						ErrorManager.println(e);
						// A user cancel ends the whole drop at once, with no dialog for earlier
						// unsupported files. Any other exception leaves action null, so that file
						// is listed below.
						if (e instanceof UserCancelledException) {
							return;
						}
					}
					
					// only the first added action stays visible in the undo history
					if (action != null) {
						if (! foundActionYet) {
							foundActionYet = true;
						} else {
							action.setTransparent(true);
						}
					} else {
						unsupportedFiles.append(file.getName());
						unsupportedFiles.append("\n");
					}
				}
			}
		}
		
		// One dialog lists every unsupported name, one per line.
		if (unsupportedFiles.length() > 0) {
			MessageDialog.showErrorDialog(dropper.owner.window, Strings.getDefaultStrings().get("UnsupportedError1"), unsupportedFiles.toString());
		}
		
	}
	
}
