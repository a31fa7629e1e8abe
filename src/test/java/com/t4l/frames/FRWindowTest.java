/*
 * All tests share one FRWindow, built on the event dispatch thread the first time setUp runs.
 * Frames added by one test therefore remain for the next, and counts are taken relative to what
 * already exists. Commands run through menu items, handleAction or the action manager on the event
 * dispatch thread. Their results are awaited by polling a Condition with waitFor, so no test
 * relies on a change being visible as soon as the command returns.
 */
package com.t4l.frames;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.frames.editor.FRAudioEntryEditor;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.SavedSoundTest;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import junit.framework.TestCase;

/**
 * A Frames window (under Xvfb here), and commands run through it.
 */
public class FRWindowTest extends TestCase {

	/**
	 * The field is static so the window survives across test methods, and setUp builds it only
	 * while it is null.
	 */
	static FRWindow window;

	protected void setUp() throws Exception {
		if (window == null) {
			Class.forName(Frames.class.getName());
			PreferenceManager.initialize("Frames Prefs.pref", "sysclock.cfg");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					window = new FRWindow();
				}
			});
		}
	}

	interface Condition {
		boolean holds();
	}

	/**
	 * Polls every 50 ms for up to 20 seconds, then asserts the condition once more so that a
	 * timeout fails the test.
	 */
	static void waitFor(Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(c.holds());
	}

	/** Adds two blank frames and waits until the window holds at least two. */
	static void addTwoFrames() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.addFrame((VisualCanvas) null);
				window.addFrame((VisualCanvas) null);
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return window.visualRoot.getCanvasCount() >= 2;
			}
		});
	}

	/**
	 * Matches on the identity of each item's Action, skipping null entries. It returns null when
	 * no item carries the action, which click then rejects.
	 */
	static JMenuItem item(JMenu menu, Object action) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i) != null && menu.getItem(i).getAction() == action)
				return menu.getItem(i);
		}
		return null;
	}

	static void click(final JMenuItem item) throws Exception {
		assertNotNull(item);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	/**
	 * Frame > Add Blank Frame goes through the window's listener to its branch and adds a frame;
	 * Edit > Undo, which the listener hands to the ActionHandler, takes it away again.
	 */
	public void testMenuCommandsReachTheirHandlers() throws Exception {
		// The count is taken first because the shared window may already hold frames from other
		// tests.
		final int before = window.visualRoot.getCanvasCount();
		click(item(window.frameMenu, window.actions.addFrameBlank));
		waitFor(new Condition() {
			public boolean holds() {
				return window.visualRoot.getCanvasCount() == before + 1;
			}
		});
		click(item(window.editMenu, window.actions.undo));
		waitFor(new Condition() {
			public boolean holds() {
				return window.visualRoot.getCanvasCount() == before;
			}
		});
	}

	/**
	 * A new size from the Image Size dialog is given to every frame at once and undone at once.
	 */
	public void testImageSizeChangesEveryFrame() throws Exception {
		addTwoFrames();
		final VisualCanvas[] c = window.visualRoot.getCanvases();
		final int w = c[0].getWidth();
		final int h = c[0].getHeight();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// Runnable.run cannot throw a checked exception, so a failure here is wrapped
					// in a RuntimeException.
					window.getActionManager().perform(new FRCanvasDimensionEditor.ResizeCanvasesAction(
						window.getDocumentEditor(), c, 320, 200));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				for (int i = 0; i < c.length; i++) {
					if (c[i].getWidth() != 320 || c[i].getHeight() != 200)
						return false;
				}
				return true;
			}
		});
		// One undo must return every canvas to its old size, which proves the resize is a single
		// undoable step.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.getActionManager().undo();
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				for (int i = 0; i < c.length; i++) {
					if (c[i].getWidth() != w || c[i].getHeight() != h)
						return false;
				}
				return true;
			}
		});
	}

	/**
	 * A tall canvas scaled proportionally into the wider frame size fits inside the frame.
	 */
	public void testTallCanvasFitsIntoWideFrame() throws Exception {
		// A root size of zero falls back to 800 by 600.
		final int w = window.visualRoot.getWidth() > 0 ? window.visualRoot.getWidth() : 800;
		final int h = window.visualRoot.getHeight() > 0 ? window.visualRoot.getHeight() : 600;
		// The canvas is a quarter as wide as it is tall: with h = 600 it is 300 by 1200, so height
		// limits how it fits into the frame.
		final VisualCanvas vc = new VisualCanvas(Color.black, h / 2, h * 2);
		final VisualImage image = new VisualImage(new BufferedImage(h / 2, h * 2, BufferedImage.TYPE_INT_RGB));
		vc.add(image);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.resizeCanvas(vc);
			}
		});
		assertEquals(h, vc.getHeight());
		Rectangle2D r = image.getBounds();
		// The bounds may overrun the frame by up to half a pixel, to allow for rounding.
		assertTrue(r.toString(), r.getMinY() >= -0.5 && r.getMaxY() <= h + 0.5 && r.getMinX() >= -0.5 && r.getMaxX() <= w + 0.5);
	}

	/**
	 * Grouping two frames goes through the tree model of tree-view nodes; the group, and after
	 * Ungroup and Undo the same group again, holds both frames.
	 */
	public void testGroupUngroupUndo() throws Exception {
		addTwoFrames();
		final DocumentNode[] pair = new DocumentNode[] {window.visualRoot.getCanvas(0), window.visualRoot.getCanvas(1)};
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.selectionModel.setSelection(pair);
				window.frameTree.setSelectionPaths(TreePosition.getTreeNodePaths(
					new TreeNode[] {pair[0].getTreeNodeView(), pair[1].getTreeNodeView()}));
				window.handleAction(window.actions.group);
			}
		});
		// Grouped means both frames share one VisualCanvasGroup parent other than the root, and
		// that group has exactly two children.
		final Condition grouped = new Condition() {
			public boolean holds() {
				return pair[0].getParent() != window.visualRoot && pair[0].getParent() instanceof VisualCanvasGroup
					&& pair[0].getParent() == pair[1].getParent() && pair[0].getParent().getChildCount() == 2;
			}
		};
		waitFor(grouped);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.selectionModel.setSelection(new DocumentNode[] {pair[0].getParent()});
				window.handleAction(window.actions.ungroup);
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return pair[0].getParent() == window.visualRoot && pair[1].getParent() == window.visualRoot;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Undoing the ungroup must bring the grouping back, so the same condition is
				// awaited again.
				window.getActionManager().undo();
			}
		});
		waitFor(grouped);
	}

	/**
	 * A sound trimmed in the audio editor is saved in the animation: read back after the trimmed
	 * copy is gone (as after quitting), it plays the trimmed length.
	 */
	public void testTrimmedSoundReadBackFromSavedFile() throws Exception {
		// The 3 expected at the end is the 4 passed to wav, less the span from 1 to 2 given to
		// cut.
		File sound = SavedSoundTest.wav(4);
		final AudioEntry entry = new AudioEntry(sound);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.addAudioEntry(entry, null);
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return entry.getParent() instanceof AudioTrack;
			}
		});
		window.selectionModel.setSelection(new DocumentNode[] {entry});
		assertTrue(new FRAudioEntryEditor(window).cut(1, 2));
		waitFor(new Condition() {
			public boolean holds() {
				// Trimming makes the entry point to a new file, distinct from its original.
				return entry.getOriginalFile() != entry.getFile();
			}
		});
		File file = File.createTempFile("trimmed", ".fra");
		file.deleteOnExit();
		// run is called directly, so the file is fully written before the next line.
		new XMLZipWriter(file, new XMLDocumentWrapper(window.animation, file.getName(), file.getPath())).run();
		// Deleting the trimmed copy forces the read-back to use the sound stored inside the saved
		// file.
		entry.getFile().delete();

		VisualTreeAnimation read = (VisualTreeAnimation) window.parse(file, null, false);
		AudioEntry e = null;
		// Child 0 of the read animation is skipped, and the children of each later child are
		// matched by name; the last match is kept.
		for (int i = 1; i < read.getChildCount(); i++)
			for (int j = 0; j < read.getChildAt(i).getChildCount(); j++)
				if (entry.getName().equals(read.getChildAt(i).getChildAt(j).getName()))
					e = (AudioEntry) read.getChildAt(i).getChildAt(j);
		assertEquals(3, AudioUtilities.getNaturalDuration(e), 0.01);
	}
}
