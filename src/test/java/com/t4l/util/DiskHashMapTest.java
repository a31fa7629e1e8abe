/*
 * Checks a map that keeps its values in a file: values stored with put come back from get and the
 * file grows once something is stored. A copy made by Java serialization must still read the same
 * values.
 */
package com.t4l.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class DiskHashMapTest extends TestCase {

    public void testStoreAndReadBack() throws Exception {
        File f = File.createTempFile("diskhashmap", ".tmp");
        f.deleteOnExit();
        DiskHashMap map = new DiskHashMap(f);
        Map inner = new HashMap();
        inner.put("Name", "Song");
        map.put("a", inner);
        map.put("b", "first");
        // put returns the value it replaced, so the second put on b hands back first.
        assertEquals("first", map.put("b", "second"));
        assertTrue(f.length() > 0);

        assertEquals(2, map.size());
        assertEquals(inner, map.get("a"));
        assertEquals("second", map.get("b"));
        assertNull(map.get("c"));

        // a map written out and read back finds its values in the same file
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        out.close();
        // Only the map object goes through the byte stream, and the copy answers for both keys a
        // and b.
        DiskHashMap copy = (DiskHashMap) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(2, copy.keySet().size());
        assertEquals("Song", ((Map) copy.get("a")).get("Name"));
        assertEquals("second", copy.get("b"));

        // remove returns the value it took out, the same way put returns the replaced one.
        assertEquals("second", copy.remove("b"));
        assertFalse(copy.containsKey("b"));
        assertEquals(2, CollectionFactory.countKeys(copy));
    }
}
