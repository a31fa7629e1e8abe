package com.t4l.net;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;

/**
 * This class decides whether to use the Java or Jakarta client and allows the use of 
 * the client preferences.
 */
public class AuthenticatingURL 
{
	/**
	 * The preference under this key picks the client. The "_only" values are never switched away
	 * from after a failure, while the plain values fall back to the other client once their own
	 * client has failed.
	 */
	public static final String CLIENT_KEY = "proxy.client";
	public static final String CLIENT_APACHE_CLIENT_PREFERRED = "apache";
	public static final String CLIENT_JAVA_CLIENT_PREFERRED = "java";
	public static final String CLIENT_APACHE_CLIENT_REQUIRED = "apache_only";
	public static final String CLIENT_JAVA_CLIENT_REQUIRED = "java_only";
	
	URLConnection urlConnection;
	HttpClient    httpClient;
	GetMethod     get;
	
	// status code (200 = success). Any other value triggers the connect error handling.
	int status = -1;
	
	// exception from a failed connect
	Exception connectException = null;
	
	URI       uri;
	boolean   isUsingApacheClient = true;
	
	/**
	 * Shared by every instance. One failure steers every later AuthenticatingURL away from that
	 * client until resetConnectionFailures is called.
	 */
	static boolean javaClientFailed   = false;
	static boolean apacheClientFailed = false;
	
	public AuthenticatingURL(String uri) throws URISyntaxException 
	{
		this (new URI(uri));
	}
	
	public AuthenticatingURL(URL url)  throws URISyntaxException 
	{
		this(url.toString());
	}
	
	public AuthenticatingURL(URI uri) 
	{
		this.uri = uri;
		// Decided once here. Afterwards only handleConnectError changes it.
		this.isUsingApacheClient = useApacheClient();
	}

    /**
     * Attempts to connect to the specified URL.
     *
     * @exception HttpException If the method cannot be executed
     * @exception IOException   If an I/O (transport) error occurs
     */
	public void connect() throws HttpException, IOException
	{
		connect(false);
	}
	
	public void connect(boolean isRetry) throws HttpException, IOException
	{
		if (isUsingApacheClient)
		{
			doApacheClientConnect();
		}
		else 
		{
			doJavaClientConnect();
		}

		// Connect failures are caught inside the connect helpers and show up here only as a status
		// other than 200. A non-OK HTTP response such as 404 takes this path too.
		if (status != HttpStatus.SC_OK)
		{
			handleConnectError(isRetry);
		}
	}

	private void handleConnectError(boolean isRetry) throws HttpException, IOException
	{
		// mark the client as having failed
		if (isUsingApacheClient)
		{
			apacheClientFailed = true;
		}
		else 
		{
			javaClientFailed = true;
		}
		
		// find out if we need to reconnect		
		boolean reconnect = false;
		// There is at most one retry. The retry passes true, so a second failure ends in a rethrow
		// or a log instead of switching clients back.
		if ( ! isRetry)
		{
			boolean wasUsingApacheClient = isUsingApacheClient;
			isUsingApacheClient = useApacheClient();
			
			// No retry is made when useApacheClient picks the same client again, for example for
			// an "_only" preference or a non-HTTP scheme.
			if (isUsingApacheClient != wasUsingApacheClient)
			{
				reconnect = true;
			}
		}

		if (reconnect)
		{
			// cleanup
			httpClient    = null;
			if (urlConnection instanceof HttpURLConnection)
			{
				((HttpURLConnection)urlConnection).disconnect();
			}
			urlConnection = null;
			System.out.println("Retrying URL: uri=" + uri);
			System.out.println("Retrying URL: apache=" 
							+ isUsingApacheClient + " status=" + status 
							+ " / exception= " + connectException);
			connectException = null;
			try 
			{
				connect(true);
			} 
			finally 
			{
				System.out.println("Retry complete: status=" + status);
			}
		}
		else
		{
			// rethrow the connect exception, or log it
			if (connectException instanceof HttpException)
			{
				throw (HttpException)connectException;
			}
			else if (connectException instanceof IOException)
			{
				throw (IOException)connectException;
			}
			else 
			{
				ErrorManager.println(connectException);
			}
		}
		
		
	}

	private void doApacheClientConnect()
	{
		// One request per instance. disconnect clears httpClient so that connect can run again.
		if (httpClient != null)
		{
			throw new IllegalArgumentException("Cannot connect twice. Client already in use.");
		}

		try 
		{
			httpClient = HttpClientFactory.getClient();
			get = new GetMethod(uri.toString());
			get.setFollowRedirects(true);
			get.setDoAuthentication(true);
			status = httpClient.executeMethod(get);
		} 
		catch (Exception e) 
		{
			status = -1;
			connectException = e;
		}
	}

