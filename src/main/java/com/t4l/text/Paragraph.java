/*
 * Keeps styled text in a DefaultStyledDocument and moves it in and out of other forms by walking
 * the root element's paragraphs and their leaf elements, reinserting each leaf's text with a copy
 * of its attributes, minus ResolveAttribute. copy uses this walk to build fresh documents for the
 * Document constructor, createDocument and clone, and insert(Paragraph, int) uses it to splice
 * another paragraph into this one. getAttributes joins a character's attributes with its
 * paragraph's Alignment, and setAttributes splits Alignment back out to the paragraph level, so
 * one's result can be handed to the other. equals compares the text, then the attributes at each
 * index.
 */
package com.t4l.text;

import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/** Styled text: the characters, their attributes (see BasicElement) and the paragraph
 * attributes (like StyleConstants.Alignment), kept in a javax.swing.text document.
 */
public class Paragraph implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Package-visible and handed out as is by getDocument, so edits made through that document are
     * edits to this paragraph.
     */
    DefaultStyledDocument doc;

    public Paragraph() {
        doc = new DefaultStyledDocument();
    }

    /** Copies the text and attributes of a document. */
    public Paragraph(Document d) {
        doc = copy(d, false);
    }

    /** Copies an AttributedString. java.awt.font.TextAttribute keys become the matching
     * StyleConstants keys; other keys are kept as they are.
     */
    public Paragraph(AttributedString s) {
        doc = new DefaultStyledDocument();
        AttributedCharacterIterator i = s.getIterator();
        StringBuffer run = new StringBuffer();
        int pos = 0;
        // c is advanced only by the inner while, so the outer loop ends once next() has returned
        // DONE; an empty string inserts nothing. Each pass copies one run of constant attributes:
        // for "ab" in bold then "c" plain, the first run has limit 2 and inserts "ab" at 0 (pos
        // becomes 2), and the second inserts "c" at 2.
        for (char c = i.first(); c != AttributedCharacterIterator.DONE; ) {
            int limit = i.getRunLimit();
            // Converted once per run, since the attributes hold for the whole run.
            AttributeSet set = toAttributeSet(i.getAttributes());
            run.setLength(0);
            while (i.getIndex() < limit) {
                run.append(c);
                c = i.next();
            }
            insertString(doc, pos, run.toString(), set);
            pos += run.length();
        }
    }

    /**
     * Maps TextAttribute values onto StyleConstants keys. WEIGHT is bold from WEIGHT_BOLD (2.0)
     * up, so WEIGHT_SEMIBOLD (1.25) gives Bold false; POSTURE is italic from POSTURE_OBLIQUE (0.2)
     * up; sizes are rounded, so 10.6 becomes 11. Any non-null UNDERLINE value counts as
     * underlined, and SUPERSCRIPT 0 adds neither key. TextAttribute keys not listed are dropped.
     * When FONT and FAMILY are both present, whichever the map yields last sets FontFamily.
     */
    private static AttributeSet toAttributeSet(Map map) {
        SimpleAttributeSet set = new SimpleAttributeSet();
        Iterator keys = map.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            Object value = map.get(key);
            if (key.equals(TextAttribute.FONT) && value instanceof Font) {
                Font f = (Font) value;
                set.addAttribute(StyleConstants.FontFamily, f.getFamily());
                set.addAttribute(StyleConstants.FontSize, new Integer(Math.round(f.getSize2D())));
                set.addAttribute(StyleConstants.Bold, Boolean.valueOf(f.isBold()));
                set.addAttribute(StyleConstants.Italic, Boolean.valueOf(f.isItalic()));
            } else if (key.equals(TextAttribute.FAMILY)) {
                set.addAttribute(StyleConstants.FontFamily, value);
            } else if (key.equals(TextAttribute.SIZE) && value instanceof Number) {
                set.addAttribute(StyleConstants.FontSize, new Integer(Math.round(((Number) value).floatValue())));
            } else if (key.equals(TextAttribute.WEIGHT) && value instanceof Number) {
                set.addAttribute(StyleConstants.Bold, Boolean.valueOf(((Number) value).floatValue() >= TextAttribute.WEIGHT_BOLD.floatValue()));
            } else if (key.equals(TextAttribute.POSTURE) && value instanceof Number) {
                set.addAttribute(StyleConstants.Italic, Boolean.valueOf(((Number) value).floatValue() >= TextAttribute.POSTURE_OBLIQUE.floatValue()));
            } else if (key.equals(TextAttribute.FOREGROUND) && value instanceof Paint) {
                set.addAttribute(StyleConstants.Foreground, value);
            } else if (key.equals(TextAttribute.BACKGROUND) && value instanceof Paint) {
                set.addAttribute(StyleConstants.Background, value);
            } else if (key.equals(TextAttribute.UNDERLINE)) {
                set.addAttribute(StyleConstants.Underline, Boolean.valueOf(value != null));
            } else if (key.equals(TextAttribute.STRIKETHROUGH)) {
                set.addAttribute(StyleConstants.StrikeThrough, Boolean.valueOf(Boolean.TRUE.equals(value)));
            } else if (key.equals(TextAttribute.SUPERSCRIPT) && value instanceof Number) {
                int v = ((Number) value).intValue();
                if (v > 0) set.addAttribute(StyleConstants.Superscript, Boolean.TRUE);
                if (v < 0) set.addAttribute(StyleConstants.Subscript, Boolean.TRUE);
            } else if (!(key instanceof TextAttribute)) {
                set.addAttribute(key, value);
            }
        }
        return set;
    }

    /**
     * Turns the checked BadLocationException into an unchecked IndexOutOfBoundsException, so
     * callers need no try block.
     */
    private static void insertString(Document d, int pos, String s, AttributeSet set) {
        try {
            d.insertString(pos, s, set);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    /** Returns a copy of a document.
     * @param removeFloats whether font sizes that are not Integers are rounded to Integers
     * (RTF stores whole sizes only).
     */
    static DefaultStyledDocument copy(Document src, boolean removeFloats) {
        DefaultStyledDocument d = new DefaultStyledDocument();
        Element root = src.getDefaultRootElement();
        int pos = 0;
        for (int p = 0; p < root.getElementCount(); p++) {
            Element para = root.getElement(p);
            for (int e = 0; e < para.getElementCount(); e++) {
                Element leaf = para.getElement(e);
                int start = leaf.getStartOffset();
                // A document's last leaf ends one past getLength(), at the implicit closing
                // newline; clipping leaves that newline out, and a leaf that holds only it is
                // skipped by the next check.
                int end = Math.min(leaf.getEndOffset(), src.getLength());
                if (end <= start) continue;
                String text;
                try {
                    text = src.getText(start, end - start);
                } catch (BadLocationException ex) {
                    throw new IndexOutOfBoundsException(ex.getMessage());
                }
                SimpleAttributeSet set = new SimpleAttributeSet(leaf.getAttributes());
                // Dropped so the copied set does not keep the source document's resolving parent
                // style.
                set.removeAttribute(StyleConstants.ResolveAttribute);
                if (removeFloats) {
                    Object size = set.getAttribute(StyleConstants.FontSize);
                    if (size instanceof Number && !(size instanceof Integer)) {
                        // For example, a size of 10.5f is stored as Integer 11.
                        set.addAttribute(StyleConstants.FontSize, new Integer(Math.round(((Number) size).floatValue())));
                    }
                }
                insertString(d, pos, text, set);
                pos += text.length();
            }
        }
        // paragraph attributes
        Element newRoot = d.getDefaultRootElement();
        // Runs after all text is inserted, because the inserted newlines are what create the new
        // paragraph elements; the loop stops at the smaller of the two paragraph counts. The
        // length leaves out each paragraph's closing newline, Math.max keeps an empty paragraph at
        // 0, and false merges the attributes rather than replacing them.
        for (int p = 0; p < root.getElementCount() && p < newRoot.getElementCount(); p++) {
            SimpleAttributeSet set = new SimpleAttributeSet(root.getElement(p).getAttributes());
            set.removeAttribute(StyleConstants.ResolveAttribute);
            Element newPara = newRoot.getElement(p);
            d.setParagraphAttributes(newPara.getStartOffset(), Math.max(0, newPara.getEndOffset() - newPara.getStartOffset() - 1), set, false);
        }
        return d;
    }

    /** Returns the document holding this paragraph's text. Changes to it change this paragraph. */
    public StyledDocument getDocument() {
        return doc;
    }

    /** Returns a copy of the document.
     * @param removeFloats whether font sizes are rounded to whole Integers.
     */
    public DefaultStyledDocument createDocument(boolean removeFloats) {
        return copy(doc, removeFloats);
    }

    public int getLength() {
        return doc.getLength();
    }

    public String getText() {
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /** Returns a copy of the character attributes at the index, with the paragraph attributes. */
    public MutableAttributeSet getAttributes(int index) {
        // Clamps the index into 0 to length-1, and to 0 for an empty document: with length 5,
        // index 9 reads 4 and index -2 reads 0.
        index = Math.max(0, Math.min(index, Math.max(0, doc.getLength() - 1)));
        SimpleAttributeSet set = new SimpleAttributeSet(doc.getCharacterElement(index).getAttributes());
        set.removeAttribute(StyleConstants.ResolveAttribute);
        AttributeSet para = doc.getParagraphElement(index).getAttributes();
        // Alignment is the only paragraph attribute carried over.
        if (para.isDefined(StyleConstants.Alignment)) {
            set.addAttribute(StyleConstants.Alignment, para.getAttribute(StyleConstants.Alignment));
        }
        return set;
    }

    /** Replaces the character attributes of the text from start to end (exclusive). */
    public void setAttributes(int start, int end, AttributeSet set) {
        // Works on a copy, so removing Alignment leaves the caller's set as it was. The character
        // attributes are replaced outright (true), while the Alignment goes to every paragraph the
        // range touches.
        SimpleAttributeSet s = new SimpleAttributeSet(set);
        Object alignment = s.getAttribute(StyleConstants.Alignment);
        s.removeAttribute(StyleConstants.Alignment);
        doc.setCharacterAttributes(start, end - start, s, true);
        if (alignment != null) {
            SimpleAttributeSet p = new SimpleAttributeSet();
            p.addAttribute(StyleConstants.Alignment, alignment);
            doc.setParagraphAttributes(start, Math.max(0, end - start), p, false);
        }
    }

    /** Adds the attributes to the text from start to end (exclusive), keeping the others. */
    public void addAttributes(int start, int end, AttributeSet set) {
        // false merges the set into what the characters already have.
        doc.setCharacterAttributes(start, end - start, set, false);
    }

    /** Removes the characters from start to end (exclusive). */
    public void delete(int start, int end) {
        // An empty or reversed range does nothing.
        if (end <= start) return;
        try {
            doc.remove(start, end - start);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    /** Inserts a copy of the text and attributes of p at the index. */
    public void insert(Paragraph p, int index) {
        Element root = p.doc.getDefaultRootElement();
        // pos grows by each leaf's length, so the leaves land in their original order. Only
        // character attributes are copied; p's paragraph attributes are not.
        int pos = index;
        for (int a = 0; a < root.getElementCount(); a++) {
            Element para = root.getElement(a);
            for (int e = 0; e < para.getElementCount(); e++) {
                Element leaf = para.getElement(e);
                int start = leaf.getStartOffset();
                int end = Math.min(leaf.getEndOffset(), p.doc.getLength());
                if (end <= start) continue;
                String text;
                try {
                    text = p.doc.getText(start, end - start);
                } catch (BadLocationException ex) {
                    throw new IndexOutOfBoundsException(ex.getMessage());
                }
                SimpleAttributeSet set = new SimpleAttributeSet(leaf.getAttributes());
                set.removeAttribute(StyleConstants.ResolveAttribute);
                insertString(doc, pos, text, set);
                pos += text.length();
            }
        }
    }

    /** Inserts text at the index with the given attributes. */
    public void insert(String s, int index, AttributeSet set) {
        insertString(doc, index, s, set);
    }

    /**
     * Builds a new Paragraph around a copied document, so the clone and the original share no
     * document.
     */
    public Object clone() {
        Paragraph p = new Paragraph();
        p.doc = copy(doc, false);
        return p;
    }

    /**
     * Attributes are compared through getAttributes, so paragraph Alignment counts too; two empty
     * paragraphs are equal once their texts match.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Paragraph)) return false;
        Paragraph p = (Paragraph) obj;
        if (!getText().equals(p.getText())) return false;
        for (int a = 0; a < getLength(); a++) {
            if (!getAttributes(a).isEqual(p.getAttributes(a))) return false;
        }
        return true;
    }

    /**
     * Uses the text alone, which agrees with equals because equal paragraphs always have equal
     * text.
     */
    public int hashCode() {
        return getText().hashCode();
    }
}
