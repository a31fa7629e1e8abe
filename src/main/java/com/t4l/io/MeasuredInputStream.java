/*
 * Wraps a stream so a CRC32 checksum of the bytes read is kept while the current position is
 * tracked. Bytes that are skipped also advance the read count, so it is the stream position. mark
 * and reset move the count back with the stream, and seek can only move forward.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class MeasuredInputStream extends CheckedInputStream
{

	long markedRead;
	long read = 0;
	long skipped = 0;
	
	public MeasuredInputStream(InputStream in) {
		super(in,new CRC32());
	}

	public long getBytesRead() {
		return read;
	}
	
	public long getBytesSkipped() {
		return skipped;
	}
	
	
	public synchronized void mark(int readLimit)
	{
		markedRead = read;
		super.mark(readLimit);
	}
	
	/**
	 * Only positive results advance the count; -1 at end of stream and 0 leave it unchanged.
	 */
	public int read(byte[] b,int off, int len) throws IOException{
			
		long oldread = read;
		
		int k = super.read(b,off,len);
		
		if (k >0){
			read = oldread + k;
		}
		return k;
	}
 
	public int read(byte[] b) throws IOException{
		long oldread = read;
		
		int k = super.read(b);
		
		if (k >0){
			read = oldread + k;
		}
		return k;	
	}
	
	/**
	 * Moves the position back to its value at mark time, but skipped keeps the bytes it has
	 * already counted.
	 */
	public synchronized void reset() throws IOException {
		super.reset();
		
		if (markSupported()) {
			read = markedRead;
		}
		
	}
	
	/**
	 * For example, if skip(100) returns 60, both read and skipped grow by 60.
	 */
	public long skip(long n)
		throws IOException
	{
			
		long oldread = read;
		
		long k = super.skip(n);
		
		if (k>0){
			read = oldread + k;
		}
		if (k > 0) skipped+=k;
		
		
		return k;
	}
	
	public int read() throws IOException {
		long oldread = read;
		
		int k = super.read();
		
		if (k!=-1) {
			read = oldread + 1;
		}
		
		return k;
	}
	
	/**
	 * For example, at position 10, seek(25) skips 15 bytes and seek(5) throws. skip may skip fewer
	 * bytes than asked, so the position can end up short of pos.
	 */
	public void seek(long pos) throws IOException
	{
		if (pos == read)
			return;
				
		if (pos < read)
			throw new IOException("Cannot seek backwards.");
		
		skip(pos-read);	
	}
	
	
}
