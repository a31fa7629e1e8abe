/*
 * When run, shows a warning dialog over the frame with the localized "MediaServer.AccessExpired"
 * text; ExpiredNotifier passes it to StartupDialogManager once the frame is ready.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

final class ExpiredDialog implements Runnable
{
	final ExpiredNotifier notifier;
	private final ApplicationFrame frame;
	
	ExpiredDialog (ExpiredNotifier notifier, ApplicationFrame frame)
	{
		this.notifier = notifier;
		this.frame = frame;
	}

	public void run()
	{
		MessageDialog.showWarningDialog(frame,
				Strings.getDefaultStrings().get("MediaServer.AccessExpired"),
				"media.server.access.message");
	}
}
