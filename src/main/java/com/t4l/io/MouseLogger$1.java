package com.t4l.io;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/**
 * The shortcut that MouseLogger.installToggle adds: Ctrl+Alt+Shift+M runs MouseLogger$2, which
 * starts recording into a file the user picks, or stops the logger held here.
 */
final class MouseLogger$1 implements KeyEventDispatcher {

	/** The running logger, or null. */
	MouseLogger logger;

	public boolean dispatchKeyEvent(KeyEvent e) {
		int mask = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
		if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_M || (e.getModifiersEx() & mask) != mask)
			return false;
		Component c = e.getComponent();
		Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		while (w != null && !(w instanceof Frame))
			w = w.getOwner();
		new MouseLogger$2(this, (Frame) w).start();
		return true;
	}
}
