package com.t4l.math;

/**
 * The straight line through two points (x1, y1) and (x2, y2), used to map
 * one range of values onto another (such as a slider's 0 to 1 onto a
 * stretch of time).
 */
public class LinearFunction {

    double slope;
    double intercept;

    /**
     * @throws IllegalArgumentException if x1 equals x2.
     */
    public LinearFunction(double x1, double y1, double x2, double y2) {
        if (x1 == x2)
            throw new IllegalArgumentException("x1 and x2 must differ (" + x1 + ").");
        slope = (y2 - y1) / (x2 - x1);
        intercept = y1 - slope * x1;
    }

    /**
     * @return y for the given x.
     */
    public double evaluate(double x) {
        return slope * x + intercept;
    }

    /**
     * @return x for the given y.
     * @throws ArithmeticException if the line is flat.
     */
    public double evaluateInverse(double y) {
        if (slope == 0)
            throw new ArithmeticException("A flat line has no inverse.");
        return (y - intercept) / slope;
    }
}
