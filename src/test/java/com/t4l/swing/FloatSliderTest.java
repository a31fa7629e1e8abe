package com.t4l.swing;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import junit.framework.TestCase;

public class FloatSliderTest extends TestCase {

	public void testFloatsMapToIntStepsAndClamp() {
		FloatSlider s = new FloatSlider(0.2f, 20f);
		// at least 100 steps: a tenth per step
		assertEquals(2, s.getMinimum());
		assertEquals(200, s.getMaximum());
		s.setFloatValue(5.56f);
		assertEquals(5.6f, s.getFloatValue(), .0001f);
		s.setFloatValue(100f);
		assertEquals(20f, s.getFloatValue(), .0001f);
		s.setFloatValue(-3f);
		assertEquals(.2f, s.getFloatValue(), .0001f);
	}

	public void testWideRangesKeepWholeNumbers() {
		FloatSlider s = new FloatSlider(4f, 256f);
		s.setValue(256);
		assertEquals(256f, s.getFloatValue(), 0f);
		assertEquals(100, new FloatSlider().getMaximum());
	}

	public void testRangeConstructorAndSafeSetting() {
		FloatSlider s = new FloatSlider(FloatSlider.HORIZONTAL, 0f, 10f, 0f, 100);
		final int[] events = new int[1];
		s.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				events[0]++;
			}
		});
		s.setFloatValueSafely(2.5f);
		assertEquals(25, s.getValue());
		assertEquals(0, events[0]);
		s.setFloatValue(7f);
		assertEquals(1, events[0]);
		assertEquals(3.14f, FloatSlider.round(3.14159f, 2), 0f);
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
