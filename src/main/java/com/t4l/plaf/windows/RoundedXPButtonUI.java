package com.t4l.plaf.windows;

import com.t4l.plaf.ShapedButtonUI;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * The rounded toolbar button of the Windows look. It is painted while
 * the button paints its border, or is selected, pressed or under the mouse.
 */
public class RoundedXPButtonUI extends ShapedButtonUI {

    public RoundedXPButtonUI() {
        super(false, false);
        top = new Color(255, 255, 255);
        bottom = new Color(225, 232, 240);
        pressedTop = new Color(208, 220, 232);
        pressedBottom = new Color(182, 198, 214);
        outline = new Color(122, 152, 175);
    }

    protected Shape getButtonShape(JComponent c) {
        return new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, c.getHeight() - 1, 6, 6);
    }
}
