/*
 * Gives a RemoteSiteManager the FTP versions of what it needs: making and looking up FTPAccounts,
 * the accounts stored under the FTP prefix, and the "FTP." string prefix.
 */
package com.t4l.io.remote.ftp;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class FTPSiteManager extends RemoteSiteManager
{

	public FTPSiteManager(JFrame parent) throws HeadlessException
	{
		super(parent);
	}

	/**
	 * The FTPAccount constructor picks a random ID and saves the name at once, so the account
	 * is already stored.
	 */
	@Override
	public RemoteAccount createAccount(String name)
	{
		return new FTPAccount(name);
	}

	@Override
	public Strings getStrings()
	{
		return Strings.getDefaultStrings();
	}

	@Override
	public String getSimpleName()
	{
		return "ftp";
	}

	@Override
	public String getStringsPrefix()
	{
		return "FTP.";
	}

	@Override
	public Properties getStoredAccounts()
	{
		// This is the same key family FTPFileDialog reads, so both list the same accounts.
		return PreferenceManager.shared.getFamily(FTPAccount.PREFIX);
	}

	@Override
	public RemoteAccount getAccount(long id)
	{
		// Null when the ID is not stored.
		return FTPAccount.getAccount(id);
	}

}
