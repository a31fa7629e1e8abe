/*
 * A menu item that opens a URL or a local file named by a localized string key, and tries a
 * failsafe key when the first resource cannot be found. All instances share one static listener
 * that calls openResource. openResource works on a new thread: it tries the URL, then the file
 * that MiscIO.findFile returns, and otherwise shows a warning dialog. The dialog offers to locate
 * the file, and also to go online when the backup URL key resolves to a URL. updateLocale resolves
 * the resource again on each locale change and can disable the item when nothing is available.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * An extension to the Swing JMenuItem to represent an action that
 * links to an online resource (a URL) or a local file. It uses 
 * <code>Strings</code>, so applications that use a centralized strings
 * resource (rather than hard-coding menu labels) can easily localize
 * the application for different languages.
 */

public class ResourceMenuItem extends LocalizedMenuItem {

	
	
	/**
	 * Shared by every item. It casts the event source back to ResourceMenuItem, so it must only be
	 * added to items of this class.
	 */
	private static ActionListener actionListener = 
			new ActionListener() {

		public void actionPerformed( ActionEvent event ) {
			openResource((ResourceMenuItem)event.getSource()) ;			
		}			
	};
	
	String fileNameKey;
	String failsafeFileNameKey;

	
	
	/**
	 * The lookup and the warning dialog run on a background thread rather than the caller's, and
	 * only the file chooser is moved to the event dispatch thread.
	 */
	protected static void openResource(final ResourceMenuItem src) {
		final ResourceMenuItem mainThisRef = src;
		Thread t = new Thread() {
			// Kept as a field of the thread, not a local, so the chooser Runnable can assign the
			// located file to it.
			File file;

			public void run() {
				URL url = mainThisRef.getURL();
				if ( url != null ) {
					// If opening reports failure, control falls through to the file lookup.
					if (OSTricks.openURL( url )) return;
				}
				String fileName = mainThisRef.getFileName();

				// Lookup messages go to System.err. isResourceAvailable uses the same lookup with
				// no stream.
				file = MiscIO.findFile( fileName,
					System.err );

				if ( file != null ) {
					if (OSTricks.openFile(file)) return;
				}

				// file not found, launch alert dialog
				url = getURL( mainThisRef.getStrings().get(
					mainThisRef.backupURLKey ) );
				
				// The frame is only the dialog's parent. When the item has no Frame ancestor and
				// an icon exists, a temporary JFrame is made to carry the icon and is disposed at
				// the end.
				Frame srcframe = getFrame( mainThisRef ); 
				boolean createdFrame = false;
				
				if (srcframe == null && Tech4Learning.frameIconImage != null) {
					srcframe=new JFrame();
					createdFrame = true;
					srcframe.setIconImage( 
							Tech4Learning.frameIconImage );
				}
				
				final Frame frame = srcframe;
						
				// Identifies this file's dialog to MessageDialog. The key is removed from
				// PreferenceManager.roaming when the user cancels.
				String key = "resouceMenuItem.findFile:" + fileName;

				// url now holds the backup URL, so Go Online is offered only when backupURLKey's
				// string starts with a listed URL prefix and parses.
				if ( url != null ) {
					String[] options = {
						Strings.getDefaultStrings()
								.getString(
									"ResourceMenuItem.Cancel" ),
						Strings.getDefaultStrings()
								.getString(
									"ResourceMenuItem.LocateFile" ),
						Strings.getDefaultStrings()
								.getString(
									"ResourceMenuItem.GoOnline" ) };

					// The returned index matches options: 0 is Cancel, 1 Locate File, 2 Go Online.
					// The Locate File label is also spliced into the message.
					int c = MessageDialog
							.showDialog(
								frame,
								Strings
										.getDefaultStrings()
										.getString(
											"ResourceMenuItem.DialogTitle" ),
								MessageDialog.WARNING_ICON,
								Strings
										.getDefaultStrings()
										.getString(
											"ResourceMenuItem.MissingFile1" )
								+ fileName + Strings
										.getDefaultStrings()
										.getString(
											"ResourceMenuItem.MissingFile2" ) + options[1] + Strings
									.getDefaultStrings()
									.getString(
										"ResourceMenuItem.MissingFile3" ), null,
								options, null, key, null, true );

					if ( c == 0 ) { // cancel
						PreferenceManager.roaming.remove( key );
					} else
						if ( c == 1 ) { // let user locate file
							// set up variables and runnable to show the dialog in
							// the event dispatch thread:
							final String name = fileName;
							final Frame fframe = frame;
							
							// invokeAndWait blocks this thread until the chooser returns, so file
							// is assigned before it is tested below.
							Runnable r = new Runnable() {
								public void run() {
									file = MiscFileDialog
											.letUserLocateFile(
												fframe,
												name );
								}
							};

							// if we are on the event dispatch thread
							// code can execute
							if ( SwingUtilities.isEventDispatchThread() )
								r.run();
							else {
								// A failure here is swallowed and file keeps its earlier value.
								try {
									SwingUtilities.invokeAndWait( r );
								}
								catch ( Exception ex ) {
									
								}
							}

							// if a file was found
							if ( file != null )
								OSTricks.openFile( file );

						} // user selected locate file
						else {
							if ( c == 2 ) { // "go online"
								// open the url
								OSTricks.openURL( url );
							}
						}
				} // end of if url!=null
				else {
					// Without a backup URL only Locate File (index 0) and OK (index 1) are
					// offered, and OK does nothing more.
					String[] options = {
						Strings.getDefaultStrings()
								.getString(
									"ResourceMenuItem.LocateFile" ),
						Strings.getDefaultStrings()
								.getString(
									"ResourceMenuItem.OK" ) };

					int c = MessageDialog
							.showDialog(
								frame,
								Strings
										.getDefaultStrings()
										.getString(
											"ResourceMenuItem.DialogTitle" ),
								MessageDialog.WARNING_ICON,
								Strings
										.getDefaultStrings()
										.getString(
											"ResourceMenuItem.FileMissing1" ) + fileName + Strings
									.getDefaultStrings()
									.getString(
										"ResourceMenuItem.FileMissing2" ) + options[0] + Strings
									.getDefaultStrings()
									.getString(
										"ResourceMenuItem.FileMissing3" ), null,
								options, null, key, null, true );
					if ( c == 0 ) { // let user locate file
						// set up variables and runnable to show the dialog in
						// the event dispatch thread:
						final String name = fileName;
						final Frame fframe = frame;
						
						Runnable r = new Runnable() {
							public void run() {
								file = MiscFileDialog
										.letUserLocateFile(
											fframe,
											name );
							}
						};

						// if we are on the event dispatch thread
						// code can execute
						if ( SwingUtilities.isEventDispatchThread() )
							r.run();
						else {
							try {
								SwingUtilities.invokeAndWait( r );
							}
							catch ( Exception ex ) {												
							}
						}

						// if a file was found
						if ( file != null )
							OSTricks.openFile( file );

					} // end if
				} //end else
				// Disposes only a frame this thread created, never the item's own window.
				if ( createdFrame )
					frame.dispose();
			}
		};
		
	t.start();
	
}

