package com.t4l.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Hands out temporary files and removes them again.
 * <p>
 * After initialize(logName) the files live in a folder of their own in the system's temporary
 * directory, and every file that is to be deleted is also listed in a log file. The program
 * deletes them with deleteTempFiles when it quits; if it ended without doing so, the next start
 * finds the log and deletes the files it lists. A program that is still running keeps its log
 * locked, so a second copy leaves its files alone and keeps a log of its own.
 */
public class FileManager {

	private static File tempDirectory = new File(System.getProperty("java.io.tmpdir"));
	private static final Vector tempFiles = new Vector();
	private static PrintWriter log;
	private static File logFile;
	private static FileLock logLock;

	/**
	 * Sets up the temporary folder and the log for this program and deletes the files that a
	 * previous run left behind.
	 *
	 * @param logName the name of the log file, for example "Frames tmp.log"
	 */
	public static synchronized void initialize(String logName) {
		File base = new File(System.getProperty("java.io.tmpdir"));
		String folder = logName;
		if (folder.toLowerCase().endsWith(".log"))
			folder = folder.substring(0, folder.length() - 4);
		folder = folder.replaceAll("[^A-Za-z0-9 _.-]", "_").trim();
		File dir = new File(base, folder + " files");
		if (dir.isDirectory() || dir.mkdirs())
			tempDirectory = dir;

		closeLog();
		for (int i = 0; logLock == null; i++) {
			File f = new File(tempDirectory, i == 0 ? logName : logName + "." + i);
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "rw");
				FileLock lock = raf.getChannel().tryLock();
				if (lock == null) {
					raf.close();
					continue; // another copy of the program owns this log
				}
				deleteListedFiles(raf);
				raf.setLength(0);
				logLock = lock;
				logFile = f;
				log = new PrintWriter(new FileWriter(raf.getFD()), true);
			} catch (IOException e) {
				try {
					if (raf != null)
						raf.close();
				} catch (IOException e2) {
					// the lock goes with the file
				}
				System.err.println("FileManager: unable to keep the log \"" + f + "\": " + e.getMessage());
				break;
			} catch (java.nio.channels.OverlappingFileLockException e) {
				try {
					raf.close();
				} catch (IOException e2) {
					// nothing was written to it
				}
				continue; // this program already holds it
			}
		}
	}

	private static void closeLog() {
		if (log != null)
			log.close();
		try {
			if (logLock != null)
				logLock.channel().close();
		} catch (IOException e) {
			// the lock goes with the channel
		}
		log = null;
		logLock = null;
		logFile = null;
	}

	private static void deleteListedFiles(RandomAccessFile raf) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(raf.getChannel())));
		String s;
		while ((s = in.readLine()) != null) {
			if (s.length() > 0)
				delete(new File(s));
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	/** The folder that temporary files go in. */
	public static File getTempDirectory() {
		return tempDirectory;
	}

	/** A new temporary file that is deleted when the program quits. */
	public static File createTempFile() throws IOException {
		return createTempFile(null, "temp", "tmp", true);
	}

	/**
	 * Creates a new, empty temporary file.
	 *
	 * @param directory the folder to create it in, or null for the temporary folder
	 * @param prefix the start of the name, or null
	 * @param suffix the file type, with or without the dot ("wav" or ".wav"), or null
	 * @param deleteOnExit whether the file is deleted when the program quits. Files that are
	 * kept are not listed in the log.
	 */
	public static File createTempFile(File directory, String prefix, String suffix, boolean deleteOnExit) throws IOException {
		if (directory == null)
			directory = tempDirectory;
		if (!directory.exists())
			directory.mkdirs();
		if (prefix == null)
			prefix = "temp";
		prefix = prefix.replaceAll("[\\\\/:*?\"<>|]", "_");
		while (prefix.length() < 3)
			prefix = prefix + "_";
		if (suffix == null)
			suffix = "";
		else if (suffix.length() > 0 && !suffix.startsWith("."))
			suffix = "." + suffix;
		File f = File.createTempFile(prefix, suffix, directory);
		if (deleteOnExit)
			register(f);
		return f;
	}

	/**
	 * Creates a new, empty temporary folder that is deleted with its content when the program
	 * quits.
	 */
	public static File createTempFolder(String name) throws IOException {
		if (!tempDirectory.exists())
			tempDirectory.mkdirs();
		File f = Files.createTempDirectory(tempDirectory.toPath(), name == null ? "folder" : name).toFile();
		register(f);
		return f;
	}

	private static synchronized void register(File f) {
		tempFiles.add(f);
		if (log != null)
			log.println(f.getAbsolutePath());
	}

	/**
	 * Whether the file is one of the temporary files, or lies in the temporary folder.
	 */
	public static boolean isTempFile(File f) {
		if (f == null)
			return false;
		if (tempFiles.contains(f))
			return true;
		String dir = tempDirectory.getAbsolutePath();
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		return f.getAbsolutePath().startsWith(dir);
	}

	/**
	 * Deletes the temporary files that are to be deleted when the program quits and empties the
	 * log.
	 */
	public static synchronized void deleteTempFiles() {
		for (int i = tempFiles.size() - 1; i >= 0; i--) {
			delete((File) tempFiles.get(i));
		}
		tempFiles.clear();
		if (logLock != null) {
			try {
				logLock.channel().truncate(0).position(0);
			} catch (IOException e) {
				System.err.println("FileManager: unable to empty the log \"" + logFile + "\": " + e.getMessage());
			}
		}
	}
}
