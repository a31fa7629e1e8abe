package com.t4l.themes;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.io.File;

import junit.framework.TestCase;

public class ThemeReaderTest extends TestCase {

	/** A scrolled text, as a saved text member may be, becomes a text page of the theme. */
	public void testScrolledTextBecomesATextPage() throws Exception {
		ThemeReader reader = new ThemeReader(new File("media/Themes/Plain.wbx").toURI().toURL(), (File) null);
		VisualScrollPane pane = new VisualScrollPane();
		pane.add(new VisualTextBox("Hello", false));
		VisualCanvas page = reader.getPageCanvas(new VisualMember[] { pane }, null, "note.txt");
		assertEquals("note", page.getName());
	}
}
