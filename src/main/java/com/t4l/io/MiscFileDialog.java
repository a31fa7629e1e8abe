package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.win.MaskedFileSystemView;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * File dialog utilities.
 * 
 * Some of these are implementations of similar functions in MiscIO for
 * convenience of loading resources.
 * 
 */
public class MiscFileDialog {

	/**
	 * The title to use for file open dialogs.
	 */
	public static String openDialogTitle = Strings.getDefaultStrings().getString(
			"IO.DefaultOpenFileDialogTitle");

	/**
	 * The title used for file save dialogs.
	 */
	public static String saveDialogTitle = Strings.getDefaultStrings().getString(
			"IO.DefaultSaveFileDialogTitle");

	/**
	 * The title used for folder open dialogs.
	 */
	public static String openFolderDialogTitle = Strings.getDefaultStrings().getString(
			"IO.DefaultFolderChooserDialogTitle");

	static boolean ignoreSpecialFolders = false;

	static Hashtable directories = null;

	static FileDialog defaultDialog = null;

	private static Hashtable fileDialogTable;

	private static File nullfile;

	private static File[] nullfiles;

	static Vector reportedPaths;

	static {
		// Special folders on network paths can't be fully supported.
		if (OSTricks.usingWindows
				&& (SystemConfiguration.mydocuments.indexOf("\\\\") != -1
						|| SystemConfiguration.desktop.indexOf("\\\\") != -1
						|| SystemConfiguration.mypictures.indexOf("\\\\") != -1
						|| SystemConfiguration.myvideos.indexOf("\\\\") != -1
						|| SystemConfiguration.mymusic.indexOf("\\\\") != -1 || SystemConfiguration.myrecentdocuments
						.indexOf("\\\\") != -1)) {
			ErrorManager.printOnce("MiscIO is unable to use all functionality of special folders:");
			ErrorManager.printOnce("  My Documents: " + SystemConfiguration.mydocuments);
			ErrorManager.printOnce("  Desktop: " + SystemConfiguration.desktop);
			ErrorManager.printOnce("  My Pictures: " + SystemConfiguration.mypictures);
			ErrorManager.printOnce("  My Videos: " + SystemConfiguration.myvideos);
			ErrorManager.printOnce("  My Music: " + SystemConfiguration.mymusic);
			ErrorManager.printOnce("  My Recent Documents: " + SystemConfiguration.myrecentdocuments);
			ignoreSpecialFolders = true;
		}

		// This must exist before setDefaultDirectory is called on the next line.
		directories = new Hashtable();
		// Field initializers above run before this block, so saveDialogTitle is already set.
		// Folders are keyed by the title string itself, so dialogs with equal titles share one
		// remembered folder.
		setDefaultDirectory(saveDialogTitle, new File(SystemConfiguration.mydocuments));
		// Passed to the shared chooser when no file is given, so the previous call's selection is
		// not carried into the next dialog.
		nullfile = new File("");
		nullfiles = new File[] { nullfile };

		reportedPaths = new Vector();
	}

	/**
	 * Associates a file directory with a given key to allow you to have a
	 * default directory for various file dialogs. A default for the save
	 * dialog is already included, meaning that it will know where to start
	 * until you've chosen a value to override the default.
	 */
	public static void setDefaultDirectory(Object key, File value) {
		// Null keys or values are ignored, so an entry can't be cleared by passing null.
		if (key == null || value == null) {
			return;
		}
		directories.put(key, value);
	}

	/**
	 * Gets the default directory for a given key. If none is found null is
	 * returned.
	 */
	public static File getDefaultDirectory(Object key) {
		// The key must not be null, because Hashtable rejects null keys.
		Object obj = directories.get(key);
		if (obj instanceof File) {
			return (File) obj;
		}
		return null;
	}

	/**
	 * Sets the title for open file dialogs.
	 * 
	 * @see javax.swing.JFileChooser#setDialogTitle
	 */
	public static void setOpenDialogTitle(String title) {
		openDialogTitle = title;
	}

	/**
	 * Sets the title for open folder dialogs.
	 * 
	 * @see javax.swing.JFileChooser#setDialogTitle
	 */
	public static void setOpenFolderDialogTitle(String title) {
		openFolderDialogTitle = title;
	}

	/**
	 * Sets the title for save file dialogs.
	 * 
	 * @see javax.swing.JFileChooser#setDialogTitle
	 */
	public static void setSaveDialogTitle(String title) {
		saveDialogTitle = title;
	}

