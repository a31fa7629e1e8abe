package com.t4l.io.remote.webdav;

import com.t4l.io.remote.RemoteFile;

/**
 * An entry of a WebDAV listing. The path is relative to the listed directory, and a
 * collection's path ends with "/".
 */
public class WebDavRemoteFile extends RemoteFile {

	/**
	 * @param path the entry's path
	 * @param isFile false for a collection
	 */
	public WebDavRemoteFile(String path, boolean isFile) {
		super(path, !isFile);
	}
}
