/*
 * Implements a WebDAV client over plain sockets. Each operation opens a new socket to host and
 * port with the configured timeout, writes a request built by WebDavHeader, reads the whole reply
 * line by line until the server closes the stream, and judges the result from the status code
 * taken from the first HTTP status line. The shared state is currentDirectory, against which
 * relative names are resolved, plus the credentials set by setLogin. chdir and cdup check a new
 * directory by listing it with dir and roll back on failure, while exists, isDirectory and
 * canWrite probe with PROPFIND or OPTIONS. get alone uses HttpURLConnection, and every socket
 * request and reply passes through logCommand and logReply to the one registered listener.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

public class WebDav_Sockets implements Remote {

	javax.swing.JFrame frame;

	/**
	 * Default HTTP port used by every socket connect until loadAccount or setPort replaces it.
	 */
	int port = 80;
	/**
	 * Passed to Socket.connect as milliseconds; the initial value of zero makes a connect wait
	 * without limit.
	 */
	int timeout;
	/**
	 * currentDirectory starts at "/" and chdir and cdup keep it ending in "/", so a name can be
	 * appended directly; basicAuthentication holds the base64 of "user:password".
	 */
	String host, user, password, md5password, basicAuthentication, currentDirectory = "/", currentFilename;

	/**
	 * CRLF used when rebuilding reply transcripts for logging; some methods append "\n" instead.
	 */
	String lf = "\r\n";

	public WebDav_Sockets(javax.swing.JFrame frame) {
		this.frame = frame;
	}

	public WebDav_Sockets(javax.swing.JFrame frame, RemoteAccount account) throws Exception {
		this(frame);
		loadAccount(account);
	}

	/*************************************************************
	* loads an account setup into the remote client
	*************************************************************/

	public void loadAccount(RemoteAccount account) throws Exception {
		// Host, login, port and timeout must all be set before chdir, because chdir sends a
		// PROPFIND listing that needs them; a null default directory skips that request.
		setRemoteHost(account.getHost());
		setLogin(account.getUser(), account.getPassword());
		setPort(account.getPort());
		setTimeout(account.getTimeout());
		chdir(account.getDefaultDir());
	}

	/*************************************************************
	* sets the remote host
	*************************************************************/

	public void setRemoteHost(String host) {
	      this.host = host;
	}

	/*************************************************************
	* sets the username and password
	*************************************************************/

	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
		// The plain password is stored first so md5password still has a value if the MD5 algorithm
		// is unavailable; a null password throws NullPointerException at the getBytes call below.
		this.md5password = password;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.reset();
			md.update(password.getBytes());
			byte[] digest = md.digest();
			// The raw digest bytes are turned into a String with the platform charset.
			md5password = new String(digest);
		} catch (java.security.NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Basic authentication encodes user and password joined by a colon, so user "a" with
		// password "b" encodes the text "a:b".
		String ba = user + ":" + password;
		try {
			basicAuthentication = com.t4l.awt.Encrypt.base64Encode(ba.getBytes());
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/*************************************************************
	* sets the port to login to remote server
	*************************************************************/

	public void setPort(int port) {
		this.port = port;
	}

	/*************************************************************
	* sets the timeout
	*************************************************************/

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/*************************************************************
	* changes the remote directory
	*************************************************************/

	public void chdir(String d) throws Exception {
		// A null directory keeps the current one and sends no request.
		if (d == null) return;

		String oldDir = currentDirectory;

		// A relative name is appended to the current directory: with "/docs/" and "img" the result
		// is "/docs/img", which then becomes "/docs/img/".
		if (!d.startsWith("/"))
			currentDirectory = currentDirectory + d;
		else
			currentDirectory = d;
		if (!currentDirectory.endsWith("/")) currentDirectory = currentDirectory + "/";

		// dir(null) lists the new directory as a check; on any failure the previous directory is
		// restored before the exception is rethrown, so a failed chdir leaves the state unchanged.
		Exception ex = null;
		try {
			dir(null);
		} catch (Exception e) {
			currentDirectory = oldDir;
			ex = e;
		}
		if (ex != null) throw ex;
	}

	/*************************************************************
	* changes current directory to parent
	*************************************************************/

	public void cdup() {
		// The root has no parent, so nothing changes and no request is sent.
		if (currentDirectory.equals("/")) return;

		String oldDir = currentDirectory;

		// Drop the trailing slash, then cut at the last slash and add one back: "/docs/img/"
		// becomes "/docs/img", then "/docs", then "/docs/"; "/docs/" becomes "", then "/".
		currentDirectory = currentDirectory.substring(0, currentDirectory.length()-1);
		currentDirectory = currentDirectory.substring(0, currentDirectory.lastIndexOf("/"));
		if (!currentDirectory.endsWith("/")) currentDirectory = currentDirectory + "/";

		// Unlike chdir, a failed listing here restores the old directory and only prints the
		// error, so callers get no exception.
		try {
			dir(null);
		} catch (Exception e) {
			currentDirectory = oldDir;
			e.printStackTrace();
		}
	}

	/*************************************************************
	* returns the remote current directory String
	*************************************************************/

	public String pwd() throws Exception {
		// Returns the directory without its trailing slash: "/docs/" gives "/docs", and the root
		// "/" gives an empty string.
		return currentDirectory.substring(0,currentDirectory.length() - 1);
	}

	/*************************************************************
	* removes a remote directory and all of it's contents.
	*************************************************************/

	public void rmdir(String dir) {
		// A directory needs a trailing slash before DELETE, so one is added when isDirectory
		// confirms it; every failure is rethrown as an unchecked IllegalArgumentException that
		// keeps the cause.
		try {
			if (!dir.endsWith("/")) {
				if (isDirectory(dir)) {
					dir = dir + "/";
				}
			}
			delete(dir);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/*************************************************************
	* removes a remote directory and all of it's contents.
	*************************************************************/

	public void rmdir(String dir, boolean recurse) {
		// Delegates to rmdir; a WebDAV DELETE on a collection removes its members as part of the
		// protocol.
		rmdir(dir);
	}

	/*************************************************************
	* renames (moves) a remote file or directory
	*************************************************************/

	public void rename(String f, String t) {
		try {
			String path, dest;

			// Source and destination are each resolved against the current directory unless they
			// already start with "/".
			if (f.startsWith("/")) path = f;
			else path = currentDirectory + f;
			if (t.startsWith("/")) dest = t;
			else dest = currentDirectory + t;

			// When the source is a directory, both source and destination get a trailing slash so
			// the server treats them as collections.
			if (!path.endsWith("/")) {
				if (isDirectory(path)) {
					path = path + "/";

					if (!dest.endsWith("/")) dest = dest + "/";
				}
			}

			dest = host + dest;

			if (!dest.startsWith("http://")) {
				dest = "http://" + dest;
			}

			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), timeout);

			OutputStream os = sock.getOutputStream();

			StringBuffer sb = new StringBuffer();

			WebDavHeader header = new WebDavHeader(this, "MOVE", path);
			header.remove("Content-Type");
			header.put("Destination", dest);
			// Overwrite "F" makes the server refuse when the destination already exists, so the
			// only success expected is 201 Created.
			header.put("Overwrite","F");

			//send the header
			sb.append(header.toString());
			String out = sb.toString();
			logCommand(out);
			os.write(out.getBytes());
			os.write(0);
			os.flush();
			// Closing the output side marks the end of the request; the read loop below then runs
			// until the server closes the connection.
			sock.shutdownOutput();

			InputStream is = sock.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String inputLine, headerResult = null;
			sb.delete(0, sb.length());
			// Only the first status line sets headerResult; every line is still kept in sb for the
			// reply log.
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine + lf);	// save what we get for reference

				if (headerResult == null) {
					if (inputLine.startsWith("HTTP")) {
						headerResult = headerResult(inputLine);
					}
				}
			}
			br.close();
			sock.close();

			logReply(sb.toString());
			if (!headerResult.equals("201")) {
				System.err.println(sb.toString());
				throw new IllegalArgumentException("Server Error: "+headerResult+" Could not delete: \""+path+"\"");
			}
		} catch (Exception e) {
			// All failures, including the server error above and socket errors, become
			// IllegalArgumentException with the original cause attached.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/*************************************************************
	* deletes a remote file or directory
	*************************************************************/

	public void delete(String file) throws Exception {
		// A leading "/" makes the name absolute; otherwise it is appended to the current
		// directory.
		String path = currentDirectory;

		if (file.startsWith("/")) path = file;
		else path = path + file;

		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), timeout);
		OutputStream os = sock.getOutputStream();
		StringBuffer sb = new StringBuffer();

		WebDavHeader header = new WebDavHeader(this, "DELETE", path);

		//send the header
		sb.append(header.toString());

		String out = sb.toString();
		logCommand(out);
		os.write(out.getBytes());
		sock.shutdownOutput();

		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		String inputLine, headerResult = null;
		sb.delete(0, sb.length());
		while ((inputLine = br.readLine()) != null) {
			sb.append(inputLine + "\n");	// save what we get for reference
			if (headerResult == null) {
				if (inputLine.startsWith("HTTP")) {
					headerResult = headerResult(inputLine);
				}
			}
		}
		br.close();
		sock.close();

		logReply(sb.toString());
		// DELETE counts as done on 204 No Content or 200 OK; any other status throws with the
		// resolved path.
		if (!headerResult.equals("204") && !headerResult.equals("200")) {
			throw new IllegalArgumentException("Server Error: "+headerResult+" Could not delete: \""+path+"\"");
		}
	}

	/*************************************************************
	* gets a single file and writes it to the OutputStream given.
	*************************************************************/

	public void get (OutputStream out, String file) throws Exception {
		String path = file;
		if (!path.startsWith("/")) {
			path = currentDirectory + file;
		}
		if (host.startsWith("http")) {
			path = host + path;
		} else {
			path = "http://" + host + path;
		}

		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		//Basic authentication carries the password in the clear: it goes only over https or to this machine
		if (url.getProtocol().equals("https") || WebDav.isLoopback(url.getHost()))
			conn.setRequestProperty("Authorization", "Basic " + basicAuthentication);
		// HttpURLConnection throws an IOException here for error statuses, so a missing file fails
		// before anything is written to out.
		DataInputStream in = new DataInputStream(conn.getInputStream());

		byte[] buffer = new byte[1024];
		int len;
		// Copies in 1 KB blocks until read reports end of stream; the caller's stream is left open
		// for the caller to close.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}

		in.close();
	}

	/*************************************************************
	* gets a single file and returns it's contents as a byte array
	*************************************************************/

	public byte[] get (String file) throws Exception {
		// Buffers the whole remote file in memory, so the size of the file sets the memory used.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos, file);
		bos.close();
		return bos.toByteArray();
	}

	/*************************************************************
	* gets a single file and writes it to the File given.
	*************************************************************/

	public void get (String local, String file) throws Exception {
		// The local file is created or truncated before the download starts and is closed in
		// finally, so a failed download can leave a partial file.
		FileOutputStream fos = new FileOutputStream(local);
		try {
			get(fos, file);
		} finally {
			fos.close();
		}
	}

	/*************************************************************
	* makes a remote directory
	*************************************************************/

	public void mkdir(String dir, String name) throws Exception {
		// A null dir means the current directory; slashes are added so that null, "/docs/" and
		// "new" give "/docs/new/".
		String path = dir;
		if (path == null) path = currentDirectory;
		if (!path.endsWith("/")) path = path + "/";
		path = path + name;
		if (!path.endsWith("/")) path = path + "/";

		// Checked with a PROPFIND first so an existing directory fails with a readable message
		// instead of a server status.
		if (exists(path))
			throw new IllegalArgumentException("Directory \""+name+"\" already exists.");

// establish a connection
		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), timeout);

