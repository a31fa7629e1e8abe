/*
 * Provides the folder-and-file browsing panel of a file chooser, where the sidebar of special
 * folders, the selection rules and the context menu depend on whether the chooser opens or saves.
 * buildSpecialFolders fills the base class's specialFolders vector, caching each entry in
 * specialFoldersTable under a path or fixed key so later rebuilds reuse the same objects, then
 * assigns each a weight. The private mode starts at -1 and changes only through setMode, which
 * calls update when the value differs. A custom selection model keeps container entries from being
 * selected together with other entries. The context menu remembers the clicked label so its
 * actions can copy an activity into My Activities on a background thread or wipe the recent-file
 * preferences, and searchSpecialFolders merges each folder's own search with media server results
 * for the activities, backgrounds and photos roots.
 */
package com.t4l.io.novel;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.IPhotoLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.LibrarySeparator;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.MediaServerLibraryObject;
import com.t4l.swing.library.Pics4LearningLibraryObject;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;

/**
 * Library panel used by the Novel file chooser.
 * 
 *<p>
 *Files with the m4p, m4b and m4v suffixes are not listed. This can be changed
 *by overriding the <code>isFileSuffixSupported</code> method.
 *
 * @see com.t4l.swing.library.LibraryPanel
 */
public class NovelLibraryPanel extends LibraryPanel {
	/**
	 * Filename filter handed to the base class through getSupportedFilenameFilter;
	 * setSupportedFilenameFilter replaces it.
	 */
	FilenameFilter filter;
	
	/**
	 * Prefixes a base-class key so the chooser keeps its own preferences, e.g. key "x" becomes
	 * "filechooser.x".
	 */
	public static String getNovelKey(String libraryPanelKey) {
		return "filechooser." + libraryPanelKey;
	}

	//m4p, m4b and m4v files are not listed
	public boolean isFileSuffixSupported(String suffix) {
		// Comparison ignores case, so "M4V" is rejected too; any other suffix passes, and a null
		// suffix throws a NullPointerException.
		if ((suffix.equalsIgnoreCase("m4p")) || (suffix.equalsIgnoreCase("m4b")) || (suffix.equalsIgnoreCase("m4v"))) {
			return false;
		} else
			return true;
	}

	/**
	 * Defaults to the open-dialog layout.
	 */
	public NovelLibraryPanel(ApplicationFrame frame, FilenameFilter filter) {
		this(frame,filter, NovelFileChooser.OPEN_DIALOG);
	}
	
	public NovelLibraryPanel(ApplicationFrame frame, FilenameFilter filter, int mode) {
		// The base class's fourth flag is true only for the open dialog; the mode value itself is
		// not stored here.
		super(frame, true, true, mode == NovelFileChooser.OPEN_DIALOG);
		
		list.setDragEnabled(false); //do not allow dragging
		
		//folders can only be selected on their own
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Selection rule: a container entry may only be selected on its own, while ordinary
		// entries can be combined freely.
		list.setSelectionModel(new DefaultListSelectionModel() {
			// Only index1 is checked for being a container. If it is, or if any currently selected
			// entry is a container, the selection collapses to index1 alone; e.g. with folder 2
			// selected, adding file 5 leaves just {5}. Otherwise the interval is added normally.
			public void addSelectionInterval(int index0, int index1) {
				boolean c1 = isContainer(index1);
				if (c1) {
					super.setSelectionInterval(index1, index1);
					return;
				} else {
					int[] indexes = list.getSelectedIndices();
					for (int i = 0; i < indexes.length; i++) {
						if (isContainer(indexes[i])) {
							super.setSelectionInterval(index1, index1);
							return;
						}
					}
					super.addSelectionInterval(index0, index1);
				}
			}
			
			// A single index always passes through unchanged. A range ending on a container
			// selects only that container; a range that crosses containers selects only its
			// non-container entries, e.g. 1..4 with a folder at 3 gives {1, 2, 4}.
			public void setSelectionInterval(int index0, int index1) {
				if (index0==index1) {
					super.setSelectionInterval(index0, index1);					
					return;
				} else {
					if (isContainer(index1)) {
						super.setSelectionInterval(index1,index1);						
						return;
					} else {
						boolean increment = (index0 < index1);
						int step = increment ? 1 : -1;
						// d lies one step past index1 in the direction of travel, so both ends are
						// visited either way; e.g. index0=5, index1=2 gives step -1, d=1 and
						// visits 5, 4, 3, 2.
						int d = (increment ? index1 + 1 : index1 - 1);
						boolean containContainers = false;
						for (int i = index0; i != d; i += step) {
							if (isContainer(i))
								containContainers = true;
						}
						if (containContainers) {
							super.setSelectionInterval(-1,-1);
							//select only the non-container items of the range
							for (int i = index0; i != d; i += step) {
								boolean isContainer = isContainer(i);
								if (!isContainer) {
									// Goes through the overridden addSelectionInterval so every
									// added item is checked against containers already selected.
									addSelectionInterval(i,i);
								}
							}
							
							return;
						}
					}
				}
				super.setSelectionInterval(index0, index1);
			}
			
			private boolean isContainer(int index) {
				// The cast assumes the list model holds LibraryResourceLabel entries; a null entry
				// counts as a non-container.
				LibraryResourceLabel obj = ((LibraryResourceLabel)list.getModel().getElementAt(index));
				if ((obj != null) && (obj.getLibraryObject().isResourceContainer()))
					return true;
				else
					return false;
			}
		});
		
		this.filter = filter;
		// Cells in this chooser show no add hotspot.
		listCellRenderer.setShowAddHotspot(false);
	}
	
