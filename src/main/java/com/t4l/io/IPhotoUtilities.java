/*
 * Reads the iPhoto library's AlbumData.xml, found under the user's home Pictures folder, into one
 * static map and answers album, photo, icon and archive-path queries from it. Each lookup method
 * first calls the non-lazy initialize, which checks that the file is readable and then runs
 * loadIPhoto on the calling thread unless a load has already finished. loadIPhoto reuses a
 * serialized copy of the trimmed map, recorded through PreferenceManager, when the XML's CRC
 * matches the stored one. Otherwise it parses the XML, trims it with cleanPlist and saves the
 * result for next time. reset clears the loaded map so the next query loads again.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.job.JobManager;
import com.t4l.util.DiskHashMap;
import com.t4l.xml.PlistParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
	 Utility class for seeing what is in the user's iPhoto library.
*/
public class IPhotoUtilities {

	/**
	 * Top-level keys of the parsed plist.
	 */
	public final static String IPHOTONAME = "iPhoto";
	public final static String APPLICATIONVERSION = "Application Version";
	public final static String ARCHIVEPATH = "Archive Path";
	public final static String ALBUMS = "List of Albums";

	/**
	 * Keys inside each album dictionary.
	 */
	public final static String ALBUMNAME = "AlbumName";
	public final static String ALBUMTYPE = "Album Type";
	public final static String KEYLIST = "KeyList";
	public final static String MASTERIMAGELIST = "Master Image List";

	/**
	 * Keys inside each image dictionary of the master image list; cleanPlist keeps only these
	 * four.
	 */
	public final static String CAPTION = "Caption";
	public final static String COMMENT = "Comment";
	public final static String IMAGEPATH = "ImagePath";
	public final static String THUMBPATH = "ThumbPath";

	/**
	 * Trimmed library map; it stays null until a load succeeds and is cleared by reset, and every
	 * lookup method reads it.
	 */
	private static Map plist = null;
	/**
	 * Created once on first use and then kept, but whether the file exists is checked again on
	 * every call.
	 */
	private static BetterFile playlistXML;
	/**
	 * Set in loadIPhoto's finally block, so a load that failed also counts as done and is not
	 * retried until reset.
	 */
	private static boolean inited = false;

	/** Make sure that iphoto is accessible from your disk before you do 
	anything. 
	
	This checks for a file on disk, so avoid calling it first from the
	event dispatch thread.
	*/
	public static boolean isIPhotoAvailable() {

		// Windows, and an earlier failed load, both return false before any disk access.
		if (OSTricks.usingWindows)
			return false;
		if (fatalError)
			return false;

		// The playlistXML == null test limits this warning to the first check, before the file
		// object is cached.
		if (Debugger.isDebugging() && playlistXML == null && javax.swing.SwingUtilities.isEventDispatchThread()) {
			System.err.println("IPhotoUtilities.isIPhotoAvailable is being called for the first time from the event dispatch thread. This can cause a slight pause when checking for the existence of a file and should be avoided.");
			Thread.dumpStack();
		}

		String xmlPath =
			SystemConfiguration.getUserHomePath()
				+ File.separator
				+ "Pictures"
				+ File.separator
				+ "iPhoto Library"
				+ File.separator
				+ "AlbumData.xml";

		if (playlistXML == null) {
			playlistXML = new BetterFile(xmlPath);
		}

		if (playlistXML.exists() && playlistXML.canRead()) {
			return true;
		}

		return false;
	}

	public static void initialize() {
		initialize(false);
	}

	public static void initialize(boolean lazy) {

		if (inited)
			return;

		// When the file is absent nothing is marked, so later calls check the disk again.
		if (!isIPhotoAvailable())
			return;

		Runnable loadIPhotoRunnable = new Runnable() {

			public void run() {
				IPhotoUtilities.loadIPhoto();
			}
		};

		// Lazy mode queues the load on the JobManager initializer; if a lookup runs before that
		// job, it loads synchronously and the job then finds inited already set.
		if (lazy) {
			JobManager.initializer.addJob(loadIPhotoRunnable);
		} else {
			// Run on the current thread!
			loadIPhotoRunnable.run();
		}
	}

	/**
	 * fatalError and the cached file object are left unchanged, so after a failed load
	 * isIPhotoAvailable still reports false.
	 */
	public static void reset() {

		inited = false;
		plist = null;
	}

	// 
	// PRIVATE IMPLEMENTATION METHODS
	//

	static boolean fatalError = false;

