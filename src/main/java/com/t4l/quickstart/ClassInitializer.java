package com.t4l.quickstart;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Loads every class of the Java runtime, and loads and initializes every class
 * of the class path or of a jar, so that a later start of the program finds
 * them in the system's caches. The runtime's classes are only loaded: their
 * static initializers would start services (timers, agents, monitors) that
 * the program never asked for. Classes are initialized on the event thread,
 * so that an initializer that waits for that thread runs its work in place
 * instead of deadlocking. A class that fails to load or initialize is skipped.
 * <p>
 * debugging: 0 prints nothing, 1 prints a summary for each source, 2 also
 * prints each class that fails, 3 also prints each class loaded.
 */
public class ClassInitializer {

	public static long debugging = 0;

	/**
	 * Loads the classes of the Java runtime: the modules of the boot layer, or
	 * rt.jar on an older runtime.
	 */
	public static void initializeRuntime() throws Exception {
		File rtJar = new File(System.getProperty("java.home"), "lib" + File.separator + "rt.jar");
		if (rtJar.exists()) {
			initializeClasses(listJar(rtJar.getAbsolutePath()), rtJar.getAbsolutePath(), false, ClassInitializer.class.getClassLoader());
			return;
		}
		FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
		Iterator modules = ModuleLayer.boot().modules().iterator();
		while (modules.hasNext()) {
			Module module = (Module) modules.next();
			Path root = jrt.getPath("/modules", module.getName());
			if (!Files.isDirectory(root))
				continue;
			Vector names = new Vector();
			try (Stream<Path> walk = Files.walk(root)) {
				Iterator paths = walk.iterator();
				while (paths.hasNext()) {
					Path p = (Path) paths.next();
					String name = root.relativize(p).toString();
					if (name.endsWith(".class"))
						names.add(name);
				}
			}
			initializeClasses(names, "runtime module " + module.getName(), false, ClassInitializer.class.getClassLoader());
		}
	}

	/**
	 * Initializes the classes of every jar and directory on the class path.
	 */
	public static void initializeClassPath() throws Exception {
		String classPath = System.getProperty("java.class.path", "");
		StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
		while (st.hasMoreTokens()) {
			String entry = st.nextToken();
			File f = new File(entry);
			try {
				if (f.isDirectory()) {
					Vector names = new Vector();
					listClasses(f, "", names);
					initializeClasses(names, f.getAbsolutePath(), true, ClassInitializer.class.getClassLoader());
				} else if (f.isFile()) {
					initializeJar(f.getAbsolutePath());
				}
			} catch (IOException e) {
				if (debugging > 0)
					System.out.println("ClassInitializer: " + entry + ": " + e);
			}
		}
	}

	/**
	 * Initializes the classes in a jar, loading them from that jar (or from the
	 * class path first, where they stand there too).
	 */
	public static void initializeJar(String path) throws Exception {
		URL url = new File(path).toURI().toURL();
		initializeClasses(listJar(path), path, true, new URLClassLoader(new URL[] { url }, ClassInitializer.class.getClassLoader()));
	}

	/**
	 * Returns the paths of the class files in a jar.
	 */
	private static Vector listJar(String path) throws IOException {
		JarFile jar = new JarFile(path);
		Vector names = new Vector();
		try {
			Enumeration e = jar.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = (JarEntry) e.nextElement();
				String name = entry.getName();
				if (!entry.isDirectory() && name.endsWith(".class") && !name.startsWith("META-INF/"))
					names.add(name);
			}
		} finally {
			jar.close();
		}
		return names;
	}

	private static void listClasses(File dir, String prefix, Vector names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				listClasses(files[i], prefix + files[i].getName() + "/", names);
			else if (files[i].getName().endsWith(".class"))
				names.add(prefix + files[i].getName());
		}
	}

	/**
	 * Loads the classes named by their file paths, such as
	 * "java/lang/String.class", with the given loader,
	 * and initializes them on the event thread if initialize is true.
	 */
	private static void initializeClasses(Vector files, String source, boolean initialize, ClassLoader loader) {
		int loaded = 0;
		int failed = 0;
		long start = System.currentTimeMillis();
		for (int i = 0; i < files.size(); i++) {
			String file = ((String) files.get(i)).replace(File.separatorChar, '/');
			String name = file.substring(0, file.length() - ".class".length()).replace('/', '.');
			if (name.endsWith("module-info") || name.endsWith("package-info"))
				continue;
			try {
				load(name, initialize, loader);
				loaded++;
				if (debugging > 2)
					System.out.println("ClassInitializer: " + name);
			} catch (Throwable t) {
				failed++;
				if (debugging > 1)
					System.out.println("ClassInitializer: " + name + ": " + t);
			}
		}
		if (debugging > 0)
			System.out.println("ClassInitializer: " + source + ": " + loaded + (initialize ? " classes initialized, " : " classes loaded, ")
					+ failed + " failed, " + (System.currentTimeMillis() - start) + " ms");
	}

	private static void load(final String name, boolean initialize, final ClassLoader loader) throws Throwable {
		if (!initialize) {
			Class.forName(name, false, loader);
			return;
		}
		final Throwable[] error = new Throwable[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Class.forName(name, true, loader);
				} catch (Throwable t) {
					error[0] = t;
				}
			}
		});
		if (error[0] != null)
			throw error[0];
	}
}
