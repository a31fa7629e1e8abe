package com.t4l.io.remote.webdav;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * The WebDAV MOVE method. An existing destination is not overwritten (Overwrite: F).
 */
public class MoveMethod extends HttpMethodBase {

	public MoveMethod(String uri, String destination) {
		super(uri);
		setRequestHeader("Destination", destination);
		setRequestHeader("Overwrite", "F");
	}

	public String getName() {
		return "MOVE";
	}
}