	/**
	 * Returns null when the item has no window ancestor or that window is not a Frame.
	 */
	static Frame getFrame( ResourceMenuItem src ) {
		Component c=SwingUtilities.getWindowAncestor( src );
		if (c instanceof Frame) return (Frame) c;
		return null;
	}
    
    /**
     * Every public constructor overwrites this default.
     */
    boolean disableIfMissing = true;

    String fileName;

    URL url;

    /**
     * Read only when the resource cannot be opened. It is set separately through setBackupURLKey.
     */
    String backupURLKey;

    public URL getURL() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Registers the shared listener. Every public constructor reaches this through the
     * five-argument one.
     */
    private ResourceMenuItem(Strings strings, String itemKey) {
        super(strings, itemKey);
        addActionListener( actionListener );
    }

    public void setBackupURLKey(String urlKey) {
        backupURLKey = urlKey;
    }

    public ResourceMenuItem(Strings strings, String menuItemNameKey,
            String fileNameKey, boolean disableIfMissing) {
        this(strings, menuItemNameKey, fileNameKey, null,
                disableIfMissing);
    }

    public ResourceMenuItem(Strings strings, String menuItemNameKey,
            String fileNameKey) {
        this(strings, menuItemNameKey, fileNameKey, null,
                false);
    }

    public ResourceMenuItem(Strings strings, String menuItemNameKey,
            String fileNameKey, String failsafeFileNameKey,
            boolean disableIfMissing) {
        this(strings, menuItemNameKey);

        this.fileNameKey = fileNameKey;
        this.failsafeFileNameKey = failsafeFileNameKey;
        this.disableIfMissing = disableIfMissing;

        // Resolves the resource at once, after the keys are stored, because updateLocale reads
        // them.
        updateLocale( strings.getLocale() );
    }

    /**
     * Example: if the primary string is a file name findFile cannot locate and the failsafe string
     * is a URL starting with "https:/", the item ends up holding that URL.
     */
    public void updateLocale(Locale l) {
        super.updateLocale(l);

        if (fileNameKey != null) {

            setResourceFromKey(fileNameKey);

            if (!isResourceAvailable() && failsafeFileNameKey != null) {
                setResourceFromKey(failsafeFileNameKey);
            }

            if (!isResourceAvailable() && disableIfMissing)
                setEnabled(false);
        }
    }

    /**
     * Returns true if this ResourceMenuItem refers to a resource that is
     * available.
     */
    private boolean isResourceAvailable() {
        // Any URL counts as available without being checked. A file name counts only when findFile
        // returns an existing file.
        if (url != null)
            return true;
        if ( fileName == null)
            return false;
        File theFile = MiscIO.findFile(fileName, null);
        if (theFile != null && theFile.exists())
            return true;
        return false;
    }

    /**
     * A string getURL accepts becomes the URL. Anything else, including a malformed URL, is stored
     * as a file name.
     */
    private void setResourceFromKey(String key) {
        if (key == null)
            return;
        String localizedResource = getStrings().get(key);
        URL localizedURL = getURL(localizedResource);
        if (localizedURL != null)
            setURL(localizedURL);
        else
            setFileName(localizedResource);
    }

    /**
     * fileName and url exclude each other, because each setter clears the other.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        url = null;
    }

    public void setURL(URL url) {
        this.url = url;
        this.fileName = null;
    }

    /**
     * Input is lowercased before this check, so "HTTP:/" also matches. The single slash lets
     * "file:/path" forms through.
     */
    private static String[] URLPrefixes = {"http:/", "https:/", "file:/", "mailto:"};

    /**
     * Returns null for null, for strings without a listed prefix, and for malformed URLs, which
     * are logged to ErrorManager. For example, "readme.html" gives null, so setResourceFromKey
     * treats it as a file name.
     */
    public static URL getURL(String s) {
        if (s == null)
            return null;
        boolean likely = false;
        String s2 = s.toLowerCase();
        for (int a = 0; a < URLPrefixes.length; a++) {
            if (s2.startsWith(URLPrefixes[a])) {
                likely = true;
                break;
            }
        }
        if (!likely)
            return null;

        try {
            URL url = new URL(s);
            return url;
        } catch (MalformedURLException e) {
            ErrorManager.println(e);
        }
        return null;
    }


}
