/*
 * Builds a media library browser panel: it collects top-level special folders (configured media
 * directories, user-added directories, media-server categories and optional extra sources), shows
 * those, one folder's children or search results in a sorted draggable list, and opens or drags
 * the chosen item into the document. Every navigation goes through populateList, which cancels the
 * running UpdateListThread and starts another; that thread clears the model, lists the entries for
 * loadObject and queues labels through addToList, which hands them to the model on the event
 * thread. updateControls then re-derives button states from currentDirectory, the special folders
 * and controlsEnabled. Subclasses supply file filters and may override the allow hooks.
 */
package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.datatransfer.URLTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.job.JobManager;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SimpleSpellCheck;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base class for all Library panels
 *
 */

public abstract class LibraryPanel extends JPanel implements Localizable
{

	/**
	 * Roaming-preference key under which getViewMode reads and setViewMode stores the list or icon
	 * view mode.
	 */
	public static String MODE_KEY = "librarypanel.iconmode";
	Strings labelstrings;
	String OPEN_DIRECTORY = Strings.getDefaultStrings().getString("LibraryPanel.OpenLabel");
	String ADD_TO_PAGE = Strings.getDefaultStrings().getString("LibraryPanel.AddToPageLabel");

	/**
	 * The two localized halves are joined by a blank line; updateLocale rebuilds both messages the
	 * same way.
	 */
	String PICS_CONNECTION_ERROR =
		Strings.getDefaultStrings().getString("LibraryPanel.Pics4LearningConnectionErrorMessage1")
			+ "\n\n"
			+ Strings.getDefaultStrings().getString("LibraryPanel.Pics4LearningConnectionErrorMessage2");
	String MEDIASERVER_CONNECTION_ERROR =
		Strings.getDefaultStrings().getString("LibraryPanel.MediaServerConnectionErrorMessage1")
			+ "\n\n"
			+ Strings.getDefaultStrings().getString("LibraryPanel.MediaServerConnectionErrorMessage2");
	/**
	 * Master enable flag written by setEnabled; updateControls, buildFolders and setEnabled AND it
	 * into most control states, so a disabled panel keeps its search, browse and folder buttons
	 * off whatever directory is shown.
	 */
	boolean controlsEnabled = true;

	/**
	 * Switches the shared default Strings to the new locale, re-reads the cached label texts and
	 * relabels the controls, then empties the special-folder cache so buildFolders creates fresh
	 * folder objects instead of reusing cached ones, and reloads the home view.
	 */
	public void updateLocale(Locale locale)
	{
		Strings.getDefaultStrings().setLocale(locale);
		OPEN_DIRECTORY = Strings.getDefaultStrings().getString("LibraryPanel.OpenLabel");
		ADD_TO_PAGE = Strings.getDefaultStrings().getString("LibraryPanel.AddToPageLabel");
		PICS_CONNECTION_ERROR =
			Strings.getDefaultStrings().getString("LibraryPanel.Pics4LearningConnectionErrorMessage1")
				+ "\n\n"
				+ Strings.getDefaultStrings().getString("LibraryPanel.Pics4LearningConnectionErrorMessage2");
		MEDIASERVER_CONNECTION_ERROR =
			Strings.getDefaultStrings().getString("LibraryPanel.MediaServerConnectionErrorMessage1")
				+ "\n\n"
				+ Strings.getDefaultStrings().getString("LibraryPanel.MediaServerConnectionErrorMessage2");

		searchLabel.setText(Strings.getDefaultStrings().getString("LibraryPanel.SearchLabel") + ":");
		searchButton.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.SearchButtonTooltip"));
		homeButton.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.HomeButtonTooltip"));
		backButton.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.BackButtonTooltip"));
		browseButton.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.BrowseButtonTooltip"));
		// The view menu and its items exist only after addViewControls has been called, hence the
		// null check.
		if (viewMenu != null)
		{
			viewMenu.setText(Strings.getDefaultStrings().getString("LibraryPanel.ViewMenu"));
			viewListItem.setText(Strings.getDefaultStrings().getString("LibraryPanel.ViewMenuItemListView"));
			viewIconsItem.setText(Strings.getDefaultStrings().getString("LibraryPanel.ViewMenuItemIconView"));
		}
		specialFoldersTable.clear();
		buildFolders();
		populateList(null);
	}

	/**
	 * Sentinel for the home view; populateList and UpdateListThread compare it by reference, so
	 * only this exact String instance counts as home.
	 */
	String HOME_KEY = "home";
	protected abstract String getRegCode();
	ToolbarButton homeButton;
	ToolbarButton backButton;
	ToolbarButton browseButton;
	ToolbarButton cameraButton;
	protected JPanel cardPanel;

	protected JScrollPane scrollingList;
	public DragListSticker list;
	ConnectionPanel conPanel;

	/**
	 * Sorted model that calls checkIn on each FileLabel removed through removeElement or
	 * removeAllElements, before the superclass drops it.
	 */
	static class ImageySortedListModel extends SortedListModel
	{
		
		final LibraryPanel owner;
		
		ImageySortedListModel(LibraryPanel owner)
		{
			this.owner = owner;
		}

		private void checkIn(Object o)
		{
			if (o instanceof FileLabel)
				((FileLabel) o).checkIn();
		}
		public void removeAllElements()
		{
			// owner.model is this same model, so the loop walks its own elements just before they
			// are cleared.
			int s = owner.model.getSize();
			for (int i = 0; i < s; i++)
				checkIn(owner.model.getElementAt(i));
			super.removeAllElements();
		}
		public boolean removeElement(Object element)
		{
			this.checkIn(element);
			return super.removeElement(element);
		}
	}

	/**
	 * Shared between the event thread and UpdateListThread: the thread clears it through
	 * invokeAndWait and needToAddRunnable adds batches to it on the event thread.
	 */
	ImageySortedListModel model;
	Comparator defaultComparator;
	protected ResourceLabelListCellRenderer listCellRenderer;
	String[] groups;
	/**
	 * The container, query or null (home) whose contents the list shows; set by UpdateListThread
	 * once it starts listing, and used as the scope of new searches and the starting point of
	 * Back.
	 */
	public Object currentDirectory = null;
	/**
	 * The view shown before the latest navigation; the plural-trimming search retry uses it as the
	 * scope of the rewritten query.
	 */
	Object lastDirectory = null;
	Object homeDirectory = null;
	JLabel searchLabel = new JLabel(Strings.getDefaultStrings().getString("LibraryPanel.SearchLabel") + ":");
	protected javax.swing.JTextField searchField;
	protected JButton searchButton;
	protected ImageIcon searchIcon;
	protected ImageIcon cancelIcon;
	JLabel scrollHeader;
	/**
	 * Top-level entries of the home view, rebuilt by buildFolders; when it is empty, searching is
	 * disabled.
	 */
	protected Vector specialFolders = new Vector();
	protected Vector specialFoldersParents = new Vector(); // Collection of parents of special folders


	/**
	 * Folders found for a special key whose preference is off; kept so that media-server
	 * categories with the same folder name are left out as well.
	 */
	protected Vector ignoredFolders = new Vector();
	protected Hashtable specialFoldersTable = new Hashtable();// cache of special folder ResourceObjects by key

	FilenameFilter combinedFilter =
		new CombinedFilenameFilter(
			new FilenameFilter[] { Tech4Learning.getGraphicFileFilter(), new SuffixFileFilter(new String[] { "txt", "rtf" })},
			Strings.getDefaultStrings().getString("LibraryPanel.SupportedTypesFilter"));
	/**
	 * While set, the search button cancels the running load instead of starting a search;
	 * cancelAction clears it.
	 */
	boolean continuePopulation = true; // true while the list is being populated
	JButton addSticker; //Button for adding an item;
	int DEFAULT_ICON_SIZE = 32;
	private final Object synchronizationLock = new Object();
	public ApplicationFrame frame;
	DocumentManager doc;
	SelectionModel selectionModel;
	protected DVCameraLibraryObject cameraLibraryObject;
	private JPanel cameraPanel;

	/**
	 * Counter raised while the view menu items are set programmatically; actionListener ignores
	 * every event while it is above zero, so those changes cannot call setViewMode again.
	 */
	int adjustingControls = 0;
	
	/**
	 * One listener shared by the toolbar buttons, the add button, the list, every label made by
	 * createLabel and the view menu items; it dispatches on the event source.
	 */
	protected ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (adjustingControls > 0)
				return;
			
