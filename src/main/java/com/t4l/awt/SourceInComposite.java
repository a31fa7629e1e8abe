package com.t4l.awt;

import java.awt.Color;
import java.awt.image.BufferedImage;

/** Paints a color into an image the way a SRC_IN composite does: every pixel takes the color,
 * and keeps its own alpha multiplied by the color's alpha.
 */
public class SourceInComposite {
    public static void compose(BufferedImage bi, Color color) {
        int rgb = color.getRGB() & 0xffffff;
        int alpha = color.getAlpha();
        int w = bi.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < bi.getHeight(); y++) {
            bi.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int a = ((row[x] >>> 24) * alpha + 127) / 255;
                row[x] = (a << 24) | rgb;
            }
            bi.setRGB(0, y, w, 1, row, 0, w);
        }
    }
}
