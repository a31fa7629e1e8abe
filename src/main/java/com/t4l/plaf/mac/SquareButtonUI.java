package com.t4l.plaf.mac;

import com.t4l.plaf.ShapedButtonUI;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A square bevel button. It is painted while the button paints its border,
 * or is selected, pressed or under the mouse; with paintsAlways it is
 * painted all the time.
 */
public class SquareButtonUI extends ShapedButtonUI {

    /**
     * @param b the button this UI is made for.
     * @param paintsAlways paint the bevel even when the button is idle.
     * @param darkenIcons install darkened pressed, rollover and selected icons.
     */
    public SquareButtonUI(AbstractButton b, boolean paintsAlways, boolean darkenIcons) {
        super(paintsAlways, darkenIcons);
    }

    protected Shape getButtonShape(JComponent c) {
        return new Rectangle2D.Float(0, 0, c.getWidth() - 1, c.getHeight() - 1);
    }
}
