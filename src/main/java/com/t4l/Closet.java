package com.t4l;

import java.lang.ref.SoftReference;
import java.util.Vector;

/**
 * The Closet keeps things that are expensive to make so they can be used
 * again: objects stored under a key, and scratch arrays that are borrowed
 * with getIntArray/getByteArray and given back with putIntArray/putByteArray.
 * <p>
 * Everything is held through soft references, so the garbage collector may
 * empty the Closet when memory runs short; a caller always has to cope with
 * get() returning null. Keys are compared with equals() only, so a key class
 * needs no hashCode.
 * <p>
 * A borrowed array has exactly the length asked for, but its contents are
 * whatever the last user left in it.
 */
public class Closet {

	/** The most objects kept under keys; the least recently stored go first. */
	static int MAX_OBJECTS = 200;

	/** The most spare arrays of each kind that are kept. */
	static int MAX_ARRAYS = 16;

	/** How long (in ms) a returned array is kept when no time is given. */
	static long DEFAULT_LIFETIME = 60000;

	static class Entry {
		Object key;
		SoftReference value;
		long expires;

		Entry(Object key, Object value, long expires) {
			this.key = key;
			this.value = new SoftReference(value);
			this.expires = expires;
		}
	}

	/** Keyed objects, the most recently stored first. */
	private static Vector objects = new Vector();
	private static Vector intArrays = new Vector();
	private static Vector byteArrays = new Vector();

	/**
	 * Returns the object stored under the key, or null if there is none or it
	 * has been collected.
	 */
	public static Object get(Object key) {
		synchronized (objects) {
			for (int i = 0; i < objects.size(); i++) {
				Entry e = (Entry) objects.get(i);
				Object value = e.value.get();
				if (value == null) {
					objects.remove(i--);
					continue;
				}
				if (e.key.equals(key))
					return value;
			}
		}
		return null;
	}

	/**
	 * Stores an object under a key, replacing what was stored under an equal
	 * key.
	 */
	public static void put(Object key, Object value) {
		if (key == null)
			return;
		synchronized (objects) {
			for (int i = 0; i < objects.size(); i++) {
				Entry e = (Entry) objects.get(i);
				if (e.value.get() == null || e.key.equals(key))
					objects.remove(i--);
			}
			if (value == null)
				return;
			objects.add(0, new Entry(key, value, Long.MAX_VALUE));
			while (objects.size() > MAX_OBJECTS)
				objects.remove(objects.size() - 1);
		}
	}

	/**
	 * Borrows an int array of exactly the given length.
	 */
	public static int[] getIntArray(int length) {
		Object o = borrow(intArrays, length, true);
		if (o != null)
			return (int[]) o;
		return new int[length];
	}

	/**
	 * Borrows a byte array of exactly the given length.
	 */
	public static byte[] getByteArray(int length) {
		Object o = borrow(byteArrays, length, false);
		if (o != null)
			return (byte[]) o;
		return new byte[length];
	}

	/**
	 * Gives back an int array; the caller must not use it afterwards.
	 */
	public static void putIntArray(int[] array) {
		if (array != null)
			giveBack(intArrays, array, DEFAULT_LIFETIME);
	}

	/**
	 * Gives back a byte array; the caller must not use it afterwards.
	 */
	public static void putByteArray(byte[] array) {
		putByteArray(array, DEFAULT_LIFETIME);
	}

	/**
	 * Gives back a byte array that is kept for at most lifetime milliseconds.
	 */
	public static void putByteArray(byte[] array, long lifetime) {
		if (array != null)
			giveBack(byteArrays, array, lifetime);
	}

	private static Object borrow(Vector pool, int length, boolean ints) {
		long now = System.currentTimeMillis();
		synchronized (pool) {
			for (int i = 0; i < pool.size(); i++) {
				Entry e = (Entry) pool.get(i);
				Object array = e.value.get();
				if (array == null || e.expires < now) {
					pool.remove(i--);
					continue;
				}
				int len = ints ? ((int[]) array).length : ((byte[]) array).length;
				if (len == length) {
					pool.remove(i);
					return array;
				}
			}
		}
		return null;
	}

	private static void giveBack(Vector pool, Object array, long lifetime) {
		long now = System.currentTimeMillis();
		synchronized (pool) {
			for (int i = 0; i < pool.size(); i++) {
				Entry e = (Entry) pool.get(i);
				Object o = e.value.get();
				// an array given back twice must not be lent out twice
				if (o == array)
					return;
				if (o == null || e.expires < now)
					pool.remove(i--);
			}
			long expires = lifetime < 0 || Long.MAX_VALUE - now < lifetime ? Long.MAX_VALUE : now + lifetime;
			pool.add(0, new Entry(null, array, expires));
			while (pool.size() > MAX_ARRAYS)
				pool.remove(pool.size() - 1);
		}
	}
}
