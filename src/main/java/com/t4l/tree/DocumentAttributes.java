package com.t4l.tree;

import com.t4l.awt.SerializableShape;
import com.t4l.io.ResourceManager;
import com.t4l.util.CollectionFactory;
import com.t4l.util.Strings;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Class which manages a hashtable of attributes/properties for
 * a selectable object.
 */
public class DocumentAttributes
{
    // Attributes
    /** The table of key-Value pairs */
    protected Map table = null;

    /** The table of transient key names */
    protected transient Vector transientProperties;

    /**
     * Constructor for class.
     */
    DocumentAttributes()
    {
    }

    /**
     * Returns a copy of the entries whose key starts with keyPrefix, taken under the table lock,
     * or null when nothing was ever stored. Keys set through setValue are lower-case, so a
     * mixed-case prefix matches none of them.
     */
    Hashtable getFamily(String keyPrefix)
    {
        if (table == null) return null;

        Hashtable t = new Hashtable();

        synchronized (table)
        {
            Set keys = table.keySet();

            for (Iterator i = keys.iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                if (key.startsWith(keyPrefix))
                    t.put(key, table.get(key));
            }

            return t;
        }
    }

    /**
     * Get how many objects were created up to and including this one.
     */
    long getUniqueID()
    {
        return uniqueID;
    }

    /**
     * Determine if this object is currently selected.
     */
    boolean isSelected()
    {
        return selected;
    }

    /**
     * Set the state of whether this object is currently indicated.
     */
    void setIndicated(boolean indicatedState)
    {
        indicated = indicatedState;
    }

    /**
     * Set the state of whether this object is currently selected.
     */
    void setSelected(boolean selectedState)
    {
        selected = selectedState;
    }

    /**
     * Determine if this object has the mouse pointer over it.
     */
    boolean isIndicated()
    {
        return indicated;
    }

    /**
     * Clear all values for this instance and assign them to the values
     * of the source.
     */
    void assignValues(DocumentAttributes source)
    {
        // Without this guard the table would be replaced by an empty map before copying, and since
        // source is this, every value would be lost.
        if (source == this) return;

        // A fresh map, so later puts and removes on either object do not reach the other; the
        // value objects themselves are shared.
        table = CollectionFactory.getHashMap();

        if (source.table != null)
            synchronized (table)
            {
                table.putAll(source.table);
            }

        transientProperties = new Vector();

        if (source.transientProperties != null)
            transientProperties.addAll(source.transientProperties);

        // Otherwise the cached name would still report the old name. No change events are fired
        // for the copied values.
        clearCachedValues();
    }

    /**
     * Clears the cahced values of stored properties because they are
     * being reassigned.
     */
    protected void clearCachedValues()
    {
        name = null;
    }

    /** Whether the current object is selected or not */
    boolean selected = false;

    /** the number of objects created up to and including this */
    static long uniqueCtr = 1;

    /**
     * the number of this object assigned during construction.  Applied to
     * the local variables.
     */
    long uniqueID = uniqueCtr++;

    /** whether the current object currently has the mouse pointer over it */
    boolean indicated = false;

    static final String NAME_KEY = "name";

    void readObjectData(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        // The read order must match writeObjectData exactly: ID, selected, indicated, value map,
        // transient map. The stored ID replaces the one taken from the counter at construction.
        uniqueID = in.readLong();
        selected = in.readBoolean();
        indicated = in.readBoolean();
        table = (Map) in.readObject();
        // Turns the XMLShell wrappers written for non-serializable values back into objects before
        // the transient keys are added.
        resolveReferences();
        Map transients = (Map) in.readObject();
        int size = transients.size();
        int x = 0;

        Iterator i = transients.keySet().iterator();

        try
        {
            // Stops after size keys even if the iterator offers more. A NoSuchElementException
            // ends the loop early, and the remaining transient values are dropped after logging.
            while (i.hasNext() && x < size)
            {
                x++;

                Object obj = i.next();

                if (obj instanceof String)
                {
                    String key = (String) obj;
                    // Each key is lower-cased, marked transient and stored through setValue, so
                    // listeners are notified.
                    setTransientValue(key, transients.get(key));
                } else if (obj == null)
                {
                    System.err.println("Transient key was null");
                    throw new NullPointerException();
                } else
                {
                    System.err.println("Transient key was a "
                            + obj.getClass().getName() + ":\n" + obj);
                    throw new ClassCastException();
                }
            }
        } catch (java.util.NoSuchElementException e)
        {
            System.err.println("x=" + x + " size=" + size);
            com.t4l.error.ErrorManager.println(e);
        }
    }

