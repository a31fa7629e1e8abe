package com.t4l.io.remote;

/**
 * An error reported while talking to a remote server.
 */
public class RemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteException(String msg) {
		super(msg);
	}

	public RemoteException(String msg, Exception cause) {
		super(msg, cause);
	}
}
