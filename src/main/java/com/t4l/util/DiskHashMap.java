package com.t4l.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map that keeps its values in a file, so large tables (such as a photo
 * or music library) need not stay in memory.
 * <P>Each value put is serialized to the end of the file; the map itself
 * holds only the keys and where each value lies. A value is read back the
 * first time it is asked for and kept in memory after that.
 * <P>The map can itself be serialized: what is written is the file's name
 * and the positions of the values, so a map read back finds its values in
 * the same file as long as that file is kept. Values must be Serializable.
 */
public class DiskHashMap extends AbstractMap implements Serializable {

    private static final long serialVersionUID = 1L;

    File file;

    /** key -> long[] { offset, length } of the value in the file. */
    Hashtable positions = new Hashtable();

    transient Hashtable cache = new Hashtable();
    transient RandomAccessFile raf;

    /**
     * @param file the file to keep the values in. Whatever it held before
     * is discarded. If null, a temporary file is made that is deleted when
     * the program exits.
     */
    public DiskHashMap(File file) {
        try {
            if (file == null) {
                file = File.createTempFile("diskmap", ".tmp");
                file.deleteOnExit();
            }
            this.file = file;
            getFile().setLength(0);
        } catch (IOException e) {
            throw new RuntimeException("Cannot write " + file + ": " + e.getMessage());
        } finally {
            closeFile();
        }
    }

    private RandomAccessFile getFile() throws IOException {
        if (raf == null)
            raf = new RandomAccessFile(file, "rw");
        return raf;
    }

    private void closeFile() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
            }
            raf = null;
        }
    }

    public synchronized int size() {
        return positions.size();
    }

    public synchronized boolean containsKey(Object key) {
        return positions.containsKey(key);
    }

    /**
     * @throws RuntimeException if the value cannot be read from the file.
     */
    public synchronized Object get(Object key) {
        if (key == null)
            return null;
        Object value = cache.get(key);
        if (value != null)
            return value;
        long[] position = (long[]) positions.get(key);
        if (position == null)
            return null;
        try {
            byte[] data = new byte[(int) position[1]];
            RandomAccessFile f = getFile();
            f.seek(position[0]);
            f.readFully(data);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            value = in.readObject();
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("Cannot read \"" + key + "\" from " + file + ": " + e);
        } finally {
            closeFile();
        }
        cache.put(key, value);
        return value;
    }

    /**
     * Writes the value to the end of the file.
     * @throws IllegalArgumentException if the value cannot be serialized.
     */
    public synchronized Object put(Object key, Object value) {
        Object old = positions.containsKey(key) ? get(key) : null;
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            data = bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot store \"" + key + "\": " + e);
        }
        try {
            RandomAccessFile f = getFile();
            long offset = f.length();
            f.seek(offset);
            f.write(data);
            positions.put(key, new long[] { offset, data.length });
        } catch (IOException e) {
            throw new RuntimeException("Cannot write \"" + key + "\" to " + file + ": " + e);
        } finally {
            closeFile();
        }
        cache.remove(key);
        return old;
    }

    public synchronized Object remove(Object key) {
        if (!positions.containsKey(key))
            return null;
        Object old = get(key);
        positions.remove(key);
        cache.remove(key);
        return old;
    }

    public synchronized void clear() {
        positions.clear();
        cache.clear();
    }

    public Set keySet() {
        return new AbstractSet() {
            public int size() {
                return DiskHashMap.this.size();
            }

            public boolean contains(Object o) {
                return containsKey(o);
            }

            public Iterator iterator() {
                final Iterator keys = positions.keySet().iterator();
                return new Iterator() {
                    Object current;

                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    public Object next() {
                        current = keys.next();
                        return current;
                    }

                    public void remove() {
                        keys.remove();
                        cache.remove(current);
                    }
                };
            }
        };
    }

    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                return DiskHashMap.this.size();
            }

            public Iterator iterator() {
                final Iterator keys = keySet().iterator();
                return new Iterator() {
                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    public Object next() {
                        Object key = keys.next();
                        return new AbstractMap.SimpleEntry(key, get(key)) {
                            public Object setValue(Object value) {
                                put(getKey(), value);
                                return super.setValue(value);
                            }
                        };
                    }

                    public void remove() {
                        keys.remove();
                    }
                };
            }
        };
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        cache = new Hashtable();
    }

}