    /**
     * Output the value settings for this object to the given xml
     * output stream.
     *
     * @param out the xml output stream
     * @param offset how to indent the text
     * @param rm out of process file cacher
     */
    void outputTable(PrintStream out, String offset, ResourceManager rm, java.util.Iterator keys, DocumentNode root)
    {
        // The caller must hold the table lock and make sure table is not null; outputXML does
        // both. Keys must be Strings or the cast fails.
        while (keys.hasNext())
        {
            String key = (String) keys.next();
            java.lang.Object value = table.get(key);

            // Transient names are kept lower-case, so the key is lower-cased before the check.
            // Transient values never reach the XML.
            if (transientProperties != null
                    && transientProperties.contains(key.toLowerCase()))
                continue;

            String text = null;
            boolean handled = false;

            if (value instanceof DocumentNode && root != null)
            {
                DocumentNode treeRoot = ((DocumentNode) value).getDocument().getRoot();

                // A node from the same tree is written as its ID in a number tag. Nodes from other
                // trees fall through to XMLUtils.encode like any other value.
                if (treeRoot == root)
                {
                    handled = true;
                    text = offset + "<key>" + key + "</key>\n" + offset + "<number>" + ((DocumentNode) value).getID() + "</number>";
                }
            }

            if (!handled)
                text = offset + "<key>" + key + "</key>\n" + offset + XMLUtils.encode(value, rm);

            out.println(text);
        }
    }

    /**
     * Determines if the values stored in this object are equivalent
     * to that stored in the object given for <strong>obj</strong>.
     */
    boolean valuesEqual(DocumentAttributes obj, boolean transientValuesMustAlsoBeEqual)
    {
        // Side effect: both objects get an empty transient list if they had none, so the counts
        // below can use it.
        if (transientProperties == null) transientProperties = new Vector();
        if (obj.transientProperties == null)
            obj.transientProperties = new Vector();

        int myCount = 0;
        int theirCount = 0;

        // The counts leave out transient names and assume each one has an entry in the table.
        // Example: 5 entries with 2 transient names give 3.
        if (table != null)
            myCount = table.size() - transientProperties.size();

        if (obj.table != null)
            theirCount = obj.table.size() - obj.transientProperties.size();

        // A zero count returns before the lock, which also keeps a null table from being locked.
        if (myCount != theirCount)
            return false;
        else if (myCount == 0)
            return true;

        synchronized (table)
        {
            Set set = table.keySet();
            Iterator iter = set.iterator();

            for (; iter.hasNext();)
            {
                Object key = iter.next();

                // Transient keys are compared only when asked. Extra keys in the other table are
                // caught by the count check, not here.
                if (!transientValuesMustAlsoBeEqual && isTransientKey(key.toString()))
                    continue;

                if (!obj.table.containsKey(key))
                    return false;

                // Values are compared with equals, unlike setValue, which compares DocumentNode
                // values by identity. Stored values are never null, because setValue removes the
                // key on null.
                if (!table.get(key).equals(obj.table.get(key)))
                    return false;
            }  // end for
        }  // end synchronized block

        return true;
    }

    void writeObjectData(ObjectOutputStream out)
            throws IOException
    {
        out.writeLong(uniqueID);
        out.writeBoolean(selected);
        out.writeBoolean(indicated);

        // Requires a non-null table. Transient values are always written here, so readObjectData
        // can always read two maps.
        synchronized (table)
        {
            writeObjectMapData(out, table, true);
        }
    }

