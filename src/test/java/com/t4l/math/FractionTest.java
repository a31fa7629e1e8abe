/*
 * Checks Fraction's reduction to lowest terms, where it puts the sign, its mixed-number text, its
 * refusal of a zero denominator, and the conversion of decimals to fraction text.
 */
package com.t4l.math;

import junit.framework.TestCase;

public class FractionTest extends TestCase {

    public void testLowestTermsAndSign() {
        // 6/-8 is reduced by 2, and the minus sign moves to the numerator, giving -3/4 with a
        // positive denominator.
        Fraction f = new Fraction(6, -8);
        assertEquals(-3, f.getNumerator());
        assertEquals(4, f.getDenominator());
        assertEquals("-3/4", f.toString());
        // Improper fractions print as mixed numbers (3/2 becomes 1 1/2), and a whole result such
        // as 4/2 prints with no fraction part.
        assertEquals("1 1/2", new Fraction(3, 2).toString());
        assertEquals("-1 1/2", new Fraction(-3, 2).toString());
        assertEquals("2", new Fraction(4, 2).toString());
    }

    public void testZeroDenominator() {
        try {
            new Fraction(1, 0);
            fail();
        } catch (ArithmeticException e) {
        }
    }

    public void testExpressWithFraction() {
        assertEquals("5", Fraction.expressWithFraction(5.0));
        assertEquals("1 1/4", Fraction.expressWithFraction(1.25));
        // 1/16 rounded to three places, as the rulers pass it
        assertEquals("1/16", Fraction.expressWithFraction(0.063));
        assertEquals("1/3", Fraction.expressWithFraction(0.333));
        // 2.35 comes back as decimal text rather than as a fraction.
        assertEquals("2.35", Fraction.expressWithFraction(2.35));
    }
}
