/*
 * Drives VisualNetcastControls directly with a press given in document coordinates, to check which
 * episodes a press can select once the episode list is scrolled. setUp swaps the shared roaming
 * PreferenceManager for an empty one and tearDown puts the old one back, so the test neither reads
 * nor changes the program's preferences. The presses run on the event thread, and any failure
 * there is carried back and rethrown on the test thread.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class VisualNetcastControlsTest extends TestCase {

	PreferenceManager roaming;

	protected void setUp() {
		roaming = PreferenceManager.roaming;
		PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
	}

	protected void tearDown() {
		PreferenceManager.roaming = roaming;
	}

	/**
	 * In a scrolled netcast a press on a shown episode selects it, and a press on the title, where
	 * an episode scrolled out of the list lies hidden, selects no episode.
	 */
	public void testPressSelectsOnlyShownEpisodes() throws Throwable {
		// invokeAndWait would wrap a failure thrown in the Runnable, so the Throwable is kept here
		// and rethrown as it was.
		final Throwable[] thrown = new Throwable[1];
		// The selection model notifies the panel on the event thread, so the presses run there.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					pressScrolledNetcast();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			}
		});
		if (thrown[0] != null)
			throw thrown[0];
	}

	void pressScrolledNetcast() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300);
		VisualNetcast netcast = new VisualNetcast();
		canvas.add(netcast);
		// The temp file is deleted and made again as a directory, which gives a fresh directory
		// name.
		File dir = File.createTempFile("netcast", "");
		dir.delete();
		dir.mkdirs();
		dir.deleteOnExit();
		for (int i = 0; i < 12; i++) {
			File f = new File(dir, "e" + i + ".mp3");
			// Each episode file is created empty; the twelve files give the list rows to scroll
			// past.
			new FileOutputStream(f).close();
			f.deleteOnExit();
			netcast.add(new VisualNetcastEpisode(f));
		}
		SimpleSelectionModel selection = new SimpleSelectionModel();
		SimpleDocumentEditor docEditor = new SimpleDocumentEditor(null, selection, new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		VisualNetcastControls controls = new VisualNetcastControls(new VisualCanvasPanel(docEditor), docEditor);
		VisualScrollPane scroll = netcast.getScrollPane();
		// Scrolling down three row heights moves the earliest rows out of view; the test then
		// checks that episode 2's centre lies outside the viewport.
		VisualScrollPaneControls.scrollTo(scroll, true, 3 * netcast.getChannel().getRowHeight());
		VisualNetcastEpisode[] episodes = netcast.getChannel().getEpisodes();
		// The event's own coordinates are zero; the point to test is passed to processEvent
		// separately, in document units, with identity transforms.
		MouseEvent press = new MouseEvent(new JPanel(), MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false);
		AffineTransform identity = new AffineTransform();

		// Resetting the selection to the netcast alone before each press lets the second check see
		// that nothing was added.
		selection.setSelection(new DocumentNode[] {netcast});
		Rectangle2D shown = episodes[4].getBounds(false, false);
		assertTrue(controls.processEvent(press, netcast, new Point2D.Double(shown.getCenterX(), shown.getCenterY()), identity, identity));
		assertTrue(Arrays.asList(selection.getSelection()).contains(episodes[4]));

		selection.setSelection(new DocumentNode[] {netcast});
		Rectangle2D hidden = episodes[2].getBounds(false, false);
		Point2D title = new Point2D.Double(hidden.getCenterX(), hidden.getCenterY());
		assertFalse(scroll.getViewport().contains(title));
		// A press on the hidden row returns false and leaves the selection as exactly the netcast.
		assertFalse(controls.processEvent(press, netcast, title, identity, identity));
		assertEquals(Arrays.asList(new DocumentNode[] {netcast}), Arrays.asList(selection.getSelection()));
	}
}
