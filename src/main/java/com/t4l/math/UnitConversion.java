package com.t4l.math;

/**
 * Converts lengths between the units that rulers and documents use.
 * <P>Pixels are converted at a given resolution in pixels per inch.
 * Percent is a share of a size that this class does not know, so a
 * percent value passes through as pixels and the caller scales it.
 */
public class UnitConversion {

    public static final int PIXELS = 0;
    public static final int INCHES = 1;
    public static final int CENTIMETERS = 2;
    public static final int POINTS = 3;
    public static final int MILLIMETERS = 4;
    public static final int PICAS = 5;
    public static final int PERCENT = 6;

    public static final UnitConversion global = new UnitConversion();

    private static final String[] NAMES = { "pixels", "inches", "centimeters",
            "points", "millimeters", "picas", "percent" };

    public static boolean isUnitSupported(int units) {
        return units >= PIXELS && units <= PERCENT;
    }

    /**
     * @return the name of the units, or null if they are not supported.
     */
    public String getUnitsName(int units) {
        if (!isUnitSupported(units))
            return null;
        return NAMES[units];
    }

    /**
     * @param value the length in the first units.
     * @param fromUnits the units of the value.
     * @param toUnits the units wanted.
     * @param resolution pixels per inch.
     * @return the length in the units wanted.
     * @throws IllegalArgumentException if either unit is not supported.
     */
    public static double convert(double value, int fromUnits, int toUnits, double resolution) {
        if (fromUnits == toUnits)
            return value;
        double inches = value / unitsPerInch(fromUnits, resolution);
        return inches * unitsPerInch(toUnits, resolution);
    }

    private static double unitsPerInch(int units, double resolution) {
        switch (units) {
        case PIXELS:
        case PERCENT:
            return resolution;
        case INCHES:
            return 1.0;
        case CENTIMETERS:
            return 2.54;
        case POINTS:
            return 72.0;
        case MILLIMETERS:
            return 25.4;
        case PICAS:
            return 6.0;
        default:
            throw new IllegalArgumentException("Unsupported units: " + units);
        }
    }
}
