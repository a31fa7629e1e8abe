package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;

import java.util.Vector;

/**
 * The OpenDocumentManager registers a handler so the operating system can ask the application to open files.
 * <p>
 * Currently this only has an effect on Mac, where one of two document handlers is installed.
 * On other platforms the methods of this class do nothing beyond the registration check.
 * 
 * @see RecentDocumentMenu
 * @see DocumentOpener
 */
public class OpenDocumentManager {
	
	public static boolean debugging = false;
	
	private static Vector pendingFiles = null;

	/**
	 * Installs a new DocumentOpener built from the given class.
	 * 
	 * @param objectType the class to instantiate when files are opened; see
	 * 		{@link #addDocumentOpener(Registrar, Class)}.
	 */
	public static void addDocumentOpener(Class objectType) {
		// A null registrar is passed on to ClassDocumentOpener.
		addDocumentOpener(null, objectType);
	}
	
	/**
	 * Installs a new DocumentOpener built from the given class.
	 * 
	 * @param registrar the registrar passed on to the {@link ClassDocumentOpener}, may be null.
	 * @param objectType		the class that will be instantiated.  The class must contain a constructor
	 * that takes an array of files.
	 */
	public static void addDocumentOpener(Registrar registrar, Class objectType) {
		try {
			ClassDocumentOpener classOpener = new ClassDocumentOpener(registrar, objectType);
			addDocumentOpener(classOpener);
		} catch (NoSuchMethodException e) {
			// The missing constructor is logged, then rethrown unchecked with a message naming the
			// required File[] constructor.
			ErrorManager.println(e);
			throw new RuntimeException("To use this method, the class you provide must have a constructor that takes an array of files.");
		}
	}
	
	private static String stackTraceOfFirstOpener = null;
	
	/**
	 * Registers a DocumentOpener with the application.  If using Mac OS X,
	 * this method installs a document handler; if no handler can be created
	 * the request is silently ignored.
	 * <p>
	 * Only one DocumentOpener may be registered per runtime.
	 * 
	 * @param documentOpener A DocumentOpener.
	 * @throws IllegalStateException if a DocumentOpener was already added.
	 */
	public static void addDocumentOpener(DocumentOpener documentOpener) {
		// The stack trace is recorded before any handler is attempted, so a second call fails even
		// when no Mac handler could be installed the first time. The recorded trace is printed to
		// show where the first opener came from.
		if (stackTraceOfFirstOpener != null) {
			System.err.println("Here is a stack trace of when the first DocumentOpener was added:\n" + stackTraceOfFirstOpener);
			throw new IllegalStateException("Only one DocumentOpener can be added per runtime; a DocumentOpener was already added.");
		} else {
			stackTraceOfFirstOpener = ErrorManager.getStackTrace();
		}
		if (OSTricks.usingMac) {
			try {
				// Tries the Mac141DocumentHandler first and falls back to Mac131DocumentHandler.
				// Throwable is caught, so linkage errors from missing platform classes are
				// swallowed along with ordinary exceptions.
				new Mac141DocumentHandler(documentOpener);
			} catch (Throwable e) {
				try {
					new Mac131DocumentHandler(documentOpener);
				} catch (Throwable e2) {
					/* no handler could be installed */
				}
			}
		}
	}
	
}
