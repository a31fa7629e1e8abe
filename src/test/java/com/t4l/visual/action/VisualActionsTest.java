/*
 * Runs each kind of visual action against a 200 by 100 canvas holding shapes a and b, with a stub
 * editor that setUp builds fresh before every test. cycle does, undoes and redoes an action,
 * running a check after each step, so every action must also redo to its first result. Some tests
 * go through the ActionManager instead and poll its counts until they settle. Two check that
 * merged or dropped actions still undo correctly once the garbage collector has run.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Mosaic;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;

import javax.swing.JPanel;

import junit.framework.TestCase;

/**
 * Each kind of visual action done, undone and redone on a small canvas.
 */
public class VisualActionsTest extends TestCase {
	/**
	 * Rebuilt by setUp before each test, so no action sees another test's changes.
	 */
	VisualCanvas canvas;
	VisualShape a, b;
	SimpleDocumentEditor editor;

	protected void setUp() {
		canvas = new VisualCanvas(Color.white, 200, 100);
		// a is a 40 by 20 rectangle at (10,10) and b a 30 by 30 ellipse at (20,15); the two
		// overlap.
		a = new VisualShape(new Rectangle2D.Float(10, 10, 40, 20));
		b = new VisualShape(new Ellipse2D.Float(20, 15, 30, 30));
		canvas.add(a);
		canvas.add(b);
		editor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
	}

	/**
	 * Runs do, undo, do in that order. The second doAction shows the action can be redone after an
	 * undo, not only run once.
	 */
	static void cycle(Action action, Runnable checkDone, Runnable checkUndone) throws Exception {
		action.doAction();
		checkDone.run();
		action.undoAction();
		checkUndone.run();
		action.doAction();
		checkDone.run();
	}

	public void testSetValue() throws Exception {
		// The value goes onto both shapes. The done check looks at b and the undone check at a, so
		// between them both targets are covered.
		cycle(new SetValueAction(editor, new Object[] {a, b}, "cell background", Color.red, null), new Runnable() {
			public void run() {
				assertEquals(Color.red, b.getValue("cell background"));
			}
		}, new Runnable() {
			public void run() {
				assertNull(a.getValue("cell background"));
			}
		});
	}

	/**
	 * Polls every 10 ms for up to 5 seconds until the performed and undone counts match and
	 * nothing is pending. It then asserts the counts, so a timeout fails showing the counts
	 * actually reached.
	 */
	static void waitFor(ActionManager am, int done, int undone) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while ((am.getPerformedActionCount() != done || am.getUndoneActionCount() != undone || am.getPendingActionCount() > 0)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(done, am.getPerformedActionCount());
		assertEquals(undone, am.getUndoneActionCount());
	}

	/**
	 * Saved, the last step undone and a different one done in its place: the history is as long
	 * as the saved one, yet the document has changed.
	 */
	public void testDirtyAfterUndoAndADifferentAction() throws Exception {
		ActionManager am = editor.getActionManager();
		// History counts run 1 after red and the save, 0 after undo, and 1 again after blue.
		// isDirty must be true although the count equals the saved one.
		am.perform(new SetValueAction(editor, new Object[] {a}, "cell background", Color.red, null));
		waitFor(am, 1, 0);
		am.savePerformed();
		assertFalse(am.isDirty());
		am.undo();
		waitFor(am, 0, 1);
		am.perform(new SetValueAction(editor, new Object[] {a}, "cell background", Color.blue, null));
		waitFor(am, 1, 0);
		assertEquals(Color.blue, a.getValue("cell background"));
		assertTrue(am.isDirty());
	}

	public void testTranslateMergesAndUndoesTheSum() throws Exception {
		final Rectangle2D r = a.getBounds();
		// Both translations share the key string, and second absorbs first through concatenate.
		// second's doAction adds only its own (0,7) on top of first's (5,0), for a total of (5,7).
		// Undoing second alone then removes both moves.
		TranslateAction first = new TranslateAction(editor, new DocumentNode[] {a}, 5, 0, "key");
		first.doAction();
		TranslateAction second = new TranslateAction(editor, new DocumentNode[] {a}, 0, 7, "key");
		assertTrue(second.concatenate(first));
		second.doAction();
		assertEquals(r.getX() + 5, a.getBounds().getX(), 0.001);
		assertEquals(r.getY() + 7, a.getBounds().getY(), 0.001);
		second.undoAction();
		assertEquals(r, a.getBounds());
	}

	public void testSetAlignment() throws Exception {
		final VisualTextBox tb = new VisualTextBox("text", false);
		canvas.add(tb);
		// Read before the action, so undo is checked against the box's own starting alignment.
		final int old = tb.getAlignment();
		cycle(new SetAlignmentAction(editor, new DocumentNode[] {tb}, 2), new Runnable() {
			public void run() {
				assertEquals(2, tb.getAlignment());
			}
		}, new Runnable() {
			public void run() {
				assertEquals(old, tb.getAlignment());
			}
		});
	}

