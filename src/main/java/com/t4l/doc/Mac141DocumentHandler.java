package com.t4l.doc;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.io.File;

/**
 * Passes the open-document requests of Mac OS X (Java 1.4.1 and later, through
 * com.apple.eawt) to a DocumentOpener. Constructing it fails off the Mac.
 */
public class Mac141DocumentHandler {
	/**
	 * When true, the launch of the application and requests without a file
	 * are passed on as <code>openDocument(null)</code>; otherwise they are
	 * ignored.
	 */
	public static boolean ALLOW_LAUNCH_WITH_NULL = false;

	final DocumentOpener opener;

	public Mac141DocumentHandler(DocumentOpener opener) {
		this.opener = opener;
		Application.getApplication().addApplicationListener(new ApplicationAdapter() {
			public void handleOpenApplication(ApplicationEvent e) {
				open(null);
			}

			public void handleOpenFile(ApplicationEvent e) {
				open(e.getFilename());
				e.setHandled(true);
			}
		});
	}

	void open(String fileName) {
		if (fileName == null) {
			if (ALLOW_LAUNCH_WITH_NULL) {
				opener.openDocument(null);
			}
			return;
		}
		opener.openDocument(new File(fileName));
	}
}
