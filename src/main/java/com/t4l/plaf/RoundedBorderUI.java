package com.t4l.plaf;

import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * A toggle-style button that shows a rounded frame only while it is
 * selected, pressed or under the mouse.
 */
public class RoundedBorderUI extends ShapedButtonUI {

    public RoundedBorderUI() {
        super(false, false);
    }

    protected Shape getButtonShape(JComponent c) {
        return new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, c.getHeight() - 1, 8, 8);
    }
}
