/*
 * Checks that a LocalizedSpinner re-reads its tooltip when its locale changes, using a base
 * properties file and a Spanish one written to a fresh temporary folder.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Properties;

import junit.framework.TestCase;

public class LocalizedSpinnerTest extends TestCase {

	public void testUpdateLocaleSwitchesTheTooltip() throws Exception {
		// createTempFile reserves a unique name; deleting that file and calling mkdirs turns the
		// name into a folder.
		File dir = File.createTempFile("spinner", "");
		dir.delete();
		dir.mkdirs();
		File base = new File(dir, "spinner.properties");
		write(base, "sizeTip", "Size");
		write(new File(dir, "spinner_es.properties"), "sizeTip", "Tama\u00f1o");

		Strings strings = Strings.getLoadStrings(base, Locale.ENGLISH);
		LocalizedSpinner spinner = new LocalizedSpinner(strings, "size");
		assertEquals("Size", spinner.getToolTipText());

		spinner.updateLocale(new Locale("es"));
		assertEquals("Tama\u00f1o", spinner.getToolTipText());
	}

	private static void write(File f, String key, String value) throws Exception {
		Properties p = new Properties();
		p.setProperty(key, value);
		FileOutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
	}
}
