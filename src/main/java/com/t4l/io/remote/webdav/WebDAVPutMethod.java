package com.t4l.io.remote.webdav;

import org.apache.commons.httpclient.methods.PutMethod;

/**
 * A PUT to a WebDAV server; with overwrite the request carries "Overwrite: T".
 */
public class WebDAVPutMethod extends PutMethod {

	public WebDAVPutMethod(String uri, boolean overwrite) {
		super(uri);
		if (overwrite) {
			setRequestHeader("Overwrite", "T");
		}
	}

	/**
	 * A request with a body is not redirected, so a request to follow redirects is ignored.
	 */
	public void setFollowRedirects(boolean followRedirects) {
		super.setFollowRedirects(false);
	}
}
