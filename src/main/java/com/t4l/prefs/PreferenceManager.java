/*
 * Keeps string-valued settings in a Properties map that is loaded from and saved through a storage
 * handler. Typed getters and setters encode numbers, dates, colors, rectangles, images and paints
 * as strings, sometimes spread over derived sub-keys such as key+".x". Every read funnels through
 * getString, which checks SystemConfiguration defaults once per key (tracked in a static set
 * shared by all instances), then this manager's map, then its backups, then the caller's default.
 * Every write funnels through setString, which fires PropertyChangeEvents and mirrors
 * "System."-prefixed keys into JVM system properties. Static instances serve the whole
 * application, and ProtectedPreferenceManager wraps roaming so that each value is also kept under
 * a "protected." key.
 */
package com.t4l.prefs;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Encrypt;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.Proxy;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

/**
 * This allows other classes to store their settings in a manner very similar to the Properties class.
 * <p>
 */
public class PreferenceManager
{
    public static boolean debugging = true;

    /**
     * Default property key that, when true, makes getString fall back to the given default for keys that have no
     * system default.
     * <p>
     */
    public static final String RESET_ALL_PREFERENCES = "reset.all";

    /**
     * This is the "roaming" Preference manager. These are preferences that should roam with the user.
     */
    public static PreferenceManager roaming = null;

    /**
     * This is the "nonroaming" Preference manager. These are preferences that should not roam with the user.
     */
    public static PreferenceManager nonroaming = new PreferenceManager("Tech4Learning.pref", false, true, true);

    /**
     * This handles hidden preferences settings
     */
    public static PreferenceManager hidden = null;

    /**
     * Wraps the roaming manager. Values set here are stored under their key and also under "protected."+key. When
     * getting a value, the normal key is consulted first; if that yields the default, the "protected."+key value is
     * returned.
     * <p>
     */
    public static PreferenceManager protectedManager = null;

    /**
     * Shared preferences store network settings.
     * <p>
     */
    public static final PreferenceManager shared = new PreferenceManager("Tech4Learning Network Settings.pref", true,
        true, true);

    /**
     * This is the set of keys that have already been checked against the system default properties.
     * <p>
     */
    private static final HashSet defaultPropertiesConsulted = new HashSet();

    /**
     * Computed once when the class loads. It is true only when the default property parses as true
     * under Boolean's case-insensitive rule. When true, getString stores the caller's default for
     * any key that has no system default on its first lookup, which replaces the saved value.
     */
    private static final boolean resetAllPreferences = SystemConfiguration.getDefaultProperty(RESET_ALL_PREFERENCES) != null
        && new Boolean(SystemConfiguration.getDefaultProperty(RESET_ALL_PREFERENCES)).booleanValue();

    /**
     * Holds the live values of this manager. getData hands out this same object, and load replaces
     * it during construction.
     */
    private Properties data = new Properties();

    private String name = null;

    /**
     * Stays null when the file handler cannot be built and for ProtectedPreferenceManager. In that
     * case load yields an empty map, save returns false, and canWrite returns false through its
     * catch.
     */
    PreferenceStorageHandler handler;

    /**
     * Other managers are consulted in insertion order when a key is missing here. setString(key,
     * null) also removes the key from them, saveToBackups copies all entries into them, and
     * clear(true, ...) clears them.
     */
    private Vector backups = new Vector();

    public void addBackup(PreferenceManager pm)
    {
        // No duplicate check is made, and the position in the list sets lookup priority for
        // containsKey and getString.
        backups.add(pm);
    }

    public void setName(String name)
    {
        // Only the field changes; the storage handler and the file it reads or writes are
        // unaffected.
        this.name = name;
    }

    /**
     * Registers the provided PreferenceHandler with the Mac preferences menu if possible; otherwise returns an Action
     * for it.
     * <p>
     */
    public static Action addPreferenceHandler(final PreferenceHandler p)
    {
        // Uses Ctrl+comma as the default accelerator for the fallback menu action.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.CTRL_MASK);
        return addPreferenceHandler(p, ks);
    }

