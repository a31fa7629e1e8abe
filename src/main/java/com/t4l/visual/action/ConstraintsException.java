package com.t4l.visual.action;

/**
 * Thrown when a change would make a member lie outside a canvas that constrains its children.
 * The ActionManager logs it without showing an error dialog.
 */
public class ConstraintsException extends RuntimeException {
	public static final long serialVersionUID=-4127701938L;

	public ConstraintsException() {
		super();
	}

	public ConstraintsException(String s) {
		super(s);
	}
}
