package com.t4l.io.remote.webdav;

import com.t4l.awt.Encrypt;
import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFile;
import com.t4l.io.remote.RemoteListener;
import com.t4l.net.HttpClientFactory;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.OptionsMethod;

public class WebDav implements Remote {

	JFrame frame;
	
	int port = 80;
	int timeout;
	String host;
	String user;
	String password;
	String md5password;
	String basicAuthentication;

	String currentDirectory = "/";
	String currentFilename;
	String scheme = "http";
	String lf = "\r\n";

	HttpMethod currentMethod;

	/**
	* Construct a new Webdav instance from a parent JFrame
	* @param frame
	*/
	public WebDav(JFrame frame) {
		this.frame = frame;
	}

	/**
	* Construct a new WebDav instance from a parent JFrame, with a conenction specified by the RemoteAccount object
	* @param f
	* @param ac
	* @throws Exception
	*/
	public WebDav(JFrame f, RemoteAccount ac) throws Exception {
		this(f);
		loadAccount(ac);
	}

	//load the remote account from a RemoteAccount object
	public void loadAccount(RemoteAccount ac) throws Exception{
		setRemoteHost(ac.getHost());
		setLogin(ac.getUser(), ac.getPassword());
		setPort(ac.getPort());
		setTimeout(ac.getTimeout());
		chdir(ac.getDefaultDir());
	}

	/**
	* Set the host to be conencted to (<b>NOT</b> including the "http://" portion, ie: "www.google.com"
	* @param host
	*/
	public void setRemoteHost(String host) {
		this.host = host;
	}

	/**
	* Set the login for accessing the host.
	* @param user
	* @param password
	*/
	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
		md5password = password;

		try {
			MessageDigest m = MessageDigest.getInstance("MD5");

			m.reset();
			m.update(password.getBytes());
			byte[] digest = m.digest();

			md5password = new String(digest) ;

		} catch(NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		String e = user+":"+password;
		try {
			basicAuthentication = Encrypt.base64Encode(e.getBytes());
		} catch(IOException e1) {
			e1.printStackTrace();

		}
	}

	/**
	* Set the port.  (80 will be used if not explicitly set.)  Port 443 is reached over https, any other port over http.
	* @param port
	*/
	public void setPort(int port) {
		this.port = port;
		scheme = (port == 443) ? "https" : "http";
	}

	/**
	* Set the socket timeout used by the HTTP client.
	* @param timeout
	*/
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	* Change the directory on the remote host.  If the new directory cannot be listed, the previous directory is kept and an Exception is thrown.
	* @param d
	* @throws Exception
	*/
	public void chdir(String d) throws Exception {
		if (d == null) {
			return;
		}
		String oldDir = currentDirectory;

		if (!d.startsWith("/")) {
			currentDirectory += d;
		} else {
			currentDirectory = d;
		}
		if (!currentDirectory.endsWith("/")) {
			currentDirectory += "/";
		}
		
		Exception ex = null;

		try {
			dir(null);
		} catch(Exception e) {
			currentDirectory = oldDir;
			ex = e;
		}
		if (ex != null) {
			throw ex;
		}
	}

	/**
	* Navigate up one level
	*/
	public void cdup() {
		if (currentDirectory.equals("/")) {
			return;
		}
		String oldDir = currentDirectory;
		currentDirectory = currentDirectory.substring(0, currentDirectory.length() - 1);
		currentDirectory = currentDirectory.substring(0, currentDirectory.lastIndexOf("/"));

		if (!currentDirectory.endsWith("/")) { currentDirectory += "/"; }

		try {
			dir(null);
		} catch(Exception e) {
			currentDirectory = oldDir;
			e.printStackTrace();
		}
	}

