/*
 * Stores FTP sites the way WebDAV accounts are stored, but under the FTP preference prefix, with
 * port 21 when none is set.
 */
package com.t4l.io.remote.ftp;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.webdav.WebDavAccount;
import com.t4l.prefs.PreferenceManager;

/**
 * An FTP site: kept like a WebDAV account, under preference keys named
 * "ftpaccount.<ID>.<field>", with port 21 by default.
 */
public class FTPAccount extends WebDavAccount
{
	static final String PREFIX = "ftpaccount.";

	static public FTPAccount getAccount(long id)
	{	
		// An ID counts as stored only if its ".id" key exists, since -1 is the fallback for a
		// missing key; an unknown ID is logged and gives null rather than an exception.
		if (PreferenceManager.shared.getLong(PREFIX + id + ".id", -1) == -1)
		{
			ErrorManager.println(new IllegalArgumentException("Can't find FTP account id: " + id));
			return null;
		}
		return new FTPAccount(id);
	}

	public FTPAccount(String name)
	{
		super(PREFIX, name);
	}

	private FTPAccount(long id)
	{
		super(PREFIX, id);
	}

	protected int getDefaultPort()
	{
		return 21;
	}

	protected RemoteAccount newAccount(String name)
	{
		return new FTPAccount(name);
	}
}
