/*
 * An HttpURLConnection whose connect and disconnect do nothing and which stores any request method
 * name without checking it.
 */
package com.t4l.io.remote.webdav;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

class WebDavHttpURLConnection extends HttpURLConnection
{
	protected WebDavHttpURLConnection(URL url) {
		super(url);
	}

	// accepts any method name, including WebDAV-specific ones
	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		this.method = method;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public void connect() throws IOException {
	}

}
