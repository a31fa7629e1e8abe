package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/** A darkened copy of an icon, for pressed and rollover states.
 * The icon can be fixed, or read from a button each time it paints.
 */
public class ShadowIcon implements Icon {
    Icon icon;
    AbstractButton button;
    float darkness;

    /** @param darkness how much darker: 0 leaves the icon as it is, and 1 makes it black. */
    public ShadowIcon(Icon icon, float darkness) {
        this.icon = icon;
        this.darkness = darkness;
    }

    /** Darkens whatever icon the button has when this paints. */
    public ShadowIcon(AbstractButton button, float darkness) {
        this.button = button;
        this.darkness = darkness;
    }

    private Icon getIcon() {
        if (button != null) return button.getIcon();
        return icon;
    }

    public int getIconWidth() {
        Icon i = getIcon();
        return i == null ? 0 : i.getIconWidth();
    }

    public int getIconHeight() {
        Icon i = getIcon();
        return i == null ? 0 : i.getIconHeight();
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon i = getIcon();
        if (i == null || i.getIconWidth() <= 0 || i.getIconHeight() <= 0) return;
        BufferedImage bi = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        i.paintIcon(c, g2, 0, 0);
        g2.dispose();
        float f = 1 - darkness;
        int[] row = new int[bi.getWidth()];
        for (int py = 0; py < bi.getHeight(); py++) {
            bi.getRGB(0, py, row.length, 1, row, 0, row.length);
            for (int px = 0; px < row.length; px++) {
                int argb = row[px];
                int r = (int) (((argb >> 16) & 0xff) * f);
                int gr = (int) (((argb >> 8) & 0xff) * f);
                int b = (int) ((argb & 0xff) * f);
                row[px] = (argb & 0xff000000) | (r << 16) | (gr << 8) | b;
            }
            bi.setRGB(0, py, row.length, 1, row, 0, row.length);
        }
        g.drawImage(bi, x, y, null);
    }
}
