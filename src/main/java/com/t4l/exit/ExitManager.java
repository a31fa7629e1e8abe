package com.t4l.exit;

import com.t4l.OSTricks;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ExitManager {
	
	public static Action addExitHandler() {
		
		KeyStroke acc = null;
		// Only Windows gets an Alt+F4 accelerator; elsewhere any returned action has none.
		if (OSTricks.usingWindows)
			acc = KeyStroke.getKeyStroke ( KeyEvent.VK_F4, InputEvent.ALT_MASK); 
					
		return addExitHandler(new ExitHandler() {
			public void exit() {
				System.out.println ("Received request to exit the application.");
				WindowManager.tryToQuit (true, false);
			} } , acc);
	}
	
	/**
	 * @param h, the ExitHandler to listen for an exit event on
	 * @param shortcut, the accelerator key for the menu item / keystroke
	 * @return null if a Mac quit handler was installed, otherwise an exit action for a menu
	 */
	public static Action addExitHandler(ExitHandler h, KeyStroke shortcut) {
		// Catching Throwable rather than Exception also catches linkage errors from the handler
		// classes, so failure falls through to the next option. The first handler that constructs
		// wins and null is returned.
		try {
			new Mac141QuitHandler(h);
		}
		catch (Throwable e1) {
			// Reached only when Mac141QuitHandler could not be built.
			try {
				new Mac131QuitHandler (h);
			}
			catch (Throwable e2) { 
				// no Mac quit handler available: fall back to an exit action
				Action exitAction = new ExitAction("exit", h);
				exitAction.putValue(Action.NAME, com.t4l.util.Strings.getDefaultStrings().get("exit"));
				if (shortcut != null)
					exitAction.putValue(Action.ACCELERATOR_KEY, shortcut);
				return exitAction;
			}
		}
		return null;
	}
	
	
	
}
