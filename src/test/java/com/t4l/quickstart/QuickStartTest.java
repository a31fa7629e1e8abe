package com.t4l.quickstart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import junit.framework.TestCase;

public class QuickStartTest extends TestCase {

	static boolean probeInitialized = false;

	public static class Probe {
		static {
			probeInitialized = true;
		}
	}

	private static Object call(String name, Class type, Object arg) throws Exception {
		Method m = QuickStart.class.getDeclaredMethod(name, new Class[] { type });
		m.setAccessible(true);
		return m.invoke(null, new Object[] { arg });
	}

	public void testNoArgumentsMeansRuntimeAndClassPath() throws Exception {
		assertEquals(Arrays.asList(new String[] { "-runtime", "-classpath" }),
				call("parseArguments", String[].class, new String[0]));
	}

	/** "-jar" initializes the classes of each jar argument, and only that phase runs. */
	public void testJarPhase() throws Exception {
		File jar = File.createTempFile("probe", ".jar");
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("com/t4l/quickstart/QuickStartTest$Probe.class"));
		InputStream in = QuickStartTest.class.getResourceAsStream("QuickStartTest$Probe.class");
		byte[] b = new byte[4096];
		for (int n = in.read(b); n != -1; n = in.read(b))
			out.write(b, 0, n);
		in.close();
		out.close();

		long oldDebugging = ClassInitializer.debugging;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			List args = (List) call("parseArguments", String[].class,
					new String[] { "-jar", jar.getPath(), "-debug", "2" });
			call("setDebugLevel", List.class, args);
			assertEquals(2, ClassInitializer.debugging);

			System.setOut(new PrintStream(printed, true));
			call("doClassInitialization", List.class, args);
		} finally {
			System.setOut(oldOut);
			ClassInitializer.debugging = oldDebugging;
		}
		assertTrue(probeInitialized);
		String s = printed.toString();
		assertTrue(s, s.indexOf("Quickstart: initialize jars: start") != -1);
		assertTrue(s, s.indexOf("initialize:" + jar.getPath()) != -1);
		assertTrue(s, s.indexOf("1 classes initialized, 0 failed") != -1);
		assertTrue(s, s.indexOf("initialize runtime") == -1);
	}
}