//get a stream to write data
		OutputStream os = sock.getOutputStream();

		WebDavHeader header = new WebDavHeader(this, "MKCOL", path);
		// MKCOL is sent with no body, so the default text/xml Content-Type is dropped.
		header.remove("Content-Type");

//send the header
		String out = header.toString();
		logCommand(out);
		os.write(out.getBytes());
		os.flush();
		sock.shutdownOutput();

		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		String inputLine, headerResult = null;
		StringBuffer sb = new StringBuffer();
		while ((inputLine = br.readLine()) != null) {
			sb.append(inputLine + "\n");	// save what we get for reference
			if (headerResult == null) {
				if (inputLine.startsWith("HTTP")) {
					headerResult = headerResult(inputLine);
				}
			}
		}
		br.close();
		sock.close();

		logReply(sb.toString());
		// Only 201 Created counts as success for MKCOL.
		if (!headerResult.equals("201")) {
			throw new IllegalArgumentException("Server Error: "+headerResult+" Could not create directory: \""+path+"\"");
		}
	}

	/*************************************************************
	* returns the sorted listing of a remote directory
	*************************************************************/

	public RemoteFile[] dir(String path) throws Exception {
		// A non-null path goes through chdir, which itself lists the new directory once before the
		// listing below is made.
		if (path != null) chdir(path);
		path = currentDirectory;

		String inputLine;
		String headerResult = null;

		Socket sock = new Socket();
		try {
		sock.connect(new InetSocketAddress(host, port), timeout);

		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader in = new BufferedReader(isr);

		OutputStream os = new BufferedOutputStream(sock.getOutputStream());
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
		// The PROPFIND body asks for modification date, length, resource type, content type and
		// lock state for each entry.
		sb.append("<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n");
		sb.append("\r\n");

		String command = sb.toString();
		sb.delete(0, sb.length());
		WebDavHeader header = new WebDavHeader(this, "PROPFIND", path);
		// Depth 1 returns the collection itself and its direct members but nothing deeper.
		header.put("Depth","1");
		// The length is the body's byte count in the platform charset, the same encoding used by
		// the write below.
		header.put("Content-length", String.valueOf(command.getBytes().length));

		sb.append(header.toString());
		sb.append(command);

		String out = sb.toString();
		logCommand(out);
		os.write(out.getBytes());
		os.write(0);
		os.flush();
		sock.shutdownOutput();

		Vector<WebDavRemoteFile> dir = new Vector<WebDavRemoteFile>();
		String hostpath = host;
		if (!hostpath.startsWith("http")) hostpath = "http://" + hostpath;
		hostpath = hostpath + currentDirectory;

		boolean xml = false;
		sb.delete(0, sb.length());
		StringBuffer xmlBuffer = new StringBuffer();
		while ((inputLine = in.readLine()) != null) {
			sb.append(inputLine + lf);	// save what we get for reference
			if (headerResult == null) {
				if (inputLine.startsWith("HTTP")) {
					headerResult = headerResult(inputLine);
					// Any status other than 207 Multi-Status stops reading at once, and the status
					// check after the loop throws.
					if (!headerResult.equals("207")) break;
				}
			}
			// XML is collected from the line holding the XML declaration onward; a line starting
			// with "<html" ends collection and is itself skipped.
			if (!xml && inputLine.startsWith("<?xml")) xml = true;
			if (xml) {
				if (inputLine.trim().startsWith("<html")) {
					xml = false;
					continue;
				}

				xmlBuffer.append(inputLine);
			}
		}
		logReply(sb.toString());
		in.close();

		if (headerResult.equals("207")) {
			if (xmlBuffer.length() > 0) {
				XMLParser p = new XMLParser(xmlBuffer.toString());
				Vector<RemoteFile> dir2 = new Vector<RemoteFile>();
				parseFileReturn(p.getTags(), dir2);
				RemoteFile[] ret = dir2.toArray(new RemoteFile[dir2.size()]);
				// Entries are sorted with RemoteFileComparator before being returned; an empty 207
				// body gives an empty array.
				Arrays.sort(ret, new RemoteFile.RemoteFileComparator(false));
				return ret;
			}
			return new RemoteFile[0];
		} else {
			throw new IllegalArgumentException("Server Error: \""+headerResult+"\" Could not return directory listing: "+path);
		}
		} finally {
			// The finally block closes the socket on every path, including the early break and all
			// thrown errors.
			sock.close();
		}
	}

	/**
	 * Walks the parsed XML tree depth first and turns each tag whose name contains "href", in any
	 * case and with any namespace prefix, into a WebDavRemoteFile.
	 */
	private void parseFileReturn(XMLTag tag, Vector vector) {
		for (int i = 0; i < tag.getChildCount(); i++) {
			Object child = tag.getChild(i);
			if (child instanceof XMLTag) {
				XMLTag xmlTag = (XMLTag)child;

				if (xmlTag.getName().toLowerCase().indexOf("href")!= -1 && xmlTag.getValue() != null) {
					String name = xmlTag.getValue();
					String clean = cleanDirectoryPath(name);
					// The listed collection cleans to an empty name and is skipped; names of a
					// single character are skipped as well.
					if (clean.length() > 1) {
						// A trailing slash marks a directory, and the negated flag is what the
						// WebDavRemoteFile constructor receives.
						boolean isDirectory = clean.endsWith("/");
						vector.add(new WebDavRemoteFile(clean, !isDirectory));
					}
				}
				parseFileReturn(xmlTag, vector);
			}
		}
	}

	private String cleanDirectoryPath(String p) {
		if (p.indexOf("://") != -1) {
			p = p.substring(p.indexOf("://")+3, p.length());
			if (p.indexOf("/") != -1) p = p.substring(p.indexOf("/"), p.length());
		}
		if (p.startsWith(currentDirectory)) p = p.substring(currentDirectory.length());

		return p;
	}

	/*************************************************************
	* Returns whether a path and filename exist on the remote server.
	*************************************************************/

	public boolean exists(String path, String file) {
		// Joins directory and name, with null meaning the current directory, and adds a trailing
		// slash when isDirectory confirms a directory.
		if (path == null) path = currentDirectory;
		if (!path.endsWith("/"))
			path = path + "/";

		path = path + file;

		if (!file.endsWith("/")) {
			if (isDirectory(path)) {
				path = path + "/";
			}
		}

		return exists(path);
	}

	/*************************************************************
	* Returns whether a path and filename exist on the remote server.
	*************************************************************/

	public boolean exists(String path) {
		// The trailing slash is removed before the PROPFIND, so files and directories are
		// requested the same way.
		if (path.endsWith("/")) path = path.substring(0,path.length()-1);

		boolean exists = false;

		try {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), timeout);

			InputStream is = sock.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader prop = new BufferedReader(isr);

			//send the command
			OutputStream os = new BufferedOutputStream(sock.getOutputStream());
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
			sb.append("<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n");
			sb.append("\r\n");
			String command = sb.toString();
			sb.delete(0, sb.length());
			WebDavHeader header = new WebDavHeader(this, "PROPFIND", path);
			header.put("Depth","1");
			header.put("Content-length", String.valueOf(command.getBytes().length));

			sb.append(header.toString());
			sb.append(command);

			String out = sb.toString();
			logCommand(out);
			os.write(out.getBytes());

			os.write(0);
			os.flush();
			sock.shutdownOutput();

			String inputLine, headerResult = null;
			sb.delete(0, sb.length());
			while ((inputLine = prop.readLine()) != null) {
				sb.append(inputLine + lf);	// save what we get for reference
				if (headerResult == null) {
					if (inputLine.startsWith("HTTP")) {
						headerResult = headerResult(inputLine);
						// 207 or 200 means the path exists; any other status, such as 404, leaves
						// the result false.
						exists = headerResult.equals("207") || headerResult.equals("200");
					}
				}
			}
			prop.close();
			logReply(sb.toString());

			return exists;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	/*************************************************************
	* Returns true if the remote server can still be reached.
	*************************************************************/

	public boolean isConnected() {
		// Sends an authenticated PROPFIND on the current directory; any exception, including a
		// rejected status, means not connected.
		try {
			checkConnection(null, true);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/*************************************************************
	* Checks the connection to the server, passing authentication with the headers if needed
	*************************************************************/

	private void checkConnection(String path, boolean authenticate) throws Exception {
		String inputLine, headerResult = null;

// establish a connection
		Socket sock = new Socket();

		sock.connect(new InetSocketAddress(host, port), timeout);

// get a stream to write data
		OutputStream os = sock.getOutputStream();
		StringBuffer sb = new StringBuffer();

// set a path
		if (path == null) path = currentDirectory;

		String command = null;
		WebDavHeader header;
		// With authenticate set, a Depth 0 PROPFIND asking for all properties is sent, which
		// checks only the target itself; otherwise a bodiless OPTIONS request is sent.
		if (authenticate) {
			header = new WebDavHeader(this, "PROPFIND", path);
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
			sb.append("<propfind xmlns=\"DAV:\"><allprop/></propfind>\r\n");
			sb.append("\r\n");
			command = sb.toString();
			sb.delete(0, sb.length());
			header.put("Depth","0");
			header.put("Content-length", String.valueOf(command.getBytes().length));
		} else {
			header = new WebDavHeader(this, "OPTIONS", path);
		}

//send the header
		sb.append(header.toString());
		if (command != null) sb.append(command);

		String out = sb.toString();
		logCommand(out);
		os.write(out.getBytes());
		os.flush();
		sock.shutdownOutput();

		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		String headerLine = null;
		sb.delete(0, sb.length());
		while ((inputLine = br.readLine())!= null) {
			sb.append(inputLine + lf);	// save what we get for reference

			if (headerResult == null) {
				if (inputLine.startsWith("HTTP")) headerResult = headerResult(inputLine);
				headerLine = inputLine;
			}
		}
		br.close();
		logReply(sb.toString());

		// 207, 200 and 301 all count as reachable; 401 and 405 get their own messages and every
		// other status a generic one.
		if (!headerResult.equals("207") && !headerResult.equals("200") && !headerResult.equals("301")) {
			if (headerResult.equals("401")) {
				throw new IllegalArgumentException("Server Error: \""+headerResult+"\" Authorization Required.");
			} else if (headerResult.equals("405")) {
				throw new IllegalArgumentException("Server Error: \""+headerResult+"\" Method Not Allowed.");
			}
			throw new IllegalArgumentException("Server Error: \""+headerResult+"\" Could not connect.");
		}
	}
	/*************************************************************
	* checks if the returning header indicates it's a write enabled directory
	*************************************************************/

	public boolean canWrite(String path) {
		String inputLine, headerResult = null;
		// Stays true unless a successful OPTIONS reply has an Allow header, so a missing header or
		// a non-200/207 status still reports writable.
		boolean canWrite = true;

		try {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), timeout);
			OutputStream os = sock.getOutputStream();

			StringBuffer sb = new StringBuffer();
			WebDavHeader header = new WebDavHeader(this, "OPTIONS", path);

	//send the header
			sb.append(header.toString());
			String out = sb.toString();
			logCommand(out);
			os.write(out.getBytes());
			os.flush();
			sock.shutdownOutput();

			InputStream is = sock.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			boolean connect = false;

			sb.delete(0, sb.length());
			while ((inputLine = br.readLine())!= null) {
				sb.append(inputLine + lf);	// save what we get for reference
				if (headerResult == null) {
					if (inputLine.startsWith("HTTP")) {
						headerResult = headerResult(inputLine);

						connect = headerResult.equals("207") || headerResult.equals("200");
					}
				}
				// The Allow header, matched case-sensitively at line start, decides writability by
				// whether it lists PUT.
				if (connect && inputLine.startsWith("Allow")) {
					canWrite = inputLine.indexOf("PUT")!= -1;
				}
			}
			logReply(sb.toString());
			br.close();
		} catch (Exception e) {
			// Any failure becomes IllegalArgumentException carrying the status seen so far, which
			// is null if no status line arrived.
			throw new IllegalArgumentException("Server Error: \""+headerResult+"\" Could not connect.");
		}
		return canWrite;
	}

	/*************************************************************
	* connects to the remote server
	*************************************************************/

	public void connect(String path) throws Exception {
		// Connecting only checks the server with an authenticated PROPFIND, because each later
		// operation opens its own socket.
		checkConnection(path, true);
	}

	/*************************************************************
	* set the filename for the remote file
	*************************************************************/

	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}

	/*************************************************************
	* ends the session; nothing needs to be released
	*************************************************************/

	public void quit() throws Exception {
	}

	/*************************************************************
	* tests if we can connect to our remote server and log in with appropriate username and password
	*************************************************************/
	public boolean testConnection() {
		// Returns false on any failure instead of throwing.
		try {
			connect(null);
			quit();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/*************************************************************
	* put a file onto the remote server
	*************************************************************/

	public void put(byte[] b, String name) throws Exception {
		// Defaults to refusing an existing remote file.
		put(b, name, false);
	}

	/*************************************************************
	* put a file onto the remote server
	*************************************************************/

	public void put(byte[] b, String name, boolean overwrite) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(b);
		put(is, b.length, name, overwrite);
		is.close();
	}

	/*************************************************************
	* put a file onto the remote server
	*************************************************************/

	public void put(String localPath, String name) throws Exception {
		put(localPath, name, false);
	}


	/*************************************************************
	* put a file onto the remote server
	*************************************************************/

	public void put(String localPath, String name, boolean overwrite) throws Exception {
		File f = new File(localPath);
		if (!f.exists() && !f.canWrite()) {
			throw new NullPointerException();
		}

		FileInputStream in = new FileInputStream(f);
		try {
			// The file length is cast to int, so lengths above Integer.MAX_VALUE wrap in the
			// Content-Length sent.
			put(in, (int)f.length(), name, overwrite);
		} finally {
			in.close();
		}
	}

	/*************************************************************
	* put a file onto the remote server
	*************************************************************/

	private void put(InputStream in, int byteLength, String name, boolean overwrite) throws Exception {
		// The name is always appended to the current directory, even when it starts with "/".
		String path = currentDirectory + name;
		if (!overwrite)
			if (exists(path))
				throw new IllegalArgumentException("File \""+path+"\" already exists.");

// establish a connection
		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), timeout);

