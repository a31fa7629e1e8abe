/*
 * Runs an HTTP server on a free local port that records each request's query and answers with a
 * page of two linked thumbnails. The browser's server property is pointed at this server. The
 * search test checks that a name search sends the query and turns each link into a resource
 * holding its picture URL and thumbnail source. It also checks that an exact search keeps only the
 * name that matches when case is ignored. The second test checks that the library reports itself
 * available.
 */
package com.t4l.swing.library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.P4LBrowser;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import junit.framework.TestCase;

/**
 * The online picture library, pointed at a server on this machine by its
 * setting: a search finds the pictures by name.
 */
public class Pics4LearningLibraryObjectTest extends TestCase {

	HttpServer server;
	/**
	 * Set on the server's handler thread and read by the test after searchChildren returns.
	 */
	String lastQuery;

	protected void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which getAddress reports when the property is
		// set below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				lastQuery = ex.getRequestURI().getQuery();
				byte[] b = ("<html><body>"
						+ "<a href=\"/pics/red_barn.jpg\"><img src=\"/thumbs/red_barn.jpg\" alt=\"red barn\"></a>"
						+ "<a href=\"/pics/barn.jpg\"><img src=\"/thumbs/barn.jpg\" alt=\"Barn\"></a>"
						+ "</body></html>").getBytes("UTF-8");
				// Declares the exact body length so the client reads the whole page.
				ex.sendResponseHeaders(200, b.length);
				OutputStream out = ex.getResponseBody();
				out.write(b);
				out.close();
			}
		});
		server.start();
		System.setProperty(P4LBrowser.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// a program window opened by an earlier test has already tested the library without a server
		Pics4Learning.tester = null;
		// Clears the cached availability result so the next check runs against this server.
		Pics4Learning.availabilityTested = false;
	}

	protected void tearDown() {
		System.clearProperty(P4LBrowser.SERVER_PROPERTY);
		server.stop(0);
	}

	public void testSearchFindsPicturesByName() {
		Pics4LearningLibraryObject root = new Pics4LearningLibraryObject(null);
		assertTrue(root.isResourceContainer());
		ResourceObject[] found = root.searchChildren("barn", null, true, false, null);
		assertEquals("q=barn", lastQuery);
		assertEquals(2, found.length);
		// Results follow the order of the links on the page, and each link's alt text becomes the
		// name.
		assertEquals("red barn", found[0].getName());
		assertFalse(found[0].isResourceContainer());
		ExtendedURL eu = (ExtendedURL) found[0].getObject();
		assertTrue(eu.getURL().toString().endsWith("/pics/red_barn.jpg"));
		assertTrue(((String) eu.get("thumbsrc")).endsWith("/thumbs/red_barn.jpg"));

		// With the fourth flag set, "red barn" is dropped and "Barn" is kept despite its capital.
		ResourceObject[] exact = root.searchChildren("barn", null, true, true, null);
		assertEquals(1, exact.length);
		assertEquals("Barn", exact[0].getName());
	}

	public void testAvailableWhenTheServerAnswers() {
		assertFalse(new Pics4LearningLibraryObject(null).isMissing());
		assertEquals(Pics4Learning.STATUS_OK, Pics4Learning.getStatus());
	}
}
