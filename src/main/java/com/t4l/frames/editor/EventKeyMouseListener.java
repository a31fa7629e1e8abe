package com.t4l.frames.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Starts a new undo key for FRShadowEditor on each mouse press, so the changes of one drag are
 * undone together and the next drag is a step of its own.
 */
final class EventKeyMouseListener extends MouseAdapter {

	final FRShadowEditor editor;

	EventKeyMouseListener(FRShadowEditor editor) {
		this.editor = editor;
	}

	public void mousePressed(MouseEvent e) {
		editor.eventKey = Long.valueOf(e.getWhen());
	}
}
