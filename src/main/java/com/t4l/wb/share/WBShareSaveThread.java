package com.t4l.wb.share;

import com.t4l.doc.DocumentEditor;

import java.io.File;

final class WBShareSaveThread extends Thread {
	final WBShareFrame frame;
	private final DocumentEditor editor;
	private final File file;
	private final boolean isReverting;
	
	/**
	 * Saves the editor, then loads the file. A failed or cancelled save, unless reverting, stops
	 * the load so the unsaved edits are kept.
	 */
	WBShareSaveThread(WBShareFrame frame, DocumentEditor editor, File file, boolean isReverting) {
		this.frame = frame;
		this.editor = editor;
		this.file = file;
		this.isReverting = isReverting;
	}
	
	public void run() {
		try {
			if (!this.editor.save() && !this.isReverting)
				return;
		} catch (Exception e) {
			e.printStackTrace();
			if (!this.isReverting)
				return;
		}

		this.frame._load(this.file, this.isReverting);
	}
}
