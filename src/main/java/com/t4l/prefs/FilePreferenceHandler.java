/*
 * Reads and writes a Properties set of preferences in one file. On save the set is compressed with
 * a Deflater; on load the file may be either compressed or plain text. The String constructor
 * finds the file through getFile, which puts it in the roaming or non-roaming folder from
 * SystemConfiguration and creates any missing folders and the file. The File constructor uses the
 * given file as is. Both constructors create the file at once and print a failure rather than
 * throw it. canRead decides whether load reads at all, and includeOutput decides whether load
 * prints its status messages.
 */
package com.t4l.prefs;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A prefs handler for <code><A HREF="Preference.html">Preference</A></code>
 * that stores the information in a file.
 *
 * <br>
 * The name of the file is user-specified; the location of the file is
 * taken from <code>SystemConfiguration</code>.
 *
 */
public class FilePreferenceHandler implements PreferenceStorageHandler
{
	File file;
	/**
	 * Defaults to true, so handlers made with the File constructor print their load messages and
	 * are never hidden.
	 */
	boolean includeOutput = true;
	boolean roaming;
	boolean supportsExternalResources = true;


	public FilePreferenceHandler(File file, boolean supportsExternalResources)
	{
		this.file = file;
		this.supportsExternalResources = supportsExternalResources;
		try{
			file.createNewFile();
		}
		catch(Exception e)
		{
			System.err.println("file: \""+file+"\"");
			if(file == null)
				System.err.println("file: null");
			else
				System.err.println("file: \""+file.getAbsolutePath()+"\"");

			ErrorManager.println(e);
		}
	}

	public boolean isHidden()
	{
		return !includeOutput;
	}

	/**
	 * Creates a new FilePreferenceHandler.
	 *
	 * @param name  the name of the preference file.
	 * @param roaming  whether the preference file is kept in the roaming preferences folder.
	 * @param includeOutput  whether messages about this file are printed; when false the handler is hidden.
	 * @param supportsExternalResources  whether this file can store/retrieve external resources to a backing store.
	 */
	public FilePreferenceHandler(String name, boolean roaming, boolean includeOutput, boolean supportsExternalResources) throws Exception
	{
		this.roaming = roaming;
		this.supportsExternalResources = supportsExternalResources;
		this.includeOutput = includeOutput;
		// getFile throws for a null name and returns null if creating the file fails. In that case
		// the next call fails, and the catch below prints the null file.
		file = getFile(name, roaming);
		try{
			file.createNewFile();
		}
		catch(Exception e)
		{
			System.err.println("name: \""+name+"\"");
			System.err.println("roaming: "+roaming);
			System.err.println("includeOutput: "+includeOutput);
			if(file == null)
				System.err.println("file: null");
			else
				System.err.println("file: \""+file.getAbsolutePath()+"\"");

			ErrorManager.println(e);
		}
	}

	public boolean canRead()
	{
		if(file == null)
			return false;
		try{
			return file.canRead();
		}
		catch(Exception e)
		{
			// Any error from the check, such as a SecurityException, counts as unreadable. It is
			// printed only while PreferenceManager.debugging is set.
			if(PreferenceManager.debugging)
				ErrorManager.println(e);

			return false;
		}
	}

	public boolean canWrite()
	{
		if(file == null)
			return false;
		try{
			return file.canWrite();
		}
		catch(Exception e)
		{
			if(PreferenceManager.debugging)
				ErrorManager.println(e);

			return false;
		}
	}


	public void save(Properties info) throws IOException
	{
		file.createNewFile();

		FileOutputStream fos = new FileOutputStream(file);
		if(roaming) {}

		// Properties.store writes the "Preferences" header line and the key=value lines through a
		// deflater at BEST_COMPRESSION, which is the format load tries first.
		DeflaterOutputStream dos = new DeflaterOutputStream(fos, new Deflater(Deflater.BEST_COMPRESSION));
		try{
			info.store(dos, "Preferences");
			// Closing the deflater stream writes the final compressed block. The finally still
			// closes the file stream if store throws.
			dos.close();
		}
		finally{
			fos.close();
		}
	}


