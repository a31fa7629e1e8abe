package com.t4l.io;

import com.t4l.xml.PlistParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the iTunes library XML. Its dictionaries are HashMaps: a library holds many thousands
 * of tracks, and the maps are read by one thread only.
 */
public class ITunesPlistParser extends PlistParser {
	protected Map createDictionary() {
		return new HashMap();
	}
}