    void writeObjectMapData(ObjectOutputStream out, Map map,
            boolean addTransient)
            throws IOException
    {
        Map values = CollectionFactory.getHashMap();
        Map transients = CollectionFactory.getHashMap();
        Iterator iter = map.entrySet().iterator();

        // Bin items into transient and non-transient maps
        for (; iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Object key = entry.getKey();
            Object value = entry.getValue();

            // Entries with a null key or value are dropped.
            if (key != null && value != null)
            {
                if (transientProperties != null
                        && transientProperties.contains(key))
                {
                    // Transient values are kept only when they are serializable and not AWT
                    // components; others are left out. Either way the loop skips the non-transient
                    // handling.
                    if (addTransient
                            && (value instanceof java.io.Serializable)
                            && !(value instanceof Component))
                    {
                        transients.put(key, value);
                    }
                    continue;
                }

                // A DocumentNode under the link key is written as its ID in a Long, so the node
                // itself is not serialized with this map.
                if (key.equals("link") && value instanceof DocumentNode)
                {
                    value = new Long(((DocumentNode) value).getID());
                } // end if
                // Serializable is tested first, so a shape that is already serializable is stored
                // as is; only other shapes are wrapped.
                if (value instanceof Serializable)
                {
                    values.put(key, value);
                } else if (value instanceof java.awt.Shape)
                {
                    values.put(key, new SerializableShape((java.awt.Shape) value));
                } else
                {
                    // Anything else is stored as XML text with its own temporary resource manager.
                    // resolveReferences decodes it after reading.
                    com.t4l.io.TempFileResourceManager srm = new com.t4l.io.TempFileResourceManager();
                    values.put(key, new XMLShell(XMLUtils.encode(value, srm), srm));
                }  // endif
            }  //end if
        }  // end for

        out.writeObject(values);

        if (addTransient)
            out.writeObject(transients);
    }

    void resolveReferences()
    {
        Set set = null;

        // Requires a non-null table. readObjectData calls this right after reading the map.
        synchronized (table)
        {
            set = table.keySet();

            Iterator iter = set.iterator();

            for (; iter.hasNext();)
            {
                Object value = null;
                Object key = iter.next();
                value = table.get(key);

                if (value instanceof XMLShell)
                {
                    XMLShell xml = (XMLShell) value;
                    // Expects text shaped like one XML element. Example: " <t>abc</t> " gives type
                    // "t" and body "abc". A missing end tag makes indexOf return -1, and substring
                    // then throws.
                    String text = xml.getText().trim();
                    text = text.substring(text.indexOf("<") + 1);  // remove initial <
                    String type = text.substring(0, text.indexOf(">"));
                    text = text.substring(text.indexOf(">") + 1);
                    text = text.substring(0, text.indexOf("</" + type + ">"));
                    // Only the value of a key that is already present is replaced, so the key set
                    // being iterated gains no entries.
                    table.put(key, XMLUtils.decode(type, text, xml.getTable()));
                } // end if
            }  // end for
        }  // end synchronized
    }  // end resolveReferences

    /**
     * Output the value settings for this object to the given xml
     * output stream.
     *
     * @param out the xml output stream
     * @param offset how to indent the text
     * @param rm out of process file cacher
     */
    void outputXML(PrintStream out, String offset, ResourceManager rm, Document doc)
    {
        // Writes nothing when no values were ever stored. doc must not be null.
        if (table == null) return;

        synchronized (table)
        {
            Set set = table.keySet();
            Iterator iter = set.iterator();

            outputTable(out, offset, rm, iter, doc.getRoot());
        }  // end synchronized
    }

