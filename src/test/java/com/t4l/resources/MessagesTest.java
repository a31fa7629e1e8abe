package com.t4l.resources;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import junit.framework.TestCase;

/**
 * Checks the data entries of the message bundle against the forms the code parses.
 */
public class MessagesTest extends TestCase {

	ResourceBundle bundle = ResourceBundle.getBundle("com.t4l.resources.messages", Locale.US);

	public void testArgumentKeysFitStrings() {
		// Strings keeps at most 9 argument markers; more would fail its class initialization.
		StringTokenizer t = new StringTokenizer(bundle.getString("argumentKeys"));
		assertTrue(t.countTokens() > 0 && t.countTokens() <= 9);
	}

	public void testShortcutsParse() {
		Enumeration e = bundle.getKeys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (!key.endsWith("Shortcut"))
				continue;
			String s = bundle.getString(key);
			int i = s.startsWith("*") ? 1 : 0;
			assertTrue(key, s.length() > i);
			char c = s.charAt(i);
			assertTrue(key, Character.isUpperCase(c) || Character.isDigit(c) || c == '[' || c == ']');
			// Any character after the key character may only ask for Shift.
			assertTrue(key, s.length() <= i + 1 || s.substring(i + 1).equals("+"));
		}
	}

	public void testSplashImagesExist() {
		String name = bundle.getString("APPLICATION_SPLASH_IMAGE");
		assertNotNull(getClass().getResource("/com/t4l/frames/resources/" + name));
		name = bundle.getString("splashScreenImage");
		assertNotNull(getClass().getResource("/com/t4l/wb/resources/" + name));
		assertNotNull(getClass().getResource("/com/t4l/wb/share/resources/" + name));
	}
}