			if (e.getSource() == addSticker)
			{
				itemSelected(null);
			}
			else if (e.getSource() == list)
			{
				itemSelected(null);
			}
			else if (e.getSource() instanceof LibraryResourceLabel)
			{
				// Labels fire a command of "play " plus their text for playback; only other
				// commands open the item.
				String command = e.getActionCommand();
				LibraryResourceLabel lfl = (LibraryResourceLabel) e.getSource();
				if (!command.equals("play " + lfl.getText()))
					itemSelected(null);
			}
			else if (e.getSource() == backButton)
			{
				populateList(getBackButtonObject());
			}
			else if (e.getSource() == homeButton)
			{
				populateList(null);
			}
			else if (e.getSource() == searchButton)
			{
				// While a load runs the button shows the cancel icon and stops it; otherwise a
				// non-empty query is run with currentDirectory as its scope.
				if (continuePopulation)
				{
					cancelAction(currentUpdateThread);
				}
				else
				{
					String t = searchField.getText();
					if (t != null && t.length() > 0)
						populateList(makeLibraryQuery(t, currentDirectory));
				}
			}
			else if (e.getSource() == browseButton)
			{
				// browseForFile signals a cancelled dialog by exception, which leaves f null so
				// nothing is opened.
				File f = null;
				try
				{
					f = browseForFile();
				}
				catch (UserCancelledException ex)
				{
				}
				if (f != null)
					fileSelected(f.getName(), f, null);
			}
			else if (e.getSource() == cameraButton)
			{
				// The camera button toggles: selecting it loads the camera object, deselecting it
				// returns home.
				if (!cameraButton.isSelected())
					populateList(null);
				else
					populateList(cameraLibraryObject);
			}
			else if (e.getSource() == viewListItem)
			{
				viewListItem.setSelected(true);
				viewIconsItem.setSelected(false);
				setViewMode(ResourceLabelListCellRenderer.LIST_MODE);
			}
			else if (e.getSource() == viewIconsItem)
			{
				viewListItem.setSelected(false);
				viewIconsItem.setSelected(true);
				setViewMode(ResourceLabelListCellRenderer.ICON_MODE);
			}
		}
	};
	protected Color bkgnd;

	/**
	 * Shows the open dialog with the subclass filter and returns the chosen file; a null result
	 * from the dialog becomes UserCancelledException.
	 */
	protected File browseForFile()
	{
		File file = MiscFileDialog.openFileDialog(null, frame, getSupportedFilenameFilter(), Strings.getDefaultStrings().getString("LibraryPanel.FileChooser"));
		if (file == null)
		{
			throw new UserCancelledException();
		}
		return file;
	}

	private Object getBackButtonObject()
	{
		Object backObject = getParentObject(currentDirectory);
		return backObject;
	}

	/**
	 * Returns what Back should open from obj, or null, which populateList treats as home. A parent
	 * is returned when it is itself a special folder, or when it wraps an object and is not the
	 * parent of any special folder, so Back from a top-level folder lands on home instead of the
	 * directory containing it. A parent lookup that throws is printed and treated as no parent.
	 */
	public Object getParentObject(Object obj)
	{
		if (obj != null)
		{
			ResourceObject parent = null;
			if (obj instanceof ResourceObject)
			{
				try
				{
					parent = ((ResourceObject) obj).getParentObject();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					parent = null;
				}
			}
			// Both the ResourceObject and the object it wraps are checked because the vector may
			// hold either form.
			boolean parentIsSpecialFolder =
				(parent != null
					&& (specialFolders.contains(parent) || specialFolders.contains(parent.getObject())));
			if (parentIsSpecialFolder)
			{
				return parent;
			}
			else
			{
				// specialFoldersParents holds ResourceObjects added by buildSpecialFolders and
				// plain Files added by addSpecialFolder, hence the test against both the parent
				// and its wrapped object.
				if (parent != null && parent.getObject() != null && !specialFoldersParents.contains(parent) && !specialFoldersParents.contains(parent.getObject()))
				{
					return parent;
				}
			}
		}
		return null;
	}

	/**
	 * Recomputes the enabled, visible and selected states of the controls and the header text from
	 * the current state; any exception thrown while doing so is swallowed, so it can run while the
	 * panel is only partly built.
	 */
	private void updateControls()
	{
		try
		{
			boolean directoryButtonsEnabled =
				controlsEnabled && currentDirectory != null && !(currentDirectory.equals(homeDirectory));
			// With exactly one special folder, home opens that folder directly, so a non-search
			// view with no Back target is already equivalent to home and Home and Back are
			// switched off.
			if (directoryButtonsEnabled
				&& specialFolders.size() == 1
				&& !(currentDirectory instanceof LibraryQuery)
				&& getBackButtonObject() == null)
			{
				directoryButtonsEnabled = false;
			}

			searchField.setEnabled(controlsEnabled && (specialFolders != null && !specialFolders.isEmpty()));
			searchButton.setEnabled(controlsEnabled && (specialFolders != null && !specialFolders.isEmpty()));
			searchButton.setIcon(searchIcon);

			browseButton.setEnabled(controlsEnabled);

			// Camera visibility is decided only after the camera object has finished its test;
			// until then the button keeps the state the constructor gave it.
			if (cameraLibraryObject != null && cameraLibraryObject.isTested())
				cameraButton.setVisible(allowDVCamera() && !cameraLibraryObject.isMissing());
			cameraButton.setEnabled(controlsEnabled);
			cameraButton.setSelected(isCameraMode());

			// In camera mode Home and Back stay enabled so the camera view can be left.
			homeButton.setEnabled(directoryButtonsEnabled || isCameraMode());
			backButton.setEnabled(directoryButtonsEnabled || isCameraMode());

			if (directoryButtonsEnabled)
			{
				// The header names the folder, or for a search the localized result label followed
				// by the query; any other object leaves it empty.
				String cdir = "";
				if (currentDirectory instanceof ResourceObject)
					cdir = ((ResourceObject) currentDirectory).getName();
				else if (currentDirectory instanceof LibraryQuery)
					cdir = Strings.getDefaultStrings().getString("LibraryPanel.SearchResultLabel")
					       + " "
					       + ((LibraryQuery) currentDirectory).getQuery();
				scrollHeader.setText(cdir);

			}
			else
			{
				scrollHeader.setText(" ");
			}

		}
		catch (Exception e)
		{ // don't bother with any exceptions here
		}
	}

	/**
	 * Set after the first layout in which the list viewport has a width, so the first full update
	 * runs once, when createLabel can size icon-mode labels from that width.
	 */
	boolean layedout = false;
	public void doLayout()
	{
		if (!layedout)
		{
			if (scrollingList.getViewport().getVisibleRect().getWidth() > 0)
			{
				update();
				layedout = true;
			}
		}
		try
		{
			super.doLayout();
		}
		catch (Exception e)
		{
		}
	}

	public void update()
	{
		update(false);
	}

	/**
	 * Full refresh: resetting viewMode to -1 makes getViewMode re-read the preference, then
	 * folders, renderer, list and controls are rebuilt. populateList only starts a thread, so the
	 * end time in "lists.updated" marks the thread start, not the end of listing.
	 */
	public void update(boolean force)
	{
		long start = System.currentTimeMillis();
		viewMode = -1;
		buildFolders();
		updateListCellRenderer();
		populateList(currentDirectory, force);
		updateControls();
		firePropertyChange("lists.updated", start, System.currentTimeMillis());
	}

	protected void updateListCellRenderer()
	{
		/* for override */
	}

	/**
	 * Applies getViewMode to the list: icon mode wraps cells horizontally, list mode stacks them;
	 * the renderer is recreated through the override hook before its mode is set.
	 */
	final void updateListMode()
	{
		int mode = getViewMode();

		if (mode == ResourceLabelListCellRenderer.ICON_MODE)
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		else
			list.setLayoutOrientation(JList.VERTICAL);
		
		// recreate to set correct icon size etc.
		updateListCellRenderer();

		listCellRenderer.setMode(mode);
		 	
		// -1 makes each cell's height come from the renderer instead of a fixed value, and
		// updateUI reinstalls the list UI so cell sizes are recomputed for the new mode.
		list.setFixedCellHeight(-1);
		list.updateUI();
		
		// Update view menu
		if (viewListItem != null && viewIconsItem != null)
		{
			adjustingControls++;
			viewListItem.setSelected(mode == ResourceLabelListCellRenderer.LIST_MODE);
			viewIconsItem.setSelected(mode == ResourceLabelListCellRenderer.ICON_MODE);
			adjustingControls--;
		}
	}
	
	/**
	 * Rebuilds specialFolders, specialFoldersParents and ignoredFolders from scratch; a failure in
	 * buildSpecialFolders is logged and keeps whatever was added before it. Synchronized so two
	 * rebuilds cannot interleave their additions.
	 */
	private synchronized void buildFolders()
	{
		specialFolders.clear();//just in case
		specialFoldersParents.clear();
		ignoredFolders.clear();

		try
		{
			buildSpecialFolders();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}

		// The search controls stay null when the subclass turns searching off, so each one is
		// checked.
		if (searchLabel != null)
			searchLabel.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		if (searchField != null)
			searchField.setEnabled(controlsEnabled && !specialFolders.isEmpty());
		if (searchButton != null)
			searchButton.setEnabled(controlsEnabled && !specialFolders.isEmpty());
	}

	// -----------------------------------------------------------------------------

	boolean allowSearching = true;
	boolean shouldShowPics = true;

	/**
	 * Static, so the result is shared by every panel in the process; a panel's own launched flag
	 * stops it starting a second probe, and the static tested flag stops all panels once any probe
	 * has finished.
	 */
	static boolean picsConnected = false;
	static boolean picsConnectionTested = false;
	boolean launchedPicsConnectionUpdateThread = false;
	boolean shouldShowMediaServer = true;
	static boolean mediaServerConnected = false;
	static boolean mediaServerConnectionTested = false;
	boolean launchedMediaServerConnectionUpdateThread = false;

	/**
	 * Runs a full update as a side effect, then reports the panel usable when it has at least one
	 * special folder or the camera preference is on.
	 */
	public boolean isAvailable()
	{
		update();
		if (specialFolders.size() <= 0 && !allowDVCamera())
			return false;
		return true;
	}

	/**
	 * Returns the last known result without waiting: the first call starts a background probe and
	 * returns false, so the entry only appears in a later buildFolders after the probe has
	 * finished.
	 */
	private final boolean isShouldShowPics()
	{
		if (!picsConnectionTested && !launchedPicsConnectionUpdateThread)
		{
			launchedPicsConnectionUpdateThread = true;
			Thread test = new Thread("Pics4Learning") {
				public void run()
				{
					try
					{
						ResourceObject pics = new Pics4LearningLibraryObject(LibraryPanel.this);
						picsConnected = !pics.isMissing();
					}
					finally
					{
						// Set in finally so a probe that throws still counts as tested and is not
						// restarted; picsConnected then stays false.
						picsConnectionTested = true;
					}

				}
			};
			test.start();
		}

		return picsConnected;
	}

	/**
	 * Same pattern as isShouldShowPics, probing MediaServer.isAvailable on its own thread.
	 */
	private final boolean isShouldShowMediaServer()
	{
		if (!mediaServerConnectionTested && !launchedMediaServerConnectionUpdateThread)
		{
			launchedMediaServerConnectionUpdateThread = true;
			Thread test = new Thread("Tech4Learning Media Server") {
				public void run()
				{
					try
					{
						mediaServerConnected = MediaServer.isAvailable();
					}
					finally
					{
						mediaServerConnectionTested = true;
					}

				}
			};
			test.start();
		}

		return mediaServerConnected;
	}

	/**
	 * Hooks for subclasses; allowSearching and allowBrowsing are read in the constructor to decide
	 * whether the search panel and the browse button are added.
	 */
	protected boolean allowSearching()
	{
		return true;
	}
	protected boolean allowBrowsing()
	{
		return true;
	}
	/**
	 * The entry needs both its preference key and a successful connectivity probe.
	 */
	protected boolean allowPics4Learning()
	{
		if (shouldAddKey(KEY_PICS4LEARNING))
			return isShouldShowPics();
		return false;
	}
	protected boolean allowMediaServer()
	{
		if (shouldAddKey(KEY_MEDIASERVER))
			return isShouldShowMediaServer();
		return false;
	}
	/**
	 * When true, buildSpecialFolders merges the media server's top-level categories into the home
	 * view.
	 */
	protected boolean addMediaServerToRoot()
	{
		return true;
	}
	
	/**
	 * Media "Activities" directory recorded by getMediaFile; null when it does not exist and the
	 * user's own activities folder is used instead.
	 */
	private File activitiesRoot;
	
	/**
	 * Returns "activities" when resourceObject or any of its ancestors wraps activitiesRoot,
	 * otherwise "library".
	 */
	protected String getMediaServerRoot(ResourceObject resourceObject)
	{		
			String specialObject = mediaRootTest(resourceObject);
			if (specialObject != null)
				return specialObject; 
			return "library";
	}
	
	/**
	 * Tests backwards up the resourceobject tree to find what object the activities originated from 
	 */
	private String mediaRootTest(ResourceObject resourceObject)	{
		if (resourceObject == null)
			return null;
		// Recurses through getParentObject until the chain ends in null; e.g. a file two levels
		// below activitiesRoot needs three calls before the answer is "activities".
		Object object = resourceObject.getObject(); 
		if ((object instanceof File) && activitiesRoot != null && activitiesRoot.equals(object)) {
				// this is an activity
				return "activities";
		}
		return mediaRootTest(resourceObject.getParentObject());
	}
	

	protected boolean allowIPhoto()
	{
		if (shouldAddKey(KEY_IPHOTO))
			return IPhotoUtilities.isIPhotoAvailable();
		return false;
	}
	protected boolean allowITunes()
	{
		if (shouldAddKey(KEY_ITUNES))
			return ITunesUtilities.isITunesAvailable();
		return false;
	}
	
	/**
	 * Only the preference decides here; whether a camera is actually attached is tested separately
	 * by the camera object.
	 */
	protected boolean allowDVCamera()
	{
		return (shouldAddKey(KEY_CAMERA));
	}

	/**
	 * Created on first use with a 160×120 preview size and kept for the panel's lifetime.
	 */
	protected DVCameraLibraryObject getCameraLibraryObject()
	{
		if (cameraLibraryObject == null)
			cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(160,120), true, false);
		
		return cameraLibraryObject;
	}
	
	/**
	 * Any URL containing "?" counts as a query, e.g. one ending in "?category=5" is opened like a
	 * folder instead of as a file.
	 */
	public boolean urlIsQuery(URL url)
	{
		String urlString = url.toString();
		if (urlString.indexOf("?") != -1)
			return true;
		return false;
	}

	// preference keys for the special entries of the library
	public static String KEY_MYDOCUMENTS = "library.mydocuments";
	public static String KEY_DESKTOP = "library.mydesktop";
	public static String KEY_MYPICTURES = "library.mypictures";
	public static String KEY_MYVIDEOS = "library.myvideos";
	public static String KEY_ANIMATIONS = "library.animations";
	public static String KEY_BUTTONS = "library.buttons";
	public static String KEY_CLIPART = "library.clipart";
	public static String KEY_PHOTOS = "library.photo";
	public static String KEY_SOUNDS = "library.sounds";
	public static String KEY_MUSIC = "library.music";
	public static String KEY_IPHOTO = "library.iphoto";
	public static String KEY_ITUNES = "library.itunes";
	public static String KEY_PICS4LEARNING = "library.pics4learning";
	public static String KEY_MEDIASERVER = "library.mediaserver";
	public static String KEY_DIRECTORIES = "library.directories";
	public static String KEY_TUTORIALS = "library.tutorials";
	public static String KEY_RECENT = "library.recent";
	public static String KEY_ACTIVITIES = "library.activities";
	public static String KEY_TEMPLATES = "library.templates";
	public static String KEY_CAMERA = "library.camera";
	public static String KEY_BACKGROUNDS = "library.backgrounds";

	/**
	 * Created by buildSpecialFolders the first time the server is available; when non-null,
	 * searches cover it too.
	 */
	protected ResourceObject mediaServerRoot;
	Strings tutorialStrings;

	/**
	 * Keys that addKey turns into home entries, in the order they are added; subclasses override
	 * this to add or drop entries.
	 */
	protected String[] getSpecialKeys()
	{
		return new String[] {
			KEY_MYDOCUMENTS,
			KEY_MYPICTURES,
			KEY_MYVIDEOS,
			KEY_ANIMATIONS,
			KEY_BUTTONS,
			KEY_CLIPART,
			KEY_PHOTOS,
			KEY_SOUNDS };
	}

	/**
	 * Appends home entries in a fixed order: special keys, user directories from the
	 * KEY_DIRECTORIES preference family, media-server categories, then the KEY_PICS4LEARNING,
	 * KEY_IPHOTO and KEY_ITUNES objects when allowed, and finally each entry's parent. Objects are
	 * cached in specialFoldersTable so repeated builds reuse them; buildFolders clears the vectors
	 * before calling this.
	 */
	public void buildSpecialFolders() throws Exception
	{
		String[] keys = getSpecialKeys();
		for (int i = 0; i < keys.length; i++)
		{
			addKey(specialFolders, keys[i]);
		}

		//
		// the user defined library directories
		//
		String libKey = KEY_DIRECTORIES;
		Properties props = PreferenceManager.roaming.getFamily(libKey);
		Enumeration e = props.keys();
		String s;
		Vector addedPaths = new Vector();
		while (e.hasMoreElements())
		{
			Object key = e.nextElement();
			s = props.getProperty((String) key);
			File folder = new BetterFile(s);
			String path = folder.getAbsolutePath();
			// Directories are deduplicated by absolute path, so two preference entries naming one
			// folder give one entry; missing or unreadable directories are skipped.
			if (addedPaths.contains(path))
				continue;
			addedPaths.add(path);
			if (folder.exists() && folder.canRead())
			{
				ResourceObject lo = null;
				// Cached under the absolute path so each rebuild returns the same object.
				if (specialFoldersTable.get(path) != null)
				{
					lo = (ResourceObject) specialFoldersTable.get(path);
				}
				else
				{
					lo = createLibraryObject(path,folder);
					specialFoldersTable.put(path, lo);
				}
				specialFolders.add(lo);
			}
		}

		// check Mediaserver
		if (MediaServer.isTested() && MediaServer.isAvailable() && allowMediaServer())
		{
			// Categories are merged only after the server has been probed and found available; the
			// root object is made once and reused.
			if (mediaServerRoot == null)
			{
				mediaServerRoot = new MediaServerLibraryObject(this);
			}
			if (addMediaServerToRoot())
			{
				ResourceObject[] children = mediaServerRoot.listChildren(null,null);
				for (int i = 0; i < children.length; i++)
				{
					MediaServerLibraryObject c = (MediaServerLibraryObject)children[i];
					ExtendedURL eu = c.getURL();
					boolean add = true;
					// A category whose name equals, ignoring case, the folder name of a local
					// special folder, shown or disabled, is left out; e.g. a server category "Clip
					// Art" is skipped when the local "Clip Art" media folder exists.
					if (eu.get("category_name") != null)
					{
						String cname = (String)eu.get("category_name");
						Iterator iter = specialFolders.iterator();
						while (iter.hasNext())
						{
							Object o = iter.next();
							if (!(o instanceof ResourceObject)) continue;
							ResourceObject lo = (ResourceObject)o;
							if (!(lo instanceof FileLibraryObject)) continue;
							FileLibraryObject flo = (FileLibraryObject)lo;
							if (flo.getFile().getName().equalsIgnoreCase(cname))
							{
								add = false;
								break;
							}
						}
						
						if (add)
						{
							Iterator iter2 = ignoredFolders.iterator();
							while (iter2.hasNext())
							{
								Object o = iter2.next();
								if (o instanceof ResourceObject)
								{
									ResourceObject lo = (ResourceObject)o;
									if (lo instanceof FileLibraryObject)
									{
										FileLibraryObject flo = (FileLibraryObject)lo;
										if (flo.getFile().getName().equalsIgnoreCase(cname))
										{
											add = false;
											break;
										}
									}
								}
							}
						}
						
					}
					
					if (add)
					{
						specialFolders.add(c);
					}
				}
			}
		}

		// Each optional source is created once and cached under a fixed key in
		// specialFoldersTable.
		if (allowPics4Learning())
		{
			ResourceObject lo = null;
			if (specialFoldersTable.get("pics.library.object") != null)
			{
				lo = (ResourceObject) specialFoldersTable.get("pics.library.object");
			}
			else
			{
				lo = new Pics4LearningLibraryObject(this);
				specialFoldersTable.put("pics.library.object", lo);
			}
			specialFolders.add(lo);
		}

		// The result is not used here; the call can start the media-server probe thread, whose
		// outcome a later build reads.
		allowMediaServer();

		if (allowIPhoto())
		{
			ResourceObject lo = null;
			if (specialFoldersTable.get("iphoto.library.object") != null)
			{
				lo = (ResourceObject) specialFoldersTable.get("iphoto.library.object");
			}
			else
			{
				lo = new IPhotoLibraryObject(this, "iPhoto");
				specialFoldersTable.put("iphoto.library.object", lo);
			}

			specialFolders.add(lo);
		}

		if (allowITunes())
		{
			ResourceObject lo = null;
			if (specialFoldersTable.get("itunes.library.object") != null)
			{
				lo = (ResourceObject) specialFoldersTable.get("itunes.library.object");
			}
			else
			{
				lo = new ITunesLibraryObject(this, "iTunes");
				specialFoldersTable.put("itunes.library.object", lo);
			}

			specialFolders.add(lo);
		}

		// Collects the distinct parents of all entries for getParentObject; a null parent is
		// stored too when an entry has none.
		for (int i = 0; i < specialFolders.size(); i++)
		{
			Object p = ((ResourceObject)specialFolders.get(i)).getParentObject();
			if (!specialFoldersParents.contains(p))
				specialFoldersParents.add(p);
		}
	}

	/**
	 * Resolves key to a library object, creating it from getMediaFile only when not cached, and
	 * files it under v when shouldAddKey allows it, otherwise under ignoredFolders. A key with no
	 * directory adds nothing and is not cached, so it is tried again on the next build; errors are
	 * logged.
	 */
	protected void addKey(Vector v, String key)
	{
		try
		{
			ResourceObject lo = null;
			if (specialFoldersTable.get(key) != null)
			{
				lo = (ResourceObject) specialFoldersTable.get(key);
			}
			else
			{
				File f = getMediaFile(key);
				if (f != null)
				{
					lo = this.createLibraryObject(key, f);
				}
				if (lo != null)
					specialFoldersTable.put(key, lo);
			}

			if (lo != null && shouldAddKey(key))
			{
				v.add(lo);
			}
			else if (lo != null)
			{
				ignoredFolders.add(lo);
			}

		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
	}
	
	/**
	 * Maps a special key to its directory, or null when the key is unknown or the directory is
	 * missing; system folders come from SystemConfiguration and media folders from
	 * MiscIO.getMediaDirectory, e.g. KEY_MUSIC resolves to Sounds/Music under the media directory.
	 */
	public File getMediaFile(String key)
	{
		File f;
		if (key.equals(KEY_MYDOCUMENTS) && SystemConfiguration.mydocuments != null)
		{
			f = new File(SystemConfiguration.mydocuments);
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_DESKTOP) && SystemConfiguration.desktop != null)
		{
			f = new File(SystemConfiguration.desktop);
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_MYPICTURES) && SystemConfiguration.mypictures != null)
		{
			f = new File(SystemConfiguration.mypictures);
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_MYVIDEOS) && SystemConfiguration.myvideos != null)
		{
			f = new File(SystemConfiguration.myvideos);
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_ANIMATIONS))
		{
			f = MiscIO.getMediaDirectory("Animations");
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_BUTTONS))
		{
			f = MiscIO.getMediaDirectory("Buttons");
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_CLIPART))
		{
			f = MiscIO.getMediaDirectory("Clip Art");
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_PHOTOS))
		{
			f = MiscIO.getMediaDirectory("Photos");
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_SOUNDS))
		{
			f = MiscIO.getMediaDirectory("Sounds");
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_MUSIC))
		{
			f = MiscIO.getMediaDirectory("Sounds" + File.separator + "Music");
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		// Prefers the shared media "Activities" folder and records it in activitiesRoot; otherwise
		// clears activitiesRoot and falls back to the user's own activities folder.
		if (key.equals(KEY_ACTIVITIES))
		{
			activitiesRoot = MiscIO.getMediaDirectory("Activities");
			if (MiscIO.isDirectory(activitiesRoot, true))
				return activitiesRoot;
			activitiesRoot = null;
			f = LibraryUtils.getMyActivities();
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		if (key.equals(KEY_BACKGROUNDS))
		{
			f = MiscIO.getMediaDirectory("Backgrounds");
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		// Returns no directory: the tutorial folder is added straight to specialFolders through
		// addSpecialFolder and the method falls through to null, so addKey caches nothing for this
		// key.
		if (key.equals(KEY_TUTORIALS))
		{
			File t = MiscIO.getMediaDirectory("Tutorials");
			String defaultDir = Application.getApplicationName();
			// index.properties is read at most once per panel, even when it is missing or fails to
			// load.
			if (!tutorialStringsLoaded)
			{
				File test = new BetterFile(t, "index.properties");
				if (test.exists() && test.canRead())
				{
					try
					{
						tutorialStrings = Strings.getLoadStrings(test, null);
					}
					catch (Exception e)
					{
						System.err.println(
							"Unable to create Strings from "
								+ test
								+ " for file "
								+ t.getAbsolutePath());
					}
				}
				tutorialStringsLoaded = true;
			}

			if (tutorialStrings != null)
			{
				tutorialStrings.setLocale(Locale.getDefault());
				// The tutorial subfolder defaults to the application name; an index entry
				// "<name>.Directory" for the default locale replaces it when non-empty.
				String td =
					tutorialStrings.get(defaultDir + ".Directory");
				if (td != null && td.length() > 0)
					defaultDir = td;
			}

			if (defaultDir != null)
			{
				f = new File(t, defaultDir);
				if (MiscIO.isDirectory(f, true))
				{
					addSpecialFolder(createLibraryObject(KEY_TUTORIALS, f));
				}
			}
		}
		if (key.equals(KEY_TEMPLATES))
		{
			f = MiscIO.getMediaDirectory("Templates");
			if (MiscIO.isDirectory(f, true))
				return f;
		}
		
		return null;
	}

	/**
	 * Guards the one-time load of tutorialStrings in getMediaFile.
	 */
	boolean tutorialStringsLoaded = false;
	//----------------------

	Border roundedBorder;
	
	/** Creates the border of this panel.
	 *  Subclasses can override this to create customized borders
	 */
	protected Border createBorder()
	{
		// Made once from bkgnd and reused; bkgnd must already be set, which the constructor does
		// before calling createBorder.
		if (roundedBorder == null)
			roundedBorder = new RoundedBorder(bkgnd);
		return roundedBorder;
	}

	/**
	 * View submenu and its two check items, created on the first addViewControls call and kept in
	 * step with viewMode.
	 */
	JMenu viewMenu;
	JCheckBoxMenuItem viewListItem;
	JCheckBoxMenuItem viewIconsItem;
	//----------------------

	public void addSpecialFolder(ResourceObject o)
	{
		// Duplicates are ignored; for file-backed folders the parent directory is stored as a File
		// so getParentObject stops Back there.
		if (specialFolders.contains(o))
			return;
		specialFolders.add(o);
		
		// store the parent
		if (o instanceof FileLibraryObject)
		{
			File f = ((FileLibraryObject)o).getFile();
			File p = f.getParentFile();
			if (!specialFoldersParents.contains(p))
				specialFoldersParents.add(p);
		}
	}

	/**
	 * A key is on when its roaming boolean preference, defaulting to the frame's default state for
	 * that key, is true and, if the frame restricts the library to a key list, the key is in it; a
	 * null list allows every key.
	 */
	protected boolean shouldAddKey(String key)
	{
		if (!PreferenceManager.roaming.getBoolean(key, frame.getMediaLibraryDefaultState(key)))
			return false;

		String[] keys = frame.getMediaLibraryKeys();
		if (keys != null)
		{
			for (int i = 0; i < keys.length; i++)
			{
				if (keys[i].equals(key))
					return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Hooks for subclasses; folder dragging follows file dragging unless overridden.
	 */
	protected boolean allowDragging()
	{
		return true;
	}
	protected boolean allowDraggingFolders()
	{
		return allowDragging();
	}

	protected Color getBackgroundColor()
	{
		return UIManager.getColor("Panel.background");
	}

	protected Color getBorderColor()
	{
		return MiscAWT.getDarkenedBackgroundColor();
	}

	/**
	 * Delegates to the four-argument constructor with every flag true.
	 */
	public LibraryPanel(ApplicationFrame fm)
	{
		this(fm, true, true);
	}
	public LibraryPanel(ApplicationFrame fm, boolean initializeMediaServer, boolean initializePics)
	{
		this(fm, true, true, true);
	}
	/**
	 * Frame services come first because the border color, border and document hooks need them;
	 * then toolbar buttons, the sorted model, the drag list and its listeners, the card panel with
	 * the optional camera view, the grid layout and the search panel. buildFolders runs last so
	 * the search controls exist when it sets their state.
	 */
	public LibraryPanel(ApplicationFrame fm, boolean initializeMediaServer, boolean initializePics, boolean addCamera)
	{
		frame = fm;
		doc = frame.getDocumentManager();
		selectionModel = frame.getSelectionModel();
		conPanel = new ConnectionPanel(this);
		bkgnd = getBorderColor();
		setBorder(createBorder());
		MiscAWT.tintPanel(this, bkgnd);
		setBackground(getBackgroundColor());

		// Only the preferred width is pinned to 200; the height keeps the layout's preferred
		// value.
		Dimension d = this.getPreferredSize();
		d.width = 200;
		this.setPreferredSize(d);

		// Create the toolbutton(s)
		ImageIcon homeIcon =
			ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonHome.png"));
		ImageIcon backIcon =
			ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonBackArrow.png"));
		ImageIcon browseIcon =
			ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/buttonBrowseFiles.png"));
		ImageIcon cameraIcon =
			ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/cameraLibraryButton.png"));

		backButton = new ToolbarButton(backIcon, null, null);
		homeButton = new ToolbarButton(homeIcon, null, null);
		browseButton = new ToolbarButton(browseIcon, null, null);
		cameraButton = new ToolbarButton(cameraIcon, null, null, 5, false, true);

		backButton.addActionListener(actionListener);
		homeButton.addActionListener(actionListener);
		browseButton.addActionListener(actionListener);
		cameraButton.addActionListener(actionListener);

		homeButton.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.HomeButtonTooltip"));
		backButton.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.BackButtonTooltip"));
		browseButton.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.BrowseButtonTooltip"));
		cameraButton.setToolTipText(Strings.getDefaultStrings(),"LibraryPanel.CameraButtonTooltip");

		model = new ImageySortedListModel(this);

		model.addListDataListener(new ListDataListener()
		{
			private void update(int index0, int index1)
			{
			}
			public void contentsChanged(ListDataEvent e)
			{
				update(e.getIndex0(), e.getIndex1());
			}
			public void intervalAdded(ListDataEvent e)
			{
			}
			public void intervalRemoved(ListDataEvent e)
			{
			}
		});

		// Home-view order; folders and queries install their own comparators while loading.
		defaultComparator = new LibraryFileLabelComparator();
		model.setComparator(defaultComparator);

		// list must exist before getListCellRenderer, which binds the renderer to it.
		list = new DragListSticker(this, model);

		listCellRenderer = getListCellRenderer();

		list.setCellRenderer(listCellRenderer);
		// -1 lets the row count follow the available space, which the horizontal wrap of icon mode
		// relies on.
		list.setVisibleRowCount(-1);
		list.setValueIsAdjusting(true);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setDragEnabled(allowDragging());

		// Keeps the add button in step with the selection: off with no selection, "open" for
		// containers and "add to page" for items, each with its own dragging rule.
		list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				int ind = list.getSelectedIndex();
				if (ind < 0)
				{
					addSticker.setEnabled(false);
					addSticker.setToolTipText(null);
				}
				else
				{
					addSticker.setEnabled(true);
					Object sel = list.getSelectedValue();

					if (sel instanceof LibraryResourceLabel)
					{
						ResourceObject o = ((LibraryResourceLabel) sel).getLibraryObject();
						// Containers use allowDraggingFolders, other items allowDragging, so the
						// drag setting changes with each selection.
						if (o.isResourceContainer())
						{
							addSticker.setText(OPEN_DIRECTORY);
							addSticker.setToolTipText(
								Strings.getDefaultStrings().getString("LibraryPanel.OpenDirectoryButtonTooltip"));
							list.setDragEnabled(allowDraggingFolders());
						}
						else
						{
							addSticker.setText(ADD_TO_PAGE);
							addSticker.setToolTipText(Strings.getDefaultStrings().getString("LibraryPanel.AddButtonTooltip"));
							list.setDragEnabled(allowDragging());
						}
					}
				}
			}
		});

		// Opening needs a double click off the Mac, or any click with Alt held on the Mac; a
		// single click only selects. Clicks below the last cell are ignored because
		// locationToIndex returns the nearest index even outside every cell.
		list.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int index = list.locationToIndex(e.getPoint());

				if (index >= 0)
				{
					Rectangle rect = list.getCellBounds(index, index);
					if (rect.contains(e.getPoint()))
					{
						int clicks = e.getClickCount();
						if (	(clicks > 1 && !OSTricks.usingMac)
								|| (clicks > 0 && OSTricks.usingMac && e.isAltDown()))
						{
							list.setSelectedIndex(index);
							int index2 = list.getSelectedIndex();
							if (index2 >= 0)
								itemSelected(e.getPoint());
						}

						else if (clicks == 1 && !e.isPopupTrigger())
						{
							list.setSelectedIndex(index);
						}
					}
				}
			}
			// The popup trigger is tested on both press and release because platforms differ in
			// which event carries it; press also selects the cell, release only scrolls it into
			// view.
			public void mousePressed(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					int index = list.locationToIndex(e.getPoint());

					if (index >= 0)
					{
						Rectangle rect = list.getCellBounds(index, index);
						if (rect.contains(e.getPoint()))
						{
							list.setSelectedIndex(index);
							showContextualMenu(currentDirectory, (ResourceLabel) list.getSelectedValue(), e.getPoint());
						}
					}
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
				{
					int index = list.locationToIndex(e.getPoint());

					if (index >= 0)
					{
						Rectangle rect = list.getCellBounds(index, index);
						if (rect.contains(e.getPoint()))
						{
							list.ensureIndexIsVisible(index);
							showContextualMenu(currentDirectory, (ResourceLabel) list.getSelectedValue(), e.getPoint());
						}
					}
				}
			}
		});
		
		// Hovering makes the label under the pointer the preview label and passes it the pointer
		// position; in icon mode previewing is turned off on each move.
		list.addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				ResourceLabel lab = getCellAt(e.getPoint());
				if (lab instanceof LibraryResourceLabel)
				{
					LibraryResourceLabel label = (LibraryResourceLabel) lab;
					setPreviewLabel(label);
					label.setPointer(e.getPoint());
					if (getViewMode() == ResourceLabelListCellRenderer.ICON_MODE)
						setPreviewing(false);
				}
			}
			public void mouseDragged(MouseEvent e)
			{
				// getCellAt returns null when no cell is under the pointer and nothing is
				// selected, hence the check.
				LibraryResourceLabel label = (LibraryResourceLabel) getCellAt(e.getPoint());
				if (label != null)
					label.setPointer(e.getPoint());
			}
		});

		// In icon mode a key press clears the previewed label's pointer, and any key release stops
		// its preview.
		list.addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent event)
			{
			}

			public void keyPressed(KeyEvent event)
			{
				LibraryResourceLabel label = getPreviewLabel();
				if (label != null && getViewMode() == ResourceLabelListCellRenderer.ICON_MODE)
				{
					label.setPointer(null);
				}
			}

			public void keyReleased(KeyEvent event)
			{
				LibraryResourceLabel label = getPreviewLabel();
				if (label != null)
					setPreviewing(false);
			}
		});

		scrollingList = new JScrollPane();
		scrollingList.setViewportView(list);
		// Horizontal scrolling is off so icon mode wraps to the viewport width; the always-shown
		// vertical bar keeps that width constant.
		scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		list.setBackground(Color.white);
		list.setOpaque(true);

		scrollHeader = new JLabel();
		scrollHeader.setOpaque(true);
		Border b = (Border) UIManager.get("TableHeader.cellBorder");
		scrollHeader.setBorder(b);
		scrollHeader.setHorizontalAlignment(SwingConstants.CENTER);
		scrollHeader.setFont(scrollHeader.getFont().deriveFont(11f));

		// Card panel switching between the list and the DV camera view
		cardPanel = new JPanel(new CardLayout());
		cardPanel.add(scrollingList, "list");

		// The camera card exists only when requested; without it cameraLibraryObject stays null
		// unless getCameraLibraryObject is called later.
		if (addCamera)
		{
			cameraLibraryObject = getCameraLibraryObject(); 
			cameraPanel = cameraLibraryObject.getPanel();
			cardPanel.add(cameraPanel, "camera");
		}

		// One add button whose caption the selection listener switches between open and add; it
		// starts disabled because nothing is selected.
		addSticker = new JButton(OPEN_DIRECTORY);
		addSticker.setEnabled(false);
		addSticker.addActionListener(actionListener);
		addSticker.setToolTipText(null);

		JToolBar weeToolbar = new JToolBar();
		weeToolbar.setFloatable(false);
		weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		weeToolbar.setBackground(getBackgroundColor());

		homeButton.setOpaque(false);
		backButton.setOpaque(false);
		weeToolbar.add(homeButton);
		weeToolbar.add(backButton);
		weeToolbar.setOpaque(false);

		// Camera and browse toolbar
		JToolBar sweeToolbar = new JToolBar();
		sweeToolbar.setFloatable(false);
		sweeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
		sweeToolbar.setBackground(getBackgroundColor());

		browseButton.setOpaque(false);

		browseButton.setOpaque(false);
		// If the camera is untested the button stays hidden, the test runs as a background job and
		// its result is applied back on the event thread.
		if (addCamera) {
			if (cameraLibraryObject.isTested())
				cameraButton.setVisible(!cameraLibraryObject.isMissing());
			else {
				cameraButton.setVisible(false);
				JobManager.background.addJob(new Runnable(){
					public void run() {
						final boolean dvCamMissing = cameraLibraryObject.isMissing();
						SwingUtilities.invokeLater(new Runnable(){
							public void run() {
								cameraButton.setVisible(!dvCamMissing);
							}
						});
						
					}
				});
			}
			sweeToolbar.add(cameraButton);
		}
		if (allowBrowsing())
			sweeToolbar.add(browseButton);

		sweeToolbar.setOpaque(false);

		// Off the Mac the toolbar buttons get the rounded XP button UI.
		if (!OSTricks.usingMac)
		{
			backButton.setUI(new RoundedXPButtonUI());
			homeButton.setUI(new RoundedXPButtonUI());
			browseButton.setUI(new RoundedXPButtonUI());
			cameraButton.setUI(new RoundedXPButtonUI());
		}

		//layout the panel

		GridBagLayout gbl = new GridBagLayout();
		JPanel innerPanel = new JPanel();
		innerPanel.setBackground(bkgnd);
		innerPanel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		// Grid rows: 0 holds the home/back toolbar, the connection indicator and the camera/browse
		// toolbar; 1 the header across three columns; 2 the card panel, which takes all extra
		// height; 3 the optional search panel.
		Insets ins = new Insets(5, 5, 3, 5);
		
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = ins;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		innerPanel.add(weeToolbar, gbc);

		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(5,5,3,0);
		innerPanel.add(conPanel, gbc);

		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.insets = ins;
		innerPanel.add(sweeToolbar, gbc);

		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = 3;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		gbc.gridy++;
		innerPanel.add(scrollHeader, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 5, 3, 5);
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		MiscAWT.tintPanel(innerPanel, bkgnd);
		MiscAWT.tintPanel(this, bkgnd);
		innerPanel.add(cardPanel, gbc);

		if (allowSearching())
		{
			{
				JPanel searchPanel = makeSearchPanel();

				gbc.insets = ins;
				gbc.gridy++;
				gbc.weighty = 0.0;
				gbc.weightx = 0.0;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.weightx = 1.0;
				innerPanel.add(searchPanel, gbc);
			}
		}

		// innerPanel is the only child and fills the whole panel.
		setLayout(new GridBagLayout());

		gbc.weighty = 1.0;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0,0,0,0);
		add(innerPanel, gbc);

		// Runs after the search controls exist, so their enabled state reflects whether any
		// special folder was found.
		buildFolders();
	}

	/**
	 * Returns the label whose cell contains loc by scanning each cell, or the selected label,
	 * possibly null, when no cell does.
	 */
	final ResourceLabel getCellAt(Point loc)
	{
		int s = list.getModel().getSize();
		for (int i = 0; i < s; i++)
		{
			Rectangle r = list.getCellBounds(i, i);
			if (r.contains(loc))
				return (ResourceLabel) list.getModel().getElementAt(i);
		}
		return (ResourceLabel) list.getSelectedValue();
	}

	/**
	 * Hook for subclasses; the list mouse handlers pass the current directory, the selected label
	 * and the click point.
	 */
	protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc)
	{ // placeholder for later
	}

	/**
	 * Creates the default two-column renderer once and rebinds it to list on each call; the
	 * constructor calls it before listCellRenderer is assigned.
	 */
	protected ResourceLabelListCellRenderer getListCellRenderer()
	{
		if (listCellRenderer == null)
		{
			listCellRenderer = new ResourceLabelListCellRenderer.Columns(2);
		}
		listCellRenderer.setList(list);
		return listCellRenderer;
	}

	/**
	 * Volume lives in the renderer, so both accessors delegate through getListCellRenderer.
	 */
	public void setPlaybackVolume(float volume)
	{
		getListCellRenderer().setPlaybackVolume(volume);
	}
	public float getPlaybackVolume()
	{
		return getListCellRenderer().getPlaybackVolume();
	}

	/**
	 * JToolBar tagged with MiscAWT.Untintable; makeSearchPanel uses it for the white search box.
	 */
	private static class UntintableToolBar extends JToolBar implements MiscAWT.Untintable
	{
	};
	/**
	 * Builds the search row: a label, then a white etched box holding the text field and search
	 * button. Enter in the field runs a query scoped to currentDirectory, like the button. Creates
	 * searchField, searchButton and both icons, which other methods null-check when searching is
	 * off.
	 */
	protected JPanel makeSearchPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());

		searchField = new JTextField();
		searchField.setFont(Editor.preferedFont);
		searchField.setOpaque(true);
		searchField.addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent event)
			{
			}

			public void keyPressed(KeyEvent event)
			{
			}

			public void keyReleased(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					String t = searchField.getText();
					if (t != null && t.length() > 0)
						populateList(makeLibraryQuery(t, currentDirectory));
				}
			}
		});
		searchField.setBorder( new EmptyBorder(0, 5, 0, 0));

		searchIcon =
			ImageUtilities.getIcon(
				LibraryPanel.class.getResource("resources/buttonSearch.png"));
		cancelIcon =
			ImageUtilities.getIcon(
				LibraryPanel.class.getResource("resources/buttonSearchStop.png"));

		searchButton =
			new ToolbarButton( searchIcon, null, Strings.getDefaultStrings().getString("LibraryPanel.SearchButtonTooltip"), 2, false, false);
		searchButton.setToolTipText(
			Strings.getDefaultStrings().getString("LibraryPanel.SearchButtonTooltip"));
		searchButton.addActionListener(actionListener);
		searchButton.setOpaque(false);

		JToolBar searchPanel = new UntintableToolBar();
		searchPanel.setFloatable(false);
		searchPanel.setLayout(new GridBagLayout());

		GridBagConstraints c2 = new GridBagConstraints();

		c2.gridheight = 1;
		c2.gridwidth = 1;
		c2.gridx = 0;
		c2.gridy = 0;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1.0;
		{
			searchPanel.add(searchField, c2);
		}

		c2.fill = GridBagConstraints.NONE;
		c2.weightx = 0.0;
		c2.gridx += 1;
		searchPanel.add(searchButton, c2);

		searchPanel.setBackground(Color.white);
		searchPanel.setOpaque(true); 
		
		GridBagConstraints c = new GridBagConstraints();

		Insets ins = new Insets(5, 5, 3, 5);
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = ins;
		c.ipadx = 0;
		c.ipady = 0;
		c.weightx = 0.0;
		c.weighty = 0.0;
		searchLabel.setFont(Editor.preferedFont);
		panel.add(searchLabel, c);

		{
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.gridx += 1;
			panel.add(searchPanel, c);
		}
		// The row takes the panel tint while the search box is tinted white.
		MiscAWT.tintPanel(panel, bkgnd);
		MiscAWT.tintPanel(searchPanel, Color.white);
		searchPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		if (OSTricks.usingWindows)
		{
			searchButton.setUI(new RoundedXPButtonUI());
		}

		searchField.setOpaque(true);
		searchField.setBackground(Color.white);
		
		return panel;
	}

	/**
	 * Adds the shared View submenu to menu, creating it on the first call; a Swing component has
	 * one parent, so a later call moves the same submenu into the new menu.
	 */
	public void addViewControls(JMenu menu, boolean seperate)
	{
		if (viewMenu == null)
		{
			viewMenu = new LocalizedMenu(Strings.getDefaultStrings(), "LibraryPanel.ViewMenu");
			viewListItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "LibraryPanel.ViewMenuItemListView");
			viewIconsItem = new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(), "LibraryPanel.ViewMenuItemIconView");
			viewMenu.add(viewListItem);
			viewMenu.add(viewIconsItem);
			int mode = getViewMode();
			viewListItem.setSelected(mode == ResourceLabelListCellRenderer.LIST_MODE);
			viewIconsItem.setSelected(mode == ResourceLabelListCellRenderer.ICON_MODE);
			viewListItem.addActionListener(actionListener);
			viewIconsItem.addActionListener(actionListener);
		}
		if (seperate)
			menu.addSeparator();
		menu.add(viewMenu);
	}

	public abstract boolean isFileSuffixSupported(String suffix);

	protected abstract FilenameFilter getSupportedFilenameFilter();

	/**
	 * Reloads the current view even when nothing changed, by forcing populateList.
	 */
	public void refresh()
	{
		populateList(currentDirectory, true);
	}
	
	public String populateList(Object d)
	{
		return populateList(d, false);
	}
	
	/**
	 * Populate the list with a directory
	 * @param d Directory to populate
	 * @param force if true will force an update even if directory matches current directory/
	 * @return null
	 */
	public String populateList(Object d, boolean force)
	{
		// Leaving the camera always reloads, so the new thread stops the camera preview even when
		// the target equals currentDirectory.
		if (!force && loadObject instanceof DVCameraLibraryObject && !(d instanceof DVCameraLibraryObject)) {
			force = true;
		}
		// Without force a request is dropped when it names the view already shown (other than
		// home) or the load already pending; home with nothing pending, d and loadObject both
		// null, passes both tests and reloads.
		if (!force && d != null && d != HOME_KEY && d == currentDirectory)
			return null;
		else if (!force && (d != null || loadObject != null) && d == loadObject)
			return null;
		// cancelAction cancels the running thread and resets the controls; the new thread then
		// waits on synchronizationLock until the old one leaves its locked block.
		cancelAction(currentUpdateThread);

		// Written before the thread starts; the thread reads it and may replace it, e.g. with the
		// single home folder or a trimmed query.
		loadObject = d;
		if (currentUpdateThread != null)
			currentUpdateThread.cancel();
		currentUpdateThread = new UpdateListThread(this);
		currentUpdateThread.start();
		
		// controls updated at end of update thread process
		return null;
	}

	/**
	 * True while the camera card is showing; set by UpdateListThread.
	 */
	boolean cameraMode = false;
	public boolean isCameraMode() {
		return cameraMode;
	}

	UpdateListThread currentUpdateThread = null;
	Object loadObject = null;
	/**
	 * Worker that loads one navigation target; it gets its MyCancellable only inside the locked
	 * section, so a cancel before that point finds nothing to cancel.
	 */
	static class UpdateListThread extends Thread
	{
		
		Cancellable cancellable;
		JPanel noResultsPanel;
		
		final LibraryPanel owner;
		
		public UpdateListThread(LibraryPanel owner)
		{
			super("Update Library");
			this.owner = owner;
		}

		public void cancel()
		{
			if (cancellable != null)
			{
				cancellable.cancel();
			}
		}

		public void run()
		{
			run(true);
		}
		/**
		 * clearList is false only for the plural-trimming retry, which appends its results to
		 * those of the first search.
		 */
		public void run(boolean clearList)
		{
			// Waits for the clear on the event thread so no stale labels remain when new ones are
			// queued; failures of the wait are ignored.
			if (clearList)
				try {
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run() {
							owner.model.clear();														
						}								
					});
				} catch (Exception e) {}

			run_update(clearList);
			// For a search with at most 5 results, a trailing "es" or "s" is dropped and the
			// search rerun when SimpleSpellCheck accepts the shorter word by returning null; e.g.
			// "boxes" retries as "box" and "cats" as "cat". "es" is tried first and needs more
			// than 3 letters, "s" more than 2.
			if (owner.loadObject instanceof LibraryQuery)
			{
				int loaded = owner.list.getModel().getSize();
				if (loaded <= 5)
				{
					LibraryQuery lq = (LibraryQuery) owner.loadObject;
					String q = lq.getQuery();
					if (q.endsWith("es") && q.length() > 3)
					{
						String[] s = SimpleSpellCheck.checkSpelling(q.substring(0, q.length() - 2), null);
						if (s == null)
						{
							// Redo search with trimmed query
							owner.loadObject = owner.makeLibraryQuery(q.substring(0, q.length() - 2), owner.lastDirectory);
							// The retry runs these same checks on the trimmed query, so a word can
							// be shortened more than once.
							run(false);
							return;
						}
					}
					if (q.endsWith("s") && q.length() > 2)
					{
						String[] s = SimpleSpellCheck.checkSpelling(q.substring(0, q.length() - 1), null);
						if (s == null)
						{
							// Redo search with trimmed query
							owner.loadObject = owner.makeLibraryQuery(q.substring(0, q.length() - 1), owner.lastDirectory);
							run(false);
							return;
						}
					}
					// No results: the viewport shows a localized no-results label instead of the
					// list.
					if (loaded == 0)
					{
						JLabel l = new JLabel(Strings.getDefaultStrings().get("LibraryPanel.NoResults", q));
						l.setFont(Editor.preferedFont);
						l.setVerticalAlignment(SwingConstants.TOP);
						owner.scrollingList.setViewportView(l);
						owner.scrollingList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
						owner.scrollingList.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
					}
				}
			}
		}

		/**
		 * Loads under synchronizationLock: resets the list, disables search and browse, switches
		 * cards, works out the entries for loadObject (home, query or container) and queues them
		 * through addToList, checking for cancellation between items. Each return path ends with
		 * updateControls.
		 */
		public void run_update(boolean clearList)
		{
			owner.conPanel.start();
			// A "no results" label left by an earlier search gives way to the list again.
			SwingUtilities.invokeLater(new ShowListViewRunnable(this));
			
			// Prevent multiple updates from interrupting each other
			synchronized (owner.synchronizationLock)
			{
				// Marks a load in progress; the search button acts as cancel until cancelAction
				// clears the flag.
				owner.continuePopulation = true;
				try
				{
					SwingUtilities.invokeAndWait(new ResetListRunnable(this, clearList));
				} catch (Exception e) {
						e.printStackTrace();
				}
				
				if (owner.searchField != null)
					owner.searchField.setEnabled(false);
				// searchButton exists whenever searchField does, since makeSearchPanel creates
				// both.
				if (owner.searchField != null)
					owner.searchButton.setIcon(owner.cancelIcon);

				owner.browseButton.setEnabled(false);

				cancellable = owner.new MyCancellable();

				// Remembers the previous view only when the target differs, so a forced reload of
				// the same view keeps lastDirectory.
				if (owner.loadObject != owner.currentDirectory)
					owner.lastDirectory = owner.currentDirectory;
				owner.scrollHeader.setText(" ");
				
				// The card switch also starts or stops the camera preview, so it runs only while
				// the camera card is shown.
				CardLayout cl = (CardLayout)owner.cardPanel.getLayout();
				if (owner.loadObject instanceof DVCameraLibraryObject) {
					owner.cameraMode = true;
					cl.show(owner.cardPanel, "camera");
					if (owner.cameraLibraryObject != null)
						owner.cameraLibraryObject.startPreviewing();
				}
				else {
					owner.cameraMode = false;
					cl.show(owner.cardPanel, "list");

					if (owner.cameraLibraryObject != null)
						owner.cameraLibraryObject.stopPreviewing();
					
				}
					
				
				// Listeners get the shown view as old value and the requested target as new value,
				// before currentDirectory changes.
				owner.firePropertyChange("directory change", owner.currentDirectory, owner.loadObject);
						
				Object[] dlist = null;
				Strings directoryStrings = null;
				// Home lists the special folders and sets currentDirectory to null.
				if (owner.loadObject == null || owner.loadObject == owner.HOME_KEY)
				{
					// User hit the home button - build the home "Directory"

					owner.model.setComparator(owner.defaultComparator);

					dlist = owner.specialFolders.toArray();

					owner.currentDirectory = null;
					owner.homeDirectory = null;

					// check to see if only one "home directory"
					if (dlist.length == 1)
					{
						// A single home entry is wrapped as a ResourceObject if needed and, when
						// it is a container, its children are listed directly; currentDirectory
						// stays null, so the buttons still treat the view as home.
						if (!(dlist[0] instanceof ResourceObject)) dlist[0] = owner.createLibraryObject(null,dlist[0]);
							
						if (dlist[0] instanceof ResourceObject && ((ResourceObject)dlist[0]).isResourceContainer())
						{	
							// load the contents of the only folder immediately
							owner.loadObject = dlist[0];
							
							//get the proper comparator and list the children
							owner.model.setComparator(((ResourceObject) owner.loadObject).getSortOrderForChildren());
							dlist = ((ResourceObject) owner.loadObject).listChildren(owner.model, cancellable);
						}
					}
				}
				else
				{

					// A search runs recursively over each special folder and then the media server
					// root, with the query lower-cased; results are concatenated in that order and
					// dlist stays null when nothing matched.
					if (owner.loadObject instanceof LibraryQuery)
					{
						try
						{
							owner.currentDirectory = owner.loadObject;
							owner.model.setComparator(((LibraryQuery) owner.loadObject).getPreferredComparator());
							String query = ((LibraryQuery) owner.loadObject).getQuery().toLowerCase();
							boolean exactMatchesOnly = ((LibraryQuery) owner.loadObject).getExactMatchesOnly();
							Vector v = new Vector();
							// Search special folders and add results to a Vector
							ResourceObject[] res = owner.searchSpecialFolders(query, owner.model, true, exactMatchesOnly, cancellable);
							if (res != null && res.length > 0)
							{
								v.addAll(Arrays.asList(res));
							}
							// Search in Mediaserver..
							if (owner.mediaServerRoot !=  null)
							{
								ResourceObject[] result = owner.mediaServerRoot.searchChildren(query, owner.model, true, exactMatchesOnly, cancellable);
								if (result != null && result.length > 0)
								{
									v.addAll(Arrays.asList(result));
								}
							}
							if (v.size() > 0)
								dlist = v.toArray();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else if (owner.loadObject instanceof ResourceObject)
					{
						// A non-container target lists nothing; the method returns after
						// refreshing the controls and leaves currentDirectory unchanged.
						if (!((ResourceObject) owner.loadObject).isResourceContainer())
						{
							owner.updateControls();
							return;
						}
						owner.currentDirectory = owner.loadObject;

						owner.model.setComparator(((ResourceObject) owner.loadObject).getSortOrderForChildren());

						dlist = ((ResourceObject) owner.loadObject).listChildren(owner.model, cancellable);
					}
					else
					{
						if (owner.loadObject instanceof ExtendedURL)
						{
							ExtendedURL eu = (ExtendedURL) owner.loadObject;
							System.err.println(eu.getName() + " " + eu.getURL().toString());
						}
						// Any other target type is only logged to standard error; currentDirectory
						// keeps its old value.
						System.err.println("Unable to build library from object type " + owner.loadObject.getClass());
					}
				}

				// A cancelled load stops here without adding items; cancelAction has already run,
				// since it is what cancels the thread.
				if (cancellable.isCancelled())
				{
					owner.updateControls();
					return;
				}

				boolean update = true;

				// Nothing to add and an empty model, so the adding step is skipped.
				if (dlist == null && owner.model.getSize() <= 0)
				{
					update = false;
				}

				if (update && dlist != null && dlist.length > 0)
				{
					for (int i = 0; i < dlist.length; i++)
					{
							// Each entry is normalised by createLibraryObject, e.g. a File becomes
							// a FileLibraryObject, before its label is queued; the loop stops at
							// the first item after a cancel.
							owner.addToList(owner.model, owner.createLibraryObject(null, dlist[i]), directoryStrings);
						if (cancellable.isCancelled())
							break;
					}
				}
				// Only the newest thread resets the controls, so a superseded thread finishing
				// late does not stop the newer thread's busy indicator.
				if (owner.currentUpdateThread == this)
					owner.cancelAction(this);
			}

			owner.updateControls();
		}

	} // End class UpdateListThread

	/**
	 * Searches each special folder in order and concatenates their results; stops after the folder
	 * during which cancellation was seen, and returns an empty array, not null, when nothing
	 * matched.
	 */
	protected ResourceObject[] searchSpecialFolders(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
		Vector v = new Vector();
		for (int i = 0; i < specialFolders.size(); i++)
		{
			ResourceObject lo = (ResourceObject)specialFolders.get(i);
			ResourceObject[] result = lo.searchChildren(query, lm, recursive, exactMatchesOnly, cancellable);
			if (result != null && result.length > 0)
			{
				v.addAll(Arrays.asList(result));
			}
			if (cancellable.isCancelled())
				break;
		}
		return (ResourceObject[])v.toArray(new ResourceObject[v.size()]);
	}

	/**
	 * Labels waiting for the model; filled by the loader thread and drained on the event thread,
	 * with the vector itself as lock.
	 */
	Vector needToAddVector = new Vector();
	/**
	 * Drains all pending labels in one addAll; each addToList schedules this runnable, so later
	 * runs often find the vector empty and do nothing.
	 */
	Runnable needToAddRunnable = new Runnable() {
		public void run() {
			synchronized (needToAddVector) {
				if (needToAddVector.size() > 0){
					Object[] add = null;
					add = needToAddVector.toArray();
					needToAddVector.clear();
					model.addAll(add);
				}
			}
		}
	};
	
	/**
	 * Creates the label for lo and queues it for the event thread; only the panel's own model is
	 * accepted. A label or resource already pending is not queued again and the current stack is
	 * printed instead; errors are logged, not thrown.
	 */
	public void addToList(SortedListModel lm, ResourceObject lo, Strings strings) {
		if (lm != model) throw new IllegalArgumentException("Cannot add item to this list.");
		try {
			ResourceLabel label = createLabel(lo, strings);
			synchronized (needToAddVector) {
				if (!needToAddVector.contains(label) && !needToAddContains(lo)) {
					needToAddVector.add(label);
					SwingUtilities.invokeLater(needToAddRunnable);
				}
				else Thread.dumpStack();
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
	
	/**
	 * Compares by ResourceObject equality against the pending labels, so two distinct labels for
	 * one resource are caught.
	 */
	private boolean needToAddContains(ResourceObject lo) {
		if (needToAddVector.size() == 0) return false;
		for (int i = 0; i < needToAddVector.size(); i++) {
			LibraryResourceLabel l = (LibraryResourceLabel)needToAddVector.get(i);
				if (l.getLibraryObject().equals(lo)) {
					return true;
				}
		}
		return false;
	}
	
	/**
	 * Cancels thread if given, ends the running-load state, stops the busy indicator and restores
	 * the search icon; search enablement here depends only on the special folders, and the closing
	 * updateControls reapplies controlsEnabled.
	 */
	public void cancelAction(UpdateListThread thread)
	{
		if (thread != null)
		{
			thread.cancel();
			thread = null;
		}

		continuePopulation = false;
		conPanel.stop();
		if (searchField != null)
		{
			searchField.setEnabled(!specialFolders.isEmpty());
			searchButton.setEnabled(!specialFolders.isEmpty());
		}
		if (searchField != null)
			searchButton.setIcon(searchIcon);
		updateControls();
	}
	
	/**
	 * Wraps o as a ResourceObject: ResourceObjects pass through, Files become FileLibraryObjects,
	 * and URLs or ExtendedURLs become Pics4Learning objects when the host contains "pics4learning"
	 * and media-server objects otherwise. Null or any other type gives null; construction errors
	 * are logged and also give null.
	 */
	public ResourceObject createLibraryObject(String key, Object o) {
		if (o == null) return null;
		ResourceObject ro = null;
		try {
			if (o instanceof ResourceObject) {
				ro = (ResourceObject)o;
			}
			if (o instanceof File) {
				ro = new FileLibraryObject(this, (File)o);
			}
			if (o instanceof URL) {
				URL url = (URL)o;
				if (url.getHost().toLowerCase().indexOf("pics4learning") != -1) {
					ro = new Pics4LearningLibraryObject(this, (URL)o);
				}
				else {
					ro = new MediaServerLibraryObject(this, (URL)o);
				}
			}
			if (o instanceof ExtendedURL) {
				URL url = ((ExtendedURL)o).getURL();
				if (url.getHost().toLowerCase().indexOf("pics4learning") != -1) {
					ro = new Pics4LearningLibraryObject(this, (ExtendedURL)o);
				}
				else {
					ro = new MediaServerLibraryObject(this, (ExtendedURL)o);
				}
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		
		// For the activities key, the user's own activities folder is attached to the folder as a
		// child with weight 0 when it is a different folder, so both are reached from one entry.
		if (key != null && key.equals(KEY_ACTIVITIES) && (ro instanceof FileLibraryObject)) {
			File f = LibraryUtils.getMyActivities();
			if (f != null && !f.equals(((FileLibraryObject)ro).getFile())) {
				final ResourceObject lo = new FileLibraryObject(this, f, null, ro);
				lo.setWeight(0);
				((FileLibraryObject)ro).addChildResource(lo);
			}
		}
		
		return ro;
	}
	
	/**
	 * -1 means not read yet; getViewMode loads the preference on demand and update resets it.
	 */
	protected int viewMode = -1;
	
	public int getViewMode()
	{
		if (viewMode == -1) viewMode = PreferenceManager.roaming.getInt(MODE_KEY, ResourceLabelListCellRenderer.ICON_MODE);
		return viewMode;
	}

	/** set the current view mode
	 * @param mode either ResourceLabelListCellRenderer.LIST_MODE or ResourceLabelListCellRenderer.ICON_MODE
	 *
	 */
	public void setViewMode(int mode)
	{
		// Validates first, stores the mode even when unchanged, syncs the menu items with the
		// guard raised, and rebuilds the renderer and reloads the list only when the mode really
		// changed.
		if (mode != ResourceLabelListCellRenderer.ICON_MODE && mode != ResourceLabelListCellRenderer.LIST_MODE)
			throw new IllegalArgumentException(Strings.getDefaultStrings().getString("LibraryPanel.IllegalViewModeError") + mode);
		boolean rebuild = false;
		if (viewMode != mode)
			rebuild = true;
		viewMode = mode;
		PreferenceManager.roaming.setInt(MODE_KEY, viewMode);
		if (viewListItem != null && viewIconsItem != null)
		{
			adjustingControls++;
			viewListItem.setSelected(viewMode == ResourceLabelListCellRenderer.LIST_MODE);
			viewIconsItem.setSelected(viewMode == ResourceLabelListCellRenderer.ICON_MODE);
			adjustingControls--;
		}
		if (rebuild)
		{
			updateListCellRenderer(); // recreate listcellrenderer with correct size reshape etc.
			populateList(currentDirectory, true);
		}
	}
	
	/**
	 * Gets the resource's label and attaches the shared actionListener. In icon mode with a
	 * viewport wider than 50 it first sets the static LibraryFileLabel.iconModeDimension width to
	 * half the viewport minus 16, e.g. a 300-pixel viewport gives 134; that static is shared by
	 * all labels.
	 */
	public ResourceLabel createLabel(ResourceObject obj, Strings strings) {
		int mode = getViewMode();

		
		/* size when iconic */
		if (mode == ResourceLabelListCellRenderer.ICON_MODE)
		{
			Dimension o = LibraryFileLabel.iconModeDimension;
			Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
			if (vbounds.getWidth() > 50)
			{
				o.setSize((vbounds.getWidth() / 2) - 16, o.getHeight());
			}
			// The static fill color is white in icon mode and null in list mode.
			LibraryFileLabel.fillColor = Color.white;
		}
		else
		{
			/* no fill color otherwise */
			LibraryFileLabel.fillColor = null;
		}
		
		ResourceLabel fl = obj.getResourceLabel();
		
		fl.addActionListener(actionListener);
		return fl;
	}

	public void setListFontSize(float s)
	{
		list.setFont(list.getFont().deriveFont(s));
	}

	/**
	 * Stores the flag and applies it to the list and controls; disabling clears the selection and
	 * the add button and, while the camera shows, forces a return home so the new load stops the
	 * preview.
	 */
	public void setEnabled(boolean b)
	{
		controlsEnabled = b;
		scrollingList.setEnabled(controlsEnabled);
		list.setEnabled(controlsEnabled);
		browseButton.setEnabled(controlsEnabled);
		searchField.setEnabled(controlsEnabled);
		searchButton.setEnabled(controlsEnabled);

		if (!controlsEnabled)
		{
			list.clearSelection();
			addSticker.setEnabled(controlsEnabled);
		}

		if (controlsEnabled)
			updateControls();
		else
		{
			homeButton.setEnabled(controlsEnabled);
			backButton.setEnabled(controlsEnabled);
			cameraButton.setEnabled(controlsEnabled);
		}

		if (!b && isCameraMode())
			populateList(HOME_KEY, true);
	}

	/**
	 * Acts on the selection as it stands when the queued runnable runs, not when called; disabled
	 * labels are ignored. Missing resources show an error, containers are opened in the list,
	 * other items go to fileSelected with p2 as the point.
	 */
	protected void itemSelected(final Point2D p2)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				if (list.getSelectedIndex() < 0)
					return;

				Object sel = list.getSelectedValue();
				if (!((JLabel) sel).isEnabled())
					return;

				if (sel instanceof LibraryResourceLabel)
				{
					ResourceObject lo = ((LibraryResourceLabel) sel).getLibraryObject();
					
					if (lo.isMissing())
					{
						MessageDialog.showErrorDialog(frame, Strings.getDefaultStrings().get("MissingResource", lo.getName()));
					}
					else if (lo.isResourceContainer())
					{ // it was a Directory
						populateList(lo);
					}
					else
					{ // it is a file
					fileSelected(((LibraryResourceLabel) sel).getText(), lo.getObject(), p2);
					
					}
				}
				else if (sel instanceof FileLabel)
				{
					// FileLabel entries: directories and query URLs are opened in the list, other
					// files and URLs go to fileSelected.
					FileLabel label = (FileLabel) sel;
					File file = label.getFile();
					ExtendedURL url = label.getExtendedURL();
					if (file != null)
					{
						if (file.isDirectory())
						{
							populateList(file);
						}
						else
						{
							fileSelected(label.getText(), file, p2);
						}
					}
					else if (url != null)
					{
						if (urlIsQuery(url.getURL()))
						{
							populateList(url);
						}
						else
							fileSelected(label.getText(), url, p2);
					}
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Label currently under the mouse; setPreviewLabel turns previewing off on the previous one
	 * before replacing it.
	 */
	LibraryResourceLabel previewLabel = null;
	private void setPreviewLabel(LibraryResourceLabel preview) {
		if (previewLabel != null)
			previewLabel.setPreviewing(false);
		previewLabel = preview;
	}
	
	private LibraryResourceLabel getPreviewLabel() {
		return previewLabel;
	}
	
	/**
	 * Needs previewLabel to be set; repaints the list so the change shows.
	 */
	private void setPreviewing(boolean b) {
		previewLabel.setPreviewing(b);
		list.repaint();
	}
	
	/**
	 * Opens obj on a new thread: it becomes a ContentObject placed on the page, or in a window
	 * when the frame has no visual canvas panel. p2 is recorded as the document's mouse point
	 * first and is null for the browse, add and list-action paths.
	 */
	public void fileSelected(final String name, final Object obj, final Point2D p2)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				ContentObject o = ContentObject.buildContentObject(name, obj, LibraryPanel.this);
				int location = ContentObject.OPEN_ON_PAGE_LOCATION;
				if (LibraryPanel.this.frame.getVisualCanvasPanel() == null)
					location = ContentObject.OPEN_IN_WINDOW_LOCATION;

				LibraryPanel.this.doc.addMousePoint(p2);
				o.open(LibraryPanel.this.doc, location);
			}
		});
		t.start();
	}

	/**
	 * Drag list that exports library items as URL or file transfers and, for the length of a drag,
	 * turns drops on for the frame's canvas.
	 */
	public static class DragListSticker extends DragList
	{
		BufferedImage dragImage;
		Cursor cursor;
		Point clickLoc;
		boolean vcpDropEnabled;

		final LibraryPanel owner;
		
		public DragListSticker(LibraryPanel owner, ListModel model)
		{
			super(model);
			this.owner = owner;
			// One 128×128 image with alpha, reused as the drag image for every drag.
			dragImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
			vcpDropEnabled = true;
		}

		/**
		 * Non-query URLs export as URLs; files export when folder dragging is allowed or the file
		 * is a regular file; anything else, including disabled labels, exports nothing.
		 */
		protected Transferable getTransferable()
		{
			Object selected = getSelectedValue();
			if (selected == null)
				return null;
			if (selected instanceof LibraryResourceLabel)
			{
				LibraryResourceLabel label = (LibraryResourceLabel) selected;
				if (!label.isEnabled())
					return null;

				ResourceObject lo = label.getLibraryObject();

				String name = label.getText();
				Object obj = lo.getObject();
				if (obj instanceof ExtendedURL)
				{
					URL url = ((ExtendedURL) obj).getURL();
					if (!owner.urlIsQuery(url))
						return new URLTransferable(url, null, false);
				}
				if (obj instanceof File)
				{
					File file = (File) obj;
					if (owner.allowDraggingFolders() || file.isFile())
						return new FileTransferable(new LibraryFile(file, name), MimeTypes.getMimeType(file), false);
				}
			}
			return null;
		}

		/**
		 * Starts a drag for the selected enabled library label using the same rules as
		 * getTransferable, and tags the drag in VisualMember.DRAG_HASHTABLE with the item's name
		 * and a library-member marker.
		 */
		public void dragGestureRecognized(DragGestureEvent e)
		{
			if (!getDragEnabled())
				return;

			try
			{
				Object selected = getSelectedValue();
				if (selected == null)
					return;
				if (!(selected instanceof LibraryResourceLabel))
					return;

				LibraryResourceLabel label = (LibraryResourceLabel) selected;
				if (!label.isEnabled())
					return;

				Transferable transferable = null;
				ResourceObject lo = label.getLibraryObject();
				Object obj = lo.getObject();
				String name = label.getText();

				if (obj instanceof ExtendedURL)
				{
					URL url = ((ExtendedURL) obj).getURL();
					if (!owner.urlIsQuery(url))
						transferable = new URLTransferable(url, null, false);
				}
				else if (obj instanceof File)
				{
					File file = (File) obj;
					if (owner.allowDraggingFolders() || file.isFile())
						transferable = new FileTransferable(new LibraryFile(file, name), MimeTypes.getMimeType(file), false);
				}

				if (transferable != null)
				{
					VisualMember.DRAG_HASHTABLE.put("name", name);
					VisualMember.DRAG_HASHTABLE.put("library member", "true");
					
					if (isDragImageSupported())
					{
						// The image is cleared, then the preview is drawn at 50% opacity, scaled
						// to fit 128×128 and centred; e.g. a 256×128 preview gives ratio 0.5 and
						// is drawn 128×64 at (0, 32).
						BufferedImage buff = label.getPreview();
						Graphics2D g = dragImage.createGraphics();
						g.setComposite(AlphaComposite.Clear);
						g.fillRect(0, 0, 128, 128);
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));

						int w = buff.getWidth();
						int h = buff.getHeight();
						if ((w > 128) || (h > 128))
						{
							double wratio = 128 / (w * 1.0);
							double hratio = 128 / (h * 1.0);
							double ratio = Math.min(wratio, hratio);
							w = (int) (w * ratio);
							h = (int) (h * ratio);
						}
						int x = (int) ((128 - w) * 0.5);
						int y = (int) ((128 - h) * 0.5);
						g.drawImage(buff, x, y, w, h, null);
						g.dispose();
						// The (-64, -64) offset puts the centre of the 128×128 image under the
						// cursor.
						dragSource.startDrag(e, null, dragImage, new Point(-64, -64), transferable, new WeaklyReferencedListener(this));
					}
					else
					{
						dragSource.startDrag(e, null, transferable, new WeaklyReferencedListener(this));
					}

					// Saves whether the canvas accepted drops and turns drops on for this drag;
					// dragDropEnd restores the saved value.
					VisualCanvasPanel vcp = owner.frame.getVisualCanvasPanel();
					if (vcp instanceof DroppableVisualCanvasPanel)
					{
						vcpDropEnabled = ((DroppableVisualCanvasPanel) owner.frame.getVisualCanvasPanel()).isDropEnabled();
						((DroppableVisualCanvasPanel) owner.frame.getVisualCanvasPanel()).setDropEnabled(true);
					}
					else
					{
						vcpDropEnabled = false;
					}
				}
			}
			catch (InvalidDnDOperationException e1)
			{
				System.err.println(e1.getLocalizedMessage());
			}
		}

		/**
		 * Restores the canvas drop setting saved when the drag began.
		 */
		public void dragDropEnd(DragSourceDropEvent e)
		{
			if (!getDragEnabled())
				return;

			VisualCanvasPanel vcp = owner.frame.getVisualCanvasPanel();
			if (vcp instanceof DroppableVisualCanvasPanel)
				((DroppableVisualCanvasPanel) owner.frame.getVisualCanvasPanel()).setDropEnabled(vcpDropEnabled);
		}
		
		/**
		 * Reads the toolkit's DnD.isDragImageSupported desktop property; absent or non-Boolean
		 * means unsupported.
		 */
		private boolean isDragImageSupported() {
			Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
			if (supported != null && (supported instanceof Boolean))
				return ((Boolean)supported).booleanValue();
			return false;
		}
	}

	/**
	 * Hook so subclasses can return their own LibraryQuery subclass.
	 */
	protected LibraryQuery makeLibraryQuery(String query, Object parent)
	{
		return new LibraryQuery(query, parent);
	}
	/**
	 * Search request holding the text and the scope it started from; a query given another query
	 * as parent takes that query's parent, so searching within results keeps the original scope.
	 */
	public class LibraryQuery
	{
		String query;
		Object parent;
		boolean exactMatchesOnly = false;
		Comparator defaultComparator;

		public LibraryQuery(String query, Object parent)
		{
			this.query = query;
			if (parent instanceof LibraryQuery) {
				parent = ((LibraryQuery)parent).getParent();
			}
			this.parent = parent;
		}

		public String getQuery()
		{
			return query;
		}
		public Object getParent()
		{
			return parent;
		}

	     public void setExactMatchesOnly(boolean exactMatchesOnly) {
			 this.exactMatchesOnly = exactMatchesOnly;
	     }

		 public boolean getExactMatchesOnly() {
			 return exactMatchesOnly;
		 }
		 
		/**
		 * Created once per query; UpdateListThread installs it on the model while listing search
		 * results.
		 */
		public Comparator getPreferredComparator() {
			if (defaultComparator == null)
				defaultComparator = new LibraryFileLabelComparator();
			return defaultComparator;			
		}
	}

	/**
	 * Busy indicator beside the toolbars with two cards: "idler", the JIdler shown while loading,
	 * and "con", a label that shows an icon and tooltip only when a message is set.
	 */
	static class ConnectionPanel extends JPanel
	{
		String msg;
		JLabel con;
		ImageIcon conIcon;
		JIdler idler;

		final LibraryPanel owner;

		public ConnectionPanel(LibraryPanel owner)
		{
			super(new CardLayout());

			this.owner = owner;
			msg = null;
			con = new JLabel();
			idler = new JIdler();
			conIcon = new EmptyIcon(15, 15);
			add(con, "con");
			add(idler,"idler");
			con.setVisible(false);
		}

		public String getMsg()
		{
			return msg;
		}

		/**
		 * Shows the message as an HTML tooltip with newlines turned into <br>, e.g. "a\nb" becomes
		 * "<html>a<br>b</html>"; null or empty hides the label.
		 */
		public void setMsg(String msg)
		{
			this.msg = msg;
			if (msg != null && msg.length() > 0)
			{
				String html = "<html>" + msg + "</html>";
				html = MiscIO.replaceText(html, "\n", "<br>", true);
				con.setToolTipText(html);
				con.setIcon(conIcon);
				con.setVisible(true);
			}
			else
			{
				con.setToolTipText(null);
				con.setIcon(null);
				con.setVisible(false); 
			}
		}

		/**
		 * Queues the switch to the idler card on the event thread and returns at once.
		 */
		public void start()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					CardLayout layout = (CardLayout) ConnectionPanel.this.owner.conPanel.getLayout();
					layout.show(ConnectionPanel.this,"idler");
					ConnectionPanel.this.idler.start();
					
				}
			});
		}
		/**
		 * Stops the idler and switches back to the message card through
		 * MiscAWT.runInEventDispatchThread.
		 */
		public void stop()
		{
			MiscAWT.runInEventDispatchThread(true, new Runnable()
			{
				public void run()
				{
					CardLayout layout = (CardLayout) ConnectionPanel.this.owner.conPanel.getLayout();
					ConnectionPanel.this.idler.stop();
					layout.show(ConnectionPanel.this,"con");
				
				}
			});
		}
	}

	/**
	 * Cancellation flag passed to listChildren and searchChildren; one is made per load, and its
	 * creation time in milliseconds labels it in toString.
	 */
	class MyCancellable implements Cancellable
	{

		boolean cancelled = false;
		long id = System.currentTimeMillis();

		public MyCancellable()
		{
		}

		public void reset()
		{
			cancelled = false;
		}
		public boolean isCancelled()
		{
			return cancelled;
		}
		public void cancel()
		{
			cancelled = true;
		}

		public String toString()
		{
			return new String("Cancellable: " + id);
		}
	}
	
	public ApplicationFrame getApplicationFrame() {
		return frame;
	}

	public JList getList() {
		return list;
	}
}
