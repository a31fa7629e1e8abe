package com.t4l.html;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.io.remote.ftp.FTPOutputStream;

import javax.swing.JFrame;

/**
 * Publishes a site to an FTP server, as WebDavHTMLWriter does to a WebDAV server: without a given
 * connection the FTP dialog asks for the site and folder.
 */
public class FTPHTMLWriter extends WebDavHTMLWriter {

	public FTPHTMLWriter(JFrame frame) {
		this(frame, null);
	}

	/**
	 * @param remote a connected FTP, already in the folder to publish to; null to ask
	 */
	public FTPHTMLWriter(JFrame frame, Remote remote) {
		super(frame, remote);
	}

	protected RemoteFileDialog createDialog(JFrame frame) {
		return new FTPFileDialog(frame);
	}

	protected RemoteOutputStream createOutputStream(Remote remote) throws Exception {
		return new FTPOutputStream(remote);
	}
}
