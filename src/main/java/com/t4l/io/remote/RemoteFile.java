package com.t4l.io.remote;

import java.util.Comparator;

/**
 * An entry of a remote directory listing. Directory names may end with "/".
 */
public class RemoteFile {

	String name;
	boolean directory;

	public RemoteFile(String name, boolean directory) {
		this.name = name;
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String toString() {
		return name;
	}

	/**
	 * Sorts directories before files, and each by name ignoring case.
	 */
	public static class RemoteFileComparator implements Comparator {

		boolean descending;

		/**
		 * @param descending true to sort the names from Z to A
		 */
		public RemoteFileComparator(boolean descending) {
			this.descending = descending;
		}

		public int compare(Object o1, Object o2) {
			RemoteFile f1 = (RemoteFile) o1;
			RemoteFile f2 = (RemoteFile) o2;
			if (f1.isDirectory() != f2.isDirectory()) {
				return f1.isDirectory() ? -1 : 1;
			}
			int k = f1.getName().compareToIgnoreCase(f2.getName());
			if (k == 0) {
				k = f1.getName().compareTo(f2.getName());
			}
			return descending ? -k : k;
		}
	}
}
