package com.t4l.io.remote.webdav;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * The WebDAV PROPFIND method for one level (Depth: 1). A null body asks for the properties a
 * directory listing needs.
 */
public class PropfindMethod extends EntityEnclosingMethod {

	static final String LISTING_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n"
		+ "<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/></prop></propfind>\r\n";

	public PropfindMethod(String uri, String body) {
		super(uri);
		if (body == null) {
			body = LISTING_BODY;
		}
		setRequestHeader("Depth", "1");
		try {
			setRequestEntity(new StringRequestEntity(body, "text/xml", "utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String getName() {
		return "PROPFIND";
	}

	/**
	 * A request with a body is not redirected, so a request to follow redirects is ignored.
	 */
	public void setFollowRedirects(boolean followRedirects) {
		super.setFollowRedirects(false);
	}
}
