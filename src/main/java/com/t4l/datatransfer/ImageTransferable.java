package com.t4l.datatransfer;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
* A transferable wrapper around an image.
*
* <b>Supported Flavors:</b>
* <ul>
*   <li>imageFlavor : returns the actual image object</li>
*   <li>supported mime flavors : return the image as a stream of bytes in the flavor's format</li>
* </ul>
*/
public class ImageTransferable implements Transferable, ClipboardOwner {
	
	/* **************************************
	**** Statics
	*/
	static boolean debugging = true;
	
	private static Class javaImageClass;
	
	/**this is the java concept of an image data type as represented by the AWT
	**/
	public static DataFlavor imageFlavor;
	
	/**return flavors in the order in which we'd like them for Mac
	**/
	public static String[] macIdealTypes = {"png","jpg","tiff"};
	/**return flavors in the order in which we'd like them for PC.
	**/
	public static String[] pcIdealTypes = {"png","bmp","jpg"};
	
	/**an old format for image data, still used by a lot of applications on the
	** Mac.
	*/
	static DataFlavor oldMacTiffFlavor;
	
	
	static {
		//load the DataFlavor for Image
		try {
			javaImageClass = Class.forName("java.awt.Image");
		} 
		catch(Exception e) {
			System.err.println("Serious error: the class \"java.awt.image\" was not found!");
			e.printStackTrace();
		}
		
		// Requests for imageFlavor are answered by getTransferData with the image object itself;
		// the constructor adds it to supportedFlavors so it is listed and reported as supported.
		imageFlavor = new DataFlavor(javaImageClass,"AWT Image");
	
		//use this psuedo-flavor for an older MAC flavor
		oldMacTiffFlavor = ClipboardManager.getMacFlavor("TIFF");
	}
		
	
	/* **************************************
	**** Variables
	*/
	
	private Image image; //the non-serializable image as a "direct" image
	DataFlavor bitmapFlavor; //an object to hold the flavor for a serialized image
	//an array of all supported flavors
	//TODO: should this be static or part of the instance?  If static, then it'll become easier to negotiate unspecified options.
	Vector supportedFlavors = new Vector();
		
	/* **************************************
	**** Constructor
	** @param Image parPicture - the picture to send; any PNG, JPEG, GIF,
	**  etc. should work.  
	*/
	public ImageTransferable(Image parPicture) {

		image = parPicture;
		
		try {
			//register the right flavors
			String[] idealTypes;
			
			//looking for mac?
			if(OSTricks.usingMac) idealTypes = macIdealTypes;
			else idealTypes = pcIdealTypes;
			
			//add file types
			idealTypes = new String[] {"png","jpeg","bmp","gif"};
			
	
			//use the ideal flavor
			String[] chosenType = new String[] { idealTypes[0] };
			// Only idealTypes[0] is advertised, so with the list assigned above the single mime
			// flavor is the one for "png".
			String[] mimeTypes = ImageUtilities.convertFileTypesToMimeTypes(chosenType);
			
			DataFlavor d;			
			//add the "Ideal" flavor
			d = new DataFlavor(mimeTypes[0], getHumanName(mimeTypes[0]));
			// Order in supportedFlavors is the order getTransferDataFlavors reports, so the
			// preferred flavor must be added first.
			supportedFlavors.add(d);
			supportedFlavors.add(imageFlavor);
	
			//now add the old Mac TIFF flavor, if there is one
			if(oldMacTiffFlavor!=null) {
				// Added only when ClipboardManager supplied a flavor.
				supportedFlavors.add(oldMacTiffFlavor);
			}
		}			
		
		catch(Exception e) {ErrorManager.println(e);}
		
	}
	
	//TODO: get a good human name from the MIMEType.
	public String getHumanName(String mimeType) {
		return mimeType;
	}
	

	/* **************************************
	**** Transferable Methods
	** These methods implement the Transferable interface in java.awt.datatransfer.
	*/
	
