/*
 * Stand-in (adapter over com.flagstone:transform:3.0.2). Replaces
 * com.flagstone.transform.FSDefineTextField of the Transform SWF 2 API; wraps
 * text.DefineTextField, as read from a movie file.
 */
package com.flagstone.transform;

import com.flagstone.transform.text.DefineTextField;

public class FSDefineTextField extends FSDefineObject {
    public FSDefineTextField(DefineTextField field) {
        super(field);
    }

    public FSBounds getBounds() {
        return new FSBounds(((DefineTextField)tag).getBounds());
    }

    /** Null when the field sets no colour. */
    public FSColor getColor() {
        DefineTextField field = (DefineTextField)tag;
        return field.getColor()==null ? null : new FSColor(field.getColor());
    }

    /** In twips. */
    public int getFontHeight() {
        return ((DefineTextField)tag).getFontHeight();
    }

    public int getFontIdentifier() {
        return ((DefineTextField)tag).getFontIdentifier();
    }

    public String getInitialText() {
        return ((DefineTextField)tag).getInitialText();
    }
}
