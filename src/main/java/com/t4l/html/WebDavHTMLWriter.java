package com.t4l.html;

import com.t4l.awt.MiscAWT;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.io.remote.webdav.WebDavFileDialog;
import com.t4l.io.remote.webdav.WebDavOutputStream;

import javax.swing.JFrame;

/**
 * Publishes a site to a WebDAV server. Without a given connection the WebDAV dialog asks for the
 * site and folder; when it is cancelled there is no remote and nothing is written.
 */
public class WebDavHTMLWriter extends RemoteHTMLWriter {

	Remote remote;
	RemoteOutputStream output;

	public WebDavHTMLWriter(JFrame frame) {
		this(frame, null);
	}

	/**
	 * @param remote a connected WebDav, already in the folder to publish to; null to ask
	 */
	public WebDavHTMLWriter(final JFrame frame, Remote remote) {
		super(frame);
		this.remote = remote;
		if (remote == null) {
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					RemoteFileDialog dialog = createDialog(frame);
					dialog.setVisible(true);
					WebDavHTMLWriter.this.remote = dialog.getResult();
					dialog.dispose();
				}
			});
		}
	}

	public Remote getRemote() {
		return remote;
	}

	public RemoteOutputStream getRemoteOutputStream() {
		if (output == null && remote != null) {
			try {
				output = createOutputStream(remote);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return output;
	}

	/** The dialog that asks for the site and folder when no connection was given. */
	protected RemoteFileDialog createDialog(JFrame frame) {
		return new WebDavFileDialog(frame);
	}

	protected RemoteOutputStream createOutputStream(Remote remote) throws Exception {
		return new WebDavOutputStream(remote);
	}
}