	/**
	 * Shows a missing files dialog.
	 * 
	 * @param frame
	 *            The parent window to bind this dialog to.
	 * @param appName
	 *            A string containing the application name to use in the dialog
	 *            to let the user know what application is complaining that the
	 *            files are missing.
	 * @param requiredFolders
	 *            An array of resource names that are required to be on the
	 *            claspath. If any of these are missing the dialog will be
	 *            displayed.
	 * @see com.t4l.io.MiscIO#findFile
	 */
	public static void showMissingFilesDialog(final Frame frame, final String appName,
			final String[] requiredFolders) {
		StartupDialogManager.runDialog(new Runnable() {
			public void run() {
				File[] file = new File[requiredFolders.length];
				int missingCtr = 0;
				int emptyFolders = 0;
				// A found path that is not a folder counts as missing. A folder whose entries are
				// all hidden counts as empty.
				for (int i = 0; i < file.length; i++) {
					file[i] = MiscIO.findFile(requiredFolders[i], null);
					if (file[i] != null) {
						if (file[i].isDirectory()) {
							int ctr = 0;
							File[] children = file[i].listFiles();
							for (int j = 0; j < children.length; j++) {
								if (!children[j].isHidden()) {
									ctr++;
								}
							}
							if (ctr == 0) {
								emptyFolders++;
							}
						} else {
							file[i] = null;
						}
					}
					if (file[i] == null) {
						missingCtr++;
					}
				}

				// Missing resources take precedence, so only one warning is ever shown.
				if (missingCtr > 0) {
					MessageDialog.showWarningDialog(frame, appName
							+ Strings.getDefaultStrings().getString(
									"IO.MissingResourcesError"), "missingResources");
				} else if (emptyFolders > 0) {
					MessageDialog.showWarningDialog(frame, appName
							+ Strings.getDefaultStrings().getString(
									"IO.EmptyResourcesError"), "emptyResources");
				}
			}
		});
	}

	/**
	 * Returns the AWT file dialog bound to the given frame, creating and
	 * caching it if necessary.
	 * 
	 * @param host
	 *            Frame to bind the dialog to.
	 * @param mode
	 *            Use FileDialog.LOAD or FileDialog.SAVE
	 */
	public static FileDialog getFileDialog(Frame host, int mode, String title) {
		// Each host frame gets one cached dialog. A null host shares a single dialog owned by a
		// hidden Frame.
		if (fileDialogTable == null) {
			fileDialogTable = new Hashtable();
		}
		FileDialog dialog = null;
		if (host != null) {
			dialog = (FileDialog) fileDialogTable.get(host);
		}
		if (dialog == null) {
			if (host == null) {
				if (defaultDialog == null) {
					defaultDialog = new FileDialog(new Frame());
				}
				dialog = defaultDialog;
			} else {
				dialog = new FileDialog(host);
				fileDialogTable.put(host, dialog);
			}
		}

		// Mode, title and locale are reset on every call, because the dialog may be a cached one
		// from an earlier use.
		dialog.setMode(mode);
		dialog.setTitle(title);
		dialog.setLocale(Strings.getDefaultStrings().getLocale());

		return dialog;
	}

	/**
	 * Open a file dialog. Uses a file chooser on Windows and Linux, and an AWT
	 * FileDialog on other platforms.
	 * 
	 * @param f
	 *            Current file to be modified (to set location), may be null.
	 * @param host
	 *            Frame to bind the dialog to.
	 * @param filter
	 *            A java.io.FilenameFilter or
	 *            javax.swing.filechooser.FileFilter.
	 */
	public static File openFileDialog(File f, Frame host, FilenameFilter filter, String description) {
		return openFileDialog(f, host, filter, openDialogTitle, description);
	}

