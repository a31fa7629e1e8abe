package com.t4l.io.remote;

/**
 * A stored remote site: host, login and connection settings, kept in the preferences.
 * Accounts sort by name.
 */
public interface RemoteAccount extends Comparable {

	public String getName();

	public void setName(String name);

	public String getHost();

	public void setHost(String host);

	public String getUser();

	public void setUser(String user);

	public String getPassword();

	public void setPassword(String password);

	public boolean getRememberPass();

	public void setRememberPass(boolean b);

	public int getPort();

	public void setPort(int port);

	public int getTimeout();

	/**
	 * @param millis the timeout in milliseconds
	 */
	public void setTimeout(int millis);

	public String getDefaultDir();

	public void setDefaultDir(String dir);

	/**
	 * Stores a copy of this account under a new name and returns it.
	 */
	public Object clone();

	/**
	 * Removes this account from the preferences.
	 */
	public void delete();

	/**
	 * Passes the connection settings (port, timeout) of this account on to a remote.
	 */
	public void putSettings(Remote remote);
}
