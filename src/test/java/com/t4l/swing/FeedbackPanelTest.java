/*
 * Launches a monitored runnable that returns at once, then polls for up to ten seconds until the
 * progress dialog with the given title exists and is hidden. Looking up the dialog and disposing
 * of it both run on the event dispatch thread through invokeAndWait.
 */
package com.t4l.swing;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class FeedbackPanelTest extends TestCase {

	/**
	 * The progress dialog of a task that ends at once closes by itself.
	 */
	public void testDialogClosesAfterShortTask() throws Exception {
		// This title is the only way findDialog tells this dialog apart from any other open
		// window.
		final String title = "FeedbackPanelTest short task";
		FeedbackPanel.launchMonitoredRunnable(new Runnable() {
			public void run() {
			}
		}, null, title, "working", 0, false, 0, 100, false);

		JDialog dialog = null;
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			dialog = findDialog(title);
			// Polling stops only once the dialog has been found and hidden; a dialog not yet
			// created or still visible keeps the loop going until the deadline.
			if (dialog != null && !dialog.isVisible())
				break;
			Thread.sleep(50);
		}
		final JDialog shown = dialog;
		try {
			assertNotNull(shown);
			assertFalse(shown.isVisible());
		} finally {
			if (shown != null) {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						shown.dispose();
					}
				});
			}
		}
	}

	private static JDialog findDialog(final String title) throws Exception {
		final JDialog[] found = new JDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++) {
					// If several dialogs share the title, the last one in Window.getWindows order
					// is returned.
					if (windows[i] instanceof JDialog && title.equals(((JDialog) windows[i]).getTitle()))
						found[0] = (JDialog) windows[i];
				}
			}
		});
		return found[0];
	}
}