	protected Border createBorder() {
		return null;

	}

	/**
	 * Creates the renderer only once, but reapplies the list binding and the 12 point font on
	 * every call, so settings changed elsewhere are reset each time.
	 */
	protected ResourceLabelListCellRenderer getListCellRenderer() {
		if (listCellRenderer == null) {
			listCellRenderer = new ResourceLabelListCellRenderer();
		}
		listCellRenderer.setList(list);
		listCellRenderer.setFontSize(12);
		//font antialiasing is turned off under Windows, except for OS 11
		if ((OSTricks.usingWindows) && (OSTricks.getOS() != 11))
			listCellRenderer.setAntialiasFont(false);
		return listCellRenderer;
	}
	
	int ICON_SIZE = 120;
	int LIST_ICON_SIZE = 32;
	/**
	 * Cells are rendered as a curSize square, 120 x 120 with the starting value;
	 * updateListCellRenderer reads this field.
	 */
	int curSize = ICON_SIZE;
	
	protected void updateListCellRenderer() {
		Dimension p = new Dimension(curSize, curSize);
		listCellRenderer.setRenderingSize(p);
	}
	
	/**
	 * Returns null until a directory is shown.
	 */
	public Object getSelectedValue() {
		if (currentDirectory == null)
			return null;
		//the camera shows a single preview label instead of list entries
		if (currentDirectory == cameraLibraryObject)
			return cameraLibraryObject.getResourceLabel();
		return list.getSelectedValue();
	}
	
	public Object[] getSelectedValues() {
		if (currentDirectory == null)
			return null;
		//the camera shows a single preview label instead of list entries
		if (currentDirectory == cameraLibraryObject)
			return new Object[] {cameraLibraryObject.getResourceLabel()};
		return list.getSelectedValues();
	}
	
	/**
	 * Listeners are attached straight to the list, so they see the list's own selection events.
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		list.addListSelectionListener(listener);
	}
	
	public void setSelectedIndex(int i) {
		list.setSelectedIndex(i);
	}
	
	/**
	 * This panel supplies no registration code.
	 */
	protected String getRegCode() {
		return null;
	}

	protected FilenameFilter getSupportedFilenameFilter() {
		return filter;
	}
	
	protected void setSupportedFilenameFilter(FilenameFilter filter) {
		this.filter = filter;
	}
	
	/**
	 * The three flags here tell the base class that folder dragging, dragging and searching are
	 * all disabled.
	 */
	protected boolean allowDraggingFolders() {
		return false;
	}
	
	protected boolean allowDragging() {
		return false;
	}
	
	protected boolean allowSearching() {
		return false;
	}
	
	/**
	 * Returns the panel's own vector, not a copy.
	 */
	public Vector getSpecialFolders() {
		return specialFolders;
	}
	
	/**
	 * Resets the card panel's preferred size to 400 x 300 on each call.
	 */
	public JPanel getDisplayPanel() {
		cardPanel.setPreferredSize(new Dimension(400,300));
		return cardPanel;
	}
	
