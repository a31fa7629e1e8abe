package com.t4l.awt;

import java.awt.Font;

import javax.swing.text.AttributeSet;

/** An object that shows text in a font that can be changed. */
public interface HasFont {
    public Font getFont();
    public AttributeSet getAttributes();
    public void setAttributes(AttributeSet set);
    public void setFontName(String name);
    public void setFontSize(float size);
    public void setFontBold(boolean b);
    public void setFontItalic(boolean b);
    public void setFontUnderline(boolean b);
    public boolean isFontUnderline();
}
