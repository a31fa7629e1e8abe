/*
 * Makes an editable rich-text box into a canvas member by wrapping a StyledTextBox, which owns the
 * text, character attributes, selection and layout rectangle, and forwarding editing, font, fill,
 * link and drawing calls to it. Most mutators do nothing while the member is locked. They act on
 * the selection, or on all the text when nothing is selected. The rectangle is held both in the
 * RECTANGLE_KEY property and in the wrapped box, and setValue keeps the two in step, while the
 * inherited transform places the box on a canvas; transform moves scaling into that rectangle. For
 * XML and Java serialization, paints that aren't plain colors and hyperlinks are stripped into
 * TextRun records and reapplied on load.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.job.JobManager;
import com.t4l.math.Equations;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.HasAttributedString;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The wrapped textBox holds all text state; fill only caches a foreground paint, and the other
 * fields control drawing, placeholder text and resizing.
 */
public class VisualTextBox extends VisualMember implements Fillable, BackgroundFillable, HasAttributedString, HasFont, HasMultipleFills, Serializable, Flippable, HasSelectionState {

	/**
	 * The String constructor cuts longer text to this many characters, so 25000 characters become
	 * the first 20000.
	 */
	public static final int CHARACTER_LIMIT = 20000;

	public static final long serialVersionUID = 4677602179754315132L;

	static public final int DEFAULT_DIMENSION = 200;

	/**
	 * When true, proofTransform returns every transform unchanged; when false, each transform is
	 * reduced to one that maps the box onto an upright rectangle, dropping rotation and skew.
	 */
	public static boolean ALLOWS_ALL_TRANSFORMS = true;

	/**
	 * Counts up from zero past the three SwingConstants values in use: 0 is CENTER and 1 is TOP,
	 * while 2 matches none of them, so the result is 2 with the standard constants; the loop keeps
	 * the value distinct even if those constants were different.
	 */
	private static final int getVerticalAlignmentValue() {
		int i = 0;
		while (i == SwingConstants.TOP || i == SwingConstants.BOTTOM || i == SwingConstants.CENTER) {
			i++;
		}
		return i;
	}

	/**
	 * A vertical alignment value for vertical justification.  It is chosen
	 * so that it differs from SwingConstants.TOP, SwingConstants.BOTTOM and
	 * SwingConstants.CENTER.
	 */
	public static final int ALIGN_VERTICAL_JUSTIFIED = getVerticalAlignmentValue();

	/**
	 * The property's string value is "top", "center", "bottom" or "justified";
	 * setVerticalAlignment writes it and getVerticalAlignment reads it back.
	 */
	public static String VERTICAL_ALIGNMENT_KEY = "vertical alignment";

	/**
	 * The property holds the untransformed text rectangle, and setValue copies every write of it
	 * into textBox as well.
	 */
	public final static String RECTANGLE_KEY = "rectangle";
	public final static String BACKGROUND_KEY = "background";
	/**
	 * Boolean property; when it is unset, the background fill counts as inactive.
	 */
	public final static String BACKGROUND_ACTIVE_KEY = "background_active";

	public void checkSpelling() {
		textBox.checkSpelling(true);
	}

	/**
	 * Returns this box's link targets with stored references resolved. Long values become the
	 * document objects with that ID when those are canvases, and navigation names become the next,
	 * previous, first or last canvas of the group that holds this canvas. Values that can't be
	 * resolved stay as they were; unknown IDs and non-canvas objects are reported on standard
	 * error. A non-null c keeps only elements that are instances of c, and a null c returns
	 * everything.
	 */
	public Object[] getLinks(Class c) {
		VisualCanvas myCanvas = getCanvas();
		Object[] obj = textBox.getLinks(null);
		if (myCanvas != null) {
			VisualCanvasGroup myGroup = (VisualCanvasGroup) getCanvas().getParent();
			if (myGroup != null) {
				for (int i = 0; i < obj.length; i++) {
					if (obj[i] instanceof Long) {
						long val = ((Long) obj[i]).longValue();
						Object ob = (Object) myGroup.getDocument().getObjectID(val);
						if (ob instanceof VisualCanvas) {
							obj[i] = ob;
						} else if (ob == null) {
							System.err.println("Missing object id: " + val);
						} else {
							System.err.println("Unrecognized link type " + ob.getClass().getName());
						}
					} else if (obj[i] instanceof String) {
						Object k = null;
						if (obj[i].equals(Links.LINK_NEXT)) {
							k = myGroup.getNextCanvas(myCanvas);
						} else if (obj[i].equals(Links.LINK_PREVIOUS)) {
							k = myGroup.getPreviousCanvas(myCanvas);
						} else if (obj[i].equals(Links.LINK_FIRST)) {
							k = myGroup.getFirstCanvas();
						} else if (obj[i].equals(Links.LINK_LAST)) {
							k = myGroup.getLastCanvas();
						}
						// A name that isn't one of the four navigation names, or one with no
						// matching canvas, leaves the string in place.
						if (k != null) obj[i] = k;
					}
				}
			}
		}
		if (c != null) {
			Vector v = new Vector();
			for (int i = 0; i < obj.length; i++) {
				if (c.isInstance(obj[i])) {
					v.add(obj[i]);
				}
			}
			obj = v.toArray();
			return obj;
		} else {
			return obj;
		}
	}

	public boolean isDeleteTextWhenEditingBegins() {
		return textBox.isDeleteTextWhenEditingBegins();
	}

	public void setDeleteTextWhenEditingBegins(boolean newValue) {
		textBox.setDeleteTextWhenEditingBegins(newValue);
	}

