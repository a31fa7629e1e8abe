package com.t4l.awt;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

/** The rows of a text box: the text is split into paragraphs at line breaks, and each paragraph
 * is wrapped into rows at the box width. Rows are aligned horizontally within the width, and the
 * block of rows is placed vertically within the box.
 * Every character of the text must have a TextAttribute.FONT.
 */
class TextBoxLayout {

    /** One row of text. start and end are indexes into the whole text; end excludes the line break. */
    static class Row {
        int start, end;
        /** null for an empty row (an empty paragraph). */
        DetailedTextLayout layout;
        float x, baseline, ascent, descent, leading, advance;
        /** true if this is the last row of its paragraph. */
        boolean lastInParagraph;
    }

    final Row[] rows;
    final String text;
    /** The height of all the rows together. */
    final float height;
    /** The advance of the widest row. */
    final float width;

    /**
     * @param s the text, with a FONT on every character.
     * @param wrapWidth the width to wrap rows at, or a value <= 0 to wrap only at line breaks.
     * @param emptyFont the font for the height of empty paragraphs when the text gives none.
     */
    TextBoxLayout(AttributedString s, String text, FontRenderContext frc, float wrapWidth, Font emptyFont) {
        this.text = text;
        Vector v = new Vector();
        int length = text.length();
        int ps = 0;
        while (true) {
            int pe = ps;
            while (pe < length && text.charAt(pe) != '\n' && text.charAt(pe) != '\r') pe++;
            if (pe == ps) {
                Row r = new Row();
                r.start = r.end = ps;
                Font f = emptyFont;
                if (length > 0) {
                    Object obj = s.getIterator(new AttributedCharacterIterator.Attribute[] { TextAttribute.FONT },
                            Math.min(ps, length - 1), Math.min(ps, length - 1) + 1).getAttribute(TextAttribute.FONT);
                    if (obj instanceof Font) f = (Font) obj;
                }
                TextLayout tl = new TextLayout(" ", f, frc);
                r.ascent = tl.getAscent();
                r.descent = tl.getDescent();
                r.leading = tl.getLeading();
                r.lastInParagraph = true;
                v.add(r);
            } else {
                AttributedString para = new AttributedString(s.getIterator(), ps, pe);
                LineBreakMeasurer measurer = new LineBreakMeasurer(para.getIterator(), frc);
                int pos = 0;
                int count = pe - ps;
                while (pos < count) {
                    int next = count;
                    if (wrapWidth > 0) {
                        next = measurer.nextOffset(wrapWidth);
                        if (next <= pos) next = pos + 1;
                    }
                    measurer.setPosition(next);
                    Row r = new Row();
                    r.start = ps + pos;
                    r.end = ps + next;
                    r.layout = new DetailedTextLayout(new AttributedString(para.getIterator(), pos, next).getIterator(), frc);
                    r.ascent = r.layout.getAscent();
                    r.descent = r.layout.getDescent();
                    r.leading = r.layout.getLeading();
                    r.advance = r.layout.getVisibleAdvance();
                    r.lastInParagraph = next == count;
                    v.add(r);
                    pos = next;
                }
            }
            if (pe >= length) break;
            // "\r\n" counts as one line break
            if (text.charAt(pe) == '\r' && pe + 1 < length && text.charAt(pe + 1) == '\n') pe++;
            ps = pe + 1;
        }
        rows = (Row[]) v.toArray(new Row[v.size()]);
        float h = 0, w = 0;
        for (int a = 0; a < rows.length; a++) {
            h += rows[a].ascent + rows[a].descent + (a < rows.length - 1 ? rows[a].leading : 0);
            w = Math.max(w, rows[a].advance);
        }
        height = h;
        width = w;
    }

    /** Places the rows in the box.
     * @param horizontalAlignment 0 for left, .5 for centered and 1 for right.
     * @param justified whether rows that are not the last of their paragraph fill the width.
     * @param verticalAlignment 0 for top, .5 for centered and 1 for bottom.
     * @param verticalJustification 0 to 1: the fraction of the spare height that is spread between the rows.
     */
    void place(Rectangle2D box, float horizontalAlignment, boolean justified, float verticalAlignment, float verticalJustification) {
        float spare = (float) box.getHeight() - height;
        float gap = 0;
        if (spare > 0 && rows.length > 1 && verticalJustification > 0) {
            gap = spare * verticalJustification / (rows.length - 1);
            spare -= gap * (rows.length - 1);
        }
        float y = (float) box.getY() + spare * verticalAlignment;
        float w = (float) box.getWidth();
        for (int a = 0; a < rows.length; a++) {
            Row r = rows[a];
            r.baseline = y + r.ascent;
            if (justified && !r.lastInParagraph && r.layout != null && w > 0) {
                r.layout = r.layout.getJustifiedLayout(w);
                r.x = (float) box.getX();
            } else {
                r.x = (float) box.getX() + (w - r.advance) * (justified ? 0 : horizontalAlignment);
            }
            y += r.ascent + r.descent + r.leading + gap;
        }
    }

