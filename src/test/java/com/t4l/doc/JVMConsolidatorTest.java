package com.t4l.doc;

import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import junit.framework.TestCase;

public class JVMConsolidatorTest extends TestCase {

	static String[] received;

	/** Stands for a program's main class: the running program builds one for each later start. */
	public static class Launched {
		public Launched(String[] args) {
			received = args;
		}
	}

	/**
	 * A program that speaks another protocol connects to the running program's port and leaves;
	 * a second start still hands its file to the running program.
	 */
	public void testSecondStartAfterStrayConnection() throws Exception {
		PreferenceManager roaming = PreferenceManager.roaming;
		PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
		try {
			ServerSocket free = new ServerSocket(0, -1, InetAddress.getByName(null));
			final int port = free.getLocalPort();
			free.close();
			assertTrue(JVMConsolidator.initialize(Launched.class, new String[0], port));

			Socket stray = new Socket(InetAddress.getByName(null), port);
			stray.getOutputStream().write("hello\n".getBytes());
			assertEquals("not ok", new BufferedReader(new InputStreamReader(stray.getInputStream())).readLine());
			stray.close();

			final boolean[] result = { true };
			Thread second = new Thread() {
				public void run() {
					result[0] = JVMConsolidator.initialize(Launched.class, new String[] { "a.fra" }, port);
				}
			};
			second.setDaemon(true);
			second.start();
			second.join(10000);
			assertFalse(second.isAlive());
			assertFalse(result[0]);
			long end = System.currentTimeMillis() + 5000;
			while (received == null && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertEquals(1, received.length);
			assertEquals("a.fra", received[0]);
		} finally {
			PreferenceManager.roaming = roaming;
		}
	}
}
