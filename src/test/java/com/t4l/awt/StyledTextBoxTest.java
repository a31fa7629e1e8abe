/*
 * Exercises StyledTextBox layout and editing. createBox fills a box of a chosen width with
 * 12-point Dialog text, with spell checking off. The tests read the rows of its TextBoxLayout for
 * wrapping, paragraph breaks and hit testing, and then edit through selection, insert and special
 * keys. The last test draws a justified DetailedTextLayout with controls included and finds the
 * red squiggle pixels to check that they span the misspelled word.
 */
package com.t4l.awt;

import com.t4l.text.BasicElement;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;

import junit.framework.TestCase;

public class StyledTextBoxTest extends TestCase {

	private StyledTextBox createBox(String text, float width) {
		StyledTextBox box = new StyledTextBox();
		box.setText(text);
		box.setAttributes(0, text.length(), null, null, "Dialog", 12, null, null, null, null, null, null, null, null, null, null, null);
		box.setSpellCheckEnabled(false);
		// The box is 400 high, so only the width decides where rows wrap.
		box.setBounds(new Rectangle2D.Float(10, 20, width, 400));
		return box;
	}

	public void testWrapping() {
		String text = "one two three four five six seven eight";
		StyledTextBox wide = createBox(text, 2000);
		// At a width of 2000 the whole sentence fits on one row.
		assertEquals(1, wide.getLayout().rows.length);

		StyledTextBox narrow = createBox(text, 70);
		TextBoxLayout layout = narrow.getLayout();
		assertTrue(layout.rows.length > 2);
		// rows cover the text in order, and no row is wider than the box
		assertEquals(0, layout.rows[0].start);
		for (int i = 1; i < layout.rows.length; i++) {
			assertEquals(layout.rows[i - 1].end, layout.rows[i].start);
			assertTrue(layout.rows[i].baseline > layout.rows[i - 1].baseline);
		}
		assertEquals(text.length(), layout.rows[layout.rows.length - 1].end);
		for (int i = 0; i < layout.rows.length; i++) {
			assertTrue(layout.rows[i].advance <= 70);
		}
		// More rows at width 70 must make the box taller than the single row at 2000.
		assertTrue(narrow.getHeight(narrow.getFontRenderContext(), 70) > wide.getHeight(wide.getFontRenderContext(), 2000));
	}

	public void testLineBreaksMakeParagraphs() {
		TextBoxLayout layout = createBox("ab\n\ncd", 2000).getLayout();
		// "ab\n" fills row 0. The empty paragraph between the two newlines is row 1, which starts
		// at 3 and has no layout. "cd" starts at 4.
		assertEquals(3, layout.rows.length);
		assertNull(layout.rows[1].layout);
		assertEquals(3, layout.rows[1].start);
		assertEquals(4, layout.rows[2].start);
	}

	public void testHitTesting() {
		StyledTextBox box = createBox("one two three four five six seven eight", 70);
		TextBoxLayout layout = box.getLayout();
		TextBoxLayout.Row second = layout.rows[1];
		// the left edge of the second row is the start of its text
		TextHitInfo hit = box.getTextHitInfo(new Point2D.Double(second.x - 5, second.baseline));
		assertEquals(second.start, hit.getInsertionIndex());
		// far below the text gives the last row
		TextBoxLayout.Row last = layout.rows[layout.rows.length - 1];
		hit = box.getTextHitInfo(new Point2D.Double(last.x + 1000, last.baseline + 1000));
		// A point far below and right of the text hits the last character, index end - 1.
		assertEquals(last.end - 1, hit.getCharIndex());
		// the caret at a row start is drawn on that row
		Rectangle2D caret = box.getTextLocation(TextHitInfo.leading(second.start));
		// The caret's centre must lie within the row's ascent plus descent of the second row's
		// baseline, not at the end of the first row.
		assertEquals(second.baseline, caret.getCenterY(), second.ascent + second.descent);
	}

	public void testEditing() {
		StyledTextBox box = createBox("hello", 200);
		box.setEditing(true);
		// This puts the caret at index 5, the end of "hello".
		box.setSelection(5, -1);
		box.insert(" world");
		assertEquals("hello world", box.getText());
		// With no selection, backspace removes the character before the caret and reports the key
		// as handled.
		assertTrue(box.processSpecialKey(KeyEvent.VK_BACK_SPACE, false));
		assertEquals("hello worl", box.getText());
		// Selecting 0 to 5 makes insert replace "hello", and the caret ends after "bye" at 3.
		box.setSelection(0, 5);
		box.insert("bye");
		assertEquals("bye worl", box.getText());
		assertEquals(3, box.getSelectionStart());
	}

	public void testPlaceholderIsReplaced() {
		StyledTextBox box = createBox("Type here", 200);
		// With this set, entering editing empties the placeholder text.
		box.setDeleteTextWhenEditingBegins(true);
		box.setEditing(true);
		assertEquals("", box.getText());
		box.insert('x');
		assertEquals("x", box.getText());
	}

	/**
	 * Justifying a row moves its misspelled word to the right, and the squiggle under the word
	 * moves with it instead of staying where the word was before.
	 */
	public void testSquiggleFollowsJustifiedWord() {
		String text = "hello wrold again";
		AttributedString s = new AttributedString(text);
		s.addAttribute(TextAttribute.FONT, new Font("Dialog", Font.PLAIN, 12));
		// Characters 6 to 11 are the word "wrold".
		s.addAttribute(BasicElement.Misspelling, "wrold", 6, 11);
		FontRenderContext frc = new FontRenderContext(null, true, true);
		// Justifying to 300 spreads the words, pushing "wrold" past x = 100.
		DetailedTextLayout layout = new DetailedTextLayout(s.getIterator(), frc).getJustifiedLayout(300);
		// The black boxes of the word's first and last characters give its left and right edges.
		float wordLeft = (float) layout.getBlackBoxBounds(6, 7).getBounds2D().getX();
		float wordRight = (float) layout.getBlackBoxBounds(10, 11).getBounds2D().getMaxX();
		assertTrue(wordLeft > 100);

		BufferedImage image = new BufferedImage(320, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 320, 40);
		g.setColor(Color.black);
		// This hint makes draw include control marks such as the misspelling squiggle.
		g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		layout.draw(g, 0, 20);
		g.dispose();
		int min = Integer.MAX_VALUE, max = -1;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				Color c = new Color(image.getRGB(x, y));
				// Only reddish pixels count; black text and the white background fail this test.
				if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80) {
					min = Math.min(min, x);
					max = Math.max(max, x);
				}
			}
		}
		// Both ends of the squiggle must be within 3 pixels of the word's edges.
		assertTrue("squiggle from " + min + " to " + max, Math.abs(min - wordLeft) < 3 && Math.abs(max - wordRight) < 3);
	}
}
