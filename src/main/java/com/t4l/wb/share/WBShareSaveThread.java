package com.t4l.wb.share;

import com.t4l.doc.DocumentEditor;

import java.io.File;

final class WBShareSaveThread extends Thread {
	final WBShareFrame frame;
	private final DocumentEditor editor;
	private final File file;
	private final boolean isReverting;
	
	/**
	 * Saves the editor, then always loads the file. A failed save is only printed and does not
	 * stop the load.
	 */
	WBShareSaveThread(WBShareFrame frame, DocumentEditor editor, File file, boolean isReverting) {
		this.frame = frame;
		this.editor = editor;
		this.file = file;
		this.isReverting = isReverting;
	}
	
	public void run() {
		try {
			this.editor.save();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.frame._load(this.file, this.isReverting);
	}
}
