/*
 * Keeps one running instance per application class and user on non-Mac systems, using a loopback
 * socket. The first launch binds a server socket on a port derived from the class name and starts
 * run on a daemon thread. A later launch fails to bind, so relaunch connects and sends its class
 * name, user and arguments, and initialize returns false. The primary then builds a new execClass
 * instance from those arguments. If the handoff fails, a random port is saved under key and
 * initialize tries again.
 */
package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.swing.UIManager;

public class JVMConsolidator implements Runnable {

	ServerSocket server;
	String[] args;
	Class execClass;
	String key;
	String user;

	String msg = null;
	String appName = null;

	long constructedTime = System.currentTimeMillis();

	// public static methods
	public static boolean initialize(Class execClass, String[] args) {
		return initialize(execClass, args, -1);
	}
	public static boolean initialize(String appName, Class execClass, String[] args) {
		return initialize(appName, execClass, args, -1);
	}

	public static boolean initialize(Class execClass, String[] args, int port) {
		return initialize(null, execClass, args, port);
	}

	public static boolean initialize(String appName, Class execClass, String[] args, int port) {
		// When OSTricks.usingMac is true or the skipJVMConsolidator preference is set, no server
		// is opened and the caller goes on as the only instance.
		if (OSTricks.usingMac || PreferenceManager.roaming.getBoolean("skipJVMConsolidator", false)) {
			return true;
		}
		JVMConsolidator jvm = new JVMConsolidator();
		jvm.execClass = execClass;
		jvm.args = args;
		jvm.key = "com.t4l.doc.JVMConsolidator." + execClass.getName() + ".magicPort";
		jvm.user = SystemConfiguration.getUserName();
		jvm.appName = appName;
		int defaultPort = getDefaultPort(getSimpleName(execClass));
		System.out.println("Default port for " + getSimpleName(execClass) + ": " + defaultPort);
		int portNumber = port;
		if (portNumber < 0) {
			// A negative port means: use the port saved under key, or the default if none has been
			// saved.
			portNumber = PreferenceManager.roaming.getInt(jvm.key, defaultPort);
		}
		try {
			// The server binds to the loopback address. Failure to bind is taken to mean that
			// another instance owns the port.
			jvm.server = new ServerSocket(portNumber, -1, InetAddress.getByName(null));
		} catch (IOException ioex) {
			System.out.println("Already running: " + portNumber);
			// A true result means the arguments were handed to the running instance, so returning
			// false tells the caller not to start. A false result means reassignPort has already
			// saved a new port, which the retry below reads.
			if (jvm.relaunch(portNumber)) {
				if (jvm.msg != null) {
					setLookAndFeel();
					System.err.println(jvm.msg);
					MessageDialog.showErrorDialog(null, jvm.msg);
				}
				return false;
			}
			// recursive call to attempt to be the owner of the port
			return initialize(appName, execClass, args, -1);

		}
		Thread jvmc = new Thread(jvm, "JVM Consolidator" );
		// A daemon thread, so the listener does not by itself keep the JVM running.
		jvmc.setDaemon(true);
		jvmc.start();
		return true;
	}
	// end public static methods

	private JVMConsolidator() {
		return;
	}

