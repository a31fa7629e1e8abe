/*
 * Holds connection settings in fields until connect opens the session with them; loadAccount sets
 * them and connects in one step. Every listing, transfer and path call after that goes to the same
 * FTPClient, and relative names resolve against the server's working directory, which chdir and
 * dir(path) change. A single RemoteListener receives each command (with the password masked), each
 * reply, and the upload progress counted in the private put. Server refusals become IOExceptions
 * carrying the reply text, except in rmdir, rename and canWrite, which throw
 * IllegalArgumentException, while exists reports any error as false.
 */
package com.t4l.io.remote.ftp;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A Remote for FTP servers. The protocol work is handed on to commons-net's FTPClient; this class
 * keeps the settings, maps the Remote calls onto it and passes the protocol traffic to the
 * RemoteListener. Transfers are binary and in passive mode.
 */
public class FTP implements Remote {

	JFrame frame;

	/**
	 * Defaults for accounts that don't set them; a timeout of 0 or less leaves FTPClient's own
	 * timeouts in place (see connect).
	 */
	int port = 21;
	int timeout = 30000;
	String host;
	String user;
	String password;
	String currentFilename;

	/**
	 * One client per FTP object, reused by every connect; connect first drops any open session on
	 * it.
	 */
	FTPClient client = new FTPClient();

	public FTP(JFrame frame) {
		this.frame = frame;
		// Registered once here, so the commands and replies of every later call reach logCommand
		// and logReply, which pass them on only while a listener is set.
		client.addProtocolCommandListener(new ProtocolCommandListener() {
			public void protocolCommandSent(ProtocolCommandEvent event) {
				String cmd = event.getMessage();
				// keep the password out of the protocol log
				if (cmd != null && cmd.toUpperCase().startsWith("PASS"))
					cmd = "PASS ********";
				logCommand(cmd);
			}

			public void protocolReplyReceived(ProtocolCommandEvent event) {
				logReply(event.getMessage());
			}
		});
	}

	/**
	 * loadAccount connects, so this constructor throws when the server refuses the host, the login
	 * or the default directory.
	 */
	public FTP(JFrame frame, RemoteAccount account) throws Exception {
		this(frame);
		loadAccount(account);
	}

	/**
	 * Takes the settings of an account and connects to its default directory.
	 */
	public void loadAccount(RemoteAccount account) throws Exception {
		setRemoteHost(account.getHost());
		setLogin(account.getUser(), account.getPassword());
		setPort(account.getPort());
		setTimeout(account.getTimeout());
		connect(account.getDefaultDir());
	}

