package com.t4l.doc;

/**
 * Thrown by the JVMConsolidator when the program on the other end of its
 * socket is not the expected program or user.
 */
public class ConsolidatorException extends Exception {
	public ConsolidatorException(String message) {
		super(message);
	}
}
