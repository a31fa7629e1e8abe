package com.t4l.io;

import com.t4l.xml.PlistParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * Reads iPhoto's AlbumData.xml. Its dictionaries are Hashtables, as IPhotoUtilities reads the
 * images of the master image list.
 */
public class IPhotoPlistParser extends PlistParser {
	protected Map createDictionary() {
		return new Hashtable();
	}
}
