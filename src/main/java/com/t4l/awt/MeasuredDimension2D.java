package com.t4l.awt;

import com.t4l.math.UnitConversion;

import java.awt.geom.Dimension2D;
import java.io.Serializable;
import java.math.BigDecimal;

/** A width and height measured in one of the UnitConversion units (pixels, inches, ...). */
public class MeasuredDimension2D extends Dimension2D implements Serializable {
    private static final long serialVersionUID = 1L;

    double width, height;
    int units;

    public MeasuredDimension2D(double width, double height, int units) {
        this.width = width;
        this.height = height;
        this.units = units;
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }
    /** Returns the UnitConversion units of the width and height. */
    public int getUnits() { return units; }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    /** Returns the width in pixels at the given resolution (pixels per inch). */
    public double getWidthInPixels(double resolution) {
        return UnitConversion.convert(width, units, UnitConversion.PIXELS, resolution);
    }

    /** Returns the height in pixels at the given resolution (pixels per inch). */
    public double getHeightInPixels(double resolution) {
        return UnitConversion.convert(height, units, UnitConversion.PIXELS, resolution);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof MeasuredDimension2D)) return false;
        MeasuredDimension2D d = (MeasuredDimension2D) obj;
        return d.width == width && d.height == height && d.units == units;
    }

    public int hashCode() {
        return (int) (width * 31 + height * 17) + units;
    }

    public String toString() {
        return "MeasuredDimension2D[ width=" + width + ", height=" + height + ", units=" + units + " ]";
    }

    /** Rounds the value to the given number of decimal places (halves round up). */
    public static double round(double value, int decimals) {
        return new BigDecimal(Double.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /** Returns the value rounded to the given number of decimal places, without trailing zeros.
     * For example 2.2f gives "2.2", and 2.0 gives "2".
     */
    public static String roundString(double value, int decimals) {
        BigDecimal d = new BigDecimal(Double.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP);
        d = d.stripTrailingZeros();
        if (d.scale() < 0) d = d.setScale(0);
        return d.toPlainString();
    }
}
