package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.PrintStream;

/**
 * An object that writes itself as XML text. Binary data that does not belong in the text
 * (images, movies, ...) is handed to the resource manager, which stores it beside the XML and
 * returns the name to refer to it by.
 */
public interface XMLSerializable {
	/**
	 * Writes this object as XML.
	 *
	 * @param out the stream to write to
	 * @param offset the indentation put in front of each line
	 * @param rm the manager that stores the resources this object refers to
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm);
}
