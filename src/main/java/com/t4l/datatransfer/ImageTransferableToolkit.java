package com.t4l.datatransfer;

import com.t4l.image.ImageUtilities;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Moves pictures ("image") through the clipboard: an AWT image, or encoded image data of an
 * image/* type or of a Mac clipboard type.
 */
public class ImageTransferableToolkit extends AbstractTransferableToolkit {

	/**
	 * The Mac clipboard types of the flavors made by ClipboardManager.getMacFlavor, by MIME type.
	 */
	static Hashtable macTypes = new Hashtable();

	/**
	 * The Mac file type (such as "TIFF") of a flavor's MIME type, or "????" when it is not a
	 * Mac clipboard type.
	 */
	public static String getMacFileType(String mimeType) {
		if (mimeType == null)
			return "????";
		String base = mimeType;
		if (base.indexOf(';') != -1)
			base = base.substring(0, base.indexOf(';'));
		String type = (String) macTypes.get(base.trim().toLowerCase());
		if (type == null)
			return "????";
		return type;
	}

	public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception {
		if (!supportsPreferredType(preferredType, "image"))
			return null;
		if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
			Object data = transferable.getTransferData(DataFlavor.imageFlavor);
			if (data instanceof Image)
				return ImageUtilities.createBufferedImage((Image) data);
		}
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			if (!InputStream.class.isAssignableFrom(flavors[i].getRepresentationClass()))
				continue;
			String mime = flavors[i].getMimeType();
			String suffix = getMacFileType(mime);
			if (suffix.equals("????")) {
				if (!flavors[i].getPrimaryType().equals("image"))
					continue;
				suffix = ImageUtilities.convertMimeTypeToFileType(mime);
			}
			InputStream in = (InputStream) transferable.getTransferData(flavors[i]);
			if (in == null)
				continue;
			byte[] bytes;
			try {
				bytes = in.readAllBytes();
			} finally {
				in.close();
			}
			Object image = ImageUtilities.createBufferedImage(bytes, suffix.trim().toLowerCase());
			if (image != null)
				return image;
		}
		return null;
	}

	public Transferable encodeTransferable(Object object) {
		if (object instanceof Image)
			return new ImageTransferable((Image) object);
		return null;
	}
}
