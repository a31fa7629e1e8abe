package com.t4l.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers: calling a static method of a class known only by its
 * name, and finding the name of a constant.
 */
public class Reflection {

	private Reflection() {
	}

	/**
	 * Calls a public static method without arguments.
	 * @return what the method returned
	 * @throws Exception if the class or method doesn't exist, or the method
	 * throws (its exception is passed on)
	 */
	public static Object invokeStaticMethod(String className, String methodName) throws Exception {
		Class c = Class.forName(className);
		Method m = c.getMethod(methodName, new Class[0]);
		try {
			return m.invoke(null, new Object[0]);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof Exception)
				throw (Exception) t;
			if (t instanceof Error)
				throw (Error) t;
			throw e;
		}
	}

	/**
	 * Returns the name of the public static field of a class that holds the
	 * given value, for example "TYPE_INT_ARGB" for BufferedImage and 2. If no
	 * field holds it, the value itself is returned as a string.
	 */
	public static String nameStaticField(Class c, Object value) {
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (!Modifier.isStatic(fields[i].getModifiers()))
				continue;
			try {
				Object v = fields[i].get(null);
				if (v != null && v.equals(value))
					return fields[i].getName();
			} catch (Exception e) {
				// not readable: skip it
			}
		}
		return String.valueOf(value);
	}
}
