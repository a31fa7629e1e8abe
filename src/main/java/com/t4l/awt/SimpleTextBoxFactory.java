package com.t4l.awt;

import java.awt.Color;
import java.util.Hashtable;

/** Makes SimpleTextBoxes that share one font, size and color. */
public class SimpleTextBoxFactory {
    String fontName;
    float size;
    Color color;
    boolean antialias;
    boolean reuse;
    Hashtable boxes = new Hashtable();

    /**
     * @param reuse whether the box made for a text is kept and returned again for the same text.
     */
    public SimpleTextBoxFactory(String fontName, float size, Color color, boolean antialias, boolean reuse) {
        this.fontName = fontName;
        this.size = size;
        this.color = color;
        this.antialias = antialias;
        this.reuse = reuse;
    }

    /** Returns a text box showing the text. */
    public SimpleTextBox get(String text) {
        if (reuse && text != null) {
            SimpleTextBox box = (SimpleTextBox) boxes.get(text);
            if (box == null) {
                box = new SimpleTextBox(fontName, size, text, color, antialias);
                boxes.put(text, box);
            }
            return box;
        }
        return new SimpleTextBox(fontName, size, text, color, antialias);
    }
}