// get a stream to write data
		OutputStream os = sock.getOutputStream();
		StringBuffer sb = new StringBuffer();
		WebDavHeader header = new WebDavHeader(this, "PUT", path);
		// The declared Content-Length comes from the caller and has to match the bytes streamed
		// below, because the body is sent as-is.
		header.put("Content-Length", String.valueOf(byteLength));

		// Overwrite "T" is only sent when overwriting; otherwise the exists check above has
		// already refused an existing file.
		if (overwrite) header.put("Overwrite", "T");

//send the header
		String out = header.toString();
		logCommand(out);
		os.write(out.getBytes());

		byte[] buffer = new byte[1024];
		int count, realLength = 0;
		// The listener receives 0 first and then the running total after each 1 KB block, for
		// example 1024, 2048, and then 2500 for a 2500-byte body.
		bytesTransferred(0);
		while ((count = in.read(buffer)) > -1) {
			os.write(buffer, 0, count);
			realLength += count;
			bytesTransferred(realLength);
		}

		os.flush();
		sock.shutdownOutput();

		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);

		String inputLine, headerResult = null;
		sb.delete(0, sb.length());
		while ((inputLine = br.readLine())!= null) {
			sb.append(inputLine + "\n");	// save what we get for reference
			if (headerResult == null) {
				if (inputLine.startsWith("HTTP")) {
					headerResult = headerResult(inputLine);
				}
			}
		}
		logReply(sb.toString());
		br.close();
		sock.close();

		int r = -1;
		try {
			r = Integer.parseInt(headerResult);
		} catch (Exception e) {}

		// Any 2xx status or 100 Continue is success; a status that cannot be parsed stays -1 and
		// fails.
		if ((r >= 200 && r < 300) || r == 100) {
		} else {
			throw new IllegalArgumentException("Server Error: "+headerResult+" Could not put file: \""+path+"\"");
		}
	}

	/*************************************************************
	* cancels any commands in progress
	*************************************************************/

	public void abort() {
	}

	/*************************************************************
	* returns the header result
	*************************************************************/

	private String headerResult(String header) {
		// Takes the second space-separated token: "HTTP/1.1 207 Multi-Status" becomes "207
		// Multi-Status" and then "207"; a status line with no reason phrase makes the second
		// substring throw StringIndexOutOfBoundsException.
		header = header.substring(header.indexOf(" ")).trim();
		header = header.substring(0, header.indexOf(" "));
		return header;
	}

	/*************************************************************
	* returns true if the path and name exist on the remote server and is a directory
	*************************************************************/

	private boolean isDirectory(String root, String name) {
		// A null root means the current directory; a slash is added so the name joins cleanly.
		if (root == null) root = currentDirectory;
		if (!root.endsWith("/")) root = root + "/";
		return isDirectory(root + name);
	}

	/*************************************************************
	* returns true if the path and name exist on the remote server and is a directory
	*************************************************************/

	private boolean isDirectory(String path) {
		// A trailing slash is taken as proof of a directory without any request.
		if (path.endsWith("/")) return true;
		try {
			// First probe: an authenticated PROPFIND on the path with a slash added; a 207, 200 or
			// 301 reply means a directory.
			checkConnection(path + "/", true);
			return true;
		} catch (Exception e) {
		}

		// Fallback: the parent is listed by swapping currentDirectory for a moment, and the old
		// value is restored on both the success and the failure path.
		String oldDir = currentDirectory;
		try {
			String parent = path.substring(0, path.lastIndexOf("/")+1);
			String name = path.substring(path.lastIndexOf("/")+1, path.length());
			String nameWithSlash = name + "/";

			currentDirectory = parent;
			RemoteFile[] files = dir(null);
			currentDirectory = oldDir;

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Listed names may or may not end in "/", so both forms are compared against
					// the name.
					if (files[i].getName().equals(name) || files[i].getName().equals(nameWithSlash)) return true;
				}
			}
		} catch (Exception e) {
			currentDirectory = oldDir;
			e.printStackTrace();
		}
		return false;
	}

