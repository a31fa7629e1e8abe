/*
 * Checks how FloatSlider maps a float range onto integer slider steps and clamps values outside
 * it. Also checks how FloatTextField clamps typed numbers, keeps the last valid one for text that
 * is not a number, and writes it back on commit.
 */
package com.t4l.swing;

import junit.framework.TestCase;

public class FloatSliderTest extends TestCase {

	public void testFloatsMapToIntStepsAndClamp() {
		FloatSlider s = new FloatSlider(0.2f, 20f);
		// at least 100 steps: a tenth per step
		assertEquals(2, s.getMinimum());
		assertEquals(200, s.getMaximum());
		// 5.56 rounds to step 56 and reads back as 5.6; the later values 100 and -3 are clamped to
		// 20 and .2.
		s.setFloatValue(5.56f);
		assertEquals(5.6f, s.getFloatValue(), .0001f);
		s.setFloatValue(100f);
		assertEquals(20f, s.getFloatValue(), .0001f);
		s.setFloatValue(-3f);
		assertEquals(.2f, s.getFloatValue(), .0001f);
	}

	public void testTextFieldClampsAndKeepsLastNumber() {
		FloatTextField f = new FloatTextField(4, 0, 10);
		f.setText("12");
		assertEquals(10f, f.getFloat(), 0f);
		f.setText("3.5");
		assertEquals(3.5f, f.getFloat(), 0f);
		f.setText("abc");
		assertEquals(3.5f, f.getFloat(), 0f);
		f.commit();
		assertEquals("3.5", f.getText());
	}
}
