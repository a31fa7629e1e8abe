/*
 * Runs the FTP client against an Apache FtpServer started for each test on 127.0.0.1. The server
 * has one user whose home is a new temporary folder and who may write. The tests cover a refused
 * login and the remote file calls, checked against the home folder on disk. They also cover
 * publishing two TestPage objects through FTPHTMLWriter.
 */
package com.t4l.io.remote.ftp;

import com.t4l.html.HTMLExporter;
import com.t4l.html.FTPHTMLWriter;
import com.t4l.html.TestPage;
import com.t4l.io.remote.RemoteFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import junit.framework.TestCase;

/**
 * Runs the FTP remote against Apache FtpServer on 127.0.0.1.
 */
public class FTPTest extends TestCase {

	/**
	 * The server is created and started in setUp and stopped in tearDown, so each test gets a new
	 * one.
	 */
	DefaultFtpServer server;
	File home;

	protected void setUp() throws Exception {
		home = Files.createTempDirectory("ftphome").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; connect reads the bound port back from the
		// listener named default.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		// WritePermission lets the user create, upload, rename and delete, which the tests need.
		authorities.add(new WritePermission());
		user.setAuthorities(authorities);
		users.save(user);
		factory.setUserManager(users);
		server = (DefaultFtpServer) factory.createServer();
		server.start();
	}

	protected void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Opens a logged-in connection as user with the given password. The 10 second timeout keeps a
	 * stalled exchange from hanging the test.
	 */
	FTP connect(String password) throws Exception {
		FTP ftp = new FTP(null);
		ftp.setRemoteHost("127.0.0.1");
		ftp.setPort(server.getListener("default").getPort());
		ftp.setTimeout(10000);
		ftp.setLogin("user", password);
		ftp.connect(null);
		return ftp;
	}

	public void testWrongPasswordIsRefused() throws Exception {
		try {
			connect("wrong");
			fail();
		} catch (Exception e) {
			// 530 is the FTP reply code for a failed login, so the thrown message must carry it.
			assertTrue(e.getMessage().indexOf("530") != -1);
		}
	}

	public void testRemoteCalls() throws Exception {
		FTP ftp = connect("secret");
		assertTrue(ftp.isConnected());
		ftp.mkdir(null, "site");
		ftp.chdir("site");
		assertEquals("/site", ftp.pwd());
		ftp.put("hello".getBytes(), "note.txt", false);
		try {
			ftp.put("again".getBytes(), "note.txt", false);
			fail();
		} catch (IllegalArgumentException e) {
			// an existing file is only replaced when asked to
		}
		ftp.rename("note.txt", "renamed.txt");
		assertEquals("hello", new String(ftp.get("renamed.txt")));
		ftp.mkdir(null, "sub");
		ftp.put("x".getBytes(), "sub/x.txt", true);
		RemoteFile[] list = ftp.dir(null);
		// Only the two entries of /site are listed, with the folder sub before the file
		// renamed.txt.
		assertEquals(2, list.length);
		assertEquals("sub", list[0].getName());
		assertTrue(list[0].isDirectory());
		assertEquals("renamed.txt", list[1].getName());
		// sub still holds x.txt, so the true flag must remove its contents too.
		ftp.rmdir("/site/sub", true);
		assertFalse(new File(home, "site/sub").exists());
		ftp.quit();
		assertFalse(ftp.isConnected());
	}

	public void testPublish() throws Exception {
		FTP ftp = connect("secret");
		ftp.mkdir(null, "site");
		ftp.chdir("/site");
		HTMLExporter[] pages = { new TestPage("Home", new byte[] { 1, 2, 3 }), new TestPage("Contact", new byte[] { 4, 5 }) };
		assertTrue(new FTPHTMLWriter(null, ftp).write(pages, null));
		String page = new String(Files.readAllBytes(new File(home, "site/contact.html").toPath()));
		// The second page's picture gets picture2.png because the first page already took
		// picture.png, whose 3 bytes are checked on disk.
		assertTrue(page.indexOf("<img src=\"media/picture2.png\">") != -1);
		assertEquals(3, new File(home, "site/media/picture.png").length());
		assertTrue(new File(home, "site/media/site_files.list").exists());
	}
}
