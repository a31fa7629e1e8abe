/*
 * Checks UnitConversion.convert between inches, centimetres, millimetres, pixels, points and
 * percent at a given resolution, and how it treats unit codes it does not know.
 */
package com.t4l.math;

import junit.framework.TestCase;

public class UnitConversionTest extends TestCase {

    public void testConvert() {
        assertEquals(2.54, UnitConversion.convert(1, UnitConversion.INCHES, UnitConversion.CENTIMETERS, 72), 1e-9);
        // The last argument is pixels per inch: 2 inches at 72 give 144 pixels, and 96 pixels at
        // 96 make one inch, which is 72 points.
        assertEquals(144, UnitConversion.convert(2, UnitConversion.INCHES, UnitConversion.PIXELS, 72), 1e-9);
        assertEquals(72, UnitConversion.convert(96, UnitConversion.PIXELS, UnitConversion.POINTS, 96), 1e-9);
        assertEquals(10, UnitConversion.convert(1, UnitConversion.CENTIMETERS, UnitConversion.MILLIMETERS, 72), 1e-9);
        // percent passes through as pixels
        assertEquals(50, UnitConversion.convert(50, UnitConversion.PIXELS, UnitConversion.PERCENT, 72), 1e-9);
    }

    public void testSupported() {
        assertTrue(UnitConversion.isUnitSupported(UnitConversion.PERCENT));
        // 7 is not a unit code, getUnitsName returns null for -1, and convert throws
        // IllegalArgumentException for the unknown source unit 9.
        assertFalse(UnitConversion.isUnitSupported(7));
        assertNull(UnitConversion.global.getUnitsName(-1));
        try {
            UnitConversion.convert(1, 9, 0, 72);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
