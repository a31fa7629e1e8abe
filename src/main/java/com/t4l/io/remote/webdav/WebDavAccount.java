/*
 * Persists one WebDAV account as preference keys of the form prefix + ID + "." + field, so getters
 * read the store on each call and setters write straight to it. New accounts come from the name
 * constructor, which picks an unused random ID. Existing ones are reopened by ID through
 * getAccount or the (prefix, id) constructor. The password is the one value also kept in memory,
 * so it lasts for the session even when it is not stored. clone and newAccount together copy the
 * stored fields to a new ID of the same kind.
 */
package com.t4l.io.remote.webdav;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Random;

/**
 * Keeps only the ID and an in-memory password; every other field is read from and written to
 * preference keys named "webdavaccount.<ID>.<field>". A subclass keeps its accounts under its own
 * prefix.
 */
public class WebDavAccount implements RemoteAccount
{
	
	/**
	 * Reopens an account only if its ".id" key exists under the "webdavaccount." prefix; a missing
	 * account is reported to ErrorManager and null is returned instead of an exception.
	 */
	static public WebDavAccount getAccount(long id)
	{	
		if (PreferenceManager.shared.getLong("webdavaccount."  + id + ".id", -1) == -1)
		{
			ErrorManager.println(new IllegalArgumentException("Can't find WebDAV account id: " + id));
			return null;
		}
		return new WebDavAccount(id);
	}


	/**
	 * -1 means no ID has been chosen yet; the generating constructor loops until it replaces it.
	 */
	long ID = -1;

	/** The start of every preference key of this kind of account. */
	final String prefix;

	public WebDavAccount(String name)
	{
		this("webdavaccount.", name);
	}

	protected WebDavAccount(String prefix, String name)
	{
		this.prefix = prefix;
		// Draws clock-seeded random IDs until one has no existing keys under prefix + ID, so a new
		// account does not land on another account's keys.
		Random ran = new Random(System.currentTimeMillis());
		while (ID == -1)
		{
			long val = ran.nextLong();
			if (PreferenceManager.shared.getFamily(prefix + val).isEmpty())
			{
				this.ID = val;
				break;
			}
		}
		// Writing the .id key is what lets getAccount find this account later; without it a lookup
		// by this ID returns null.
		PreferenceManager.shared.setLong(prefix + ID + ".id", ID);
		PreferenceManager.shared.setString(prefix + ID + ".name", name);
	}
	
	private WebDavAccount(long id)
	{
		this("webdavaccount.", id);
	}

	/**
	 * Reopens an existing account without writing anything; if no keys exist for this ID, every
	 * getter returns its default.
	 */
	protected WebDavAccount(String prefix, long id)
	{
		this.prefix = prefix;
		this.ID = id;
	}
	
	public String toString() {
		// Any known password is shown as ******** so the string never carries the secret.
		return prefix.replace('.', ':') + " name=" + getName() + " host=" + getHost() + " user=" + getUser() + " password=" + (getPassword() == null ? "null" : "********") + " port=" + getPort() + " timeout=" + getTimeout();
	}
	
	public String getName()
	{
		return PreferenceManager.shared.getString(prefix + ID + ".name", "");
	}
	
	public void setName(String newName)
	{
		// Skips the write when the name is unchanged; a null newName throws NullPointerException
		// here.
		if (!newName.equals(getName()))
		{
			PreferenceManager.shared.setString(prefix + ID + ".name", newName);
		}
	}
	
	public String getHost()
	{
		return PreferenceManager.shared.getString(prefix + ID + ".host", null);
	}
	
	public void setHost(String host)
	{
		PreferenceManager.shared.setString(prefix + ID + ".host", host);
	}
	
	public String getUser()
	{
		return PreferenceManager.shared.getString(prefix + ID + ".user", null);
	}
	
	public void setUser(String user)
	{
		PreferenceManager.shared.setString(prefix + ID + ".user", user);
	}
	
	/**
	 * Session copy of the password; when rememberpass is off it is the only place the password
	 * lives.
	 */
	String pass;
	public String getPassword()
	{
		// A stored password wins and refreshes the in-memory copy; with none stored, the copy from
		// setPassword is returned, or null if there is none.
		String p = PreferenceManager.shared.getEncryptedString(prefix + ID + ".password", null);
		if (p != null)
			pass = p;
		return pass;
	}
	
