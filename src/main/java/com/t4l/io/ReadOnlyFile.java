/*
 * A File that always reports itself not writable and can show a name set through setName in place
 * of its path's last element.
 */
package com.t4l.io;

import java.io.File;
import java.net.URI;

public class ReadOnlyFile extends File {

	String name;
	
	public ReadOnlyFile( File file ) {
		this( file.getAbsolutePath() );
	}
	public ReadOnlyFile( String pathname ) {
		super( pathname );
	}

	public ReadOnlyFile( URI uri ) {
		super( uri );
	}

	public ReadOnlyFile( String parent, String child ) {
		super( parent, child );
	}

	public ReadOnlyFile( File parent, String child ) {
		super( parent, child );
	}

	/**
	 * A name set through setName wins. Setting it back to null restores the path's own name.
	 */
	public String getName() {
		if (name != null) return name;
		return super.getName();
	}
	
	public void setName(String name) {
		this.name=name;
	}
	
	public int compareTo( File other ) {
		if (other instanceof File)
		return super.compareTo( other );
		else
			return 0;
	}
	
	public boolean canWrite() {
		return false;
	}

	
}