	/**
	 * @param host the host name, e.g. "ftp.host.com"; a leading "ftp://" is dropped
	 */
	public void setRemoteHost(String host) {
		if (host != null && host.toLowerCase().startsWith("ftp://"))
			host = host.substring(6);
		this.host = host;
	}

	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Connects, logs in and changes to path (unless it is null). Throws an Exception when the
	 * server refuses the connection, the login or the directory.
	 */
	public void connect(String path) throws Exception {
		// Each connect starts a fresh session; errors while closing the old one are ignored
		// because that session is being dropped anyway.
		if (client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
			}
		}
		// Set before client.connect so the limit also covers opening the socket, not only later
		// replies.
		if (timeout > 0) {
			client.setConnectTimeout(timeout);
			client.setDefaultTimeout(timeout);
		}
		client.connect(host, port);
		// The server's greeting must be a 2xx reply; otherwise the socket is closed and the reply
		// text is thrown.
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("Server Error: " + reply);
		}
		// A null user logs in as "anonymous", and a null password is sent as an empty one.
		if (!client.login(user == null ? "anonymous" : user, password == null ? "" : password)) {
			String reply = client.getReplyString();
			quit();
			throw new IOException("Server Error: " + reply);
		}
		// Set after every login, so each session transfers in passive mode and binary type.
		client.enterLocalPassiveMode();
		client.setFileType(FTPClient.BINARY_FILE_TYPE);
		if (path != null && path.length() > 0)
			chdir(path);
	}

	public boolean isConnected() {
		if (!client.isConnected())
			return false;
		try {
			// A NOOP round trip shows whether the server still answers; an open socket alone does
			// not prove the session is alive.
			return client.sendNoOp();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Leaves the client disconnected afterwards even if it was connected before, because connect
	 * drops the old session and quit closes the new one.
	 */
	public boolean testConnection() {
		try {
			connect(null);
			quit();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void quit() throws Exception {
		if (!client.isConnected())
			return;
		// disconnect sits in finally so the socket is closed even when logout fails.
		try {
			client.logout();
		} finally {
			client.disconnect();
		}
	}

	/**
	 * Stops a running transfer.
	 */
	public void abort() {
		try {
			if (client.isConnected())
				client.abort();
		} catch (Exception e) {
		}
	}

	public void chdir(String d) throws Exception {
		if (d == null)
			return;
		if (!client.changeWorkingDirectory(d))
			throw new IOException("Server Error: " + client.getReplyString().trim() + " Could not change to: \"" + d + "\"");
	}

	public void cdup() {
		try {
			client.changeToParentDirectory();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String pwd() throws Exception {
		String p = client.printWorkingDirectory();
		if (p == null)
			throw new IOException("Server Error: " + client.getReplyString());
		return p;
	}

	/**
	 * Lists the directory, directories first, without "." and "..".
	 */
	public RemoteFile[] dir(String path) throws Exception {
		// A non-null path changes the working directory for all later calls, not only for this
		// listing.
		if (path != null)
			chdir(path);
		FTPFile[] files = client.listFiles();
		if (files == null)
			throw new IOException("Server Error: " + client.getReplyString());
		Vector vector = new Vector();
		for (int i = 0; i < files.length; i++) {
			if (files[i] == null)
				continue;
			String name = files[i].getName();
			if (name == null || name.equals(".") || name.equals(".."))
				continue;
			vector.add(new RemoteFile(name, files[i].isDirectory()));
		}
		RemoteFile[] ret = (RemoteFile[]) vector.toArray(new RemoteFile[vector.size()]);
		// Directories come first, then names ignoring case, with a case-sensitive comparison
		// breaking ties.
		Arrays.sort(ret, new RemoteFile.RemoteFileComparator(false));
		return ret;
	}

	/**
	 * E.g. join("pub", "a.txt") and join("pub/", "a.txt") both give "pub/a.txt"; a null or empty
	 * dir gives just "a.txt".
	 */
	private static String join(String dir, String name) {
		if (dir == null || dir.length() == 0)
			return name;
		if (dir.endsWith("/"))
			return dir + name;
		return dir + "/" + name;
	}

	public void mkdir(String dir, String name) throws Exception {
		String path = join(dir, name);
		// The name counts as taken even when the existing entry is a plain file.
		if (exists(dir, name))
			throw new IllegalArgumentException("Directory \"" + name + "\" already exists.");
		if (!client.makeDirectory(path))
			throw new IOException("Server Error: " + client.getReplyString().trim() + " Could not create directory: \"" + path + "\"");
	}

	public void rmdir(String dir) {
		rmdir(dir, true);
	}

	/**
	 * Removes a directory; with recurse, its files and subdirectories are removed first.
	 */
	public void rmdir(String dir, boolean recurse) {
		try {
			// Checked failures are turned into IllegalArgumentException because the interface
			// method declares none.
			removeDirectory(dir, recurse);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private void removeDirectory(String dir, boolean recurse) throws IOException {
		if (recurse) {
			// Depth first: files and subdirectories are deleted before their parent, and the first
			// refused delete stops the walk, leaving the entries already deleted gone.
			FTPFile[] files = client.listFiles(dir);
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i] == null)
					continue;
				String name = files[i].getName();
				if (name == null || name.equals(".") || name.equals(".."))
					continue;
				// some servers list a directory's entries with the directory's path
				if (name.indexOf('/') != -1)
					name = name.substring(name.lastIndexOf('/') + 1);
				String path = join(dir, name);
				if (files[i].isDirectory()) {
					removeDirectory(path, true);
				} else if (!client.deleteFile(path)) {
					throw new IOException("Server Error: " + client.getReplyString().trim() + " Could not delete: \"" + path + "\"");
				}
			}
		}
		if (!client.removeDirectory(dir))
			throw new IOException("Server Error: " + client.getReplyString().trim() + " Could not delete: \"" + dir + "\"");
	}

	public void rename(String f, String t) {
		try {
			if (!client.rename(f, t))
				throw new IOException("Server Error: " + client.getReplyString().trim() + " Could not rename: \"" + f + "\"");
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public void delete(String file) throws Exception {
		if (!client.deleteFile(file))
			throw new IOException("Server Error: " + client.getReplyString().trim() + " Could not delete: \"" + file + "\"");
	}

	public boolean exists(String dir, String name) {
		try {
			// A null dir lists the current directory as reported by pwd.
			String listed = (dir == null) ? client.printWorkingDirectory() : dir;
			FTPFile[] files = client.listFiles(listed);
			// The trailing "/" is cut so that "docs/" matches a listed entry "docs".
			if (name.endsWith("/"))
				name = name.substring(0, name.length() - 1);
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i] == null || files[i].getName() == null)
					continue;
				String n = files[i].getName();
				if (n.indexOf('/') != -1)
					n = n.substring(n.lastIndexOf('/') + 1);
				if (n.equals(name))
					return true;
			}
		} catch (Exception e) {
			// Any error, including a lost connection, falls through and is reported as "does not
			// exist".
			e.printStackTrace();
		}
		return false;
	}

	public boolean exists(String path) {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		// E.g. "/pub/a.txt" checks "a.txt" in "/pub", "/a.txt" checks it in "/", and "a.txt"
		// checks it in the current directory.
		int slash = path.lastIndexOf('/');
		if (slash == -1)
			return exists(null, path);
		return exists(slash == 0 ? "/" : path.substring(0, slash), path.substring(slash + 1));
	}

	/**
	 * Asks the server for the directory's permissions (MLST). A server that does not tell is
	 * taken to allow writing, and the writes themselves report a refusal.
	 */
	public boolean canWrite(String path) {
		try {
			if (path == null)
				path = client.printWorkingDirectory();
			// mlistFile gives null when the server refuses or does not support MLST; the listing
			// must also carry a "perm=" fact before the permission bits are read.
			FTPFile f = client.mlistFile(path);
			if (f == null || f.getRawListing() == null || f.getRawListing().toLowerCase().indexOf("perm=") == -1)
				return true;
			return f.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION);
		} catch (Exception e) {
			throw new IllegalArgumentException("Server Error: \"" + client.getReplyString() + "\" Could not connect.");
		}
	}

	public void get(OutputStream out, String file) throws Exception {
		if (!client.retrieveFile(file, out))
			throw new IOException("Server Error: " + client.getReplyString().trim() + " Could not get: \"" + file + "\"");
	}

	public byte[] get(String file) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos, file);
		// The whole file is held in memory before it is returned.
		bos.close();
		return bos.toByteArray();
	}

	public void get(String local, String file) throws Exception {
		// The local file is created before the transfer starts, so a failed get leaves it behind,
		// empty or partly written.
		FileOutputStream fos = new FileOutputStream(local);
		try {
			get(fos, file);
		} finally {
			fos.close();
		}
	}

	public void put(byte[] b, String name) throws Exception {
		put(b, name, false);
	}

	public void put(byte[] b, String name, boolean overwrite) throws Exception {
		// The array length is passed on as the total reported to the listener.
		put(new ByteArrayInputStream(b), b.length, name, overwrite);
	}

	public void put(String localPath, String name) throws Exception {
		put(localPath, name, false);
	}

	public void put(String localPath, String name, boolean overwrite) throws Exception {
		File f = new File(localPath);
		FileInputStream in = new FileInputStream(f);
		try {
			put(in, f.length(), name, overwrite);
		} finally {
			in.close();
		}
	}

	/**
	 * Stores the stream as name in the current directory, reporting the bytes sent.
	 */
	private void put(InputStream in, final long length, String name, boolean overwrite) throws Exception {
		// The check resolves name against the current directory, and because exists returns false
		// on errors, a failed check lets the upload go ahead.
		if (!overwrite && exists(name))
			throw new IllegalArgumentException("File \"" + name + "\" already exists.");
		// Reports 0 of the total first so the listener sees the start even before any bytes are
		// read.
		bytesTransferred(0, length);
		// Counts the bytes as storeFile reads them; e.g. a 10000-byte file read in 4096-byte
		// chunks reports 4096, 8192 and 10000, each out of 10000.
		InputStream counting = new FilterInputStream(in) {
			long count = 0;

			public int read() throws IOException {
				int b = super.read();
				if (b != -1)
					bytesTransferred(++count, length);
				return b;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					count += n;
					bytesTransferred(count, length);
				}
				return n;
			}
		};
		if (!client.storeFile(name, counting))
			throw new IOException("Server Error: " + client.getReplyString().trim() + " Could not put file: \"" + name + "\"");
	}

	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}

	boolean ignoreExistingFiles = false;

	public void ignoreExistingFileCheck(boolean ignore) {
		ignoreExistingFiles = ignore;
	}

	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}

	RemoteListener remoteListener = null;

	/**
	 * Only one listener is kept: adding another replaces it, and removing clears it only when the
	 * same listener is passed.
	 */
	public void addRemoteListener(RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}

	public void removeRemoteListener(RemoteListener remoteListener) {
		if (remoteListener == this.remoteListener)
			this.remoteListener = null;
	}

	public void bytesTransferred(long count, long total) {
		if (remoteListener != null)
			remoteListener.bytesTransferred(count, total);
	}

	public void bytesTransferred(long count) {
		if (remoteListener != null)
			remoteListener.bytesTransferred(count);
	}

	public void logCommand(String cmd) {
		if (remoteListener != null)
			remoteListener.logCommand(cmd);
	}

	public void logReply(String reply) {
		if (remoteListener != null)
			remoteListener.logReply(reply);
	}
}