	public void testClipToShapeAndUnclip() throws Exception {
		// Clipping a to b takes b off the canvas, leaving one child. Undo returns b at index 1
		// with its ID unchanged.
		cycle(new SetClipAction(editor, a, b), new Runnable() {
			public void run() {
				assertNotNull(a.getClipping());
				assertEquals(1, canvas.getChildCount());
			}
		}, new Runnable() {
			public void run() {
				assertNull(a.getClipping());
				assertEquals(2, canvas.getChildCount());
				assertEquals(b.getID(), canvas.getChildAt(1).getID());
			}
		});
		// The first cycle ends redone, so a is clipped here. The node-array form with true removes
		// the clip and puts the clipping shape back, so its done and undone checks swap the
		// earlier ones.
		cycle(new SetClipAction(editor, new DocumentNode[] {a}, true), new Runnable() {
			public void run() {
				assertNull(a.getClipping());
				assertEquals(2, canvas.getChildCount());
			}
		}, new Runnable() {
			public void run() {
				assertNotNull(a.getClipping());
				assertEquals(1, canvas.getChildCount());
			}
		});
	}

	public void testUngroup() throws Exception {
		// createGroup takes a and b off the canvas, so once the group is added it is the only
		// child.
		final VisualGroup g = VisualGroup.createGroup(new VisualMember[] {a, b});
		canvas.add(g);
		final long id = g.getID();
		// Undo must bring back the same group, by ID, still holding its two members.
		cycle(new UngroupAction(editor, new DocumentNode[] {g}), new Runnable() {
			public void run() {
				assertEquals(2, canvas.getChildCount());
				assertTrue(canvas.getChildAt(0) instanceof VisualShape);
			}
		}, new Runnable() {
			public void run() {
				assertEquals(1, canvas.getChildCount());
				assertEquals(id, canvas.getChildAt(0).getID());
				assertEquals(2, canvas.getChildAt(0).getChildCount());
			}
		});
	}

	public void testSetDuration() throws Exception {
		final double old = canvas.getDuration();
		cycle(new SetDurationAction(editor, new DocumentNode[] {canvas}, 2.5f), new Runnable() {
			public void run() {
				assertEquals(2.5, canvas.getDuration(), 0.01);
			}
		}, new Runnable() {
			public void run() {
				assertEquals(old, canvas.getDuration(), 0.0001);
			}
		});
	}

