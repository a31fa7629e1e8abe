/*
 * Ties the generic site manager to WebDAV accounts: new accounts get a random ID through
 * WebDavAccount's name constructor, and stored ones are listed and reopened under the
 * "webdavaccount." prefix, the same one WebDavFileDialog uses.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class WebDavSiteManager extends RemoteSiteManager
{

	public WebDavSiteManager(JFrame parent) throws HeadlessException
	{
		super(parent);
	}

	@Override
	public RemoteAccount createAccount(String name)
	{
		// Each call writes a new account's id and name keys to the store immediately.
		return new WebDavAccount(name);
	}

	@Override
	public Strings getStrings()
	{
		return Strings.getDefaultStrings();
	}

	@Override
	public String getSimpleName()
	{
		return "webdav";
	}

	@Override
	public String getStringsPrefix()
	{
		return "WebDav.";
	}

	@Override
	public Properties getStoredAccounts()
	{
		return PreferenceManager.shared.getFamily("webdavaccount.");
	}

	@Override
	public RemoteAccount getAccount(long id)
	{
		return WebDavAccount.getAccount(id);
	}

}
