package com.t4l.util;

import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Strings: contains the methods to localize Strings in <I>T4L</I>.
 * Also contains methods to format a number for a given Locale
 * (Locale: Country + Language). This class assumes a text file
 * is present for each supported Locale with appropriate
 * translations.
 */
public class Strings
{
	private boolean debugging = (PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean("localizationTesting", false));
	private ResourceBundle defaultRes;

	public static String LOCALE_KEY     		= "locale.key";
        public static String LOCALE_DEFAULT 		= "default";
	public static String LOCALE_ENGLISH 		= "en";
	public static String LOCALE_ENGLISH_UK 		= "en_GB";
	public static String LOCALE_SPANISH 		= "es";
	public static String LOCALE_POLISH 			= "pl";

	/** Returns the language code used to represent a Locale */
	public static String LocaleToKey(Locale l)
	{
		// Only Locale.UK maps to the region-specific key; any other English region, and any
		// language other than Spanish or Polish, falls back to plain English.
		if (l.equals(Locale.UK))
			return LOCALE_ENGLISH_UK;
		else if (l.getLanguage().equals("es"))
			return LOCALE_SPANISH;
		else if (l.getLanguage().equals("pl"))
				return LOCALE_POLISH;
		else
			return LOCALE_ENGLISH;
	}
	/** Returns the Locale that the language code maps to */
	public static Locale KeyToLocale(String key)
	{
     	if (key.equals(LOCALE_DEFAULT))
     		return DEFAULT_JVM_LOCALE;
     	if (key.equals(LOCALE_ENGLISH_UK))
     		return Locale.UK;
             return new Locale(key);
	}

	public static String loadedPreference = null;

	Object baseName;										// the Strings file to load in the default Locale
	Locale locale;											// the default Locale

	Strings parent;										// the "parent" of this Strings: this can be null if this Strings doesn't have a parent
	ResourceBundle res;									// the ResourceBundle used by all get() calls
	boolean loggingDanglingKeys = false;                // whether or not to log unseen dangling keys
	public static final Locale DEFAULT_JVM_LOCALE = Locale.getDefault();
	public static Locale preferenceLocale = null;



	public static void updateLocale(Locale l) {
		preferenceLocale = l;
	}

	private String[] argumentKey = new String[9];

	/**
	 * Cache of non-master instances, keyed by baseName + "". A null baseName is stored under
	 * "null", and a File is stored under its path string.
	 */
	static Hashtable table = new Hashtable();

	public static Strings getDefaultStrings() {return getStrings(null, null, true);}
	private static Strings getStrings(Object baseName, Locale locale) {return getStrings(baseName, locale, true);}
	private static Strings getStrings(Object baseName, Locale locale, boolean useDefaultStrings)
	{
		// With this flag set, baseName and locale are ignored and the shared master instance is
		// returned unchanged. The one- and two-argument overloads pass true.
		if (useDefaultStrings)
			return MasterStrings;
		String key = baseName + "";
		Strings s = (Strings)table.get(key);
		if (s == null)
		{
			s = new Strings(baseName, locale);
			table.put(key,s);
		}
		// A cached instance is re-pointed at the requested locale, or at the current JVM default.
		// setLocale skips the rebuild when the locale is unchanged.
		if (locale != null)
			s.setLocale(locale);
		else s.setLocale(Locale.getDefault());
		return s;
	}
	private static Strings getStrings(Object baseName) {return getStrings(baseName, null);}
	private static Strings getStrings(Object baseName, boolean useDefault) {return getStrings(baseName, null, useDefault);}
	public static Strings getLoadStrings(Object baseName, Locale locale)
	{
		String key = baseName + "";
		Strings s = (Strings)table.get(key);
		if (s == null)
		{
			s = new Strings(baseName, locale);
			table.put(key,s);
		}
		if (locale != null)
			s.setLocale(locale);
		else s.setLocale(Locale.getDefault());
		return s;
	}
        /** calls Strings(null, null, null) */
        private Strings()
        {this(null, null, null);}
        
