package com.t4l.doc;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakStack;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * <p>
 * The RecentDocumentMenu displays a JMenu that contains a list of recently opened files.  The menu will record the 
 * file path of any file passed to the method {@link #documentOpened(File)}.  The most recently opened
 * files are listed first.
 * <p>
 * <strong>Alphabetical Recent Documents Menu</strong>
 * <p>
 * The files in the menu can be alphabetized using the 
 * {@link #setAlphabetize(boolean)} method.  Another version of the class's constructor allows a date
 * tolerance to be set so that only recently opened files are displayed.
 * <p>
 * <strong>Localization</strong>
 * <p>
 * The menu item strings are chosen from the default Strings file.
 * The keys that this class looks up are: <code>RecentDocumentMenu.OpenRecentMenu</code>, <code>RecentDocumentMenu.ClearMenuOption</code>,
 * <code>RecentDocumentMenu.MissingFileError1</code> and <code>RecentDocumentMenu.MissingFileError2</code>.
 * <p>Use the static method below to clear the recent items list:</p>
 * <code>
 * RecentDocumentMenu.clearRecentFiles()
 * </code>
 * <p>To see the currently recorded files, call the static method: <code>getRecentFiles(int, long, boolean)</code>.
 * <p>
 * An opened file retains its index in the recent document list; once all 50 slots are used, a newly opened
 * document overwrites the least recently opened document in the list.
 * 
 * @see DocumentOpener
 * @see OpenDocumentManager
 */
public class RecentDocumentMenu extends LocalizedMenu {
	
	JFrame frame;

	/*
	 * This keeps track of all the recent document menus that we create,
	 * so they can be updated when the list of recent files changes.
	 */
	private static Vector menuList = new WatchableWeakStack();
	
	/**
	 * Shared by this menu's OpenMenuItems and its clear item; the event source decides which
	 * action runs.
	 */
	private ActionListener menuItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	Object src = e.getSource();
 			if (src instanceof OpenMenuItem) {
             	File file = ((OpenMenuItem) src).getFile();
             	// A file that no longer exists produces a warning and is not opened. Otherwise its
             	// open time is recorded again before opening, so it becomes the most recent entry.
             	if (! file.exists()) {
             		MessageDialog.showWarningDialog(frame,
					        Strings.getDefaultStrings().get("RecentDocumentMenu.MissingFileError1")+file.getName()+Strings.getDefaultStrings().get("RecentDocumentMenu.MissingFileError2"), 
             				null);
             		return;
             	}
     			RecentDocumentMenu.documentOpened(file, System.currentTimeMillis());
 				opener.openDocument(file);
             } else if (src == clearItem) {
             	clearRecentFiles();
             }
         }
    };
	private LocalizedMenuItem clearItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "RecentDocumentMenu.ClearMenuOption");
	
	private JSeparator separator = new JSeparator();

	private DocumentOpener opener;
	
	private int depth;
	
	private boolean addedClearItem = false;
	private boolean alphabetizeFiles = false;
	private long dateTolerance = -1;
	
	/**
	 * Creates a new RecentDocumentMenu and populates the list with the documents previously opened.
	 * 
	 * @param frame the frame used as the parent of warning dialogs.
	 * @param opener
	 * 		the DocumentOpener that is invoked with the File the user selects from the recent file list.
	 * @param depth the maximum number of files shown, between 1 and 50.
	 * @see DocumentOpener
	 */
	public RecentDocumentMenu(JFrame frame, DocumentOpener opener, int depth) {
		super(Strings.getDefaultStrings(), "RecentDocumentMenu.OpenRecentMenu");
		this.frame = frame;
		// The 1 to 50 range matches the 50 preference slots that hold recent files.
		if (depth < 1) {
			throw new IllegalArgumentException("The depth provided ("+ depth+ ") was too small.  The depth must "
					+"be between 1 and 50.");
		} else if (depth > 50) {
			throw new IllegalArgumentException("The depth provided ("+ depth+ ") was too large.  The depth must "
					+"be between 1 and 50.");
		}
		this.opener = opener;
		setName(Strings.getDefaultStrings().get("RecentDocumentMenu.OpenRecentMenu"));
		setText(Strings.getDefaultStrings().get("RecentDocumentMenu.OpenRecentMenu"));
        this.depth = depth;
        menuList.add(this);
		clearItem.addActionListener(menuItemListener);
		populateMenu();
	}
	
    /**
     * Sets whether this menu lists its files alphabetically, then updates all menus.
     * 
     * @param b - If true, the files in this menu will be alphabetized
     */
    public void setAlphabetize(boolean b) {
		this.alphabetizeFiles = b;
		updateMenus();
    }
    
	/**
	 * <p>
	 * This constructor allows an additional parameter to define a number of milliseconds.
	 * The menu will only display opened documents whose opening date fits
	 * inside this tolerance window.
	 * </p>
	 * 
	 * @param tolerance A value that specifies a time tolerance to which document opening dates
	 * are compared for the purpose of displaying the document in the menu.  If this parameter
	 * is zero or negative, the menu will display the last <code>depth</code> items,
	 * regardless of how long ago those documents were opened.
	 */
	public RecentDocumentMenu(JFrame frame, DocumentOpener opener, int depth, long tolerance) {
		super(Strings.getDefaultStrings(), "RecentDocumentMenu.OpenRecentMenu");
		this.frame = frame;
		if (depth < 1) {
			throw new IllegalArgumentException("The depth provided ("+ depth+ ") was too small.  The depth must "
					+"be between 1 and 50.");
		} else if (depth > 50) {
			throw new IllegalArgumentException("The depth provided ("+ depth+ ") was too large.  The depth must "
					+"be between 1 and 50.");
		}
		this.opener = opener;
        this.depth = depth;
        this.dateTolerance = tolerance;
        menuList.add(this);
		clearItem.addActionListener(menuItemListener);
		populateMenu();
    }

	
	private void populateMenu() {
		File[] files = getRecentFiles(depth, this.dateTolerance, this.alphabetizeFiles);

		// insertionPtr ends just after the last OpenMenuItem, or 0 if there is none. New
		// items are inserted there, before the separator and clear item.
		int fileCtr = 0;
		int insertionPtr = 0;
		for (int a=0; a < getItemCount(); a++) {
			JMenuItem i = getItem(a);
			if (i instanceof OpenMenuItem) {
				insertionPtr = a + 1;
			}
		}
		int itemCount = getItemCount();
		// Existing OpenMenuItems are reused for the newest files in order; leftover items are
		// hidden. A new item is inserted only at the end of the list or where the clear item sits.
		for (int a=0; a < Math.max(files.length, itemCount); a++) {
			if (fileCtr < files.length && (a == getItemCount() || getItem(a) == clearItem)) {
				// need to add some more items to the list.
				OpenMenuItem newItem = new OpenMenuItem(this, files[fileCtr++]);
				insert(newItem, insertionPtr++);
			} else {
				JMenuItem i = getItem(a);
				if (fileCtr < files.length && i instanceof OpenMenuItem) {
					((OpenMenuItem) i).setFile(files[fileCtr]);
					i.setVisible(true);
					fileCtr++;
				} else if (fileCtr == files.length && i instanceof OpenMenuItem){
					i.setVisible(false);
				} else if (i != null && i != clearItem) {
					i.setVisible(false);										
				}
			}
		}
		// Off Mac the separator is always added once. On Mac it is added only once there is at
		// least one file.
		if (!OSTricks.usingMac && !addedSeparator) {
			add(separator);
			addedSeparator = true;
		} else if (!addedSeparator && files.length > 0 && OSTricks.usingMac) {
			insertSeparator(getItemCount());
			addedSeparator = true;
		}
		if (!addedClearItem) {
			addedClearItem = true;
			add(clearItem);
		}
		// With no files, the separator is hidden and the clear item is disabled rather than
		// removed.
		if (files.length == 0) {
			separator.setVisible(false);
			clearItem.setEnabled(false);
		} else {
			separator.setVisible(true);
			clearItem.setEnabled(true);			
		}
	}
	
	private boolean addedSeparator = false;
	
	/*
	 * Replaces this menu in its parent menu with a freshly built one.
	 */
	private void reinsertMenu() {
		// Returns without change unless this menu sits in a JPopupMenu whose invoker JMenu lists
		// it. The replacement keeps the same index, icon, depth, tolerance and alphabetizing, and registers
		// itself in menuList.
		int oldIndex=-1;
		if (this.getParent() == null) {
			return;
		}
		JPopupMenu parent = ((JPopupMenu) this.getParent());
		JMenu invoker = (JMenu) parent.getInvoker();
		for (int a=0; a < invoker.getItemCount(); a++) {
			JMenuItem c = invoker.getItem(a);
			if (c == this) {
				oldIndex=a;
			}
		}
		if (oldIndex == -1) {
			return;
		}
		invoker.remove(this);
		RecentDocumentMenu newGuy = new RecentDocumentMenu(frame, opener, depth, dateTolerance);
		newGuy.alphabetizeFiles = this.alphabetizeFiles;
		newGuy.populateMenu();
		newGuy.setIcon(this.getIcon());
		invoker.insert(newGuy, oldIndex);
		return;
	}
	
    private void updateMenu() {
    	// On Mac the menu is replaced with a newly built one; elsewhere its items are refilled in
    	// place.
    	if (OSTricks.usingMac) {
    		reinsertMenu();
    	} else {
    		populateMenu();
    	}
    	return;
    }

    public static void updateMenus() {
    	// The size is read once because reinsertMenu constructs a new menu that adds itself to
    	// menuList. Menus added during this pass are not visited. Entries may be null because the
    	// list is a WatchableWeakStack. Only menus with a parent are refreshed.
    	int size = menuList.size();
    	
    	for (int a=0; a < size; a++) {
    		RecentDocumentMenu menu = (RecentDocumentMenu) menuList.get(a);
    		if (menu != null && menu.getParent() != null) {
    			menu.updateMenu();
    		}
    	}
    }
    
	private static Comparator fileNameComparator = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			File f1 = (File) obj1;
			File f2 = (File) obj2;
			
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
		public boolean equals(Object obj){
			if (obj == this) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Reversed comparison sorts the newest date first: dates 5 and 9 give compare(5, 9) = 1, so 9
	 * sorts ahead.
	 */
	static Comparator dateComparator = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			FileEntry f1 = (FileEntry) obj1;
			FileEntry f2 = (FileEntry) obj2;
			int i;
			
			if (f1.date < f2.date) {
				i = 1;
			} else if (f1.date > f2.date) {
				i = -1;
			} else {
				i = 0;
			}
			return i;
		}
		public boolean equals(Object obj){
			if (obj == this) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Returns an array of file handles that lists each recently opened file that still exists.  Unless sorted
	 * alphabetically, the most recently opened file comes first.
	 * 
	 * @param maxDepth A numeric value defining the maximum number of elements to retrieve.
	 * @param tolerance If positive, a number of milliseconds; files opened longer ago than this are left out.
	 * @param sortAlphabetically A boolean to define whether the retrieved files are sorted alphabetically
	 * @return An array of File handles that represent recently opened documents.
	 */
	public static File[] getRecentFiles(int maxDepth, long tolerance, boolean sortAlphabetically) {
		FileEntry[] array1;
		Vector entries = new Vector();
		for (int a=1; a <= 50; a++) {
			String fileName = PreferenceManager.roaming.getString("protected.recentFile"+a, null);
			String fileDate = PreferenceManager.roaming.getString("protected.recentFile"+a+"Date", null);
			File file = null;
			if (fileName != null) {
				file = new File(fileName);
			}
			long date = -1;
			boolean dateLoaded = false;
			try {
				date = Long.parseLong(fileDate);
				dateLoaded = true;
			} catch (Exception e){
				/* do nothing */
			}
			if (file != null && file.exists() && dateLoaded) {
				entries.add(new FileEntry(file, date));
			}
		}
		array1 = (FileEntry[]) entries.toArray(new FileEntry[entries.size()]);
		Arrays.sort(array1, dateComparator);
		// With a positive tolerance, a file is kept when (now - date) is at most tolerance. For
		// example, with now = 10000 and tolerance = 3000, date 8000 is kept and date 6000 is
		// dropped.
		if (tolerance > 0) {
			long myDate = System.currentTimeMillis();
			int ctr = 0;
			for (int a=0; a < array1.length; a++) {
				if (myDate - array1[a].date > tolerance) {
					array1[a] = null;
				} else {
					ctr++;
				}
			}
			
			// A second pass compacts the surviving non-null entries into an exactly sized array.
			FileEntry[] array2 = new FileEntry[ctr];
			ctr = 0;
			for (int a=0; a < array1.length; a++) {
				if (array1[a] != null) {
					array2[ctr++] = array1[a];
				}
			}
			array1 = array2;
		}
		File[] files = new File[Math.min(maxDepth, array1.length)];
		for (int a=0; a < files.length; a++) {
			files[a] = array1[a].file;
		}
		if (sortAlphabetically) {
			Arrays.sort(files, fileNameComparator);
		}
		return files;
	}
	
    /**
     * Use this method to clear the documents in the recently opened file set.
     */
    public static void clearRecentFiles() {
    	// Both the path key and its Date key are cleared for all 50 slots, which is the same range
    	// read by getRecentFiles.
    	for (int a=1; a <= 50; a++) {
    		PreferenceManager.roaming.setString("protected.recentFile"+a, null);
    		PreferenceManager.roaming.setString("protected.recentFile"+a+"Date", null);
    	}
    	updateMenus();
    	return;

    }
    
	/**
     * Records that a document was opened now.
     *
     * @param file the file of the document to make the most recent document.
     */
   public static void documentOpened(File file) {
    	documentOpened(file, System.currentTimeMillis());
   }
    
   /**
    * Records that a document was opened at a specific time.
    * The file keeps its slot if it is already listed; otherwise it takes a free slot,
    * or the slot of the least recently opened document.
    *
    * @param file the file of the document to record.
    * @param when a millisecond specification since the epoch when the file was opened. 
    */
   public static void documentOpened(File file, long when) {
		long minimumDate=0;
		int minimumIndex=-1;
	
		String filePath = file.getAbsolutePath();
		for (int a=1; a <= 50; a++) {
			String fileKey = "protected.recentFile"+a;
			String fileName = PreferenceManager.roaming.getString(fileKey, null);
			if (fileName == null || fileName.equals(filePath)) {
				PreferenceManager.roaming.setString(fileKey, filePath);
				PreferenceManager.roaming.setLong(fileKey+"Date", when);
				// Every recorded open refreshes all live menus.
				updateMenus();
				return;
			} else {
				String fileDate = PreferenceManager.roaming.getString(fileKey+"Date", null);
				try {
					long t = Long.parseLong(fileDate);
					if (minimumIndex == -1) {
						minimumIndex = a;
						minimumDate = t;
					} else if (t < minimumDate) {
						minimumDate = t;
						minimumIndex = a;
					}
				} catch (Exception e) {
					/* do Nothing */
				}
				
			}
		}
		String fileKey = "protected.recentFile"+minimumIndex;
		PreferenceManager.roaming.setString(fileKey, filePath);
		PreferenceManager.roaming.setLong(fileKey+"Date", when);
		updateMenus();
    }
   
   
	static class OpenMenuItem extends JMenuItem {
		File file;
		
		final RecentDocumentMenu owner;
        
		public OpenMenuItem(RecentDocumentMenu menu) {
			super();
			owner = menu;
			addActionListener(menu.menuItemListener);
		}  
		public OpenMenuItem(RecentDocumentMenu menu, File f) {
			super();
			this.owner = menu; 
			setFile(f);
			addActionListener(menu.menuItemListener);
		}
		
		public void setFile(File f) {
			file = f;
			setName(file.getName());
			setText(file.getName());
			if (OSTricks.usingMac) {
			}
		}
		
		public File getFile() {
			return file;
		}
	}
 }
