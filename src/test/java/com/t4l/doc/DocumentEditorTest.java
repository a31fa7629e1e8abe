/*
 * Drives FileDocumentEditor and SimpleDocumentManager with CounterEditor, whose document is a
 * single integer saved as text. AddAction adds and removes one from it through ActionManager's
 * perform, undo and redo, and waitFor polls the manager's counts until its work settles. The tests
 * check that the dirty flag follows the undo history and saves, and that revert reloads the file.
 * They also check that a held saved file stays locked, and how the manager tracks selection and
 * shared values.
 */
package com.t4l.doc;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.io.MiscIO;
import com.t4l.tree.DocumentNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.BufferedReader;

import junit.framework.TestCase;

public class DocumentEditorTest extends TestCase {

	/** A document holding one number; the action adds to it. */
	static class Counter {
		int value;
	}

	static class AddAction extends Action {
		final Counter counter;
		AddAction(DocumentEditor editor, Counter counter) throws Exception {
			super(editor, new DocumentNode[0]);
			this.counter = counter;
		}
		public boolean shouldRunInsideAWT() { return false; }
		protected void doWork() { counter.value++; }
		protected void undoWork() { counter.value--; }
		protected boolean concatenateAfter(Action earlierAction) { return false; }
	}

	static class CounterEditor extends FileDocumentEditor {
		final Counter counter = new Counter();
		/**
		 * When set, saveFile throws, so the tests can check how save handles a failed write.
		 */
		boolean failSave = false;
		CounterEditor(DocumentManager manager, ActionManager actionManager, File file) {
			super(manager, null, actionManager, null, null, file, null);
		}
		public boolean saveFile() throws IOException {
			if (failSave) throw new IOException("disk full");
			FileWriter w = new FileWriter(getSavedFile());
			// Only the decimal value is written, and revertFile reads it back from the first line.
			w.write(Integer.toString(counter.value));
			w.close();
			return true;
		}
		public void revertFile() throws IOException {
			BufferedReader r = new BufferedReader(new FileReader(getSavedFile()));
			counter.value = Integer.parseInt(r.readLine());
			r.close();
			// After reloading, revertPerformed is called; testSaveAndRevert then expects isDirty
			// to be false.
			actionManager.revertPerformed();
		}
	}

	/**
	 * Polls every 10 ms for up to 5 seconds until the performed and undone counts match and
	 * nothing is pending, then waits 20 ms more before asserting.
	 */
	private static void waitFor(ActionManager am, int done, int undone) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while ((am.getPerformedActionCount() != done || am.getUndoneActionCount() != undone || am.getPendingActionCount() > 0)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Thread.sleep(20);
		assertEquals(done, am.getPerformedActionCount());
		assertEquals(undone, am.getUndoneActionCount());
	}

