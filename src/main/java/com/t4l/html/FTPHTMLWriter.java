package com.t4l.html;

import com.t4l.awt.MiscAWT;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.io.remote.ftp.FTPOutputStream;

import javax.swing.JFrame;

/**
 * Publishes a site to an FTP server. Without a given connection the FTP dialog asks for the
 * site and folder; when it is cancelled there is no remote and nothing is written.
 */
public class FTPHTMLWriter extends RemoteHTMLWriter {

	Remote remote;
	RemoteOutputStream output;

	public FTPHTMLWriter(JFrame frame) {
		this(frame, null);
	}

	/**
	 * @param remote a connected FTP, already in the folder to publish to; null to ask
	 */
	public FTPHTMLWriter(final JFrame frame, Remote remote) {
		super(frame);
		this.remote = remote;
		if (remote == null) {
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					FTPFileDialog dialog = new FTPFileDialog(frame);
					dialog.setVisible(true);
					FTPHTMLWriter.this.remote = dialog.getResult();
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
				output = new FTPOutputStream(remote);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return output;
	}
}