    /**
     * Locates all of the key-value pairs in a given tag and places them in
     * the given map.
     *
     * @param tag the tag to scan for values
     */
    static void loadKeys(XMLTag tag, Map resources, Map P_map)
    {
        for (int index = 0; index < tag.getTagCount(); index++)
        {
            XMLTag child = tag.getTag(index);

            // Locate a <key>
            if (child.getName().equalsIgnoreCase("key"))
            {
                String key = child.getValue();

                // A key consumes the next sibling tag as its value.
                index++;

                if (index >= tag.getTagCount())
                    System.err.println("There was a dangling key "
                            + "\"" + key + "\" with no value following it.");
                else
                {
                    child = tag.getTag(index);

                    if (child.getName().equalsIgnoreCase("key"))
                    {
                        System.err.println("There were two keys in a row in "
                                + "the XML data structure.  The first key "
                                + "\"" + key + "\" will be ignored.");
                        // Steps back so the loop's increment lands on the second key, which then
                        // pairs with the tag that follows it.
                        index--;
                    } else if (child.getName().equalsIgnoreCase("child"))
                    {
                        // <child> values are skipped
                    } else
                    {
                        try
                        {
                            java.lang.Object obj = XMLUtils.decode(child, resources);

                            // A null result is dropped. It is reported only for keys other than
                            // preview and large_preview.
                            if (obj != null)
                            {
                                // Strips ".snippet" and then ".button". Example:
                                // "a.button.snippet" becomes "a", but "a.snippet.button" becomes
                                // "a.snippet". The key match is case-sensitive.
                                if (key.equals("name"))
                                {
                                    String s = obj.toString();

                                    if (s.endsWith(".snippet"))
                                        s = s.substring(0, s.length() - ".snippet".length());
                                    if (s.endsWith(".button"))
                                        s = s.substring(0, s.length() - ".button".length());

                                    obj = s;
                                }

                                // Keys are stored as read; they are not lower-cased as setValue
                                // does.
                                P_map.put(key, obj);
                            } else if (!key.equalsIgnoreCase("large_preview")
                                    && !key.equalsIgnoreCase("preview"))
                                System.err.println("Was unable to decode <" + key
                                        + "> " + child.getValue() + " </" + key
                                        + ">.  This property was not "
                                        + "loaded.");
                        } catch (Exception e)
                        {
                            // A failing pair is logged and skipped, and the remaining pairs still
                            // load.
                            System.err.println("An error occurred while parsing "
                                    + "the following:");
                            XMLUtils.println(System.err, child, "\t");
                            com.t4l.error.ErrorManager.println(e);
                        }
                    }  // end if/elseif/else
                }  // end if/else
            }  // end if
        }  // end for
    }  // end loadKeys

    void loadKeys(XMLTag tag, Hashtable resources)
    {
        // Values go straight into the table, without the lock, without change events and without
        // resetting the cached name.
        if (table == null)
            table = CollectionFactory.getHashMap();

        loadKeys(tag, resources, table);
    }

    /** The cached name of this object */
    private String name = null;

    /**
     * Gets the name of this object.
     *
     * @return the reference name for this object
     */
    String getName()
    {
        // Caches the first result, including the default name when none is stored. Storing a name
        // through setValue does not refresh the cache; only setName and clearCachedValues do.
        if (name == null)
        {
            name = (String) getValue(NAME_KEY);
            if (name == null)
                name = getDefaultName();
        }

        return name;
    }

    /**
     * Renames the current object.
     *
     */
    void setName(String newName)
    {
        // Passing null removes the stored name and clears the cache, so the next getName falls
        // back to the default.
        name = newName;
        setValue(NAME_KEY, newName);
    }

    /**
     * Gets the default name for the selectable objects.
     */
    public static String getDefaultName()
    {
        return Strings.getDefaultStrings().get("SelectableObject.DefaultObjectName");
    }

    /**
     * Obtain a transient value.  These can be set using the
     * setTransientValue method.
     */
    Object getTransientValue(String key)
    {
        // Transient values share the table with ordinary ones; being transient only affects what
        // is written out.
        return getValue(key);
    }

    /**
     * Obtain reference to the table of transient values.
     */
    Map getTransientValues()
    {
        // A new map on every call. Transient names with no stored value are left out.
        Map newTable = CollectionFactory.getHashMap();

        if (transientProperties == null)
            return newTable;

        for (int index = 0; index < transientProperties.size(); index++)
        {
            String key = transientProperties.get(index).toString();

            if (key != null)
            {
                Object v = getValue(key);

                if (v != null)
                    newTable.put(key, v);
            }  // end if
        }  //  end for

        return newTable;
    }

    /**
     * Obtain a value that was set using the setValue method.
     */
    java.lang.Object getValue(String key)
    {
        if (table == null) return null;

        // Keys are matched case-insensitively by lower-casing. A null key throws.
        key = key.toLowerCase();

        return table.get(key);
    }

