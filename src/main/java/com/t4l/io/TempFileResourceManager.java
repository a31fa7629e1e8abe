package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A ResourceManager that writes each resource to a temporary file at once. The table maps each
 * resource name to the URL of its file, the same form that XMLZipReader gives, so values that
 * refer to resources can be decoded against it. It can be serialized along with such values
 * while the program runs.
 */
public class TempFileResourceManager implements ResourceManager, Serializable {
	private static final long serialVersionUID = 1L;

	private static long idCtr = 0;

	private final long id = nextID();
	private final Hashtable table = new Hashtable();
	/** Every name given out, also those reserved without content. */
	private final Vector names = new Vector();

	private static synchronized long nextID() {
		return idCtr++;
	}

	public long getID() {
		return id;
	}

	/** The resources written so far: name to URL of the temporary file. */
	public Hashtable getTable() {
		return table;
	}

	public synchronized String addUniqueResource(String resourceName, ResourceWriter writer) {
		String name = uniqueName(resourceName, names);
		names.add(name);
		if (writer == null)
			return name;
		try {
			int dot = name.lastIndexOf('.');
			String prefix = dot > 0 ? name.substring(0, dot) : name;
			String suffix = dot > 0 ? name.substring(dot + 1) : null;
			File file = FileManager.createTempFile(null, prefix, suffix, true);
			OutputStream out = new FileOutputStream(file);
			try {
				writer.outputResource(out);
			} finally {
				out.close();
			}
			table.put(name, file.toURI().toURL());
		} catch (IOException e) {
			throw new RuntimeException("Unable to store the resource \"" + name + "\": " + e.getMessage(), e);
		}
		return name;
	}

	/**
	 * The name, or the name with a number put before its suffix ("image2.png") if it is taken.
	 */
	static String uniqueName(String name, java.util.Collection taken) {
		if (name == null || name.length() == 0)
			name = "resource";
		if (!taken.contains(name))
			return name;
		int dot = name.lastIndexOf('.');
		String root = dot > 0 ? name.substring(0, dot) : name;
		String suffix = dot > 0 ? name.substring(dot) : "";
		int ctr = 2;
		while (taken.contains(root + ctr + suffix))
			ctr++;
		return root + ctr + suffix;
	}
}
