package com.t4l.io.remote;

import com.t4l.io.remote.webdav.WebDavAccount;
import com.t4l.io.remote.webdav.WebDavSiteManager;
import com.t4l.prefs.PreferenceManager;

import java.util.Properties;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class RemoteSiteManagerTest extends TestCase {

	/**
	 * A site made in the site manager and committed with OK is in the network settings file, so
	 * the settings read again (as after a restart) still hold it.
	 */
	public void testSavedSiteIsReadAfterRestart() throws Exception {
		final String name = "site " + System.nanoTime();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				RemoteSiteManager m = new WebDavSiteManager(null);
				m.refresh();
				m.newSite(name);
				m.hostField.setText("localhost");
				m.okButton.doClick();
			}
		});
		Properties p = new PreferenceManager("Tech4Learning Network Settings.pref", true, false, false).getFamily("webdavaccount.");
		String key = null;
		for (Object k : p.keySet()) {
			if (name.equals(p.get(k)))
				key = (String) k;
		}
		assertNotNull(key);
		String prefix = key.substring(0, key.length() - "name".length());
		assertEquals("localhost", p.get(prefix + "host"));
		WebDavAccount.getAccount(Long.parseLong((String) p.get(prefix + "id"))).delete();
		PreferenceManager.shared.save();
	}
}
