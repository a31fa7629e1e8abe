package com.t4l.io;

/**
 * Thrown when a file can't be read because its type or content isn't supported.
 */
public class UnsupportedFileException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	String fileName;

	public UnsupportedFileException() {
		super();
	}

	public UnsupportedFileException(String message) {
		super(message);
	}

	/**
	 * @param fileName the name of the file that could not be read
	 */
	public UnsupportedFileException(String message, String fileName) {
		super(message);
		this.fileName = fileName;
	}

	/** The name of the file that could not be read, or null. */
	public String getFileName() {
		return fileName;
	}
}
