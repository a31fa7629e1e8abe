/*
 * Fills in the FTP parts a RemoteFileDialog asks for: FTP remotes, FTPAccount lookups, the FTP
 * preference keys, an FTP site manager and the "FTP." string prefix.
 */
package com.t4l.io.remote.ftp;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class FTPFileDialog extends RemoteFileDialog
{
	public FTPFileDialog(JFrame frame) throws HeadlessException {
		super(frame);
	}

	@Override
	public Remote getNewRemote(JFrame frame)
	{
		return new FTP(frame);
	}

	@Override
	public RemoteAccount getRemoteAccount(long id)
	{
		// Returns null when no account with that ID is stored.
		return FTPAccount.getAccount(id);
	}

	FTPSiteManager manager;
	@Override
	public RemoteSiteManager getRemoteSiteManager(JFrame frame)
	{
		// The cached site manager is reused only while it belongs to the same frame; a different
		// frame gets a new manager, which replaces the cached one.
		if (manager == null || manager.getFrame() != frame)
			manager = new FTPSiteManager(frame);
		return manager;
	}

	@Override
	public Strings getStrings()
	{
		return Strings.getDefaultStrings();
	}

	@Override
	public String getStringsPrefix()
	{
		return "FTP.";
	}

	@Override
	public Properties getStoredAccounts()
	{
		// Every FTP account key starts with this prefix, as written by FTPAccount.
		return PreferenceManager.shared.getFamily(FTPAccount.PREFIX);
	}

	@Override
	public String getSimpleName()
	{
		return "ftp";
	}

}
