/*
 * Checks that Pluralizer reads a word list and writes each word followed by those plural
 * candidates that a local spell-check server accepts. The test starts the server and points the
 * service property at its URL. It then writes an input file, runs the constructor, and compares
 * the output lines with the expected list. The expected list is lower-cased, has no blank line and
 * no repeated word. The finally block puts the property back and stops the server.
 */
package com.t4l.spell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JProgressBar;

import junit.framework.TestCase;
import spellcheck.SpellCheckServer;

public class PluralizerTest extends TestCase {

	/** Only the candidates the spell-check service knows are added after each word. */
	public void testPluralsCheckedByService() throws Exception {
		// The server accepts only these five words, so any other plural Pluralizer tries must be
		// left out of the output.
		SpellCheckServer server = new SpellCheckServer(0, new HashSet(Arrays.asList(
				new String[] {"cats", "boxes", "cities", "leaves", "cacti"})));
		// Saved so the finally block can restore the caller's value, or clear the property if it
		// had none.
		String old = System.getProperty("com.t4l.spell.Pluralizer.service");
		System.setProperty("com.t4l.spell.Pluralizer.service", server.getServiceURL());
		try {
			File src = File.createTempFile("words", ".txt");
			File dst = File.createTempFile("plurals", ".txt");
			src.deleteOnExit();
			dst.deleteOnExit();
			PrintStream out = new PrintStream(new FileOutputStream(src));
			out.println("Cat");
			out.println("box");
			// The blank line, and "cat" after "Cat", check that empty lines are skipped and that a
			// word already written, ignoring case, is not written again.
			out.println("");
			out.println("city");
			out.println("leaf");
			out.println("cactus");
			out.println("cat");
			out.close();

			JProgressBar bar = new JProgressBar();
			// The output file is read right after this returns, so the test relies on the
			// constructor finishing all its work before it returns.
			new Pluralizer(src, dst, bar);

			Vector lines = new Vector();
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dst), "ISO-8859-1"));
			for (String line = br.readLine(); line != null; line = br.readLine())
				lines.add(line);
			br.close();
			assertEquals(Arrays.asList(new String[] {"cat", "cats", "box", "boxes", "city", "cities",
					"leaf", "leaves", "cactus", "cacti"}), lines);
			// A bar left at its maximum shows that progress was reported for the whole input.
			assertEquals(bar.getMaximum(), bar.getValue());
		} finally {
			if (old == null)
				System.clearProperty("com.t4l.spell.Pluralizer.service");
			else
				System.setProperty("com.t4l.spell.Pluralizer.service", old);
			server.stop();
		}
	}
}
