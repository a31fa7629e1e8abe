package com.t4l.exit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The exit menu action used where no Mac quit handler can be installed: it
 * passes the request on to its ExitHandler.
 */
public class ExitAction extends AbstractAction {
	private final ExitHandler handler;

	public ExitAction(String name, ExitHandler handler) {
		super(name);
		this.handler = handler;
	}

	public void actionPerformed(ActionEvent e) {
		handler.exit();
	}
}
