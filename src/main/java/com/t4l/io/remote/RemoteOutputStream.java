package com.t4l.io.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * An OutputStream that writes one remote file at a time: setFilename names the file, the bytes
 * written are collected, and close uploads them through the Remote (replacing any file of the
 * same name). The stream can then be used again for the next file.
 */
public abstract class RemoteOutputStream extends OutputStream {

	protected Remote remote;
	String filename;
	ByteArrayOutputStream buffer;
	Vector listeners = new Vector();

	/**
	 * @param remote a connected Remote; if null, a new one is made with getNewRemote.
	 */
	public RemoteOutputStream(Remote remote) throws Exception {
		if (remote == null) {
			remote = getNewRemote(null);
		}
		this.remote = remote;
	}

	/**
	 * Creates a Remote of the kind this stream writes to.
	 */
	public abstract Remote getNewRemote(JFrame parentFrame);

	public Remote getRemote() {
		return remote;
	}

	/**
	 * Starts a new remote file, relative to the current remote directory. Bytes written for a
	 * previous file that was not closed are dropped.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
		buffer = new ByteArrayOutputStream();
		remote.setFilename(filename);
	}

	public void addRemoteListener(RemoteListener l) {
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeRemoteListener(RemoteListener l) {
		listeners.remove(l);
	}

	private void checkOpen() throws IOException {
		if (buffer == null) {
			throw new IOException("No remote file name was set.");
		}
	}

	public void write(int b) throws IOException {
		checkOpen();
		buffer.write(b);
		fireBytesTransferred(buffer.size());
	}

	public void write(byte[] b, int off, int len) throws IOException {
		checkOpen();
		buffer.write(b, off, len);
		fireBytesTransferred(buffer.size());
	}

	/**
	 * Uploads the current file. Closing again without a new filename does nothing.
	 */
	public void close() throws IOException {
		if (buffer == null) {
			return;
		}
		byte[] data = buffer.toByteArray();
		String name = filename;
		buffer = null;
		filename = null;
		try {
			remote.put(data, name, true);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			IOException io = new IOException("Could not write \"" + name + "\": " + e.getMessage());
			io.initCause(e);
			throw io;
		}
	}

	void fireBytesTransferred(long count) {
		for (int i = 0; i < listeners.size(); i++) {
			((RemoteListener) listeners.get(i)).bytesTransferred(count);
		}
	}
}
