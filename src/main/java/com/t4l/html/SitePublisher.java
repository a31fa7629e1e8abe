package com.t4l.html;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.net.URL;

/**
 * Provides a simple and consistent way to publish a web site (in HTML format).
 */
public class SitePublisher {
	/**
	 * The frame used to host any dialogs created by this class.
	 */
	ApplicationFrame hostFrame = null;

	/**
	 * Constructor. Exists to provide a reference to the application frame for
	 * dialog hosting.
	 */
	public SitePublisher(ApplicationFrame frame) {
		hostFrame = frame;
	}

	// Currently performs no checks.
	public void checkProjectValidity() {
	}

	// Handles where multiple writers would be generated (using the subclassable
	// interface below).
	public void publish(HTMLWriterGenerator writerGenerator,
		HTMLExporter[] pagesToExport) {

		// Publishing runs on its own thread, so this returns at once.
		Thread t = new PublishThread(this, writerGenerator, pagesToExport);
		t.start();
	}

	public void publishFile(HTMLExporter[] pagesToExport) {
		publish(new HTMLWriterGenerator() {
			// The writer is created on the publish thread when it is needed, not when publish is
			// called.
			public AbstractHTMLWriter getWriter() {
				return new FileHTMLWriter(hostFrame);
			}
		}, pagesToExport);
	}

	public void publishFTP(HTMLExporter[] pagesToExport) {
		publish(new HTMLWriterGenerator() {
			public AbstractHTMLWriter getWriter() {
				return new FTPHTMLWriter(hostFrame);
			}
		}, pagesToExport);
	}

	public void publishWebDav(HTMLExporter[] pagesToExport) {
		publish(new HTMLWriterGenerator() {
			public AbstractHTMLWriter getWriter() {
				return new WebDavHTMLWriter(hostFrame);
			}
		}, pagesToExport);
	}

	public void publishZIP(HTMLExporter[] pagesToExport) {
		publish(new HTMLWriterGenerator() {
			public AbstractHTMLWriter getWriter() {
				return new ZIPHTMLWriter(hostFrame);
			}
		}, pagesToExport);
	}

	final void showPublishComplete(URL url) {
		// On this platform branch the dialog is delayed by 250 ms.
		if (OSTricks.usingMac && (OSTricks.getOS() == 3)) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {
			}
		}

		// Without a URL the dialog offers only OK and uses the no-view message.
		boolean launch = (url != null);
		String[] options;
		String text;

		if (launch) {
			options = new String[] {
				Strings.getDefaultStrings().get("publishedFinishedView"),
				Strings.getDefaultStrings().get("publishedFinishedOK")
			};

			text = Strings.getDefaultStrings().get("publishedFinishedMessage");
		} else {
			options = new String[] {
				Strings.getDefaultStrings().get("publishedFinishedOK")
			};

			text = Strings.getDefaultStrings().get(
				"publishedFinishedMessageNoView");
		}

		int choice = MessageDialog.showDialog(hostFrame,
			Strings.getDefaultStrings().get("publishedFinishedDialogTitle"),
			MessageDialog.INFORMATION_ICON, text, null, options, null, null,
			null, true);

		// Launch the external web browser.
		if ((choice == 0) && launch) {
			// Choice 0 is the view button only when launch is true. A failed launch is just
			// logged.
			if (!OSTricks.openURL(url)) {
				System.err.println("Couldn't open URL: " + url);
			}
		}
	}

	/**
	 * A simple interface to allow a class to create AbstractHTMLWriter objects
	 * so that they are created when they are needed rather than during
	 * initializatin.
	 */
	protected interface HTMLWriterGenerator {
		/**
		 * Called once per publish, on the publishing thread.
		 */
		public AbstractHTMLWriter getWriter();
	}
}
