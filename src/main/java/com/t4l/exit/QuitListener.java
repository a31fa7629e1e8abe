/*
 * Passes a macOS application quit event to an ExitHandler: handleQuit runs the handler's exit,
 * then marks the event handled only when no windows remain open.
 */
package com.t4l.exit;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.window.WindowManager;

final class QuitListener extends ApplicationAdapter {
	final Mac141QuitHandler owner;
	private final ExitHandler h;
	QuitListener (Mac141QuitHandler handler, ExitHandler handler1) {
		this.owner = handler;
		this.h = handler1; 
	}
	public void handleQuit(ApplicationEvent e) {
		h.exit();
		if (WindowManager.getOpenWindowCount() == 0)
			e.setHandled(true); 
		else
			e.setHandled(false);
	}
}
