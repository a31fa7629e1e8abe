package com.t4l.io.remote;

/**
 * Listens to the protocol traffic and the transfer progress of a Remote.
 */
public interface RemoteListener {

	public void logCommand(String cmd);

	public void logReply(String reply);

	/**
	 * @param count the bytes transferred so far for the current file
	 */
	public void bytesTransferred(long count);

	/**
	 * @param count the bytes transferred so far for the current file
	 * @param total the size of the file, or -1 if not known
	 */
	public void bytesTransferred(long count, long total);
}
