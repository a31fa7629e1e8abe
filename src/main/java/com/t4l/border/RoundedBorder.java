package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/** A border that gives a component rounded corners: the inside is filled with a background
 * color, the corners outside take the color of the parent, and a thin frame is drawn around.
 */
public class RoundedBorder extends AbstractBorder {
    private static final int RADIUS = 8;

    /** The color of the inside. */
    public Color background;
    /** The color of a second line drawn just below the frame, or null for none. */
    public Color shadow;
    /** The color of the frame line, or null for none. */
    public Color frame;
    /** The space between the frame and the contents. */
    public int padding;

    public RoundedBorder() {
        this(UIManager.getColor("Panel.background"));
    }

    public RoundedBorder(Color background) {
        this(background, 5);
    }

    public RoundedBorder(Color background, int padding) {
        this(background, null, darker(background), padding);
    }

    public RoundedBorder(Color background, Color shadow, Color frame, int padding) {
        this.background = background;
        this.shadow = shadow;
        this.frame = frame;
        this.padding = padding;
    }

    private static Color darker(Color c) {
        if (c == null) return Color.gray;
        return new Color(c.getRed() * 3 / 4, c.getGreen() * 3 / 4, c.getBlue() * 3 / 4);
    }

    public Insets getBorderInsets(Component c) {
        int i = RADIUS / 2 + padding;
        return new Insets(i, i, i, i);
    }

    public Insets getBorderInsets(Component c, Insets insets) {
        int i = RADIUS / 2 + padding;
        insets.set(i, i, i, i);
        return insets;
    }

    public boolean isBorderOpaque() {
        return false;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        RoundRectangle2D r = new RoundRectangle2D.Float(x + .5f, y + .5f, width - 2, height - 2, 2 * RADIUS, 2 * RADIUS);
        Component parent = c.getParent();
        if (parent != null && parent.getBackground() != null) {
            Area corners = new Area(new Rectangle2D.Float(x, y, width, height));
            corners.subtract(new Area(r));
            g2.setColor(parent.getBackground());
            g2.fill(corners);
        }
        if (background != null) {
            // Only the ring under the border is filled, so the contents stay untouched.
            Insets i = getBorderInsets(c);
            Area ring = new Area(r);
            ring.subtract(new Area(new Rectangle2D.Float(x + i.left, y + i.top, width - i.left - i.right, height - i.top - i.bottom)));
            g2.setColor(background);
            g2.fill(ring);
        }
        if (shadow != null) {
            g2.setColor(shadow);
            g2.draw(new RoundRectangle2D.Float(x + .5f, y + 1.5f, width - 2, height - 2, 2 * RADIUS, 2 * RADIUS));
        }
        if (frame != null) {
            g2.setColor(frame);
            g2.draw(r);
        }
        g2.dispose();
    }
}
