package com.t4l.exit;

import com.apple.eawt.Application;
import com.t4l.OSTricks;

/**
 * Installs an ExitHandler as the handler of the Quit item in the Mac
 * application menu, through the Apple Java extensions (Java 1.4.1 and
 * later). The constructor throws when those extensions are not available,
 * so ExitManager can fall back to another handler.
 */
public class Mac141QuitHandler {
	final ExitHandler handler;

	public Mac141QuitHandler(ExitHandler handler) {
		if (!OSTricks.usingMac)
			throw new UnsupportedOperationException("The Mac application menu is only available on a Mac.");
		this.handler = handler;
		Application.getApplication().addApplicationListener(new QuitListener(this, handler));
	}
}
