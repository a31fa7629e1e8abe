package com.t4l.prefs;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The backing store of a <code><A HREF="PreferenceManager.html">PreferenceManager</A></code>:
 * it reads and writes the whole set of preferences at once.
 *
 * @see FilePreferenceHandler
 */
public interface PreferenceStorageHandler
{
	/**
	 * Returns true iff save can write to the store.
	 */
	public boolean canWrite();

	/**
	 * Returns the file behind the store, or null if there is none.
	 */
	public File getFile();

	/**
	 * Returns true iff messages about this store are kept quiet.
	 */
	public boolean isHidden();

	/**
	 * Reads every stored preference. Never returns null.
	 */
	public Properties load() throws IOException;

	/**
	 * Replaces the stored preferences with these.
	 */
	public void save(Properties info) throws IOException;

	/**
	 * Returns true iff external resources can be kept beside the store.
	 */
	public boolean supportExternalResources();
}