	public void setPassword(String pass)
	{
		this.pass = pass;
		// Persistence follows the current rememberpass flag, so setRememberPass must be called
		// first; with the flag off, the stored value is overwritten with null while the memory
		// copy is kept.
		if (this.getRememberPass())
		{
			PreferenceManager.shared.setEncryptedString(prefix + ID + ".password", pass);
		}
		else
		{
			PreferenceManager.shared.setEncryptedString(prefix + ID + ".password", null);
		}
	}
	
	public int getPort()
	{
		// Falls back to getDefaultPort when no port was saved: 80 here unless a subclass overrides
		// it.
		return PreferenceManager.shared.getInt(prefix + ID + ".port", getDefaultPort());
	}
	
	public void setPort(int port)
	{
		PreferenceManager.shared.setInt(prefix + ID + ".port", port);
	}
	
	public String getDefaultDir()
	{
		return PreferenceManager.shared.getString(prefix + ID + ".defaultdir", "/");
	}
	
	public void setDefaultDir(String dir)
	{
		PreferenceManager.shared.setString(prefix + ID + ".defaultdir", dir);
	}
	
	public boolean getRememberPass()
	{
		return PreferenceManager.shared.getBoolean(prefix + ID + ".rememberpass", false);
	}
	
	public void setRememberPass(boolean b)
	{
		PreferenceManager.shared.setBoolean(prefix + ID + ".rememberpass", b);
	}
	
	public void setTimeout(int millis)
	{
		PreferenceManager.shared.setInt(prefix + ID + ".timeout", millis);
	}
	
	public int getTimeout()
	{
		return PreferenceManager.shared.getInt(prefix + ID + ".timeout", 30000);
	}
	
	public int compareTo(Object obj) {
		// Orders accounts by name only, with null treated as empty, so two accounts with the same
		// name compare as equal.
		if (!(obj instanceof WebDavAccount))
			throw new ClassCastException("A webdavaccount object expected.");
		String nm1 = this.getName();
		if (nm1 == null)
			nm1 = "";
		String nm2 = ((WebDavAccount)obj).getName();
		if (nm2 == null)
			nm2 = "";
		return nm1.compareTo(nm2);
	}
	
	public Object clone()
	{
		// The base name "<name> <suffix>" and the variants ending " 1" to " 9" are looked up in
		// turn; if every lookup finds a stored name, the variant ending " 10" is used without a
		// check.
		String defaultName = getName() + " " + Strings.getDefaultStrings().get("WebDav.CopiedSiteDefaultSuffix");
		String curName = defaultName;
		for (int c = 0; c < 10; c++) {
			if (PreferenceManager.shared.getString(prefix + curName + ".name", null) == null) {
				c = 11;
				break;
			} else {
				curName = defaultName + " " + (c + 1);
			}
		}

		// newAccount gives the copy a fresh ID of this same kind; rememberpass is copied before
		// the password so the copy stores the password exactly when the original does.
		RemoteAccount copy = newAccount(curName);
		copy.setDefaultDir(getDefaultDir());
		copy.setHost(getHost());
		copy.setRememberPass(getRememberPass());
		copy.setPassword(getPassword());
		copy.setPort(getPort());
		copy.setTimeout(getTimeout());
		copy.setUser(getUser());

		return copy;
	}
	
	/** The port a new account of this kind uses. */
	protected int getDefaultPort()
	{
		return 80;
	}

	/** A new account of the same kind, under a fresh ID. */
	protected RemoteAccount newAccount(String name)
	{
		return new WebDavAccount(name);
	}

	public void delete()
	{
		// The trailing dot limits deletion to this ID: deleting 12 removes "webdavaccount.12.name"
		// but not "webdavaccount.123.name".
		PreferenceManager.shared.deleteFamily(prefix + ID + ".");
	}
	
	/**
	 * Pushes only timeout and port onto the Remote; host, user and password are not set here.
	 */
	public void putSettings(Remote remote) {
		remote.setTimeout(getTimeout());
		remote.setPort(getPort());
	}
}
