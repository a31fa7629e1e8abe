package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A transferable file: as a file list (javaFileListFlavor) and, when its MIME type is known, as
 * a stream of its contents in that type.
 */
public class FileTransferable implements Transferable, ClipboardOwner {

	File file;
	String mimeType;
	boolean deleteWhenFinished;
	Vector flavors = new Vector();
	DataFlavor inputStreamFlavor;

	/**
	 * @param file the file to transfer
	 * @param mimeType its MIME type, or null to offer only the file list
	 * @param deleteFileWhenFinished if true, the file is deleted when the clipboard no longer
	 *            holds it (for temporary files)
	 */
	public FileTransferable(File file, String mimeType, boolean deleteFileWhenFinished) {
		this.file = file;
		this.mimeType = mimeType;
		this.deleteWhenFinished = deleteFileWhenFinished;
		flavors.add(DataFlavor.javaFileListFlavor);
		if (mimeType != null && mimeType.length() > 0) {
			try {
				inputStreamFlavor = new DataFlavor(mimeType + "; class=java.io.InputStream");
				flavors.add(inputStreamFlavor);
			} catch (Exception e) {
				// an unusable MIME type leaves only the file list
				inputStreamFlavor = null;
			}
		}
	}

	public File getFile() {
		return file;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[]) flavors.toArray(new DataFlavor[flavors.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavors.contains(flavor);
	}

	/**
	 * Each stream returned is new, and the caller must close it.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (DataFlavor.javaFileListFlavor.equals(flavor)) {
			Vector list = new Vector();
			list.add(file);
			return list;
		} else if (inputStreamFlavor != null && inputStreamFlavor.equals(flavor)) {
			return new FileInputStream(file);
		}
		throw new UnsupportedFlavorException(flavor);
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		if (deleteWhenFinished)
			file.delete();
	}
}
