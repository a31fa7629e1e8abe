package com.t4l.xml;

import com.t4l.Application;
import com.t4l.io.ResourceManager;

import java.io.PrintStream;

/**
 * Wraps the root of a document for XMLZipWriter: writes the XML declaration and the
 * &lt;document&gt; element, which holds the name and version of the program that wrote it under
 * the key "creator", followed by the root's own XML.
 */
public class XMLDocumentWrapper {
	XMLSerializable root;
	String name;
	String path;

	/**
	 * @param root the root of the document
	 * @param name the name of the file it is saved as
	 * @param path the path of that file
	 */
	public XMLDocumentWrapper(XMLSerializable root, String name, String path) {
		this.root = root;
		this.name = name;
		this.path = path;
	}

	public XMLSerializable getRoot() {
		return root;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/** Writes the whole XML text of the document. */
	public void outputXML(PrintStream out, ResourceManager rm) {
		out.println("<?xml version=\"1.1\" encoding=\"UTF-8\"?>");
		if (path != null || name != null)
			out.println("<!-- " + comment(path != null ? path : name) + " -->");
		out.println("<document>");
		String creator = getCreator();
		if (creator != null) {
			out.println("\t<key>creator</key>");
			out.println("\t" + XMLUtils.encode(creator, rm));
		}
		root.outputXML(out, "\t", rm);
		out.println("</document>");
	}

	/** Text that can stand in an XML comment. */
	private static String comment(String s) {
		StringBuffer sb = new StringBuffer(XMLUtils.escape(s));
		int i;
		while ((i = sb.toString().indexOf("--")) != -1)
			sb.replace(i, i + 2, "- -");
		return sb.toString();
	}

	/**
	 * The name and version of the running program, as ApplicationFrame reads them back, or null
	 * where no program is set up (a tool running without a display).
	 */
	static String getCreator() {
		try {
			return Application.getApplicationName() + " " + Application.getApplicationVersion();
		} catch (Error e) {
			return null;
		}
	}
}
