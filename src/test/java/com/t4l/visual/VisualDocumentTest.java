/*
 * Most checks paint into a BufferedImage and read single pixels, so each test picks points that
 * fall inside exactly one member. Helpers build solid images, a three-member sample page and an
 * editor with no file behind it. Each test builds its own canvases and groups, so tests share no
 * state.
 */
package com.t4l.visual;

import com.t4l.action.ActionManager;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.html.HTMLResourceManager;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.PngImageToolkit;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.UngroupAction;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

/**
 * The document model: painting a page, saving and reading it back, grouping, tables and
 * publishing a page as HTML.
 */
public class VisualDocumentTest extends TestCase {

	/**
	 * Fills every pixel with one colour through setRGB, so pixel checks can compare with that
	 * colour's getRGB value exactly.
	 */
	static BufferedImage solid(int w, int h, Color c) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bi.setRGB(x, y, c.getRGB());
		return bi;
	}

	/**
	 * Builds a 200 by 100 white page whose children, in order, are a red image stretched to 40 by
	 * 30 at (10,10), a blue shape 30 by 30 at (100,10) with no stroke, and a text box 150 by 30 at
	 * (20,60) with an active green background. Tests reach members by this order.
	 */
	static VisualCanvas page() {
		VisualCanvas c = new VisualCanvas(Color.white, 200, 100);
		VisualImage image = new VisualImage(solid(10, 10, Color.red));
		image.setBounds(new Rectangle2D.Double(10, 10, 40, 30));
		VisualShape shape = new VisualShape(new Rectangle2D.Double(100, 10, 30, 30), true);
		shape.setFill(Color.blue);
		shape.setStrokeActive(false);
		VisualTextBox text = new VisualTextBox("Hello", false);
		text.setBounds(new Rectangle2D.Double(20, 60, 150, 30));
		text.setBackgroundFill(Color.green);
		text.setBackgroundFillActive(true);
		c.add(image);
		c.add(shape);
		c.add(text);
		return c;
	}

	public void testPaintShowsMembersWhereTheirBoundsSay() {
		VisualCanvas c = page();
		BufferedImage bi = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		c.paint(bi);
		// The points lie inside one member each: (30,25) in the image spanning x 10 to 50,
		// (115,25) in the shape spanning x 100 to 130, (150,25) between them, (165,85) in the text
		// box spanning x 20 to 170 and y 60 to 90.
		assertEquals(Color.red.getRGB(), bi.getRGB(30, 25));
		assertEquals(Color.blue.getRGB(), bi.getRGB(115, 25));
		assertEquals(Color.white.getRGB(), bi.getRGB(150, 25));
		assertEquals(Color.green.getRGB(), bi.getRGB(165, 85));
		// The cast happens only after the instanceof check, so a wrong first child fails the
		// assert with null rather than a ClassCastException.
		assertEquals(new Rectangle2D.Double(10, 10, 40, 30), c.getChildAt(0) instanceof VisualImage ? ((VisualImage) c.getChildAt(0)).getBounds() : null);

		// A transform moves the painting with the bounds.
		VisualShape shape = (VisualShape) c.getChildAt(1);
		// translate(50, 0) moves the shape from x 100 to 150. Repainting the same image must cover
		// the old blue at (115,25) with the page's white.
		shape.translate(50, 0);
		c.paint(bi);
		assertEquals(new Rectangle2D.Double(150, 10, 30, 30), shape.getBounds());
		assertEquals(Color.blue.getRGB(), bi.getRGB(165, 25));
		assertEquals(Color.white.getRGB(), bi.getRGB(115, 25));
	}

	public void testSaveAndReadBack() throws Exception {
		// The shape on the first canvas links to the second canvas, so reading back must restore a
		// link from one canvas to another, and the second canvas holds a 2 by 3 table.
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		group.setName("Site");
		VisualCanvas c = page();
		c.setName("Home");
		group.add(c);
		VisualCanvas c2 = new VisualCanvas(Color.yellow, 200, 100);
		group.add(c2);
		((VisualShape) c.getChildAt(1)).setLink(c2);
		VisualTable table = new VisualTable(2, 3);
		c2.add(table);

		File file = File.createTempFile("group", ".zip");
		file.deleteOnExit();
		// The group is written to a zip file, read back with XMLZipReader, and rebuilt from the
		// document tag together with the reader's resourceMap.
		new XMLZipWriter(file, new XMLDocumentWrapper(group, "group", null)).run();
		XMLZipReader reader = new XMLZipReader(file, null, null, true, null);
		reader.read();
		VisualCanvasGroup read = new VisualCanvasGroup(reader.getMainTag().getTag("document"), reader.resourceMap, null, false, null, null);

		assertEquals("Site", read.getName());
		assertEquals(2, read.getCanvasCount());
		VisualCanvas r = read.getCanvas(0);
		assertEquals("Home", r.getName());
		assertEquals(3, r.getChildCount());
		assertEquals(Color.yellow, read.getCanvas(1).getFill());
		assertEquals(new Rectangle2D.Double(10, 10, 40, 30), ((VisualImage) r.getChildAt(0)).getBounds());
		// Reading pixel (5,5) checks that the picture itself came back, not only its bounds.
		assertEquals(Color.red.getRGB(), ((VisualImage) r.getChildAt(0)).getBufferedImage().getRGB(5, 5));
		assertEquals(((VisualMember) c.getChildAt(1)).getBounds(), ((VisualMember) r.getChildAt(1)).getBounds());
		assertEquals(Color.blue, ((VisualShape) r.getChildAt(1)).getFill());
		// assertSame: the link must point at the rebuilt canvas object itself.
		assertSame(read.getCanvas(1), ((VisualShape) r.getChildAt(1)).getLink());
		// The text is compared after trim, so only surrounding whitespace may differ.
		assertEquals("Hello", ((VisualTextBox) r.getChildAt(2)).getText().trim());
		VisualTable t = (VisualTable) read.getCanvas(1).getChildAt(0);
		assertEquals(2, t.getRows());
		assertEquals(3, t.getCols());
		// Cells are addressed as (column, row) and stored column by column: in a table with 2
		// rows, cell (1,0) is child 1 times 2 plus 0, index 2.
		assertSame(t.getChildAt(2), t.getChildAt(1, 0));
	}

	/**
	 * getName and save are stubbed so actions that need an editor can run without a window or a
	 * file.
	 */
	static SimpleDocumentEditor editor() {
		return new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
	}

	/** Edit>Chroma Key for the whole animation keys the frames' pixels, and undo brings them back. */
	public void testWholeAnimationChromaKeyKeysTheFrames() throws Exception {
		// The picture is green on its left half and red on its right half. Stretched to 100 by 50,
		// x 20 falls on green and x 80 on red.
		VisualCanvasGroup animation = new VisualCanvasGroup(false);
		VisualCanvas frame = new VisualCanvas(Color.black, 100, 50);
		BufferedImage picture = solid(10, 10, Color.green);
		for (int y = 0; y < 10; y++)
			for (int x = 5; x < 10; x++)
				picture.setRGB(x, y, Color.red.getRGB());
		VisualImage image = new VisualImage(picture);
		image.setBounds(new Rectangle2D.Double(0, 0, 100, 50));
		frame.add(image);
		animation.add(frame);

		Chromakey key = new Chromakey();
		key.setGlobalKey(true);
		// The action gets the document root, not the frame or the image. After it runs, x 20 shows
		// the frame's black where the green was, while x 80 keeps its red.
		SetImageFilterAction action = new SetImageFilterAction(editor(), new DocumentNode[] { animation.getDocument().getRoot() }, key, true, false);
		action.doAction();
		BufferedImage bi = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
		frame.paint(bi);
		assertEquals(Color.black.getRGB(), bi.getRGB(20, 25));
		assertEquals(Color.red.getRGB(), bi.getRGB(80, 25));

		action.undoAction();
		frame.paint(bi);
		assertEquals(Color.green.getRGB(), bi.getRGB(20, 25));
	}

	/** A text box being edited shows its caret on a dark frame and a red underline under a misspelt word. */
	public void testEditingTextBoxShowsCaretAndSpellingMark() {
		VisualCanvas frame = new VisualCanvas(Color.black, 200, 60);
		VisualTextBox text = new VisualTextBox("Helo", false);
		text.setBounds(new Rectangle2D.Double(10, 10, 180, 40));
		text.setFill(Color.white);
		frame.add(text);
		// Live spell checking is off, and characters 0 to 4 get attributes whose last argument is
		// Hello, so any red mark comes from these attributes.
		text.getTextBox().setSpellCheckEnabled(false);
		text.getTextBox().setAttributes(0, 4, null, null, null, -1, null, null, null, null, null, null, null, null, null, null, new String[] { "Hello" });
		text.setEditing(true);
		// The caret goes after the fourth character, at the end of Helo.
		text.setSelection(4, -1);

		BufferedImage bi = new BufferedImage(200, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// KEY_INCLUDE_CONTROLS set to true on the Graphics2D marks this as the editing view.
		g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		frame.paint(g, true);
		g.dispose();
		assertTrue(countRed(bi) > 0);
		Rectangle caret = text.getTextBox().getCaretShape().getBounds();
		// A caret row counts as bright when the blue channel of either of its two pixel columns is
		// above 128. More than half the caret's height must be bright for it to show on the black
		// frame.
		int bright = 0;
		for (int y = caret.y; y < caret.y + caret.height; y++)
			bright += ((bi.getRGB(caret.x, y) | bi.getRGB(caret.x + 1, y)) & 0xff) > 128 ? 1 : 0;
		assertTrue(bright > caret.height / 2);

		// Without the editing view's hint (a played or exported frame) neither is drawn.
		frame.paint(bi);
		assertEquals(0, countRed(bi));
	}

	/**
	 * Counts strongly red pixels: red above 150 with green and blue below 80. The black frame and
	 * the white box do not count.
	 */
	static int countRed(BufferedImage bi) {
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++) {
				Color c = new Color(bi.getRGB(x, y));
				if (c.getRed() > 150 && c.getGreen() < 80 && c.getBlue() < 80)
					n++;
			}
		return n;
	}

	/** File>Export Page writes a picture in the colour its hue filter gives it on the page. */
	public void testExportedPageKeepsFilteredColour() throws Exception {
		VisualCanvas c = page();
		MultiFilter hue = new MultiFilter();
		// A hue shift of -0.45 moves the red image away from pure red on the page. The exported
		// PNG must hold the same filtered pixel at (30,25).
		hue.setHue(-0.45f);
		((VisualImage) c.getChildAt(0)).setImageFilter(new ImageFilter[] { hue });
		BufferedImage onPage = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		c.paint(onPage);
		assertTrue(onPage.getRGB(30, 25) != Color.red.getRGB());

		File f = File.createTempFile("page", ".png");
		f.deleteOnExit();
		// writeImage renders the canvas to a png file with an empty option map, and ImageIO reads
		// it back for the comparison.
		PngImageToolkit.instance.writeImage(c, f, "png", new HashMap(), null);
		assertEquals(onPage.getRGB(30, 25), ImageIO.read(f).getRGB(30, 25));
	}

	public void testGroupAndUngroup() throws Exception {
		VisualCanvas c = page();
		SimpleDocumentEditor editor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), new ActionManager(), null, null) {
			public String getName() {
				return "test";
			}

			public boolean save() {
				return true;
			}
		};
		DocumentNode[] members = new DocumentNode[] { c.getChildAt(0), c.getChildAt(1) };
		// The expected group bounds are the union of the image (10,10,40,30) and the shape
		// (100,10,30,30): x 10 to 130 and y 10 to 40, a 120 by 30 rectangle.
		Rectangle2D before = ((VisualMember) members[0]).getBounds().createUnion(((VisualMember) members[1]).getBounds());
		GroupAction group = new GroupAction(editor, members);
		group.doAction();
		// The two grouped members become one group at index 0, so the canvas goes from three
		// children to two.
		assertEquals(2, c.getChildCount());
		VisualGroup g = (VisualGroup) c.getChildAt(0);
		assertEquals(before, g.getBounds());
		assertTrue(g.isUngroupable());

		// Scaling by 2 across doubles the group's width, from 120 to 240.
		g.transform(AffineTransform.getScaleInstance(2, 1));
		Rectangle2D scaled = g.getBounds();
		assertEquals(2 * before.getWidth(), scaled.getWidth(), 0.001);

		// After ungrouping, the union of the first two children must match the scaled group's x
		// and width. The scale has to be carried into each member rather than lost with the group.
		UngroupAction ungroup = new UngroupAction(editor, new DocumentNode[] { g });
		ungroup.doAction();
		assertEquals(3, c.getChildCount());
		Rectangle2D after = ((VisualMember) c.getChildAt(0)).getBounds().createUnion(((VisualMember) c.getChildAt(1)).getBounds());
		assertEquals(scaled.getX(), after.getX(), 0.001);
		assertEquals(scaled.getWidth(), after.getWidth(), 0.001);
	}

	public void testTableInsertRemoveMergeSplit() {
		VisualCanvas c = new VisualCanvas(Color.white, 400, 300);
		VisualTable t = new VisualTable(2, 2);
		c.add(t);
		// A 2 by 2 table has four cells. Each inserted row adds one cell per column and each
		// column one per row: 3 rows times 2 gives 6, then 3 times 3 gives 9.
		assertEquals(4, t.getChildCount());

		t.insertRow(0);
		assertEquals(3, t.getRows());
		assertEquals(6, t.getChildCount());
		t.insertColumn(1);
		assertEquals(3, t.getCols());
		assertEquals(9, t.getChildCount());

		// Merge the top two cells of the first column.
		VisualMember top = t.getChildAt(0, 0);
		// Selecting (0,0) and (0,1) and merging returns the kept cell. Nine cells become eight,
		// and both coordinates then give the same member.
		top.setSelected(true);
		t.getChildAt(0, 1).setSelected(true);
		assertSame(top, t.mergeCells());
		assertEquals(8, t.getChildCount());
		assertSame(top, t.getChildAt(0, 1));
		Rectangle2D cell = t.getMemberCellBounds(top, false);
		// The merged cell is twice as tall as the plain cell (1,0) beside it.
		assertEquals(t.getMemberCellBounds(t.getChildAt(1, 0), false).getHeight() * 2, cell.getHeight(), 0.01);

		// A row inserted inside the merged cell makes it longer.
		t.insertRow(0);
		// The merged cell now answers for (0,2) as well.
		assertSame(top, t.getChildAt(0, 2));
		assertEquals(4, t.getRows());

		// Split it into one cell per row.
		t.split(false);
		assertSame(top, t.getChildAt(0, 0));
		assertNotSame(top, t.getChildAt(0, 1));
		assertNotSame(t.getChildAt(0, 1), t.getChildAt(0, 2));

		int count = t.getChildCount();
		// Removing row 3 takes one cell from each of the three columns, so the count drops by 3.
		// Removing column 0 takes the original member out of the table.
		t.removeRow(3);
		assertEquals(3, t.getRows());
		assertEquals(count - 3, t.getChildCount());
		t.removeColumn(0);
		assertEquals(2, t.getCols());
		assertFalse(t.isAncestorOf(top));

		// A copy keeps the layout.
		VisualTable copy = (VisualTable) t.cloneNode();
		assertEquals(t.getRows(), copy.getRows());
		assertEquals(t.getChildCount(), copy.getChildCount());
		assertEquals(copy.getIndex(copy.getChildAt(1, 2)), t.getIndex(t.getChildAt(1, 2)));
	}

	public void testExportHTML() throws Exception {
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas c = page();
		group.add(c);
		StringWriter s = new StringWriter();
		BufferedWriter out = new BufferedWriter(s);
		HTMLResourceManager rm = new HTMLResourceManager();
		c.exportHTML(out, "", rm, new StyleSheetManager(), null);
		// The BufferedWriter holds text until it is flushed, so flush comes before reading the
		// StringWriter.
		out.flush();
		String html = s.toString();
		// The page becomes one div keyed by the canvas ID, sized in pixels, with members placed as
		// percentages of the page.
		assertTrue(html, html.startsWith("<div id=\"canvas." + c.getID() + "\""));
		assertTrue(html, html.indexOf("width:200px; height:100px;") > 0);
		assertTrue(html, html.indexOf("background-color:#FFFFFF") > 0 || html.indexOf("background-color:#ffffff") > 0);
		// The image sits at 10/200 = 5% from the left.
		assertTrue(html, html.indexOf("left:5%") > 0 || html.indexOf("left:5.0%") > 0);
		assertTrue(html, html.indexOf("<img") > 0);
		assertTrue(html, html.indexOf("Hello") > 0);
		assertTrue(html, html.trim().endsWith("</div>"));
	}
}