	/**
	* Return the current working directory on the remote host.
	* @return
	* @throws Exception
	*/
	public String pwd() throws Exception {
		return currentDirectory.substring(0, currentDirectory.length() - 1);
	}

	
	/**
	* Remove the directory "dir" in the current directory remotely.  The directory and all subdirectories will be removed if possible.
	* @param dir
	*/
	public void rmdir(String dir) {
		try {
			if (!dir.endsWith("/")) {
				//check to see if its a directory
				if (isDirectory(dir)) {
					dir += "/";
				}
			}
			delete(dir);
		} catch(Exception e) {
			e.printStackTrace();
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

	/**
	* Remove the directory "dir" in the current directory remotely.  The recurse flag is ignored; the directory is removed
	* the same way as by rmdir(dir).
	* @param dir
	* @param recurse
	*/
	public void rmdir(String dir, boolean recurse) {
		rmdir(dir);
	}

	/**
	* Rename the file f to the file t (moving in the current directory) 
	* @param f
	* @param t
	*/
	public void rename(String f, String t) {
		try {
			String path;
			String dest;
			if (f.startsWith("/")) {
				path = f;	
			} else {
				path = currentDirectory + f;
			}

			if (t.startsWith("/")) {
				dest = t;	
			} else {
				dest = currentDirectory + t;
			}

			if (!path.endsWith("/")) {
				if (isDirectory(path)) {
					path += "/";
					if (!dest.endsWith("/")) {
						dest += "/";
					}
				}
			}

			dest = new URI(scheme, null, host, port, dest, null, null).toString();

			URI uri = new URI(scheme, null, host, port, path, null, "");
			HttpClient httpClient = getHttpClient();
			MoveMethod method = new MoveMethod(uri.toString(), dest);		
			registerMethod(method);

			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());

			method.releaseConnection();

			if (status != 201 && status != 204) {
				throw new IllegalArgumentException ("Server Error: "+status+" Could not delete: \"" +path+"\"");
			}

		} catch(Exception e) {
			e.printStackTrace();
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

	/**
	* Delete the file "file" in the current directory remotely.  If file specifies a directory, the directory and any subdirectories
	* will be removed.
	* @param file
	* @throws Exception
	*/
	public void delete(String file) throws Exception {
		String path = currentDirectory;
		if (file.startsWith("/")) {
			path = file;
		} else {
			path += file;
		}

			
		URI uri = new URI(scheme, null, host, port, path, null, "");

		HttpClient httpClient = getHttpClient();
		DeleteMethod method = new DeleteMethod(uri.toString());

		registerMethod(method);

		int status = httpClient.executeMethod(method);

		logReply(method.getResponseBodyAsStream());

		method.releaseConnection();

		//no content or ok
		if (status != 204 && status != 200) {
			throw new IllegalArgumentException ("Server Error: "+status+" Could not delete: \"" +path+"\"");
		}
	}

	/**
	 * Get a file on the remote from the current directory.  If the file is not found or the user does not have permission to view
	 * the file, an Exception will be thrown.
	 * 
	 * @param out
	 * @param file
	 * @throws Exception
	 */
	public void get(OutputStream out, String file) throws Exception {

		String path = file;
		if (!path.startsWith("/")) {
			path = currentDirectory + file;
		}
			
		URI uri = new URI(scheme, null, host, port, path, null, "");
		HttpClient httpClient = getHttpClient();
		GetMethod method = new GetMethod(uri.toString());		
		registerMethod(method);

		int status = httpClient.executeMethod(method);
		if (status != 200) {
			method.releaseConnection();
			throw new IllegalArgumentException ("Server Error: "+status+" Could not get: \"" +path+"\"");
		}

		DataInputStream in = new DataInputStream(method.getResponseBodyAsStream());
		byte[] buffer = new byte[1024];
		int l = -1;
		while((l = in.read(buffer)) > 0) {
			out.write(buffer, 0, l);
		}
		in.close();

		method.releaseConnection();
	}

	/**
	 * Get a file on the remote from the current directory, explicitly returned as a byte array.If the file is not found or the user does not have permission to view
	 * the file, an Exception will be thrown.
	 * 
	 * @param file
	 * @throws Exception
	 */
	public byte[] get(String file) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos, file);	
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Get a file on the remote from the current directory and place the contents in the local file "local". If the file is not found or the user does not have permission to view
	 * the file, an Exception will be thrown.
	 * @param local
	 * @param file
	 * @throws Exception
	 */
	public void get(String local, String file) throws Exception {
		FileOutputStream fos = new FileOutputStream(local);
		try {
			get(fos, file);
		} finally {
			fos.close();
		}
	}

	/**
	* Make the directory "name" in the directory "dir" on the remote host
	* @param dir
	* @param name
	* @throws Exception
	*/
	public void mkdir(String dir, String name) throws Exception {
		String path = dir;
		if (path == null) {
			path = currentDirectory;
		}
		if (!path.endsWith("/")) { path += "/"; }
		path += name;
		if (!path.endsWith("/")) { path += "/"; }
		if (exists(path)) {
			throw new IllegalArgumentException("Directory \"" +name+"\" already exists.");
		}
			
		URI uri = new URI(scheme, null, host, port, path, null, "");

		HttpClient httpClient = getHttpClient();
		MkcolMethod method = new MkcolMethod(uri.toString());

		registerMethod(method);

		int status = httpClient.executeMethod(method);

		logReply(method.getResponseBodyAsStream());

		method.releaseConnection();

		if (status != 201) {
			throw new IllegalArgumentException ("Server Error: "+status+" Could not create directory: \"" +path+"\"");
		}
	}

	/**
	* Return a directory listing on the path specified.  If the path does not exist on the remote host, an Exception will be thrown.
	* @param path
	* @return
	* @throws Exception
	*/
	public RemoteFile[] dir(String path) throws Exception {
		if (path != null) { chdir(path); }
		path = currentDirectory;

		URI uri = new URI(scheme, null, host, port, path, null, "");

		HttpClient httpClient = getHttpClient();
		PropfindMethod method = new PropfindMethod(uri.toString(), null);

		registerMethod(method);
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());
		method.releaseConnection();

		Vector dir = new Vector();

		String hostpath = host;
		if (!hostpath.startsWith("http")) {
			hostpath = "http://" + hostpath;
		}
		hostpath += currentDirectory;
		String response = getLastReply();

		//Success
		if (status == 207) {
			if (response != null && response.length() > 0) {
				XMLParser p = new XMLParser(response);
				Vector vector = new Vector();
				parseFileReturn(p.getTags(), vector);
				RemoteFile[] ret = (RemoteFile[])vector.toArray(new RemoteFile[vector.size()]);
				Arrays.sort(ret, new RemoteFile.RemoteFileComparator(false));
				return ret;
			} else { 
				//empty directory
				return new RemoteFile[0];
			}
		} else {
			throw new IllegalArgumentException ("Server Error: \"" +status+ "\" Could not return directory listing: "+path);
		}
	}

	//parse the webday dir listing, and make appropriate dir objects 
	private void parseFileReturn(XMLTag tag, Vector vector) {
		for (int i = 0; i < tag.getChildCount(); i++) {
			Object b = tag.getChild(i);
			if (b instanceof XMLTag) {
				XMLTag g = (XMLTag) b;
				if (g.getName().toLowerCase().indexOf("href") != -1 ) {
					if (g.getValue() != null) {
						String clean = cleanDirectoryPath(g.getValue());
						if (clean.length() > 1) {
							boolean isDirectory = clean.endsWith("/");
							//Its a directory, or it seems to be.  We'll really check when files are tested.
							vector.add(new WebDavRemoteFile(clean, !isDirectory));
						}
					}
				}
				parseFileReturn(g, vector);
			}
		}
	}

	//clean up the path so its a better directory listing
	private String cleanDirectoryPath(String p) {
		if (p.indexOf("://") != -1) {
			p = p.substring(p.indexOf("://") + 3, p.length());
			if (p.indexOf("/") != -1) {
				p = p.substring(p.indexOf("/"), p.length());
			}
		}
		//servers send the href URL-encoded ("/my%20site/"), the current directory is not
		p = URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8);
		if (p.startsWith(currentDirectory)) {
			p = p.substring(currentDirectory.length());
		}
		return p;
	}

