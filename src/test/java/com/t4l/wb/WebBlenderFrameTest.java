package com.t4l.wb;

import com.t4l.awt.HasFont;
import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.editor.WBFontEditor;
import com.t4l.wb.editor.WBTableMergeEditor;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.html.Links;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import junit.framework.TestCase;

/**
 * A web program window (under Xvfb here), and jobs run through it.
 */
public class WebBlenderFrameTest extends TestCase {

	static WebBlenderFrame frame;

	protected void setUp() throws Exception {
		if (frame == null) {
			// the program's class sets up the application and its preferences
			Class.forName(WebBlender.class.getName());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame = new WebBlenderFrame(null);
				}
			});
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(c.holds());
	}

	VisualTable findTable() {
		VisualMember[] m = frame.getCanvas().getMembers();
		for (int i = m.length - 1; i >= 0; i--) {
			if (m[i] instanceof VisualTable)
				return (VisualTable) m[i];
		}
		return null;
	}

	/**
	 * A new frame shows one blank default page; its page toolbar's add button reaches the
	 * command's handler, which adds a page.
	 */
	public void testCommandReachesItsHandler() throws Exception {
		final WebBlenderFrame[] f = new WebBlenderFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0] = new WebBlenderFrame(null);
			}
		});
		assertEquals(1, f[0].group.getCanvasCount());
		assertNotNull(f[0].getCanvas());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0].addPageToolbarButton.doClick();
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return f[0].group.getCanvasCount() == 2;
			}
		});
	}

	/**
	 * Next Page on the last page has no page to go to, and leaves the last page selected.
	 */
	public void testNextPageOnLastPageStays() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WebBlenderFrame f = new WebBlenderFrame(null);
				f.addCanvas(false, false);
				VisualCanvas last = f.group.getCanvas(1);
				f.getSelectionModel().setSingleSelection(last);
				f.actionListener.actionPerformed(new ActionEvent(f.actions.nextPage, ActionEvent.ACTION_PERFORMED, null));
				assertSame(last, f.getSelectionModel().getLeadingSelection());
			}
		});
	}

	public void testTablePopupSizeMakesTable() throws Exception {
		makeTable(3, 2);
		assertEquals(3, findTable().getCols());
		assertEquals(2, findTable().getRows());
	}

	public void testPageAddedFromImageFile() throws Exception {
		File png = File.createTempFile("page", ".png");
		png.deleteOnExit();
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		ImageIO.write(bi, "png", png);

		final int pages = frame.group.getCanvasCount();
		frame.addCanvas(new File[] { png });
		waitFor(new Condition() {
			public boolean holds() {
				return frame.group.getCanvasCount() == pages + 1;
			}
		});
		String name = MiscIO.getFileNameWithoutSuffix(png);
		VisualCanvas[] c = frame.group.getCanvases();
		VisualCanvas page = null;
		for (int i = 0; i < c.length; i++) {
			if (name.equals(c[i].getName()))
				page = c[i];
		}
		assertNotNull(page);
		assertEquals(1, page.getMembers().length);
	}

	/**
	 * The merge editor needs two cells of a table in the selection: a press on a cell of the
	 * selected table selects that cell, and a shift-press on a second cell adds it. The object
	 * menu then offers the merge, and after it the one split it offers gives the cells back.
	 */
	public void testShiftClickAddsCell() throws Exception {
		makeTable(2, 2);
		final VisualTable table = findTable();
		final VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		final WBTableMergeEditor e = new WBTableMergeEditor(frame);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				press(vcp, table, 0, 0);
				press(vcp, table, 0, 0);
				press(vcp, table, 1, InputEvent.SHIFT_DOWN_MASK);
			}
		});
		assertTrue(vcp.getSelectionModel().contains(table.getChildAt(0, 0)));
		assertTrue(vcp.getSelectionModel().contains(table.getChildAt(1, 0)));
		assertTrue(vcp.getSelectionModel().contains(table));

		chooseOnlyItem(e);
		assertSame(table.getChildAt(0, 0), table.getChildAt(1, 0));
		chooseOnlyItem(e);
		assertNotSame(table.getChildAt(0, 0), table.getChildAt(1, 0));
		assertEquals(4, table.getChildCount());
	}

	static void chooseOnlyItem(final WBTableMergeEditor e) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JMenu menu = new JMenu();
				e.updateObjectMenu(menu);
				assertEquals(1, menu.getItemCount());
				menu.getItem(0).doClick();
			}
		});
	}

	/**
	 * A text box added after the text-box size and alignment are set in the preferences takes
	 * them, and the font editor shows its size and sets it, though the scroll pane that holds the
	 * box is what the add selects.
	 */
	public void testNewTextBoxTakesPreferencesAndFontEditorSeesIt() throws Exception {
		final WebBlenderFrame[] f = new WebBlenderFrame[1];
		final WBFontEditor[] e = new WBFontEditor[1];
		PreferenceManager.roaming.setFloat(Preference.FONTSIZE_DEFAULT, 36);
		PreferenceManager.roaming.setInt(Preference.ALIGNMENT_DEFAULT, StyleConstants.ALIGN_RIGHT);
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					f[0] = new WebBlenderFrame(null);
					e[0] = new WBFontEditor(f[0]);
					f[0].addText();
				}
			});
		} finally {
			PreferenceManager.roaming.remove(Preference.FONTSIZE_DEFAULT);
			PreferenceManager.roaming.remove(Preference.ALIGNMENT_DEFAULT);
		}
		DocumentNode[] n = e[0].getSelectedNodesWithFonts();
		assertEquals(1, n.length);
		assertEquals(36, ((HasFont) n[0]).getFont().getSize2D(), 0);
		assertEquals(StyleConstants.ALIGN_RIGHT, ((VisualTextBox) n[0]).getAlignment());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				e[0].setFontSize(e[0].getHasFonts(), 20, null);
			}
		});
		assertEquals(20, ((HasFont) n[0]).getFont().getSize2D(), 0);
	}

	/** Makes a table through the size popup, as the Table button does, and waits for it. */
	void makeTable(final int cols, final int rows) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WBTablePopup popup = new WBTablePopup(frame);
				popup.setChoice(cols, rows);
				popup.choose();
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return findTable() != null;
			}
		});
	}

	static void press(VisualCanvasPanel vcp, VisualTable table, int col, int modifiers) {
		press(vcp, table.getMemberCellBounds(table.getChildAt(col, 0), true), modifiers);
	}

	/** Presses and releases the first button at the centre of r, given in document units. */
	static void press(VisualCanvasPanel vcp, Rectangle2D r, int modifiers) {
		Point2D p = vcp.transformToScreen(new Point2D.Double(r.getCenterX(), r.getCenterY()));
		int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED };
		for (int i = 0; i < ids.length; i++) {
			vcp.getContentPanel().dispatchEvent(new MouseEvent(vcp.getContentPanel(), ids[i], System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
		}
	}

	/**
	 * In playback, a click on an object linked to the first page shows the first page.
	 */
	public void testFirstPageLinkInPlayback() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WebBlenderFrame f = new WebBlenderFrame(null);
				f.addCanvas(false, false);
				f.getSelectionModel().setSingleSelection(f.group.getCanvas(1));
				VisualTextBox box = new VisualTextBox("First", false);
				box.setLinkType(Links.LINK_FIRST);
				f.getCanvas().add(box, true);
				VisualCanvasPanel vcp = f.getVisualCanvasPanel();
				vcp.setMode(VisualCanvasPanel.PLAYBACK_MODE);
				press(vcp, box.getBounds(), 0);
				assertSame(f.group.getCanvas(0), f.getSelectionModel().getLeadingSelection());
			}
		});
	}
}
