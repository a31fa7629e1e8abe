package com.t4l.io.remote;

import java.io.OutputStream;

/**
 * A connection to a remote file server (WebDAV, FTP) as used by the remote file dialog and the
 * remote HTML writers. Paths without a leading "/" are taken relative to the current directory.
 */
public interface Remote {

	/**
	 * Loads host, login, default directory, port and timeout from an account.
	 */
	public void loadAccount(RemoteAccount account) throws Exception;

	public void setRemoteHost(String host);

	public void setLogin(String user, String password);

	public void setPort(int port);

	/**
	 * @param timeout the timeout in milliseconds
	 */
	public void setTimeout(int timeout);

	/**
	 * Connects and checks the login; path is the directory to check, or null for the current
	 * one.
	 */
	public void connect(String path) throws Exception;

	public boolean isConnected();

	public boolean testConnection();

	public void quit() throws Exception;

	public void abort();

	public void chdir(String dir) throws Exception;

	public void cdup();

	public String pwd() throws Exception;

	/**
	 * Lists the directory path, or the current directory when path is null.
	 */
	public RemoteFile[] dir(String path) throws Exception;

	/**
	 * Makes the directory name inside dir, or inside the current directory when dir is null.
	 */
	public void mkdir(String dir, String name) throws Exception;

	public void rmdir(String dir);

	public void rmdir(String dir, boolean recurse);

	public void rename(String from, String to);

	public void delete(String file) throws Exception;

	/**
	 * Whether name exists inside dir, or inside the current directory when dir is null.
	 */
	public boolean exists(String dir, String name);

	public boolean exists(String path);

	/**
	 * Whether the path (the current directory when null) can be written to.
	 */
	public boolean canWrite(String path);

	public void get(OutputStream out, String file) throws Exception;

	public byte[] get(String file) throws Exception;

	/**
	 * Copies the remote file into the local file.
	 */
	public void get(String local, String file) throws Exception;

	public void put(byte[] b, String name) throws Exception;

	public void put(byte[] b, String name, boolean overwrite) throws Exception;

	public void put(String localPath, String name) throws Exception;

	public void put(String localPath, String name, boolean overwrite) throws Exception;

	public void setFilename(String filename);

	public void ignoreExistingFileCheck(boolean ignore);

	public boolean isIgnoringExistingFileCheck();

	public void addRemoteListener(RemoteListener listener);

	public void removeRemoteListener(RemoteListener listener);

	public void bytesTransferred(long count, long total);

	public void bytesTransferred(long count);

	public void logCommand(String cmd);
}
