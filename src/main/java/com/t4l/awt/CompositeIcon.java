package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An icon followed on its right by a second, smaller icon (such as a popup arrow),
 * which is centered vertically beside it.
 */
public class CompositeIcon implements Icon {
    Icon icon, secondIcon;
    String description;

    /**
     * @param icon the main icon, or null.
     * @param secondIcon the icon on the right.
     * @param description a text describing the icon.
     */
    public CompositeIcon(Icon icon, Icon secondIcon, String description) {
        this.icon = icon;
        this.secondIcon = secondIcon;
        this.description = description;
    }

    public String getDescription() { return description; }

    public int getIconWidth() {
        return (icon == null ? 0 : icon.getIconWidth()) + secondIcon.getIconWidth();
    }

    public int getIconHeight() {
        return Math.max(icon == null ? 0 : icon.getIconHeight(), secondIcon.getIconHeight());
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        int h = getIconHeight();
        int w1 = 0;
        if (icon != null) {
            icon.paintIcon(c, g, x, y + (h - icon.getIconHeight()) / 2);
            w1 = icon.getIconWidth();
        }
        secondIcon.paintIcon(c, g, x + w1, y + (h - secondIcon.getIconHeight()) / 2);
    }
}
