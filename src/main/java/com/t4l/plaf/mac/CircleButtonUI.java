/*
 * Draws a round button that is painted at all times with darkened icons. Its preferred, minimum
 * and maximum sizes are all the diameter plus one pixel, and its hit area is the circle only.
 */
package com.t4l.plaf.mac;

import com.t4l.plaf.ShapedButtonUI;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * A round button of a fixed diameter, with its icon in the middle.
 */
public class CircleButtonUI extends ShapedButtonUI {
    protected float diameter;

    public CircleButtonUI(float diameter) {
        super(true, true);
        this.diameter = diameter;
    }

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    protected Shape getButtonShape(JComponent c) {
        // The circle shrinks to fit a smaller component and is centred. Example: diameter 20 in a
        // 30 by 16 button gives d = 15 at (7.5, 0.5).
        float d = Math.min(diameter, Math.min(c.getWidth(), c.getHeight()) - 1);
        return new Ellipse2D.Float((c.getWidth() - d) / 2f, (c.getHeight() - d) / 2f, d, d);
    }

    public Dimension getPreferredSize(JComponent c) {
        // The extra pixel leaves room for the outline. Example: a diameter of 20.3 gives 22.
        int d = (int)Math.ceil(diameter) + 1;
        return new Dimension(d, d);
    }

    public Dimension getMinimumSize(JComponent c) {
        return getPreferredSize(c);
    }

    public Dimension getMaximumSize(JComponent c) {
        return getPreferredSize(c);
    }

    public boolean contains(JComponent c, int x, int y) {
        // Clicks in the corners outside the circle don't reach the button.
        return getButtonShape(c).contains(x, y);
    }
}
