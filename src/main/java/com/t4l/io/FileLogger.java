package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a log to a file. Text is collected and added to the end of the file after every
 * loggingFrequency lines (1 writes each line at once), and when saveLog is called. The file is
 * opened only while writing, so it can be moved or rewritten between writes: a logger with a
 * frequency of Integer.MAX_VALUE holds its lines until the frequency is lowered again.
 */
public class FileLogger {

	File file;
	int loggingFrequency;
	StringBuffer pending = new StringBuffer();
	int pendingLines = 0;

	/**
	 * @param file the log file
	 * @param overwrite whether the file is emptied now; otherwise the log is added to its end
	 * @param loggingFrequency the number of lines that are collected before they are written
	 */
	public FileLogger(File file, boolean overwrite, int loggingFrequency) throws IOException {
		this.file = file;
		this.loggingFrequency = Math.max(1, loggingFrequency);
		if (overwrite) {
			new FileOutputStream(file, false).close();
		}
	}

	public File getFile() {
		return file;
	}

	public synchronized void setLoggingFrequency(int i) {
		loggingFrequency = Math.max(1, i);
		if (pendingLines >= loggingFrequency)
			saveLog();
	}

	public synchronized void print(String s) {
		pending.append(s);
	}

	public synchronized void print(Object obj) {
		print(String.valueOf(obj));
	}

	public synchronized void println(String s) {
		pending.append(s).append(System.getProperty("line.separator"));
		pendingLines++;
		if (pendingLines >= loggingFrequency)
			saveLog();
	}

	public synchronized void println(Object obj) {
		println(String.valueOf(obj));
	}

	/** Writes the collected text to the file. */
	public synchronized void saveLog() {
		if (pending.length() == 0)
			return;
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				w.write(pending.toString());
			} finally {
				w.close();
			}
			pending.setLength(0);
			pendingLines = 0;
		} catch (IOException e) {
			// System.err may itself be logged here, so the failure goes to the original console only
			java.io.FileDescriptor fd = java.io.FileDescriptor.err;
			new java.io.PrintStream(new FileOutputStream(fd)).println("FileLogger: unable to write \"" + file + "\": " + e.getMessage());
		}
	}
}
