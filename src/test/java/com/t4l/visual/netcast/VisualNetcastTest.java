/*
 * Exercises the netcast model and its export. Episodes added to a VisualNetcast join its channel.
 * exportHTML publishes each episode's file and a feed as resources of an HTMLResourceManager, and
 * the feed text is read back through its ResourceWriter. Other tests check that episode rows stack
 * inside the channel, that the channel reports the selected episode, and that NetcastEpisodeEditor
 * removes the leading episode through the action manager. mediaFile makes a uniquely named
 * temporary directory holding one file of a given size.
 */
package com.t4l.visual.netcast;

import com.t4l.action.ActionManager;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.editor.NetcastEpisodeEditor;
import com.t4l.html.HTMLResourceManager;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceWriter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Enumeration;

import junit.framework.TestCase;

public class VisualNetcastTest extends TestCase {

	static File mediaFile(String name, int size) throws Exception {
		File dir = File.createTempFile("netcast", "");
		dir.delete();
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// The file holds exactly size zero bytes, which the feed's enclosure length is expected to
		// repeat (10 and 20 below).
		out.write(new byte[size]);
		out.close();
		f.deleteOnExit();
		dir.deleteOnExit();
		return f;
	}

	public void testEpisodesWrittenToFeed() throws Exception {
		VisualNetcast netcast = new VisualNetcast();
		VisualNetcastChannel channel = netcast.getChannel();
		channel.setName("Class News");
		channel.setNetcastLink("http://example.com/site");
		channel.setAuthor("Room 12");

		VisualNetcastEpisode first = new VisualNetcastEpisode(mediaFile("week1.mp3", 10));
		// The ampersand and angle brackets must come out escaped in the feed's description.
		first.setDescription("Spelling & <math>");
		netcast.add(first);
		VisualNetcastEpisode second = new VisualNetcastEpisode(mediaFile("week2.m4a", 20));
		second.setPubDate("Mon, 02 Jun 2008 10:00:00 GMT");
		netcast.add(second);
		assertEquals(2, channel.getEpisodes().length);
		assertSame(channel, second.getChannel());

		HTMLResourceManager rm = new HTMLResourceManager(null, false);
		StringWriter html = new StringWriter();
		BufferedWriter writer = new BufferedWriter(html);
		netcast.exportHTML(writer, "", rm, new StyleSheetManager(), new Dimension(640, 480));
		// Flushing pushes the buffered text into the StringWriter before html.toString() is read.
		writer.flush();

		// the episodes' files and the feed are published as resources
		assertTrue(rm.getResourceTable().containsKey("media/week1.mp3"));
		assertTrue(rm.getResourceTable().containsKey("media/week2.m4a"));
		String feedName = null;
		// The feed's key is a resource key ending in .xml; if several did, the last one enumerated
		// would be used.
		for (Enumeration e = rm.getResourceTable().keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.endsWith(".xml"))
				feedName = key;
		}
		assertNotNull(feedName);
		// The link text is the file name without its suffix, and the feed link replaces the http
		// scheme of the netcast link with itpc.
		assertTrue(html.toString().indexOf("href=\"media/week1.mp3\">week1</a>") != -1);
		assertTrue(html.toString().indexOf("itpc://example.com/site/" + feedName) != -1);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((ResourceWriter) rm.getResourceTable().get(feedName)).outputResource(out);
		String feed = out.toString("UTF-8");

		assertTrue(feed.indexOf("<title>Class News</title>") != -1);
		assertTrue(feed.indexOf("<itunes:author>Room 12</itunes:author>") != -1);
		int item1 = feed.indexOf("<title>week1</title>");
		int item2 = feed.indexOf("<title>week2</title>");
		// Items are expected in the order the episodes were added.
		assertTrue(item1 != -1 && item2 > item1);
		// An enclosure URL joins the netcast link with the resource key, and an mp3 gets the type
		// audio/mpeg.
		assertTrue(feed.indexOf("<enclosure url=\"http://example.com/site/media/week1.mp3\" length=\"10\" type=\"audio/mpeg\"/>") != -1);
		assertTrue(feed.indexOf("url=\"http://example.com/site/media/week2.m4a\" length=\"20\"") != -1);
		assertTrue(feed.indexOf("<description>Spelling &amp; &lt;math&gt;</description>") != -1);
		assertTrue(feed.indexOf("<pubDate>Mon, 02 Jun 2008 10:00:00 GMT</pubDate>") != -1);
	}

	public void testEpisodeRowsAndSelection() throws Exception {
		VisualNetcast netcast = new VisualNetcast();
		VisualNetcastEpisode a = new VisualNetcastEpisode(mediaFile("a.mp3", 1));
		VisualNetcastEpisode b = new VisualNetcastEpisode(mediaFile("b.mp3", 1));
		netcast.add(a);
		netcast.add(b);
		// No episode counts as selected until one is given setSelected(true).
		assertNull(netcast.getChannel().getSelectedEpisode());
		b.setSelected(true);
		assertSame(b, netcast.getChannel().getSelectedEpisode());
		// the rows lie one below the other inside the channel, as the controls hit-test them
		assertTrue(b.getBounds(false, false).getY() >= a.getBounds(false, false).getMaxY());
		assertTrue(netcast.getChannel().getBounds().contains(b.getBounds(false, false).getCenterX(),
				b.getBounds(false, false).getCenterY()));
	}

	/**
	 * With the selected episode as the leading selection (as the episode editor accepts it), the
	 * editor's remove takes that episode out of its channel.
	 */
	public void testRemoveEpisodeLedByTheEpisode() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300);
		VisualNetcast netcast = new VisualNetcast();
		canvas.add(netcast);
		VisualNetcastEpisode a = new VisualNetcastEpisode(mediaFile("a.mp3", 1));
		VisualNetcastEpisode b = new VisualNetcastEpisode(mediaFile("b.mp3", 1));
		netcast.add(a);
		netcast.add(b);
		SimpleSelectionModel selection = new SimpleSelectionModel();
		ActionManager am = new ActionManager();
		SimpleDocumentManager manager = new SimpleDocumentManager(null);
		SimpleDocumentEditor docEditor = new SimpleDocumentEditor(manager, selection, am, null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		// The action manager and document manager are both tied to the document editor before the
		// episode editor is built.
		am.setDocumentEditor(docEditor);
		manager.addDocumentEditor(docEditor);
		NetcastEpisodeEditor editor = new NetcastEpisodeEditor(selection, manager);
		// The selection holds the whole path from netcast to episode, with the episode leading,
		// which is the case the editor must accept.
		selection.setSelection(new DocumentNode[] {netcast, netcast.getScrollPane(), netcast.getChannel(), b});
		selection.setLeadingSelection(b);
		assertTrue(editor.acceptsObject(selection.getLeadingSelection()));

		// The removal is checked by polling: the loop waits up to 5 s for at least one performed
		// action and none pending.
		editor.removeEpisode();
		long end = System.currentTimeMillis() + 5000;
		while ((am.getPerformedActionCount() < 1 || am.getPendingActionCount() > 0) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		VisualNetcastEpisode[] left = netcast.getChannel().getEpisodes();
		assertEquals(1, left.length);
		assertSame(a, left[0]);
	}
}
