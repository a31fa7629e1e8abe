package com.t4l.io.remote.webdav;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * The WebDAV MKCOL method, which creates a collection (directory).
 */
public class MkcolMethod extends HttpMethodBase {

	public MkcolMethod(String uri) {
		super(uri);
	}

	public String getName() {
		return "MKCOL";
	}
}
