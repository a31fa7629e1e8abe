package com.t4l.swing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;

/**
 * The check box menu item the menus of these programs are built from
 * (LocalizedCheckBoxMenuItem and the debug menu extend it). Its state is
 * set with setState, and a click reaches the action and item listeners.
 */
public class BetterCheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 1L;

	public BetterCheckBoxMenuItem() {
		super();
	}

	public BetterCheckBoxMenuItem(String text) {
		super(text);
	}

	public BetterCheckBoxMenuItem(String text, boolean state) {
		super(text, state);
	}

	public BetterCheckBoxMenuItem(String text, Icon icon) {
		super(text, icon);
	}

	public BetterCheckBoxMenuItem(Action a) {
		super(a);
	}
}