	public int getViewMode() {
		//novel only supports the icon view mode
		return ResourceLabelListCellRenderer.ICON_MODE;
	}
	
	/**
	 * A null directory returns null at once without reaching the base class.
	 */
	public String populateList(Object d, boolean force) {
		if (d==null)
			return null;
		return super.populateList(d,force);
	}
	
	/**
	 * Ignores its arguments; the old value -1 and the current time always differ, so every call
	 * reaches property change listeners.
	 */
	public void fileSelected(String name, Object obj, Point2D p2) {
		firePropertyChange("fileSelected", -1 ,  System.currentTimeMillis());
	}
	
	/**
	 * Builds a search field with a button; pressing Enter with non-empty text runs a library query
	 * against the current directory, while the button reports to the shared actionListener.
	 */
	protected JPanel makeSearchPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		searchField = new JTextField();
		searchField.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent arg0) {
				
			}
			
			public void keyPressed(KeyEvent arg0) {
				
				
			}

			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {	
					String t = searchField.getText();
					if (t != null) {
						if (t.length() > 0) {
							populateList( makeLibraryQuery(t, currentDirectory) );
						}
					}
					// Enter is consumed whether or not a query ran.
					e.consume();
				} 
			}
			
		});
		searchField.setBorder(new EmptyBorder(0,5,0,0));
		
		searchIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearch.png"));
		cancelIcon = ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonSearchStop.png"));
		searchButton = new ToolbarButton(searchIcon, null, Strings.getDefaultStrings().getString("LibraryPanel.SearchButtonTooltip"), 2, false, false );	
	    searchButton.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.SearchButtonTooltip"));
		searchButton.addActionListener(actionListener);
		searchButton.setOpaque(false);
		
	    JToolBar searchPanel = new JToolBar();
	    searchPanel.setFloatable(false);
	    searchPanel.setLayout(new GridBagLayout());
	    
	    // Inner row: the field stretches with weight 1 at column 0, the button keeps its size at
	    // column 1.
	    GridBagConstraints c = new GridBagConstraints();
		c.gridheight = 1; c.gridwidth = 1;
		c.gridx = c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		searchPanel.add(searchField, c);
		
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0.0;
		c.gridx++;
		searchPanel.add(searchButton, c);
	    searchPanel.setBackground(Color.white);
	    searchPanel.setOpaque(true);
	    

		// The same constraints object is reused for the outer panel, so every field the inner row
		// changed is reset here.
		Insets ins = new Insets(5,5,3,5);
		c.anchor =  GridBagConstraints.EAST; 
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = c.gridy = 0;
		c.insets = ins;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 1.0;
		c.weighty = 0.0; // remove vertical glue
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(searchPanel, c);

		MiscAWT.tintPanel(searchPanel, Color.white);
		searchPanel.setBorder( BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED) );
		// Windows gets the rounded XP button look.
		if (OSTricks.usingWindows) 
			searchButton.setUI(new RoundedXPButtonUI());
		
		searchField.setOpaque(true);
		searchField.setBackground(Color.white);
		
		return panel;		
	}
	
	/**
	 * Open mode adds documents, desktop, pictures except on Mac, photos, activities, backgrounds,
	 * a separator, saved folders from preferences, then optional Pics4Learning, iPhoto, camera and
	 * recent entries. Save mode adds documents, desktop and saved folders only. Any other mode
	 * adds nothing, though parents and weights are still processed.
	 */
	public void buildSpecialFolders() throws Exception {
		if (mode == NovelFileChooser.OPEN_DIALOG) {
			addKey(specialFolders,LibraryPanel.KEY_MYDOCUMENTS);
			addKey(specialFolders, LibraryPanel.KEY_DESKTOP);
	
			if (!OSTricks.usingMac)
				addKey(specialFolders, LibraryPanel.KEY_MYPICTURES);
	
			addKey(specialFolders, LibraryPanel.KEY_PHOTOS);
			addKey(specialFolders, LibraryPanel.KEY_ACTIVITIES);
			addKey(specialFolders, LibraryPanel.KEY_BACKGROUNDS);
	
			//add a separator
			LibrarySeparator sep = new LibrarySeparator();
			specialFolders.add(sep.getLibraryObject());
			specialFoldersTable.put("separator",sep.getLibraryObject());			
		
			// The property values of this preference family are folder paths.
			String libKey = getNovelKey(KEY_DIRECTORIES);
			
			//add in preference keys that start with filechooser
			Properties props = PreferenceManager.roaming.getFamily(libKey);
			Enumeration e = props.keys();
			// addedPaths removes duplicates by absolute path, so two preferences naming the same
			// folder add it once; missing or unreadable folders are skipped but still marked as
			// seen.
			Vector addedPaths = new Vector();		
			while (e.hasMoreElements()) {
			 	String s = props.getProperty((String)e.nextElement());
			 	File f = new File(s);			
			 	
			 	String path = f.getAbsolutePath();
			 	if (!addedPaths.contains(path)) {
			 		addedPaths.add(path);
				 	if (f.exists() && f.canRead()) {
				 		 ResourceObject lo = null;
				 		 // A cached object for the path is reused so state kept in it survives a
				 		 // rebuild.
				 		 if (specialFoldersTable.get(path) != null) {
				 			 lo = (ResourceObject)specialFoldersTable.get(path);
				 		 } else {
				 			 lo = createLibraryObject(path, f);
				 			 specialFoldersTable.put(path, lo);
				 		 } 	
				 		 specialFolders.add(lo);			 	
				 	}
			 	}
			}
			
			// Cached under a fixed key so repeated rebuilds share one Pics4Learning object.
			if (allowPics4Learning()) { 
				ResourceObject lo = null;  
				if (specialFoldersTable.get("pics.library.object") != null) {
					lo = (ResourceObject) specialFoldersTable.get("pics.library.object");
				} else {
					lo = new Pics4LearningLibraryObject(this);
					specialFoldersTable.put("pics.library.object", lo);
				}
				specialFolders.add(lo);
			}
				
			allowMediaServer();
	
			if (allowIPhoto()) {
				ResourceObject lo = null;
				if (specialFoldersTable.get("iphoto.library.object") != null) {
					lo = (ResourceObject)specialFoldersTable.get("iphoto.library.object");
				} else {
					lo = new IPhotoLibraryObject(this,"iPhoto");
					specialFoldersTable.put("iphoto.library.object", lo);
				}
				
				specialFolders.add(lo);
			}
	
			// The camera appears only once it has been tested and found present; it is created by
			// getCameraLibraryObject, not here.
			if ((allowDVCamera()) && (cameraLibraryObject != null) && (cameraLibraryObject.isTested()) && (!cameraLibraryObject.isMissing())) {
				specialFolders.add(cameraLibraryObject);
				if (specialFoldersTable.get("dv.camera.library.object") == null) { 
					specialFoldersTable.put("dv.camera.library.object", cameraLibraryObject);
				}
			}
	
			// Present unless the "filechooser." recent preference is explicitly false.
			if (shouldAddKey(KEY_RECENT)) {
				ResourceObject lo = null;
				if (specialFoldersTable.get(getNovelKey(KEY_RECENT)) != null) {
					lo = (ResourceObject)specialFoldersTable.get(getNovelKey(KEY_RECENT));
				} else {
					lo = new RecentDocumentsLibraryObject(this);
					specialFoldersTable.put(getNovelKey(KEY_RECENT), lo);
				}	
				specialFolders.add(lo);
			}
			
		} else if (mode == NovelFileChooser.SAVE_DIALOG) {
			addKey(specialFolders,LibraryPanel.KEY_MYDOCUMENTS);
			addKey(specialFolders, LibraryPanel.KEY_DESKTOP);
			
			String libKey = getNovelKey(KEY_DIRECTORIES);
			
			//add in preference keys that start with filechooser
			Properties props = PreferenceManager.roaming.getFamily(libKey);
			Enumeration e = props.keys();
			Vector addedPaths = new Vector();		
			while (e.hasMoreElements()) {
			 	String s = props.getProperty((String)e.nextElement());
			 	File f = new File(s);			
			 	
			 	String path = f.getAbsolutePath();
			 	if (!addedPaths.contains(path)) {
			 		addedPaths.add(path);
				 	if (f.exists() && f.canRead()) {
				 		 ResourceObject lo = null;
				 		 if (specialFoldersTable.get(path) != null) {
				 			 lo = (ResourceObject)specialFoldersTable.get(path);
				 		 } else {
				 			 lo = createLibraryObject(path, f);
				 			 specialFoldersTable.put(path, lo);
				 		 } 	
				 		 specialFolders.add(lo);			 	
				 	}
			 	}
			}			
		}
		
		//add all parents to no duplicate vector
		for (int i = 0; i < specialFolders.size(); i++) {
			ResourceObject o = (ResourceObject)specialFolders.get(i);

			Object p = o.getParentObject();
			if (!specialFoldersParents.contains(p)) {
				specialFoldersParents.add(p);
			}
		}
			
		
		//set the weight of the objects correctly
		Enumeration k = specialFoldersTable.keys();
		while (k.hasMoreElements()) {
			String key = (String)k.nextElement();
			if (specialFoldersTable.get( key ) != null) {
				ResourceObject lo = (ResourceObject)specialFoldersTable.get( key );
				
				if (key.equals(KEY_MYDOCUMENTS))
					lo.setWeight(0);
				else if (key.equals(KEY_DESKTOP))
					lo.setWeight(1);
				else if (key.equals(getNovelKey(KEY_RECENT)))
					lo.setWeight(2);
				else if (key.equals("separator"))
					lo.setWeight(4);
				else
					lo.setWeight(25);
			}
		}
		// Re-reads the saved folder preferences and gives each one found in the table weight 3;
		// e.g. a saved folder at some path gets 25 above and ends at 3.
		String libKey = getNovelKey(KEY_DIRECTORIES);
		
		//folders from preference keys that start with filechooser
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
		 	String s = props.getProperty((String)e.nextElement());
		 	File f = new File(s);			
		 	
 		    ResourceObject lo = (ResourceObject)specialFoldersTable.get(f.getAbsolutePath());
 		    if (lo != null) {
 		    	lo.setWeight(3);
 		    }
		}
	}
	
	private int mode = -1;
	
	/**
	 * Setting the current mode again does nothing, so update runs only on a real change.
	 */
	public void setMode(int mode) {
		if (this.mode == mode)
			return;
		this.mode = mode;
		update();
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Reads the chooser-prefixed preference, defaulting to true when unset.
	 */
	protected boolean shouldAddKey(String key) {
		String filechooserKey = getNovelKey(key);
			
		return PreferenceManager.roaming.getBoolean(filechooserKey,true);
	}

	/**
	 * Created on first request with a 270 x 200 preview size, then reused.
	 */
	protected DVCameraLibraryObject getCameraLibraryObject() {
		if (cameraLibraryObject == null) {
			cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(270,200), false, true);
		}
		return cameraLibraryObject;
	}

	//camera preview handlers	
	public void startCameraPreview() {
		if (cameraLibraryObject != null) {
			cameraLibraryObject.startPreviewing();			
		}
	}
	
	public void stopCameraPreview() {
		if (cameraLibraryObject != null) {
			cameraLibraryObject.stopPreviewing();
		}
	}

    //contextual menu code
	JPopupMenu contextualMenu = new JPopupMenu();
	LocalizedMenuItem activitiesMenu, clearRecent;
	
    /**
     * Dispatches on the source item; both items are created lazily in showContextualMenu.
     */
    ActionListener menuActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
 
          	if (src == clearRecent)
        		doClearRecent();
            else if (src == activitiesMenu)
                doAddToMyActivities();
         }
    };

   	/**
   	 * The label last right-clicked; doAddToMyActivities reads it later, after the menu item is
   	 * chosen.
   	 */
   	private Object clickedObject = null;
    
    /**
     * Menu order is the label's own items, then "add to my activities", then "clear recent", with
     * a separator placed only when something already precedes it; an empty menu is never shown.
     */
    protected void showContextualMenu(Object /*top level directory*/ currentDirectory, ResourceLabel selectedLabel, Point loc) {
        clickedObject = selectedLabel;

        if (activitiesMenu == null) {
	        activitiesMenu = new LocalizedMenuItem(Strings.getDefaultStrings(), "LibraryPanel.AddToMyActivities");
	        activitiesMenu.addActionListener(menuActionListener);
        }

        if (clearRecent == null) {
  	        clearRecent = new LocalizedMenuItem(Strings.getDefaultStrings(), "RecentDocumentsLibraryObject.ClearList");
  	        clearRecent.addActionListener(menuActionListener);
        }
        
        contextualMenu.removeAll();
        
        if ((selectedLabel instanceof LibraryResourceLabel) && (((LibraryResourceLabel)selectedLabel).getContextualMenuItems() != null)) {
        	JMenuItem[] items = ((LibraryResourceLabel)selectedLabel).getContextualMenuItems();
        	for (int i = 0; i < items.length; i++) {
        		contextualMenu.add(items[ i ]);
        	}
        }
        
        // Offered only for non-container entries inside the activities tree.
        if (isActivityDirectory(currentDirectory) && selectedLabel != null && !selectedLabel.isContainer()) {
        	if (contextualMenu.getComponentCount() > 0 )
        		contextualMenu.addSeparator();
        	
        	contextualMenu.add(activitiesMenu);
        }
        
        // Clearing is offered only when the recent list has at least one child.
        if ((currentDirectory instanceof RecentDocumentsLibraryObject)) {
        	int c = ((RecentDocumentsLibraryObject) currentDirectory).getChildCount();
        	if (c > 0) {
        		if (contextualMenu.getComponentCount() > 0 )
            		contextualMenu.addSeparator();
        		
        		contextualMenu.add(clearRecent);
        	}
        }

        if (contextualMenu.getComponentCount() > 0) {
	        //the menu is shown later on the event dispatch thread
	        contextualMenu.setSize( contextualMenu.getPreferredSize() );
			// Showing is deferred to a later pass of the event dispatch thread.
			Runnable runnable = new ShowContextualMenuRunnable(loc);
			SwingUtilities.invokeLater( runnable );
        }
    }
    
	/**
	 * True for the activities root and for folders below it. False for the My Activities folder
	 * itself and for anything whose ancestor walk reaches it before the root. The directory and
	 * its ancestors are matched to My Activities with equals.
	 */
	private boolean isActivityDirectory( Object dir ) {
		Object actRoot = specialFoldersTable.get( LibraryPanel.KEY_ACTIVITIES );
		
		File myAct = LibraryUtils.getMyActivities();		
		// Without a registered activities root, or for a directory that is not a ResourceObject,
		// the result is false.
		if (actRoot != null && dir instanceof ResourceObject ) {
			if( dir.equals( actRoot ) ) {
				return true;
			} else {
	            Object dirObject = ((ResourceObject) dir).getObject();
	            if( dirObject != null &&
	                dirObject.equals( myAct ) ) 
	                return false;
	            
	            ResourceObject ro = ((ResourceObject) dir).getParentObject(); 
	            
				while( ro != null ) {
		            if( myAct != null && myAct.equals( ro.getObject() ) )
		                return false;
					if( ro.equals( actRoot ) ) {
						return true;
					}
	
					ro = ro.getParentObject();
				}
			}
		}
					
		return false;
	}

    /**
     * Uses the remembered label's name without its suffix plus ".pxt" as the target in My
     * Activities. A File source is copied with no feedback monitor; an ExtendedURL is downloaded
     * with a feedback monitor; other object types write nothing. The work runs on a separate
     * thread, and an existing target stops it with an error dialog.
     */
    private void doAddToMyActivities() {
        ResourceObject ro = null;

        if( clickedObject instanceof ResourceObject )
            ro = (ResourceObject) clickedObject;
        else if( clickedObject instanceof LibraryResourceLabel )
            ro = ((LibraryResourceLabel)clickedObject).getLibraryObject();

        final String name = MiscIO.getFileNameWithoutSuffix( ro.getName() );
        final Object obj = ro.getObject();
        
        Runnable r = new Runnable() {
        	public void run() {
		        File dst = new File( LibraryUtils.getMyActivities(), name + ".pxt" );
		        if( dst.exists() ) {
		            ErrorManager.showErrorDialog( Strings.getDefaultStrings().get( "LibraryPanel.AddToMyActivitiesExists", name ) );
		            return;
		        }
		
		        FeedbackPanel pm = null;
		
		        try {
		        	
		            if( obj instanceof File ) {
		                File src = (File) obj;
		                MiscIO.copyFile( src, dst, pm, Strings.getDefaultStrings().get( "LibraryPanel.AddToMyActivitiesCopying" ) );
		            } else if( obj instanceof ExtendedURL ) {
		                pm = frame.showFeedbackMonitor( "", Strings.getDefaultStrings().get( "LibraryPanel.AddToMyActivities" ) );
		                ExtendedURL url = (ExtendedURL) obj;
		                MiscIO.downloadURL( url.getURL(), dst, pm );
		            }
				} catch ( Exception ex ) {
					// Removes any partly written target; a user cancellation is silent, other
					// failures show the exception text.
					dst.delete();
					if( !(ex instanceof UserCancelledException) )
						ErrorManager.showErrorDialog( ex.toString() );
				} finally {
					if( pm != null )
				          pm.finish();
				} 
	        }
        };
        
        // Runs off the calling thread so a long copy or download does not hold up the event
        // dispatch thread.
        Thread t = new Thread( r, "add-activities: " + name );
        t.start();
    }
    
    /**
     * Clears recent-file slots 1 through 50 by setting their preferences to null, then forces the
     * current list to reload so the emptied list is shown.
     */
    private void doClearRecent() {
    	//each recent file has two keys, the file and its date
    	for (int a = 1; a <= 50; a++) {
    		PreferenceManager.roaming.setString("protected.recentFile" + a, null);
    		PreferenceManager.roaming.setString("protected.recentFile" + a + "Date", null);
    	}
    	populateList(currentDirectory, true);
    }

	/**
	 * Holds the click point in list coordinates, since the menu is shown relative to the list.
	 */
	class ShowContextualMenuRunnable implements Runnable {
		Point mouseLoc;
		public ShowContextualMenuRunnable(Point p) {
			mouseLoc = p;
		}
		
		public void run() {
			contextualMenu.show( list, mouseLoc.x, mouseLoc.y );
		}
	}
	
	/**
	 * Searches every special folder in order and gathers the hits; cancellation is checked after
	 * each folder, after its own search. The activities, backgrounds and photos folders also query
	 * the media server, whose errors are printed and skipped. The result is never null but may be
	 * empty.
	 */
	protected ResourceObject[] searchSpecialFolders( String query, com.t4l.swing.SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable ) {
		Vector v = new Vector();
		
		//have to search all special folders
		for( int i = 0; i < specialFolders.size(); ++i ) {
			ResourceObject lo = (ResourceObject) specialFolders.get( i );
			ResourceObject[] result = lo.searchChildren( query, lm, recursive, exactMatchesOnly, cancellable );
			if( result != null && result.length > 0 )
				v.addAll(Arrays.asList(result));

			if( cancellable.isCancelled() ) 
				break;
			
			// integrate the media server
			if( lo.equals( specialFoldersTable.get( LibraryPanel.KEY_ACTIVITIES ) ) ||
				lo.equals( specialFoldersTable.get( LibraryPanel.KEY_BACKGROUNDS ) ) ||
				lo.equals( specialFoldersTable.get( LibraryPanel.KEY_PHOTOS ) ) ) {

				try {
	                // use the backgrounds and photos roots instead of "library"
	                   String mediaServerRoot = getMediaServerRoot(lo);
					  // The "library" root is swapped for "backgrounds" or "photos" when the
					  // folder is one of those two.
					  if (mediaServerRoot.equals("library")) {
						  if (lo.equals( specialFoldersTable.get( LibraryPanel.KEY_BACKGROUNDS ) ))
	                	mediaServerRoot = "backgrounds";
					     if (lo.equals( specialFoldersTable.get( LibraryPanel.KEY_PHOTOS ) ))
						     mediaServerRoot = "photos";
					    }


					String epath = MediaServer.getEncodedMediaPath( this, (File) lo.getObject(), lo );
					
					// without a media path the media server is skipped for this folder
					if( epath != null ) {
						// The query text is URL-encoded as UTF-8 before being appended to the
						// media server base.
						String s = MediaServer.getQueryBase( mediaServerRoot ) + "&query=" + URLEncoder.encode( query, "UTF-8" );
			            MediaServerLibraryObject q = new MediaServerLibraryObject( this, new URL( s ));
			            // For exact matches no list model is passed, and only results with weight
			            // 0 are kept below.
			            if( exactMatchesOnly ) lm = null;
	
			            ResourceObject[] results = q.listChildren( lm, cancellable );
			
			            if( results != null ) {
			            	for( int a = 0; a < results.length; ++a ) {
			            		if( ( exactMatchesOnly && results[ a ].getWeight() == 0 ) || !exactMatchesOnly )
			            			v.add(  results[ a ] );
			            	}
			            }   
					} else {
						continue;
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
		
		return (ResourceObject[]) v.toArray( new ResourceObject[ v.size() ] );
	}
}