	/**
	 * Open a file dialog. Uses a file chooser on Windows and Linux, and an AWT
	 * FileDialog on other platforms.
	 * 
	 * @param f
	 *            Current file to be modified (to set location)
	 * @param host
	 *            Frame to bind the dialog to.
	 * @param filter
	 *            A java.io.FilenameFilter or
	 *            javax.swing.filechooser.FileFilter.
	 * @param title
	 *            Alternative dialog title to the open dialog.
	 */
	public static File openFileDialog(File f, Frame host, FilenameFilter filter, String title,
			String description) {
		if (!SwingUtilities.isEventDispatchThread()) {
			// The chooser is used only on the event dispatch thread, so the call is passed there
			// and waited for, as in getFileChooser.
			final File[] c = new File[1];
			final FilenameFilter filter0 = filter;
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					c[0] = openFileDialog(f, host, filter0, title, description);
				}
			});
			return c[0];
		}
		// The lookup uses the title for this call, as does the store further down, which uses
		// openDialogTitle after it has been replaced by a non-null title, so each distinct
		// title keeps its own remembered folder.
		File defaultDirectory = getDefaultDirectory(title != null ? title : openDialogTitle);
		if (defaultDirectory == null) {
			defaultDirectory = new File(SystemConfiguration.mydocuments);
		}

		if (title != null) {
			setOpenDialogTitle(title);
		}

		if (OSTricks.usingWindows || OSTricks.usingLinux) {
			IFileChooser openDialog = getStaticFileChooser();
			// The property is set before updateUI so that the reinstalled UI is built with it.
			openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
			// Paired with the reset after the dialog closes; any new exit between the two must
			// also reset it.
			if (!ignoreSpecialFolders)
				MiscIO.setSpecialFoldersReadOnly(true);
			openDialog.updateUI();
			openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
			openDialog.setDialogTitle(openDialogTitle);
			if (!ignoreSpecialFolders && defaultDirectory != null) {
				try {
					openDialog.setCurrentDirectory(defaultDirectory);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}

			Dimension originalSize = null;
			if (openDialog instanceof JavaFileChooser) {
				((JavaFileChooser) openDialog).setAccessory(new JFileChooserImagePreview(openDialog));

				// The original size is kept so that it can be restored afterward, because the
				// chooser is shared. For example, a width of 600 with a preview width of 200
				// shrinks to 500 while the preview is attached.
				originalSize = (Dimension) ((JavaFileChooser) openDialog).getSize().clone();
				((JavaFileChooser) openDialog).setSize(new Dimension(originalSize.width
						- JFileChooserImagePreview.width / 2, originalSize.height));
			}
			openDialog.rescanCurrentDirectory();
			openDialog.resetChoosableFileFilters();
			if (filter == null) {
				openDialog.setFileFilter(openDialog.getAcceptAllFileFilter());
			} else {
				if (!(filter instanceof FileFilter)) {
					// filter is declared as a FilenameFilter, so the wrapper must be one too.
					// After this line the value is a FileFilter either way, so the cast below
					// holds.
					filter = new SimpleFileFilter(filter, description);
				}
				FileFilter filefilter = (FileFilter) filter;
				openDialog.setFileFilter(filefilter);
			}
			// The folder of f overrides the remembered default folder set above.
			if (f != null && f.getParent() != null) {
				try {
					openDialog.setCurrentDirectory(f.getParentFile());
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			if (f == null) {
				openDialog.setSelectedFile(nullfile);
				openDialog.setSelectedFiles(nullfiles);
			} else {
				openDialog.setSelectedFile(f);
			}
			int response = openDialog.showOpenDialog(host);

			if (!ignoreSpecialFolders)
				MiscIO.setSpecialFoldersReadOnly(false);

			if (openDialog instanceof JavaFileChooser) {
				((JavaFileChooser) openDialog).setAccessory(null);
				((JavaFileChooser) openDialog).setSize(new Dimension(originalSize.width, originalSize.height));
			}

			// Any response except CANCEL_OPTION, ERROR_OPTION included, goes on to use the
			// selection.
			if (openDialog.getSelectedFile() != null && response != JFileChooser.CANCEL_OPTION) {
				File file = openDialog.getSelectedFile();
				System.out.println(filter + " " + file);
				if (!file.exists()) {
					int i = MessageDialog.showQuestionDialog(host,
							Strings.getDefaultStrings().get("IO.MissingFileError", file.getName()),
							2);
					// Answer 1 reopens the dialog with the same arguments, and each retry adds a
					// stack frame. Any other answer gives null.
					if (i == 1) {
						return openFileDialog(f, host, filter, title, description);
					}
					return null;
				} else {
					// A name typed into the chooser can bypass the filter, so the filter is
					// checked again here.
					if (filter != null && !filter.accept(file.getParentFile(), file.getName())) {
						int i = MessageDialog.showQuestionDialog(host, Strings.getDefaultStrings().getString(
								"IO.UnsupportedFileError1")
								+ file.getName()
								+ Strings.getDefaultStrings().getString("IO.UnsupportedFileError2"),
								2);
						if (i == 1) {
							return openFileDialog(f, host, filter, title, description);
						}
						return null;
					}

					setDefaultDirectory(openDialogTitle, file.getParentFile());
					return file;
				}
			}
			return null;

		} else {
			FileDialog openDialog = getFileDialog(host, FileDialog.LOAD, openDialogTitle);
			openDialog.setFilenameFilter(filter);
			// defaultDirectory is non-null here, because it falls back to the documents folder
			// above.
			openDialog.setDirectory(defaultDirectory.getAbsolutePath());

			if (f != null && f.getParent() != null) {
				openDialog.setDirectory(f.getParent());
			}
			if (f != null) {
				openDialog.setFile(f.getName());
			}

			openDialog.setMode(FileDialog.LOAD);
			openDialog.pack();
			WindowManager.centerWindow(openDialog);
			openDialog.show();

			if (OSTricks.usingOSX102) {
				// Wait briefly after the dialog returns on OSX 10.2.
				long time = System.currentTimeMillis();
				// Waits 500 ms in 50 ms steps. An interrupted sleep yields and the loop continues
				// until the time is up.
				while (System.currentTimeMillis() - time < 500) {
					try {
						Thread.sleep(50);
					} catch (Exception e) {
						Thread.yield();
					}
				}
			}

			// A null file name means the user cancelled.
			if (openDialog.getFile() == null) {
				return null;
			}

			// The directory string is joined directly to the name, so it has to end with a
			// separator.
			File file = new File(openDialog.getDirectory() + openDialog.getFile());

			if (file.isDirectory()) {
				// Folders can't be opened as files here.
				int i = MessageDialog.showQuestionDialog(host, Strings.getDefaultStrings().getString(
						"IO.UnsupportedFileError1")
						+ file.getName()
						+ Strings.getDefaultStrings().getString("IO.UnsupportedFileError2"),
						2);
				if (i == 1) {
					return openFileDialog(f, host, filter, title, description);
				}
				return null;
			} else {
				setDefaultDirectory(openDialogTitle, file.getParentFile());
			}

			return file;
		}
	}

	/**
	 * Opens a folder dialog using the shared file chooser.
	 * 
	 * @param f
	 *            Current file to be modified (to set location)
	 * @param host
	 *            The containing frame for this dialog.
	 */
	public static File openFolderDialog(File f, Frame host, String title) {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Passed to the event dispatch thread like openFileDialog.
			final File[] c = new File[1];
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					c[0] = openFolderDialog(f, host, title);
				}
			});
			return c[0];
		}
		if (title != null) {
			setOpenFolderDialogTitle(title);
		}

		IFileChooser openDialog = getStaticFileChooser();
		openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
		if (!ignoreSpecialFolders)
			MiscIO.setSpecialFoldersReadOnly(true);
		// The UI is reinstalled on every platform except Mac.
		if (!OSTricks.usingMac) {
			openDialog.updateUI();
		}
		openDialog.setDialogTitle(openFolderDialogTitle);
		if (getDefaultDirectory(openFolderDialogTitle) != null) {
			System.out.println("Setting current directory to " + getDefaultDirectory(openFolderDialogTitle));
			try {
				openDialog.setCurrentDirectory(getDefaultDirectory(openFolderDialogTitle));
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		openDialog.rescanCurrentDirectory();
		openDialog.resetChoosableFileFilters();
		openDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (f != null && f.getParent() != null) {
			System.out.println("Setting current directory to " + f.getParent());
			try {
				openDialog.setCurrentDirectory(new File(f.getParent()));
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		if (f == null) {
			openDialog.setSelectedFile(nullfile);
			openDialog.setSelectedFiles(nullfiles);
		} else {
			// Even when f is given, only its parent is used. The selection is still cleared.
			openDialog.setSelectedFile(nullfile);
		}
		int response = JFileChooser.CANCEL_OPTION;

		// Any exception from the dialog is swallowed, which leaves response as CANCEL_OPTION, so
		// the method returns null.
		try {
			response = openDialog.showOpenDialog(host);
		} catch (Exception e) {
		}

		if (!ignoreSpecialFolders)
			MiscIO.setSpecialFoldersReadOnly(false);

		if (openDialog.getSelectedFile() != null && response != JFileChooser.CANCEL_OPTION) {
			File file = openDialog.getSelectedFile();
			if (file == null) {
				openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
				return null;
			}
			// The parent is stored so that the next dialog opens one level up with the chosen
			// folder visible. A root folder has no parent and is stored as itself.
			File parent = file.getParentFile();
			if (parent == null) {
				parent = file;
			}
			openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
			setDefaultDirectory(openFolderDialogTitle, parent);
			return file;
		}
		return null;

	}

	/**
	 * Gets a new instance of a file chooser, created on the event dispatch
	 * thread. This is slow.
	 */
	public static IFileChooser getFileChooser() {
		// A one-element array lets the inner Runnable hand its result out. c[0] is read after the
		// call, so the call must have run r by the time it returns.
		final IFileChooser[] c = new IFileChooser[1];
		Runnable r = new Runnable() {

			public void run() {
				c[0] = new JavaFileChooser(new MaskedFileSystemView());

				// On Windows, only enable the New Folder action in writable directories.
				if (OSTricks.usingWindows) {
					// The listener runs on every property change and recomputes the New Folder
					// state from the current folder each time.
					c[0].addPropertyChangeListener(new PropertyChangeListener() {

						public void propertyChange(PropertyChangeEvent e) {
							e.getPropertyName();
							boolean canWrite = false;
							final String cd = c[0].getCurrentDirectory().getPath();

							// If we can't write to this folder we can't make any new folder in it.
							java.io.File file = new File(cd);
							canWrite = file.canWrite();

							if (canWrite) {
								// reportedPaths is static and shared by all choosers. It only
								// limits the message below to once per path.
								if (!reportedPaths.contains(cd)) {
									reportedPaths.add(cd);
								}
							} else {
								// Special folders may report as not writable; treat them as writable.
								canWrite = cd.equals(SystemConfiguration.desktop)
										|| cd.equals(SystemConfiguration.mydocuments)
										|| cd.equals(SystemConfiguration.myrecentdocuments)
										|| cd.equals(SystemConfiguration.mypictures)
										|| cd.equals(SystemConfiguration.mymusic);
								if (canWrite) {
									if (!reportedPaths.contains(cd)) {
										reportedPaths.add(cd);
										System.out.println("MiscIO: The path \""
												+ cd
												+ "\" can't be written to, but it was either My Documents or Desktop, so I set canWrite to true.");
									}
								} else {
									if (!reportedPaths.contains(cd)) {
										reportedPaths.add(cd);
									}
								}
							}

							FileChooserUI fcUI = c[0].getUI();
							// Only Basic-based UIs expose the New Folder action. Other UIs are
							// left as they are.
							if (fcUI instanceof BasicFileChooserUI) {
								BasicFileChooserUI fileChooserUI = (BasicFileChooserUI) fcUI;
								fileChooserUI.getNewFolderAction().setEnabled(canWrite);
							}

						}
					});
				}
			}
		};
		try {
			MiscAWT.runInEventDispatchThread(true, r);
		} catch (Throwable t) {
			ErrorManager.println(t);
			// Only the message is kept in the rethrown exception; the full cause goes to the error
			// log.
			throw new RuntimeException(t.getMessage());
		}
		return c[0];
	}

	// Shared file chooser, reused because creating one is slow.
	private static IFileChooser _fileChooser = null;

	/**
	 * Must be called on the event dispatch thread, or it throws. The dialog methods here pass
	 * themselves to that thread before they use it. The chooser is shared, so each caller
	 * sets the selection mode, title, filters and selection before showing it.
	 */
	protected static IFileChooser getStaticFileChooser() {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException(
					"getStaticFileChooser: Cannot interact with file chooser off the event dispatch thread.");
		}
		// A chooser that reports an error is dropped and rebuilt on this call rather than reused.
		if (_fileChooser != null) {
			// Discard a chooser that has reported an error.
			if (_fileChooser.hasHadError()) {
				System.out.println("MiscIO: Error in filechooser; regenerating.");
				_fileChooser = null;
			}
		}
		if (_fileChooser == null) {
			// When getOS() returns 11, VistaFileChooser is loaded by name. Any failure, including
			// a missing class, is logged and the plain chooser is used instead.
			if (OSTricks.getOS() == 11) {
				try {
					Class clazz = Class.forName("com.t4l.io.VistaFileChooser");
					_fileChooser = (IFileChooser) clazz.newInstance();
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
			if (_fileChooser == null) {
				_fileChooser = getFileChooser();
			}
		}
		return _fileChooser;
	}

	/**
	 * Opens a save file dialog using the default save dialog title.
	 * 
	 * @param f
	 *            Current file to be modified (to set location)
	 * @param host
	 *            Frame to bind the dialog to.
	 * @param defaultFilename
	 *            Default filename.
	 * @param suffix
	 *            The desired type of file to be saved - you should do error
	 *            checking to make sure the file isn't being overridden already.
	 * @returns the file that will be created when written to.
	 */
	public static File saveFileDialog(File f, Frame host, String defaultFilename, String suffix) {

		return saveFileDialog(f, host, saveDialogTitle, defaultFilename, suffix);
	}

	/**
	 * Opens a save file dialog.
	 * 
	 * @param defaultOpenFile
	 *            Current file to be modified (to set location)
	 * @param host
	 *            Frame to bind the dialog to.
	 * @param title
	 *            The dialog title to be displayed.
	 * @param defaultFilename
	 *            Default filename.
	 * @param suffix
	 *            The desired type of file to be saved - you should do error
	 *            checking to make sure the file isn't being overridden already.
	 * @returns the file that will be created when written to.
	 */
	public static File saveFileDialog(File defaultOpenFile, Frame host, String title,
			String defaultFilename, String suffix) {
		return saveFileDialog(defaultOpenFile, host, title, defaultFilename, suffix, false);
	}

	/**
	 * Opens a save folder dialog.
	 * 
	 * @param defaultOpenFile
	 *            Current file to be modified (to set location)
	 * @param host
	 *            Frame to bind the dialog to.
	 * @param title
	 *            The dialog title to be displayed.
	 * @param defaultFilename
	 *            Default filename.
	 * @returns the file that will be created when written to.
	 */
	public static File saveFolderDialog(File defaultOpenFile, Frame host, String title,
			String defaultFilename) {
		return saveFileDialog(defaultOpenFile, host, title, defaultFilename, "", true);
	}

	/**
	 * Opens a save dialog. Uses a file chooser on Windows and Linux, and an
	 * AWT FileDialog on other platforms, where the native dialog's overwrite
	 * confirmation is relied on.
	 * 
	 * @param defaultOpenFile
	 *            Current file to be modified (to set location)
	 * @param host
	 *            Frame to bind the dialog to.
	 * @param title
	 *            The dialog title to be displayed.
	 * @param defaultFilename
	 *            Default filename.
	 * @param suffix
	 *            The desired type of file to be saved - you should do error
	 *            checking to make sure the file isn't being overridden already.
	 * @param folderDialog
	 *            True if this is to be a folder dialog.
	 * @returns the file that will be created when written to.
	 */
	public static File saveFileDialog(File defaultOpenFile, Frame host, String title,
			String defaultFilename, String suffix, boolean folderDialog) {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Passed to the event dispatch thread like openFileDialog.
			final File[] c = new File[1];
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					c[0] = saveFileDialog(defaultOpenFile, host, title, defaultFilename, suffix, folderDialog);
				}
			});
			return c[0];
		}
		boolean needsToAsk = true;
		String directory;
		File dialogDirectory;
		String path;

		if (OSTricks.usingWindows || OSTricks.usingLinux) {
			File file = null;

			IFileChooser saveAs = getStaticFileChooser();
			saveAs.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
			if (!ignoreSpecialFolders)
				MiscIO.setSpecialFoldersReadOnly(true);
			saveAs.updateUI();

			if (folderDialog) {
				saveAs.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			} else {
				saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
			}

			saveAs.setDialogTitle(title);
			// When special folders are ignored, the chooser stays in whatever folder it last
			// showed.
			if (!ignoreSpecialFolders) {
				try {
					if (getDefaultDirectory(title) != null) {
						saveAs.setCurrentDirectory(getDefaultDirectory(title));
					} else {
						saveAs.setCurrentDirectory(new File(SystemConfiguration.mydocuments));
					}
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			saveAs.resetChoosableFileFilters();
			if (!ignoreSpecialFolders && defaultOpenFile != null
					&& defaultOpenFile.getParent() != null) {
				// Each call here uses the same key title for reading and storing its remembered
				// folder.
				try {
					// Changing to some directories can throw, for example
					// protected system folders on Windows.
					saveAs.setCurrentDirectory(new File(defaultOpenFile.getParent()));
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			if (defaultOpenFile == null) {
				saveAs.setSelectedFile(nullfile);
				saveAs.setSelectedFiles(nullfiles);
			} else {
				saveAs.setSelectedFile(defaultOpenFile);
			}
			// A non-blank default name replaces the selection from defaultOpenFile and is placed
			// in the current folder.
			if (defaultFilename != null && defaultFilename.trim().length() > 0) {
				saveAs.setSelectedFile(new File(saveAs.getCurrentDirectory() + File.separator
						+ defaultFilename));
			}
			saveAs.rescanCurrentDirectory();
			int response = saveAs.showSaveDialog(host);
			if (!ignoreSpecialFolders)
				MiscIO.setSpecialFoldersReadOnly(false);
			file = saveAs.getSelectedFile();
			if (file == null || response == JFileChooser.CANCEL_OPTION) {
				return null;
			}
			directory = saveAs.getSelectedFile().getParent();
			dialogDirectory = saveAs.getCurrentDirectory();
			path = saveAs.getSelectedFile().getAbsolutePath();
			needsToAsk = true;

			// Restores file mode for the shared chooser. The cancel return above leaves the mode
			// as set, but every caller sets it again before use.
			if (folderDialog) {
				// Restore the default selection mode.
				saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
			}

		} else {

			FileDialog saveAs = getFileDialog(host, FileDialog.SAVE, title);
			if (getDefaultDirectory(title) != null) {
				saveAs.setDirectory(getDefaultDirectory(title).getAbsolutePath());
			} else {
				saveAs.setDirectory(SystemConfiguration.mydocuments);
			}
			if (defaultOpenFile != null && defaultOpenFile.getParent() != null) {
				saveAs.setDirectory(defaultOpenFile.getParent());
			}
			if (defaultOpenFile != null) {
				saveAs.setFile(defaultOpenFile.getName());
			}
			if (defaultFilename != null && defaultFilename.trim().length() > 0) {
				saveAs.setFile(defaultFilename);
			}

			WindowManager.centerWindow(saveAs);
			saveAs.show();

			if (saveAs.getFile() == null) {
				return null;
			}

			directory = saveAs.getDirectory();
			dialogDirectory = new File(directory);
			if (directory == null) {
				directory = "";
			}
			// For example, a directory of "/docs" and a file of "a.txt" give the path
			// "/docs/a.txt".
			directory = directory + File.separatorChar;
			path = directory + saveAs.getFile();

			if (saveAs.getFile() == null) {
				path = directory + "Untitled";
			}
			// The cached dialog is reused, so its name field is reset for the next call.
			saveAs.setFile("Untitled");

			// The native dialog already confirmed overwriting.
			needsToAsk = false;
		}

		// Adding a suffix changes the name beyond what the native dialog confirmed, so asking is
		// required again. For example, "report" with suffix "txt" becomes "report.txt".
		if (suffix != null && suffix.length() > 0 && !path.endsWith("." + suffix)) {
			// Add on the type of file desired
			needsToAsk = true;
			path = path + "." + suffix;
		}

		File newFile = new File(path);
		boolean dirCanWrite = MiscIO.canWrite(newFile);

		if (OSTricks.usingWindows && !dirCanWrite) {
			// Windows may report special folders as not writable; treat them
			// as writable.
			dirCanWrite = directory.equals(SystemConfiguration.desktop)
					|| directory.equals(SystemConfiguration.mydocuments)
					|| directory.equals(SystemConfiguration.myrecentdocuments)
					|| directory.equals(SystemConfiguration.mypictures)
					|| directory.equals(SystemConfiguration.mymusic);
		}

		boolean containsFileSeparators = false;
		// This rejects names typed with subfolders. For example, a dialog folder of C:\docs and a
		// result of C:\docs\a\b.txt leave "a\b.txt", which contains a separator. Paths outside the
		// dialog folder skip this check.
		String dialogPath = dialogDirectory.getAbsolutePath();
		String relativePath = newFile.getAbsolutePath();
		if (relativePath.indexOf(dialogPath) == 0) {
			relativePath = relativePath.substring(dialogPath.length());
			if (relativePath.length() > 0 && relativePath.charAt(0) == File.separatorChar) {
				relativePath = relativePath.substring(1);
			}
			if (relativePath.indexOf(File.separator) >= 0)
				containsFileSeparators = true;
		}

		if ((!dirCanWrite)
				|| (!MiscIO.isValidFileName(newFile))
				|| containsFileSeparators) {

			String choiceString;
			if (containsFileSeparators)
				choiceString = Strings.getDefaultStrings().get("IO.InvalidFilenameSeparatorMessage",
						relativePath);
			else if (!dirCanWrite)
				choiceString = Strings.getDefaultStrings().get("IO.InvalidDirectoryErrorMessage",
						directory);
			else
				choiceString = Strings.getDefaultStrings().get("IO.InvalidFilenameErrorMessage",
						newFile.getName());

			int choice = MessageDialog.showWarningDialog(host, choiceString, MessageDialog.CANCEL_OK_OPTIONS);
			// When getOS() returns 3 on Mac, the pause runs after the warning closes.
			if (OSTricks.usingMac && OSTricks.getOS() == 3) {
				// Pause so the dialog's correct to show up
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					Thread.yield();
				}
			}
			// Choice 1 reopens the dialog with the original arguments. Any other choice gives
			// null.
			if (choice == 1) {
				return saveFileDialog(defaultOpenFile, host, title, defaultFilename, suffix, folderDialog);
			} else {
				return null;
			}
		}

		// Locked or read-only existing files always get a warning, even when the native dialog
		// already confirmed the name.
		boolean canWrite = exists(newFile) && newFile.canWrite()
				&& !MiscIO.isFileLocked(newFile, true);
		if (exists(newFile) && (needsToAsk || !canWrite)) {
			if (!canWrite) {
				int choice = MessageDialog.showWarningDialog(host, Strings.getDefaultStrings()
						.getString("IO.ReplaceFileErrorMessage1")
						+ newFile.getName()
						+ Strings.getDefaultStrings().getString("IO.ReplaceFileErrorMessage2"),
						3);
				if (choice == 1) {
					// The retry starts at the rejected file, so the user sees the same folder and
					// name.
					return saveFileDialog(newFile, host, title, newFile.getName(), suffix,
							folderDialog);
				} else {
					return null;
				}
			}

			String choiceString = Strings.getDefaultStrings().getString("IO.ReplaceFileMessage1")
					+ newFile.getName()
					+ Strings.getDefaultStrings().getString("IO.ReplaceFileMessage2");
			if (folderDialog) {
				choiceString = Strings.getDefaultStrings().getString("IO.ReplaceFolderMessage1")
						+ newFile.getName()
						+ Strings.getDefaultStrings().getString("IO.ReplaceFolderMessage2");
			}
			int choice = MessageDialog.showQuestionDialog(host, choiceString, 1,
					Strings.getDefaultStrings().getString("IO.FilenameErrorTitle"));
			// Zero or less cancels, 1 reopens, and any other answer falls through and accepts the
			// overwrite.
			if (choice <= 0) {
				return null;
			} else if (choice == 1) {
				return saveFileDialog(newFile, host, title, newFile.getName(), suffix, folderDialog);
			}
		}
		try {
			File parent = newFile.getParentFile();
			// A root directory is its own default directory, and a plain file with no parent
			// stores nothing.
			if (parent == null) {
				// A root directory is its own default directory.
				if (newFile.isDirectory()) {
					parent = newFile;
				}
			}
			if (parent != null) {
				setDefaultDirectory(title, parent);
			}
		} catch (Throwable t) { // Protect against bugs like SecurityException
		}
		return newFile;
	}

	/**
	 * Convenience function for checking if a file exists.
	 */
	public static boolean exists(File file) {
		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if the user wants to write to the given file, asking them if
	 * there is a problem or a conflict.
	 * 
	 * @return Returns 0 if it is valid to write to a file, 1 if not, and 2 if
	 *         the user asked for it not to take place.
	 */
	public static int shouldWriteNewFile(Frame host, File parentDirectory, String filename,
			boolean folderDialog) {
		// This uses the same checks as saveFileDialog, but it returns a code instead of reopening
		// a dialog.
		File newFile = new File(parentDirectory, filename);
		boolean dirCanWrite = MiscIO.canWrite(newFile);
		String directory = parentDirectory.getAbsolutePath();
		if (OSTricks.usingWindows && !dirCanWrite) {
			// Windows may report special folders as not writable; treat them
			// as writable.
			dirCanWrite = directory.equals(SystemConfiguration.desktop)
					|| directory.equals(SystemConfiguration.mydocuments)
					|| directory.equals(SystemConfiguration.myrecentdocuments)
					|| directory.equals(SystemConfiguration.mypictures)
					|| directory.equals(SystemConfiguration.mymusic);
		}

		boolean containsFileSeparators = false;
		String dialogPath = parentDirectory.getAbsolutePath();
		String relativePath = newFile.getAbsolutePath();
		// For example, a folder of /docs and a name of "a/b.txt" leave "a/b.txt", which is flagged
		// as containing a separator.
		if (relativePath.indexOf(dialogPath) == 0) {
			relativePath = relativePath.substring(dialogPath.length());
			if (relativePath.length() > 0 && relativePath.charAt(0) == File.separatorChar) {
				relativePath = relativePath.substring(1);
			}
			if (relativePath.indexOf(File.separator) >= 0)
				containsFileSeparators = true;
		}

		if ((!dirCanWrite)
				|| (!MiscIO.isValidFileName(newFile))
				|| containsFileSeparators) {
			String choiceString;
			if (containsFileSeparators)
				choiceString = Strings.getDefaultStrings().get("IO.InvalidFilenameSeparatorMessage",
						relativePath);
			else if (!dirCanWrite)
				choiceString = Strings.getDefaultStrings().get("IO.InvalidDirectoryErrorMessage",
						directory);
			else
				choiceString = Strings.getDefaultStrings().get("IO.InvalidFilenameErrorMessage",
						newFile.getName());

			int choice = MessageDialog.showWarningDialog(host, choiceString, MessageDialog.CANCEL_OK_OPTIONS);
			if (OSTricks.usingMac && OSTricks.getOS() == 3) {
				// Pause so the dialog's correct to show up
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					Thread.yield();
				}
			}
			if (choice == 1) {
				return 1;
			} else {
				return 2; // Cancelled
			}
		}
		if (exists(newFile)) {
			boolean canWrite = exists(newFile) && newFile.canWrite()
					&& !MiscIO.isFileLocked(newFile, true);

			if (!canWrite) {
				int choice = MessageDialog.showWarningDialog(host, Strings.getDefaultStrings()
						.getString("IO.ReplaceFileErrorMessage1")
						+ newFile.getName()
						+ Strings.getDefaultStrings().getString("IO.ReplaceFileErrorMessage2"),
						3);
				if (choice == 1) {
					return 1;
				} else {
					return 2; // Cancelled
				}
			}

			String choiceString = Strings.getDefaultStrings().getString("IO.ReplaceFileMessage1")
					+ newFile.getName()
					+ Strings.getDefaultStrings().getString("IO.ReplaceFileMessage2");
			if (folderDialog) {
				choiceString = Strings.getDefaultStrings().getString("IO.ReplaceFolderMessage1")
						+ newFile.getName()
						+ Strings.getDefaultStrings().getString("IO.ReplaceFolderMessage2");
			}
			int choice = JOptionPane.showConfirmDialog(host, choiceString, Strings
					.getDefaultStrings().getString("IO.FilenameErrorTitle"),
					JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes gives 0, No gives 1, and Cancel or closing the dialog gives 2.
			if (choice == JOptionPane.YES_OPTION) {
				return 0; // Safe to replace
			} else if (choice == JOptionPane.NO_OPTION) {
				return 1;
			} else {
				return 2; // Cancelled
			}
		}
		return 0; // No conflict
	}

	/**
	 * Allows the user to choose a file by pointing to a dialog that asks them
	 * to locate the file specified by <code>fileName</code>. If the file is
	 * selected the <code>File</code> it represents will be returned, else
	 * null.
	 * 
	 * @param fileName
	 *            The name of the filename you want the user to pick.
	 * @return A <code>File</code> that has been chosen, or <code>null</code>
	 *         if the user has cancelled the dialog.
	 * @param dialogHost
	 *            The parent of the dialog to be shown.
	 */
	public static File letUserLocateFile(Frame dialogHost, String fileName) {
		// The filter is null, so every file is accepted. The prompt is the title of this dialog
		// only, so the open title is restored afterward.
		String oldTitle = openDialogTitle;
		File file = openFileDialog(null, dialogHost, null, Strings.getDefaultStrings().getString(
				"IO.UseLocateFileMessage")
				+ fileName + "\"", null);
		setOpenDialogTitle(oldTitle);
		return file;
	}

	private MiscFileDialog() {
	}

	/**
	 * Updates the Locale of the default strings and the dialogs.
	 */
	public static void updateLocale(Locale locale) {
		Strings.getDefaultStrings().setLocale(locale);
		openDialogTitle = Strings.getDefaultStrings().getString("IO.DefaultOpenFileDialogTitle");
		saveDialogTitle = Strings.getDefaultStrings().getString("IO.DefaultSaveFileDialogTitle");
		openFolderDialogTitle = Strings.getDefaultStrings().getString(
				"IO.DefaultFolderChooserDialogTitle");
		// This creates the shared chooser if none exists yet, so it has the same event-thread
		// rule.
		if (MiscFileDialog.getStaticFileChooser() != null) {
			MiscFileDialog.getStaticFileChooser().setLocale(locale);
		}
		if (MiscFileDialog.defaultDialog != null) {
			MiscFileDialog.defaultDialog.setLocale(locale);
		}
	}

}
