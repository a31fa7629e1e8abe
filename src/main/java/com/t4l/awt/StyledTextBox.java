package com.t4l.awt;

import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/** Editable styled text in a rectangle: the text is wrapped to the width of the bounds,
 * aligned, painted with its caret and selection, and hit-tested for the mouse.
 * <p>The selection is a pair of indexes. (-1,-1) means there is no caret; (i,-1) is a caret at
 * i; and (a,b) selects the text between a and b, with b the end that moves.
 */
public class StyledTextBox implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private static final FontRenderContext frc = new FontRenderContext(null, true, true);

    /** The area the text is laid out in. */
    public Rectangle2D bounds = new Rectangle2D.Float(0, 0, 0, 0);
    /** While true the text cannot be edited with the mouse or keys. */
    public boolean locked = false;

    Paragraph paragraph = new Paragraph();
    /** The attributes for text typed into an empty box. */
    SimpleAttributeSet typingAttributes = new SimpleAttributeSet();
    int selectionStart = -1, selectionEnd = -1;
    boolean editing = false;
    boolean deleteTextWhenEditingBegins = false;
    boolean spellCheckEnabled = SpellCheck.INLINE_SPELLCHECK_DEFAULT_ENABLED;
    boolean runSpellcheck = true;
    boolean collapseRuns = true;
    int alignment = StyleConstants.ALIGN_LEFT;
    float horizontalAlignment = 0;
    float verticalAlignment = 0;
    float verticalJustification = 0;
    float defaultCursorSize = -1;

    transient TextBoxLayout layout;
    transient float layoutWidth;
    transient int anchor = -1;
    transient boolean dragging;
    transient int hoverStart, hoverEnd;
    transient boolean pressed, colorLinks;
    transient boolean svgMode;
    transient Rectangle2D savedBounds;

    public StyledTextBox() {
        typingAttributes.addAttribute(StyleConstants.FontFamily, FontUtilities.defaultFont().getFamily());
        typingAttributes.addAttribute(StyleConstants.FontSize, new Integer(24));
        typingAttributes.addAttribute(StyleConstants.Foreground, Color.black);
    }

    /** Creates a copy of another text box. */
    public StyledTextBox(StyledTextBox t) {
        assign(t);
    }

    private void assign(StyledTextBox t) {
        bounds = (Rectangle2D) t.bounds.clone();
        locked = t.locked;
        paragraph = (Paragraph) t.paragraph.clone();
        typingAttributes = new SimpleAttributeSet(t.typingAttributes);
        selectionStart = t.selectionStart;
        selectionEnd = t.selectionEnd;
        editing = t.editing;
        deleteTextWhenEditingBegins = t.deleteTextWhenEditingBegins;
        spellCheckEnabled = t.spellCheckEnabled;
        runSpellcheck = t.runSpellcheck;
        collapseRuns = t.collapseRuns;
        alignment = t.alignment;
        horizontalAlignment = t.horizontalAlignment;
        verticalAlignment = t.verticalAlignment;
        verticalJustification = t.verticalJustification;
        defaultCursorSize = t.defaultCursorSize;
        layout = null;
    }

    public Object clone() {
        return new StyledTextBox(this);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof StyledTextBox)) return false;
        StyledTextBox t = (StyledTextBox) obj;
        return t.paragraph.equals(paragraph) && t.alignment == alignment && t.horizontalAlignment == horizontalAlignment
                && t.verticalAlignment == verticalAlignment && t.verticalJustification == verticalJustification;
    }

    public int hashCode() {
        return paragraph.hashCode();
    }

    /*------------------------------------------------------------------------
      Text
      ------------------------------------------------------------------------*/

    public String getText() {
        return paragraph.getText();
    }

    public int getTextLength() {
        return paragraph.getLength();
    }

    /** Returns the styled text itself (not a copy). */
    public Paragraph getParagraph() {
        return paragraph;
    }

    /** Replaces the styled text with a copy of p. */
    public void setParagraph(Paragraph p) {
        paragraph = (Paragraph) p.clone();
        applyAlignmentToParagraphs();
        clampSelection();
        changed();
    }

    /** Replaces the text. The new text takes the attributes of the first character of the old text. */
    public void setText(String s) {
        AttributeSet attributes = getAttributes(0);
        paragraph = new Paragraph();
        paragraph.insert(s, 0, stripTransient(attributes));
        applyAlignmentToParagraphs();
        if (editing) setSelection(s.length(), -1);
        else setSelection(-1, -1);
        changed();
    }

    public void setAttributedString(AttributedString s) {
        paragraph = new Paragraph(s);
        applyAlignmentToParagraphs();
        clampSelection();
        changed();
    }

    /** Returns the text with java.awt.font attributes (FONT, FOREGROUND, ...) for every character. */
    public AttributedString getAttributedString() {
        return createAttributedString(false);
    }

    /** Replaces the text with a copy of the document's text and attributes. */
    public void setDocument(Document d) {
        paragraph = new Paragraph(d);
        Object a = paragraph.getDocument().getParagraphElement(0).getAttributes().getAttribute(StyleConstants.Alignment);
        if (a instanceof Integer) setAlignmentValue(((Integer) a).intValue());
        applyAlignmentToParagraphs();
        if (paragraph.getLength() > 0) {
            typingAttributes = new SimpleAttributeSet(stripTransient(paragraph.getAttributes(0)));
            typingAttributes.removeAttribute(StyleConstants.Alignment);
        }
        clampSelection();
        changed();
    }

    public void setDocument(DefaultStyledDocument d) {
        setDocument((Document) d);
    }

    /** Returns a copy of the text as a document.
     * @param removeFloats whether font sizes are rounded to whole numbers (for RTF).
     */
    public DefaultStyledDocument createDocument(boolean removeFloats) {
        return paragraph.createDocument(removeFloats);
    }

    /*------------------------------------------------------------------------
      Editing
      ------------------------------------------------------------------------*/

    public boolean isEditing() {
        return editing;
    }

    /** Starts or stops editing. When editing starts, text marked to be deleted when editing
     * begins is removed. When it stops, the selection is cleared.
     * @return true if the state changed.
     */
    public boolean setEditing(boolean b) {
        if (b == editing) return false;
        editing = b;
        if (b) {
            if (deleteTextWhenEditingBegins) {
                deleteTextWhenEditingBegins = false;
                removePlaceholder();
                setSelection(0, -1);
            } else if (selectionStart == -1 && selectionEnd == -1) {
                setSelection(getTextLength(), -1);
            }
        } else {
            setSelection(-1, -1);
            dragging = false;
        }
        layout = null;
        return true;
    }

    private void removePlaceholder() {
        if (getTextLength() > 0) {
            typingAttributes = new SimpleAttributeSet(stripTransient(paragraph.getAttributes(0)));
            typingAttributes.removeAttribute(StyleConstants.Alignment);
            paragraph.delete(0, getTextLength());
            changed();
        }
    }

    public boolean isDeleteTextWhenEditingBegins() {
        return deleteTextWhenEditingBegins;
    }

    /** Marks the text as a placeholder that is removed when editing begins, or when text is inserted. */
    public void setDeleteTextWhenEditingBegins(boolean b) {
        deleteTextWhenEditingBegins = b;
    }

    public int[] getSelection() {
        return new int[] { selectionStart, selectionEnd };
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    /** Sets the selection. Values are kept within the text; -1 means "none" (see the class comment). */
    public void setSelection(int start, int end) {
        int length = getTextLength();
        selectionStart = start < 0 ? -1 : Math.min(start, length);
        selectionEnd = end < 0 ? -1 : Math.min(end, length);
    }

    private void clampSelection() {
        setSelection(selectionStart, selectionEnd);
    }

    /** Returns true if some text (not just a caret) is selected. */
    private boolean hasRange() {
        return selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd;
    }

    /** Returns the index of the caret (the moving end of the selection), or -1. */
    private int getCaretIndex() {
        if (selectionEnd >= 0) return selectionEnd;
        return selectionStart;
    }

    /** Returns the anchor (the fixed end) of the selection, or -1. */
    private int getAnchorIndex() {
        return selectionStart >= 0 ? selectionStart : selectionEnd;
    }

    /** Removes the selected text and returns the index where text should go in its place. */
    private int deleteSelectionForInsert() {
        if (hasRange()) {
            int s = Math.min(selectionStart, selectionEnd);
            int e = Math.max(selectionStart, selectionEnd);
            paragraph.delete(s, e);
            return s;
        }
        int i = getCaretIndex();
        if (i < 0) return getTextLength();
        return i;
    }

    /** Text typed over a placeholder replaces it. */
    private void checkPlaceholder() {
        if (deleteTextWhenEditingBegins && getTextLength() > 0) {
            deleteTextWhenEditingBegins = false;
            removePlaceholder();
            setSelection(0, -1);
        }
    }

    /** Returns the attributes for text inserted at the index: those of the character before it. */
    private AttributeSet getInsertionAttributes(int index) {
        if (getTextLength() == 0) return typingAttributes;
        AttributeSet set = paragraph.getAttributes(index > 0 ? index - 1 : 0);
        return stripTransient(set);
    }

    /** Returns a copy of the set without the spelling and paragraph attributes. */
    private static MutableAttributeSet stripTransient(AttributeSet set) {
        SimpleAttributeSet s = new SimpleAttributeSet(set);
        s.removeAttribute(BasicElement.Misspelling);
        s.removeAttribute(BasicElement.MisspellingStart);
        s.removeAttribute(BasicElement.MisspellingEnd);
        s.removeAttribute(StyleConstants.Alignment);
        return s;
    }

    /** Inserts the text in place of the selection, and puts the caret after it. */
    public void insert(String s) {
        checkPlaceholder();
        int i = deleteSelectionForInsert();
        paragraph.insert(s, i, getInsertionAttributes(i));
        setSelection(i + s.length(), -1);
        changed();
    }

    public void insert(char c) {
        insert(String.valueOf(c));
    }

    /** Inserts styled text in place of the selection, and puts the caret after it. */
    public void insert(AttributedString s) {
        insert(new Paragraph(s));
    }

    /** Inserts styled text in place of the selection, and puts the caret after it. */
    public void insert(Paragraph p) {
        checkPlaceholder();
        int i = deleteSelectionForInsert();
        paragraph.insert(p, i);
        setSelection(i + p.getLength(), -1);
        changed();
    }

    /** Inserts text at the index, with the attributes of the character before it. The selection does not move. */
    public void insert(int index, String s) {
        index = Math.max(0, Math.min(index, getTextLength()));
        paragraph.insert(s, index, getInsertionAttributes(index));
        changed();
    }

    /** Adds text at the end, with the attributes of the last character. */
    public void append(String s) {
        insert(getTextLength(), s);
    }

    /** Adds a copy of the other box's styled text at the end. */
    public void appendContents(StyledTextBox t) {
        paragraph.insert(t.paragraph, getTextLength());
        changed();
    }

    /** Deletes the selected text, or the character before the caret.
     * @return true if anything was deleted.
     */
    public boolean delete() {
        if (hasRange()) {
            int s = Math.min(selectionStart, selectionEnd);
            paragraph.delete(s, Math.max(selectionStart, selectionEnd));
            setSelection(s, -1);
            changed();
            return true;
        }
        int i = getCaretIndex();
        if (i <= 0) return false;
        paragraph.delete(i - 1, i);
        setSelection(i - 1, -1);
        changed();
        return true;
    }

    /** Deletes the text from start to end (exclusive; the two may be given in either order). */
    public void delete(int start, int end) {
        int s = Math.max(0, Math.min(start, end));
        int e = Math.min(getTextLength(), Math.max(start, end));
        if (e <= s) return;
        paragraph.delete(s, e);
        clampSelection();
        changed();
    }

    /** Handles the keys that move the caret or delete text.
     * @return true if the key was used.
     */
    public boolean processSpecialKey(int keyCode, boolean isShiftDown) {
        if (!editing || locked) return false;
        int caret = getCaretIndex();
        if (caret < 0) caret = getTextLength();
        int anchorIndex = getAnchorIndex();
        if (anchorIndex < 0) anchorIndex = caret;
        int length = getTextLength();
        int newIndex;
        switch (keyCode) {
            case KeyEvent.VK_BACK_SPACE:
                delete();
                return true;
            case KeyEvent.VK_DELETE:
                if (hasRange()) {
                    delete();
                } else if (caret < length) {
                    paragraph.delete(caret, caret + 1);
                    setSelection(caret, -1);
                    changed();
                }
                return true;
            case KeyEvent.VK_LEFT:
                if (hasRange() && !isShiftDown) newIndex = Math.min(selectionStart, selectionEnd);
                else newIndex = Math.max(0, caret - 1);
                break;
            case KeyEvent.VK_RIGHT:
                if (hasRange() && !isShiftDown) newIndex = Math.max(selectionStart, selectionEnd);
                else newIndex = Math.min(length, caret + 1);
                break;
            case KeyEvent.VK_UP:
                newIndex = getLayout().moveVertically(caret, -1);
                break;
            case KeyEvent.VK_DOWN:
                newIndex = getLayout().moveVertically(caret, 1);
                break;
            case KeyEvent.VK_HOME:
                newIndex = getLayout().getRow(caret).start;
                break;
            case KeyEvent.VK_END:
                newIndex = getLayout().getRow(caret).end;
                break;
            default:
                return false;
        }
        if (isShiftDown) setSelection(anchorIndex, newIndex);
        else setSelection(newIndex, -1);
        return true;
    }

    /** Handles a mouse event at p (in the coordinates of the bounds). Outside editing, a double
     * click in the box puts the caret there. While editing, presses place the caret (two clicks
     * select a word, three a paragraph), shift-presses and drags extend the selection.
     * @return true if the event was used; the caller then starts editing.
     */
    public boolean handleMouseEvent(MouseEvent e, Point2D p) {
        if (locked || p == null) return false;
        int id = e.getID();
        if (id == MouseEvent.MOUSE_PRESSED) {
            if (!bounds.contains(p)) return false;
            if (!editing && e.getClickCount() < 2) return false;
            int i = getLayout().getIndex(p);
            if (editing && e.isShiftDown() && getAnchorIndex() >= 0) {
                setSelection(getAnchorIndex(), i);
            } else if (e.getClickCount() == 2) {
                selectWord(i);
            } else if (e.getClickCount() >= 3) {
                selectParagraph(i);
            } else {
                setSelection(i, -1);
            }
            dragging = true;
            return true;
        } else if (id == MouseEvent.MOUSE_DRAGGED) {
            if (!editing || !dragging) return false;
            int i = getLayout().getIndex(p);
            int a = getAnchorIndex();
            setSelection(a < 0 ? i : a, i);
            return true;
        } else if (id == MouseEvent.MOUSE_RELEASED) {
            boolean wasDragging = dragging;
            dragging = false;
            return editing && wasDragging;
        }
        return false;
    }

    private void selectWord(int i) {
        String s = getText();
        int start = i, end = i;
        while (start > 0 && Character.isLetterOrDigit(s.charAt(start - 1))) start--;
        while (end < s.length() && Character.isLetterOrDigit(s.charAt(end))) end++;
        setSelection(start, end);
    }

    private void selectParagraph(int i) {
        String s = getText();
        int start = i, end = i;
        while (start > 0 && s.charAt(start - 1) != '\n' && s.charAt(start - 1) != '\r') start--;
        while (end < s.length() && s.charAt(end) != '\n' && s.charAt(end) != '\r') end++;
        setSelection(start, end);
    }

    /*------------------------------------------------------------------------
      Attributes
      ------------------------------------------------------------------------*/

    /** Returns the attributes at the selection: of the first selected character, or of the
     * character before the caret, or of the first character when there is no caret.
     */
    public AttributeSet getAttributes() {
        if (getTextLength() == 0) return new SimpleAttributeSet(typingAttributes);
        int i;
        if (hasRange()) i = Math.min(selectionStart, selectionEnd);
        else if (getCaretIndex() > 0) i = getCaretIndex() - 1;
        else i = 0;
        return paragraph.getAttributes(i);
    }

    /** Returns a copy of the attributes of the character at the index. */
    public AttributeSet getAttributes(int index) {
        if (getTextLength() == 0) return new SimpleAttributeSet(typingAttributes);
        return paragraph.getAttributes(index);
    }

    /** Adds the attributes to the text from start to end (exclusive). An empty range sets the
     * attributes of text typed there.
     */
    public void setAttributes(int start, int end, AttributeSet set) {
        int length = getTextLength();
        int s = Math.max(0, Math.min(start, end));
        int e = Math.min(length, Math.max(start, end));
        SimpleAttributeSet chars = new SimpleAttributeSet(set);
        Object a = chars.getAttribute(StyleConstants.Alignment);
        chars.removeAttribute(StyleConstants.Alignment);
        if (a instanceof Integer) setAlignment(((Integer) a).intValue());
        if (e <= s || (s == 0 && e == length)) {
            typingAttributes.addAttributes(stripTransient(chars));
        }
        if (e > s) {
            paragraph.addAttributes(s, e, chars);
            changed();
        }
    }

    /** Sets the given attributes of the text from start to end (exclusive). Null arguments (and a
     * negative size) leave that attribute as it is.
     * @param link the hyperlink; "" marks text with no link.
     * @param misspelling the spelling suggestions, or BasicElement.NO_MISSPELLINGS.
     */
    public void setAttributes(int start, int end, Paint background, Paint foreground, String fontFamily, float size,
            Boolean bold, Boolean italic, Boolean strikeThrough, Boolean superscript, Boolean subscript, Boolean underline,
            AffineTransform transform, Object link, Paint linkColor, Boolean linkUnderline, Object misspelling) {
        SimpleAttributeSet set = new SimpleAttributeSet();
        if (background != null) set.addAttribute(StyleConstants.Background, background);
        if (foreground != null) set.addAttribute(StyleConstants.Foreground, foreground);
        if (fontFamily != null) set.addAttribute(StyleConstants.FontFamily, fontFamily);
        if (size >= 0) {
            if (size == Math.round(size)) set.addAttribute(StyleConstants.FontSize, new Integer(Math.round(size)));
            else set.addAttribute(StyleConstants.FontSize, new Float(size));
        }
        if (bold != null) set.addAttribute(StyleConstants.Bold, bold);
        if (italic != null) set.addAttribute(StyleConstants.Italic, italic);
        if (strikeThrough != null) set.addAttribute(StyleConstants.StrikeThrough, strikeThrough);
        if (superscript != null) set.addAttribute(StyleConstants.Superscript, superscript);
        if (subscript != null) set.addAttribute(StyleConstants.Subscript, subscript);
        if (underline != null) set.addAttribute(StyleConstants.Underline, underline);
        if (transform != null) set.addAttribute(BasicElement.Transform, transform);
        if (link != null) set.addAttribute(BasicElement.Hyperlink, link);
        if (linkColor != null) set.addAttribute(BasicElement.HyperlinkForeground, linkColor);
        if (linkUnderline != null) set.addAttribute(BasicElement.HyperlinkUnderline, linkUnderline);
        if (misspelling != null) set.addAttribute(BasicElement.Misspelling, misspelling);
        setAttributes(start, end, set);
    }

    /** Returns true if the attribute has a value (other than "") in the text from start to end.
     * @param consistently true to require it of every character, false to require it of any one.
     */
    public boolean isAttributeDefined(int start, int end, Object attribute, boolean consistently) {
        int length = getTextLength();
        int s = Math.max(0, Math.min(start, end));
        int e = Math.min(length, Math.max(start, end));
        if (e <= s) return isDefined(getAttributes(Math.min(s, Math.max(0, length - 1))), attribute);
        for (int i = s; i < e; i++) {
            boolean b = isDefined(paragraph.getAttributes(i), attribute);
            if (consistently && !b) return false;
            if (!consistently && b) return true;
        }
        return consistently;
    }

    private static boolean isDefined(AttributeSet set, Object attribute) {
        Object obj = set.getAttribute(attribute);
        return obj != null && !"".equals(obj);
    }

    public int getAlignment() {
        return alignment;
    }

    /** Sets the alignment of all the paragraphs: a StyleConstants ALIGN value.
     * @return true if it changed.
     */
    public boolean setAlignment(int a) {
        if (a == alignment && horizontalAlignment == alignmentFraction(a)) return false;
        setAlignmentValue(a);
        applyAlignmentToParagraphs();
        layout = null;
        return true;
    }

    private void setAlignmentValue(int a) {
        alignment = a;
        horizontalAlignment = alignmentFraction(a);
    }

    private static float alignmentFraction(int a) {
        if (a == StyleConstants.ALIGN_CENTER) return .5f;
        if (a == StyleConstants.ALIGN_RIGHT) return 1;
        return 0;
    }

    private void applyAlignmentToParagraphs() {
        SimpleAttributeSet set = new SimpleAttributeSet();
        set.addAttribute(StyleConstants.Alignment, new Integer(alignment));
        paragraph.getDocument().setParagraphAttributes(0, Math.max(1, getTextLength()), set, false);
    }

    /** Sets where rows sit across the width: 0 is left, .5 centered and 1 right. */
    public void setHorizontalAlignment(float f) {
        horizontalAlignment = f;
        if (f < .25f) alignment = StyleConstants.ALIGN_LEFT;
        else if (f > .75f) alignment = StyleConstants.ALIGN_RIGHT;
        else alignment = StyleConstants.ALIGN_CENTER;
        applyAlignmentToParagraphs();
    }

    /** Sets where the text sits in the height of the bounds: 0 is top, .5 centered and 1 bottom. */
    public void setVerticalAlignment(float f) {
        verticalAlignment = f;
    }

    /** Sets how much of the spare height (0 to 1) is spread between the rows. */
    public void setVerticalJustification(float f) {
        verticalJustification = f;
    }

    /** Sets the font size the caret has in an empty box. A negative value uses the typing font. */
    public void setDefaultCursorSize(float f) {
        defaultCursorSize = f;
        layout = null;
    }

    /** Multiplies every font size by the factor, keeping sizes between min and max. */
    public void scaleFonts(float factor, int min, int max) {
        DefaultStyledDocument doc = (DefaultStyledDocument) paragraph.getDocument();
        Element[] leaves = getLeaves();
        for (int a = 0; a < leaves.length; a++) {
            Font f = BasicElement.getFont(leaves[a].getAttributes());
            int size = Math.max(min, Math.min(max, Math.round(f.getSize2D() * factor)));
            SimpleAttributeSet set = new SimpleAttributeSet();
            set.addAttribute(StyleConstants.FontSize, new Integer(size));
            doc.setCharacterAttributes(leaves[a].getStartOffset(), leaves[a].getEndOffset() - leaves[a].getStartOffset(), set, false);
        }
        Font f = BasicElement.getFont(typingAttributes);
        typingAttributes.addAttribute(StyleConstants.FontSize, new Integer(Math.max(min, Math.min(max, Math.round(f.getSize2D() * factor)))));
        changed();
    }

    /** Returns true if some text is painted with a Paint that is not a plain Color (a gradient or texture). */
    public boolean hasFancyFills() {
        Element[] leaves = getLeaves();
        for (int a = 0; a < leaves.length; a++) {
            AttributeSet set = leaves[a].getAttributes();
            if (isFancy(set.getAttribute(StyleConstants.Foreground)) || isFancy(set.getAttribute(StyleConstants.Background))
                    || isFancy(set.getAttribute(BasicElement.HyperlinkForeground))) return true;
        }
        return false;
    }

    private static boolean isFancy(Object paint) {
        return paint instanceof Paint && !(paint instanceof Color);
    }

    /** Returns true if all the fonts are ones that web browsers are sure to have. */
    public boolean isWebSafe() {
        Element[] leaves = getLeaves();
        for (int a = 0; a < leaves.length; a++) {
            if (!FontUtilities.isWebSafe(BasicElement.getFont(leaves[a].getAttributes()))) return false;
        }
        return true;
    }

    /** Replaces every font that is not web safe with a web safe one. */
    public void makeWebSafe() {
        DefaultStyledDocument doc = (DefaultStyledDocument) paragraph.getDocument();
        Element[] leaves = getLeaves();
        for (int a = 0; a < leaves.length; a++) {
            Font f = BasicElement.getFont(leaves[a].getAttributes());
            if (FontUtilities.isWebSafe(f)) continue;
            SimpleAttributeSet set = new SimpleAttributeSet();
            set.addAttribute(StyleConstants.FontFamily, FontUtilities.makeWebSafe(f).getFamily());
            doc.setCharacterAttributes(leaves[a].getStartOffset(), leaves[a].getEndOffset() - leaves[a].getStartOffset(), set, false);
        }
        changed();
    }

    /** Returns the leaf elements (runs of one style) that hold text. */
    private Element[] getLeaves() {
        Vector v = new Vector();
        Element root = paragraph.getDocument().getDefaultRootElement();
        int length = getTextLength();
        for (int p = 0; p < root.getElementCount(); p++) {
            Element para = root.getElement(p);
            for (int e = 0; e < para.getElementCount(); e++) {
                Element leaf = para.getElement(e);
                if (leaf.getStartOffset() < length) v.add(leaf);
            }
        }
        return (Element[]) v.toArray(new Element[v.size()]);
    }

    /*------------------------------------------------------------------------
      Runs and spelling
      ------------------------------------------------------------------------*/

    /** While false, runs of equal attributes are not merged after each change. Setting it true merges them now. */
    public void shouldCollapseRuns(boolean b) {
        collapseRuns = b;
        if (b) collapse();
    }

    private void collapse() {
        Element root = paragraph.getDocument().getDefaultRootElement();
        boolean needed = false;
        for (int p = 0; p < root.getElementCount() && !needed; p++) {
            Element para = root.getElement(p);
            for (int e = 1; e < para.getElementCount(); e++) {
                if (para.getElement(e).getAttributes().isEqual(para.getElement(e - 1).getAttributes())) {
                    needed = true;
                    break;
                }
            }
        }
        if (needed) paragraph = (Paragraph) paragraph.clone();
    }

    /** While false, changes to the text do not start a spelling check (an explicit checkSpelling(true) still does). */
    public void shouldRunSpellcheck(boolean b) {
        runSpellcheck = b;
    }

    public boolean isSpellCheckEnabled() {
        return spellCheckEnabled;
    }

    /** Turns marking misspelled words on or off. Turning it off removes the marks. */
    public void setSpellCheckEnabled(boolean b) {
        spellCheckEnabled = b;
        if (!b) clearMisspellings();
    }

    private void clearMisspellings() {
        DefaultStyledDocument doc = (DefaultStyledDocument) paragraph.getDocument();
        Element[] leaves = getLeaves();
        boolean changed = false;
        for (int a = 0; a < leaves.length; a++) {
            AttributeSet set = leaves[a].getAttributes();
            if (set.isDefined(BasicElement.Misspelling) || set.isDefined(BasicElement.MisspellingStart)) {
                SimpleAttributeSet s = new SimpleAttributeSet(set);
                s.removeAttribute(BasicElement.Misspelling);
                s.removeAttribute(BasicElement.MisspellingStart);
                s.removeAttribute(BasicElement.MisspellingEnd);
                s.removeAttribute(StyleConstants.ResolveAttribute);
                doc.setCharacterAttributes(leaves[a].getStartOffset(), leaves[a].getEndOffset() - leaves[a].getStartOffset(), s, true);
                changed = true;
            }
        }
        if (changed) layout = null;
    }

    /** Marks the misspelled words with their suggestions (BasicElement.Misspelling, MisspellingStart
     * and MisspellingEnd), if inline spelling checks are enabled for this box and in the preferences.
     * @param force true to check even while shouldRunSpellcheck(false) is in effect.
     */
    public void checkSpelling(boolean force) {
        if (!spellCheckEnabled) return;
        if (!force && !runSpellcheck) return;
        SpellChecker checker = null;
        if (SpellCheck.INLINE_SPELLCHECK_ALLOWED && SpellCheck.isActive()
                && (PreferenceManager.roaming == null || PreferenceManager.roaming.getBoolean(SpellCheck.INLINE_SPELLHECK_PREF_KEY, SpellCheck.INLINE_SPELLCHECK_DEFAULT_ENABLED))) {
            checker = SpellCheck.getSpellChecker();
        }
        clearMisspellings();
        if (checker == null) return;
        final Vector found = new Vector();
        SpellCheckListener listener = new SpellCheckListener() {
            public void spellingError(SpellCheckEvent event) {
                List l = SpellCheck.matchCapitalization(event.getInvalidWord(), event.getSuggestions());
                String[] suggestions = new String[l.size()];
                for (int a = 0; a < suggestions.length; a++) {
                    Object obj = l.get(a);
                    suggestions[a] = obj instanceof com.swabunga.spell.engine.Word ? ((com.swabunga.spell.engine.Word) obj).getWord() : String.valueOf(obj);
                }
                int start = event.getWordContextPosition();
                found.add(new Object[] { new Integer(start), new Integer(start + event.getInvalidWord().length()), suggestions });
                event.ignoreWord(false);
            }
        };
        synchronized (checker) {
            checker.addSpellCheckListener(listener);
            try {
                checker.checkSpelling(new StringWordTokenizer(getText()));
            } finally {
                checker.removeSpellCheckListener(listener);
            }
        }
        for (int a = 0; a < found.size(); a++) {
            Object[] f = (Object[]) found.get(a);
            SimpleAttributeSet set = new SimpleAttributeSet();
            set.addAttribute(BasicElement.Misspelling, f[2]);
            set.addAttribute(BasicElement.MisspellingStart, f[0]);
            set.addAttribute(BasicElement.MisspellingEnd, f[1]);
            int s = ((Integer) f[0]).intValue();
            int e = ((Integer) f[1]).intValue();
            paragraph.addAttributes(s, e, set);
        }
        layout = null;
    }

    /** Called after every change of the text. */
    private void changed() {
        layout = null;
        if (collapseRuns) collapse();
        checkSpelling(false);
    }

    /*------------------------------------------------------------------------
      Links
      ------------------------------------------------------------------------*/

    /** Returns the link of the text at p, or null. */
    public Object getHyperlink(Point2D p) {
        if (p == null || !bounds.contains(p) || getTextLength() == 0) return null;
        int i = getCharIndex(getLayout().hitTest(p.getX(), p.getY()));
        Object link = paragraph.getAttributes(i).getAttribute(BasicElement.Hyperlink);
        if ("".equals(link)) return null;
        return link;
    }

    /** Returns the different links in the text, in order.
     * @param c the class the links must be instances of, or null for all.
     */
    public Object[] getLinks(Class c) {
        Vector v = new Vector();
        Element[] leaves = getLeaves();
        for (int a = 0; a < leaves.length; a++) {
            Object link = leaves[a].getAttributes().getAttribute(BasicElement.Hyperlink);
            if (link == null || "".equals(link) || v.contains(link)) continue;
            if (c != null && !c.isInstance(link)) continue;
            v.add(link);
        }
        return v.toArray();
    }

    /** Replaces each link that is a key of the table with its value. */
    public void replaceLinks(Hashtable t) {
        DefaultStyledDocument doc = (DefaultStyledDocument) paragraph.getDocument();
        Element[] leaves = getLeaves();
        for (int a = 0; a < leaves.length; a++) {
            Object link = leaves[a].getAttributes().getAttribute(BasicElement.Hyperlink);
            if (link == null || !t.containsKey(link)) continue;
            SimpleAttributeSet set = new SimpleAttributeSet();
            set.addAttribute(BasicElement.Hyperlink, t.get(link));
            doc.setCharacterAttributes(leaves[a].getStartOffset(), leaves[a].getEndOffset() - leaves[a].getStartOffset(), set, false);
        }
        layout = null;
    }

    /** Replaces links that are object IDs (Longs) with the objects of root's document. */
    public void resolveLinkIDs(DocumentNode root) {
        Hashtable t = new Hashtable();
        Object[] links = getLinks(Number.class);
        for (int a = 0; a < links.length; a++) {
            DocumentNode n = root.getDocument().getObjectID(((Number) links[a]).longValue());
            if (n != null) t.put(links[a], n);
        }
        replaceLinks(t);
    }

    /** Replaces the navigation links (next, previous, first, last) with the pages they lead to from the canvas. */
    public void resolveNavigationLinks(VisualCanvasGroup group, VisualCanvas canvas) {
        Hashtable t = new Hashtable();
        Object[] links = getLinks(String.class);
        for (int a = 0; a < links.length; a++) {
            Object target = null;
            if (links[a].equals(Links.LINK_NEXT)) target = group.getNextCanvas(canvas);
            else if (links[a].equals(Links.LINK_PREVIOUS)) target = group.getPreviousCanvas(canvas);
            else if (links[a].equals(Links.LINK_FIRST)) target = group.getFirstCanvas();
            else if (links[a].equals(Links.LINK_LAST)) target = group.getLastCanvas();
            if (target != null) t.put(links[a], target);
        }
        replaceLinks(t);
    }

    /** Tells the box where the mouse is (p in the coordinates of the bounds, or null when it has
     * left), so that links can show their hover and pressed states.
     * @param id the MouseEvent id.
     * @param colorLinks whether links change color when the mouse is over them or presses them.
     * @return true if the box needs to be painted again.
     */
    public boolean setMouse(Point2D p, int id, boolean colorLinks) {
        int newStart = 0, newEnd = 0;
        if (p != null && id != MouseEvent.MOUSE_EXITED && bounds.contains(p) && getTextLength() > 0) {
            int i = getCharIndex(getLayout().hitTest(p.getX(), p.getY()));
            Object link = paragraph.getAttributes(i).getAttribute(BasicElement.Hyperlink);
            if (link != null && !"".equals(link)) {
                newStart = i;
                newEnd = i + 1;
                while (newStart > 0 && link.equals(paragraph.getAttributes(newStart - 1).getAttribute(BasicElement.Hyperlink))) newStart--;
                while (newEnd < getTextLength() && link.equals(paragraph.getAttributes(newEnd).getAttribute(BasicElement.Hyperlink))) newEnd++;
            }
        }
        boolean newPressed = newEnd > newStart && (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED);
        boolean changed = newStart != hoverStart || newEnd != hoverEnd || newPressed != pressed;
        hoverStart = newStart;
        hoverEnd = newEnd;
        pressed = newPressed;
        if (colorLinks != this.colorLinks) {
            this.colorLinks = colorLinks;
            changed = changed || hoverEnd > hoverStart;
        } else if (!colorLinks) {
            changed = false;
        }
        if (changed) layout = null;
        return changed;
    }

    /*------------------------------------------------------------------------
      Layout
      ------------------------------------------------------------------------*/

    public FontRenderContext getFontRenderContext() {
        return frc;
    }

    public void setBounds(Rectangle2D r) {
        if (r == null) return;
        bounds = (Rectangle2D) r.clone();
    }

    public void translate(double dx, double dy) {
        bounds = new Rectangle2D.Double(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
    }

    private Font getEmptyFont() {
        Font f = BasicElement.getFont(typingAttributes);
        if (defaultCursorSize > 0) f = f.deriveFont(defaultCursorSize);
        return f;
    }

    /** Returns the text with the java.awt.font attributes used to lay it out. */
    private AttributedString createAttributedString(boolean forDisplay) {
        String text = getText();
        AttributedString s = new AttributedString(text);
        if (text.length() == 0) return s;
        Element[] leaves = getLeaves();
        for (int a = 0; a < leaves.length; a++) {
            int start = leaves[a].getStartOffset();
            int end = Math.min(leaves[a].getEndOffset(), text.length());
            if (end <= start) continue;
            AttributeSet set = leaves[a].getAttributes();
            s.addAttribute(TextAttribute.FONT, BasicElement.getFont(set), start, end);
            Object fg = set.getAttribute(StyleConstants.Foreground);
            Paint paint = fg instanceof Paint ? (Paint) fg : Color.black;
            boolean underline = Boolean.TRUE.equals(set.getAttribute(StyleConstants.Underline));
            Object link = set.getAttribute(BasicElement.Hyperlink);
            if (link != null && !"".equals(link)) {
                Object lc = set.getAttribute(BasicElement.HyperlinkForeground);
                if (lc instanceof Paint) paint = (Paint) lc;
                if (!Boolean.FALSE.equals(set.getAttribute(BasicElement.HyperlinkUnderline))) underline = true;
            }
            s.addAttribute(TextAttribute.FOREGROUND, paint, start, end);
            if (forDisplay && colorLinks && hoverEnd > hoverStart && start < hoverEnd && end > hoverStart && paint instanceof Color) {
                Color c = pressed ? Color.red : ((Color) paint).darker();
                s.addAttribute(TextAttribute.FOREGROUND, c, Math.max(start, hoverStart), Math.min(end, hoverEnd));
            }
            if (underline) s.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, start, end);
            if (Boolean.TRUE.equals(set.getAttribute(StyleConstants.StrikeThrough)))
                s.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, start, end);
            if (Boolean.TRUE.equals(set.getAttribute(StyleConstants.Superscript)))
                s.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, start, end);
            else if (Boolean.TRUE.equals(set.getAttribute(StyleConstants.Subscript)))
                s.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, start, end);
            Object bg = set.getAttribute(StyleConstants.Background);
            if (bg instanceof Paint) s.addAttribute(TextAttribute.BACKGROUND, bg, start, end);
            Object m = set.getAttribute(BasicElement.Misspelling);
            if (m != null && !(forDisplay && svgMode)) s.addAttribute(BasicElement.Misspelling, m, start, end);
        }
        return s;
    }

    /** Returns the rows, wrapped to the width of the bounds and placed in them. */
    synchronized TextBoxLayout getLayout() {
        float w = (float) bounds.getWidth();
        if (layout == null || layoutWidth != w) {
            layout = new TextBoxLayout(createAttributedString(true), getText(), frc, w, getEmptyFont());
            layoutWidth = w;
        }
        layout.place(bounds, horizontalAlignment, alignment == StyleConstants.ALIGN_JUSTIFIED, verticalAlignment, verticalJustification);
        return layout;
    }

    /** Returns the height of the text wrapped to the given width. */
    public float getHeight(FontRenderContext context, float width) {
        return new TextBoxLayout(createAttributedString(false), getText(), context, width, getEmptyFont()).height;
    }

    /** Returns the height of the text wrapped to the width of the bounds. */
    public float getHeight(Graphics2D g) {
        return getHeight(frc, (float) bounds.getWidth());
    }

    /** Returns the height of the text wrapped to the given width. */
    public float getHeight(Graphics2D g, float width) {
        return getHeight(frc, width);
    }

    /** Returns the width of the widest paragraph, unwrapped. */
    public float getWidth(Graphics2D g) {
        return new TextBoxLayout(createAttributedString(false), getText(), frc, 0, getEmptyFont()).width;
    }

    /** Drops the laid out rows to save memory; they are made again when needed. */
    public void cache() {
        layout = null;
    }

    /** Lays out the rows now, so the next paint is quick. */
    public void uncache() {
        getLayout();
    }

    /** Draws the text in the bounds, and returns the area the text covers.
     * @param drawCursor whether the caret is drawn while editing.
     * @param drawSelection whether selected text is highlighted while editing.
     */
    public Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean drawSelection) {
        TextBoxLayout l = getLayout();
        if (drawSelection && editing && hasRange()) {
            Shape h = l.getHighlightShape(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
            if (h != null) {
                Paint p = g.getPaint();
                g.setPaint(SystemColor.textHighlight);
                g.fill(h);
                g.setPaint(p);
            }
        }
        l.draw(g);
        if (drawCursor && editing && !hasRange() && getCaretIndex() >= 0) {
            Paint p = g.getPaint();
            Stroke s = g.getStroke();
            Composite c = g.getComposite();
            // Drawn in XOR, so the caret shows on a dark background as well as on a light one.
            g.setPaint(Color.black);
            g.setXORMode(Color.white);
            g.setStroke(new BasicStroke(1));
            g.draw(l.getCaretShape(getCaretIndex()));
            g.setComposite(c);
            g.setPaint(p);
            g.setStroke(s);
        }
        Rectangle2D r = l.getBounds();
        if (r == null) r = new Rectangle2D.Float((float) bounds.getX(), (float) bounds.getY(), 0, 0);
        return r;
    }

    /** Returns the outlines of the letters. */
    public Shape getShape() {
        return getLayout().getOutline();
    }

    /** Returns the caret, or null if there is none. */
    public Shape getCaretShape() {
        int i = getCaretIndex();
        if (i < 0) return null;
        return getLayout().getCaretShape(i);
    }

    /** Returns the hit at the point, with a character index within the text; null if there is no text. */
    public TextHitInfo getTextHitInfo(Point2D p) {
        if (getTextLength() == 0) return null;
        TextHitInfo hit = getLayout().hitTest(p.getX(), p.getY());
        int i = getCharIndex(hit);
        if (i != hit.getCharIndex()) return TextHitInfo.trailing(i);
        return hit;
    }

    private int getCharIndex(TextHitInfo hit) {
        return Math.max(0, Math.min(hit.getCharIndex(), getTextLength() - 1));
    }

    /** Returns the bounds of the caret at the hit's insertion index. */
    public Rectangle2D getTextLocation(TextHitInfo hit) {
        int i = Math.max(0, Math.min(hit.getInsertionIndex(), getTextLength()));
        return getLayout().getCaretShape(i).getBounds2D();
    }

    /** Lays the text out in r for SVG output, without spelling marks, until restoreFromSVG(). */
    public void prepForSVG(Rectangle2D r) {
        savedBounds = bounds;
        bounds = (Rectangle2D) r.clone();
        svgMode = true;
        layout = null;
    }

    public void restoreFromSVG() {
        if (savedBounds != null) bounds = savedBounds;
        savedBounds = null;
        svgMode = false;
        layout = null;
    }

    /*------------------------------------------------------------------------
      HTML
      ------------------------------------------------------------------------*/

    /** Writes the text as HTML: a span for each run of one style, links as anchors, and a line break between paragraphs. */
    public void exportHTML(BufferedWriter writer, String offset, StyleSheetManager style, ResourceManager rm) throws IOException {
        String text = getText();
        Element root = paragraph.getDocument().getDefaultRootElement();
        String lf = "\r\n";
        for (int p = 0; p < root.getElementCount(); p++) {
            Element para = root.getElement(p);
            writer.write(offset);
            for (int e = 0; e < para.getElementCount(); e++) {
                Element leaf = para.getElement(e);
                int start = leaf.getStartOffset();
                int end = Math.min(leaf.getEndOffset(), text.length());
                String s = text.substring(Math.min(start, end), end);
                // the line break ends the paragraph; it is written as <br> below
                if (s.endsWith("\n")) s = s.substring(0, s.length() - 1);
                if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
                if (s.length() == 0) continue;
                AttributeSet set = leaf.getAttributes();
                String anchor = null;
                Object link = set.getAttribute(BasicElement.Hyperlink);
                if (link != null && !"".equals(link)) anchor = HTMLUtils.formatLinking(link, null, rm);
                if (anchor != null) writer.write(anchor);
                writer.write("<span class=\"" + style.getStyleClass(getCSS(set, anchor != null)) + "\">");
                String html = HTMLUtils.encode(s);
                html = html.replaceAll("  ", " &nbsp;");
                writer.write(html);
                writer.write("</span>");
                if (anchor != null) writer.write("</a>");
            }
            if (p < root.getElementCount() - 1) writer.write("<br>");
            writer.write(lf);
        }
    }

    private static String getCSS(AttributeSet set, boolean isLink) {
        Font f = BasicElement.getFont(set);
        StringBuffer sb = new StringBuffer();
        sb.append("font-family: '").append(f.getFamily()).append("'; ");
        sb.append("font-size: ").append(Math.round(f.getSize2D())).append("px; ");
        if (f.isBold()) sb.append("font-weight: bold; ");
        if (f.isItalic()) sb.append("font-style: italic; ");
        boolean underline = Boolean.TRUE.equals(set.getAttribute(StyleConstants.Underline));
        Object fg = set.getAttribute(StyleConstants.Foreground);
        if (isLink) {
            if (!Boolean.FALSE.equals(set.getAttribute(BasicElement.HyperlinkUnderline))) underline = true;
            Object lc = set.getAttribute(BasicElement.HyperlinkForeground);
            if (lc != null) fg = lc;
        }
        if (underline) sb.append("text-decoration: underline; ");
        else if (Boolean.TRUE.equals(set.getAttribute(StyleConstants.StrikeThrough))) sb.append("text-decoration: line-through; ");
        else if (isLink) sb.append("text-decoration: none; ");
        if (fg instanceof Color) sb.append("color: #").append(MiscAWT.RGBtoHex((Color) fg)).append("; ");
        Object bg = set.getAttribute(StyleConstants.Background);
        if (bg instanceof Color) sb.append("background-color: #").append(MiscAWT.RGBtoHex((Color) bg)).append("; ");
        return sb.toString().trim();
    }
}
