package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;

import java.awt.Cursor;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * A button that shows only its icon and text: no background, border or
 * focus ring.
 */
public class EmptyButtonUI extends AbstractButtonUI {
    protected boolean darkenIcons;

    /**
     * @param darkenIcons show darkened icons while pressed or under the mouse.
     */
    public EmptyButtonUI(boolean darkenIcons) {
        this.darkenIcons = darkenIcons;
    }

    protected boolean installDarkenedIcons() {
        return darkenIcons;
    }

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setOpaque(false);
        b.setBorder(new EmptyBorder(0, 0, 0, 0));
        b.setContentAreaFilled(false);
        b.setRolloverEnabled(true);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
                                   boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i) {
        // nothing is painted behind the icon
    }

    protected void paintForeground(Graphics2D g, JComponent c, boolean enabled, boolean focus, boolean selected,
                                   boolean mouseOver, boolean mouseDown, boolean keyDown, ComponentIndicator i) {
    }
}
