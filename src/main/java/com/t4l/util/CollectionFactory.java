package com.t4l.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Makes the collections that the document model and the library
 * readers fill, so they are all built in one place.
 */
public class CollectionFactory {

    /**
     * Returns a new, empty Map.
     */
    public static Map getHashMap() {
        return new HashMap();
    }

    /**
     * Counts the keys of a map and of every map nested in it, whether
     * nested as a value or inside a collection value.
     */
    public static int countKeys(Map map) {
        if (map == null)
            return 0;
        int count = 0;
        Iterator i = map.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            count++;
            count += countNested(map.get(key));
        }
        return count;
    }

    private static int countNested(Object value) {
        if (value instanceof Map)
            return countKeys((Map) value);
        if (value instanceof Collection) {
            int count = 0;
            Iterator i = ((Collection) value).iterator();
            while (i.hasNext())
                count += countNested(i.next());
            return count;
        }
        return 0;
    }
}