    /** Draws the rows. */
    void draw(Graphics2D g) {
        for (int a = 0; a < rows.length; a++) {
            if (rows[a].layout != null) rows[a].layout.draw(g, rows[a].x, rows[a].baseline);
        }
    }

    /** Returns the area the placed rows cover. */
    Rectangle2D getBounds() {
        Rectangle2D r = null;
        for (int a = 0; a < rows.length; a++) {
            Rectangle2D rr = new Rectangle2D.Float(rows[a].x, rows[a].baseline - rows[a].ascent, rows[a].advance, rows[a].ascent + rows[a].descent);
            if (r == null) r = rr;
            else r.add(rr);
        }
        return r;
    }

    /** Returns the row that a caret at the index belongs to. */
    Row getRow(int index) {
        for (int a = 0; a < rows.length; a++) {
            Row r = rows[a];
            if (index >= r.start && (index < r.end || (index == r.end && r.lastInParagraph))) return r;
        }
        return rows[rows.length - 1];
    }

    /** Returns the index of the row containing the y value, or the nearest row. */
    int getRowIndex(double y) {
        for (int a = 0; a < rows.length; a++) {
            Row r = rows[a];
            if (y < r.baseline + r.descent + r.leading / 2) return a;
        }
        return rows.length - 1;
    }

    /** Returns the hit at the point, as an index into the whole text. */
    TextHitInfo hitTest(double x, double y) {
        Row r = rows[getRowIndex(y)];
        if (r.layout == null) return TextHitInfo.leading(r.start);
        TextHitInfo hit = r.layout.hitTestChar((float) (x - r.x), (float) (y - r.baseline));
        int insertion = hit.getInsertionIndex();
        // A hit after a trailing space of a wrapped row goes before that space, so the caret stays on this row.
        if (insertion >= r.end - r.start && !r.lastInParagraph && insertion > 0) {
            return TextHitInfo.leading(r.end - 1);
        }
        return hit.getOffsetHit(r.start);
    }

    /** Returns the caret at the index, as a line from the top to the bottom of its row. */
    Shape getCaretShape(int index) {
        Row r = getRow(index);
        if (r.layout == null) {
            return new Line2D.Float(r.x, r.baseline - r.ascent, r.x, r.baseline + r.descent);
        }
        int i = Math.max(0, Math.min(index - r.start, r.end - r.start));
        Shape[] shapes = r.layout.getCaretShapes(i);
        return AffineTransform.getTranslateInstance(r.x, r.baseline).createTransformedShape(shapes[0]);
    }

    /** Returns the highlight of the text from start to end (exclusive), or null if it is empty. */
    Shape getHighlightShape(int start, int end) {
        if (end <= start) return null;
        GeneralPath path = new GeneralPath();
        for (int a = 0; a < rows.length; a++) {
            Row r = rows[a];
            int s = Math.max(start, r.start);
            int e = Math.min(end, r.end);
            if (r.layout == null || e <= s) {
                // an empty row inside the range still shows as a narrow block
                if (r.layout == null && r.start >= start && r.start < end) {
                    path.append(new Rectangle2D.Float(r.x, r.baseline - r.ascent, r.ascent / 3, r.ascent + r.descent), false);
                }
                continue;
            }
            Shape h = r.layout.getLogicalHighlightShape(s - r.start, e - r.start);
            path.append(AffineTransform.getTranslateInstance(r.x, r.baseline).createTransformedShape(h), false);
        }
        return path;
    }

    /** Returns the outlines of all the glyphs. */
    Shape getOutline() {
        GeneralPath path = new GeneralPath();
        for (int a = 0; a < rows.length; a++) {
            Row r = rows[a];
            if (r.layout == null) continue;
            path.append(r.layout.getOutline(AffineTransform.getTranslateInstance(r.x, r.baseline)), false);
        }
        return path;
    }

    /** Returns the index of the caret one row up (-1) or down (+1) from the index, keeping its x position. */
    int moveVertically(int index, int direction) {
        Row r = getRow(index);
        int ri = 0;
        for (int a = 0; a < rows.length; a++) {
            if (rows[a] == r) ri = a;
        }
        int target = ri + direction;
        if (target < 0) return 0;
        if (target >= rows.length) return text.length();
        Rectangle2D caret = getCaretShape(index).getBounds2D();
        Row t = rows[target];
        TextHitInfo hit = hitTest(caret.getCenterX(), t.baseline);
        return Math.max(t.start, Math.min(hit.getInsertionIndex(), t.end));
    }

    /** Returns the location of the rows' point p as an index into the whole text. */
    int getIndex(Point2D p) {
        return hitTest(p.getX(), p.getY()).getInsertionIndex();
    }

}
