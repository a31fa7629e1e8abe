package com.t4l.net;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;

public class HttpClientFactory
{
	public static final String SHOW_PROXY_DIALOG_KEY = "proxy.showAuthenticationDialog";

	public static HttpClient getClient()
	{
		AuthenticatingHttpClient httpClient = new AuthenticatingHttpClient();

		AuthScope authScope = getAuthScope();

		// Null when the proxy user or password is unset. Null is then stored as the credentials
		// for the scope.
		UsernamePasswordCredentials cred = getCredentials();

		// pass the JVM's user agent on to the client
		httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
		if (authScope != null)
		{
			httpClient.getState().setProxyCredentials(authScope, cred);
		}

		// set up a proxy if one is specified in preferences.
		if (Proxy.isHttpProxyActive())
		{
			String host = Proxy.getHttpProxyHost();
			int port = Proxy.getHttpProxyPort();

			// A proxy is configured only with a non-empty host and a port other than -1.
			if (host != null && host.length() > 0 && port != -1)
			{
				httpClient.getHostConfiguration().setProxy(host, port);
			}
		}

		return httpClient;
	}

	private static AuthScope getAuthScope()
	{
		boolean proxySet = Proxy.isHttpProxyActive();
		String proxyHost = Proxy.getHttpProxyHost();
		int proxyPort = Proxy.getHttpProxyPort();

		// in Mac, this is a special case
		if (OSTricks.usingMac && proxyHost != null && proxyPort != -1)
		{
			proxySet = true;
			System.setProperty("Proxy.proxySet", "true");
		}

		AuthScope authScope = null;
		if (proxySet == true && proxyHost != null && proxyPort != -1)
		{
			authScope = new AuthScope(proxyHost, proxyPort);
		}

		return authScope;
	}

	private static UsernamePasswordCredentials getCredentials()
	{
		UsernamePasswordCredentials cred = null;

		String proxyUsername = Proxy.getHttpProxyUser();
		String proxyPassword = Proxy.getHttpProxyPassword();

		// if user name and password are set, create and return credentials
		if (proxyUsername != null && proxyPassword != null)
		{
			// a DOMAIN\\user name means NT authentication
			if (proxyUsername.indexOf("\\") != -1)
			{
				int firstBackslash = proxyUsername.indexOf("\\");
				String proxyDomain = proxyUsername.substring(0, firstBackslash);
				proxyUsername = proxyUsername.substring(firstBackslash + 1);

				String proxyHost = "";
				try
				{
					proxyHost = InetAddress.getLocalHost().getHostName();
				}
				catch (Exception e)
				{
					proxyHost = "";
				}

				cred = new NTCredentials(proxyUsername, proxyPassword, proxyHost, proxyDomain);
			}
			else
			{
				cred = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
			}
		}

		return cred;
	}
	/**
	 * We only want this to happen once, and another thread might wish to make a HTTP request while it is waiting for
	 * the dialog response, so this may as well be fully synchronized.
	 */
	private static final Object cred_lock = new Object();

