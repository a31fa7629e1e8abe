/*
 * Publishes the site on its own thread. It gets a writer from the generator and, if the writer
 * reports it is writing, shows a progress monitor sized to the page count and has the writer
 * export the pages. Only a true result from the write shows the completion dialog with the
 * writer's index URL; any exception prints a stack trace and suppresses the dialog.
 */
package com.t4l.html;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

/**
 * 
 * Thread that publishes the site.
 */
final class PublishThread extends Thread {
	final SitePublisher publisher;
	private final SitePublisher.HTMLWriterGenerator writerGenerator;
	private final HTMLExporter[] pagesToExport;

	PublishThread(SitePublisher publisher,
		SitePublisher.HTMLWriterGenerator generator,
		HTMLExporter[] exporters) {
		this.publisher = publisher;
		this.writerGenerator = generator;
		this.pagesToExport = exporters;
	}

	public void run() {
		FeedbackMonitor feedbackMonitor = null;

		// Check for standard error conditions.

		publisher.checkProjectValidity();

		// Begin publication process.
		boolean showComplete = false;
		AbstractHTMLWriter writer = null;

		try {
			// The writer is created here, on the publishing thread, rather than when publish was
			// called.
			writer = writerGenerator.getWriter();
			// If the writer is not writing, showComplete stays false and no completion dialog
			// appears.
			if (writer.isWriting()) {
				feedbackMonitor = publisher.hostFrame.showFeedbackMonitor("",
					Strings.getDefaultStrings().get(
						"publishingSiteDialogTitle"));
				feedbackMonitor.setMaximum(pagesToExport.length);

				// Write out an HTML representation of the site.

				showComplete = writer.write(pagesToExport, feedbackMonitor);
				feedbackMonitor.finish();
			}

			boolean nonFatalFailed = false;

			if (showComplete) {
				showComplete = (!nonFatalFailed);
			}
		} catch (Exception e) {
			showComplete = false;
			e.printStackTrace();
		} finally {
			// This also closes the monitor when write throws; on success finish has already been
			// called once above.
			if (feedbackMonitor != null)
				feedbackMonitor.finish();
		}

		// Tell the user where the website lives.

		if (showComplete)
			publisher.showPublishComplete(writer.getIndexURL());
	}
}