    /**
     * Registers the provided PreferenceHandler with the Mac preferences menu if possible; otherwise returns an Action
     * for it.
     * <p>
     */
    public static Action addPreferenceHandler(final PreferenceHandler p, KeyStroke shortcut)
    {
        // Returns null when one of the Mac handlers took the handler, because the system
        // Preferences menu then opens it. Callers must therefore accept null and add no menu item
        // of their own.
        Action prefAction;

        // Building the handler is itself the registration. Any Throwable, including linkage errors
        // from classes that are not available, drops through to the next option.
        try
        {
            new Mac141PrefsHandler(p);
            return null;
        }
        catch (Throwable e)
        { /* ignore */
        }

        try
        {
            new Mac131PrefsHandler(p);
            return null;
        }
        catch (Throwable e)
        { /* ignore */
        }

        // This is the cross-platform fallback: the handler is registered for the shared
        // preferences window, and the returned action opens that window.
        PreferencesInstantiator.addPreferenceHandler(p);
        prefAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                PreferencesInstantiator.showPreferencesWindow();
            }
        };

        // The action's label comes from the default localized strings table.
        prefAction.putValue(Action.NAME, Strings.getDefaultStrings().get("PreferenceManager.PreferencesMenu"));
        // A null shortcut leaves the action without an accelerator.
        if (shortcut != null) prefAction.putValue(Action.ACCELERATOR_KEY, shortcut);

        return prefAction;
    }

    public static boolean isInitialized()
    {
        // nonroaming is created when the class loads, so in practice this reports whether
        // initialize has created roaming.
        if (roaming == null || nonroaming == null) return false;
        return true;
    }

    /**
     * This determines if the key is defined. It uses getString(key, null) == null or not.
     * <p>
     */
    public boolean isDefined(String key)
    {
        if (key == null) return false;
        // Going through getString means the first check of a key may copy a system default into
        // this manager's data. Backups are also consulted. Because the default here is null,
        // reset.all never stores anything on this path.
        String s = getString(key, null);
        if (s == null) return false;
        return true;
    }

    /**
     * Makes initialize take effect at most once. A later call is ignored even if the first call
     * passed null names and created nothing.
     */
    private static boolean triedBefore = false;

    /**
     * This initializes the roaming, protected and hidden preference managers.
     * <p>
     */
    public static void initialize(String roamingName, String hiddenName)
    {
        if (triedBefore == true) return;
        triedBefore = true;

        if (roaming == null && roamingName != null)
        {
            // The roaming store is read and written with console output and saved at shutdown. The
            // protected wrapper shares its data and writes through to it.
            roaming = new PreferenceManager(roamingName, true, true, true);
            protectedManager = new ProtectedPreferenceManager(roaming);
        }

        if (hidden == null && hiddenName != null)
        {
            // Hidden preferences are built with includeOutput false, so no handler message is
            // printed for them.
            hidden = new PreferenceManager(hiddenName, true, false, true);
        }

        Proxy.initialize();

        /**
         * Check for low resolution mode
         */
        if (roaming != null && roaming.getBoolean("low.res.mode", false) == true)
        {
            // low.res.mode works as a one-shot request. It turns low resolution on for this run,
            // is cleared so the next launch starts normally, and leaves low.res.mode.test set to
            // true.
            Application.LOW_RESOLUTION_MODE = true;
            roaming.setBoolean("low.res.mode", false);
            roaming.setBoolean("low.res.mode.test", true);
        }
    }

    public boolean canWrite()
    {
        try
        {
            // A null handler throws here, and the catch turns that into false.
            return handler.canWrite();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean containsKey(String s)
    {
        // Backups are searched by default.
        return containsKey(s, true);
    }

    public boolean containsKey(String s, boolean consultBackups)
    {
        // Only stored entries count here. Unlike getString, system default properties are not
        // consulted.
        if (data.containsKey(s) == true) return true;
        if (consultBackups == true && backups != null)
        {
            // The search is depth-first: each backup also searches its own backups before the next
            // one is tried.
            for (int i = 0; i < backups.size(); i++)
            {
                PreferenceManager pm = (PreferenceManager) (backups.get(i));
                if (pm != null)
                {
                    boolean found = pm.containsKey(s, true);
                    if (found == true) return true;
                }
            }
            return false;
        }
        return false;
    }

    public PreferenceManager(String name, boolean roaming, boolean includeOutput, boolean saveChanges)
    {
        // Callers may pass a null name; it becomes "Unknown" and goes to the file handler under
        // that name.
        if (name == null) name = "Unknown";

        // handler has no initializer and is not assigned before this point in this constructor, so
        // this branch runs on every construction.
        if (handler == null)
        {
            try
            {
                // The last argument is always true, whatever saveChanges says.
                handler = new FilePreferenceHandler(name, roaming, includeOutput, true);
            }
            catch (Throwable t)
            {
                /**
                 * Unable to create any handler; this manager will neither read nor write
                 */
                System.err.println("name: " + name);
                System.err.println("roaming: " + roaming);
                System.err.println("includeOutput: " + includeOutput);
                ErrorManager.println(t);
                // With no handler, load returns an empty map and save returns false, so the
                // manager still works in memory.
                handler = null;
            }
        }

        if (includeOutput == true)
        {
            if (handler != null) System.out.println("PreferenceManager: Assigned Preference Handler: " + handler);
            else
                System.out.println("PreferenceManager: Preference Handler = null.  Can neither read nor write.");
        }

        // Replaces the empty map from the field initializer with the stored values, or with an
        // empty map on failure.
        this.data = load();

        Enumeration e = data.keys();
        while (e.hasMoreElements())
        {
            String key = (String) (e.nextElement());
            // Stored "System." entries become JVM system properties with the prefix stripped. For
            // example, "System.http.proxyHost"=h sets the system property "http.proxyHost" to h at
            // load time.
            if (key.startsWith("System.") == true)
            {
                /**
                 * Load the key into the system as well
                 */
                String systemKey = key.substring("System.".length());
                System.getProperties().put(systemKey, data.getProperty(key));
            }
        }
        // The hook runs in its own thread when the JVM shuts down.
        if (saveChanges == true) Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                // The comparison is by identity, since equals is not overridden here. The shared
                // manager is therefore never saved by its hook and needs an explicit save call.
                if (!PreferenceManager.shared.equals(PreferenceManager.this)) save();
            }
        });
    }

    /**
     * Loads immediately through the given handler. Unlike the file constructor, it mirrors no
     * "System." keys and registers no shutdown hook.
     */
    public PreferenceManager(PreferenceStorageHandler handler)
    {
        this.handler = handler;
        data = load();
    }

    /**
     * Entries from the system default family go in first, and stored keys are added only when not
     * already present, so defaults win over saved values. For example, default a.b=1 with data
     * a.b=2 and a.c=3 gives a.b=1 and a.c=3. Backups are not searched, and the match is a plain
     * prefix test, so "a" also matches "ab.x".
     */
    public Properties getFamily(String keyPrefix)
    {
        Properties p = new Properties();
        Properties defaultProperties = SystemConfiguration.getDefaultFamily(keyPrefix);
        if (defaultProperties != null)
        {
            Enumeration de = defaultProperties.keys();
            while (de.hasMoreElements())
            {
                String key = (String) (de.nextElement());
                String value = defaultProperties.getProperty(key);
                p.put(key, value);
            }
        }
        Enumeration e = data.keys();
        while (e.hasMoreElements())
        {
            String s = (String) (e.nextElement());
            if (s.startsWith(keyPrefix) == true && p.containsKey(s) == false) p.put(s, data.get(s));
        }
        return p;
    }

    public void renameFamily(String oldPrefix, String newPrefix)
    {
        // Enumerating a clone lets the loop put and remove entries in data without disturbing the
        // enumeration.
        Enumeration e = ((Properties) data.clone()).keys();
        Properties p = new Properties();
        while (e.hasMoreElements())
        {
            String s = (String) (e.nextElement());
            if (s.startsWith(oldPrefix) == true)
            {
                String newKey = MiscIO.replaceFirstText(s, oldPrefix, newPrefix);
                // A key is left as it is when replaceFirstText returns null or the same text, so
                // it is not removed.
                if (newKey == null || newKey.equals(s)) continue;
                // The change is made straight on data, so no listeners fire and "System."
                // mirroring is not applied.
                data.put(newKey, data.get(s));
                data.remove(s);
            }
        }
    }

    /**
     * Removes every stored key that starts with family, directly from data. Backups, listeners and
     * JVM system properties are left untouched.
     */
    public void deleteFamily(String family)
    {
        Enumeration e = data.keys();
        Properties p = new Properties();
        while (e.hasMoreElements())
        {
            String s = (String) (e.nextElement());
            if (s.startsWith(family) == true) data.remove(s);
        }
    }

    /**
     * Uses the given map itself as this manager's data, so later changes on either side are seen
     * by both. No handler is set, so save returns false.
     */
    public PreferenceManager(String name, Properties properties)
    {
        if (properties == null) properties = new Properties();
        data = properties;
        this.name = name;
    }

    public Date getDate(String key, Date defaultDate)
    {
        // The value is stored as milliseconds since the epoch, with -1 used as the not-found
        // marker. A stored -1, or unparsable text, also yields defaultDate.
        Date date = new Date();
        long time = getLong(key, -1);
        if (time == -1) return defaultDate;
        date.setTime(time);
        return date;
    }

    public void setDate(String key, Date value)
    {
        // value must be non-null.
        setLong(key, value.getTime());
    }

    /**
     * Unlike setString(key, null), this fires no listeners and leaves backups untouched.
     */
    public void remove(String key)
    {
        if (key == null) return;
        data.remove(key);
        if (key.startsWith("System.") == true)
        {
            /**
             * Remove the key from the system as well
             */
            String systemKey = key.substring("System.".length());
            // Keeps the mirrored JVM property consistent with the removal.
            System.getProperties().remove(systemKey);
        }
    }

    public boolean setBoolean(String key, boolean b)
    {
        // Stores "true" or "false" and returns setString's changed flag.
        return setString(key, new Boolean(b).toString());
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        try
        {
            // new Boolean(String) yields true only for "true" in any letter case. A stored "yes"
            // therefore reads as false, not as defaultValue.
            Boolean b = new Boolean(getString(key, "" + defaultValue));
            defaultValue = b.booleanValue();
        }
        catch (Exception e)
        { /* ignore */
        }
        return defaultValue;
    }

    public void putAll(Properties p)
    {
        if (p == null) return;
        // Goes straight into data, so no listeners fire and no "System." keys are mirrored.
        data.putAll(p);
    }

    public void saveToBackups()
    {
        if (backups == null) return;
        for (int i = 0; i < backups.size(); i++)
        {
            PreferenceManager p = (PreferenceManager) (backups.get(i));
            // Each backup receives every entry of this manager, overwriting its values for the
            // same keys. The backups are not saved to storage here.
            if (p != null && data != null) p.putAll(data);
        }
    }

    public Properties getData()
    {
        // Returns the live map rather than a copy, so changes made through it bypass listeners and
        // mirroring.
        return data;
    }

    public File getFile(String key, File defaultValue)
    {
        // The value is read as a path string, and a File is returned without checking that it
        // exists.
        String s = getString(key, null);
        if (s == null) return defaultValue;
        return new File(s);
    }

    /**
     * Makes getString consult the system default properties again for every key.
     * <p>
     */
    public static void resetToINI()
    {
        // The consulted set is static, so every manager re-reads system defaults on the next
        // lookup of each key.
        defaultPropertiesConsulted.clear();
    }

    public String getString(String key, String defaultValue)
    {
        /**
         * First check to see if we should consult the default differently
         */
        if (!defaultPropertiesConsulted.contains(key))
        {
            // The set is shared by all managers, so only the first manager to look up a key in a
            // run gets a chance to adopt the system default.
            defaultPropertiesConsulted.add(key);
            String systemDefaultPref = SystemConfiguration.getDefaultProperty(key);
            // Under reset.all, the caller's default stands in for a missing system default. A null
            // default still leads to nothing being stored.
            if (systemDefaultPref == null && resetAllPreferences == true) systemDefaultPref = defaultValue;

            if (systemDefaultPref != null)
            {
                /**
                 * Put in the value into the data structure so that it is retrieved when saved
                 */
                data.setProperty(key, systemDefaultPref);
                // The system default replaces any saved value on the first lookup. For example,
                // with x=5 saved and a default property x=3, the first call returns 3 and data
                // then holds 3.
                return systemDefaultPref;
            }
        }
        if (data.containsKey(key) == false)
        {
            // The first backup whose own map holds the key answers through its getString. Because
            // the key is already in the shared set by now, that call skips the default step.
            for (int i = 0; i < backups.size(); i++)
            {
                PreferenceManager backup = (PreferenceManager) (backups.get(i));
                if (backup != null && backup.data != null && backup.data.containsKey(key) == true)
                {
                    String value = ((PreferenceManager) (backups.get(i))).getString(key, defaultValue);
                    return value;
                }
            }
            return defaultValue;
        }
        return data.getProperty(key);
    }

    public int getInt(String key, int defaultValue)
    {
        // Passing the default as text means a missing key parses back to defaultValue.
        String s = getString(key, Integer.toString(defaultValue));
        if (s == null) return defaultValue;
        try
        {
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            try
            {
                float f = Float.parseFloat(s);
                // Decimal text is rounded by adding 0.5 and truncating toward zero. So "2.6" gives
                // 3, "2.4" gives 2 and "-2.6" gives -2.
                return (int) (f + 0.5f);
            }
            catch (Exception e1)
            { /* ignore */
            }
            return defaultValue;
        }
    }

    public void setInt(String key, int v)
    {
        // The null text makes the parse in setInt fail, so v itself is stored.
        setInt(key, null, v);
    }

    public long getLong(String key, long defaultValue)
    {
        // There is no decimal fallback here, so "2.5" yields defaultValue. A null string also
        // throws NumberFormatException and yields the default.
        String s = getString(key, Long.toString(defaultValue));
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public void setLong(String key, long value)
    {
        setLong(key, null, value);
    }

    /**
     * Stores the parsed text when it is a valid long, otherwise the third argument. So ("k", "42",
     * 7) stores "42", while ("k", "abc", 7) or a null text stores "7".
     */
    public void setLong(String key, String value, long defaultValue)
    {
        try
        {
            defaultValue = Long.parseLong(value);
        }
        catch (Exception e)
        { /* ignore */
        }
        setString(key, Long.toString(defaultValue));
    }

    /**
     * Follows the same rule as setLong: valid integer text wins, otherwise defaultValue is stored.
     */
    public void setInt(String key, String value, int defaultValue)
    {
        try
        {
            defaultValue = Integer.parseInt(value);
        }
        catch (Exception e)
        { /* ignore */
        }
        setString(key, Integer.toString(defaultValue));
    }

    public float getFloat(String key, float defaultValue)
    {
        // A missing key yields defaultValue through its own text form, and text that will not
        // parse also gives defaultValue.
        String s = getString(key, Float.toString(defaultValue));
        if (s == null) return defaultValue;
        try
        {
            return Float.parseFloat(s);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public void setFloat(String key, float v)
    {
        setFloat(key, null, v);
    }

    public void setFloat(String key, String value, float defaultValue)
    {
        // A null text skips parsing and stores defaultValue.
        if (value != null)
        {
            try
            {
                defaultValue = Float.parseFloat(value);
            }
            catch (Exception e)
            { /* ignore */
            }
        }
        setString(key, Float.toString(defaultValue));
    }

    public double getDouble(String key, double defaultValue)
    {
        // Works like getFloat but at double precision.
        String s = getString(key, Double.toString(defaultValue));
        if (s == null) return defaultValue;
        try
        {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public void setDouble(String key, double v)
    {
        setDouble(key, null, v);
    }

    public void setDouble(String key, String value, double defaultValue)
    {
        // A null text skips parsing and stores defaultValue.
        if (value != null)
        {
            try
            {
                defaultValue = Double.parseDouble(value);
            }
            catch (Exception e)
            { /* ignore */
            }
        }
        setString(key, Double.toString(defaultValue));
    }

    public void clear()
    {
        // Keeps the "protected" family and leaves backups untouched.
        clear(false, new String[]{
            "protected"
        });
    }

    public void clear(boolean clearBackupsToo, String[] omittedFamilies)
    {
        // Entries to keep are copied out before data is wiped, then put back. The match is by
        // prefix, so "protected" also keeps "protectedX". No listeners fire and JVM system
        // properties stay set.
        Properties preservedValues = null;
        {
            /**
             * Keep track of any values that should not be cleared
             */
            if (omittedFamilies != null)
            {
                Enumeration e = data.keys();
                while (e.hasMoreElements())
                {
                    String key = (String) (e.nextElement());
                    for (int i = 0; i < omittedFamilies.length; i++)
                        if (omittedFamilies[i] != null && key.startsWith(omittedFamilies[i]) == true)
                        {
                            /**
                             * Move this into preservedValues which needs to be created
                             */
                            if (preservedValues == null) preservedValues = new Properties();
                            preservedValues.put(key, data.get(key));
                        }
                }
            }
        }
        data.clear();
        if (preservedValues != null) data.putAll(preservedValues);
        if (clearBackupsToo)
        {
            // Each backup is cleared with clearBackupsToo set, so the whole backup chain is
            // emptied.
            for (int i = 0; i < backups.size(); i++)
                ((PreferenceManager) (backups.get(i))).clear(true, omittedFamilies);
        }
    }

    public void setColor(String key, Color c)
    {
        // A null color removes the key. Otherwise the packed ARGB int is stored, so opaque red is
        // stored as -65536.
        if (c == null) setString(key, null);
        else
            setInt(key, c.getRGB());
    }

    public Color getColor(String key, Color defaultColor)
    {
        String s = getString(key, null);
        if (s == null) return defaultColor;
        // new Color(int) reads only the low 24 bits, so the color returned is always opaque.
        int t = getInt(key, -1);
        try
        {
            return new Color(t);
        }
        catch (Exception e)
        { /* ignore */
        }
        return defaultColor;
    }

    public void setPaint(String key, Paint p)
    {
        // Only one form is kept per key: storing a color clears the texture sub-keys, and storing
        // a texture clears the color key.
        if (p instanceof Color)
        {
            setColor(key, (Color) (p));
            setTexturePaint(key, null);
        }
        else if (p instanceof IsTexturePaint)
        {
            setColor(key, null);
            setTexturePaint(key, p);
        }
        else
        {
            // Any paint that is neither a Color nor an IsTexturePaint is rejected.
            throw new IllegalArgumentException("PreferenceManager: Asked to set unsupported paint of type " + p.getClass());
        }
    }

    public Paint getPaint(String key, Paint defaultValue)
    {
        // A stored texture image takes priority over a color. Only this manager's own data is
        // checked, not its backups.
        if (containsKey(key + ".texture.image", false) == true) return getTexturePaint(key, defaultValue);
        if (containsKey(key, false) == true)
        {
            // When a color is stored, defaultValue must be a Color or null for this cast.
            return getColor(key, (Color) (defaultValue));
        }
        else return defaultValue;
    }

    private void setTexturePaint(String key, Paint p)
    {
        if (p == null)
        {
            // Clears the image, which also deletes any image file written for it, and clears the
            // anchor rectangle's sub-keys.
            setImageAsFile(key + ".texture.image", null);
            setRectangle2D(key + ".texture.anchorrect", null);
        }
        else if (p instanceof IsTexturePaint)
        {
            IsTexturePaint t = (IsTexturePaint) p;
            setImageAsFile(key + ".texture.image", t.getImage());
            setRectangle2D(key + ".texture.anchorrect", t.getAnchorRect());
        }
        else
        {
            TexturePaint t = (TexturePaint) p;
            setImageAsFile(key + ".texture.image", t.getImage());
            setRectangle2D(key + ".texture.anchorrect", t.getAnchorRect());
        }
    }

    private Paint getTexturePaint(String key, Paint defaultValue)
    {
        // Both parts are needed. If either the image or the anchor is missing, defaultValue is
        // returned.
        BufferedImage txtr = getImage(key + ".texture.image", null);
        Rectangle2D anchor = getRectangle2D(key + ".texture.anchorrect", null);
        if (txtr == null || anchor == null) return defaultValue;
        return new CachingTexturePaint(txtr, anchor);
    }

    public void setImage(String key, BufferedImage image)
    {
        // A null image removes the key.
        if (image == null)
        {
            setString(key, null);
            return;
        }

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The image is serialized to bytes and stored as Base64 text, which getImage decodes.
            MiscAWT.cache(image, out);
            out.close();

            byte[] o = out.toByteArray();
            String s = Encrypt.base64Encode(o);
            setString(key, s);
        }
        catch (Exception e)
        {
            // On failure the stack trace is printed and the key keeps its previous value.
            e.printStackTrace();
        }
    }

    public void setImageAsFile(String key, BufferedImage image)
    {
        if (image == null)
        {
            // Removing also deletes the image file named after the key, if one exists beside the
            // preference file.
            setString(key, null);
            if (handler == null) return;
            File pfile = handler.getFile();
            if (pfile != null)
            {
                File tfile = new File(pfile.getParentFile(), key);
                if (tfile.exists() == true) tfile.delete();
            }
            return;
        }

        try
        {
            File pfile = handler == null ? null : handler.getFile();
            // Falls back to inline Base64 storage when there is no handler, no file, or no support
            // for external resources.
            if (handler == null || handler.supportExternalResources() == false || pfile == null)
            {
                setImage(key, image);
                return;
            }
            // The image file is named after the key and placed beside the preference file. For
            // example, /u/X.pref and key "bg.texture.image" give /u/bg.texture.image. Its absolute
            // path is what gets stored.
            File tfile = new File(pfile.getParentFile(), key);
            if (tfile.exists() == true) tfile.delete();
            MiscAWT.cache(image, tfile);

            setString(key, tfile.getAbsolutePath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public BufferedImage getImage(String key, BufferedImage defaultValue)
    {
        try
        {
            String s = getString(key, null);
            if (s == null) return defaultValue;

            // The stored text is first tried as a path, so images saved as files are read back
            // from disk.
            File tfile = new File(s);
            if (tfile.exists() == true && tfile.canRead() == true)
            {
                BufferedImage image = MiscAWT.uncache(null, tfile, key);
                if (image != null) return image;
            }

            // If the path is not readable or yields no image, the same text is decoded as Base64
            // for inline storage. Any failure returns defaultValue.
            byte[] in = Encrypt.base64Decode(s);
            ByteArrayInputStream bis = new ByteArrayInputStream(in);
            BufferedImage image = MiscAWT.uncache(null, bis, null);
            bis.close();

            if (image != null) return image;
            return defaultValue;
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public void setDimension(String key, Dimension dimension)
    {
        // Width and height go to the sub-keys key+".width" and key+".height". Null removes both.
        if (dimension != null)
        {
            setInt(key + ".width", dimension.width);
            setInt(key + ".height", dimension.height);
        }
        else
        {
            setString(key + ".width", null);
            setString(key + ".height", null);
        }
    }

    public void setPoint(String key, Point point)
    {
        // point must be non-null. The coordinates go to key+".x" and key+".y".
        setInt(key + ".x", point.x);
        setInt(key + ".y", point.y);
    }

    public void setFile(String key, File file)
    {
        setString(key, file != null ? file.getPath() : null);
    }

    public Rectangle getRectangle(String key, Rectangle defaultValue)
    {
        try
        {
            String s = getString(key, null);
            if (s == null) return defaultValue;
            // Expects four whitespace-separated integers such as "10 20 300 200". Fewer tokens or
            // non-integer text fall to the catch and return defaultValue.
            StringTokenizer st = new StringTokenizer(s);
            return new Rectangle(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
                Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public void setRectangle(String key, Rectangle value)
    {
        // Stores "x y w h" under the key itself, or removes the key when value is null.
        if (value == null) setString(key, null);
        else
            setString(key, value.x + " " + value.y + " " + value.width + " " + value.height);
    }

    public void setRectangle2D(String key, Rectangle2D value)
    {
        if (value == null)
        {
            // Clearing also removes the plain key, which is where setRectangle stores its text
            // form.
            setString(key, null);
            setString(key + ".x", null);
            setString(key + ".y", null);
            setString(key + ".width", null);
            setString(key + ".height", null);
        }
        else
        {
            // Each coordinate gets its own double-valued sub-key.
            setDouble(key + ".x", value.getX());
            setDouble(key + ".y", value.getY());
            setDouble(key + ".width", value.getWidth());
            setDouble(key + ".height", value.getHeight());
        }
    }

    public Rectangle2D getRectangle2D(String key, Rectangle2D defaultValue)
    {
        try
        {
            // All four sub-keys must exist, in this manager or a backup, or defaultValue is
            // returned. System defaults are not seen by containsKey.
            if (containsKey(key + ".x") == false) return defaultValue;
            if (containsKey(key + ".y") == false) return defaultValue;
            if (containsKey(key + ".width") == false) return defaultValue;
            if (containsKey(key + ".height") == false) return defaultValue;

            return new Rectangle2D.Double(getDouble(key + ".x", 0), getDouble(key + ".y", 0), getDouble(key + ".width",
                0), getDouble(key + ".height", 0));
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public Dimension getDimension(String key, Dimension defaultValue)
    {
        try
        {
            // Both sub-keys must exist, with backups consulted. Unexpected errors are logged
            // before defaultValue is returned.
            if (containsKey(key + ".width") == false) return defaultValue;
            if (containsKey(key + ".height") == false) return defaultValue;

            return new Dimension(getInt(key + ".width", -1), getInt(key + ".height", -1));
        }
        catch (Exception e)
        {
            ErrorManager.println(e);
        }
        return defaultValue;
    }

    public Point getPoint(String key, Point defaultValue)
    {
        try
        {
            // Unlike getDimension, only this manager's own data is checked for the sub-keys.
            if (containsKey(key + ".x", false) == false) return defaultValue;
            if (containsKey(key + ".y", false) == false) return defaultValue;

            return new Point(getInt(key + ".x", -1), getInt(key + ".y", -1));
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public boolean setString(String key, String value)
    {
        // The old value is read through getString, which can first copy a system default into
        // data. In that case the change is measured against that default.
        PropertyChangeEvent evt = new PropertyChangeEvent(this, key, getString(key, null), value);
        if (value == null)
        {
            /**
             * Remove from backups too
             */
            if (backups != null)
                for (int i = 0; i < backups.size(); i++)
                {
                    PreferenceManager p = (PreferenceManager) (backups.get(i));
                    // Backups holding the key lose it too, through their remove, which fires no
                    // listeners for them.
                    if (p != this && p != null && p.data.containsKey(key) == true) p.remove(key);
                }
            Object old = data.remove(key);
            // Returns false and fires nothing when this manager had no such key, even if a backup
            // lost it.
            if (old == null) return false;
            firePropertyChangeListener(evt);
            return true;
        }
        Object old = data.setProperty(key, value);
        boolean returnValue;
        // Reports true for a new key or a different value. Listeners are notified only in that
        // case.
        if (old == null) returnValue = true; // This Preference had not existed before
        else
            returnValue = !old.equals(value);

        if (key.startsWith("System.") == true && value != null)
        {
            /**
             * Load the key into the system as well
             */
            String systemKey = key.substring("System.".length());
            // Keeps the JVM property in step with a "System." key as it is set.
            System.getProperties().put(systemKey, value);
        }
        if (returnValue == true) firePropertyChangeListener(evt);
        return returnValue;
    }

    public void setEncryptedString(String key, String value)
    {
        String enc = value;
        try
        {
            // Null and empty values are stored without encoding. A null value therefore removes
            // the key.
            if (enc != null && enc.equals("") == false) enc = Encrypt.encodeString(value);
        }
        catch (IOException e)
        { /* ignore */
        }
        setString(key, enc);
    }

    public String getEncryptedString(String key, String defaultValue)
    {
        String s = getString(key, defaultValue);
        // A stored value equal to defaultValue is returned as it is, without decoding. Text that
        // fails to decode also yields defaultValue.
        if (s != null && s.equals(defaultValue) == false)
        {
            String dec;
            try
            {
                dec = Encrypt.decodeString(s);
                return dec;
            }
            catch (Exception e)
            { /* ignore */
            }
            return defaultValue;
        }
        else
            return defaultValue;
    }

    public Properties load()
    {
        if (handler == null)
        {
            System.err.println("No handler was associated with this PreferenceManager.");
            return new Properties();
        }
        Properties data;
        {
            try
            {
                // Any Throwable from the handler is printed and replaced by an empty map, so
                // construction continues.
                data = handler.load();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                data = new Properties();
            }
        }
        return data;
    }

    /**
     * Run in the order added at the start of every save, before the handler check. They can
     * therefore push values into data before it is written.
     */
    Vector saveRunnables = new Vector();

    public void addSaveHook(Runnable r)
    {
        saveRunnables.add(r);
    }

    public boolean save()
    {
        // The hooks run even when there is no handler or the write later fails.
        if (saveRunnables.size() > 0)
            for (int i = 0; i < saveRunnables.size(); i++)
            {
                Runnable r = (Runnable) (saveRunnables.get(i));
                r.run();
            }

        if (handler == null) return false;
        // Returns true only when the handler is writable and its save did not throw.
        if (handler.canWrite())
        {
            try
            {
                handler.save(data);
                return true;
            }
            catch (Throwable t)
            {
                ErrorManager.println(t);
                return false;
            }
        }
        // Hidden stores get a shorter message without the handler's description.
        if (handler.isHidden() == true) System.err.println("A hidden preference handler could not write any data.");
        else
            System.err.println("The following preference handler could not write any data, so your preferences cannot be saved:\n"
                + handler);
        return false;
    }

    public static JComboBox getJVMComboBox()
    {
        try
        {
            // The method returns null on systems other than Mac, or when Info.plist holds no
            // JVMVersion.
            final String current = getJVMVersion();
            if (current == null) return null;
            final JComboBox combo = new JComboBox();
            combo.addItem("1.3*");
            combo.addItem("1.4*");
            // If the current version matches neither prefix, the first item added stays selected.
            if (current.startsWith("1.3") == true) combo.setSelectedIndex(0);
            if (current.startsWith("1.4") == true) combo.setSelectedIndex(1);
            // The listener is attached after the initial selection so that setting it does not
            // write the file. Each later change rewrites Info.plist at once.
            combo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        setJVMVersion(combo.getSelectedItem().toString());
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
            return combo;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * This returns the JVM version that is in the Info.plist file. It reads in the Info.plist file looking for it and then returns what is in the string
     * right after it.
     * <p>
     */
    public static String getJVMVersion() throws Exception
    {
        String[] info = getJVMBlocks();
        if (info == null) return null;
        // The middle block is exactly the text between the JVMVersion entry's <string> tags.
        return info[1];
    }

    /**
     * This saves the String newText as the JVMVersion in the Info.plist file. This doesn't check to ensure that the Java version is actually installed!
     * <p>
     */
    public static boolean setJVMVersion(String newText) throws Exception
    {
        String[] info = getJVMBlocks();
        if (info == null) return false;
        // Joining the three blocks with a new middle rewrites the whole file, leaving all other
        // text unchanged.
        info[1] = newText;
        MiscIO.writeFile(plist, info[0] + info[1] + info[2]);
        return true;
    }

    /**
     * Assigned as a side effect of getJVMBlocks, so setJVMVersion writes to the file that was just
     * read.
     */
    private static File plist;

    private static String[] getJVMBlocks() throws Exception
    {
        if (OSTricks.usingMac == false) return null;

        // Walks three levels up from the class path entry. For A/Contents/Resources/Java/app.jar
        // this reaches A/Contents, and Info.plist is looked for there.
        String path = SystemConfiguration.getJavaClassPath();
        File file = new File(path);
        file = file.getParentFile();
        file = file.getParentFile();
        file = file.getParentFile();
        file = new File(file, "Info.plist");
        if (file.exists() == false) return null;

        plist = file;

        String data = MiscIO.readFile(file).toString();
        if (data.indexOf("JVMVersion") != -1)
        {
            // Splits the file around the value. For
            // "...<key>JVMVersion</key><string>1.4*</string>...", blocks[0] ends at "<string>",
            // blocks[1] is "1.4*" and blocks[2] starts at "</string>".
            String lowerHalf = data.substring(0, data.indexOf("JVMVersion"));
            data = data.substring(lowerHalf.length());
            String upperHalf = data.substring(data.indexOf("</string>"));
            data = data.substring(0, data.length() - upperHalf.length());
            // The cut at the last '>' before the first "</string>" moves the key and opening tag
            // into the first block.
            String snippet = data.substring(0, data.lastIndexOf(">") + 1);
            lowerHalf += snippet;
            data = data.substring(snippet.length());

            String[] blocks = new String[3];
            blocks[0] = lowerHalf;
            blocks[1] = data;
            blocks[2] = upperHalf;

            return blocks;
        }
        return null;
    }

    Vector listeners = new Vector();

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        // Listeners already present, by equals, are not added again.
        if (listeners.contains(listener) == false) listeners.add(listener);
    }

    public void firePropertyChangeListener(PropertyChangeEvent evt)
    {
        // Listeners are called synchronously on the caller's thread, in order. An exception from
        // one skips the rest and reaches the setString caller.
        for (int i = 0; i < listeners.size(); i++)
        {
            PropertyChangeListener pcl = (PropertyChangeListener) (listeners.get(i));
            pcl.propertyChange(evt);
        }
    }

    /**
     * This is a protected PreferenceManager. When setting, it stores the value under the key and also under
     * "protected."+key in the delegate manager. When getting, it returns the normal value unless that equals the
     * provided default, in which case the "protected."+key value is returned.
     * <p>
     */
    static class ProtectedPreferenceManager
        extends PreferenceManager
    {
        /**
         * Holds all real data. This wrapper's own map is an empty one from construction and is
         * never used for lookups.
         */
        PreferenceManager delegateManager;

        public ProtectedPreferenceManager(PreferenceManager delegateManager)
        {
            // With a null handler, the inherited constructor's call to the overridden load runs
            // before delegateManager is set.
            super((PreferenceStorageHandler) null);
            this.delegateManager = delegateManager;
        }

        /**
         * Writes the value under the plain key and again under "protected."+key. The return value
         * reflects only the second write, so a key that already starts with "protected" reports
         * false because it was just set.
         */
        public boolean setString(String key, String value)
        {
            /**
             * Set normally
             */
            delegateManager.setString(key, value);
            if (key.startsWith("protected") == false) key = "protected." + key;
            return delegateManager.setString(key, value);
        }

        /**
         * Typed getters inherited from the base class call this override, so they get the fallback
         * too. A plain value that is null or equals defaultValue counts as missing. For example,
         * with only protected.a=7 stored, getInt("a", 0) returns 7.
         */
        public String getString(String key, String defaultValue)
        {
            String ret = delegateManager.getString(key, defaultValue);
            if (ret != null && ret.equals(defaultValue) == false) return ret;
            if (key.startsWith("protected") == false) key = "protected." + key;
            return delegateManager.getString(key, defaultValue);
        }

        public boolean canWrite()
        {
            // Writability is that of the delegate's handler.
            return delegateManager.canWrite();
        }

        public void clear()
        {
            // The delegate's clear keeps the "protected" family, so the fallback copies survive.
            delegateManager.clear();
        }

        public void clear(boolean clearBackupsToo, String[] omittedFamilies)
        {
            delegateManager.clear(clearBackupsToo, omittedFamilies);
        }

        public boolean containsKey(String s, boolean consultBackups)
        {
            // Only the protected copy counts, so a key stored solely under its plain name reports
            // false.
            if (s.startsWith("protected") == false) s = "protected." + s;
            return delegateManager.containsKey(s, consultBackups);
        }

        public boolean containsKey(String s)
        {
            if (s.startsWith("protected") == false) s = "protected." + s;
            return delegateManager.containsKey(s);
        }

        public void deleteFamily(String family)
        {
            // Only the protected copies are deleted, and the plain keys remain.
            if (family.startsWith("protected") == false) family = "protected." + family;
            delegateManager.deleteFamily(family);
        }

        public Properties getData()
        {
            // Returns the delegate's live map, holding both plain and protected keys.
            return delegateManager.getData();
        }

        public Properties load()
        {
            // delegateManager is still null during the superclass constructor's load call, so that
            // call takes the base path and gets an empty map.
            if (delegateManager != null) return delegateManager.load();
            return super.load();
        }

        public void remove(String key)
        {
            // Only the protected copy is removed, so getString still returns the plain value when
            // one exists.
            if (key.startsWith("protected") == false) key = "protected." + key;
            delegateManager.remove(key);
        }

        public void renameFamily(String oldPrefix, String newPrefix)
        {
            // Both prefixes are moved into the protected namespace, so only the protected copies
            // are renamed.
            if (oldPrefix.startsWith("protected") == false) oldPrefix = "protected." + oldPrefix;
            if (newPrefix.startsWith("protected") == false) newPrefix = "protected." + newPrefix;
            delegateManager.renameFamily(oldPrefix, newPrefix);
        }

        public boolean save()
        {
            // Save hooks added to this wrapper are not run; only the delegate's hooks and handler
            // are used.
            return delegateManager.save();
        }

        public void saveToBackups()
        {
            // Copies the delegate's data into the delegate's own backups.
            delegateManager.saveToBackups();
        }
    }
}