	/**
	* Check to see if the file exists in the directory specified
	* @param dir
	* @param name
	* @return
	*/
	public boolean exists(String dir, String name) {
		String path = dir;
		if (path == null) {
			path = currentDirectory;
		}
		if (!path.endsWith("/")) { path += "/"; }
		path += name;

		//check to see if its a directory
		if (!name.endsWith("/")) {
			if (isDirectory(path)) {
				path += "/";
			}		
		}
		return exists(path);
	}

	/**
	 * Check to see if the path specified exists on the remote host
	 * @param path
	 * @return
	 */
	public boolean exists(String path) {
			
		//have to strip off the trailing slash
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
				
		
		boolean exists = false;
		try {
			URI uri = new URI(scheme, null, host, port, path, null, "");

			HttpClient httpClient = getHttpClient();
			PropfindMethod method = new PropfindMethod(uri.toString(), null);
			
			registerMethod(method);
			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
	
			exists = (status == 207 || status == 200);
				
		} catch(Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * @return Whether or not the Webdav instance is connected.
	 */
	public boolean isConnected() {
		try {
			checkConnection(null, true);
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	private void checkConnection(String path, boolean authenticate) throws Exception
	{ 
		if (path == null) { path = currentDirectory; }
		URI uri = new URI(scheme, null, host, port, path, null, "");	
		HttpClient httpClient = getHttpClient();

		HttpMethod method = null;
		if (authenticate) {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"+lf);
			sb.append("<propfind xmlns=\"DAV:\"><allprop/></propfind>"+lf);
			sb.append(lf);
			method = new PropfindMethod(uri.toString(), sb.toString());
		} else {
			method = new OptionsMethod(path);
		}

		registerMethod(method);
		
		int status = httpClient.executeMethod(method);
		logReply(method.getResponseBodyAsStream());

		method.releaseConnection();

		if (status == 207 || status == 200 || status == 301) {
			//ok	
		} else {
			if (status == 401) {
				throw new IllegalArgumentException ("Server Error: \"" +status+ "\" Authorization Required.");
			} else if (status == 405) {
				throw new IllegalArgumentException ("Server Error: \"" +status+ "\" Method Not Allowed.");
			} else {
				throw new IllegalArgumentException ("Server Error: \"" +status+ "\" Could not connect.");
			}
		}
	}

	/**
	* @return Whether or not the server allows DELETE on the given path (the current directory if null).
	*/
	public boolean canWrite(String path) {

		int status = -1;
		boolean canWrite = true;

		if (path == null) { path = currentDirectory; }
		try {
			URI uri = new URI(scheme, null, host, port, path, null, "");
			HttpClient httpClient = getHttpClient();

			OptionsMethod method = new OptionsMethod(uri.toString());

			registerMethod(method);
			status = httpClient.executeMethod(method);
			canWrite = method.isAllowed("DELETE");

			logReply(method.getResponseBodyAsStream());

			method.releaseConnection();
			return canWrite;
		} catch(Exception e) {
			throw new IllegalArgumentException ("Server Error: \"" +status+ "\" Could not connect.");
		}	
	}

	/**
	 * Attempts to connect to the path specified on the current remote host.  If the remote host or path does not exist, or the user does not have permission to view the path, an Exception will ne thrown
	 * @param path
	 * @throws Exception
	 */
	public void connect(String path) throws Exception
	{ 
		checkConnection(path, true);
	}

	/**
	* Set the current filename.
	* @param currentFilename
	*/
	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}

	/**
	* Does nothing; there is no persistent connection to close.
	* @throws Exception
	*/
	public void quit() throws Exception {
	}

	/**
	* Test the connection.  This method does not alter the current status of the current instance of the Remote object
	* @return
	*/
	public boolean testConnection() {
		try {
			connect(null);	
			quit();
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	* Put the bytes indicated into the file specified.  If the file cannot be written remotely, an exception is thrown.
	* @param b
	* @param name
	* @throws Exception
	*/
	public void put(byte[] b, String name) throws Exception {
		put(b, name, false);
	}

	/**
	* Put the bytes indicated into the file specified.  If the file cannot be written remotely, an exception is thrown.
	* @param b
	* @param name
	* @param overwrite
	* @throws Exception
	*/
	public void put(byte[] b, String name, boolean overwrite) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(b);
		put(is, b.length, name, overwrite);
		is.close();
	}

	/**
	* Put the file specified locally into the remote path specified.  If the file cannot be written remotely, an exception is thrown.
	* @param localPath
	* @param name
	* @throws Exception
	*/
	public void put(String localPath, String name) throws Exception {
		put(localPath, name, false);
	}

	/**
	* Put the file specified locally into the remote path specified.  If the file cannot be written remotely, an exception is thrown.
	* @param localPath
	* @param name
	* @param overwrite
	* @throws Exception
	*/
	public void put(String localPath, String name, boolean overwrite) throws Exception {
		File f = new File(localPath);
		if (!(f.exists() || (f.canWrite()))) {
			throw new NullPointerException();
		}
		FileInputStream in = new FileInputStream(f);
		try {
			put(in, (int)f.length(), name, overwrite);
		} finally {
			in.close();
		}
	}

	//put the contents of the input stream into the path name indicated
	private void put(InputStream in, int byteLength, String name, boolean overwrite) throws Exception{
		String path = currentDirectory +name;
		if (!overwrite) {
			if (exists(path)) {
				throw new IllegalArgumentException ("File \"" +path+"\" already exists.");
			}
		}

		URI uri = new URI(scheme, null, host, port, path, null, "");
		HttpClient httpClient = getHttpClient();
		WebDAVPutMethod method = new WebDAVPutMethod(uri.toString(), overwrite);

		method.setRequestEntity(new InputStreamRequestEntity(in));

		registerMethod(method);

		int status = httpClient.executeMethod(method);

		logReply(method.getResponseBodyAsStream());

		method.releaseConnection();

		//success is any 2xx or 100
		if (!((status >= 200 && status < 300) || status == 100)) {
			throw new IllegalArgumentException ("Server Error: "+status+" Could not put file: \"" +path+"\"");
		}
	}

	/**
	* Attempt to abort any current operation
	*/
	public void abort() {
		try {
			if (currentMethod != null) {
				currentMethod.abort();
			}
		} catch(Exception e) {
		}
	}

	private boolean replyHasCollection() {
		try {
			String reply = getLastReply();
			return reply != null && reply.length() > 0 && hasCollectionTag(new XMLParser(reply).getTags());
		} catch(Exception e) {
			return false;
		}
	}

	private boolean hasCollectionTag(XMLTag tag) {
		for (int i = 0; i < tag.getChildCount(); i++) {
			Object b = tag.getChild(i);
			if (b instanceof XMLTag) {
				XMLTag g = (XMLTag) b;
				if (g.getName() != null && g.getName().toLowerCase().endsWith("collection")) {
					return true;
				}
				if (hasCollectionTag(g)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isDirectory(String root, String name) {
		if (root == null) { root = currentDirectory; }
		if (!root.endsWith("/")) { root += "/"; }
		return isDirectory(root + name);
	}

	private boolean isDirectory(String path) {
		if (path.endsWith("/")) {
			return true;
		}
		if (exists(path + "/") && replyHasCollection()) {
			return true;
		}

		//fall back to listing the parent directory
		String oldDir = currentDirectory;
		try {
			String p = path.substring(0, path.lastIndexOf("/") + 1);
			String d = path.substring(path.lastIndexOf("/") + 1, path.length());
			String d2 = d + "/";

			currentDirectory = p;

			RemoteFile[] s = dir(null);
			currentDirectory = oldDir;			
			
			for (int i = 0; i < s.length; i++) {
				if (s[i].isDirectory()) {
					if (s[i].getName().equals(d) || s[i].getName().equals(d2)) {					
						return true;	
					}
				}	
			}		
		} catch(Exception e) {
			currentDirectory = oldDir;
			e.printStackTrace();
		}

		return false;
	}

	//Listeners 
	RemoteListener remoteListener = null;
	
	/**
	 * Add a listener for listening to the the client connection.
	 * 
	 * @param remoteListener The RemoteListener implementation to add a listener of
	 */
	public void addRemoteListener(RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}

	/**
	 * Remove a listener for listening to the the client connection.
	 * 
	 * @param remoteListener The RemoteListener implementation to remove the listener of
	 */
	public void removeRemoteListener(RemoteListener remoteListener) {
		if (remoteListener == this.remoteListener) {
			this.remoteListener = null;
		}
	}

	public void bytesTransferred(long count, long total) {
		if (remoteListener != null) {
			remoteListener.bytesTransferred(count, total);
		}
	}


	public void bytesTransferred(long count) {
		if (remoteListener != null) {
			remoteListener.bytesTransferred(count);
		}
	}

	public void logCommand(String cmd) {
		if (remoteListener != null) {
			remoteListener.logCommand(cmd);
		}
	}

	String lastReply = "";

	public void logReply(InputStream reply) {
		lastReply = "";
		if (reply == null) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(reply));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ( (line = in.readLine()) != null ) {
				buffer.append(line);
			}
			lastReply = buffer.toString();
			_logReply(lastReply);				
		   
		} catch ( Exception e ) {
			ErrorManager.println (e);
		}

	}

	public void _logReply(String reply) {
		if (remoteListener != null) {
			remoteListener.logReply(reply);
		}	  
	}

	private String getLastReply() {
		return lastReply;
	}

	private void registerMethod(HttpMethod method) {		
		method.setRequestHeader("Content-Type","text/xml");
		//Basic authentication carries the password in the clear: it goes only over https or to this machine
		if (scheme.equals("https") || isLoopback(host)) {
			method.setRequestHeader("Authorization","Basic "+basicAuthentication);
		}
		method.setRequestHeader("Host", host);
		method.setFollowRedirects (true);
		method.setDoAuthentication (true);
      	currentMethod = method;
	}

	//whether the host names this machine itself (a loopback address)
	static boolean isLoopback(String host) {
		try {
			return InetAddress.getByName(host).isLoopbackAddress();
		} catch(Exception e) {
			return false;
		}
	}

	boolean ignoreExistingFiles = false;
	
	/**
	 *  Setting ignoreExistingFileCheck to true disables the check for an existing file on the remote host with the same name as a file put on the remote host.
	 * Disabling this makes transfers faster, however this may allow duplicate files to be added to the remote host too.  The default value of this variable is false.
	 * 
	 * @param ignoreExistingFiles specify whether to ignore or not
	 */
	public void ignoreExistingFileCheck(boolean ignoreExistingFiles) {
		this.ignoreExistingFiles = ignoreExistingFiles;
	}
	
	/**
	 * Check to see whether existing files are being ignored
	 * 
	 * @return Whether existing files are being ignored
	 */
	public boolean isIgnoringExistingFileCheck(){
		return ignoreExistingFiles;
	}

	private HttpClient getHttpClient() {
		HttpClient client = HttpClientFactory.getClient();
		
		client.getParams().setSoTimeout(timeout);
		
		return client;
	}
}
