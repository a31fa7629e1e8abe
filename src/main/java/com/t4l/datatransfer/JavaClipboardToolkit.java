package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.util.Vector;

/**
 * Moves objects of this program ("java object") through the clipboard and drag-and-drop by
 * reference, with JavaObjectTransferable. Only this program can read them back.
 */
public class JavaClipboardToolkit extends AbstractTransferableToolkit {

	public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception {
		if (!supportsPreferredType(preferredType, "java object"))
			return null;
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].isMimeTypeEqual(JavaObjectTransferable.JVM_TRANSFER_NAME)) {
				Object data = transferable.getTransferData(flavors[i]);
				if (data instanceof InputStream) {
					Object obj = JavaObjectTransferable.retrieveObject((InputStream) data);
					if (obj != null)
						return obj;
				}
			}
		}
		return null;
	}

	public Transferable encodeTransferable(Object object) {
		if (object == null)
			return null;
		return new JavaObjectTransferable(object);
	}

	/**
	 * Wraps several objects as one Vector.
	 */
	public Transferable encodeTransferable(Object[] objects) {
		Vector v = new Vector();
		for (int i = 0; i < objects.length; i++) {
			v.add(objects[i]);
		}
		return new JavaObjectTransferable(v);
	}
}
