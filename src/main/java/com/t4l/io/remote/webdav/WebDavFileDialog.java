/*
 * Plugs WebDAV into the generic remote file dialog: it supplies WebDav connections, reopens
 * accounts through WebDavAccount, and lists them from the same "webdavaccount." preference family
 * that class writes.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class WebDavFileDialog extends RemoteFileDialog
{
	public WebDavFileDialog(JFrame frame) throws HeadlessException {
		super(frame);
	}

	@Override
	public Remote getNewRemote(JFrame frame)
	{
		return new WebDav(frame);
	}

	@Override
	public RemoteAccount getRemoteAccount(long id)
	{
		return WebDavAccount.getAccount(id);
	}

	WebDavSiteManager manager;
	@Override
	public RemoteSiteManager getRemoteSiteManager(JFrame frame)
	{
		// One site manager is cached and rebuilt only when a different frame asks for it.
		if (manager == null || manager.getFrame() != frame)
			manager = new WebDavSiteManager(frame);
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
		return "WebDav.";
	}

	@Override
	public Properties getStoredAccounts()
	{
		return PreferenceManager.shared.getFamily("webdavaccount.");
	}

	@Override
	public String getSimpleName()
	{
		return "webdav";
	}

}