	/**
	 * Synchronized, with inited checked again inside, so a queued lazy job and a direct call
	 * cannot both parse the file.
	 */
	private static synchronized void loadIPhoto() {
		long start = System.currentTimeMillis();

		if (inited)
			return;

		String xmlPath =
			SystemConfiguration.getUserHomePath()
				+ File.separator
				+ "Pictures"
				+ File.separator
				+ "iPhoto Library"
				+ File.separator
				+ "AlbumData.xml";

		if (playlistXML == null) {
			playlistXML = new BetterFile(xmlPath);
		}

		if (!(playlistXML.exists() && playlistXML.canRead()))
			return;

		// The XML's CRC keys the disk cache, so a changed file normally gives a different CRC and
		// forces a fresh parse.
		long crc = MiscIO.getCRC(playlistXML);

		FileInputStream fis = null;
		try {

			// A non-null result is a cached map saved under this same CRC.
			Map m = loadPersistentMap(crc);
			if (m != null)
				plist = m;
			else {
				fis = new FileInputStream(playlistXML);
				com.t4l.xml.XMLParser parser = new IPhotoXMLParser(fis);
				PlistParser listparser = new IPhotoPlistParser();
				// cleanPlist keeps only the fields the lookups use, and savePersistentMap then
				// stores that trimmed map together with the CRC.
				plist = cleanPlist(listparser.plistFromData(parser));
				savePersistentMap(crc);
			}

			System.out.println("iPhoto loaded: " + (System.currentTimeMillis() - start) + "ms");
			int c = com.t4l.util.CollectionFactory.countKeys(plist);
			System.out.println("  " + c + " values");

		} catch (Exception e) {

			// Any parse or cast failure lands here; with fatalError set, isIPhotoAvailable returns
			// false and initialize will not try again.
			fatalError = true;
			com.t4l.error.ErrorManager.println(e);

		} finally {
			inited = true;
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
				;
			}
		}
	}

	/**
	 * Preference names for the cache file and for the CRC it was built from.
	 */
	private static String DISKMAP_KEY = "iphoto.diskmap";
	private static String DISKMAP_CRC_KEY = "iphoto.diskmap.crc";

	private static Map loadPersistentMap(long crc) {

		if (com.t4l.prefs.PreferenceManager.shared != null) {
			// -1 means no CRC was stored; on a mismatch this returns null before the file is
			// touched.
			long savedCRC = com.t4l.prefs.PreferenceManager.shared.getLong(DISKMAP_CRC_KEY, -1);

			if (savedCRC != crc)
				return null;

			File savedFile = com.t4l.prefs.PreferenceManager.shared.getFile(DISKMAP_KEY, null);
			// Even when the CRC matches, a stored -1, a missing file preference or an unreadable
			// file returns null, and the XML is parsed instead.
			if (savedCRC > -1 && (savedFile != null) && savedFile.canRead()) {
				try {
					long s = System.currentTimeMillis();
					FileInputStream fin = new FileInputStream(savedFile);
					DiskHashMap oldDict;
					try {
						ObjectInputStream in = new ObjectInputStream(fin);
						oldDict = (DiskHashMap) in.readObject();
					} finally {
						fin.close();
					}

					Set keys = oldDict.keySet();
					Iterator i = keys.iterator();
					while (i.hasNext()) {
						Object key = i.next();
						oldDict.get(key); // Make sure it is cached!
					}

					System.out.println("Loaded iPhoto from " + savedFile + " " + oldDict.size() + ": " + (System.currentTimeMillis() - s));
					return oldDict;

				} catch (Exception e) {
					// A corrupt or incompatible cache file is logged and treated as absent, so
					// loadIPhoto falls back to parsing.
					com.t4l.error.ErrorManager.println(e);
				}

				return null;
			}

		}
		return null;
	}

	private static void savePersistentMap(long crc) {
		if (com.t4l.prefs.PreferenceManager.shared != null) {
			try {
				// Each save serializes plist to a new temp file, then records that file and the
				// CRC in the shared preferences.
				File f = com.t4l.io.FileManager.createTempFile(null, "iphoto", "tmp", false);
				FileOutputStream fout = new FileOutputStream(f);
				try {
					ObjectOutput out = new ObjectOutputStream(fout);
					out.writeObject(plist);
					out.close();
				} finally {
					fout.close();
				}
				com.t4l.prefs.PreferenceManager.shared.setFile(DISKMAP_KEY, f);
				com.t4l.prefs.PreferenceManager.shared.setLong(DISKMAP_CRC_KEY, crc);

			} catch (Exception e) {
				// Failures are only logged; the freshly parsed map stays in use.
				com.t4l.error.ErrorManager.println(e);
			}
		}
	}

	// Returns the names of all albums
	public static String[] listAlbums() {

		initialize();
		// Returns an empty array when nothing is loaded, or when the albums entry is missing or is
		// not an ArrayList.
		if (plist == null)
			return new String[0];

		// Get all the albums
		Object entry = plist.get(ALBUMS);

		if (entry == null || !(entry instanceof java.util.ArrayList)) {
			return new String[0];
		}

		Vector ret = new Vector();
		java.util.ArrayList albums = (ArrayList) entry;
		Iterator i = albums.iterator();
		while (i.hasNext()) {
			Object v = i.next();
			if (v instanceof Map) {
				Map album = (Map) v;
				// Albums without a name are listed as Untitled; entries that are not maps are
				// skipped.
				String name = "Untitled";
				if (album.get(ALBUMNAME) != null)
					name = (String) album.get(ALBUMNAME);
				ret.add(name);
			}
		}

		return (String[]) ret.toArray(new String[ret.size()]);
	}

	// Returns array of strings, values are ids
	public static String[] listFiles(String albumName) {

		initialize();
		if (plist == null)
			return new String[0];

		// Get all the albums
		Object entry = plist.get(ALBUMS);

		if (entry == null || !(entry instanceof java.util.ArrayList)) {
			return new String[0];
		}

		Vector ret = new Vector();
		java.util.ArrayList albums = (ArrayList) entry;
		Iterator i = albums.iterator();
		while (i.hasNext()) {
			Object v = i.next();
			if (v instanceof Map) {
				// Matching ignores case and albumName must be non-null; every album with that name
				// adds its KeyList, so two albums named Trip with keys [1,2] and [3] give [1,2,3].
				Map album = (Map) v;
				// Is this the album?
				if (albumName.equalsIgnoreCase((String) album.get(ALBUMNAME))) {
					// Yes.
					if (album.get(KEYLIST) != null) {
						// return all the files
						ArrayList keys = (ArrayList) album.get(KEYLIST);
						Iterator iter = keys.iterator();
						while (iter.hasNext()) {
							// KeyList entries must be strings, or this cast throws.
							String k = (String) iter.next();
							ret.add(k);
						}
					}
				}
			}
		}
		return (String[]) ret.toArray(new String[ret.size()]);
	}

	// Returns the Master Image List as a map.
	public static Map listAllFiles() {
		initialize();
		// Returns an empty map when nothing is loaded, but null when the master list is absent, so
		// callers must handle both.
		if (plist == null)
			return com.t4l.util.CollectionFactory.getHashMap();

		// Get the master list
		Object entry = plist.get(MASTERIMAGELIST);

		if (entry == null || !(entry instanceof java.util.Map)) {
			return null;
		}
		Map images = (Map) entry;
		Map ret = com.t4l.util.CollectionFactory.getHashMap();

		Set keys = images.keySet();
		Iterator i = keys.iterator();
		while (i.hasNext()) {
			Object key = i.next();

			// Entries with a null value are dropped while copying into the new map.
			Map image = (Map) images.get(key);
			if (image != null) {
				ret.put(key, image);
			}

		}
		return ret;
	}

	public static String getCaption(String id) {
		initialize();
		if (plist == null)
			return null;

		// Get the master list
		Object entry = plist.get(MASTERIMAGELIST);

		if (entry == null || !(entry instanceof java.util.Map)) {
			return null;
		}
		Map images = (Map) entry;
		// An id that is not in the master list returns the id itself, while a known image without
		// a caption returns null.
		if (images.get(id) != null) {
			Map image = (Map) images.get(id);
			return (String) image.get("Caption");
		}
		return id;
	}

	public static Map getPhoto(String id) {
		initialize();
		if (plist == null)
			return null;

		// Get the master list
		Object entry = plist.get(MASTERIMAGELIST);

		if (entry == null || !(entry instanceof java.util.Map)) {
			return null;
		}
		Map images = (Map) entry;
		if (images.get(id) != null) {
			Map image = (Map) images.get(id);
			return image;
		}
		// Null both when the id is unknown and, above, when nothing is loaded.
		return null;
	}

	private static Map cleanPlist(Map plist) {

		// Create the disk map!
        File f = null;
        
        try {
        	// If the temp file cannot be created, the exception is swallowed and the DiskHashMap
        	// receives a null file.
        	f = com.t4l.io.FileManager.createTempFile(null, "iphoto", "tmp", false);
        } catch (IOException e) {
            ;
        }
		// Only the version, archive path, trimmed albums and trimmed images are copied, so the
		// cached map holds nothing else from the XML.
		Map newPlist = new DiskHashMap(f);
		
		if (plist.containsKey(APPLICATIONVERSION)) {
			newPlist.put(APPLICATIONVERSION, plist.get(APPLICATIONVERSION));
		}

		if (plist.containsKey(ARCHIVEPATH)) {
			newPlist.put(ARCHIVEPATH, plist.get(ARCHIVEPATH));
		}

		// Get all the albums
		Object entry = plist.get(ALBUMS);

		if (entry != null) {
			java.util.ArrayList newAlbums = new ArrayList();
			java.util.ArrayList albums = (ArrayList) entry;
			Iterator i = albums.iterator();
			while (i.hasNext()) {
				Object v = i.next();
				if (v instanceof Map) {
					Map newAlbum = com.t4l.util.CollectionFactory.getHashMap();

					Map album = (Map) v;
					if (album.get(ALBUMNAME) != null)
						newAlbum.put(ALBUMNAME, album.get(ALBUMNAME));
					// A Master key marks the type as Master, but an explicit Album Type read next
					// overrides it: Master present with Album Type Regular ends up as Regular.
					if (album.get("Master") != null)
						newAlbum.put(ALBUMTYPE, "Master");
					if (album.get(ALBUMTYPE) != null)
						newAlbum.put(ALBUMTYPE, album.get(ALBUMTYPE));
					if (album.get(KEYLIST) != null)
						newAlbum.put(KEYLIST, album.get(KEYLIST));

					newAlbums.add(newAlbum);
				}
			}
			newPlist.put(ALBUMS, newAlbums);
		}

		Object ilist = plist.get(MASTERIMAGELIST);
		if (ilist != null) {
			Map newImages = com.t4l.util.CollectionFactory.getHashMap();

			// The parser must produce a Hashtable for the master list and for each image; any
			// other type throws ClassCastException, which loadIPhoto catches and records as a
			// fatal error.
			Hashtable images = (Hashtable) ilist;

			Set imageKeys = images.keySet();
			Iterator iter = imageKeys.iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				Map newImage = com.t4l.util.CollectionFactory.getHashMap();

				Hashtable image = (Hashtable) images.get(key);
				if (image.get(CAPTION) != null)
					newImage.put(CAPTION, image.get(CAPTION));
				if (image.get(COMMENT) != null)
					newImage.put(COMMENT, image.get(COMMENT));
				if (image.get(IMAGEPATH) != null)
					newImage.put(IMAGEPATH, image.get(IMAGEPATH));
				if (image.get(THUMBPATH) != null)
					newImage.put(THUMBPATH, image.get(THUMBPATH));
				newImages.put(key, newImage);

			}
			newPlist.put(MASTERIMAGELIST, newImages);
		}
		return newPlist;
	}

	public static BufferedImage getAlbumIcon(String albumName) {
		initialize();
		if (plist == null)
			return null;

		// Read only for the failure message at the end.
		String version = (String) plist.get(APPLICATIONVERSION);
		// Get all the albums
		Object entry = plist.get(ALBUMS);
		if (entry == null || !(entry instanceof java.util.ArrayList)) {
			return null;
		}
		java.util.ArrayList albums = (ArrayList) entry;
		Iterator i = albums.iterator();
		while (i.hasNext()) {
			Object v = i.next();
			if (v instanceof Map) {
				Map album = (Map) v;
				String name = (String) album.get(ALBUMNAME);

				// A null stored name simply fails to match.
				if (albumName.equalsIgnoreCase(name)) {
					String type = (String) album.get(ALBUMTYPE);
					// No Album Type gives the library icon, and an unrecognised type keeps the
					// regular album icon.
					String icon = "sl-icon_album.png";
					if (type == null) {
						icon = "sl-icon_library.png";
					} else if (type.equals("Special Roll")) {
						icon = "sl-icon_roll.png";
					} else if (type.equals("Special Month")) {
						icon = "sl-icon_cal.png";
					} else if (type.equals("Smart")) {
						icon = "sl-icon_smartAlbum.png";
					} else if (type.equals("Regular")) {
						icon = "sl-icon_album.png";
					} else if (type.equals("Book")) {
						icon = "sl-icon_book.png";
					} else if (type.equals("Slideshow")) {
						icon = "sl-icon_slideshow.png";
					}
					// The icon is looked up relative to this class's package; a missing resource
					// returns null at once and skips the log message.
					java.net.URL url = IPhotoUtilities.class.getResource("resources/iphotoicons/" + icon);
					if (url == null)
						return null;

					BufferedImage image =
						com.t4l.image.ImageUtilities.createBufferedImage(url);
					// If decoding fails, the loop goes on to any later album with the same name.
					if (image != null)
						return image;
				}
			}

		}
		System.err.println(
			"IPhotoUtils (Version " + version + "): Couldn't find default icon for " + albumName);

		return null;
	}

	public static String getArchivePath() {
		initialize();

		String p = null;
		if (plist != null)
			p = (String) plist.get(ARCHIVEPATH);
		// Falls back to the iPhoto Library folder under the user's Pictures when nothing is
		// loaded, or when the path is absent or stored as the text null or (null).
		if (p == null || p.equalsIgnoreCase("null") || p.equalsIgnoreCase("(null)"))
			p =
				SystemConfiguration.getUserHomePath()
					+ File.separator
					+ "Pictures"
					+ File.separator
					+ "iPhoto Library";
		return p;
	}
}
