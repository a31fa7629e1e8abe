package com.t4l.awt;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Arrays;

/** The horizontal and vertical guide lines of a canvas, and its snapping grid.
 * Horizontal guides are y values, vertical guides are x values.
 * Points can be snapped to the guides and to the grid with adjustPoint().
 */
public class Guides implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    double[] horizontal = new double[0];
    double[] vertical = new double[0];
    boolean visible = true;
    boolean locked = false;
    boolean guideSnapOn = true;
    boolean gridSnapOn = false;
    MeasuredDimension2D grid;
    double resolution = 72;

    public Guides() {
    }

    /** Makes this object a copy of g. */
    public void assign(Guides g) {
        horizontal = g.horizontal.clone();
        vertical = g.vertical.clone();
        visible = g.visible;
        locked = g.locked;
        guideSnapOn = g.guideSnapOn;
        gridSnapOn = g.gridSnapOn;
        grid = g.grid;
        resolution = g.resolution;
    }

    public Object clone() {
        Guides g = new Guides();
        g.assign(this);
        return g;
    }

    /** Removes all the guides. The grid and the flags are kept. */
    public void clear() {
        horizontal = new double[0];
        vertical = new double[0];
    }

    public void removeAllGuides() {
        clear();
    }

    public int getGuidesCount() {
        return horizontal.length + vertical.length;
    }

    public boolean areVisible() { return visible; }
    public void setVisible(boolean b) { visible = b; }
    public boolean areLocked() { return locked; }
    public void setLocked(boolean b) { locked = b; }
    public boolean isGuideSnapOn() { return guideSnapOn; }
    public void setGuideSnapOn(boolean b) { guideSnapOn = b; }

    /** Returns true if points snap to the guides: the guides must be visible and snapping on. */
    public boolean getSnapToGuides() {
        return visible && guideSnapOn;
    }

    //---------- horizontal guides (y values) ----------

    public int getHorizontalGuideCount() { return horizontal.length; }
    public double getHorizontalGuide(int i) { return horizontal[i]; }
    /** Returns a copy of the y values of the horizontal guides. */
    public double[] getHorizontalGuides() { return horizontal.clone(); }
    public void setHorizontalGuides(double[] d) { horizontal = d.clone(); }
    public void setHorizontalGuide(int i, float value) { horizontal[i] = value; }
    public void addHorizontalGuide(float value) { horizontal = add(horizontal, value); }
    public void removeHorizontalGuide(int i) { horizontal = remove(horizontal, i); }
    public double getMinHorizontalGuide() { return min(horizontal); }
    public double getMaxHorizontalGuide() { return max(horizontal); }

    //---------- vertical guides (x values) ----------

    public int getVerticalGuideCount() { return vertical.length; }
    public double getVerticalGuide(int i) { return vertical[i]; }
    /** Returns a copy of the x values of the vertical guides. */
    public double[] getVerticalGuides() { return vertical.clone(); }
    public void setVerticalGuides(double[] d) { vertical = d.clone(); }
    public void setVerticalGuide(int i, float value) { vertical[i] = value; }
    public void addVerticalGuide(float value) { vertical = add(vertical, value); }
    public void removeVerticalGuide(int i) { vertical = remove(vertical, i); }
    public double getMinVerticalGuide() { return min(vertical); }
    public double getMaxVerticalGuide() { return max(vertical); }

    private static double[] add(double[] d, double value) {
        double[] d2 = new double[d.length + 1];
        System.arraycopy(d, 0, d2, 0, d.length);
        d2[d.length] = value;
        return d2;
    }

    private static double[] remove(double[] d, int i) {
        if (i < 0 || i >= d.length) throw new ArrayIndexOutOfBoundsException(i);
        double[] d2 = new double[d.length - 1];
        System.arraycopy(d, 0, d2, 0, i);
        System.arraycopy(d, i + 1, d2, i, d.length - i - 1);
        return d2;
    }

    private static double min(double[] d) {
        if (d.length == 0) throw new IllegalStateException("There are no guides.");
        double m = d[0];
        for (int a = 1; a < d.length; a++) m = Math.min(m, d[a]);
        return m;
    }

    private static double max(double[] d) {
        if (d.length == 0) throw new IllegalStateException("There are no guides.");
        double m = d[0];
        for (int a = 1; a < d.length; a++) m = Math.max(m, d[a]);
        return m;
    }

    //---------- grid ----------

    /** Sets the grid spacing, and the resolution (pixels per inch) that converts it to pixels. */
    public void setGrid(MeasuredDimension2D size, double resolution) {
        grid = size;
        this.resolution = resolution;
    }

    /** Returns the grid that points snap to, or null if they do not snap to a grid. */
    public MeasuredDimension2D getGrid() {
        if (!gridSnapOn) return null;
        return grid;
    }

    public void setGridSnapOn(boolean b) { gridSnapOn = b; }

    //---------- snapping ----------

    /** Moves the point onto the nearest guide and grid line within the given distance.
     * Each axis snaps separately; a guide wins over a grid line.
     * @return true if the point moved.
     */
    public boolean adjustPoint(Point2D p, float precision) {
        double x = p.getX();
        double y = p.getY();
        double newX = x, newY = y;
        boolean snappedX = false, snappedY = false;
        if (getSnapToGuides()) {
            int i = nearest(vertical, x, precision);
            if (i != -1) { newX = vertical[i]; snappedX = true; }
            i = nearest(horizontal, y, precision);
            if (i != -1) { newY = horizontal[i]; snappedY = true; }
        }
        MeasuredDimension2D g = getGrid();
        if (g != null) {
            double w = g.getWidthInPixels(resolution);
            double h = g.getHeightInPixels(resolution);
            if (!snappedX && w > 0) {
                double gx = Math.round(x / w) * w;
                if (Math.abs(gx - x) <= precision) newX = gx;
            }
            if (!snappedY && h > 0) {
                double gy = Math.round(y / h) * h;
                if (Math.abs(gy - y) <= precision) newY = gy;
            }
        }
        if (newX == x && newY == y) return false;
        p.setLocation(newX, newY);
        return true;
    }

    /** Returns the index of the value closest to v within the precision, or -1. */
    private static int nearest(double[] values, double v, double precision) {
        int best = -1;
        double bestDistance = precision;
        for (int a = 0; a < values.length; a++) {
            double d = Math.abs(values[a] - v);
            if (d <= bestDistance) {
                best = a;
                bestDistance = d;
            }
        }
        return best;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Guides)) return false;
        Guides g = (Guides) obj;
        return Arrays.equals(horizontal, g.horizontal) && Arrays.equals(vertical, g.vertical) && visible == g.visible
                && locked == g.locked && guideSnapOn == g.guideSnapOn && gridSnapOn == g.gridSnapOn;
    }

    public int hashCode() {
        return Arrays.hashCode(horizontal) * 31 + Arrays.hashCode(vertical);
    }
}
