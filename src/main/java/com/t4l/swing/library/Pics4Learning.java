package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.swing.P4LBrowser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The connection to the online picture library. Its address is the setting
 * P4LBrowser.getServer() reads: the system property
 * P4LBrowser.SERVER_PROPERTY, or else the roaming preference
 * P4LBrowser.SERVER_PREFERENCE. Without an address the library counts as not
 * connected.
 */
public class Pics4Learning
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_UNCONNECTED = 3;
	public static final int STATUS_UNKNOWN = 4;

	static int status = STATUS_UNKNOWN;
	static volatile boolean availabilityTested = false;
	static boolean availabilityResult = false;
	static Thread tester = null;

	/**
	 * Starts the availability test on its own thread, once.
	 */
	public static synchronized void initialize(ApplicationFrame frame)
	{
		if (tester != null)
			return;
		tester = new Thread("Pics4Learning availability")
		{
			public void run()
			{
				test();
			}
		};
		tester.start();
	}

	/**
	 * The library's address, or null when none is set.
	 */
	public static URL getServerURL()
	{
		String server = P4LBrowser.getServer();
		if (server == null)
			return null;
		try
		{
			return new URL(server.endsWith("/") ? server : server + "/");
		}
		catch (IOException e)
		{
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Asks the library's address: an answer below 400 makes it available, a
	 * higher one an error, and no answer (or no address) leaves it
	 * unconnected.
	 */
	static void test()
	{
		int result = STATUS_UNCONNECTED;
		boolean available = false;
		URL url = getServerURL();
		if (url != null)
		{
			try
			{
				URLConnection c = url.openConnection();
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				if (c instanceof HttpURLConnection)
				{
					int code = ((HttpURLConnection) c).getResponseCode();
					available = code > 0 && code < 400;
					result = available ? STATUS_OK : STATUS_ERROR;
					((HttpURLConnection) c).disconnect();
				}
				else
				{
					c.getInputStream().close();
					available = true;
					result = STATUS_OK;
				}
			}
			catch (IOException e)
			{
				ErrorManager.println(e);
			}
		}
		status = result;
		availabilityResult = available;
		availabilityTested = true;
	}

	/**
	 * Waits for the availability test (starting it if needed) and returns its
	 * result. It must not be called on the event thread.
	 */
	public static boolean isAvailable()
	{
		initialize(null);
		while (!availabilityTested)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Thread.yield();
			}
		}
		return availabilityResult;
	}

	public static int getStatus()
	{
		return status;
	}
}