    /**
     * Determines if the given type of value is considered transient.
     */
    boolean isTransientKey(String key)
    {
        if (transientProperties == null) return false;

        return transientProperties.contains(key.toLowerCase());
    }

    /**
     * Sets whether this value is transient.
     */
    boolean setTransient(String key, boolean newState)
    {
        // Changes only the mark, not the stored value. Returns whether the set of transient names
        // changed.
        key = key.toLowerCase();

        if (newState)
        {
            if (transientProperties == null)
                transientProperties = new Vector();

            if (transientProperties.contains(key))
                return false;
            else
            {
                transientProperties.add(key);
                return true;
            }
        } else
        {
            if (transientProperties == null)
                return false;
            else if (transientProperties.contains(key))
            {
                transientProperties.remove(key);
                return true;
            } else
                return false;
        }  // end if/else
    }  // end setTransient

    /**
     * Sets a value as transient meaning it is not written out with the
     * XML output of this object.
     *
     * @return true if the stored value changes.
     */
    boolean setTransientValue(String key, Object value)
    {
        if (transientProperties == null)
            transientProperties = new Vector();

        key = key.toLowerCase();

        // The key is marked transient even when value is null, which removes the stored value.
        if (!transientProperties.contains(key))
            transientProperties.add(key);

        // True only when the stored value changed, not when only the transient mark was added.
        return setValue(key, value);
    }

    /**
     * Copies transient properties using the <strong>map</strong> as a
     * description of the properties to set.
     */
    void setTransientValues(Map map)
    {
        for (Iterator i = map.keySet().iterator(); i.hasNext();)
        {
            Object objKey = i.next();

            String key = objKey.toString();

            // Each entry goes through setTransientValue, so a change event can fire for each key.
            if (key != null)
                setTransientValue(key, map.get(key));
        }
    }

    /**
     * Adds an object property to a map of property values they currently have
     * for this object.
     */
    boolean setValue(String key, Object obj)
    {
        if (table == null)
            table = CollectionFactory.getHashMap();

        key = key.toLowerCase();
        boolean changed = false;
        Object oldValue = null;

        synchronized (table)
        {
            // Null removes the key. This counts as a change only if the key was present.
            if (obj == null)
            {
                if (table.containsKey(key))
                {
                    oldValue = table.get(key);
                    changed = true;
                }

                table.remove(key);
            } else
            {
                oldValue = table.get(key);

                // DocumentNode values are compared by identity, so replacing a node with an equal
                // but distinct node still counts as a change. Other values use equals.
                if (oldValue == null)
                    changed = true;
                else if (oldValue instanceof DocumentNode &&
                        obj instanceof DocumentNode)
                    changed = oldValue != obj;
                else
                    changed = !oldValue.equals(obj);

                table.put(key, obj);
            }  // end if/else
        }

        // Fired after the lock is released, with the lower-cased key.
        if (changed)
            firePropertyChanged(key, oldValue, obj);

        return changed;
    }

    /** The list of interfaces who wish to be notified of property changes */
    transient java.util.Vector listeners = null;

    /**
     * Adds a listener to the list of property change observers.
     */
    void addPropertyChangeListener(PropertyChangeListener listener)
    {
        if (listeners == null)
            listeners = new java.util.Vector();

        // A listener registered twice is kept only once, so a single removal detaches it.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Removes a listener from the list of property change observers.
     */
    void removePropertyChangeListener(PropertyChangeListener listener)
    {
        if (listeners == null) return;
        listeners.remove(listener);
    }

    /**
     * Notifies all interested parties that a property has changed.
     *
     * @param key the label for what value was changed
     * @param oldValue the old value of the property
     * @param newValue the new value of the property
     */
    void firePropertyChanged(String key, Object oldValue, Object newValue)
    {
        if (listeners == null)
            return;

        // Each listener gets its own event. An exception from one listener is printed, and the
        // rest are still notified.
        for (int index = 0; index < listeners.size(); index++)
        {
            PropertyChangeListener l = (PropertyChangeListener) listeners.get(index);

            try
            {
                l.propertyChange(new PropertyChangeEvent(this, key, oldValue,
                        newValue));
            } catch (Exception e)
            {
                e.printStackTrace();
            }  // end catch
        }  // end for
    }
}
