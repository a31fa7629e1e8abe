package com.t4l.frames.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Starts a new undo key for FRShadowEditor on each key press, so the changes of one key hold are
 * undone together.
 */
final class EventKeyKeyListener extends KeyAdapter {

	final FRShadowEditor editor;

	EventKeyKeyListener(FRShadowEditor editor) {
		this.editor = editor;
	}

	public void keyPressed(KeyEvent e) {
		editor.eventKey = Long.valueOf(e.getWhen());
	}
}