	/**
	 * A text box takes no child nodes and resizes without keeping its proportions.
	 */
	public boolean canAcceptChild(DocumentNode n) {
		return false;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public boolean scalesProportionally() {
		return false;
	}

	/**
	 * The state is the two-element int array from getSelection, start then end; setSelectionState
	 * expects the same shape.
	 */
	public Object getSelectionState() {
		return getSelection();
	}

	public void setSelectionState(Object obj) {
		int[] i = (int[]) obj;
		setSelection(i[0], i[1]);
	}

	/**
	 * The caret is measured against this member's getBounds() instead of the stored text
	 * rectangle. Those bounds are swapped in for the call and then put back, which leaves textBox
	 * as it was.
	 */
	public Shape getCaretShape() {
		Rectangle2D oldBounds = (Rectangle2D) textBox.bounds.clone();
		textBox.bounds = this.getBounds();
		Shape s = textBox.getCaretShape();
		textBox.bounds = oldBounds;
		return s;
	}

	/**
	 * Mirrors the box inside the given bounds. It flips three corners (top-left, top-right,
	 * bottom-left) with MiscAWT and applies the affine transform that carries the old corners onto
	 * the flipped ones, since three point pairs fix an affine map exactly.
	 */
	public void flipHorizontal(Rectangle2D bounds) {
		if (isLocked()) return;
		Rectangle2D myBounds = getBounds();
		Point2D oldP1 = new Point2D.Double(myBounds.getX(), myBounds.getY());
		Point2D oldP2 = new Point2D.Double(myBounds.getX() + myBounds.getWidth(), myBounds.getY());
		Point2D oldP3 = new Point2D.Double(myBounds.getX(), myBounds.getY() + myBounds.getHeight());
		Point2D newP1 = MiscAWT.flipHorizontal(oldP1, bounds);
		Point2D newP2 = MiscAWT.flipHorizontal(oldP2, bounds);
		Point2D newP3 = MiscAWT.flipHorizontal(oldP3, bounds);
		this.transform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3));
	}

	/**
	 * A non-empty link under the point gives the link cursor; null lets the caller use its own
	 * cursor.
	 */
	public Cursor getCursor(Point2D p) {
		Object link = getLink(p);
		if (link != null && !link.equals("")) {
			return Links.getLinksCursor();
		} else {
			return null;
		}
	}

	/**
	 * p is in canvas coordinates and is mapped back through the inverse member transform into the
	 * text box's own space before the hit test; points outside the rectangle give null. Numeric
	 * links are document object IDs and are looked up, while any other link value is returned as
	 * stored. A transform that can't be inverted becomes a RuntimeException.
	 */
	public Object getLink(Point2D p) {
		try {
			p = getTransform().createInverse().transform(p, null);
			if (!getBounds(false, true).contains(p)) {
				return null;
			}
			Object obj = textBox.getHyperlink(p);
			if (!(obj instanceof Number)) return obj;
			return getDocument().getObjectID(((Number) obj).longValue());
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Hyperlink color states default to on and are off only when the canvas group has a
	 * HYPERLINK_COLOR_STATES value of false. A null p is passed on unmapped; any other point is
	 * mapped into the box's own space, as in getLink.
	 */
	public boolean setMouse(Point2D p, int id, boolean useRectangularBounds) {
		try {
			VisualCanvasGroup vcg = this.getCanvas().getCanvasGroup();
			Object o = Boolean.TRUE;
			if (vcg != null && vcg.getValue(Links.HYPERLINK_COLOR_STATES) != null) {
				o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
			}
			boolean colorLinks = ((Boolean) o).booleanValue();

			if (p != null) {
				p = getTransform().createInverse().transform(p, null);
			}
			return textBox.setMouse(p, id, colorLinks);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public String getLinkType(Point2D p) {
		return Links.getLinkType(getLink(p));
	}

	/**
	 * Uses the same corner mapping as flipHorizontal, but flips across the horizontal axis of the
	 * given bounds.
	 */
	public void flipVertical(Rectangle2D bounds) {
		if (isLocked()) return;
		Rectangle2D myBounds = getBounds();
		Point2D oldP1 = new Point2D.Double(myBounds.getX(), myBounds.getY());
		Point2D oldP2 = new Point2D.Double(myBounds.getX() + myBounds.getWidth(), myBounds.getY());
		Point2D oldP3 = new Point2D.Double(myBounds.getX(), myBounds.getY() + myBounds.getHeight());
		Point2D newP1 = MiscAWT.flipVertical(oldP1, bounds);
		Point2D newP2 = MiscAWT.flipVertical(oldP2, bounds);
		Point2D newP3 = MiscAWT.flipVertical(oldP3, bounds);
		this.transform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3));
	}

	/**
	 * Writes, in this order, a copy of the box whose document has had its non-color paints and
	 * hyperlinks removed by stripPaintRuns, the removed attributes as a Vector of TextRun records,
	 * and the inherited data. readObject reads the same sequence and must keep matching it.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		DefaultStyledDocument document = textBox.createDocument(false);
		Vector v = stripPaintRuns(document);
		StyledTextBox box2 = new StyledTextBox(textBox);
		try {
			// Run collapsing and spell checking are off while the stripped document is installed,
			// so the copy takes the document as built. The finally block turns both back on even
			// if setDocument throws.
			box2.shouldCollapseRuns(false);
			box2.shouldRunSpellcheck(false);
			box2.setDocument(document);
		} finally {
			box2.shouldCollapseRuns(true);
			box2.shouldRunSpellcheck(true);
		}

		out.writeObject(box2);
		out.writeObject(v);
		super.writeObjectData(out);
	}

	/**
	 * Field initializers of this class don't run during deserialization, so drawCursor and fill
	 * are set here by hand, and shrinkToText, which isn't assigned here, stays false. Each TextRun
	 * is restored only after the box itself has been read, because restoring writes into that box.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		drawCursor = true;
		fill = Color.black;
		textBox = (StyledTextBox) in.readObject();
		Vector v = (Vector) in.readObject();
		for (int i = 0; i < v.size(); i++) {
			((TextRun) v.get(i)).restore(textBox);
		}
		super.readObjectData(in);
	}

	public boolean isBackgroundFillActive() {
		Boolean b = (Boolean) getValue(BACKGROUND_ACTIVE_KEY);
		if (b == null) {
			return false;
		} else {
			return b.booleanValue();
		}
	}

	public void setBackgroundFillActive(boolean b) {
		if (isLocked()) return;
		setValue(BACKGROUND_ACTIVE_KEY, new Boolean(b));
	}

	/**
	 * Lets the caret be hidden while controls are drawn. paintMember passes the flag to
	 * textBox.draw only when the rendering hints ask for controls.
	 */
	public boolean drawCursor = true;

	/**
	 * Last foreground paint seen. getFill returns it for empty text, which has no character to
	 * read a foreground from.
	 */
	Paint fill = Color.black;
	protected StyledTextBox textBox = new StyledTextBox();

	/**
	 * Shared by all instances. It holds "class-name id" keys of the resource managers that have
	 * already received the XML comment explaining runs, so that comment is written once per
	 * manager.
	 */
	private static Vector explainedRunsYetList = new Vector();

	/**
	 * outputXML sets this to the text length at save time, and the XML constructor compares it
	 * with the loaded length.
	 */
	public static final String SAVED_TEXT_LENGTH_KEY = "saved_text_length_key";

	public DefaultStyledDocument createDocument(boolean removeFloats) {
		return textBox.createDocument(removeFloats);
	}

	public void setAttributedString(AttributedString s) {
		textBox.setAttributedString(s);
		if (isShrinkToText()) shrinkToText();
	}

	public String getText() {
		return textBox.getText();
	}

	public void setText(String text) {
		textBox.setText(text);
		if (isShrinkToText()) shrinkToText();
	}

	/**
	 * Returns the run of letters around the character hit at p, with its attributes, and stores
	 * the run's inclusive start and end indexes in location when location is given. For the text
	 * "hi there", a hit on index 4 widens to 3..7 and returns "there". A hit on a non-letter puts
	 * start one past end, so null is returned; null is also returned when p is null or nothing is
	 * hit.
	 */
	public AttributedString getTextAtPoint(Point2D p, int[] location) {
		AttributedString attributed = getAttributedString();
		TextHitInfo t = null;
		if (p != null) t = getTextHitInfo(p);
		if (t == null) {
			return null;
		}
		int index = t.getCharIndex();
		getText();
		int startingIndex = getStartingIndex(index);
		int endingIndex = getEndingIndex(index);
		if (startingIndex > endingIndex) return null;
		// The end index of AttributedString is exclusive, hence endingIndex + 1.
		AttributedString wordAtPoint = new AttributedString(attributed.getIterator(), startingIndex, endingIndex + 1);
		if (location != null) {
			location[0] = startingIndex;
			location[1] = endingIndex;
		}

		return wordAtPoint;
	}

	/**
	 * Walks left from index while the characters are letters and returns the index of the first
	 * letter; a non-letter at index gives index + 1. index must be a valid position in the text,
	 * or charAt throws.
	 */
	public int getStartingIndex(int index) {
		String s = getText();
		char letterAtIndex;
		int i;
		for (i = index; i >= 0; i--) {
			letterAtIndex = s.charAt(i);
			if (!Character.isLetter(letterAtIndex)) break;
		}
		int startingIndex = i + 1;
		return startingIndex;
	}

	/**
	 * Walks right from index while the characters are letters and returns the index of the last
	 * letter, inclusive. A non-letter at index gives index - 1, and a word running to the end of
	 * the text gives length - 1.
	 */
	public int getEndingIndex(int index) {
		String s = getText();
		char letterAtIndex;
		int j;
		for (j = index; j < s.length(); j++) {
			letterAtIndex = s.charAt(j);
			if (!Character.isLetter(letterAtIndex)) break;
		}
		int endingIndex = j - 1;
		return endingIndex;
	}

	/**
	 * Fits the box to a viewport. x, y and width come from the viewport. The height is the text's
	 * laid-out height at that width, plus one font size when the text ends in a line break, and
	 * never less than the viewport height. A 300 by 100 viewport with 12-point text that is 140
	 * high and ends in a newline gives 300 by 152; text 60 high gives 300 by 100.
	 */
	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
		double x = viewportBounds.getX();
		double y = viewportBounds.getY();
		double width = viewportBounds.getWidth();
		double height = viewportBounds.getHeight();
		double preferredHeight;
		float extra = 0;
		try {
			// The layout width is kept at 2 or more.
			preferredHeight = textBox.getHeight(textBox.getFontRenderContext(), Math.max(2, (float) width));
			{
				String s = getText();
				if (s.length() > 0) {
					char c = s.charAt(s.length() - 1);
					if (c == '\n' || c == '\r' || c == '\r') {
						extra = extra + getFont().getSize2D();
					}
				}
			}
			preferredHeight = preferredHeight + extra;
			if (preferredHeight < height) {
				preferredHeight = height;
			}
			setBounds(new Rectangle2D.Double(x, y, width, preferredHeight));
		} catch (RuntimeException e) {
			System.err.println("width = " + width + " height = " + height + " extra = " + extra);
			throw e;
		}
	}

	/**
	 * Rebuilds a text box from XML in a fixed order. It loads the properties and lifts the lock so
	 * the setters work, then installs the saved document and applies on top of it the runs the
	 * document couldn't hold. Alignment, text length, placeholder text and vertical alignment are
	 * settled next, and only then are the lock and spell checking restored. Cancellation is
	 * checked at the start and again before spell checking returns; either check throws
	 * UserCancelledException.
	 */
	public VisualTextBox(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		this(); // starts at 0, 0 with a size of 200 x 200
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();

		loadKeys(tag, resources);
		boolean wasLocked = isLocked();
		setLocked(false);

		boolean wasSpellCheckEnabled = textBox.isSpellCheckEnabled();
		textBox.setSpellCheckEnabled(false);
		textBox.setDocument((Document) getValue("text"));
		// Once installed, the document is removed from the property table so it lives only in
		// textBox; outputXML puts it back there only while writing.
		setValue("text", null);

		textBox.bounds = (Rectangle2D) getValue(RECTANGLE_KEY);
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if (t.getName().equalsIgnoreCase("run")) {
				TextRun run = new TextRun(t, resources);
				// Foreground runs pass their paint as the second paint argument of setAttributes,
				// and background runs pass it as the first. A hyperlink run keeps the underline
				// setting that the character at its start already has. Other run types are
				// reported and skipped.
				if (run.type.equalsIgnoreCase(StyleConstants.Foreground.toString())) {
					textBox.setAttributes(run.startOffset, run.endOffset, null, run.paint, null, -1, null, null, null, null, null, null, null, null, null, null, null);
				} else if (run.type.equalsIgnoreCase(StyleConstants.Background.toString())) {
					textBox.setAttributes(run.startOffset, run.endOffset, run.paint, null, null, -1, null, null, null, null, null, null, null, null, null, null, null);
				} else if (run.type.equalsIgnoreCase(BasicElement.Hyperlink.toString())) {
					Boolean wasUnderlined = (Boolean) textBox.getAttributes(run.startOffset).getAttribute(BasicElement.Underline);
					textBox.setAttributes(run.startOffset, run.endOffset, null, null, null, -1, null, null, null, null, null, null, null, run.link, run.linkColor, wasUnderlined, null);
				} else {
					System.err.println("Illegal attempt to set an unknown attribute \"" + run.type + "\" in a run of text.  Run types should be \"" + StyleConstants.Foreground + "\" or \"" + StyleConstants.Background + "\".");
				}
			}
		}
		// Left and justified alignment are both read as left alignment.
		String s = (String) getValue("alignment");
		// Only the first letter is checked, ignoring case; an unrecognized value leaves the
		// current alignment.
		if (s != null) {
			s = s.toLowerCase();
			if (s.startsWith("l") || s.startsWith("j")) {
				textBox.setAlignment(StyleConstants.ALIGN_LEFT);
			} else if (s.startsWith("c")) {
				textBox.setAlignment(StyleConstants.ALIGN_CENTER);
			} else if (s.startsWith("r")) {
				textBox.setAlignment(StyleConstants.ALIGN_RIGHT);
			}
		}
		int stl = getSavedTextLength();
		int gtl = getTextLength();
		// When loading produced exactly one character more than was saved, characters are deleted
		// from the end until the lengths match; with 10 saved and 11 loaded, one delete runs. Any
		// other difference is left alone. The shadow image path transient value is read first and
		// put back afterwards, so it survives the deletions.
		if (gtl == stl + 1) {
			// one character more than was saved: delete trailing characters until the saved length is restored
			String shadowImagePath = (String) getTransientValue("shadow image path");
			while (getSavedTextLength() != getTextLength()) {
				setSelection(getTextLength(), -1);
				delete();
			}
			if (shadowImagePath != null) setTransientValue("shadow image path", shadowImagePath);
		}
		setSelection(-1, -1);
		Boolean b = (Boolean) getValue("automatic_text_deletion");
		// A saved automatic_text_deletion flag turns editing off and restores the placeholder
		// behaviour. When the flag is true, the loaded text is replaced by the default
		// new-text-box string, using the attribute set textBox.getAttributes() gave before the
		// deletion. constructedWithDefaultText is also set, so setEditing can bring the
		// placeholder back later.
		if (b != null) {
			textBox.setEditing(false);
			textBox.setDeleteTextWhenEditingBegins(b.booleanValue());
			if (b.booleanValue()) {
				s = Strings.getDefaultStrings().get("newTextBoxText");

				AttributeSet attributes = textBox.getAttributes();
				textBox.delete(0, textBox.getTextLength());
				textBox.insert(s);
				constructedWithDefaultText = true;
				textBox.setAttributes(0, textBox.getTextLength(), attributes);
			}
		}
		setSelection(-1, -1);
		/** besides the paragraph alignment, a text box has a vertical alignment of the text within the box.
		 */
		Object oldV = getValue(VERTICAL_ALIGNMENT_KEY);
		// setVerticalAlignment also writes the property, turning a missing value into "top". The
		// raw loaded value is put back afterwards, so the property stays exactly as it was read.
		setVerticalAlignment(getVerticalAlignment());
		setValue(VERTICAL_ALIGNMENT_KEY, oldV);

		setLocked(wasLocked);
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		textBox.setSpellCheckEnabled(wasSpellCheckEnabled);
		textBox.shouldRunSpellcheck(false);
		// Reading the fill refreshes the cached fill field from the loaded text's foreground.
		getFill(); // forces update of fill from text box
	}

	/**
	 * With no saved length the current length is returned, so the comparison during loading finds
	 * no difference.
	 */
	protected int getSavedTextLength() {
		Number n = (Number) getValue(SAVED_TEXT_LENGTH_KEY);
		if (n == null) {
			return getTextLength();
		} else {
			return n.intValue();
		}
	}

	protected void setSavedTextLength(int i) {
		setValue(SAVED_TEXT_LENGTH_KEY, new Integer(i));
	}

	public synchronized String getXMLObjectType() {
		return "text";
	}

	/**
	 * Records one attribute of an element's character range that the saved document can't carry in
	 * full. It holds the range offsets, the attribute's key name as type (foreground, background
	 * or hyperlink) and its paint, plus the link target and link color for hyperlinks. Runs reach
	 * XML through outputXML and Java serialization through writeObject. They are reapplied by
	 * restore or by the XML constructor.
	 */
	class TextRun implements XMLSerializable, Serializable {
		int startOffset;
		int endOffset;
		Paint paint;
		String type;
		Object link;
		Paint linkColor;
		/**
		 * Writes the offsets, the type, a temporary resource manager, the paint as XML text, the
		 * link with document nodes replaced by their IDs, and the link color as XML text;
		 * readObject reads the same sequence back.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeInt(startOffset);
			out.writeInt(endOffset);
			out.writeObject(type);
			TempFileResourceManager rm = new TempFileResourceManager();
			String s = XMLUtils.encode(paint, rm);
			out.writeObject(rm);
			out.writeObject(s);
			out.writeObject(encode(link));
			s = XMLUtils.encode(linkColor, rm);
			out.writeObject(s);
		}
		/**
		 * A document node is stored as its ID in a Long, which getLinks and getLink later resolve
		 * against the document; other link values pass through unchanged.
		 */
		private Object encode(Object obj) {
			if (obj instanceof DocumentNode)
				return new Long(((DocumentNode) obj).getID());
			else
				return obj;
		}
		/**
		 * Each paint string is one XML element. The element name becomes the decode type, and the
		 * text between the first '>' and the last '<' becomes its content, so "<tag>body</tag>"
		 * gives type "tag" and content "body". Resources used by the paints come from the manager
		 * read before them.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			startOffset = in.readInt();
			endOffset = in.readInt();
			type = (String) in.readObject();
			String s, xmlType;
			TempFileResourceManager rm = (TempFileResourceManager) in.readObject();
			s = ((String) in.readObject()).trim();
			xmlType = s.substring(1, s.indexOf(">"));
			s = s.substring(s.indexOf(">") + 1);
			s = s.substring(0, s.lastIndexOf("<"));
			paint = (Paint) XMLUtils.decode(xmlType, s, rm.getTable());
			link = in.readObject();
			s = ((String) in.readObject()).trim();
			xmlType = s.substring(1, s.indexOf(">"));
			s = s.substring(s.indexOf(">") + 1);
			s = s.substring(0, s.lastIndexOf("<"));
			linkColor = (Paint) XMLUtils.decode(xmlType, s, rm.getTable());
		}
		/**
		 * A background run puts its paint in the background argument, and every other run type
		 * puts it in the foreground argument. The link and the link color are passed for every
		 * run.
		 */
		public void restore(StyledTextBox box) {
			boolean background = StyleConstants.Background.toString().equalsIgnoreCase(type);
			box.setAttributes(startOffset, endOffset, background ? paint : null, background ? null : paint, null, -1, null, null, null, null, null, null, null, link, linkColor, null, null);
		}
		/**
		 * Reads the keys start, end, type, paint, link and linkColor from the run's XML. start and
		 * end must be present, because a missing number fails when it is unboxed.
		 */
		public TextRun(XMLTag tag, Hashtable resources) {
			Hashtable properties = new Hashtable();
			VisualTextBox.loadKeys(tag, resources, properties);
			startOffset = ((Number) properties.get("start")).intValue();
			endOffset = ((Number) properties.get("end")).intValue();
			type = (String) properties.get("type");
			paint = (Paint) properties.get("paint");
			link = properties.get("link");
			linkColor = (Paint) properties.get("linkColor");
		}
		public TextRun(int startOffset, int endOffset, Paint paint, String type, Object link, Paint linkColor) {
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.type = type;
			this.paint = paint;
			this.link = link;
			this.linkColor = linkColor;
		}
		public String toString() {
			return "TextRun[startOffset=" + startOffset + " endOffset=" + endOffset + " type=" + type + " paint=" + paint + " link=" + link + " linkColor=" + linkColor + "]";
		}
		/**
		 * Skips a run that has an empty-string link and no paint. It writes start, end and type,
		 * then the paint if there is one. The link (as an ID for document nodes) and its color are
		 * written only when the link is non-empty. explainedRunsYetList makes the explanatory
		 * comment print once per resource manager.
		 */
		public void outputXML(PrintStream out, String offset, ResourceManager rm) {
			if (link != null && link.equals("") && paint == null) return;
			String key = rm.getClass().getName() + " " + rm.getID();
			if (!explainedRunsYetList.contains(key)) {
				out.println(offset + "<!-- Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them. -->");
				explainedRunsYetList.add(key);
			}
			out.println(offset + "<run>");
			out.println(offset + "\t<key>start</key>");
			out.println(offset + "\t<number>" + startOffset + "</number>");
			out.println(offset + "\t<key>end</key>");
			out.println(offset + "\t<number>" + endOffset + "</number>");
			out.println(offset + "\t<key>type</key>");
			out.println(offset + "\t<string>" + type + "</string>");
			if (paint != null) {
				out.println(offset + "\t<key>paint</key>");
				out.println(offset + "\t" + XMLUtils.encode(paint, rm));
			}
			if (link != null && !link.equals("")) {
				out.println(offset + "\t<key>link</key>");
				out.println(offset + "\t" + XMLUtils.encode(encode(link), rm));
				if (linkColor != null) {
					out.println(offset + "\t<key>linkColor</key>");
					out.println(offset + "\t" + XMLUtils.encode(linkColor, rm));
				}
			}
			out.println(offset + "</run>");
		}
	}

	public void translateFill(double dx, double dy) {
	}

	/**
	 * The text itself is the string form.
	 */
	public String toString() {
		return getText();
	}

	/**
	 * Collects runs for foreground and background paints that are not opaque colors and for hyperlinks.
	 * Paints that are not colors and hyperlinks are removed from the document's attributes;
	 * translucent colors stay in the document and are also returned as runs.
	 */
	private synchronized Vector stripPaintRuns(DefaultStyledDocument doc) {
		// Visits every leaf element of every paragraph. currentAttributes becomes a fresh copy
		// whenever something is removed, so comparing it with originalAttributes shows whether the
		// element must be rewritten. An element at 5..12 with a gradient foreground gives the run
		// (5, 12, gradient, foreground) and loses its foreground. A color with alpha 128 is
		// recorded but kept in place, and an opaque color records nothing.
		Vector v = new Vector();
		Element root = doc.getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			Element paragraph = root.getElement(i);
			for (int j = 0; j < paragraph.getElementCount(); j++) {
				Element e = paragraph.getElement(j);
				AttributeSet currentAttributes = e.getAttributes();
				AttributeSet originalAttributes = currentAttributes;
				if (currentAttributes.isDefined(StyleConstants.Foreground)) {
					Object obj = currentAttributes.getAttribute(StyleConstants.Foreground);
					if (!(obj instanceof Color) || ((Color) obj).getAlpha() < 255) {
						if (!(obj instanceof Color)) {
							MutableAttributeSet m = new SimpleAttributeSet();
							m.addAttributes(currentAttributes);
							m.removeAttribute(StyleConstants.Foreground);
							currentAttributes = m;
						}
						v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), (Paint) obj, StyleConstants.Foreground.toString(), null, null));
					}
				}
				if (currentAttributes.isDefined(StyleConstants.Background)) {
					Object obj = currentAttributes.getAttribute(StyleConstants.Background);
					if (!(obj instanceof Color) || ((Color) obj).getAlpha() < 255) {
						if (!(obj instanceof Color)) {
							MutableAttributeSet m = new SimpleAttributeSet();
							m.addAttributes(currentAttributes);
							m.removeAttribute(StyleConstants.Background);
							currentAttributes = m;
						}
						v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), (Paint) obj, StyleConstants.Background.toString(), null, null));
					}
				}
				// A defined hyperlink is removed together with its link foreground and recorded as
				// a run with no paint.
				if (currentAttributes.isDefined(BasicElement.Hyperlink)) {
					Object obj = currentAttributes.getAttribute(BasicElement.Hyperlink);
					Object obj2 = currentAttributes.getAttribute(BasicElement.HyperlinkForeground);
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(currentAttributes);
					m.removeAttribute(BasicElement.Hyperlink);
					m.removeAttribute(BasicElement.HyperlinkForeground);
					currentAttributes = m;
					v.add(new TextRun(e.getStartOffset(), e.getEndOffset(), null, BasicElement.Hyperlink.toString(), obj, (Paint) obj2));
				}
				if (currentAttributes != originalAttributes) {
					// replace=true swaps in the edited copy, so the removed keys are gone rather
					// than merged back in.
					doc.setCharacterAttributes(e.getStartOffset(), e.getEndOffset() - e.getStartOffset(), currentAttributes, true);
				}
			}
		}
		return v;
	}

	/**
	 * Writes the box as XML. The placeholder flag and current rectangle are stored as properties,
	 * and the text length is recorded. Runs are stripped from a fresh copy of the document and the
	 * alignment is stored as a word. The stripped document sits in the "text" property just long
	 * enough for the inherited writer to emit it, and the runs follow that output.
	 */
	public synchronized void outputXML(PrintStream out, String offset, ResourceManager rm) {
		getLinks(null);
		boolean wasLocked = isLocked();
		setValue("automatic_text_deletion", new Boolean(isDeleteTextWhenEditingBegins()));
		// The lock is lifted briefly because setBounds ignores calls on a locked member.
		setLocked(false);
		DefaultStyledDocument doc = textBox.createDocument(false);
		Vector runs = stripPaintRuns(doc);
		setBounds(textBox.bounds);
		setSavedTextLength(getTextLength());
		// Only the first paragraph's alignment is saved. The cast relies on the elements of a
		// DefaultStyledDocument being mutable attribute sets. An undefined alignment is saved as
		// "center", and an unrecognized number throws.
		Object alignment = ((MutableAttributeSet) doc.getParagraphElement(0)).getAttribute(StyleConstants.Alignment);
		int i = StyleConstants.ALIGN_CENTER;
		if (alignment instanceof Integer) {
			i = ((Integer) alignment).intValue();
		}
		String s;
		if (i == StyleConstants.ALIGN_RIGHT) {
			s = "right";
		} else if (i == StyleConstants.ALIGN_LEFT) {
			s = "left";
		} else if (i == StyleConstants.ALIGN_JUSTIFIED) {
			s = "justified";
		} else if (i == StyleConstants.ALIGN_CENTER) {
			s = "center";
		} else {
			throw new RuntimeException("Unrecognized alignment type: " + i);
		}
		setValue("alignment", s);
		setValue("text", doc);
		setLocked(wasLocked);
		super.outputXML(out, offset, rm);
		for (int k = 0; k < runs.size(); k++) {
			((TextRun) runs.get(k)).outputXML(out, offset, rm);
		}
		setValue("text", null); // the document was only needed for writing
	}

	/**
	 * Makes this box a copy of c: its inherited member state, cached fill, a clone of its text
	 * box, its rectangle and its alignment. The setBounds call on the source first pushes its text
	 * rectangle into its own rectangle property. Anything that isn't a VisualTextBox throws
	 * IllegalArgumentException.
	 */
	public synchronized void assign(Object c) {
		if (c instanceof VisualTextBox) {
			super.assignMember((VisualMember) c, false);
			VisualTextBox t = (VisualTextBox) c;
			t.setBounds(t.getBounds(false, false));
			fill = t.fill;
			// The clone's bounds are then set again through setBounds, so this box's property and
			// the cloned text box agree.
			textBox = (StyledTextBox) t.textBox.clone();
			setBounds(t.getBounds(false, false));
			this.setAlignment(t.getAlignment());
		} else {
			throw new IllegalArgumentException("Was expecting a VisualTextBox, instead received a " + c.getClass().getName());
		}
	}

	public synchronized int[] getSelection() {
		return textBox.getSelection();
	}

	public synchronized Rectangle2D getTextLocation(TextHitInfo hit) {
		return textBox.getTextLocation(hit);
	}

	public synchronized boolean processSpecialKey(int keyCode, boolean isShiftDown) {
		if (isLocked()) return false;
		return textBox.processSpecialKey(keyCode, isShiftDown);
	}

	public synchronized boolean isEditing() {
		return textBox.isEditing();
	}

	public synchronized int getAlignment() {
		return textBox.getAlignment();
	}

	public synchronized AttributedString getAttributedString() {
		return textBox.getAttributedString();
	}

	public synchronized TextHitInfo getTextHitInfo(Point2D p) {
		return textBox.getTextHitInfo(p);
	}

	public synchronized boolean setAlignment(int alignment) {
		if (isLocked()) return false;
		if (textBox.setAlignment(alignment)) {
			invalidateShadow();
			return true;
		}
		return false;
	}

	/**
	 * The text length is read before the editing state changes. When editing ends on an empty box
	 * that began with placeholder text and was never marked used, the placeholder is inserted
	 * again with the current attributes and placeholder deletion is turned back on. Any other end
	 * of editing marks the box as used. The background job manager becomes active when editing
	 * stops and inactive when it starts.
	 */
	public synchronized boolean setEditing(boolean b) {
		int i = getTextLength();
		boolean changed = textBox.setEditing(b);
		if (!b && changed) {
			if (i == 0 && constructedWithDefaultText && getValue("text.box.used") == null) {
				textBox.setDeleteTextWhenEditingBegins(true);
				AttributeSet attributes = textBox.getAttributes();
				textBox.delete(0, textBox.getTextLength());
				textBox.insert(Strings.getDefaultStrings().get("newTextBoxText"));
				textBox.setAttributes(0, textBox.getTextLength(), attributes);
				textBox.setSelection(-1, -1);
			} else {
				setValue("text.box.used", Boolean.TRUE);
			}
		}
		if (changed) {
			setDirty(true);
			JobManager.background.setActive(b == false);
		}
		return changed;
	}

	public synchronized void setSelection(int start, int end) {
		textBox.setSelection(start, end);
	}

	/**
	 * A mouse event that the text box consumes also puts this member into editing mode.
	 */
	public synchronized boolean handleMouseEvent(MouseEvent e, Point2D p) {
		if (textBox.handleMouseEvent(e, p)) {
			setEditing(true);
			return true;
		} else {
			return false;
		}
	}

	public synchronized void setFontName(String name) {
		if (isLocked()) return;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		// This selection rule is shared by the font, link and attribute setters: when both ends
		// are -1 nothing is selected and the whole text changes, and when only one end is -1 the
		// change is dropped.
		if (selectionStart == -1 && selectionEnd == -1) {
			selectionStart = 0;
			selectionEnd = textBox.getTextLength();
		} else if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}

		textBox.setAttributes(selectionStart, selectionEnd, null, null, name, -1, null, null, null, null, null, null, null, null, null, null, null);
		setDirty(true);
	}

	/**
	 * Turns the text's glyph outlines into a filled, unstroked VisualShape in canvas coordinates,
	 * with the same fill and shadow settings. The selection is set to (0, -1) while the fill and
	 * outline are read, and the saved selection is restored at the end. Every subpath of the shape
	 * is closed.
	 */
	public synchronized VisualShape toShape() {
		int[] i = getSelection();
		setSelection(0, -1);
		Paint p = getFill();
		textBox.bounds = getBounds(false, true);
		VisualShape s = new VisualShape(textBox.getShape());
		s.setFill(p);
		s.setFillActive(true);
		s.setStrokeActive(false);
		s.transform(getTransform());
		for (int a = 0; a < s.getPathCount(); a++) {
			s.setPathClosed(a, true);
		}
		s.setShadowActive(isShadowActive());
		s.setShadowAlpha(getShadowAlpha());
		s.setShadowColor(getShadowColor());
		s.setShadowDiffusion(getShadowDiffusion());
		s.setShadowOffset(getShadowOffset());
		s.setShadowTheta(getShadowTheta());
		setSelection(i[0], i[1]);
		return s;
	}

	public synchronized void setFontSize(float size) {
		if (isLocked()) return;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		if (selectionStart == -1 && selectionEnd == -1) {
			selectionStart = 0;
			selectionEnd = textBox.getTextLength();
		} else if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}
		textBox.setAttributes(selectionStart, selectionEnd, null, null, null, size, null, null, null, null, null, null, null, null, null, null, null);
		setDirty(true);
	}

	public synchronized void setFontBold(boolean b) {
		if (isLocked()) return;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		if (selectionStart == -1 && selectionEnd == -1) {
			selectionStart = 0;
			selectionEnd = textBox.getTextLength();
		} else if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}
		textBox.setAttributes(selectionStart, selectionEnd, null, null, null, -1, new Boolean(b), null, null, null, null, null, null, null, null, null, null);
		setDirty(true);
	}

	public synchronized void setFontItalic(boolean b) {
		if (isLocked()) return;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		if (selectionStart == -1 && selectionEnd == -1) {
			selectionStart = 0;
			selectionEnd = textBox.getTextLength();
		} else if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}

		textBox.setAttributes(selectionStart, selectionEnd, null, null, null, -1, null, new Boolean(b), null, null, null, null, null, null, null, null, null);
		setDirty(true);
	}

	public synchronized void setFontUnderline(boolean b) {
		if (isLocked()) return;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		if (selectionStart == -1 && selectionEnd == -1) {
			selectionStart = 0;
			selectionEnd = textBox.getTextLength();
		} else if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}
		// The plain underline argument and the link underline argument both receive the same
		// value.
		textBox.setAttributes(selectionStart, selectionEnd, null, null, null, -1, null, null, null, null, null, new Boolean(b), null, null, null, new Boolean(b), null);
		setDirty(true);
	}

	/**
	 * True for an explicit underline, or for a non-empty link whose link underline is unset or
	 * true. A link whose link underline is false, with no plain underline, reads as not
	 * underlined.
	 */
	public boolean isFontUnderline() {
		Object underline = getAttributes().getAttribute(BasicElement.Underline);
		if (underline != null && ((Boolean) underline).booleanValue()) return true;
		Object link = getAttributes().getAttribute(BasicElement.Hyperlink);
		Object linkUnderline = getAttributes().getAttribute(BasicElement.HyperlinkUnderline);
		if (link != null && !link.equals("") && (linkUnderline == null || linkUnderline.equals(Boolean.TRUE))) return true;
		return false;
	}

	/**
	 * Applies the family, size, bold and italic of font; the text's other attributes stay as they
	 * are.
	 */
	public synchronized void setFont(Font font) {
		if (isLocked()) return;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		if (selectionStart == -1 && selectionEnd == -1) {
			selectionStart = 0;
			selectionEnd = textBox.getTextLength();
		} else if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}
		textBox.setAttributes(selectionStart, selectionEnd, null, null, font.getFamily(), font.getSize2D(), new Boolean(font.isBold()), new Boolean(font.isItalic()), null, null, null, null, null, null, null, null, null);
		setDirty(true);
		if (isShrinkToText()) shrinkToText();
	}

	/**
	 * Locking ends editing first, and the lock is copied into textBox.locked before the member's
	 * own lock is set.
	 */
	public synchronized void setLocked(boolean b) {
		if (b) setEditing(false);
		textBox.locked = b;
		super.setLocked(b);
	}

	/**
	 * An empty string means no link, which is how setLink stores a removed link. Numbers are
	 * document object IDs and are resolved.
	 */
	public Object getLink() {
		Object obj = getAttributes().getAttribute(BasicElement.Hyperlink);
		if (obj == null || obj.equals("")) return null;
		if (obj instanceof Number) {
			return getDocument().getObjectID(((Number) obj).longValue());
		}
		return obj;
	}

	public Paint getLinkColor() {
		Object obj = getAttributes().getAttribute(BasicElement.HyperlinkForeground);
		if (obj == null || obj.equals("")) return null;
		return (Paint) obj;
	}

	public String getLinkType() {
		return Links.getLinkType(getLink());
	}

	public synchronized Font getFont() {
		AttributeSet set = textBox.getAttributes();
		return BasicElement.getFont(set);
	}

	/**
	 * Two boxes are equal when their rectangles, their text boxes and their inherited member state
	 * all match.
	 */
	public synchronized boolean equals(Object obj) {
		if (!(obj instanceof VisualTextBox)) return false;
		if (obj == this) return true;
		VisualTextBox t = (VisualTextBox) obj;
		if (!t.textBox.bounds.equals(this.textBox.bounds)) return false;
		if (!t.textBox.equals(this.textBox)) return false;
		if (!super.equals(obj)) return false;
		return true;
	}

	/**
	 * Empty text returns the cached fill unchanged. Otherwise a defined foreground replaces the
	 * cached value before it is returned.
	 */
	public synchronized Paint getFill() {
		if (getTextLength() == 0) return fill;
		AttributeSet s = getAttributes();
		Paint p = (Paint) s.getAttribute(BasicElement.Foreground);
		if (p != null) fill = p;
		return fill;
	}

	/**
	 * The cached fill is updated first, even when the selection is half set and the text is left
	 * untouched.
	 */
	public synchronized void setFill(Paint paint) {
		if (isLocked()) return;
		fill = paint;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		if (selectionStart == -1 && selectionEnd == -1) {
			textBox.setAttributes(0, textBox.getTextLength(), null, paint, null, -1, null, null, null, null, null, null, null, null, null, null, null);
		} else if (selectionStart == -1 || selectionEnd == -1) {
		} else {
			textBox.setAttributes(selectionStart, selectionEnd, null, paint, null, -1, null, null, null, null, null, null, null, null, null, null, null);
		}
	}

	public synchronized void setBackgroundFill(Color paint) {
		if (isLocked()) return;
		setValue(BACKGROUND_KEY, paint);
	}

	/**
	 * Unset means white, which trimProperties relies on when it drops a white background.
	 */
	public synchronized java.awt.Color getBackgroundFill() {
		Color c = (Color) getValue(BACKGROUND_KEY);
		if (c == null) {
			return Color.white;
		} else {
			return c;
		}
	}

	/**
	 * Removes properties that hold their default values, a white background and an inactive
	 * background, because the getters return the same result when those properties are absent.
	 */
	public void trimProperties() {
		super.trimProperties();
		if (getBackgroundFill().equals(Color.white)) {
			setValue(BACKGROUND_KEY, null, true);
		}
		if (isBackgroundFillActive() == false) {
			setValue(BACKGROUND_ACTIVE_KEY, null, true);
		}
	}

	public synchronized AttributeSet getAttributes() {
		return textBox.getAttributes();
	}

	public synchronized AttributeSet getAttributes(int index) {
		return textBox.getAttributes(index);
	}

	public synchronized boolean isAttributeDefined(int startOffset, int endOffset, Object attribute, boolean consistently) {
		return textBox.isAttributeDefined(startOffset, endOffset, attribute, consistently);
	}

	/**
	 * Adds .5 before truncating, so for non-negative heights 10.5 becomes 11 and 10.4 becomes 10.
	 */
	public synchronized int getHeight() {
		return (int) (textBox.bounds.getHeight() + .5);
	}

	public synchronized int getWidth() {
		return (int) (textBox.bounds.getWidth() + .5);
	}

	public VisualTextBox(VisualTextBox t) {
		this(); // starts at 0, 0 with a size of 200 x 200
		assign(t);
		if (isShrinkToText()) shrinkToText();
	}

	public synchronized int getTextLength() {
		return textBox.getTextLength();
	}

	/**
	 * Starts at 0, 0 with a 200 by 200 rectangle, takes fonts and alignment from preferences when
	 * they exist, and turns bold off.
	 */
	public VisualTextBox() {
		initDefaults();
		setBounds(new Rectangle2D.Float(0, 0, DEFAULT_DIMENSION, DEFAULT_DIMENSION));
		setFontBold(false);
	}

	/**
	 * Does nothing without roaming preferences. Otherwise it applies the preferred font name,
	 * translated by FontUtilities, and the preferred size to all the text, and sets the preferred
	 * alignment, which defaults to left.
	 */
	private void initDefaults() {
		if (PreferenceManager.roaming != null) {
			String name = PreferenceManager.roaming.getString("textbox.font.default", FontUtilities.defaultFont().getFamily());
			name = FontUtilities.translateFontName(name);
			float size = PreferenceManager.roaming.getFloat("textbox.fontsize.default", FontUtilities.defaultFont().getSize2D());
			textBox.setAttributes(0, textBox.getTextLength(), null, null, name, size, null, null, null, null, null, null, null, null, null, null, null);
			this.setAlignment(PreferenceManager.roaming.getInt("textbox.alignment.default", StyleConstants.ALIGN_LEFT));
		}
	}

	/**
	 * True when the box began with placeholder text; setEditing uses it to put the placeholder
	 * back if editing ends with the box empty and unused.
	 */
	boolean constructedWithDefaultText = false;

	/**
	 * Text longer than CHARACTER_LIMIT is cut. When deleteTextWhenEditingBegins is true, the given
	 * text is discarded and replaced by the default placeholder string. The text gets black
	 * 24-point type in the default family, then initDefaults runs again so that preferences, when
	 * they exist, override the family, size and alignment.
	 */
	public VisualTextBox(String s, boolean deleteTextWhenEditingBegins) {
		this();
		if (s.length() > CHARACTER_LIMIT) {
			s = s.substring(0, CHARACTER_LIMIT);
		}
		if (deleteTextWhenEditingBegins) {
			s = Strings.getDefaultStrings().get("newTextBoxText");
			constructedWithDefaultText = true;
		}

		textBox.setText(s);
		if (deleteTextWhenEditingBegins) {
			textBox.setDeleteTextWhenEditingBegins(true);
		}
		textBox.setAttributes(0, s.length(), null, Color.black, FontUtilities.defaultFont().getFamily(), 24, null, null, null, null, null, null, null, null, null, null, null);
		setFontBold(false);
		this.initDefaults();
		if (isShrinkToText()) shrinkToText();
	}

	/**
	 * Adopts stb itself rather than a copy, so changes made through either reference are shared;
	 * the rectangle property is taken from stb's bounds.
	 */
	public VisualTextBox(StyledTextBox stb) {
		this();
		textBox = stb;
		setBounds(textBox.bounds);
		if (isShrinkToText()) shrinkToText();
	}

	/**
	 * Installs the document, then sets four boolean attributes to false across the whole text.
	 */
	public VisualTextBox(Document doc) {
		this();
		textBox.setDocument(doc);
		Boolean f = new Boolean(false);
		textBox.setAttributes(0, textBox.getTextLength(), null, null, null, -1, null, null, f, f, f, f, null, null, null, null, null);
		if (isShrinkToText()) shrinkToText();
	}

	public synchronized void insert(String s) {
		if (isLocked()) return;
		try {
			// Run collapsing and automatic spell checking are suspended while the text changes,
			// and one spell check is run explicitly. The finally block turns both back on even if
			// the insert throws. The other insert and append methods follow the same pattern.
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(s);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}

	public synchronized void insert(AttributedString s) {
		if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(s);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}

	public int getVerticalAlignment() {
		String s = (String) getValue(VERTICAL_ALIGNMENT_KEY);
		// anything unrecognized is treated as SwingConstants.TOP
		if (s != null && s.equals("center")) {
			return SwingConstants.CENTER;
		} else if (s != null && s.equals("bottom")) {
			return SwingConstants.BOTTOM;
		} else if (s != null && s.equals("justified")) {
			return VisualTextBox.ALIGN_VERTICAL_JUSTIFIED;
		}
		return SwingConstants.TOP;
	}

	/**
	 * Maps each constant to a fraction for the text box (0 for top, .5 for center, 1 for bottom)
	 * or to a justification of 1 for ALIGN_VERTICAL_JUSTIFIED, and records the matching word in
	 * the property. Any other value throws. Inside a button the member is also marked dirty.
	 */
	public void setVerticalAlignment(int i) {
		if (i == SwingConstants.TOP) {
			setValue(VERTICAL_ALIGNMENT_KEY, "top");
			textBox.setVerticalAlignment(0);
			textBox.setVerticalJustification(0);
		} else if (i == SwingConstants.BOTTOM) {
			setValue(VERTICAL_ALIGNMENT_KEY, "bottom");
			textBox.setVerticalAlignment(1);
			textBox.setVerticalJustification(0);
		} else if (i == SwingConstants.CENTER) {
			setValue(VERTICAL_ALIGNMENT_KEY, "center");
			textBox.setVerticalAlignment(.5f);
			textBox.setVerticalJustification(0);
		} else if (i == VisualTextBox.ALIGN_VERTICAL_JUSTIFIED) {
			setValue(VERTICAL_ALIGNMENT_KEY, "justified");
			textBox.setVerticalAlignment(0);
			textBox.setVerticalJustification(1);
		} else {
			throw new IllegalArgumentException("The argument i should be SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, or VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
		}
		if (isInsideButton()) {
			setDirty(true);
		}
	}

	public synchronized void insert(Paragraph p) {
		if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(p);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}

	public synchronized void insert(char c) {
		if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.insert(c);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
	}

	public synchronized void append(String s) {
		if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.append(s);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
		if (isShrinkToText()) shrinkToText();
	}

	public synchronized void appendContents(VisualTextBox toAppend) {
		if (isLocked()) return;
		try {
			textBox.shouldCollapseRuns(false);
			textBox.shouldRunSpellcheck(false);
			textBox.appendContents(toAppend.textBox);
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		} finally {
			textBox.shouldCollapseRuns(true);
			textBox.shouldRunSpellcheck(true);
		}
		if (isShrinkToText()) shrinkToText();
	}

	/**
	 * The editing state, dirty flag and spell check are updated only when something was actually
	 * deleted.
	 */
	public synchronized boolean delete() {
		if (isLocked()) return false;
		boolean b = textBox.delete();
		if (b) {
			textBox.setEditing(true);
			setDirty(true);
			textBox.checkSpelling(true);
		}
		return b;
	}

	public synchronized void delete(int index1, int index2) {
		if (isLocked()) return;
		// An end index of 0 is rejected, and both indexes are logged first.
		if (index2 == 0) {
			System.err.println("index1=" + index1);
			System.err.println("index2=" + index2);
			throw new RuntimeException("Illegal attempt to delete the zero-th character.");
		}
		textBox.delete(index1, index2);
		textBox.setEditing(true);
		setDirty(true);
		textBox.checkSpelling(true);
	}

	/**
	 * Only the text rectangle moves; the inherited transform stays as it is.
	 */
	public synchronized void translateMember(double dx, double dy) {
		if (isLocked()) return;
		this.textBox.translate(dx, dy);
	}

	public void prepForSVG() {
		textBox.prepForSVG(getBounds());
	}

	public void restoreFromSVG() {
		textBox.restoreFromSVG();
	}

	/**
	 * Cloning goes through the copy constructor, which uses assign.
	 */
	public synchronized DocumentNode cloneNode() {
		return new VisualTextBox(this);
	}
	public synchronized void setLink(Object link) {
		 setLink(link, false);
	}

	/** optionalRemove allows navigation links to be removed by an empty link.
	 */
	private synchronized void setLink(Object link, boolean optionalRemove) {
		setLink(link, null, null, optionalRemove);
	}
	public synchronized void replaceLinks(Hashtable t) {
		textBox.replaceLinks(t);
	}

	/**
	 * Sets the link on the selected text, or on all the text when nothing is selected.
	 * A null link is stored as an empty string.
	 */
	public synchronized void setLink(Object link, Paint linkColor, Boolean underline, boolean optionalRemove) {
		// A null or empty link would erase an existing navigation link, so that change is refused
		// unless optionalRemove is true. setLink(null) on text linked to the next canvas therefore
		// does nothing, while setLinkType("") clears the link.
		Object obj = getLink();
		if (!optionalRemove && (link == null || link.equals("")) && (obj != null && obj instanceof String && Links.isNavigationLinkType((String) obj))) return;
		if (isLocked()) return;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		if (selectionStart == -1 && selectionEnd == -1) {
			selectionStart = 0;
			selectionEnd = textBox.getTextLength();
		} else if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}
		if (link == null) {
			link = "";
		}
		textBox.setAttributes(selectionStart, selectionEnd, null, null, null, -1, null, null, null, null, null, null, null, link, linkColor, underline, null);
		setDirty(true);
	}

	public void setLinkType(String type) {
		setLinkType(type, null, null);
	}

	/**
	 * A null or empty type clears the link and passes optionalRemove, so navigation links can be
	 * removed too. A navigation type is set as the link, and other types are ignored.
	 */
	public void setLinkType(String type, Paint linkColor, Boolean underline) {
		if (type == null || type.equals("")) {
			setLink(null, linkColor, underline, true);
		}
		if (Links.isNavigationLinkType(type)) {
			setLink(type, linkColor, underline, false);
		}
	}

	/**
	 * Applies t, then moves any scaling out of the transform and into the text rectangle, so the
	 * text reflows at its font size instead of stretching. The box's top-left, top-right and
	 * bottom-left corners are run through the combined transform, and their distances give the new
	 * width and height, each at least .1. If the size changed, the rectangle is reset to that size
	 * at the mapped top-left. A new transform is then solved that maps the resized rectangle's
	 * corners onto the mapped corners.
	 */
	public synchronized void transform(AffineTransform t) {
		t = proofTransform(t);
		Shape clip = getClipping();
		// The clip is taken into canvas coordinates with the old transform before the transform
		// changes; it is then moved by t and reapplied at the end.
		if (clip != null) {
			if (!(clip instanceof GeneralPath)) {
				clip = new GeneralPath(clip);
			}
			((GeneralPath) clip).transform(getTransform());
		}
		super.transform(t);
		double[] d = new double[6];
		float oldHeight;
		// The rounded height before the resize is the base for font scaling.
		oldHeight = getHeight();
		getTransform().getMatrix(d);
		double m00, m10, m01, m11, m02, m12;
		m00 = d[0];
		m10 = d[1];
		m01 = d[2];
		m11 = d[3];
		m02 = d[4];
		m12 = d[5];
		double oldX1, oldX2, oldX3, oldY1, oldY2, oldY3, newX1, newX2, newX3, newY1, newY2, newY3;
		oldX1 = textBox.bounds.getX();
		oldY1 = textBox.bounds.getY();
		oldX2 = oldX1 + textBox.bounds.getWidth();
		oldY2 = oldY1;
		oldX3 = oldX1;
		oldY3 = oldY1 + textBox.bounds.getHeight();
		newX1 = oldX1 * m00 + oldY1 * m01 + m02;
		newY1 = oldX1 * m10 + oldY1 * m11 + m12;
		newX2 = oldX2 * m00 + oldY2 * m01 + m02;
		newY2 = oldX2 * m10 + oldY2 * m11 + m12;
		newX3 = oldX3 * m00 + oldY3 * m01 + m02;
		newY3 = oldX3 * m10 + oldY3 * m11 + m12;
		double newWidth = Math.sqrt((newX1 - newX2) * (newX1 - newX2) + (newY1 - newY2) * (newY1 - newY2));
		double newHeight = Math.sqrt((newX1 - newX3) * (newX1 - newX3) + (newY1 - newY3) * (newY1 - newY3));
		if (newWidth < .1) {
			newWidth = .1;
			newX2 = newX1 + .1;
		}
		if (newHeight < .1) {
			newHeight = .1;
			newY3 = newY3 + .1;
		}
		if (Math.abs(textBox.bounds.getWidth() - newWidth) > .001 || Math.abs(textBox.bounds.getHeight() - newHeight) > .001) {
			try {
				setBounds(new Rectangle2D.Double(newX1, newY1, newWidth, newHeight));
				oldX1 = newX1;
				oldY1 = newY1;
				oldX2 = newX1 + textBox.bounds.getWidth();
				oldY2 = newY1;
				oldX3 = newX1;
				oldY3 = newY1 + textBox.bounds.getHeight();
				// Each system has rows of (x, y, 1, target) for the three corners and is solved
				// for the three coefficients of one output coordinate, read from the last column:
				// first m00, m01, m02 for x, then m10, m11, m12 for y. A 2x scale of a 100 by 50
				// box at the origin maps its corners to (0, 0), (200, 0) and (0, 100). The
				// rectangle becomes 200 by 100, and the solved transform is the identity.
				double[][] coeffs = new double[3][4];
				coeffs[0][0] = oldX1;
				coeffs[0][1] = oldY1;
				coeffs[0][2] = 1;
				coeffs[0][3] = newX1;
				coeffs[1][0] = oldX2;
				coeffs[1][1] = oldY2;
				coeffs[1][2] = 1;
				coeffs[1][3] = newX2;
				coeffs[2][0] = oldX3;
				coeffs[2][1] = oldY3;
				coeffs[2][2] = 1;
				coeffs[2][3] = newX3;
				Equations.solve(coeffs, true);
				m00 = coeffs[0][3];
				m01 = coeffs[1][3];
				m02 = coeffs[2][3];
				coeffs[0][0] = oldX1;
				coeffs[0][1] = oldY1;
				coeffs[0][2] = 1;
				coeffs[0][3] = newY1;
				coeffs[1][0] = oldX2;
				coeffs[1][1] = oldY2;
				coeffs[1][2] = 1;
				coeffs[1][3] = newY2;
				coeffs[2][0] = oldX3;
				coeffs[2][1] = oldY3;
				coeffs[2][2] = 1;
				coeffs[2][3] = newY3;
				Equations.solve(coeffs, true);
				m10 = coeffs[0][3];
				m11 = coeffs[1][3];
				m12 = coeffs[2][3];
				// Fonts scale by the height ratio only inside a button or when the document's
				// alt.key.state is true, and only when the old height is positive; going from a
				// height of 50 to 100 doubles the font sizes.
				Object scaleFill = getDocument().getValue("alt.key.state");
				if (scaleFill == null) scaleFill = Boolean.FALSE;
				if ((isInsideButton() || ((Boolean) scaleFill).booleanValue()) && oldHeight > 0) {
					textBox.scaleFonts((float) (newHeight / oldHeight), 0, 300);
				}
				AffineTransform t2 = new AffineTransform(m00, m10, m01, m11, m02, m12);
				setTransform(t2);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (clip != null) {
			((GeneralPath) clip).transform(t);
			setClipping(clip, true);
		}
		// Pure translations don't mark the member dirty.
		boolean isDirty = true;
		if (AffineTransformUtils.isTranslation(t)) {
			isDirty = false;
		}
		setDirty(isDirty);
	}

	/**
	 * Reduces t to a transform that maps the box's current corners onto the upright bounding
	 * rectangle of the places t would send them, which drops rotation and skew. With an identity
	 * member transform, a 90-degree rotation of a 100 by 50 box at the origin sends its corners to
	 * (0, 0), (0, 100) and (-50, 0). The result maps the box onto the rectangle from (-50, 0) to
	 * (0, 100).
	 */
	private AffineTransform proofTransform(AffineTransform t) {
		if (ALLOWS_ALL_TRANSFORMS) return t;

		Point2D oldP1 = new Point2D.Double();
		Point2D oldP2 = new Point2D.Double();
		Point2D oldP3 = new Point2D.Double();
		Point2D newP1 = new Point2D.Double();
		Point2D newP2 = new Point2D.Double();
		Point2D newP3 = new Point2D.Double();

		Rectangle2D r = this.getBounds(false, true);

		oldP1.setLocation(r.getX(), r.getY());
		oldP2.setLocation(r.getX() + r.getWidth(), r.getY());
		oldP3.setLocation(r.getX(), r.getY() + r.getHeight());

		AffineTransform t2 = getTransform();

		t2.transform(oldP1, oldP1);
		t2.transform(oldP2, oldP2);
		t2.transform(oldP3, oldP3);

		t.transform(oldP1, newP1);
		t.transform(oldP2, newP2);
		t.transform(oldP3, newP3);

		r.setFrame(newP1.getX(), newP1.getY(), 0, 0);
		r.add(newP2);
		r.add(newP3);

		newP1.setLocation(r.getX(), r.getY());
		newP2.setLocation(r.getX() + r.getWidth(), r.getY());
		newP3.setLocation(r.getX(), r.getY() + r.getHeight());

		t2 = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
		return t2;
	}

	/**
	 * The paint is transformed relative to the current bounds and reapplied through setFill, so
	 * setFill's selection handling decides which text receives it.
	 */
	protected void transformFill(AffineTransform t) {
		Paint paint = getFill();
		Paint newp = transformPaint(paint, this.getBounds(), t);
		setFill(newp);
	}

	/**
	 * Returns a new rectangle that callers may change: a copy of the text rectangle, or, with
	 * applyTransform, the bounding box of that rectangle under the member transform.
	 * considerClipping doesn't affect the result here.
	 */
	public synchronized Rectangle2D getBounds(boolean applyTransform, boolean considerClipping) {
		AffineTransform transform = null;
		if (applyTransform) transform = getTransform();
		Rectangle2D r = new Rectangle2D.Float();
		r.setRect(textBox.bounds);
		if (transform != null) {
			r = transform.createTransformedShape(r).getBounds2D();
		}
		return r;
	}

	/**
	 * Every write to RECTANGLE_KEY, including those from setBounds, also sets the text box's
	 * bounds, which keeps the two in step.
	 */
	public boolean setValue(String key, Object value) {
		if (key.equals(RECTANGLE_KEY)) {
			textBox.setBounds((Rectangle2D) value);
		}
		return super.setValue(key, value);
	}

	/**
	 * Ignored while the member is locked, and when the rectangle already equals the stored one, so
	 * an unchanged rectangle doesn't mark the member dirty.
	 */
	public synchronized void setBounds(Rectangle2D r) {
		if (isLocked()) return;
		if (getValue(RECTANGLE_KEY) != null && ((Shape) getValue(RECTANGLE_KEY)).equals(r)) return;
		setValue(RECTANGLE_KEY, r);
		setDirty(true);
	}

	public synchronized StyledTextBox getTextBox() {
		return textBox;
	}

	/**
	 * The outline is the plain text rectangle in untransformed coordinates; includeStroke has no
	 * effect.
	 */
	public synchronized Shape getMemberOutline(boolean includeStroke) {
		Rectangle2D r = new Rectangle2D.Float();
		r.setFrame(textBox.bounds);
		return r;
	}

	/**
	 * A reused path is cleared and given the even-odd winding rule, while a new path keeps
	 * GeneralPath's default rule.
	 */
	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		dest.append(textBox.bounds, true);
		return dest;
	}

	/**
	 * Deselecting ends editing before the selection state changes.
	 */
	public synchronized void setSelected(boolean b) {
		if (!b) setEditing(false);
		super.setSelected(b);
	}

	private static BasicStroke thinStroke = new BasicStroke(1);

	/**
	 * Draws only while editing and only for a non-null clip: it outlines in thin gray the part of
	 * the clip that lies inside the box and returns true. Otherwise it draws nothing and returns
	 * false.
	 */
	public boolean paintClipping(Graphics2D g, Shape clippedShape) {
		if (textBox.isEditing()) {
			if (clippedShape != null) {
				g.setStroke(thinStroke);
				g.setColor(Color.gray);
				Area area = new Area(clippedShape);
				Area bounds = new Area(getBounds(false, false));
				area.intersect(bounds);
				g.draw(area);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Clips drawing to the text rectangle and first refreshes textBox.bounds from getBounds. With
	 * destOver false an active background is filled before the text, and with destOver true it is
	 * filled after. Only when the rendering hints set KEY_INCLUDE_CONTROLS to
	 * VALUE_INCLUDE_CONTROLS_TRUE does draw get drawCursor and true; otherwise both flags are
	 * false.
	 */
	public void paintMember(Graphics2D g, boolean destOver) {
		g.clip(getBounds(false, false));
		textBox.bounds = getBounds(false, true);

		boolean includeControls = false;
		RenderingHints hints = g.getRenderingHints();
		if (hints.get(KEY_INCLUDE_CONTROLS) != null) {
			if (hints.get(KEY_INCLUDE_CONTROLS).equals(VALUE_INCLUDE_CONTROLS_TRUE)) {
				includeControls = true;
			}
		}
		Color background = getBackgroundFill();
		if (!destOver && (background != null && this.isBackgroundFillActive())) {
			Paint p = g.getPaint();
			g.setPaint(background);
			g.fill(textBox.bounds);
			g.setPaint(p);
		}

		if (includeControls) {
			textBox.draw(g, drawCursor, true);
		} else {
			textBox.draw(g, false, false);
		}
		if (destOver && (background != null && this.isBackgroundFillActive())) {
			Paint p = g.getPaint();
			g.setPaint(background);
			g.fill(textBox.bounds);
			g.setPaint(p);
		}
	}

	public void setDefaultCursorSize(float f) {
		textBox.setDefaultCursorSize(f);
	}

	/**
	 * Writes the box as an absolutely positioned div. A box still set to delete its text when
	 * editing begins writes nothing, and one with fancy fills falls back to the inherited export.
	 * Outside a table, position and size are percentages of the canvas. Inside a table, the cell
	 * values stored as transient properties are used instead, and the inner span carries the
	 * vertical and horizontal alignment.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		if (textBox.isDeleteTextWhenEditingBegins()) return;
		if (hasFancyFills()) {
			super.exportHTML(writer, offset, rm, style, d);
			return;
		}
		String lf = "\r\n";
		Rectangle2D r = getBounds();
		r = MiscAWT.round(r);
		String objName = getName();
		if (objName == null || objName.equals("")) {
			objName = "visualtextbox";
		}
		String sourceName = rm.addUniqueResource(objName, null);
		VisualCanvas canvas = this.getCanvas();
		Rectangle2D c = canvas.getBounds();
		VisualTable parentTable = getParentTable(this);
		boolean inTable = parentTable != null;
		String tableClass = "";
		if (inTable) tableClass = "class=\"table" + parentTable.getID() + "\"";
		String bgcss = "";
		Color ccolor = (Color) getValue("cell background");
		if (ccolor != null) bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		String span = "<span>";

		// A box at y 150 on a canvas 600 high gives a top of 25 percent.
		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		if (inTable) {
			ptop = ((Integer) getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) getTransientValue("table.cell.height")).toString();

			String align = "left";
			String valign = "valign_top";

			int alignment = getAlignment();
			if (alignment == StyleConstants.ALIGN_CENTER) {
				align = "center";
			} else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
				align = "justify";
			} else if (alignment == StyleConstants.ALIGN_RIGHT) {
				align = "right";
			}

			int v = getVerticalAlignment();
			if (v == SwingConstants.CENTER) {
				valign = "valign_middle";
			} else if (v == SwingConstants.BOTTOM) {
				valign = "valign_bottom";
			}

			span = "<span id=\"" + valign + "\" " + "style=\"text-align: " + align + ";" + "width: 100%;\">";

		}

		String textAlign = "left";
		if (!inTable) {
			int alignment = this.getAlignment();
			if (alignment == StyleConstants.ALIGN_CENTER) {
				textAlign = "center";
			} else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
				textAlign = "justify";
			} else if (alignment == StyleConstants.ALIGN_RIGHT) {
				textAlign = "right";
			}
		}

		writer.write(lf);
		writer.write(offset + "<div id=\"" + sourceName + "\" " + tableClass + " style=\"" + bgcss + "overflow: hidden;" + "text-align: " + textAlign + " ; " + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">" + lf);

		// Link IDs are resolved on the box itself, while navigation names are resolved against the
		// canvas group on a clone of the text box, and that clone is what gets exported.
		resolveLinkIDs();

		StyledTextBox newCopy = (StyledTextBox) textBox.clone();

		VisualCanvasGroup group = null;
		if (canvas.getParent() instanceof VisualCanvasGroup) {
			group = (VisualCanvasGroup) canvas.getParent();
		}

		if (group != null) {
			newCopy.resolveNavigationLinks(group, canvas);
		}
		writer.write(offset + span + lf);

		VisualCanvasGroup vcg = this.getCanvas().getCanvasGroup();
		// Without a canvas group the hyperlink color states are off.
		Object o = vcg == null ? null : vcg.getValue(Links.HYPERLINK_COLOR_STATES);
		style.setHyperlinkColorStates(o != null && ((Boolean) o).booleanValue());

		newCopy.exportHTML(writer, offset, style, rm);

		writer.write(offset + "</span>" + lf);
		writer.write(offset + "</div>" + lf);
	}

	public void resolveLinkIDs() {
		textBox.resolveLinkIDs(getDocument().getRoot());
	}

	/**
	 * Uses the text when no name property is set; the inherited name is used only when getText
	 * returns null.
	 */
	public String getName() {
		String r = (String) getValue("name");
		if (r == null) {
			String t = getText();
			if (t != null) {
				r = t;
			} else {
				r = super.getName();
			}
		}
		return r;
	}

	public void cache() {
		textBox.cache();
		super.cache();
	}

	public void uncache() {
		textBox.uncache();
		super.uncache();
	}

	public boolean hasFancyFills() {
		return textBox.hasFancyFills();
	}

	public boolean isWebSafe() {
		return textBox.isWebSafe();
	}

	public void makeWebSafe() {
		textBox.makeWebSafe();
	}

	/**
	 * Applies a whole attribute set under the same selection rule as the font setters.
	 */
	public synchronized void setAttributes(AttributeSet set) {
		if (isLocked()) return;
		int selectionStart = textBox.getSelectionStart();
		int selectionEnd = textBox.getSelectionEnd();
		if (selectionStart == -1 && selectionEnd == -1) {
			selectionStart = 0;
			selectionEnd = textBox.getTextLength();
		} else if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}
		textBox.setAttributes(selectionStart, selectionEnd, set);
		setDirty(true);
	}

	public void setDirty(boolean b) {
		super.setDirty(b);
	}

	/**
	 Whether shrinkToText() is called after the text or font changes.
	 */
	private boolean shrinkToText = true;
	public void setShrinkToText(boolean shrinkToText) {
		this.shrinkToText = shrinkToText;
	}
	public boolean isShrinkToText() {
		return shrinkToText;
	}
	transient private FontRenderContext frc;
	/**
	 Currently does nothing.
	 */
	public void shrinkToText() {
	}

}