	public String toString()
	{
		if(file == null)
			return "File (null)";

		return "FilePreferenceHandler["+file.getAbsolutePath()+" canRead="+canRead()+" canWrite="+canWrite()+" supportsExternalResources="+supportExternalResources()+"]";
	}



	/**
	 * A null name throws a RuntimeException. An IOException while creating the folders or the file
	 * is printed, and the method returns null instead of a file.
	 */
	protected static File getFile(String fileName, boolean roaming)
	{
		if(fileName == null)
			throw new RuntimeException("Attempt to access preferences before told the name of the preference file.");

		File file;

		if(roaming)
			file = new File(SystemConfiguration.roamingPreferencesFolder, fileName);
		else
			file = new File(SystemConfiguration.nonRoamingPreferencesFolder, fileName);

		try{

			if(!file.exists())
			{
				File parentDir = file.getParentFile();
				parentDir.mkdirs();
				file.createNewFile();

				// make a new non-roaming file group-writable
				if((OSTricks.usingMac || OSTricks.usingLinux) && !roaming)
				{
					String[] varCmdArray = new String[3];

					varCmdArray[0] = "chmod";
					varCmdArray[1] = "775";
					varCmdArray[2] = file.getAbsolutePath();

					try{
						Process p = Runtime.getRuntime().exec(varCmdArray);
						InputStream in = p.getInputStream();
						System.out.println(new String(MiscIO.readInputStream(in, null, -1)));
						int exitStatus = p.waitFor();
						System.out.println("Exit Status: "+exitStatus);
					}
					catch(Exception e){
					}
				}
			}
		}
		catch(IOException ioe)
		{
			System.err.println("The following error occurred while trying to create the file \""+file.getAbsolutePath()+"\":");
			ErrorManager.println(ioe);
			return null;
		}

		return file;
	}

	public Properties load() throws IOException
	{
		// An unreadable or null file gives an empty Properties object, never an exception.
		if(!canRead())
		{
			if(includeOutput)
			{
				if(file == null)
					System.err.println("FilePreferenceHandler: null preferences can not be read.");
				else
					System.err.println("FilePreferenceHandler: \""+file.getAbsolutePath() + "\" could not be read.  No preferences loaded from this file.");
			}

			return new Properties();
		}


		Properties data = new Properties();

		// Only a file that exists and has bytes is parsed. The two else branches just report which
		// of those conditions failed.
		if(file.exists() && file.length() > 0)
		{
			try{
				boolean loadedZip = false;

				// The first pass assumes the Deflater format written by save. A plain text
				// properties file fails here with an exception and goes on to the second pass.
				try{
					FileInputStream in = new FileInputStream(file);

					try{
						InflaterInputStream inflaterIn = new InflaterInputStream(in);
						data.load(inflaterIn);
						inflaterIn.close();
					}
					finally{
						in.close();
					}
					loadedZip = true;
				}
				catch(Exception e)
				{
					loadedZip = false;
				}

				if(!loadedZip) // loading the compressed file did not work.  maybe this file is not compressed.
				{
					// Removes any keys a partly successful inflate may have added, so the plain
					// read starts from an empty set.
					data.clear();
					FileInputStream in = new FileInputStream(file);

					try{
						data.load(in);
					}
					finally{
						in.close();
					}
				}
			}
			catch(Exception e)
			{
				// If both passes fail, the error is reported and whatever data holds is still
				// returned.
				if(includeOutput)	System.err.println("FilePreferenceHandler: Preferences \""+file.getAbsolutePath()+"\" could not be read:");
				ErrorManager.println(e);
			}
		}
		else if(!file.exists())
		{
			if(includeOutput)	System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath() + "\" was not found.  No preferences loaded from this file.");
		}
		else if(file.length() == 0)
		{
			if(includeOutput)	System.err.println("FilePreferenceHandler: \""+file.getAbsolutePath()+"\" had a length of zero.  No preferences loaded from this file.");
		}

		return data;
	}

	public File getFile()
	{
		return file;
	}

	public boolean supportExternalResources() {
		return supportsExternalResources;
	}

}
