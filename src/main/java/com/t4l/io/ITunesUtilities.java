/*
 * Finds the iTunes library XML file for the current platform, loads it once into a trimmed map,
 * and answers questions about playlists, tracks and playlist icons from that map. Each query
 * method first calls initialize, which checks that the file exists and is readable and then runs
 * loadITunes, either directly or as a job on the initializer job manager. loadITunes reuses a
 * previously serialized map when the CRC recorded in the shared preferences matches the file's
 * current CRC. Otherwise it parses the XML, keeps only selected keys through cleanPlist, and
 * serializes the result for next time. The static fields plist, inited and fatalError are shared
 * by all these methods, and a failed load makes isITunesAvailable report false.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.CollectionFactory;
import com.t4l.util.DiskHashMap;
import com.t4l.xml.PlistParser;
import com.t4l.xml.XMLParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class ITunesUtilities {
	
	public static final String IITUNESNAME = "iTunes";
	
	public static final String APPLICATIONVERSION = "Application Version";
	public static final String MUSICFOLDER = "Music Folder";
	public static final String TRACKS = "Tracks";
	public static final String PLAYLISTS = "Playlists";
	public static final String NAME = "Name";
	public static final String PLAYLISTITEMS = "Playlist Items";
	public static final String PLAYLISTID = "Playlist ID";
	/**
	 * Built lazily from pathToXML by isITunesAvailable or loadITunes and then reused, so both of
	 * them check the same path.
	 */
	private static BetterFile playlistXML = null;
	
	/**
	 * checks for the existence of an accessible iTunes library.
	 * 
	 * @return true if the iTunes library is accessible.
	 */
	public static boolean isITunesAvailable() {
		// Once a load has failed, the library is reported as unavailable for the rest of the run.
		if (fatalError) {
			return false;
		}

		// The static block sets pathToXML only on Windows and Mac, so on any other system it stays
		// null; the stack dump is skipped on Linux.
		if (pathToXML == null) {
			if (!OSTricks.usingLinux) {
				Thread.dumpStack();
			}
			return false;
		}
		// The first call creates the file object and touches the disk, so in debug mode a first
		// call made on the Swing event thread is reported.
		if (Debugger.isDebugging() && playlistXML==null && SwingUtilities.isEventDispatchThread()) {
			System.err.println("ITunesUtilities.isITunesAvailable is being called for the first time from the event dispatch thread. This can cause a slight pause when checking for the existence of a file and should be avoided.");
			Thread.dumpStack();
		}
		if (playlistXML == null) {
			playlistXML = new BetterFile(pathToXML);
		}
		if (playlistXML.exists() && playlistXML.canRead()) {
			return true;
		}

		return false;
	}
	
	public static final String TRACKID = "Track ID";
	public static final String ARTIST = "Artist";
	public static final String ALBUM = "Album";
	public static final String TRACKTYPE = "Track Type";
	public static final String LOCATION = "Location";
	
	public static final String PLAYLISTTYPE = "Type";
	
	private static final String TYPE_LIBRARY = "Library";
	private static final String TYPE_MUSICSTORE = "Music Store";
	private static final String TYPE_PARTYSHUFFLE = "Party Shuffle";
	private static final String TYPE_PLAYLIST = "Playlist";
	private static final String TYPE_PODCAST = "Podcast";
	private static final String TYPE_PURCHASED = "Purchased";
	private static final String TYPE_RADIO = "Radio";
	private static final String TYPE_SMARTPLAYLIST = "Smart Playlist";
	private static final String TYPE_VIDEO = "Video";
	
	/**
	 * The trimmed library map produced by cleanPlist or read back from the disk cache; it stays
	 * null until a load succeeds, and every query returns an empty or null result while it is
	 * null.
	 */
	private static Map plist = null;
	/**
	 * Set in loadITunes's finally block even when loading throws, so a failed load is not retried
	 * unless this flag is cleared, as main does.
	 */
	private static boolean inited = false;
	
	private static String pathToXML = null;
	static {
		// Both paths end in iTunes/iTunes Music Library.xml; Windows starts from
		// SystemConfiguration.mymusic, and Mac starts from the user's home Music folder.
		if (OSTricks.usingWindows) {
			pathToXML = new StringBuffer(SystemConfiguration.mymusic + File.separator +
										 IITUNESNAME  + File.separator +
										 "iTunes Music Library.xml").toString();
		} else if (OSTricks.usingMac) {
			pathToXML = new StringBuffer(SystemConfiguration.getUserHomePath() + File.separator +
										"Music"  + File.separator + IITUNESNAME + File.separator + "iTunes Music Library.xml").toString();
		}
	}
	static boolean fatalError = false;
	
	/**
	 * Intended to be called during the startup phase of the program.
	 *
	 */
	public static void initialize() {
		initialize(false);
	}
		
	/**
	 * Intended to be called during the startup phase of the program.
	 * 
	 * @param lazy set to true to initialize as a job of the initializer job manager.
	 */
	public static void initialize(boolean lazy) {
		
		// Returns without doing anything once a load attempt has finished, whether or not it
		// succeeded.
		if (inited) {
			return;
		}
		
		if (!isITunesAvailable()) {
			return;
		}
		
		Runnable loadITunesRunnable = new Runnable() {
			public void run() {
				loadITunes();
			}
		};
		// A query made before a queued lazy job has run calls initialize again and loads on its
		// own thread; loadITunes is synchronized and rechecks inited, so the second load to run
		// returns at once.
		if (lazy) {
			JobManager.initializer.addJob(loadITunesRunnable);
		} else {
			loadITunesRunnable.run();
		}
	}
	
	/**
	 * Runs ten loads with the shared cache CRC set to -1 before each, then ten without that
	 * reset; each load prints its timings.
	 */
	public static void main(String[] args) {
		SessionManager.initialize("ITunesSession Log",1.0f, true);
		PreferenceManager.initialize("ITunesPrefs.pref","sysclock.cfg");
		FileManager.initialize("ITunes tmp.log");
		for (int i = 0; i < 10; i++) {
			// A saved CRC of -1 never leads to reuse, because loadPersistentMap also requires a
			// saved CRC above -1; so each pass of this loop parses the XML.
			PreferenceManager.shared.setLong(DISKMAP_CRC_KEY,-1L);
			// Clearing inited lets initialize run loadITunes again.
			inited = false;
			initialize();
		}
		
		// These passes can reuse the map saved by the last parse, so they time the cached path.
		for (int i = 0; i < 10; i++) {
			inited = false;
			initialize();
		}
		System.exit(0);
	}
	
	/**
	 * Does nothing if the file is missing or unreadable, and in that case inited stays false.
	 */
	private static synchronized void loadITunes() {
		
	    // start times each stage and is reset after the CRC step, while startTime covers the whole
	    // load.
	    long start = System.currentTimeMillis();
		if (inited) {
			return;
		}
		long startTime = System.currentTimeMillis();

		if (playlistXML == null) {
			playlistXML = new BetterFile(pathToXML);
		}
		if (playlistXML.exists() && playlistXML.canRead()) {
			
			// The CRC of the file's contents is the cache key, so any change to the library file
			// forces a fresh parse.
			long crc = MiscIO.getCRC(playlistXML);
			
			System.out.println("iTunes crc: " + (System.currentTimeMillis() - start));
		    start = System.currentTimeMillis();
			
			FileInputStream fis = null;
			try{
				
				// A null result means there is no usable cache and the XML must be parsed.
				Map m = loadPersistentMap(crc);
				
				if (m != null) {
					plist = m;
				} else {
					fis = new FileInputStream(playlistXML);
					XMLParser parser = new ITunesXMLParser(fis);
					PlistParser listparser = new ITunesPlistParser();
					plist = cleanPlist(listparser.plistFromData(parser));
					
					// Must come after plist is assigned, because savePersistentMap serializes the
					// static plist and not a parameter.
					savePersistentMap(crc);
					
				}
				
				System.out.println("iTunes loaded: " + (System.currentTimeMillis()-startTime) + "ms");
				int c = CollectionFactory.countKeys(plist);
				System.out.println("  " + c + " values");
			}catch (Exception e) {
				// Any parse, cast or cache error ends up here and disables iTunes support for the
				// rest of the run.
				fatalError = true;
				ErrorManager.println(e);
			}finally {
				inited = true;
				if (fis != null) {
					try{fis.close();}catch(Exception e){};
				}
			}
		}
	}

	/**
	 * Preference keys that record the cache file and the CRC of the library file it was built
	 * from.
	 */
	private static String DISKMAP_KEY = "itunes.diskmap";
	private static String DISKMAP_CRC_KEY = "itunes.diskmap.crc";
	
	/**
	 * Returns the cached map only when shared preferences exist, the saved CRC equals crc and is
	 * above -1, and the saved file is readable. Otherwise it returns null, including when
	 * deserialization fails, which is only logged.
	 */
	private static Map loadPersistentMap(long crc) {
		if (PreferenceManager.shared!=null) {
			long savedCRC = PreferenceManager.shared.getLong(DISKMAP_CRC_KEY,-1L);
			if (savedCRC != crc) {
				return null;
			}
			File savedFile = PreferenceManager.shared.getFile(DISKMAP_KEY,null);
			if (savedCRC>-1L && savedFile!=null && savedFile.canRead()) {
				try{
					long s = System.currentTimeMillis();
					FileInputStream in = new FileInputStream(savedFile);
					DiskHashMap oldDict;
					try {
						// The cached file holds a serialized DiskHashMap, written by
						// savePersistentMap from the map that cleanPlist builds.
						oldDict = (DiskHashMap)new ObjectInputStream(in).readObject();
					} finally {
						in.close();
					}
					
					//read the map into memory for some speed.
					Set keys = oldDict.keySet();
					Iterator i = keys.iterator();
					while (i.hasNext()) {
						Object key = i.next();
						oldDict.get(key);
					}
					
					System.out.println("Loaded iTunes from " + savedFile + " " + oldDict.size() + ": " + (System.currentTimeMillis()-s));
					return oldDict;
				}catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}
		return null;
	}
	
	/**
	 * Writes plist to a new temp file with Java serialization before recording the file and CRC.
	 * If the write throws, the old preference entries are left untouched.
	 */
	private static void savePersistentMap(long crc) {
		if (PreferenceManager.shared!=null) {
		    try{
		    	File f = FileManager.createTempFile(null,"itunes","tmp",false);
		    	// write the object
		    	
		    	ObjectOutput out = new ObjectOutputStream(new FileOutputStream(f));
		    	
		    	try {
		    		out.writeObject(plist);
		    	} finally {
		    		out.close();
		    	}
		    	
				//save the properties of the dir.
		    	PreferenceManager.shared.setFile(DISKMAP_KEY,f);
				// Storing the CRC last means the recorded CRC always describes the file that has
				// just been written.
				PreferenceManager.shared.setLong(DISKMAP_CRC_KEY,crc);
		    	
		    }catch (Exception e) {
		    	ErrorManager.println(e);
		    }
		}
	}
	
	/**
	 * Copies only the keys the queries need into a DiskHashMap backed by a temp file; top-level
	 * keys missing from the source are left out instead of being stored as null.
	 */
	private static Map cleanPlist(Map plist) {
		File f = null;
		try{f = FileManager.createTempFile(null,"itunes","tmp",false);}catch(IOException e){};
		Map newPlist = new DiskHashMap(f);
		
		if (plist.containsKey(APPLICATIONVERSION)) {
			newPlist.put(APPLICATIONVERSION,plist.get(APPLICATIONVERSION));
		}
		if (plist.containsKey(MUSICFOLDER)) {
			newPlist.put(MUSICFOLDER,plist.get(MUSICFOLDER));
		}
		// In the source, playlists form a list of dictionaries; here they become a map keyed by
		// the string form of Playlist ID. For example {Playlist ID=42, Name=Mix, Playlist
		// Items=[{Track ID=7},{Track ID=9}], Smart Info=…} becomes "42" → {Name=Mix, Playlist
		// Items=["7","9"], Type=Smart Playlist}.
		Object playlistsValue = plist.get(PLAYLISTS);
		if (playlistsValue!=null) {
			Map newLists = CollectionFactory.getHashMap();
			//iterate through and just get the ones we want.
			ArrayList lists = (ArrayList)playlistsValue;
			Iterator i = lists.iterator();
			while (i.hasNext()) {
				Object v = i.next();
				if (v instanceof Map) {
					Map newList = CollectionFactory.getHashMap();
					Map list = (Map) v;
					Object id = list.get(PLAYLISTID);
					// Entries without a Playlist ID are dropped, because there is no key to store
					// them under.
					if (id != null) {
						if (list.get(NAME) != null) {
							newList.put(NAME,list.get(NAME));
						}
						
						if (list.get(PLAYLISTITEMS) != null) {
							ArrayList newItems = new ArrayList();
							ArrayList items = (ArrayList) list.get(PLAYLISTITEMS);
							Iterator i2 = items.iterator();
							while (i2.hasNext()) {
								// Each item is cast to a Map, and an item of another type throws,
								// which loadITunes treats as a failed load.
								Map iv = (Map)i2.next();
								if (iv.get(TRACKID) != null) {
									newItems.add(iv.get(TRACKID).toString());
								}
							}
							newList.put(PLAYLISTITEMS,newItems);
						}
						
						// The first marker key present decides the type, checked in this order:
						// Master, Smart Info, Podcasts, Purchased Music, Videos; a list with none
						// of them is a plain Playlist.
						if (list.get("Master")!=null) {
							newList.put(PLAYLISTTYPE,TYPE_LIBRARY);
						}else if (list.get("Smart Info")!=null) {
							newList.put(PLAYLISTTYPE,TYPE_SMARTPLAYLIST);
						}else if (list.get("Podcasts")!=null) {
							newList.put(PLAYLISTTYPE,TYPE_PODCAST);
						} else if (list.get("Purchased Music")!=null) {
							newList.put(PLAYLISTTYPE,TYPE_PURCHASED);
						}else if (list.get("Videos")!=null) {
							newList.put(PLAYLISTTYPE,TYPE_VIDEO);
						}else {
							newList.put(PLAYLISTTYPE,TYPE_PLAYLIST);
						}
						
						newLists.put(id.toString(),newList);
					}
				}
			}
			newPlist.put(PLAYLISTS,newLists);
		}
		
		// Track entries keep their original keys unchanged and only the six listed fields; values
		// that are not maps are skipped.
		Object tracksValue = plist.get(TRACKS);
		
		if (tracksValue != null) {		
			//keep only the needed fields of each track
			Map newTracks = CollectionFactory.getHashMap();
			
			Map tracks = (Map)tracksValue;
			Set set = tracks.keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				Object k = iter.next();
				Object v = tracks.get(k);
				if (v instanceof Map) {
					Map newTrack = CollectionFactory.getHashMap();
					Map track2 = (Map)v;
					if (track2.get(TRACKID)!= null) {
						newTrack.put(TRACKID,track2.get(TRACKID));
					}
					if (track2.get(NAME)!= null) {
						newTrack.put(NAME,track2.get(NAME));												
					}
					if (track2.get(ARTIST)!= null) {
						newTrack.put(ARTIST,track2.get(ARTIST));
					}
					if (track2.get(ALBUM)!= null) {
						newTrack.put(ALBUM,track2.get(ALBUM));					
					}
					if (track2.get(TRACKTYPE) != null) {
						newTrack.put(TRACKTYPE,track2.get(TRACKTYPE));
					}
					if (track2.get(LOCATION) != null) {
						newTrack.put(LOCATION,track2.get(LOCATION));
					}
				
					newTracks.put(k,newTrack);
				}
			}
			newPlist.put(TRACKS,newTracks);
		}
		
		return newPlist;
	}
	
	/**
	 * Lists the IDs of the play lists in iTunes.
	 * 
	 * @return an array of the play list IDs.
	 */
	public static String[] listPlayLists() {
		initialize();
		if (plist==null) {
			return new String[0];
		}
		
		Object playlistsValue = plist.get(PLAYLISTS);
		
		if (playlistsValue!=null && playlistsValue instanceof Map) {
			Vector ret = new Vector();
			
			Map playlists = (Map)playlistsValue;
			
			
			Set set = playlists.keySet();
			Iterator i = set.iterator();
			while (i.hasNext()) {
				ret.add(i.next());
			}
			
			// Returns the playlist ID strings in the map's iteration order, which is not the order
			// they had in the file.
			return (String[])ret.toArray(new String[ret.size()]);
		}
		return new String[0];
	}
	
	/**
	 * given the ID of a list returns the name of the list.
	 * 
	 * @param ID String value of the id of the list, which can be gotten from listPlayLists.
	 * @return the name (title) of the list which the user sees in iTunes or null
	 */
	public static String getPlayListName(String ID) {
		initialize();
		if (plist==null) {
			return null;
		}
		
		Object playlistsValue = plist.get(PLAYLISTS);
		
		if (playlistsValue!=null && playlistsValue instanceof Map) {
			Map playlists = (Map)playlistsValue;

			Object list = playlists.get(ID);
			if (list!=null) {
				// Yields null when the list has no Name entry.
				return (String)((Map)list).get(NAME);
				
			}
			return null;
		}
		return null;
	}

	/**
	 * given the ID of a list returns the ids of the tracks of the list.
	 * 
	 * @param ID String value of the id of the list.
	 * @return the track ids, or an empty array if none are known.
	 */
	public static String[] getPlayListTracks(String ID) {
		initialize();
		if (plist==null) {
			return new String[0];
		}
		Object playlistsValue = plist.get(PLAYLISTS);
		if (playlistsValue!=null && playlistsValue instanceof Map) {
			Vector ret = new Vector();
			
			Map playlists = (Map)playlistsValue;

			Object list = playlists.get(ID);
			if (list!=null) {
				// Items were already turned into Track ID strings by cleanPlist, so they can be
				// copied straight into the String array.
				ArrayList items = (ArrayList)((Map)list).get(PLAYLISTITEMS);
				if (items!=null) {
					ret.addAll(items);
				}
			}
			return (String[])ret.toArray(new String[ret.size()]);			
		}
		return new String[0];
	}
	
	public static Map getTrack(String ID) {
		initialize();
		if (plist==null) {
			return null;
		}
		Object tracksValue = plist.get(TRACKS);
		if (tracksValue!=null && tracksValue instanceof Map) {

			// Returns the stored track map itself, which holds only the fields kept by cleanPlist.
			Map track = (Map)((Map)tracksValue).get(ID);
			return track;
		}
		return null;
	}

	public static String getTrackName(String ID) {
		initialize();
		Map track = getTrack(ID);
		if (track==null) {
			System.err.println("Couldnt find track id " + ID);
			return null;
		}
		Object name = track.get(NAME);
		if (name == null) {
			dumpMap(track);
		}
		return (String)track.get(NAME);
	}
	
	public static Map listTracks() {
		initialize();
		if (plist==null) {
			return null;
		}
		Object tracksValue = plist.get(TRACKS);
		if (tracksValue!=null && tracksValue instanceof Map) {
			// Returns the internal map itself, so callers see the same map that the other queries
			// use.
			return (Map)tracksValue;
		}
		return null;
	}
	
	private static void dumpMap(Map map) {
	}

	public static BufferedImage getPlaylistIcon(String ID) {
		initialize();
		if (plist==null) {
			return null;
		}
		Object playlistsValue = plist.get(PLAYLISTS);
		
		if (playlistsValue!=null && playlistsValue instanceof Map) {
			Map playlists = (Map)playlistsValue;

			Object list = playlists.get(ID);
			if (list!=null) {
				// cleanPlist sets Type on every playlist it keeps, so type is not expected to be
				// null here.
				String type = (String)((Map)list).get(PLAYLISTTYPE);
				// Any type without its own icon falls back to the plain playlist icon.
				String icon = "playlist_icon.png";
				if (type.equals(TYPE_LIBRARY)) {
					icon = "library_icon.png";
				} else if (type.equals(TYPE_MUSICSTORE)) {
					icon = "musicstore_icon.png";
				}else if (type.equals(TYPE_PARTYSHUFFLE)) {
					icon = "partyshuffle_icon.png";
				}else if (type.equals(TYPE_PLAYLIST)) {
					icon = "playlist_icon.png";
				}else if (type.equals(TYPE_PODCAST)) {
					icon = "podcast_icon.png";
				}else if (type.equals(TYPE_PURCHASED)) {
					icon = "purchased_icon.png";
				}else if (type.equals(TYPE_RADIO)) {
					icon = "radio_icon.png";
				}else if (type.equals(TYPE_SMARTPLAYLIST)) {
					icon = "smartplaylist_icon.png";
				}else if (type.equals(TYPE_VIDEO)) {
					icon = "video_icon.png";
				}
				
				// The path is resolved relative to this class's package on the class path; if the
				// resource is missing, the result is null.
				URL url = ITunesUtilities.class.getResource("resources/itunesicons/"+icon);
				if (url == null) {
					return null;
				}
				
				BufferedImage b = ImageUtilities.createBufferedImage(url);
				if (b != null) {
					return b;
				}
			}
			return null;
		}
		return null;
	}
}
