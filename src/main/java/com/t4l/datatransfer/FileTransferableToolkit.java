/*
 * Turns dropped or pasted data into a list of File and URL objects when the caller accepts files,
 * image files or animations. decodeTransferable checks the flavors in the order the Transferable
 * lists them, looking only at file-list, URL-list and URI-list flavors. For each, extractFileList
 * puts the payload into list form, getFileOrURL converts each entry, and isFileAcceptable checks
 * it. The first flavor whose entries all pass is returned. Encoding is not supported here:
 * encodeTransferable returns null and getSupportingClassNames returns an empty set.
 */
package com.t4l.datatransfer;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualAnimation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FileTransferableToolkit extends AbstractTransferableToolkit {

	public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception {
		boolean filesOK=supportsPreferredType(preferredType,"files");
		boolean imageFilesOK=supportsPreferredType(preferredType,"image files");
		boolean animationsOK=supportsPreferredType(preferredType,"animation");

		// If the caller accepts none of the three kinds, no flavor is read at all.
		if(!filesOK && !animationsOK && !imageFilesOK) {
			return null;
		}

		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		for(int i=0;i<flavors.length;i++) {
			if(flavors[i].equals(DataFlavor.javaFileListFlavor) || flavors[i].equals(URLTransferable.javaURLListFlavor) || flavors[i].equals(URITransferable.javaURIListFlavor)) {
				Object data=transferable.getTransferData(flavors[i]);
				boolean allFilesAcceptable=true;
				
				List files=extractFileList(data);
				
				if(files==null) {
					// Couldn't recognize flavor; print and continue
					System.out.println(
							"FileTransferableToolkit: Did not recognize "+flavors[i]+" in "+data);
					
				}
				else {
					// The first flavor whose files are all acceptable is the
					// winner.
					List finalList=new ArrayList();

					// The loop stops at the first rejected entry; a null from getFileOrURL is
					// always rejected, because isFileAcceptable needs a File or URL.
					for(int j=0;j<files.size()&&allFilesAcceptable;j++) {
						Object obj=getFileOrURL(files.get(j));
						if(!isFileAcceptable(obj,filesOK,imageFilesOK,animationsOK)) {
							allFilesAcceptable=false;
						} 
						else {
							finalList.add(obj);
						}
					}
					
					// A flavor with no entries passes this test, so it returns an empty list.
					if(allFilesAcceptable) {
						return finalList;
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * A String is trimmed and parsed as a URI; a file-scheme URI becomes a File only if it exists,
	 * otherwise a URL. For example, "file:/tmp/a.png" gives a File if that file exists and a URL
	 * if it does not. Parse errors and any other object type give null.
	 */
	private Object getFileOrURL(Object fileOrUrl) {
		if(fileOrUrl instanceof File || fileOrUrl instanceof URL) {
			return fileOrUrl;
		} 
		else {
			try {
				if(fileOrUrl instanceof String) {
					//if it's just a string, figure out if it's a URI
					fileOrUrl=new URI(((String) fileOrUrl).trim());
				}
				
				if(fileOrUrl instanceof URI) {
					// Figure out if it's an existing file, and if it is, convert it to a
					// file; otherwise use it as a URL
					if("file".equalsIgnoreCase(((URI) fileOrUrl).getScheme())) {
						File f=new File((URI) fileOrUrl);
						if (f.exists()) {
							return f;
						}
					}
					return ((URI) fileOrUrl).toURL();
				}
			} 
			catch (Exception e) {
				ErrorManager.println(e);
			}
			
			return null;
		}
	}

	private boolean isFileAcceptable(Object o, boolean filesOK, boolean imageFilesOK, boolean animationsOK) {
		if(!(o instanceof File || o instanceof URL)) {
			return false;
		}
		

		// With plain files accepted, the file type is not checked.
		if(filesOK) {
			return true;
		} 

		try {
			File parentFileToTest=null;
			String filenameToTest=null;

			if(o instanceof File) {
				File f=(File)o;
				parentFileToTest=f.getParentFile();
				filenameToTest=f.getName();
			} 
			else if(o instanceof URL) {
				URL url=(URL)o;
				parentFileToTest=null;
				// A URL has no parent, and getFile keeps the path and any query.
				filenameToTest=url.getFile();
			}

			if(imageFilesOK && Tech4Learning.getGraphicImageFileFilter().accept(parentFileToTest, filenameToTest)) {
				return true;
			}
			else if(animationsOK && VisualAnimation.isSupportedAnimation(filenameToTest)) {
				return true;
			}

			//if we got here, then none of the file-type based options matched
			return false;
		} 
		catch(Exception e) {
			//TODO: should this be an output to the log or the feedback panel?
			System.out.println("FileTransferableToolkit parse error: "+e);
			return false;
		}
	}

	private List extractFileList(Object o) {
		List l=null;
		if(o instanceof List) {
			l=(List)o;
		} 
		else if(o instanceof String) {
			String filesString=(String)o;
			// Each line becomes one entry; a trailing "\r" is removed later by the trim in
			// getFileOrURL.
			String[] files=filesString.trim().split("\n");
			l=Arrays.asList(files);
		} 
		else if(o instanceof URI || o instanceof URL || o instanceof File) {
			l=new ArrayList();
			l.add(o);
		}
		// Null for any other payload type, which decodeTransferable prints before moving on.
		return l;
	}

	public Transferable encodeTransferable(Object object) {
		return null;
	}

	public Set getSupportingClassNames(DataFlavor[] flavor) {
		return new TreeSet();
	}
}