    /**
     * Built during static initialization, before the later static initializers run. The
     * localeFormat assignment further down therefore resets the format this constructor builds to
     * null, and getNumberFormat rebuilds it on first use.
     */
    private static Strings MasterStrings= new Strings("com.t4l.resources.messages");
	private Strings(Object baseName)
	{this(baseName, null, null);}
	private Strings(Object baseName, Locale locale)
	{this(baseName, locale, null);}
	private Strings(Object baseName, Locale locale, Strings parent)
	{
		this.baseName = baseName;
		this.locale = locale;
		this.parent = parent;
		initialize();
	}
	private void initialize()
	{
		if (res == null)
			buildResourceBundle();

		// prepare for populating the argumentKey
		String keys = get("argumentKeys");
		if (keys == null)
			keys = "^1 ^2 ^3 ^4 ^5 ^6 ^7 ^8 ^9";
		java.util.StringTokenizer t = new java.util.StringTokenizer(keys);
		int ctr = 0;

        while (t.hasMoreTokens())
        	argumentKey[ctr++] = t.nextToken();
	}
    private void buildResourceBundle()
    {
        // The preference is resolved only once per JVM. loadedPreference and preferenceLocale are
        // static, and later instances reuse them.
        if (locale == null)
        {
        	if (preferenceLocale == null)
        	{
            	if(loadedPreference == null)  {
            		if (PreferenceManager.roaming == null)
            			loadedPreference = LOCALE_DEFAULT;
            		else loadedPreference = PreferenceManager.roaming.getString(LOCALE_KEY,LOCALE_DEFAULT);

            	}
             	if (loadedPreference.equals(LOCALE_DEFAULT))
             		preferenceLocale = DEFAULT_JVM_LOCALE;
             	else if (loadedPreference.equals(LOCALE_ENGLISH_UK))
             		preferenceLocale = Locale.UK;
                     else preferenceLocale = new Locale(loadedPreference);

             	// Changes the JVM-wide default locale, which every later Locale.getDefault() call
             	// sees, including the cache lookups above.
             	if (preferenceLocale != null)
             		Locale.setDefault(preferenceLocale);

         		// print out a message to tell the user of the locale
         		System.out.println("Language: "+Locale.getDefault().getDisplayName() + "(" + Locale.getDefault().toString() + ")");
     		}
         	if (preferenceLocale != null)
         		locale = preferenceLocale;
        }

		// localeFormat is static, so the first instance to build it fixes the format for all
		// instances until some setLocale call clears it.
		if (localeFormat == null)
			localeFormat  = NumberFormat.getInstance(locale);

		// In localization testing, a second bundle in en_US is loaded so get() can mark values
		// that were never translated.
		if (debugging && locale != null)
		{
			try
			{
				Locale k = new java.util.Locale("en", "US");
				if(baseName instanceof String)
				{
					String s = (String) baseName;
					// For any com.t4l bundle name, the classpath messages.properties is used as
					// the reference, whatever the actual baseName.
					if(s.startsWith("com.t4l.") || s.startsWith("com/t4l/")){
						s = "resources/messages.properties";
						URL url = Strings.class.getResource("/com/t4l/resources/messages.properties");
						InputStream in = null;
						try
						{
							if (url != null)
							{
								in = url.openStream();
								defaultRes = new PropertyResourceBundle(in);
							}
						} catch (IOException e2)
						{
							e2.printStackTrace();
						} finally
						{
							try { in.close(); } catch (Exception e) {}
						}
					}
					if (defaultRes == null)
						defaultRes = ResourceBundle.getBundle((String) baseName, k);
				}
				else defaultRes = ExternalResourceBundle.getBundle((File) baseName, k);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
		else defaultRes = null;
		// Only a String bundle name or a properties File is accepted; any other type throws.
		if(baseName instanceof String)
			res = ResourceBundle.getBundle((String) baseName, locale);
        else if(baseName instanceof java.io.File)
        	res = com.t4l.util.ExternalResourceBundle.getBundle((File) baseName, locale);
        else throw new IllegalArgumentException("ResourceBundle cannot be built with a bas of type " + baseName.getClass());
    }


	public Locale getLocale()
	{return locale;}

	public void setLocale(Locale locale)
	{
		if (locale == null)
			throw new NullPointerException();
		// Returns early when the locale is unchanged, so repeated lookups through the cache don't
		// rebuild the bundle.
		if (this.locale != null && this.locale.equals(locale)) return;
		// Clears the shared static format, so the next build recreates it for this locale.
		localeFormat = null;
		this.locale = locale;
		res = null;
		initialize();
	}

	public ResourceBundle getResourceBundle()
	{
		if (res == null)
			buildResourceBundle();
		return res;
	}

	public void setResourceBundle(ResourceBundle res)
	{
		this.res = res;
		// The locale is taken from the bundle. initialize won't rebuild because res is already
		// set; it only reloads the argument keys.
		locale = res.getLocale();
		initialize();
	}

	public void setResourceBundle(Object baseName)
	{
		this.baseName = baseName;
		res = null;
		initialize();
	}

	static NumberFormat localeFormat = null;

	Vector keyLog;

	/** returns the NumberFormat for the current Locale */
	public static NumberFormat getNumberFormat()
	{
		if (localeFormat == null)
		{
			Strings s = MasterStrings;
			s.initialize();
			localeFormat = NumberFormat.getInstance(s.getLocale());
		}
		return localeFormat;
	}
	
	public String getString(String key) {return get(key);}

	static Object lock = new Object();

	/** accesses the String indicated by the given key. Returns null if no ResourceBundle is loaded or the key is missing. When localization testing is on, values identical to the default (en_US) value are marked with '*'. */
	public String get(String key)
	{
            // One log per instance; logKeyAccess also registers a shutdown hook the first time it
            // runs.
            if (loggingDanglingKeys == true)
		logKeyAccess(key);

            if (res == null)
                    return null;

            String ret = null;

            // A missing key or a non-String value yields null instead of an exception.
            try { ret = (String)res.getObject(key); }
            catch (Exception e){}

            // The language prefix is added before the comparison with the default value below.
            // While this mask is on, no value equals its default, so none gets the '*' mark.
            if(com.t4l.debug.Debugger.getMask(com.t4l.debug.Debugger.LOCALIZATION_MASK) && ret != null)
            	ret =  "-" + locale.getLanguage() + "-" + ret;

            if(defaultRes != null && MasterStrings != null)
            {
        		try
        		{
        			String k = defaultRes.getString(key);
                    if (k == null)
                    	return ret;
                    String type = MiscIO.getSuffix(k);
                    boolean isImage = false;
                    // Image file names are excluded from the '*' mark because they are often
                    // identical in every language. png, jpeg and jpg always count as images, even
                    // if the ImageUtilities query fails.
                    if (type.length() > 0)
                    	try{ isImage = com.t4l.image.ImageUtilities.supportsReadingFileType(type);}
                    	catch (RuntimeException e){System.err.println("An error occurred in com.t4l.util.Strings while asking ImageUtilities if can read \"" + type + "\"");} finally {isImage = isImage || type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg");}

        			// Empty values and the VisualCanvasSlideShow.Music key are never marked.
        			if(k != null && ret != null && k.equals(ret) && !isImage && ret.length() > 0 && !key.equals("VisualCanvasSlideShow.Music"))
        				ret = addDebugOutput(ret);
        		} catch (MissingResourceException e)
        		{
        		} catch (RuntimeException e)
        		{
        			e.printStackTrace();
        		}
            }

            return ret;
	}
	/**
	 * Marks every line, e.g. "Open\nFile" becomes "*Open\n*File".
	 */
	private String addDebugOutput(String s){s = s.replaceAll("\n", "\n*");return "*" + s;}
	private void logKeyAccess(String key)
	{
		if (keyLog == null)
		{
			keyLog = new Vector();
			// The hook holds this instance, so a logging instance is never released before
			// shutdown.
			Runtime.getRuntime().addShutdownHook(new KeyLogShutdownHook(this));
		}
		if (!keyLog.contains(key))
			keyLog.add(key);
	}

	///////////// all the parameterized get functions
	/** returns the value referenced by the given key. The argument parameters will be substituted into the appropriate index. */
	public String get(String key, String x, String y, String z)
	{
		// A null argument is substituted as the text "null".
		return get(key, new String[] {x, y, z});
	}
	/** returns the value referenced by the given key. The argument parameters will be substituted into the appropriate index. */
	public String get(String key, String w, String x, String y, String z)
	{
		return get(key, new String[] {w, x, y, z});
	}
	/** returns the value referenced by the given key. The argument parameters will be substituted into the appropriate index. */
	public String get(String key, String[] arguments)
	{
		if (res == null)
			return null;

		String myString = get(key);
		if(arguments == null || myString == null)
			return myString;

		// arguments.length must not exceed the number of argument keys loaded. Markers are
		// replaced in order, so an argument that contains a later marker such as ^2 is itself
		// substituted in a later pass. Example: "^1 of ^2" with {"3","5"} gives "3 of 5".
		for (int n = 0; n < arguments.length; n++)
			for (int i = myString.indexOf(argumentKey[n]); i != -1; i = myString.indexOf(argumentKey[n], i + String.valueOf(arguments[n]).length()))
				myString = myString.substring(0, i) + arguments[n] + myString.substring(i + argumentKey[n].length());
		return myString;
	}

	//////////////// all the other parameterized calls that take various object types. Most of the params do a conversion on the primitive wrapper.
	public String get(String key, String x){return get(key, new String[]{x+""});}
	public String get(String key, String x, String y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, String x, int y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, String x, float y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, String x, double y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, String x, char y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, int x){return get(key, new String[]{x+""});}
	public String get(String key, int x, String y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, int x, int y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, int x, float y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, int x, double y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, int x, char y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, float x){return get(key, new String[]{x+""});}
	public String get(String key, float x, String y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, float x, int y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, float x, float y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, float x, double y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, float x, char y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, double x){return get(key, new String[]{x+""});}
	public String get(String key, double x, String y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, double x, int y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, double x, float y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, double x, double y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, double x, char y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, char x){return get(key, new String[]{x+""});}
	public String get(String key, char x, String y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, char x, int y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, char x, float y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, char x, double y){return get(key, new String[]{x+"", y+""});}
	public String get(String key, char x, char y){return get(key, new String[]{x+"", y+""});}

	/**
	 * Determines what the localized name should be for a given file. The algorithm
	 * is as follows:<ol>
	 * 	<li>check the KeyValue pairs of index.properties in the same folder for the file name.
	 * 	<li>If the above fails, ask MiscIO for a localized name of the file name.
	 * 	<li>If the above fails, return the file name without its suffix, or the file name
	 * 		itself if that is empty.
	 * </ol>
	 *
	 * @param file to determine the localized file name for.
	 * @return String of the localized file name, or null if the file passed in is null.
	 */
	public static String getLocalizedFilename(File file)
	{
		if (file == null)
			return null;

		String filename = file.getName();
		Strings strings = null;
		try
		{
			File test = new BetterFile(file.getParentFile(), "index.properties");
			if (test.exists() && test.canRead())
			{
				// Bypasses the master instance, so each folder's index.properties is cached under
				// its own path. Any failure while loading it is ignored and the later fallbacks
				// are used.
				strings = getStrings(test, null, false);
			}
		}
		catch (Exception e)
		{
		}

		if (strings != null)
		{
			String localized = strings.get(filename);
			if (localized != null)
				return localized;
		}

		String mtest = com.t4l.io.MiscIO.getLocalizedName(filename);
		if (mtest != null)
			return mtest;

		// Example: "photo.jpg" gives "photo"; a name like ".jpg" whose stem is empty is returned
		// whole.
		String text = com.t4l.io.MiscIO.getFileNameWithoutSuffix(filename);
		if (text == null || text.length() <= 0)
			text = filename;
		return text;
	}
}
