/*
 * Tees console output: each print or write first goes to the wrapped stream and is then forwarded
 * to SessionManager.logger. The writing counter stops forwarding when the logger's own output
 * comes back into this stream on the same thread, so nested calls reach only the wrapped stream.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.PrintStream;

/**
 *  This class overrides PrintStream and passes everything printed to it on to
 *  the session logger as well as to the wrapped stream.
 */
class LogFilter
	extends PrintStream
{
	
	/**
	 * Depth of forwarding calls that are in progress; it is above zero only while the logger is
	 * being called.
	 */
	int writing = 0;
	PrintStream root;
	
	public LogFilter(PrintStream s)
	{
		super(s);
		root = s;
	}
	
	public synchronized void print(Object s) {
		root.print(s);
		if (writing>0)
			return;
		writing++;
		try {
			SessionManager.logger.print(s);
			
		}finally {
			writing--;
		}
	}
	
	public synchronized void print(String s) {
		root.print(s);
		if (writing>0)
			return;
		writing++;
		try {
			SessionManager.logger.print(s);
			
		}finally {
			writing--;
		}
	}
	
	public synchronized void println(String s) {
		root.println(s);
		if (writing>0)
			return;
		writing++;
		try{
			SessionManager.logger.println(s);
		}finally{
			writing--;
		}
	}
	
	public synchronized void println(Object s) {
		root.println(s);
		if (writing>0)
			return;
		writing++;
		try{
			SessionManager.logger.println(s);
		}finally{
			writing--;
		}
	}
	
	
	public synchronized void write(byte[] buf, int off, int len)
	{
		super.write(buf,off,len);
		if (writing>0)
			return;
		writing++;
		try{
			// Bytes are decoded with the default charset and forwarded through println, which adds
			// a line break the original bytes may not have had.
			SessionManager.logger.println(new String(buf,off,len));
		}finally{
			writing--;
		}
	}
	
	public synchronized void write(byte[] b) throws IOException
	{
		// Delegates so that whole-array writes are forwarded as well.
		write(b,0,b.length);
	}
	
}