	public void testSetImageFilterOnMembersAndGlobally() throws Exception {
		// The array form puts the Mosaic on member a only. With the fourth argument true, the
		// single Mosaic is stored on the document under IMAGEFILTER_GLOBAL_KEY.
		cycle(new SetImageFilterAction(editor, new DocumentNode[] {a}, new ImageFilter[] {new Mosaic(4)}, null, false), new Runnable() {
			public void run() {
				assertTrue(a.getRealImageFilter()[0] instanceof Mosaic);
			}
		}, new Runnable() {
			public void run() {
				assertNull(a.getRealImageFilter());
			}
		});
		cycle(new SetImageFilterAction(editor, new DocumentNode[] {canvas}, new Mosaic(2), true, false), new Runnable() {
			public void run() {
				assertTrue(canvas.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY) instanceof Mosaic);
			}
		}, new Runnable() {
			public void run() {
				assertNull(canvas.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY));
			}
		});
	}

	public void testSetAudio() throws Exception {
		final AudioEntry entry = new AudioEntry();
		// SetAudio gets a null editor here and still runs. The entry goes onto the canvas under
		// KEY_AUDIO, and undo clears it.
		cycle(new SetAudio(null, new Object[] {canvas}, null, entry, null), new Runnable() {
			public void run() {
				assertSame(entry, canvas.getValue(AudioUtilities.KEY_AUDIO));
			}
		}, new Runnable() {
			public void run() {
				assertNull(canvas.getValue(AudioUtilities.KEY_AUDIO));
			}
		});
	}

	public void testSetNetcastChannelField() throws Exception {
		final VisualNetcastChannel channel = new VisualNetcastChannel();
		canvas.add(channel);
		// The author is set directly first, so undo has a known value, Ann, to return to.
		channel.setAuthor("Ann");
		cycle(new SetNetcastChannelAction(editor, new Object[] {channel}, SetNetcastChannelAction.TYPE_AUTHOR, "Bob", null), new Runnable() {
			public void run() {
				assertEquals("Bob", channel.getAuthor());
			}
		}, new Runnable() {
			public void run() {
				assertEquals("Ann", channel.getAuthor());
			}
		});
	}

	public void testTypingInATextBox() throws Exception {
		final VisualTextBox tb = new VisualTextBox("ab", false);
		canvas.add(tb);
		tb.setEditing(true);
		tb.setSelection(2, -1);
		// A KEY_TYPED event with no key code and the character c, typed with the caret at the end
		// of ab.
		KeyEvent typed = new KeyEvent(new JPanel(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'c');
		cycle(new VisualTextBoxKeyAction(editor, tb, typed), new Runnable() {
			public void run() {
				assertEquals("abc", tb.getText());
			}
		}, new Runnable() {
			public void run() {
				assertEquals("ab", tb.getText());
			}
		});
	}

	/**
	 * Two typed keys merge into one step; the earlier action is dropped and collected, and the
	 * merged one still undoes to the text from before the first key.
	 */
	public void testTypingUndoesAfterTheMergedKeyIsCollected() throws Exception {
		final VisualTextBox tb = new VisualTextBox("ab", false);
		canvas.add(tb);
		tb.setEditing(true);
		tb.setSelection(2, -1);
		JPanel source = new JPanel();
		// first types c and is done. second types d, absorbs first through concatenate, and is
		// then done itself.
		VisualTextBoxKeyAction first = new VisualTextBoxKeyAction(editor, tb, new KeyEvent(source, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'c'));
		first.doAction();
		VisualTextBoxKeyAction second = new VisualTextBoxKeyAction(editor, tb, new KeyEvent(source, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'd'));
		assertTrue(second.concatenate(first));
		second.doAction();
		// Only a weak reference to first is kept. The loop runs gc and finalization up to 50 times
		// until it clears, so any finalize of the dropped action has run before the text and the
		// undo are checked.
		WeakReference dropped = new WeakReference(first);
		first = null;
		for (int i = 0; i < 50 && dropped.get() != null; i++) {
			System.gc();
			System.runFinalization();
		}
		assertNull(dropped.get());
		System.runFinalization();
		assertEquals("abcd", tb.getText());
		second.undoAction();
		assertEquals("ab", tb.getText());
	}

	public void testCropCanvases() throws Exception {
		// Cropping to (10,10,50,40) makes the canvas 50 by 40. Undo restores the width of 200, and
		// both members are still there.
		cycle(new CropCanvasAction(editor, new VisualCanvas[] {canvas}, new Rectangle2D.Float(10, 10, 50, 40)), new Runnable() {
			public void run() {
				assertEquals(50, canvas.getWidth());
				assertEquals(40, canvas.getHeight());
			}
		}, new Runnable() {
			public void run() {
				assertEquals(200, canvas.getWidth());
				assertEquals(2, canvas.getChildCount());
			}
		});
	}

	/**
	 * Shapes from the canvas and from inside a group are combined into one shape on the canvas;
	 * undo brings both back where they were.
	 */
	public void testCombineShapesFromDifferentParents() throws Exception {
		final VisualShape c = new VisualShape(new Rectangle2D.Float(60, 10, 20, 20));
		final VisualShape d = new VisualShape(new Rectangle2D.Float(90, 10, 20, 20));
		final VisualGroup g = VisualGroup.createGroup(new VisualMember[] {c, d});
		canvas.add(g);
		// On do, a leaves the canvas and the combined shape joins it, so the canvas stays at three
		// children while g drops from two to one. Undo puts a back at index 0 and c back into g.
		cycle(new CombineShapesAction(editor, new VisualMember[] {a, c}), new Runnable() {
			public void run() {
				assertEquals(3, canvas.getChildCount());
				assertEquals(1, g.getChildCount());
			}
		}, new Runnable() {
			public void run() {
				assertEquals(3, canvas.getChildCount());
				assertEquals(a.getID(), canvas.getChildAt(0).getID());
				assertEquals(2, g.getChildCount());
			}
		});
	}

	/**
	 * An image change is undone and then dropped from the history: the image keeps the pixels
	 * the undo put back.
	 */
	public void testUndoneImageChangeKeepsTheImageWhenCollected() throws Exception {
		final com.t4l.visual.VisualImage vi = new com.t4l.visual.VisualImage(solid(Color.red));
		canvas.add(vi);
		// The action is built while the image is red; setBufferedImage then swaps in blue before
		// doAction, and undo puts red back. finalize is then called on the action directly, and
		// after cacheOriginal the image must still show red at (2,2).
		ChangeImageAction action = new ChangeImageAction(editor, vi);
		vi.setBufferedImage(solid(Color.blue));
		action.doAction();
		action.undoAction();
		action.finalize();
		vi.cacheOriginal();
		assertEquals(Color.red.getRGB(), vi.getBufferedImage().getRGB(2, 2));
	}

	/**
	 * An 8 by 8 image filled with one colour through Graphics2D; the checked pixel (2,2) lies well
	 * inside it.
	 */
	static java.awt.image.BufferedImage solid(Color color) {
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 8, 8);
		g.dispose();
		return bi;
	}
}