	/**
	 * This is the secondary side of the line-based exchange that run expects. It sends the class
	 * name and waits for "ok", then sends the user and expects the primary to echo its own user.
	 * Last it sends the argument count and each argument, and waits for a final "ok". Any
	 * mismatch, or a null reply when the peer closes early, ends in a catch that reassigns the
	 * port and returns false.
	 */
	public boolean relaunch(int portNumber) {
		boolean ret = true;
		Socket sock = null;
		try {
			sock = new Socket(InetAddress.getByName(null), portNumber);
			OutputStream osw = sock.getOutputStream();
			System.out.println("Secondary:  Talking out: " + sock.getPort()
							   + " " + sock.getLocalPort());
			osw.write( (execClass.getName() + "\n").getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			if (! br.readLine().equals("ok")) {
				throw new ConsolidatorException("Was not communicating with a \""
												+ execClass.getName()
												+ "\" object...");
			}
			osw.write((user + "\n").getBytes());
			String remoteUser = br.readLine();
			if (! remoteUser.equals(user)) {
				throw new ConsolidatorException("Was not communicating with the same user: \""
												+ remoteUser
												+ "\" has already launched...");
			}
			osw.write((Integer.toString(args.length) + "\n").getBytes());
			for (int a=0; a<args.length; a++) {
				osw.write((args[a] + "\n").getBytes());
			}
			if (! br.readLine().equals("ok")) {
				throw new ConsolidatorException("Error communicating with a \""
												+ execClass.getName()
												+ "\" object...");
			}
			br.close();
			osw.close();
			sock.close();
		} catch (ConsolidatorException e) {
			ErrorManager.println(e);
			reassignPort();
			ret = false;
		} catch (Exception ex) {
			System.out.println("ex: " + ex);
			ErrorManager.println(ex);
			reassignPort();
			ret = false;
		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/** Picks a random port above this class's default port, prints it and saves it as the port to try next. */
	private void reassignPort() {
		// For a default port of 50158 this gives a port from 50158 up to 56157.
		int portNumber = (int)(getDefaultPort(getSimpleName(execClass))+6000*Math.random());
		System.err.println("Reassigning the port number to: " + portNumber);
		PreferenceManager.roaming.setInt(key, portNumber);
		PreferenceManager.roaming.save();
	}

	public static String getSimpleName(Class clazz) {
		String s = clazz.getName();
		if (s.indexOf('.')!= -1) {
			// Keeps the text after the last dot, so "a.b.Main" becomes "Main".
			s = s.substring(s.lastIndexOf('.')+1);
		}
		return s;
	}

	public void run() {
		System.out.println("Waiting for connection");
		System.out.println("    Port: " + server.getLocalPort());
		System.out.println("    User: " + user);
		System.out.println("    Time: " + (System.currentTimeMillis()-constructedTime) + "ms");
		// Connections are served one at a time. The finally block closes each socket, including
		// after the continue statements.
		while (true) {
			Socket sock = null;
			try {
				sock = server.accept();
				BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				OutputStream osw = sock.getOutputStream();
				System.out.println("Primary (" + user + "): waiting for a line");
				String s = br.readLine();
				System.out.println("Primary (" + user + "): received: " + s);
				if (! s.equals(execClass.getName())) {
					osw.write("not ok\n".getBytes());
					continue;
				}
				osw.write("ok\n".getBytes());
				String reportedUser = br.readLine();
				System.out.println("Primary (" + user + "): I heard a user: " + reportedUser);
				// The primary sends its own user before the comparison, so a secondary run by
				// another user can detect the mismatch.
				osw.write((user + "\n").getBytes());
				if (! reportedUser.equals(user)) {
					continue;
				}
				int argCount = Integer.parseInt(br.readLine());
				System.out.println("Primary (" + user + "): I heard a number: " + argCount);
				String[] args = new String[argCount];
				for (int a=0; a<args.length; a++) {
					args[a] = br.readLine();
					System.out.println("Primary (" + user + "): args[" + a + "]=" + args[a]);
				}
				// While the system is closing, the request is refused and the loop ends, so no new
				// instance is built.
				if (WindowManager.systemClosing) {
					osw.write("not ok\n".getBytes());
					break;
				}
				osw.write("ok\n".getBytes());
				osw.write("ok\n".getBytes());
				osw.close();
				br.close();
				String[] argsOrEmpty = (args==null) ? new String[0] : args;
				Class[] paramTypes = new Class[] { argsOrEmpty.getClass() };
				// execClass needs a public constructor taking String[]. Each accepted launch
				// creates a new instance on this thread. The array is wrapped in Object[] so it
				// arrives as one argument.
				Constructor mainConstructor = execClass.getConstructor(paramTypes);
				System.out.println("Primary (" + user + "): I tried to close up this socket and invoke a constructor...");
				System.out.println("Primary (" + user + "): results.length: " + args.length);
				System.out.println(mainConstructor);
				mainConstructor.newInstance(new Object[] { args });
			} catch (SocketException ex) {
				if (!WindowManager.isTryingToQuit()) {
					System.out.println("ex: " + ex);
					MessageDialog.showErrorDialog(null, "Critial Error", "A critical error occured during launch: " + ex.getMessage());
					System.exit(1);
					break;
				}
			} catch (Exception ex) {
				if (!WindowManager.isTryingToQuit()) {
					System.out.println("ex: " + ex);
					ex.printStackTrace();
				}
			} finally {
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private static int getDefaultPort(String app) {
		// The port is 49995 plus the sum of the name's character codes. For "Ab" that is 49995 +
		// 65 + 98 = 50158.
		int def = 49995;
		for (int i=0; i<app.length();i++) {
			char c = app.charAt(i);
			def += c;
		}
		return def;
	}

	private static void setLookAndFeel() {
		// Any failure to set the look and feel is ignored, leaving the current one in place.
		try {
			String lf = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lf);
		} catch (Throwable t) {
		}
	}
}
