/*
 * Copies a sample button file into a fresh temporary folder twice: once under its own name, and
 * once as a mixed-case .Snippet file in a subfolder. It then runs
 * ExportVisualMemberEditor.fixFiles over the folder recursively. The rewrites happen on threads
 * started by that call, so the test waits for each new non-daemon thread before reading both files
 * back as visual members. A second test checks the export type reported for a plain VisualGroup.
 */
package com.t4l.editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import junit.framework.TestCase;

public class ExportVisualMemberEditorTest extends TestCase {

	/**
	 * Snippets under the folder become lowercase .button files; every button file is rewritten
	 * in place as a group marked as a button.
	 */
	public void testFixFolder() throws Exception {
		PreferenceManager.initialize("ExportVisualMemberEditorTest.pref", null);
		ImageUtilities.initialize(false);
		// createTempFile reserves a unique name, and the file is deleted so that mkdirs can make a
		// folder of that name.
		File dir = File.createTempFile("buttons", "");
		dir.delete();
		File sub = new File(dir, "sub");
		sub.mkdirs();
		copy(new File("media/Buttons/Next.button"), new File(dir, "Next.button"));
		copy(new File("media/Buttons/Next.button"), new File(sub, "Logo.Snippet"));

		// Threads alive before the call are remembered, so only the ones it starts are joined,
		// each for at most 30 seconds.
		Set before = new HashSet(Thread.getAllStackTraces().keySet());
		int n = ExportVisualMemberEditor.fixFiles(dir, null, true);
		// The files are written on threads of their own.
		Iterator i = Thread.getAllStackTraces().keySet().iterator();
		while (i.hasNext()) {
			Thread t = (Thread) i.next();
			if (!before.contains(t) && !t.isDaemon())
				t.join(30000);
		}

		// Two means both the renamed snippet and the existing button file were counted.
		assertEquals(2, n);
		assertFalse(new File(sub, "Logo.Snippet").exists());
		File[] fixed = new File[] { new File(dir, "Next.button"), new File(sub, "logo.button") };
		for (int j = 0; j < fixed.length; j++) {
			VisualMember[] m = VisualMember.createVisualMember(fixed[j], null);
			assertEquals(1, m.length);
			assertTrue(m[0] instanceof VisualGroup);
			assertEquals(Boolean.TRUE, m[0].getValue("button"));
		}
	}

	/** Export as Snippet saves a file of the snippet type. */
	public void testExportType() throws Exception {
		ExportVisualMemberEditor editor = new ExportVisualMemberEditor(null, null, null,
				Strings.getDefaultStrings(), "ExportVisualMemberEditor.ExportDialogTitle");
		assertEquals("snippet", editor.exportType(new VisualGroup()));
	}

	/**
	 * Copies in 4096-byte chunks until read reports the end of the stream with -1.
	 */
	private static void copy(File src, File dest) throws Exception {
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(dest);
		byte[] b = new byte[4096];
		for (int n = in.read(b); n != -1; n = in.read(b))
			out.write(b, 0, n);
		in.close();
		out.close();
	}
}
