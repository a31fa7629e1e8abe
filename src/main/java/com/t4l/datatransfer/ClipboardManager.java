package com.t4l.datatransfer;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.io.MimeTypes;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.io.File;

/**
 * The program's clipboard. What this program copies is kept in javaObjects (the in-process
 * clipboard, read first by paste) and also put on the system clipboard, where it stays readable
 * by this program and, for text, pictures and files, by others. javaObjects is cleared when
 * another program takes the system clipboard.
 * <p>
 * Data is read by type name, most preferred first (see AbstractTransferableToolkit): "java
 * object", "files", "image files", "animation", "image" and "plain text".
 */
public class ClipboardManager {

	/**
	 * What this program last copied, or null once the system clipboard holds something else.
	 */
	public static Object javaObjects;

	static final String[] ALL_TYPES = { "java object", "animation", "image files", "files", "image", "plain text" };

	static JavaClipboardToolkit javaToolkit = new JavaClipboardToolkit();
	static FileTransferableToolkit fileToolkit = new FileTransferableToolkit();
	static ImageTransferableToolkit imageToolkit = new ImageTransferableToolkit();

	/**
	 * The transferable this program last put on the system clipboard.
	 */
	static Transferable posted;

	static ClipboardOwner owner = new ClipboardOwner() {
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
			synchronized (ClipboardManager.class) {
				if (contents == posted) {
					javaObjects = null;
					posted = null;
				}
			}
			if (contents instanceof ClipboardOwner)
				((ClipboardOwner) contents).lostOwnership(clipboard, contents);
		}
	};

	/**
	 * Copies an object: it becomes javaObjects and is put on the system clipboard (a picture as
	 * an image, a String as text, a File as a file, anything else as a reference only this
	 * program can read).
	 */
	public static void postClipboardContents(Object obj) {
		Transferable t;
		if (obj instanceof Image) {
			t = imageToolkit.encodeTransferable(obj);
		} else if (obj instanceof String) {
			t = new StringSelection((String) obj);
		} else if (obj instanceof File) {
			t = new FileTransferable((File) obj, MimeTypes.getMimeType((File) obj), false);
		} else {
			t = javaToolkit.encodeTransferable(obj);
		}
		synchronized (ClipboardManager.class) {
			javaObjects = obj;
			posted = t;
		}
		if (t == null)
			return;
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(t, owner);
		} catch (Exception e) {
			// no system clipboard (e.g. headless, or it is busy): the in-process copy remains
			ErrorManager.println(e);
		}
	}

	/**
	 * Reads the system clipboard as the first of the wanted types it holds, or null.
	 */
	public static Object getClipboardContents(String[] types) {
		Transferable t;
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			t = clipboard.getContents(null);
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
		return decodeTransferable(t, types);
	}

	/**
	 * Reads a clipboard or drop transferable as the first of the wanted types it holds, or null.
	 * No types (null or empty) or "all" tries every type.
	 */
	public static Object decodeTransferable(Transferable t, String[] types) {
		if (t == null)
			return null;
		if (types == null || types.length == 0)
			types = ALL_TYPES;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == null)
				continue;
			if (types[i].equalsIgnoreCase("all")) {
				Object obj = decodeTransferable(t, ALL_TYPES);
				if (obj != null)
					return obj;
				continue;
			}
			Object obj = decode(t, types[i]);
			if (obj != null)
				return obj;
		}
		return null;
	}

	private static Object decode(Transferable t, String type) {
		String[] one = new String[] { type };
		try {
			if (type.equalsIgnoreCase("java object")) {
				return javaToolkit.decodeTransferable(t, one);
			} else if (type.equalsIgnoreCase("files") || type.equalsIgnoreCase("image files") || type.equalsIgnoreCase("animation")) {
				return fileToolkit.decodeTransferable(t, one);
			} else if (type.equalsIgnoreCase("image")) {
				return imageToolkit.decodeTransferable(t, one);
			} else if (type.equalsIgnoreCase("plain text")) {
				if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
					return t.getTransferData(DataFlavor.stringFlavor);
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return null;
	}

	/**
	 * A flavor for a native Mac clipboard type such as "TIFF", registered with the system flavor
	 * map; null when not running on a Mac.
	 */
	public static DataFlavor getMacFlavor(String macType) {
		if (!OSTricks.usingMac || macType == null)
			return null;
		String mime = "image/x-mac-" + macType.trim().toLowerCase();
		try {
			DataFlavor flavor = new DataFlavor(mime + "; class=java.io.InputStream", macType);
			ImageTransferableToolkit.macTypes.put(mime, macType);
			FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();
			if (map instanceof SystemFlavorMap) {
				((SystemFlavorMap) map).addUnencodedNativeForFlavor(flavor, macType);
				((SystemFlavorMap) map).addFlavorForUnencodedNative(macType, flavor);
			}
			return flavor;
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}
}