	/** 
	 * Set once the authentication dialog has been shown, so that we don't put up that dialog
	 * again for each thread that tries to connect.
	 */
	static boolean CREDENTIALS_RESET_THIS_SESSION = false;
	private static boolean TESTING = false;
	/**
	 * On a 407 from the proxy, this first retries with the credentials in preferences if they
	 * differ from the current ones, and otherwise asks the user.
	 */
	static class AuthenticatingHttpClient extends HttpClient 
	{
		public int executeMethod(HttpMethod method) throws IOException, HttpException 
		{
			// If InvalidCredentialsException is thrown, the status is treated as 407 and takes the
			// 407 path below.
			int status = 500;
			
			try 
			{
				status = super.executeMethod(method);
			}
			catch (InvalidCredentialsException e) 
			{
				status = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
			}
						
			// Once the dialog has run in this session, every later call returns the first status
			// without any retry.
			if (CREDENTIALS_RESET_THIS_SESSION) 
			{
				return status;
			}
						
			if ( ! PreferenceManager.roaming.getBoolean(SHOW_PROXY_DIALOG_KEY, true))
			{
				return status;
			}
			
			// only operation to do if the method we just did required a username / password
			// 407 = Proxy Authentication Required
			if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED || TESTING) 
			{
				AuthScope scope = getAuthScope();
				if (scope == null)
				{
					return status;
				}
	
				synchronized (cred_lock) 
				{
					{
						UsernamePasswordCredentials cred = (UsernamePasswordCredentials) this.getState().
																	getProxyCredentials(scope);
						UsernamePasswordCredentials pref = getCredentials();
						
						// The flag is read again inside the lock. A thread that waited while
						// another showed the dialog retries with the preference credentials
						// instead of showing it again.
						if ( ! credsMatch(cred, pref) || CREDENTIALS_RESET_THIS_SESSION) 
						{
							// the preferences have newer credentials; retry with them
							this.getState().setProxyCredentials(scope, pref);
							status = super.executeMethod(method);
							System.err.println("Resetting proxy authentication: " + method.getURI().getHost() 
													+ " (status=" + status + ")");
						}
						else 
						{
							// show the proxy auth dialog on the foremost window
				            try {
				                 // Runs on the Swing event thread and blocks until it is done. Any
				                 // failure is ignored.
				                 SwingUtilities.invokeAndWait(
				                     new Runnable() {
				                       public void run() {
				                         Application.setLookAndFeel();
				                       }
				                     } );
				               }
				               catch(Exception e) {
				                 // not a show-stopper
				             }
							final UserAuthDialog userAuthDialog = new UserAuthDialog(scope.getHost());
							String title = Strings.getDefaultStrings().get("prefsProxyUserAuthTitle"); 
							Frame frame = WindowManager.getForemost();
							boolean ownFrame = false;
							if (frame == null)
							{
								// Without a foremost window, a bare Frame is used as the owner.
								frame = new Frame();
								ownFrame = true;
							}
							// Repeats until the proxy stops answering 407 or the dialog returns
							// anything other than 1.
							while (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED || TESTING) 
							{
								final Frame fframe = frame;
								final String ttitle = title;
								final UserAuthDialog ddialog = userAuthDialog;
								// If the dialog never sets a result, MAX_VALUE remains and the
								// loop ends as on a cancel.
								final int[] ret = { Integer.MAX_VALUE };
								StartupDialogManager.runDialog(new Runnable () {
									public void run()
									{
										 ret[0] = ddialog.showDialog(fframe, ttitle, true, false);
									}
								});
							
								if (ret[0] == 1) 
								{
									// Credentials are read back from preferences after the dialog
									// returns 1.
									pref = getCredentials();
									this.getState().setProxyCredentials(scope, pref);
									status = super.executeMethod(method);
									System.err.println("Resetting proxy authentication: " + method.getURI().getHost()
														+ " (status=" + status + ")");
								}
								else 
								{
									break;
								}
							}
							
							if (ownFrame)
							{
								frame.dispose();
							}
							
							// Set after both success and cancel, so later requests skip the
							// dialog.
							CREDENTIALS_RESET_THIS_SESSION = true;
						}
					}
				}
			}
			return status;
		}

		private boolean credsMatch(UsernamePasswordCredentials a, UsernamePasswordCredentials b)
		{
			// Two nulls count as a match. An exception while comparing, such as from a null user
			// name, counts as a mismatch.
			if (a == null && b == null)
			{
				return true;
			}
			
			if (a == null || b == null)
			{
				return false;
			}

            try
            {
                if (a.getUserName().equals(b.getUserName()) 
                &&  a.getPassword().equals(b.getPassword())) 
                {
					return true;                
                }
            }
            catch (Exception e)
            {
                return false;
            }
					
			return false;
		}		
	}
}
