package com.t4l.io.remote.ftp;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;

import javax.swing.JFrame;

public class FTPOutputStream extends RemoteOutputStream
{
	public FTPOutputStream(Remote remote) throws Exception
	{
		super(remote);
	}

	/**
	 * Supplies FTP whenever the base stream needs a new Remote.
	 */
	@Override
	public Remote getNewRemote(JFrame parentFrame)
	{
		return new FTP(parentFrame);
	}

}
