/*
 * Keeps property values behind soft or weak references, so the garbage collector may reclaim a
 * value while its key stays in the table. Every write path (put, setProperty, putAll, load) wraps
 * the value through reference, and every read path (get, getProperty, elements, values) unwraps it
 * through dereference. Once a referent is collected, reads return null for that entry. The inner
 * enumeration, collection and iterator classes give views of the stored values that unwrap each
 * element as it is read.
 */
package com.t4l.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class WatchableWeakProperties extends com.t4l.util.WatchableProperties {

  /**
   * Read by reference at each write, so changing it affects only values stored afterwards;
   * existing entries keep their reference type.
   */
  boolean usingSoftReferences = false;

  public WatchableWeakProperties() {
    super();
  }

  public WatchableWeakProperties(boolean useSoftReferences) {
    this();
    setUsingSoftReferences(useSoftReferences);
  }

  public synchronized boolean isUsingSoftReferences() {
    return usingSoftReferences;
  }

  public synchronized void setUsingSoftReferences(boolean usingSoftReferences) {
    this.usingSoftReferences = usingSoftReferences;
  }

  /**
   * Passes through a value that is already a Reference, so it is never wrapped twice.
   */
  private Reference reference(Object obj) {
    if (obj instanceof Reference) return (Reference) obj;
    if (usingSoftReferences) return new SoftReference(obj);
    else return new WeakReference(obj);
  }

  /**
   * Non-Reference values come back unchanged; a Reference whose referent has been collected yields
   * null.
   */
  private Object dereference(Object obj) {
    if (!(obj instanceof Reference)) return obj;
    if (obj == null) return null;
    return ( (Reference) obj).get();
  }

  public String getProperty(String key) {
    Object obj = dereference(super.getProperty(key));
    return obj == null ? null : obj.toString();
  }

  public String getProperty(String key, String defaultValue) {
    Object obj = dereference(super.getProperty(key, defaultValue));
    return obj == null ? null : obj.toString();
  }

  /**
   * Parses into a plain Properties first, then copies through putAll so each loaded value is
   * wrapped by put.
   */
  public void load(InputStream inStream) throws IOException {
    Properties p = new Properties();
    p.load(inStream);
    putAll(p);
  }

  public Object setProperty(String key, String value) {
    // Returns the previous value unwrapped, or null if it was absent or already collected.
    return dereference(super.put(key, reference(value)));
  }

  public boolean contains(Object value) {
    Object key, obj;
    // Compares unwrapped values from get, matching by identity or equals and skipping entries
    // whose referent is gone.
    for (Enumeration keys = keys(); keys.hasMoreElements(); ) {
      key = keys.nextElement();
      obj = get(key);
      if (obj == null) continue;
      if (obj == value || obj.equals(value)) return true;
    }
    return false;
  }

  public boolean containsValue(Object value) {
    return contains(value);
  }

  public Enumeration elements() {
    return new DereferenceEnumeration(super.elements());
  }

  class DereferenceEnumeration implements Enumeration {
    Enumeration baseEnumeration;
    public DereferenceEnumeration(Enumeration e) {
      baseEnumeration = e;
    }
    public boolean hasMoreElements() {
      return baseEnumeration.hasMoreElements();
    }
    public Object nextElement() {
      Object obj = baseEnumeration.nextElement();
      return WatchableWeakProperties.this.dereference(obj);
    }
  }

  /**
   * Compares the other map's raw values with this map's unwrapped values, so an entry whose
   * referent was collected matches only a null value for that key.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof Map)) return false;
    if (obj == this) return true;
    Map map = (Map) obj;
    if (map.size() != size()) return false;
    Iterator i = map.keySet().iterator();
    Object key, o1, o2;
    while (i.hasNext()) {
      key = i.next();
      if (!containsKey(key)) return false;
      o1 = map.get(key);
      o2 = get(key);
      if (o1 == null && o2 == null) continue;
      if (o1 == null || o2 == null) return false;
      if (o1 == o2 || o1.equals(o2)) continue;
      return false;
    }
    return true;
  }

  public Object get(Object key) {
    if (key == null) throw new NullPointerException("The key is null");
    // Returns null for an absent key without calling super.get.
    if (!super.containsKey(key)) return null;
    Object obj = super.get(key);
    return dereference(obj);
  }

  public Object put(Object key, Object value) {
    return dereference(super.put(key, reference(value)));
  }

  public void putAll(Map t) {
    Iterator i = t.keySet().iterator();
    Object obj;
    while (i.hasNext()) {
      obj = i.next();
      // Calls this.put for each key so every copied value is wrapped.
      put(obj, t.get(obj));
    }
  }

  public Collection values() {
    return new DereferenceCollection(super.values());
  }

  class DereferenceCollection implements Collection {
    Collection c;
    public DereferenceCollection(Collection collection) {
      c = collection;
    }
    public boolean isEmpty() {
      return c.isEmpty();
    }
    public boolean removeAll(Collection c1) {
      boolean modified = false;
      for (Iterator i = iterator(); i.hasNext(); ) {
        if (c1.contains(i.next())) {
          i.remove();
          modified = true;
        }
      }
      return modified;
    }
    public boolean retainAll(Collection c1) {
      boolean modified = false;
      for (Iterator i = iterator(); i.hasNext(); ) {
        if (!c1.contains(i.next())) {
          i.remove();
          modified = true;
        }
      }
      return modified;
    }
    public void clear() {
      c.clear();
    }
    public boolean add(Object o) {
      // Wraps the new element as put does, so the base collection holds only references.
      return c.add(WatchableWeakProperties.this.reference(o));
    }
    public boolean addAll(Collection c1) {
      // The argument is viewed through a DereferenceCollection, so its elements are read unwrapped
      // before being added.
      return c.addAll(new DereferenceCollection(c1));
    }
    public boolean contains(Object o) {
      Object obj;
      for (Iterator i = iterator(); i.hasNext(); ) {
        obj = i.next();
        if (obj == null) continue;
        if (obj == o || obj.equals(o)) return true;
      }
      return false;
    }
    public boolean containsAll(Collection c1) {
      for (Iterator i = c1.iterator(); i.hasNext(); ) {
        if (!contains(i.next())) return false;
      }
      return true;
    }
    public Iterator iterator() {
      return new DereferenceIterator(c.iterator());
    }
    public boolean remove(Object o) {
      Iterator i = c.iterator();
      Object raw, actual;
      while (i.hasNext()) {
        raw = i.next();
        // Matching uses the unwrapped value, but removal passes the raw reference object, which is
        // what the base collection holds.
        actual = WatchableWeakProperties.this.dereference(raw);
        if (actual == null) continue;
        if (actual == o || actual.equals(o)) {
          c.remove(raw);
          return true;
        }
      }
      return false;
    }
    /**
     * Counts stored entries, including any whose referent has been collected; those read as null
     * through the iterator.
     */
    public int size() {
      return c.size();
    }
    public Object[] toArray() {
      return toArray(new Object[size()]);
    }
    public Object[] toArray(Object[] a) {
      int size = this.size();
      // Allocates a new array of the same component type when the given one is too short.
      if (a.length < size)
      a = (Object[]) Array.
          newInstance(
              a.getClass().getComponentType(), size);
      int i = 0;
      for (Iterator it = iterator(); it.hasNext(); ) {
        a[i++] = it.next();
      }
      // Marks the end with null when the array is longer, e.g. length 5 and size 3 sets a[3] to
      // null.
      if (a.length > size) {
        a[size] = null;
      }
      return a;
    }
  }

  class DereferenceIterator implements Iterator {
    Iterator i;
    public DereferenceIterator(Iterator iterator) {
      this.i = iterator;
    }
    public boolean hasNext() {
      return i.hasNext();
    }
    public void remove() {
      // Delegates to the base iterator, so removeAll and retainAll remove entries from the backing
      // collection.
      i.remove();
    }
    public Object next() {
      Object obj = i.next();
      if (obj instanceof Reference) return ( (Reference) obj).get();
      else return obj;
    }
  }
}
