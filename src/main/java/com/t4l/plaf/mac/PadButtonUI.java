package com.t4l.plaf.mac;

import com.t4l.plaf.ShapedButtonUI;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * The small rounded "pad" button used beside the sidebar editors, such as
 * their Edit buttons. One instance may serve several buttons.
 */
public class PadButtonUI extends ShapedButtonUI {

    public PadButtonUI() {
        super(true, false);
        outline = new Color(150, 150, 150);
    }

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setBorder(new EmptyBorder(2, 8, 2, 8));
    }

    protected Shape getButtonShape(JComponent c) {
        float h = c.getHeight() - 1;
        return new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, h, h * 0.6f, h * 0.6f);
    }
}
