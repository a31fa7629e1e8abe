/*
 * Builds an owner frame and a second frame whose extended state is a plain field, marks that frame
 * maximized and minimized at once, clicks its window-menu item on the event thread, then polls up
 * to five seconds for the state to become MAXIMIZED_BOTH alone.
 */
package com.t4l.window;

import java.awt.Frame;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class WindowMenuTest extends TestCase {

	/**
	 * A frame that was maximized and then minimized, picked from the window menu, comes back
	 * maximized. The state is kept in the frame, as no window manager runs under Xvfb.
	 */
	public void testSummonRestoresMaximizedMinimizedFrame() throws Exception {
		final Frame owner = new Frame("Owner");
		// Both state accessors are overridden so that setExtendedState stores exactly what it is
		// given and the final check reads only what the summon item wrote.
		final Frame frame = new Frame("Maximized") {
			int state = NORMAL;
			public int getExtendedState() {
				return state;
			}
			public void setExtendedState(int s) {
				state = s;
			}
		};
		final JMenu[] menu = new JMenu[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				owner.setVisible(true);
				frame.setVisible(true);
				menu[0] = WindowMenu.createJMenu(owner);
				frame.setExtendedState(Frame.MAXIMIZED_BOTH | Frame.ICONIFIED);
			}
		});
		try {
			SummonJMenuItem item = null;
			for (int i = 0; i < menu[0].getItemCount(); i++) {
				if (menu[0].getItem(i) instanceof SummonJMenuItem && ((SummonJMenuItem) menu[0].getItem(i)).getFrame() == frame)
					item = (SummonJMenuItem) menu[0].getItem(i);
			}
			final SummonJMenuItem summon = item;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					summon.doClick();
				}
			});
			long end = System.currentTimeMillis() + 5000;
			// Polls every 50 ms so that a state change landing after doClick returns still counts.
			while (frame.getExtendedState() != Frame.MAXIMIZED_BOTH && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals(Frame.MAXIMIZED_BOTH, frame.getExtendedState());
		} finally {
			// Disposing in finally closes both frames even when the assertion fails.
			owner.dispose();
			frame.dispose();
		}
	}
}
