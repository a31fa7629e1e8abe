package com.t4l.io.remote.ftp;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

/**
 * Keeps only the ID and an in-memory password; every other field is read from and written to
 * preference keys named "ftpaccount.<ID>.<field>".
 */
public class FTPAccount implements RemoteAccount
{
	
	static public FTPAccount getAccount(long id)
	{	
		// An account counts as existing only if its ".id" key was stored; -1 is the value meaning
		// "not found".
		if (PreferenceManager.shared.getLong("ftpaccount."  + id + ".id", -1) == -1)
		{
			ErrorManager.println(new IllegalArgumentException("Can't find FTP account id: " + id));
			return null;
		}
		return new FTPAccount(id);
	}


	long ID = -1;
	public FTPAccount(String name)
	{
		Random ran = new Random(System.currentTimeMillis());
		// Draws random IDs until one has no stored keys under its prefix, so a new account does
		// not collide with a stored one.
		while (ID == -1)
		{
			long val = ran.nextLong();
			if (PreferenceManager.shared.getFamily("ftpaccount." + val).isEmpty())
			{
				this.ID = val;
				break;
			}
		}
		// Writing the ".id" key is what lets getAccount(ID) find this account later.
		PreferenceManager.shared.setLong("ftpaccount." + ID + ".id", ID);
		PreferenceManager.shared.setString("ftpaccount." + ID + ".name", name);
	}
	
	private FTPAccount(long id)
	{
		this.ID = id;
	}
	
	public String toString() {
		return "ftpaccount: name=" + getName() + " host=" + getHost() + " user=" + getUser() + " password=" + getPassword() + " port=" + getPort() + " timeout=" + getTimeout();
	}
	
	public String getName()
	{
		return PreferenceManager.shared.getString("ftpaccount." + ID + ".name", "");
	}
	
	public void setName(String newName)
	{
		if (!newName.equals(getName()))
		{
			PreferenceManager.shared.setString("ftpaccount." + ID + ".name", newName);
		}
	}
	
	public String getHost()
	{
		return PreferenceManager.shared.getString("ftpaccount." + ID + ".host", null);
	}
	
	public void setHost(String host)
	{
		PreferenceManager.shared.setString("ftpaccount." + ID + ".host", host);
	}
	
	public String getUser()
	{
		return PreferenceManager.shared.getString("ftpaccount." + ID + ".user", null);
	}
	
	public void setUser(String user)
	{
		PreferenceManager.shared.setString("ftpaccount." + ID + ".user", user);
	}
	
	String pass;
	/**
	 * A stored password takes priority; otherwise the value last given to setPassword on this
	 * instance is returned, so an unremembered password lasts only as long as this object.
	 */
	public String getPassword()
	{
		String p = PreferenceManager.shared.getEncryptedString("ftpaccount." + ID + ".password", null);
		if (p != null)
			pass = p;
		return pass;
	}
	
	/**
	 * Always kept in memory, but saved only when remember-pass is on; otherwise any stored copy is
	 * cleared. Set remember-pass before the password, as clone does.
	 */
	public void setPassword(String pass)
	{
		this.pass = pass;
		if (this.getRememberPass())
		{
			PreferenceManager.shared.setEncryptedString("ftpaccount." + ID + ".password", pass);
		}
		else
		{
			PreferenceManager.shared.setEncryptedString("ftpaccount." + ID + ".password", null);
		}
	}
	
	public int getPort()
	{
		return PreferenceManager.shared.getInt("ftpaccount." + ID + ".port", 21);
	}
	
	public void setPort(int port)
	{
		PreferenceManager.shared.setInt("ftpaccount." + ID + ".port", port);
	}
	
	public String getDefaultDir()
	{
		return PreferenceManager.shared.getString("ftpaccount." + ID + ".defaultdir", "/");
	}
	
	public void setDefaultDir(String dir)
	{
		PreferenceManager.shared.setString("ftpaccount." + ID + ".defaultdir", dir);
	}
	
	public boolean getRememberPass()
	{
		return PreferenceManager.shared.getBoolean("ftpaccount." + ID + ".rememberpass", false);
	}
	
	public void setRememberPass(boolean b)
	{
		PreferenceManager.shared.setBoolean("ftpaccount." + ID + ".rememberpass", b);
	}
	
	public void setTimeout(int millis)
	{
		PreferenceManager.shared.setInt("ftpaccount." + ID + ".timeout", millis);
	}
	
	public int getTimeout()
	{
		return PreferenceManager.shared.getInt("ftpaccount." + ID + ".timeout", 30000);
	}
	
	/**
	 * Orders accounts by name, with a null name treated as empty.
	 */
	public int compareTo(Object obj) {
		if (!(obj instanceof FTPAccount))
			throw new ClassCastException("An ftpaccount object expected.");
		String nm1 = this.getName();
		if (nm1 == null)
			nm1 = "";
		String nm2 = ((FTPAccount)obj).getName();
		if (nm2 == null)
			nm2 = "";
		return nm1.compareTo(nm2);
	}
	
	public Object clone()
	{
		String defaultName = getName() + " " + Strings.getDefaultStrings().get("FTP.CopiedSiteDefaultSuffix");
		String curName = defaultName;
		for (int c = 0; c < 10; c++) {
			if (PreferenceManager.shared.getString("ftpaccount." + curName + ".name", null) == null) {
				c = 11;
				break;
			} else {
				curName = defaultName + " " + (c + 1);
			}
		}

		// The copy gets a fresh random ID, so it never shares keys with this account.
		RemoteAccount copy = new FTPAccount(curName);
		copy.setDefaultDir(getDefaultDir());
		copy.setHost(getHost());
		copy.setRememberPass(getRememberPass());
		copy.setPassword(getPassword());
		copy.setPort(getPort());
		copy.setTimeout(getTimeout());
		copy.setUser(getUser());

		return copy;
	}
	
	public void delete()
	{
		// The trailing dot limits deletion to this ID's keys, so an ID that merely starts with the
		// same digits keeps its keys.
		PreferenceManager.shared.deleteFamily("ftpaccount." + ID + ".");
	}
	
	public void putSettings(Remote remote) {
		remote.setTimeout(getTimeout());
		remote.setPort(getPort());
	}
}
