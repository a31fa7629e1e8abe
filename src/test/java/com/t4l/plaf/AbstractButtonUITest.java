/*
 * Checks that a JButton using EmptyButtonUI fires exactly one action for the Enter key events a
 * focused button receives, by passing those events straight to its key listeners.
 */
package com.t4l.plaf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;

import junit.framework.TestCase;

public class AbstractButtonUITest extends TestCase {

	/**
	 * Counts actionPerformed calls. A total of 1 means the whole press, type and release sequence
	 * produced a single click.
	 */
	int clicks;

	/** Enter on a focused button: the pressed, typed and released events AWT sends for it. */
	public void testEnterClicksTheButton() {
		JButton b = new JButton("x");
		b.setUI(new EmptyButtonUI(false));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clicks++;
			}
		});

		long when = System.currentTimeMillis();
		KeyEvent pressed = new KeyEvent(b, KeyEvent.KEY_PRESSED, when, 0, KeyEvent.VK_ENTER, '\n');
		KeyEvent typed = new KeyEvent(b, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, '\n');
		KeyEvent released = new KeyEvent(b, KeyEvent.KEY_RELEASED, when, 0, KeyEvent.VK_ENTER, '\n');
		// These are the listeners installed on the button, including those from its UI. Calling
		// them directly skips the event queue and focus, so no window is needed, and each listener
		// gets the events in the order AWT delivers them.
		KeyListener[] listeners = b.getKeyListeners();
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].keyPressed(pressed);
			listeners[i].keyTyped(typed);
			listeners[i].keyReleased(released);
		}
		assertEquals(1, clicks);
	}
}
