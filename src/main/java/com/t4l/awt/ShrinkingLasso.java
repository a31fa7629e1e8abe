package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Traces the outline of the opaque pixels of an image, like a lasso pulled tight around them. */
public class ShrinkingLasso {

    /** Appends to path the outlines of the pixels whose alpha is at least threshold.
     * Every outline follows the pixel edges, so a pixel at (x,y) lies inside the square
     * from (x,y) to (x+1,y+1). Holes get outlines of their own, so the path should be filled
     * with the even-odd rule.
     * @param area the part of the image to trace, or null for the whole image.
     * @param threshold an alpha value from 0 to 255.
     */
    public static void tracePixels(GeneralPath path, BufferedImage bi, Rectangle area, int threshold) {
        if (area == null) area = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
        area = area.intersection(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
        int w = area.width, h = area.height;
        if (w <= 0 || h <= 0) return;
        boolean[][] inside = new boolean[w][h];
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bi.getRGB(area.x, area.y + y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                inside[x][y] = (row[x] >>> 24) >= threshold;
            }
        }
        // Directed edges with the inside on the right (clockwise on screen), keyed by start vertex.
        Map edges = new HashMap();
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!inside[x][y]) continue;
                if (y == 0 || !inside[x][y - 1]) { addEdge(edges, x, y, x + 1, y); count++; }
                if (x == w - 1 || !inside[x + 1][y]) { addEdge(edges, x + 1, y, x + 1, y + 1); count++; }
                if (y == h - 1 || !inside[x][y + 1]) { addEdge(edges, x + 1, y + 1, x, y + 1); count++; }
                if (x == 0 || !inside[x - 1][y]) { addEdge(edges, x, y + 1, x, y); count++; }
            }
        }
        while (!edges.isEmpty()) {
            Long startKey = (Long) edges.keySet().iterator().next();
            int[] e = takeEdge(edges, startKey);
            int sx = e[0], sy = e[1];
            path.moveTo(area.x + sx, area.y + sy);
            int dirX = e[2] - e[0], dirY = e[3] - e[1];
            int cx = e[2], cy = e[3];
            while (true) {
                if (cx == sx && cy == sy) {
                    path.closePath();
                    break;
                }
                int[] next = takeEdge(edges, key(cx, cy));
                if (next == null) {
                    path.lineTo(area.x + cx, area.y + cy);
                    break;
                }
                int ndx = next[2] - next[0], ndy = next[3] - next[1];
                // only corners become points of the path
                if (ndx != dirX || ndy != dirY) {
                    path.lineTo(area.x + cx, area.y + cy);
                }
                dirX = ndx;
                dirY = ndy;
                cx = next[2];
                cy = next[3];
            }
        }
    }

    private static Long key(int x, int y) {
        return new Long((((long) x) << 32) | (y & 0xffffffffL));
    }

    private static void addEdge(Map edges, int x1, int y1, int x2, int y2) {
        Long k = key(x1, y1);
        ArrayList list = (ArrayList) edges.get(k);
        if (list == null) {
            list = new ArrayList(2);
            edges.put(k, list);
        }
        list.add(new int[] { x1, y1, x2, y2 });
    }

    private static int[] takeEdge(Map edges, Long k) {
        ArrayList list = (ArrayList) edges.get(k);
        if (list == null) return null;
        int[] e = (int[]) list.remove(list.size() - 1);
        if (list.isEmpty()) edges.remove(k);
        return e;
    }
}
