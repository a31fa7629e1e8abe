package com.t4l.wb.editor;

import com.t4l.html.FileHTMLWriter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlender;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class WBLinkEditorTest extends TestCase {

	/**
	 * Page chosen in the link panel, then the site published: the Link line names the page, and
	 * the object's anchor leads to it.
	 */
	public void testPageChosenInPanelIsPublished() throws Exception {
		Class.forName(WebBlender.class.getName());
		final WebBlenderFrame[] f = new WebBlenderFrame[1];
		final VisualShape shape = new VisualShape(new Rectangle2D.Float(10, 10, 40, 30));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0] = new WebBlenderFrame(null);
				f[0].add(shape, null, 0);
				f[0].addCanvas(false, false);
				f[0].getGroup().getCanvas(1).setName("Second");
				f[0].getSelectionModel().setSelection(new DocumentNode[] { shape });
				WBLinkEditor e = (WBLinkEditor) f[0].getDocumentEditor().get("text link editor key", null);
				e.detailedPanel.pageButton.doClick();
				// the second page follows next, previous, first, last and the separator
				e.detailedPanel.pageList.setSelectedIndex(6);
				assertEquals("Second", e.simplePanel.linkLabel.getText());
			}
		});
		assertSame(f[0].getGroup().getCanvas(1), shape.getLink());

		File root = new File(Files.createTempDirectory("site").toFile(), "site");
		VisualCanvas[] pages = f[0].getGroup().getCanvases();
		assertTrue(new FileHTMLWriter(null, root).write(pages, null));
		String html = "";
		File[] files = root.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().endsWith(".html") && !files[i].getName().equals("second.html"))
				html += new String(Files.readAllBytes(files[i].toPath()));
		}
		assertTrue(html, html.indexOf("href=\"second.html\"") != -1);
	}

	/**
	 * A text box is selected through the scroll pane that holds it; its page link, set in the
	 * panel, is what the panel shows when the box is selected again after the page.
	 */
	public void testTextBoxLinkShownAgain() throws Exception {
		Class.forName(WebBlender.class.getName());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WebBlenderFrame f = new WebBlenderFrame(null);
				f.addCanvas(false, false);
				f.addText();
				DocumentNode pane = f.getSelectionModel().getLeadingSelection();
				WBLinkEditor e = (WBLinkEditor) f.getDocumentEditor().get("text link editor key", null);
				e.detailedPanel.pageButton.doClick();
				e.detailedPanel.pageList.setSelectedIndex(6);
				f.getSelectionModel().setSingleSelection(f.getCanvas());
				f.getSelectionModel().setSingleSelection(pane);
				assertTrue(e.detailedPanel.pageButton.isSelected());
				assertSame(f.getGroup().getCanvas(1), e.detailedPanel.pageList.getSelectedItem());
			}
		});
	}

	/**
	 * Two text boxes link to different pages. A colour chosen with one box selected, then with
	 * both selected, leaves each box its own link.
	 */
	public void testLinkColourKeepsEachBoxLink() throws Exception {
		Class.forName(WebBlender.class.getName());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WebBlenderFrame f = new WebBlenderFrame(null);
				f.addCanvas(false, false);
				WBLinkEditor e = (WBLinkEditor) f.getDocumentEditor().get("text link editor key", null);
				DocumentNode paneA = VisualScrollPane.create(new VisualTextBox("A", false), false, false, null);
				DocumentNode paneB = VisualScrollPane.create(new VisualTextBox("B", false), false, false, null);
				f.add((VisualMember) paneA, null, 0);
				f.add((VisualMember) paneB, null, 0);
				f.getSelectionModel().setSingleSelection(paneA);
				e.detailedPanel.pageButton.doClick();
				e.detailedPanel.pageList.setSelectedIndex(6);
				f.getSelectionModel().setSingleSelection(paneB);
				e.detailedPanel.pageButton.doClick();
				e.detailedPanel.pageList.setSelectedIndex(5);
				VisualTextBox a = (VisualTextBox) paneA.getChildAt(0);
				VisualTextBox b = (VisualTextBox) paneB.getChildAt(0);
				assertSame(f.getGroup().getCanvas(1), a.getLink());
				assertSame(f.getGroup().getCanvas(0), b.getLink());

				f.getSelectionModel().setSingleSelection(paneA);
				e.linkStylePanel.colorWell.setColor(Color.red);
				assertSame(f.getGroup().getCanvas(1), a.getLink());

				f.getSelectionModel().setSelection(new DocumentNode[] { paneA, paneB });
				e.linkStylePanel.colorWell.setColor(Color.green);
				assertSame(f.getGroup().getCanvas(1), a.getLink());
				assertSame(f.getGroup().getCanvas(0), b.getLink());
			}
		});
	}
}
