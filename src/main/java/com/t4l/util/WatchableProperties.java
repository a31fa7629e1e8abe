/*
 * Notifies registered listeners of every change to a key: put, remove, clear and putAll all pass
 * through firePropertyChange. Old and new values are read through get around each Hashtable call,
 * and getProperty turns any non-string value into a string with toString before falling back to
 * defaults.
 */
package com.t4l.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties that tell PropertyChangeListeners when a value is put or
 * removed; the property name of each event is the key.
 * <P>Values are read through get, so a subclass that stores values in
 * another form (such as references) hands back the real values here too.
 */
public class WatchableProperties extends Properties {

    /**
     * Transient and created on the first add, so a deserialized table starts with no listeners.
     */
    private transient Vector listeners;

    public WatchableProperties() {
        super();
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        if (listeners == null)
            listeners = new Vector();
        // Vector.contains compares with equals, so a listener that is already present, or an equal
        // wrapper, is not added twice.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        if (listeners != null)
            listeners.remove(l);
    }

    protected void firePropertyChange(Object key, Object oldValue, Object newValue) {
        Vector v;
        synchronized (this) {
            if (listeners == null || listeners.size() == 0)
                return;
            // No event fires when nothing changed, for example when "1" is put over an equal "1".
            if (oldValue == newValue || (oldValue != null && oldValue.equals(newValue)))
                return;
            // The list is copied under the lock and the listeners are called outside it, so a
            // listener may add or remove listeners without changing this round.
            v = (Vector) listeners.clone();
        }
        PropertyChangeEvent e = new PropertyChangeEvent(this, String.valueOf(key), oldValue, newValue);
        for (int i = 0; i < v.size(); i++)
            ((PropertyChangeListener) v.get(i)).propertyChange(e);
    }

    public String getProperty(String key) {
        Object value = get(key);
        if (value == null && defaults != null)
            return defaults.getProperty(key);
        return value == null ? null : value.toString();
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public Object put(Object key, Object value) {
        Object oldValue = get(key);
        Object raw = super.put(key, value);
        firePropertyChange(key, oldValue, get(key));
        return raw;
    }

    public Object remove(Object key) {
        Object oldValue = get(key);
        Object raw = super.remove(key);
        // Removing an absent key returns null and fires nothing.
        if (raw != null)
            firePropertyChange(key, oldValue, null);
        return raw;
    }

    public void clear() {
        // The keys are copied first because remove changes the key set, and each removal fires its
        // own event.
        Object[] keys = keySet().toArray();
        for (int i = 0; i < keys.length; i++)
            remove(keys[i]);
    }

    public void putAll(Map t) {
        Iterator i = t.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            put(key, t.get(key));
        }
    }
}
