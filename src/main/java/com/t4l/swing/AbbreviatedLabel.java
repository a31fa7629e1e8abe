/*
 * A JLabel that shows its text cut to at most abbreviatedLength characters, ending in "...", while
 * getFullText returns the uncut string.
 */
package com.t4l.swing;

import javax.swing.JLabel;

import org.apache.commons.lang.StringUtils;

public class AbbreviatedLabel extends JLabel {
    private String fullText;
    private int abbreviatedLength;

    /**
     * Leaves fullText null until setText is called.
     */
    public AbbreviatedLabel(int abbreviatedLength) {
        this.abbreviatedLength = abbreviatedLength;
    }

    public AbbreviatedLabel(String text, int abbreviatedLength, int horizontalAlignment) {
        super(StringUtils.abbreviate(text, abbreviatedLength), horizontalAlignment);
        this.abbreviatedLength = abbreviatedLength;
        fullText = text;
    }

    public AbbreviatedLabel(String text, int abbreviatedLength) {
        super(StringUtils.abbreviate(text, abbreviatedLength));
        this.abbreviatedLength = abbreviatedLength;
        // The JLabel constructor passes the already shortened text through the overridden setText
        // while abbreviatedLength is still zero, so fullText must be set again here.
        fullText = text;
    }

    @Override
    public void setText(String text) {
        // commons-lang abbreviate rejects widths below 4, so small lengths show text uncut; with
        // length 8, "Hello World" becomes "Hello...".
        if (abbreviatedLength > 4) {
            super.setText(StringUtils.abbreviate(text, abbreviatedLength));
        } else {
            super.setText(text);
        }
        fullText = text;
    }

    public String getFullText() {
        return fullText;
    }
}
