/*
 * Runs a WebDav client against a TinyWebDavServer that each test starts on a local port, checking
 * login, folder and file commands, how failures are reported and the HTML publishing that
 * WebDavHTMLWriter does through the client. setUp swaps the shared roaming PreferenceManager for
 * one with empty properties and starts the server with a fixed user name and password. tearDown
 * stops the server and puts the saved preferences back. The tests inspect the server's log of
 * method-and-path lines, its list of received authorizations and its store of paths to bytes to
 * see what actually reached it.
 */
package com.t4l.io.remote.webdav;

import com.sun.net.httpserver.HttpExchange;
import com.t4l.html.HTMLExporter;
import com.t4l.html.TestPage;
import com.t4l.html.WebDavHTMLWriter;
import com.t4l.io.remote.RemoteFile;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;

public class WebDavTest extends TestCase {

	/**
	 * testRefusedRmdirIsReported replaces this with a new server, so tearDown stops whichever
	 * server is current.
	 */
	TinyWebDavServer server;
	/**
	 * Holds the roaming preferences that were in place before setUp, so tearDown can restore them
	 * for later tests.
	 */
	PreferenceManager roaming;

	protected void setUp() throws Exception {
		// HttpClientFactory reads the proxy-dialog setting from the roaming preferences
		roaming = PreferenceManager.roaming;
		// An empty Properties object gives each test the same defaults, whatever the machine's
		// stored preferences hold.
		PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
		server = new TinyWebDavServer("user", "secret");
	}

	protected void tearDown() throws Exception {
		server.stop();
		PreferenceManager.roaming = roaming;
	}

	/**
	 * Builds a client for the local server and logs in. A refused login surfaces from connect as
	 * an IllegalArgumentException whose message carries the HTTP status.
	 */
	WebDav connect(String password) throws Exception {
		WebDav dav = new WebDav(null);
		dav.setRemoteHost("127.0.0.1");
		dav.setPort(server.getPort());
		dav.setTimeout(10000);
		dav.setLogin("user", password);
		dav.connect(null);
		return dav;
	}

	public void testWrongPasswordIsRefused() throws Exception {
		try {
			connect("wrong");
			fail();
		} catch (IllegalArgumentException e) {
			// The refusal must carry status 401 in its message, not merely fail.
			assertTrue(e.getMessage().indexOf("401") != -1);
		}
	}

