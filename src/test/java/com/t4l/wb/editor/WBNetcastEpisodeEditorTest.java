/*
 * Checks that WBNetcastEpisodeEditor, given an episode as the leading selection, fills its name
 * field from that episode. Class.forName initializes WebBlender first, and the editor is built,
 * given its selection and updated on the event thread.
 */
package com.t4l.wb.editor;

import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.wb.WebBlender;

import java.io.File;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class WBNetcastEpisodeEditorTest extends TestCase {

	/**
	 * With an episode as the leading selection, the panel shows the channel's selected episode.
	 */
	public void testEpisodeLeadFillsTheFields() throws Exception {
		Class.forName(WebBlender.class.getName());
		File f = File.createTempFile("episode", ".mp3");
		f.deleteOnExit();
		final VisualNetcastEpisode episode = new VisualNetcastEpisode(f);
		// The episode is added to a fresh netcast so that it belongs to a channel.
		new VisualNetcast().add(episode);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				SimpleSelectionModel selection = new SimpleSelectionModel();
				WBNetcastEpisodeEditor editor = new WBNetcastEpisodeEditor(selection, new SimpleDocumentManager(null));
				selection.setSelection(new DocumentNode[] {episode});
				selection.setLeadingSelection(episode);
				editor.updatePanel();
				// The name must be non-null, so the next assertion compares a real value.
				assertNotNull(episode.getName());
				assertEquals(episode.getName(), editor.nameBox.getText());
			}
		});
	}
}
