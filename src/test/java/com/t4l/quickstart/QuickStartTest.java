/*
 * Checks QuickStart's argument parsing and its jar phase by calling its private static methods
 * through reflection. testJarPhase compiles PROBE into a temporary folder and packs its two class
 * files into a jar. It then parses "-jar <path> -debug 2", applies the debug level, and runs
 * doClassInitialization on a separate thread while System.out is captured. The probe's initializer
 * sets probeInitialized only after its wait on the event thread, so a true flag shows that wait
 * finished. The captured text shows which phase ran and how many classes were initialized.
 */
package com.t4l.quickstart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import junit.framework.TestCase;

public class QuickStartTest extends TestCase {

	/**
	 * Set from inside the probe class's initializer; it is public and static so the separately
	 * compiled probe can reach it.
	 */
	public static boolean probeInitialized = false;

	/**
	 * A class found only in the jar written below. Its initializer waits for the event thread,
	 * which itself needs the class: run on another thread, the two would wait for each other.
	 */
	static final String PROBE = "package qsprobe;\n"
			+ "public class Probe {\n"
			+ "	static boolean done;\n"
			+ "	static {\n"
			+ "		com.t4l.awt.MiscAWT.runInEventDispatchThread(true, new Runnable() {\n"
			+ "			public void run() { done = true; }\n"
			+ "		});\n"
			+ "		com.t4l.quickstart.QuickStartTest.probeInitialized = done;\n"
			+ "	}\n"
			+ "}\n";

	/**
	 * Looks up a private one-argument static method of QuickStart by name and parameter type and
	 * invokes it with a null receiver. Anything the method throws comes back wrapped in
	 * InvocationTargetException.
	 */
	private static Object call(String name, Class type, Object arg) throws Exception {
		Method m = QuickStart.class.getDeclaredMethod(name, new Class[] { type });
		m.setAccessible(true);
		return m.invoke(null, new Object[] { arg });
	}

	public void testNoArgumentsMeansRuntimeAndClassPath() throws Exception {
		// With no arguments, the phases are runtime then classpath, in that order.
		assertEquals(Arrays.asList(new String[] { "-runtime", "-classpath" }),
				call("parseArguments", String[].class, new String[0]));
	}

	/**
	 * "-jar" initializes the classes of each jar argument from that jar, only that phase runs,
	 * and it ends though an initializer waits for the event thread.
	 */
	public void testJarPhase() throws Exception {
		// createTempFile reserves a unique name; the file is deleted so the same path can be used
		// as a folder.
		File dir = File.createTempFile("probe", "");
		dir.delete();
		new File(dir, "qsprobe").mkdirs();
		File source = new File(dir, "qsprobe/Probe.java");
		FileOutputStream src = new FileOutputStream(source);
		src.write(PROBE.getBytes("UTF-8"));
		src.close();
		// The running test's class path lets the probe compile against MiscAWT and this class. A
		// return of 0 means compilation succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, new String[] {
				"-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), source.getPath() }));
		File jar = new File(dir, "probe.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The anonymous Runnable in PROBE compiles to its own class, Probe$1, so both class files
		// go into the jar.
		String[] names = { "qsprobe/Probe.class", "qsprobe/Probe$1.class" };
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new JarEntry(names[i]));
			InputStream in = new FileInputStream(new File(dir, names[i]));
			byte[] b = new byte[4096];
			for (int n = in.read(b); n != -1; n = in.read(b))
				out.write(b, 0, n);
			in.close();
		}
		out.close();

		// Saved so the finally block can restore the shared debug level and standard output for
		// other tests.
		long oldDebugging = ClassInitializer.debugging;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			List args = (List) call("parseArguments", String[].class,
					new String[] { "-jar", jar.getPath(), "-debug", "2" });
			call("setDebugLevel", List.class, args);
			assertEquals(2, ClassInitializer.debugging);

			// Output is captured only for the run, and autoflush makes each println reach the
			// buffer.
			System.setOut(new PrintStream(printed, true));
			final List phases = args;
			// The phase runs off the test thread, and the 60-second join turns a deadlock into a
			// failed assertion instead of a hung build. As a daemon, a stuck thread does not keep
			// the JVM alive.
			Thread run = new Thread() {
				public void run() {
					try {
						call("doClassInitialization", List.class, phases);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			run.setDaemon(true);
			run.start();
			run.join(60000);
			assertFalse("the run did not end", run.isAlive());
		} finally {
			System.setOut(oldOut);
			ClassInitializer.debugging = oldDebugging;
		}
		assertTrue(probeInitialized);
		String s = printed.toString();
		assertTrue(s, s.indexOf("Quickstart: initialize jars: start") != -1);
		assertTrue(s, s.indexOf("initialize:" + jar.getPath()) != -1);
		// The two classes are Probe and Probe$1 from the jar. The absence of runtime-phase output
		// shows that only the -jar phase ran.
		assertTrue(s, s.indexOf("2 classes initialized, 0 failed") != -1);
		assertTrue(s, s.indexOf("initialize runtime") == -1);
	}
}
