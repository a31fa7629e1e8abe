/*
 * Holds a URL and its display name in a Hashtable of named properties that callers can extend with
 * their own keys. The string constructor normalizes and parses the text, and the URL constructor
 * runs it and then derives the name from the file part.
 */
package com.t4l.net;

import com.t4l.io.MiscIO;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ExtendedURL
{
	Hashtable table = new Hashtable();
	
	public ExtendedURL(URL url)
	{
		this(url.toString());

		String name = url.getFile();
		
		// strip off the path if necessary
		if (name.indexOf("/") != -1)
		{
			int lastSlash = name.lastIndexOf("/");
			// URL.getFile keeps any query, so "/media/song.mp3?id=2" yields the name
			// "song.mp3?id=2".
			name = name.substring(lastSlash + 1, name.length());
		}
			
		setName(name);
	}
	
	public ExtendedURL(String urlStr)
	{
		// convert any vanilla spaces to %20
		urlStr = MiscIO.replaceText(urlStr, " ", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// escape single quotes in the query as \' (the media server's form); the path keeps them
		int query = urlStr.indexOf("?");
		// Only text from the first "?" onward changes, so "/it's?q='a'" becomes "/it's?q=\'a\'".
		if (query != -1)
			urlStr = urlStr.substring(0, query) + MiscIO.replaceText(urlStr.substring(query), "'", "\\'");
		
		try
		{
			URL url = new URL(urlStr);
			setURL(url);
		}
		catch (MalformedURLException e)
		{
			// On a bad URL no "url" entry is stored, so getURL then returns null.
			e.printStackTrace();
		}
	}
	
	public URL getURL()
	{
		return (URL)table.get("url"); //$NON-NLS-1$
	}

	public void setURL(URL url)
	{
		table.put("url", url); //$NON-NLS-1$
	}

	public Object get(Object key)
	{
		return table.get(key);		
	}
	
	/**
	 * Hashtable rejects null keys and values with a NullPointerException.
	 */
	public Object put(Object key, Object val)
	{
		return table.put(key, val);		
	}

	public String getName()
	{
		return (String)table.get("name"); //$NON-NLS-1$
	}

	public void setName(String name)
	{
		table.put("name", name); //$NON-NLS-1$
	}
	
	public void dumpValues()
	{
		if (table == null)
		{
			return;
		}

		Set keys = table.keySet();
		Iterator iterator = keys.iterator();

		System.out.println(getName());
		while (iterator.hasNext())
		{
			Object key = iterator.next();
			Object value = table.get(key);
			System.out.println("  " + key + ": " + value);
		}
	}
	
}
