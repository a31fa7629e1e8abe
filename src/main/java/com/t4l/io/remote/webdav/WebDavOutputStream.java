/*
 * A RemoteOutputStream whose new connections, when the base class asks for one, are WebDav
 * instances.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;

import javax.swing.JFrame;

public class WebDavOutputStream extends RemoteOutputStream
{
	public WebDavOutputStream(Remote remote) throws Exception
	{
		super(remote);
	}

	@Override
	public Remote getNewRemote(JFrame parentFrame)
	{
		return new WebDav(parentFrame);
	}

}
