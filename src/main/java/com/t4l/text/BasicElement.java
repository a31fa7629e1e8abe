package com.t4l.text;

import com.t4l.awt.FontUtilities;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.io.InvalidObjectException;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/** The character attributes of styled text. The common ones are the javax.swing.text
 * StyleConstants keys (so RTF documents read and write them); the others are keys of their own.
 * The keys of their own are also AttributedCharacterIterator attributes, so they can be carried
 * into an AttributedString for layout.
 */
public class BasicElement {

    /** A key of a character attribute that StyleConstants has no key for. */
    public static class Key extends AttributedCharacterIterator.Attribute {
        private static final long serialVersionUID = 1L;
        private static final Map instances = new HashMap();

        Key(String name) {
            super(name);
            instances.put(name, this);
            StyleContext.registerStaticAttributeKey(this);
        }

        public String toString() {
            return getName();
        }

        protected Object readResolve() throws InvalidObjectException {
            Object obj = instances.get(getName());
            if (obj == null) throw new InvalidObjectException("Unknown text attribute \"" + getName() + "\".");
            return obj;
        }
    }

    public static final Object FontFamily = StyleConstants.FontFamily;
    public static final Object FontSize = StyleConstants.FontSize;
    public static final Object Bold = StyleConstants.Bold;
    public static final Object Italic = StyleConstants.Italic;
    public static final Object Underline = StyleConstants.Underline;
    public static final Object StrikeThrough = StyleConstants.StrikeThrough;
    public static final Object Superscript = StyleConstants.Superscript;
    public static final Object Subscript = StyleConstants.Subscript;
    public static final Object Foreground = StyleConstants.Foreground;
    public static final Object Background = StyleConstants.Background;

    /** The link of the text: a String, URL, File, or the Long ID of a page. */
    public static final Key Hyperlink = new Key("hyperlink");
    /** The Paint of linked text. */
    public static final Key HyperlinkForeground = new Key("hyperlink foreground");
    /** Whether linked text is underlined (a Boolean; linked text is underlined when it is absent). */
    public static final Key HyperlinkUnderline = new Key("hyperlink underline");
    /** The suggestions for a misspelled word (a String[]), or NO_MISSPELLINGS. */
    public static final Key Misspelling = new Key("misspelling");
    /** The Integer index where the misspelled word starts. */
    public static final Key MisspellingStart = new Key("misspelling start");
    /** The Integer index where the misspelled word ends (exclusive). */
    public static final Key MisspellingEnd = new Key("misspelling end");
    /** The AffineTransform of the font. */
    public static final Key Transform = new Key("font transform");

    /** The value of Misspelling for text that was checked and found correct. */
    public static final Object NO_MISSPELLINGS = "no misspellings";

    /** The font size used when the attributes name none. */
    public static final float DEFAULT_FONT_SIZE = 12;

    private static final Object[] supported = new Object[] { FontFamily, FontSize, Bold, Italic, Underline, StrikeThrough,
        Superscript, Subscript, Foreground, Background, Hyperlink, HyperlinkForeground, HyperlinkUnderline, Misspelling,
        MisspellingStart, MisspellingEnd, Transform };

    /** Returns true if the attribute is one that styled text uses. */
    public static boolean supportsAttribute(Object attribute) {
        for (int a = 0; a < supported.length; a++) {
            if (supported[a].equals(attribute)) return true;
        }
        return false;
    }

    /** Returns the font that the attributes describe: family, size, bold, italic and transform. */
    public static Font getFont(AttributeSet set) {
        String family = (String) set.getAttribute(FontFamily);
        if (family == null) family = "Default";
        float size = DEFAULT_FONT_SIZE;
        Object obj = set.getAttribute(FontSize);
        if (obj instanceof Number) size = ((Number) obj).floatValue();
        int style = Font.PLAIN;
        if (Boolean.TRUE.equals(set.getAttribute(Bold))) style |= Font.BOLD;
        if (Boolean.TRUE.equals(set.getAttribute(Italic))) style |= Font.ITALIC;
        Font font = FontUtilities.findFont(family).deriveFont(style, size);
        obj = set.getAttribute(Transform);
        if (obj instanceof AffineTransform && !((AffineTransform) obj).isIdentity()) {
            font = font.deriveFont((AffineTransform) obj);
        }
        return font;
    }
}
