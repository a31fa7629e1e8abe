package com.t4l.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Allows mark and reset on a file input stream by
 * tracking the bytes read and rereading if needed.
 * 
 */
public class MarkableFileInputStream extends InputStream
{

	File file;
	FileInputStream in;
	long position = 0;
	long markedPosition = 0;
	
	public MarkableFileInputStream(File file) throws IOException {
		this.file = file;
		in = new FileInputStream(file);
	}
	
	public synchronized int read() throws IOException
	{
	 	int k = in.read();
		position++;
		return k;
	}
	
	public synchronized int available() throws IOException
	{
		return in.available();
	}
 
	public synchronized void close() throws IOException
	{
		in.close();
	}
	
	/**
	 * readLimit is ignored; the mark holds for any distance because reset reopens the file.
	 */
	public synchronized void mark(int readLimit)
	{
		markedPosition = position;
	}
	
	public boolean markSupported()
	{
		return true;
	}
	

	public synchronized int read(byte[] bytes, int offset, int len) throws IOException
	{
		int k = in.read(bytes,offset,len);
		if (k == -1) return k;
		position+= k;
		return k;
	}
	
	public synchronized int read(byte[] bytes) throws IOException
	{
		return read(bytes,0,bytes.length);
	}

	/**
	 * Reopens the file and skips from the start up to the mark, so the cost grows with the mark's
	 * offset.
	 */
	public synchronized void reset() throws IOException
	{			
		try{in.close();}catch(Exception e){};
		in = new FileInputStream(file);
		
		//skip forward to the mark.
		for (int k = 0 ; (k < markedPosition); k+=in.skip(markedPosition-k)) {}
		position = markedPosition;
	}
	
	public synchronized long skip(long n) throws IOException
	{
		long k = in.skip(n);
		position+=k;
		return k;
	}
}
