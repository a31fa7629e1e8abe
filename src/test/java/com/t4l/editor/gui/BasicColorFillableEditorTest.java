/*
 * Opens a WebBlender frame with its canvas selected and clicks Choose File on the simple panel of
 * the canvas fill editor. The click opens a file chooser, so a daemon thread searches the open
 * windows for it, picks a photo and approves it. The test then expects the canvas fill to be a
 * TexturePaint.
 */
package com.t4l.editor.gui;

import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.editor.WBCanvasFillableEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.TexturePaint;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class BasicColorFillableEditorTest extends TestCase {

	/**
	 * Choose File on the page's fill panel, a photo picked in the dialog: the page is filled with
	 * the photo.
	 */
	public void testChooseFileFillsPage() throws Exception {
		Class.forName(WebBlender.class.getName());
		// One-element arrays let the anonymous Runnables hand back objects built on the event
		// dispatch thread.
		final WebBlenderFrame[] f = new WebBlenderFrame[1];
		final WBCanvasFillableEditor[] e = new WBCanvasFillableEditor[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0] = new WebBlenderFrame(null);
				e[0] = new WBCanvasFillableEditor(f[0]);
				f[0].getSelectionModel().setSingleSelection(f[0].getCanvas());
			}
		});
		final File photo = new File("media/Photos/Landscape.jpg").getAbsoluteFile();
		Thread picker = new Thread() {
			public void run() {
				// Polls every 100 milliseconds for up to 20 seconds, and an interrupt ends the
				// search early.
				long end = System.currentTimeMillis() + 20000;
				while (System.currentTimeMillis() < end) {
					Window[] w = Window.getWindows();
					for (int i = 0; i < w.length; i++) {
						final JFileChooser c = w[i].isShowing() ? findChooser(w[i]) : null;
						if (c != null) {
							// The chooser is changed on the event dispatch thread, posted there
							// with invokeLater rather than touched from this polling thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									c.setSelectedFile(photo);
									c.approveSelection();
								}
							});
							return;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		};
		// As a daemon, a picker that never finds a chooser does not keep the JVM running.
		picker.setDaemon(true);
		picker.start();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((BasicColorFillableEditor) e[0]).simplePanel.chooseFile1.doClick();
			}
		});
		picker.interrupt();
		assertTrue(String.valueOf(f[0].getCanvas().getFill()), f[0].getCanvas().getFill() instanceof TexturePaint);
	}

	/**
	 * Searches the component tree depth first and returns the first JFileChooser found, or null.
	 */
	static JFileChooser findChooser(Component c) {
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		if (c instanceof Container) {
			Component[] k = ((Container) c).getComponents();
			for (int i = 0; i < k.length; i++) {
				JFileChooser found = findChooser(k[i]);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
