package com.t4l.datatransfer;

import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

public class ClipboardManagerTest extends TestCase {

	public void testDecodesTheFirstWantedTypeHeld() throws Exception {
		Vector nodes = new Vector();
		nodes.add("node");
		JavaObjectTransferable javaObject = new JavaObjectTransferable(nodes);
		assertSame(nodes, ClipboardManager.decodeTransferable(javaObject, new String[] { "java object", "plain text" }));
		assertSame(nodes, ClipboardManager.decodeTransferable(javaObject, new String[] { "all" }));
		assertNull(ClipboardManager.decodeTransferable(javaObject, new String[] { "plain text" }));

		StringSelection text = new StringSelection("ABCD-1234");
		assertEquals("ABCD-1234", ClipboardManager.decodeTransferable(text, new String[] { "java object", "plain text" }));
		assertEquals("ABCD-1234", ClipboardManager.decodeTransferable(text, null));
		assertNull(ClipboardManager.decodeTransferable(text, new String[] { "files" }));

		File file = File.createTempFile("clip", ".txt");
		Object files = ClipboardManager.decodeTransferable(new FileTransferable(file, "text/plain", true), new String[] { "files" });
		assertEquals(file, ((List) files).get(0));
		file.delete();
	}

	public void testJavaObjectsDragAsOneVector() throws Exception {
		Object decoded = ClipboardManager.decodeTransferable(new JavaClipboardToolkit().encodeTransferable(new Object[] { "a", "b" }),
				new String[] { "java object" });
		assertEquals(2, ((List) decoded).size());
		assertEquals("b", ((List) decoded).get(1));
	}
}