//**************************************************
// logging code
//**************************************************

	/*******************************************************
	* * protocol command listener list
	******************************************************/
	RemoteListener remoteListener = null;

	/**
	 * Only one listener is kept; adding another replaces it.
	 */
	public void addRemoteListener(RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}

	/**
	 * Clears the listener only when the same instance is passed in.
	 */
	public void removeRemoteListener(RemoteListener remoteListener) {
		if (remoteListener == this.remoteListener)
			this.remoteListener = null;
	}

	/**
	 * Progress calls are dropped when no listener is set.
	 */
	public void bytesTransferred(long count, long total) {
		if (remoteListener != null)
			remoteListener.bytesTransferred(count,total);
	}

	public void bytesTransferred(long count) {
		if (remoteListener != null)
			remoteListener.bytesTransferred(count);
	}

	public void logCommand(String cmd) {
		if (remoteListener != null) {
			// keep the encoded credentials out of the protocol log
			if (cmd != null && basicAuthentication != null && basicAuthentication.length() > 0)
				cmd = cmd.replace(basicAuthentication, "********");
			remoteListener.logCommand(cmd);
		}
	}

	public void logReply(String reply) {
		if (remoteListener != null) {
			remoteListener.logReply(reply);
		}
	}

	/**
	 * Request header used by every socket operation here; it sets the method and path through the
	 * HTTPHeader constructor and then adds the shared headers, which callers adjust with put and
	 * remove before calling toString.
	 */
	static class WebDavHeader extends HTTPHeader {

		final WebDav_Sockets owner;

		WebDavHeader(WebDav_Sockets sockets, String method, String path) {
			super(method, path);
			owner = sockets;

			// Content-Type defaults to text/xml for the PROPFIND bodies, so bodiless MKCOL and
			// MOVE requests remove it.
			put("User-Agent", "PageWeaver (Sample Works, Inc.)");
			put("Content-Type","text/xml");
			//plain sockets carry a Basic password in the clear, so it goes only to this machine
			if (WebDav.isLoopback(sockets.host))
				put("Authorization", "Basic " + sockets.basicAuthentication);
			// HTTP/1.1 requires a Host header, and this one takes the configured host exactly as
			// given.
			put("Host", sockets.host);
		}
	}

	boolean ignoreExistingFiles = false;
	public void ignoreExistingFileCheck(boolean ignore) {
		ignoreExistingFiles = ignore;
	}

	public boolean isIgnoringExistingFileCheck() {
		return ignoreExistingFiles;
	}
}
