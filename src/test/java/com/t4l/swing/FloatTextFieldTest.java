/*
 * Types a number into a FloatPanel's text field on the event thread. It checks that a change
 * listener which reads the value and writes it back hears 2.5 and leaves the text as "2.5".
 */
package com.t4l.swing;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import junit.framework.TestCase;

/**
 * A number typed into the field, whose listener writes the value back as the duration panel does.
 */
public class FloatTextFieldTest extends TestCase {

	public void testTypedNumberReachesAListenerThatWritesBack() throws Exception {
		final FloatPanel panel = new FloatPanel(6, 0f, 999f);
		// -1 lies below the panel's range of 0 to 999, so any value in it other than -1 shows the
		// listener ran.
		final float[] heard = new float[] {-1};
		panel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				heard[0] = panel.getFloat();
				panel.setFloat(heard[0]);
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FloatTextField field = panel.getTextField();
				field.selectAll();
				field.replaceSelection("2.5");
			}
		});
		// This empty task runs after any events the edit queued, so the listener has fired before
		// the asserts.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals(2.5f, heard[0], 0f);
		assertEquals("2.5", panel.getTextField().getText());
	}
}