	/**Returns a list of all supported flavors.
	**/
	public synchronized DataFlavor[] getTransferDataFlavors() {
		if(Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
			for(int a=0;a<supportedFlavors.size();a++) {
				System.out.println("supportedFlavors("+a+"): "+supportedFlavors.get(a));
			}
		}
		// Returns a fresh array, so callers can't change supportedFlavors through it.
		return (DataFlavor[]) supportedFlavors.toArray(new DataFlavor[supportedFlavors.size()]);
	}
	
	
	public boolean isDataFlavorSupported(DataFlavor parFlavor){
		for(int a=0;a<supportedFlavors.size();a++) {
			// Matches by DataFlavor.equals, which compares MIME type and representation class, not
			// the human name.
			if(parFlavor.equals(supportedFlavors.get(a))) return true;
		}
		return false;
	}
		
	/**Returns the data corresponding to the supplied data flavor.
	**/
	public synchronized Object getTransferData(DataFlavor parFlavor) 
		throws UnsupportedFlavorException {
			
		//if we're looking for a java-style image, do that first
		if(parFlavor.equals(imageFlavor)) {
			// After lostOwnership this is null.
			return image;
		}	
		
		//now, a serialized form:
		else {
			if(supportedFlavors.contains(parFlavor)) {
				//OK, we're going to send a serialized form
				
				long startTime = System.currentTimeMillis();
				 
				//try to make it as a byte array
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// "????" means there is no Mac file type, and the MIME type's file type is used
				// instead.
				String suffix = ImageTransferableToolkit.getMacFileType(parFlavor.getMimeType());
				
				//if there is no Mac file type ("????"), use the mime type's file type
				if(suffix.equals("????")) {
					suffix=ImageUtilities.convertMimeTypeToFileType(parFlavor.getMimeType());
				}
				
				if(Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
					System.out.println("Writing image type \""+suffix+"\"");
				}
				 
		
				//make it a buffered image
				BufferedImage bi = ImageUtilities.createBufferedImage(image);
				// A suffix other than jpeg, bmp, gif, png or tiff writes nothing, so the stream
				// returned is empty. Every call encodes the image again.
				try {
					//write it to the buffer
					if(suffix.equalsIgnoreCase("jpeg")) {
						ImageUtilities.writeJPEG(bi,os);
					}
					else if(suffix.equalsIgnoreCase("bmp")) {
						ImageUtilities.writeBMP(bi,os);
					}
					else if(suffix.equalsIgnoreCase("gif")) {
						ImageUtilities.writeGIF(bi,os);
					}
					else if(suffix.equalsIgnoreCase("png")) {
						ImageUtilities.writePNG(bi,os);
					}
					else if(suffix.equalsIgnoreCase("tiff")) {
						ImageUtilities.writeImage(bi,os,"tiff",null);
					}
				}
				catch(IOException e) {
					// Wrapped unchecked because this method declares only
					// UnsupportedFlavorException; the cause keeps the original IOException.
					RuntimeException f = new RuntimeException();
					f.initCause(e);
					throw f;
				}
				
				try {
					os.close();
				} 
				catch(Exception e) {
					System.err.println("The image could not be written, " +
						"because an error occurred when converting the image " +
						"to byte data.");
					ErrorManager.println(e);
					return null;
				}
				
				byte[] bytes = os.toByteArray();
				return new ByteArrayInputStream(bytes);
			} 
			else {
				//else we don't understand this flavor
				throw new UnsupportedFlavorException(imageFlavor);
			}
		}
		
	}

	
	
	
	/**Running lostOwnership() indicates that the image has been taken from 
	** the clipboard.  Since this image could take up a lot of room, 
	** we'll throw away the image.
	**/
	public void lostOwnership(Clipboard parClipboard, Transferable transferable) {
		// The image dropped is the one held by the transferable argument, not by this object. Any
		// other Transferable type throws ClassCastException.
		ImageTransferable transferableImage = (ImageTransferable)transferable;
		transferableImage.image = null;
		
	}
	
	
}
