package com.t4l.awt;

import java.awt.Color;

/** A list of named colors. */
public class ColorList {

    /** The sixteen basic colors of HTML, by their HTML names. */
    public static final ColorList BASIC = new ColorList(
        new String[] { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
                       "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua" },
        new Color[] { new Color(0x000000), new Color(0xC0C0C0), new Color(0x808080), new Color(0xFFFFFF),
                      new Color(0x800000), new Color(0xFF0000), new Color(0x800080), new Color(0xFF00FF),
                      new Color(0x008000), new Color(0x00FF00), new Color(0x808000), new Color(0xFFFF00),
                      new Color(0x000080), new Color(0x0000FF), new Color(0x008080), new Color(0x00FFFF) });

    String[] names;
    Color[] colors;

    public ColorList(String[] names, Color[] colors) {
        this.names = names;
        this.colors = colors;
    }

    /** Returns the name of the color.
     * @param exactOnly if true, a color not in the list is named by its hex code (like "#FF8000");
     * otherwise it gets the name of the closest color in the list.
     */
    public String getNameForColor(Color c, boolean exactOnly) {
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int a = 0; a < colors.length; a++) {
            long dr = colors[a].getRed() - c.getRed();
            long dg = colors[a].getGreen() - c.getGreen();
            long db = colors[a].getBlue() - c.getBlue();
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = a;
            }
        }
        if (best == -1 || (exactOnly && bestDistance != 0)) return "#" + MiscAWT.RGBtoHex(c);
        return names[best];
    }
}
