package com.t4l.datatransfer;

import com.t4l.io.MiscIO;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.commons.lang.math.RandomUtils;

/**
 * This is a generic Transferable representing a Java object.  The object is
 * stored locally under a random key, and the key is transferred as a stream
 * of bytes.
 */


public class JavaObjectTransferable implements Transferable, ClipboardOwner {

	/**
	 * With no class parameter, DataFlavor gives this MIME type an InputStream representation.
	 */
	public static String JVM_TRANSFER_NAME = "application/x-java-custom-jvm-transfer";
	
	/** This is a list of all locally-stored objects */
	protected static Hashtable savedObjects = new Hashtable();
	
	/** Save an object in the saved list.
	 * Returns a stream holding the key of the object.
	 */
	public static InputStream storeObject(Object object) {
		synchronized(savedObjects) {
			// If a random key repeats, put replaces the earlier object silently.
			int key = RandomUtils.nextInt();
			
			//store the object under the key
			savedObjects.put(new Integer(key), object);
			
			//if the object is a buffered image, flush its resources
			if(object instanceof BufferedImage) {
				((BufferedImage)object).flush();
			}
			
			//now get a stream that represents this object: the key as 4 bytes
			byte[] bytes = new byte[4];
			// Big-endian: key 258 is written as 0,0,1,2, and retrieveObject reads the same order
			// back.
			for(int i=0;i<bytes.length;i++) {
				bytes[i] = (byte)((key >> (bytes.length-1-i)*8)&0xFF);
			}
			
			InputStream in = new ByteArrayInputStream(bytes);
			return in;
		}			
	}
	
	/** Meant to release an object that is no longer needed; currently does nothing.
	 */	
	public static void removeObject(Object obj) {
	}
	
	/** Returns the saved object whose key is held in the InputStream. */
	public static Object retrieveObject(InputStream in) throws IOException {
		// Needs a stream that supports reset. For a ByteArrayInputStream this goes back to the
		// start, so one stream can be read again, for example by lostOwnership after a consumer
		// has used it.
		in.reset();
		int read = 0;
		int value = 0;
		// Int overflow wraps back to negative keys: 0xFF,0xFF,0xFF,0xFE gives -2.
		while(read != -1) {
			read = in.read();
			if(read!=-1) {
				value *= 256;
				value += read;
			}
		}
		Integer key = new Integer(value);
		// Null when no object is stored under the key.
		Object obj = savedObjects.get(key);
		return obj;
	}
	
	
	
	/** This is the DataFlavor representing our object */
	DataFlavor[] array = new DataFlavor[1];
	
	/** And this is the InputStream representing our object */
	InputStream stream;
	
	/* **************************************
	 **** Constructors
	 */

	public JavaObjectTransferable(Object obj) {
		String s = obj.getClass().getName();
		
		//remove strange characters from names
		s = MiscIO.replaceText(s,"[L","");
		s = MiscIO.replaceText(s,".","");
	
		//create the array so that we can return it
		DataFlavor flavor = new DataFlavor(JVM_TRANSFER_NAME, "JVM Object Transfer");
		// Every object gets the same flavor; only the key bytes in the stream tell them apart.
		array[0] = flavor;
		
		//now create a stream representing this object
		stream = storeObject(obj);
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if(flavor.equals(array[0])) {
			// Always the same stream object, so a consumer reading it moves the shared position.
			return stream;
		}
		else throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return array;
	}

	public boolean isDataFlavorSupported(DataFlavor d) {
		if(d==null) return false;
		if(d.equals(array[0])) return true;
		else return false;
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		try {
			Object obj = retrieveObject(stream);
			removeObject(obj);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
