package com.t4l.datatransfer;

import java.awt.datatransfer.Transferable;

/**
 * Turns clipboard and drag-and-drop data into the program's objects and back, for one family
 * of data types.
 * <p>
 * The types a caller asks for are names such as "java object", "files", "image files",
 * "animation", "image", "styled text" and "plain text", most preferred first. No types (null or
 * empty) or "all" accepts every type.
 */
public abstract class AbstractTransferableToolkit {

	/**
	 * Returns the object held in the transferable, or null when it holds none of the wanted types
	 * this toolkit reads.
	 */
	public abstract Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception;

	/**
	 * Wraps an object for the clipboard, or returns null when this toolkit cannot.
	 */
	public abstract Transferable encodeTransferable(Object object);

	/**
	 * Whether type is among the wanted types.
	 */
	protected static boolean supportsPreferredType(String[] preferredType, String type) {
		if (preferredType == null || preferredType.length == 0)
			return true;
		for (int i = 0; i < preferredType.length; i++) {
			if (preferredType[i] == null)
				continue;
			if (preferredType[i].equalsIgnoreCase(type) || preferredType[i].equalsIgnoreCase("all"))
				return true;
		}
		return false;
	}
}
