package com.t4l.io.remote;

/**
 * The connection to a remote server could not be made or was lost.
 */
public class RemoteConnectionException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public RemoteConnectionException(String msg) {
		super(msg);
	}

	public RemoteConnectionException(String msg, Exception cause) {
		super(msg, cause);
	}
}
