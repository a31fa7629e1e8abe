/*
 * An HttpHandler that keeps every resource in one sorted map from path to body, with null marking
 * a collection. Each request is logged, and its Authorization header recorded, before the Basic
 * credentials are compared; a mismatch gets 401. Map changes and replies happen under the object's
 * lock. Paths lose a trailing slash, so child and prefix matching work on plain keys.
 */
package com.t4l.io.remote.webdav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An in-memory WebDAV server on 127.0.0.1 for the tests: OPTIONS, PROPFIND (depth 1), MKCOL,
 * PUT, GET, DELETE and MOVE, with basic authentication. A collection is stored as a null value.
 */
class TinyWebDavServer implements HttpHandler {

	/**
	 * The TreeMap keeps paths sorted, so PROPFIND lists children in name order; the root "/" is
	 * present from the start.
	 */
	final TreeMap<String, byte[]> store = new TreeMap<String, byte[]>();
	/**
	 * Each entry is the method and normalized path, such as "PUT /site/a.txt", in arrival order.
	 */
	final List<String> log = new ArrayList<String>();
	/** The Authorization headers that arrived, in order. */
	final List<String> authorizations = new ArrayList<String>();
	final String authorization;
	HttpServer server;

	TinyWebDavServer(String user, String password) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		store.put("/", null);
		// Port 0 binds a free port, which getPort reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	int getPort() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	/**
	 * Drops one trailing slash except on the root: "/site/" becomes "/site", while "/" stays "/".
	 */
	static String normalize(String path) {
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	/**
	 * Returns the text before the last slash, or "/" when that slash is the first character. For
	 * example, "/site/a" gives "/site" and "/site" gives "/".
	 */
	static String parent(String path) {
		int i = path.lastIndexOf('/');
		return i <= 0 ? "/" : path.substring(0, i);
	}

	boolean isCollection(String path) {
		// get also returns null for an absent path, so the containsKey check keeps absent paths
		// from counting as collections.
		return store.containsKey(path) && store.get(path) == null;
	}

	public void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = normalize(ex.getRequestURI().getPath());
		byte[] body = ex.getRequestBody().readAllBytes();
		synchronized (this) {
			log.add(method + " " + path);
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		synchronized (this) {
			if (auth != null)
				authorizations.add(auth);
		}
		if (auth == null || !auth.trim().equals(authorization)) {
			send(ex, 401, null);
			return;
		}
		synchronized (this) {
			if (method.equals("OPTIONS")) {
				ex.getResponseHeaders().add("Allow", "OPTIONS, GET, PUT, DELETE, PROPFIND, MKCOL, MOVE");
				ex.getResponseHeaders().add("DAV", "1");
				send(ex, 200, null);
			} else if (method.equals("PROPFIND")) {
				if (!store.containsKey(path)) {
					send(ex, 404, null);
					return;
				}
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
				response(sb, path);
				if (isCollection(path)) {
					for (String child : store.keySet()) {
						// Only direct children are listed, as for depth 1. The path itself is
						// skipped because the root is its own parent.
						if (!child.equals(path) && parent(child).equals(path))
							response(sb, child);
					}
				}
				sb.append("</D:multistatus>\n");
				send(ex, 207, sb.toString().getBytes("UTF-8"));
			} else if (method.equals("MKCOL")) {
				// Answers 405 when the path exists and 409 when the parent is missing or is a
				// file; otherwise the collection is created.
				if (store.containsKey(path))
					send(ex, 405, null);
				else if (!isCollection(parent(path)))
					send(ex, 409, null);
				else {
					store.put(path, null);
					send(ex, 201, null);
				}
			} else if (method.equals("PUT")) {
				// Replacing an existing body answers 204, and creating a new one answers 201.
				if (!isCollection(parent(path))) {
					send(ex, 409, null);
					return;
				}
				boolean existed = store.containsKey(path);
				store.put(path, body);
				send(ex, existed ? 204 : 201, null);
			} else if (method.equals("GET")) {
				byte[] data = store.get(path);
				// A collection also stores null, so a GET on a folder answers 404 too.
				if (data == null)
					send(ex, 404, "Not Found".getBytes());
				else
					send(ex, 200, data);
			} else if (method.equals("DELETE")) {
				if (!store.containsKey(path)) {
					send(ex, 404, null);
					return;
				}
				remove(path);
				send(ex, 204, null);
			} else if (method.equals("MOVE")) {
				String dest = normalize(URI.create(ex.getRequestHeaders().getFirst("Destination")).getPath());
				if (!store.containsKey(path))
					send(ex, 404, null);
				else if (store.containsKey(dest) && "F".equals(ex.getRequestHeaders().getFirst("Overwrite")))
					send(ex, 412, null);
				else {
					// Copies the path and every key below it under the new prefix before removing
					// the old subtree. For example, moving /a to /b turns /a/x into /b/x.
					TreeMap<String, byte[]> moved = new TreeMap<String, byte[]>();
					for (Map.Entry<String, byte[]> e : store.entrySet()) {
						if (e.getKey().equals(path) || e.getKey().startsWith(path + "/"))
							moved.put(dest + e.getKey().substring(path.length()), e.getValue());
					}
					remove(path);
					store.putAll(moved);
					send(ex, 201, null);
				}
			} else {
				send(ex, 405, null);
			}
		}
	}

	/**
	 * The "/" suffix keeps removing /a from also removing a sibling such as /ab.
	 */
	private void remove(String path) {
		for (Iterator<String> i = store.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			if (key.equals(path) || key.startsWith(path + "/"))
				i.remove();
		}
	}

	private void response(StringBuilder sb, String path) {
		boolean collection = isCollection(path);
		String href = (collection && !path.equals("/")) ? path + "/" : path;
		try {
			// The multi-argument URI constructor percent-encodes characters such as spaces, and
			// getRawPath returns the encoded form.
			href = new URI(null, null, href, null).getRawPath();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		sb.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>");
		sb.append(collection ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>");
		sb.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
	}

	private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
		// A length of -1 means no body; the exchange is closed after every reply.
		ex.sendResponseHeaders(status, data == null ? -1 : data.length);
		if (data != null) {
			OutputStream out = ex.getResponseBody();
			out.write(data);
		}
		ex.close();
	}
}
