package com.t4l.math;

/**
 * A fraction in lowest terms, with a positive denominator.
 */
public class Fraction {

    /** The denominators tried when writing a decimal as a fraction. */
    static final int[] DENOMINATORS = { 2, 3, 4, 8, 16 };

    /** How far a decimal may be from a fraction and still be written as it,
     * enough for values rounded to three places (1/16 shows as 0.063). */
    static final double TOLERANCE = 0.0005 + 1e-9;

    long numerator;
    long denominator;

    /**
     * @throws ArithmeticException if the denominator is 0.
     */
    public Fraction(long numerator, long denominator) {
        if (denominator == 0)
            throw new ArithmeticException("Zero denominator.");
        if (denominator < 0) {
            numerator = -numerator;
            denominator = -denominator;
        }
        long g = gcd(Math.abs(numerator), denominator);
        this.numerator = numerator / g;
        this.denominator = denominator / g;
    }

    private static long gcd(long a, long b) {
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a == 0 ? 1 : a;
    }

    public long getNumerator() {
        return numerator;
    }

    public long getDenominator() {
        return denominator;
    }

    public double doubleValue() {
        return (double) numerator / (double) denominator;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Fraction))
            return false;
        Fraction f = (Fraction) obj;
        return f.numerator == numerator && f.denominator == denominator;
    }

    public int hashCode() {
        return (int) (numerator * 31 + denominator);
    }

    /**
     * Writes the fraction as a whole number and a proper fraction, such
     * as "1 1/2", "-3/4" or "2".
     */
    public String toString() {
        long whole = numerator / denominator;
        long rest = Math.abs(numerator % denominator);
        if (rest == 0)
            return Long.toString(whole);
        String fraction = rest + "/" + denominator;
        if (whole == 0)
            return (numerator < 0 ? "-" : "") + fraction;
        return whole + " " + fraction;
    }

    /**
     * The fraction with a small denominator (halves, thirds, quarters,
     * eighths or sixteenths) that the value stands for, or null if there is
     * none.
     */
    public static Fraction approximate(double value) {
        for (int i = 0; i < DENOMINATORS.length; i++) {
            int d = DENOMINATORS[i];
            long n = Math.round(value * d);
            if (Math.abs(value - (double) n / d) <= TOLERANCE)
                return new Fraction(n, d);
        }
        return null;
    }

    /**
     * Writes a number as a ruler shows it: whole numbers without decimals,
     * values near a small fraction as that fraction ("1 1/2", "1/16"), and
     * any other value as a decimal.
     */
    public static String expressWithFraction(double value) {
        Fraction f = approximate(value);
        if (f != null)
            return f.toString();
        return Double.toString(value);
    }
}
