package com.t4l.math;

/**
 * Solves systems of linear equations.
 */
public class Equations {

    private static final double EPSILON = 1e-12;

    /**
     * Solves n equations in n unknowns, given as the n x (n+1) augmented
     * matrix: row i holds the coefficients of equation i followed by its
     * right-hand side. The matrix is worked on in place (Gauss-Jordan
     * elimination with partial pivoting); when solved, the last column of
     * row i holds unknown i.
     *
     * @param m the augmented matrix.
     * @param throwException whether a system without a single solution
     * throws an IllegalArgumentException instead of returning false.
     * @return true if the system was solved.
     */
    public static boolean solve(double[][] m, boolean throwException) {
        int n = m.length;
        for (int i = 0; i < n; i++) {
            if (m[i].length != n + 1)
                throw new IllegalArgumentException("Row " + i + " has " + m[i].length
                        + " entries; " + (n + 1) + " are needed.");
        }

        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(m[row][col]) > Math.abs(m[pivot][col]))
                    pivot = row;
            }
            if (Math.abs(m[pivot][col]) < EPSILON) {
                if (throwException)
                    throw new IllegalArgumentException("The equations have no single solution.");
                return false;
            }
            if (pivot != col) {
                double[] swap = m[pivot];
                m[pivot] = m[col];
                m[col] = swap;
            }

            double p = m[col][col];
            for (int k = col; k <= n; k++)
                m[col][k] /= p;

            for (int row = 0; row < n; row++) {
                if (row == col)
                    continue;
                double factor = m[row][col];
                if (factor == 0)
                    continue;
                for (int k = col; k <= n; k++)
                    m[row][k] -= factor * m[col][k];
            }
        }
        return true;
    }
}
