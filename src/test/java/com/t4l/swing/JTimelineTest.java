/*
 * Builds a timeline of two new tracks with a selection model and a minimal document editor, then
 * calls selectAll. It checks that exactly one node ends up selected: the first child of the second
 * track. None of the first track's entries are selected.
 */
package com.t4l.swing;

import com.t4l.action.ActionManager;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.swing.timeline.SimpleTimelineTrack;
import com.t4l.tree.DocumentNode;

import javax.swing.DefaultListModel;

import junit.framework.TestCase;

/**
 * Select all leaves the entries of the limiting track unselected.
 */
public class JTimelineTest extends TestCase {

	public void testSelectAllLeavesTheLimitingTrack() {
		SimpleSelectionModel selection = new SimpleSelectionModel();
		// getName and save are overridden only so the editor can be built; the test just passes it
		// to the timeline.
		SimpleDocumentEditor editor = new SimpleDocumentEditor(null, selection, new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		SimpleTimelineTrack limiting = new SimpleTimelineTrack();
		SimpleTimelineTrack other = new SimpleTimelineTrack();
		DefaultListModel tracks = new DefaultListModel();
		tracks.addElement(limiting);
		tracks.addElement(other);
		// The asserts expect the first track in the model to be the one whose entries selectAll
		// skips.
		JTimeline timeline = new JTimeline(tracks, 0, 10, selection, editor);
		timeline.selectAll();
		DocumentNode[] selected = selection.getSelection();
		assertEquals(1, selected.length);
		assertSame(other.getChildAt(0), selected[0]);
	}
}
