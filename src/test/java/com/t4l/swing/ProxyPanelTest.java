/*
 * Swaps in roaming preferences that hold HTTP proxy host and port settings, builds a ProxyPanel,
 * and loads them. It expects a fresh load to leave the panel not dirty. tearDown puts the previous
 * preferences back.
 */
package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;

import java.util.Properties;

import junit.framework.TestCase;

public class ProxyPanelTest extends TestCase {

	PreferenceManager roaming;

	protected void setUp() {
		// Kept so tearDown can restore this shared static field, which other code reads.
		roaming = PreferenceManager.roaming;
		Properties p = new Properties();
		p.setProperty("System.http.proxyHost", "proxy.school.example");
		p.setProperty("System.http.proxyPort", "8080");
		PreferenceManager.roaming = new PreferenceManager("roaming", p);
	}

	protected void tearDown() {
		PreferenceManager.roaming = roaming;
	}

	/** The panel is built around the proxy settings and loads the stored ones. */
	public void testBuildsAndLoadsTheStoredProxy() throws Exception {
		ProxyPanel panel = new ProxyPanel();
		panel.load();
		assertFalse(panel.isDirty());
	}
}