	public void testDirtyStateFollowsUndoHistory() throws Exception {
		SimpleDocumentManager manager = new SimpleDocumentManager(null);
		// events counts the action events fired by the manager.
		final int[] events = new int[1];
		manager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { events[0]++; }
		});
		ActionManager am = new ActionManager();
		File file = File.createTempFile("doc", ".txt");
		file.deleteOnExit();
		CounterEditor editor = new CounterEditor(manager, am, file);
		am.setDocumentEditor(editor);
		manager.addDocumentEditor(editor);
		// Adding the first editor selects it.
		assertSame(editor, manager.getSelectedDocumentEditor());
		assertFalse(editor.isDirty());

		am.perform(new AddAction(editor, editor.counter));
		waitFor(am, 1, 0);
		assertEquals(1, editor.counter.value);
		assertTrue(editor.isDirty());
		assertEquals(1, events[0]);

		am.undo();
		waitFor(am, 0, 1);
		assertEquals(0, editor.counter.value);
		// Undoing back to the last saved state makes the document clean again.
		assertFalse(editor.isDirty());

		am.redo();
		waitFor(am, 1, 0);
		assertTrue(editor.isDirty());
		// Perform, undo and redo each fired one event, giving 3.
		assertEquals(3, events[0]);
	}

	public void testSaveAndRevert() throws Exception {
		SimpleDocumentManager manager = new SimpleDocumentManager(null);
		ActionManager am = new ActionManager();
		File file = File.createTempFile("doc", ".txt");
		file.deleteOnExit();
		CounterEditor editor = new CounterEditor(manager, am, file);
		am.setDocumentEditor(editor);
		manager.addDocumentEditor(editor);

		am.perform(new AddAction(editor, editor.counter));
		waitFor(am, 1, 0);
		editor.failSave = true;
		// save returns false when saveFile throws, and the document stays dirty.
		assertFalse(editor.save());
		assertTrue(editor.isDirty());
		editor.failSave = false;
		assertTrue(editor.save());
		assertFalse(editor.isDirty());

		am.perform(new AddAction(editor, editor.counter));
		waitFor(am, 2, 0);
		assertEquals(2, editor.counter.value);
		assertTrue(editor.isDirty());
		// The file still holds 1 from the save above, so revert drops the unsaved second add.
		editor.revertFile();
		assertEquals(1, editor.counter.value);
		assertFalse(editor.isDirty());
	}

	/** WBShare's File > New clears the saved file; the file it held is no longer locked, so it opens again. */
	public void testClearingSavedFileReleasesItsLock() throws Exception {
		File file = File.createTempFile("doc", ".txt");
		file.deleteOnExit();
		// No saved file is given at construction, so the file is set afterwards.
		CounterEditor editor = new CounterEditor(new SimpleDocumentManager(null), new ActionManager(), null);
		editor.setSavedFile(file);
		assertTrue(MiscIO.isFileLocked(file, true));
		editor.setSavedFile(null);
		assertFalse(MiscIO.isFileLocked(file, true));
	}

	/** A save that fails keeps the document's file locked, so another program still cannot open it. */
	public void testFailedSaveKeepsItsLock() throws Exception {
		File file = File.createTempFile("doc", ".txt");
		file.deleteOnExit();
		CounterEditor editor = new CounterEditor(new SimpleDocumentManager(null), new ActionManager(), null);
		editor.setSavedFile(file);
		editor.failSave = true;
		assertFalse(editor.save());
		assertTrue(MiscIO.isFileLocked(file, true));
		// Clearing the saved file at the end releases its lock.
		editor.setSavedFile(null);
	}

	public void testManagerSelectionAndSharedValues() throws Exception {
		SimpleDocumentManager manager = new SimpleDocumentManager(null);
		CounterEditor a = new CounterEditor(manager, new ActionManager(), null);
		CounterEditor b = new CounterEditor(manager, new ActionManager(), null);
		CounterEditor c = new CounterEditor(manager, new ActionManager(), null);
		manager.addDocumentEditor(a);
		manager.addDocumentEditor(b);
		manager.addDocumentEditor(c);
		assertSame(a, manager.getSelectedDocumentEditor());
		manager.setSelectedDocumentEditor(1);
		assertEquals(1, manager.getSelectedDocumentEditorIndex());

		// a value set on the manager is seen through every editor, until an editor holds its own
		manager.set("shared", "m");
		// A value set on an editor overrides the manager's value, and setting null removes that
		// override.
		b.set("shared", "b");
		assertEquals("m", a.get("shared", null));
		assertEquals("b", b.get("shared", null));
		b.set("shared", null);
		assertEquals("m", b.get("shared", null));

		// removing the selected editor selects the one that takes its place
		manager.removeDocumentEditor(b);
		assertSame(c, manager.getSelectedDocumentEditor());
		// Removing c, the last editor, leaves a selected.
		manager.removeDocumentEditor(c);
		assertSame(a, manager.getSelectedDocumentEditor());
		manager.removeAllDocumentEditors();
		assertNull(manager.getSelectedDocumentEditor());
		assertEquals(0, manager.getDocumentEditorCount());
	}
}