	/**
	 * Over plain http to another machine (here reached through a proxy on this one) the password
	 * is not sent as Basic authentication, so the server refuses the login; to this machine it is
	 * sent, as in the other cases.
	 */
	public void testPasswordIsNotSentInTheClearToAnotherMachine() throws Exception {
		// Saved so the finally block can restore the JVM-wide proxy settings, which other tests
		// and the client also read.
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		// With the proxy pointed at the local server, the request meant for the remote host
		// arrives here, so the server can record whether credentials came with it.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			WebDav dav = new WebDav(null);
			dav.setRemoteHost("192.0.2.1");
			dav.setPort(80);
			dav.setTimeout(10000);
			dav.setLogin("user", "secret");
			try {
				dav.connect(null);
				fail();
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().indexOf("401") != -1);
			}
			// The client's first request on connect is a PROPFIND of the root, and it reached the
			// server through the proxy.
			assertEquals("PROPFIND /", server.log.get(0));
			// No credentials arrived at all, so the refusal is not caused by a wrong password.
			assertTrue(server.authorizations.isEmpty());
		} finally {
			// The properties are removed first and set again only if they existed before, because
			// System.setProperty throws on a null value.
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("http.proxyPort");
			if (proxyHost != null)
				System.setProperty("http.proxyHost", proxyHost);
			if (proxyPort != null)
				System.setProperty("http.proxyPort", proxyPort);
		}
	}

	public void testMkcolPutMoveGetAndList() throws Exception {
		WebDav dav = connect("secret");
		assertTrue(dav.isConnected());
		assertTrue(dav.canWrite(null));
		dav.mkdir(null, "my site");
		dav.chdir("my site");
		assertEquals("/my site", dav.pwd());
		dav.put("hello".getBytes(), "note.txt", false);
		dav.rename("note.txt", "renamed.txt");
		assertEquals("hello", new String(dav.get("renamed.txt")));
		// The old name is gone after the rename, so rename moves the file rather than copying it.
		assertFalse(dav.exists(null, "note.txt"));
		dav.mkdir(null, "sub");
		RemoteFile[] list = dav.dir(null);
		// The listing holds exactly the two entries made here: the folder is named with a trailing
		// slash and comes first, followed by the file.
		assertEquals(2, list.length);
		assertEquals("sub/", list[0].getName());
		assertTrue(list[0].isDirectory());
		assertEquals("renamed.txt", list[1].getName());
		assertFalse(list[1].isDirectory());
		try {
			dav.get("missing.txt");
			fail();
		} catch (IllegalArgumentException e) {
			// a missing file is an error, not an empty file
		}
	}

	public void testMkdirAndListingInAFolderNamedWithoutSlash() throws Exception {
		WebDav dav = connect("secret");
		dav.mkdir(null, "a");
		// A parent given as an absolute path with no trailing slash must still receive the new
		// folder, which the server confirms directly.
		dav.mkdir("/a", "b");
		assertTrue(server.isCollection("/a/b"));
		// Calling dir with a folder name also changes the working folder to it, as pwd shows next.
		RemoteFile[] list = dav.dir("a");
		assertEquals("/a", dav.pwd());
		assertEquals(1, list.length);
		assertEquals("b/", list[0].getName());
	}

	public void testFailedRenameIsReported() throws Exception {
		WebDav dav = connect("secret");
		try {
			// Renaming a missing file must report the server's 404 rather than pass silently.
			dav.rename("missing.txt", "other.txt");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().indexOf("404") != -1);
		}
	}

	public void testRefusedRmdirIsReported() throws Exception {
		server.stop();
		// This server refuses every DELETE with 403 and handles all other methods as usual. The
		// first server is stopped before the field is overwritten, so tearDown has only this one
		// left to stop.
		server = new TinyWebDavServer("user", "secret") {
			public void handle(HttpExchange ex) throws IOException {
				if (ex.getRequestMethod().equals("DELETE")) {
					ex.sendResponseHeaders(403, -1);
					ex.close();
				} else {
					super.handle(ex);
				}
			}
		};
		WebDav dav = connect("secret");
		dav.mkdir(null, "old");
		try {
			dav.rmdir("old");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().indexOf("403") != -1);
		}
		// The folder must still exist: the refusal is reported and nothing is treated as deleted.
		assertTrue(server.isCollection("/old"));
	}

	public void testPublishSendsOnlyChangesAndRemovesOldFiles() throws Exception {
		WebDav dav = connect("secret");
		dav.mkdir(null, "site");
		dav.chdir("/site");
		// The two pages' byte arrays become the pictures in the media folder: picture.png gets the
		// three bytes and picture2.png the two, as asserted below.
		HTMLExporter[] pages = { new TestPage("Home", new byte[] { 1, 2, 3 }), new TestPage("Contact", new byte[] { 4, 5 }) };
		assertTrue(new WebDavHTMLWriter(null, dav).write(pages, null));
		assertTrue(new String(server.store.get("/site/home.html")).indexOf("<p>Home</p>") != -1);
		assertEquals(3, server.store.get("/site/media/picture.png").length);
		assertEquals(2, server.store.get("/site/media/picture2.png").length);
		// site_files.list is written along with the site, and the next publish rewrites it, as
		// checked below.
		assertNotNull(server.store.get("/site/media/site_files.list"));

		// publishing again without the second page: nothing unchanged is sent, the dropped page
		// and its picture are deleted, and the file list is rewritten
		server.log.clear();
		assertTrue(new WebDavHTMLWriter(null, dav).write(new HTMLExporter[] { pages[0] }, null));
		// Counts uploads in the log. The single expected PUT is the file list, so the unchanged
		// home.html and picture.png are not sent again.
		int puts = 0;
		for (int i = 0; i < server.log.size(); i++) {
			if (server.log.get(i).startsWith("PUT "))
				puts++;
		}
		assertEquals(1, puts);
		assertTrue(server.log.contains("PUT /site/media/site_files.list"));
		assertFalse(server.store.containsKey("/site/contact.html"));
		assertFalse(server.store.containsKey("/site/media/picture2.png"));
		assertTrue(server.store.containsKey("/site/home.html"));
	}

	public void testPublishSendsALargePictureChangedAtTheSameLength() throws Exception {
		WebDav dav = connect("secret");
		dav.mkdir(null, "site");
		dav.chdir("/site");
		byte[] picture = new byte[60000];
		assertTrue(new WebDavHTMLWriter(null, dav).write(new HTMLExporter[] { new TestPage("Home", picture) }, null));
		// The first publish stores a 60000-byte picture whose bytes are all 0.
		assertEquals(0, server.store.get("/site/media/picture.png")[100]);

		// the same length with one byte changed: no checksum is kept for 60000 bytes, so the
		// picture must be sent again
		byte[] changed = picture.clone();
		changed[100] = 7;
		assertTrue(new WebDavHTMLWriter(null, dav).write(new HTMLExporter[] { new TestPage("Home", changed) }, null));
		// Reading 7 at index 100 on the server shows the picture was uploaded again even though
		// its length did not change.
		assertEquals(7, server.store.get("/site/media/picture.png")[100]);
	}
}