	/**
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	private void doJavaClientConnect() throws IOException, MalformedURLException
	{
		if (urlConnection != null)
		{
			throw new IllegalArgumentException("Cannot connect twice. Client already in use.");
		}
		
		// This call is outside the try, so a failure here propagates from connect without marking
		// the Java client as failed.
		urlConnection = uri.toURL().openConnection();
		try 
		{
			urlConnection.connect();
			if (urlConnection instanceof HttpURLConnection)
			{
				HttpURLConnection hc = (HttpURLConnection)urlConnection;
				status = hc.getResponseCode();
			}
			else
			{
				// success = no errors
				status = HttpStatus.SC_OK;
			}
		} 
		catch (Exception e) 
		{
			status = -1;
			connectException = e;
		}
	}
	
    /** 
     * Parse the http.client property and decide whether to use the Apache client.
     */
    private boolean useApacheClient()
    {
		// check for protocol
		if ( ! isHTTP())
		{
			return false;
		}

		// either use the OS default or get the property
		String client = PreferenceManager.roaming.getString(CLIENT_KEY, null);
		// An unset or empty preference means the Java client on Windows and the Apache client
		// elsewhere.
		if (StringUtils.isEmpty(client))
		{
			client = OSTricks.usingWindows ? CLIENT_JAVA_CLIENT_PREFERRED : CLIENT_APACHE_CLIENT_PREFERRED;
		}
		
		// check to see if the preferred client won't work
		if (client.equals(CLIENT_JAVA_CLIENT_PREFERRED) && javaClientFailed)
		{
			client = CLIENT_APACHE_CLIENT_PREFERRED;
		}
		else if (client.equals(CLIENT_APACHE_CLIENT_PREFERRED) && apacheClientFailed)
		{
			client = CLIENT_JAVA_CLIENT_PREFERRED;
		}
		
		// we can finally determine which client to use 
		if (CLIENT_APACHE_CLIENT_PREFERRED.equals(client) || CLIENT_APACHE_CLIENT_REQUIRED.equals(client))
		{
			return true; 
		}
		else 
		{
			return false;
		}
    }

	private boolean isHTTP()
    {
    	String protocol = uri.getScheme();
    	boolean isHttp = false;
    	
		if ("http".equalsIgnoreCase(protocol) 
		|| 	"https".equalsIgnoreCase(protocol))
		{ 
			isHttp = true;
		}
		
		return isHttp;
    }

	public static void resetConnectionFailures()
	{
		javaClientFailed = false;
		apacheClientFailed = false;
	}
	
	/**
     * Gets the HTTP status.
     * @return status = 200 on success
     */
	public int getStatus()
	{
		return status;
	}
	
    public InputStream openStream() throws IOException
    {
		return getInputStream();
    }

    public InputStream getInputStream() throws IOException
	{
		// Connects lazily. isConnected checks only the active client's field, not the status.
		if ( ! isConnected())
		{
			connect();
		}

        if (isUsingApacheClient)
        {
			return get.getResponseBodyAsStream();        	
        }
        else
        {
			return urlConnection.getInputStream();        	
        }
	}

    /**
     * Is a current connection in effect? 
     * @return true if the active client has been set up
     */
    public boolean isConnected()
    {
        if (isUsingApacheClient)
        {
        	if (httpClient != null)
        	{
        		return true;
        	}
        }
        else
        {
        	if (urlConnection != null)
        	{
        		return true;
        	}
        }
        
    	return false;
    }
    
    /**
     * Closes the connection and releases any system resources associated with it
     */
    public void close()
    {
    	disconnect();
    }
    
    /**
     * Closes the connection and releases any system resources associated with it
     */
    public void disconnect()
    {
    	if (get != null)
    	{
			get.releaseConnection();
    	}
    	
    	httpClient = null;

    	if (urlConnection != null)
    	{
        	if (urlConnection instanceof HttpURLConnection)
        	{
        		HttpURLConnection hc = (HttpURLConnection)urlConnection;
        		hc.disconnect();
        	}

        	urlConnection = null;
    	}
    	
    	// connection closed
    	status = -1;
    }
    
    /**
     * Gets the Content-Length. 
     * @return the Content-Length
     */ 
    public int getContentLength() throws IOException
    {
    	return (int)getResponseContentLength();
    }
    
    /**
     * Gets the Content-Length. 
     * @return the Content-Length
     */ 
    public long getResponseContentLength() throws IOException
    {
		if ( ! isConnected())
		{
			connect();
		}

        if (isUsingApacheClient)
        {
			return get.getResponseContentLength();        	
        }
        else
        {
			return urlConnection.getContentLength();        	
        }
    }
    
    /**
     * Parses the Uri to get the file name.
     */
	public String getFile()
	{
		String uriText = uri.toString();
		int slashIndex = uriText.lastIndexOf("/");
		if (slashIndex > 0 && slashIndex < uriText.length())
		{
			return uriText.substring( slashIndex + 1, uriText.length());
		}
		else
		{
			return uriText;
		}
	}
    
    /**
     * Return the URL as a String. 
     */
    public String toString()
    {
    	return uri.toString();
    }

	/**
	 * Gets the underlying URI. 
	 * @return URI
	 */
	public URI getURI()
	{
		return uri;
	}
}
