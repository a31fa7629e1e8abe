package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

import javax.swing.text.StyleConstants;

/** Text in one font and color, wrapped to the width of its bounds and aligned within them.
 * Line breaks in the text start new paragraphs. If the bounds have no width, rows break only at
 * line breaks.
 */
public class SimpleTextBox {
    /** The area the text is laid out in. */
    public Rectangle2D bounds = new Rectangle2D.Float(0, 0, 0, 0);

    Font font;
    String text;
    Color color;
    boolean antialias;
    float horizontalAlignment = 0;
    boolean justified = false;
    float verticalAlignment = 0;

    public SimpleTextBox(Font font, String text, Color color, boolean antialias) {
        this.font = font;
        this.text = text == null ? "" : text;
        this.color = color;
        this.antialias = antialias;
    }

    public SimpleTextBox(String fontName, float size, String text, Color color, boolean antialias) {
        this(FontUtilities.findFont(fontName).deriveFont(Font.PLAIN, size), text, color, antialias);
    }

    public String getText() { return text; }
    public void setText(String s) { text = s == null ? "" : s; }
    public Font getFont() { return font; }
    public void setFont(Font f) { font = f; }
    public Color getColor() { return color; }
    public void setColor(Color c) { color = c; }

    /** Sets the alignment of the rows to one of StyleConstants.ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT or ALIGN_JUSTIFIED. */
    public void setAlignment(int alignment) {
        justified = alignment == StyleConstants.ALIGN_JUSTIFIED;
        if (alignment == StyleConstants.ALIGN_CENTER) horizontalAlignment = .5f;
        else if (alignment == StyleConstants.ALIGN_RIGHT) horizontalAlignment = 1;
        else horizontalAlignment = 0;
    }

    /** Sets where rows sit across the width: 0 is left, .5 centered and 1 right. */
    public void setHorizontalAlignment(float f) {
        horizontalAlignment = f;
        justified = false;
    }

    /** Sets where the text sits in the height of the bounds: 0 is top, .5 centered and 1 bottom. */
    public void setVerticalAlignment(float f) {
        verticalAlignment = f;
    }

    private TextBoxLayout createLayout(FontRenderContext frc, float wrapWidth) {
        AttributedString s = new AttributedString(text);
        if (text.length() > 0) {
            s.addAttribute(TextAttribute.FONT, font);
            s.addAttribute(TextAttribute.FOREGROUND, color);
        }
        return new TextBoxLayout(s, text, frc, wrapWidth, font);
    }

    private static FontRenderContext getFontRenderContext(Graphics2D g) {
        AffineTransform t = g.getTransform();
        // measure without the translation, which does not change the metrics
        return new FontRenderContext(new AffineTransform(t.getScaleX(), t.getShearY(), t.getShearX(), t.getScaleY(), 0, 0),
                g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING), g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS));
    }

    /** Returns the width of the widest row, wrapping only at line breaks. */
    public float getWidth(Graphics2D g) {
        return getWidth(getFontRenderContext(g), 0);
    }

    /** Returns the width of the widest row when the rows wrap at maxWidth. */
    public float getWidth(FontRenderContext frc, float maxWidth) {
        return createLayout(frc, maxWidth).width;
    }

    /** Returns the height of the text wrapped to the width of the bounds. */
    public float getHeight(Graphics2D g) {
        return getHeight(getFontRenderContext(g), (float) bounds.getWidth());
    }

    /** Returns the height of the text wrapped to the given width. */
    public float getHeight(Graphics2D g, float width) {
        return getHeight(getFontRenderContext(g), width);
    }

    /** Returns the height of the text wrapped to the width of the bounds. */
    public float getHeight(FontRenderContext frc) {
        return getHeight(frc, (float) bounds.getWidth());
    }

    /** Returns the height of the text wrapped to the given width. */
    public float getHeight(FontRenderContext frc, float width) {
        return createLayout(frc, width).height;
    }

    /** Draws the text in the bounds and returns the area the text covers.
     * @param drawCursor a SimpleTextBox has no caret, so this has no effect.
     * @param includeControls whether the outline of the bounds is drawn too.
     */
    public Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeControls) {
        Object oldAA = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        Object oldFM = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        if (antialias) g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        TextBoxLayout layout = createLayout(getFontRenderContext(g), (float) bounds.getWidth());
        layout.place(bounds, horizontalAlignment, justified, verticalAlignment, 0);
        layout.draw(g);
        if (includeControls) {
            g.setColor(Color.gray);
            g.draw(bounds);
        }
        if (oldAA != null) g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldAA);
        if (oldFM != null) g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, oldFM);
        Rectangle2D r = layout.getBounds();
        if (r == null) r = new Rectangle2D.Float((float) bounds.getX(), (float) bounds.getY(), 0, 0);
        return r;
    }
}
