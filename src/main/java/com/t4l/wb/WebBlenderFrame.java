/*
 * Runs the main editing window for a set of pages held in one VisualCanvasGroup. The current page
 * is shown in a WebBlenderPreview, and a preview strip, three toolbars, an options/library tab
 * pane and a whiteboard tool panel are built around it. All document state passes through one
 * FileDocumentEditor that is registered with a SimpleDocumentManager and shares the frame's
 * ActionManager and selection model, so edits become undoable actions, and updateMenus recomputes
 * enabled states from the shown page, the selection and the action counts. Opening, theme creation
 * and saving either refill this frame or spawn a new WebBlenderFrame. Slow work runs on worker
 * threads, and UI changes are handed to the event dispatch thread.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.NonReportableException;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.border.RoundedBorder;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.doc.swing.WhiteboardToolPanel;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.frames.StubPanel;
import com.t4l.html.HTMLUtils;
import com.t4l.html.SitePublisher;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ResourceMenuItem;
import com.t4l.net.URLResource;
import com.t4l.plaf.OptionsTabbedPaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.print.PrintPageDialog;
import com.t4l.print.SimplePrintDialog;
import com.t4l.qt.QTMiddleMan;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.RepaintableTabbedPane;
import com.t4l.swing.ShiftFocusAction;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.themes.ThemeChooser;
import com.t4l.themes.ThemeReader;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.preferences.MediaEmbedPreference;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultTreeModel;

/**
 * The frame reports no tabbed documents, no tree model and no share mode. While isShareMode
 * returns false, the share-mode branches in menus, toolbars and layout are skipped; a subclass
 * that overrides isShareMode turns them on.
 */
public class WebBlenderFrame extends ApplicationFrame implements
		HasDocumentManager, Localizable {
	private static final String KEY_DOCUMENT_EDITOR = "DocumentEditor";

	private static final String KEY_REPAINTABLE = "Repaintable";

	private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";

	/**
	 * Transient-value key set to Boolean.TRUE on a group the frame created itself as a blank
	 * document. loadDocument and the theme runnable read it to decide whether the blank document
	 * can be replaced instead of opening a new frame. reuseFrame removes it so a loaded document
	 * is never mistaken for a blank one.
	 */
	private static String DEFAULT_EMPTY_DOC = "default empty doc";

	JDialog batchConverterDialog;

	/** key = "rulersVisible" */
	String myRulerKey = "rulersVisible";
	
	/**
	 * WebBlenderFrame does not support tabbed documents.
	 * 
	 * @return false
	 */
	public boolean supportsTabbedDocuments() {
		return false;
	}

	/**
	 * @return null
	 */
	public DefaultTreeModel getTreeModel() {
		return null;
	}
	
	/**
	 * @return this.editingPanel
	 */
	public EditingPanel getEditingPanel() {
		return editingPanel;
	}

	/**
	 * Select the first tab (editing panel) in options panel.
	 */
	public void showEditingPanel() {
		// Index 0 is the editing panel because init adds the editing panel to the tab pane before
		// the library panel.
		optionsTabs.setSelectedIndex(0);
	}

	/**
	 * Select the second tab (library panel) in options panel.
	 */
	public void showLibraryPanel() {
		optionsTabs.setSelectedIndex(1);
	}
	
	public boolean useDefaultObjectMenu() {
		return false;
	}

	LocalizedMenu objectMenu;

	/**
	 * Created on the first call and reused after that, so initializeMenuBar and the menus copied
	 * into the whiteboard panel share the same instance.
	 */
	public LocalizedMenu getObjectMenu() {
		if (objectMenu == null)
			objectMenu = new LocalizedMenu(Strings.getDefaultStrings(),
					"objectMenuName");
		return objectMenu;
	}

	/**
	 * Returns true - canvases can be copied.
	 * 
	 * @return true
	 */
	public boolean canCopyCanvases() {
		return true;
	}

	public boolean isShareMode() {
		return false;
	}

	protected WebBlenderLibraryPanel createLibraryPanel() {
		return new WebBlenderLibraryPanel(this);
	}

	protected WebBlenderPreview createWebBlenderPreview() {
		// Reads fileDocumentEditor, so it must be called after init has created the editor, which
		// init does.
		return new WebBlenderPreview(this, fileDocumentEditor);
	}

	/**
	 * Looked up once when the class loads, so a later locale change does not alter the text given
	 * to new text boxes.
	 */
	public final static String ORIGINAL_TEXT_BOX_TEXT = Strings
			.getDefaultStrings().get("newTextBoxText");

	protected FileDocumentEditor fileDocumentEditor;

	protected SimpleDocumentManager documentManager;

	/**
	 * Shared with the file document editor; its performed and undone action counts drive the undo,
	 * redo and save states in updateMenus.
	 */
	protected ActionManager actionManager = new ActionManager();

	/**
	 * Built during field initialisation, before the constructor body, because the
	 * WebBlenderFileDocumentEditor constructor reads frame.selectionModel.
	 */
	protected SimpleSelectionModel selectionModel = new WebBlenderSelectionModel(
			this);

	public static final int OPEN_FRAME_LIMIT = 5;

	JTabbedPane optionsTabs;

	WebBlenderActions actions;

	protected VisualCanvasGroup group;

	HorizontalToolbar horizontalToolbar;

	VerticalToolbar verticalToolbar;
	
	PageToolbar pageToolbar;

	protected WebBlenderPreview preview;
	
	WhiteboardToolPanel whiteboardToolPanel;

	protected WBScrollingPreviewStrip strip;

	WebBlenderEditingPanel editingPanel;

	WebBlenderLibraryPanel libraryPanel;

	int canvasPtr = 0;

	/**
	 * Last mode seen by the preview's mode listener. The listener returns early when the new mode
	 * equals this value, so the toolbar and menu toggling runs only on a real change of mode.
	 */
	int previewMode = VisualCanvasPanel.NO_MODE;

	/**
	 * Image files read from a .list argument file and handed to the ThemeChooser when the theme
	 * thread runs; it is null when no list was processed.
	 */
	protected File[] openFileList = null;

	JPopupMenu extraShapesPopup;

	FilenameFilter addImageOrMovieFilter;

	public void addTable(int columnCount, int rowCount) {
		// VisualTable's constructor takes rows first, so the arguments are passed in the opposite
		// order to this method's parameters. No location and type 0 leave placement to add.
		VisualTable table = new VisualTable(rowCount, columnCount);
		add(table, null, 0);
	}

	/**
	 * Returns without adding anything when no page is shown or when getCenterForNewTextBox yields
	 * no point.
	 */
	public void addText() {
		if (getCanvas() == null)
			return;

		Point2D desiredCenter = getCenterForNewTextBox();
		if (desiredCenter == null)
			return;

		VisualMember m = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
		boolean horizGrowing = false;
		// The box is wrapped in a scroll pane with horizontal growth turned off, as the local flag
		// states, before it is placed at the chosen center.
		m = VisualScrollPane.create(m, horizGrowing, false, null);
		add(m, desiredCenter, 0);

		// select tool
		getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
	}

	public void addNetcast() {
		VisualNetcast netcast = new VisualNetcast();
		add(netcast, null, 0);
	}

	protected String getDefaultFileExtension() {
		return Tech4Learning.WEBBLENDER_FILE;
	}

	private void dontReassign(VisualComponent m) {
		m.setTransientValue("should not reassign", "true");
		for (int a = 0; a < m.getChildCount(); a++)
			dontReassign((VisualComponent) m.getChildAt(a));
	}

	static int emptyCanvasCounter = 0;
	
	/**
	 * The counter is static, shared by every frame, and guarded by the class lock, so concurrent
	 * callers get distinct numbers. The first call returns the plain default site name, the second
	 * adds " 2", the third " 3", and so on. The counter never resets while the process runs.
	 */
	protected synchronized static String getDefaultGroupName() {
		String groupName = Strings.getDefaultStrings().get("defaultSiteName");
		emptyCanvasCounter++;
		if (emptyCanvasCounter > 1)
			groupName += " "
					+ emptyCanvasCounter;
		return groupName;
	}

	/**
	 * Builds the blank starting document. It reuses or creates the group, gives it the next
	 * default name, adds one default page without an undo entry, then marks the actions saved and
	 * clears the selection. The File argument is not read.
	 */
	protected void addDefaultGroup(File f) {
		/* create empty group and canvas */
		if (group == null)
			group = new VisualCanvasGroup(false);
		group.setName(getDefaultGroupName());
		fileDocumentEditor.setName(group.getName());		

		// re-apply each canvas's lock state
		VisualCanvas vc[] = group.getCanvases();
		for (int i = 0; i < vc.length; i++) {
			boolean locked = vc[i].isLocked();
			// Unlocking first makes the second call a real change for every locked canvas, so
			// whatever setLocked does on a transition runs again.
			vc[i].setLocked(false);
			vc[i].setLocked(locked);
		}

		addCanvas(false, true);
		// Marking this state as saved keeps the fresh blank document from reading as dirty or
		// offering an undo of the page add.
		actionManager.savePerformed();
		selectionModel.setSelection(new DocumentNode[] {});
		updateFrameTitle();
	}

	/**
	 * A directory becomes one page per entry, sorted with NaturalFileComparator. listFiles returns
	 * null when the directory cannot be read, and that is treated as an empty list, so nothing is
	 * added.
	 */
	public void addCanvas(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				files = new File[0];
			}
			Arrays.sort(files, new NaturalFileComparator(true));
			addCanvas(files);
		} else {
			addCanvas(new File[] { file });
		}
	}

	/**
	 * Tries animation files first, then any image type that ImageUtilities can read, returning
	 * only the first member created. If creating the image member throws, the exception is
	 * swallowed and the file goes to the superclass parser instead.
	 */
	public DocumentNode parse(File file, FeedbackPanel monitor,
			boolean launchViewers, boolean keepFeedbackMonitorEngaged)
			throws Exception {
		if (VisualAnimationMember.supportsFile(file)) {
			VisualMember m = VisualAnimationMember.createMember(file,
					getRepaintable(), monitor);
			return m;
		}
		if (ImageUtilities.supportsReadingFileType(MiscIO.getFileType(file,
				true))) {
			try {
				VisualMember[] m = VisualMember.createVisualMember(file,
						monitor);
				return m[0];
			} catch (Exception e) {
			}
		}

		return super.parse(file, monitor, launchViewers,
				keepFeedbackMonitorEngaged);
	}

	/**
	 * Returns at once; the files are parsed and added to the page list on AddCanvasThread.
	 */
	public void addCanvas(File[] files) {
		Thread addCanvasThread = new AddCanvasThread(this, files);
		addCanvasThread.start();
	}

	/**
	 * Created lazily and reused. Every caller calls setTheme on it first, so it always follows the
	 * group's current theme value.
	 */
	ThemeReader themeReader;

	/**
	 * With a theme, ThemeReader builds a themed page around the member and names it after the
	 * member. Without one, a white page of the default size is made, and the member is fitted onto
	 * it and added. Either way the page is inserted undoably and selected.
	 */
	public void addCanvas(VisualMember member) {
		URL theme = getTheme();
		if (theme != null) {
			if (themeReader == null)
				themeReader = new ThemeReader();

			themeReader.setTheme(theme);
		}

		VisualCanvas c;

		if (theme != null) {
			c = themeReader.getPageCanvas(member, null, member.getName());
		} else {
			Rectangle2D d = getDefaultPageBounds();
			c = new VisualCanvas(Color.white, (int) d.getWidth(), (int) d
					.getHeight(), true);

			fitMemberOnCanvas(c, member);
			c.add(member, true);
		}

		addCanvas(c, true, true);
	}

	/**
	 * Prepares members before the superclass add. Every member is unlocked. A text box with fancy
	 * fills or text that is not web-safe prompts the user: 0 makes it web-safe, 1 swaps in a
	 * shape, and any other answer cancels with UserCancelledException. Remaining text boxes are
	 * wrapped in scroll panes.
	 */
	public void add(VisualMember[] m, Point2D loc, int type, boolean center,
			boolean resize, boolean transparent) {
		VisualCanvas canvas = getCanvas();
		if (canvas == null) {
			// Throws a non-reportable exception with a localized message rather than returning
			// quietly, so the caller sees why nothing was added.
			throw new NonReportableException(Strings.getDefaultStrings().get("WebBlender.addToAllEditorNoOpenDocsError"));
		}
		for (int a = 0; a < m.length; a++) {
			Object obj = m[a].getTransientValue("source");
			File file = null;
			if (obj instanceof File) {
				file = (File) obj;
			}
			m[a].setLocked(false);
			if (m[a] instanceof VisualTextBox) {
				VisualTextBox vtb = (VisualTextBox) m[a];
				if ((vtb.hasFancyFills()) || (!vtb.isWebSafe())) {
					int msg = MessageDialog.showQuestionDialog(this,
							Strings.getDefaultStrings().get("ConvertUnsupportedText"),
							new String[] { Strings.getDefaultStrings().get("ConvertToText"), Strings.getDefaultStrings().get(
									"ConvertToClipart") }, null);
					if (msg == 0) {
						vtb.makeWebSafe();
					} else if (msg == 1) {
						m[a] = vtb.toShape();
						// continue skips the scroll-pane wrapping; the shape replaces the box in
						// the array that is passed to super.add.
						continue;
					} else {
						throw new UserCancelledException();
					}
				}
				// The bounds are taken before wrapping so the scroll pane covers exactly the area
				// the box had. The vertical bar is shown only when the pane can carry one.
				Rectangle2D r = vtb.getBounds(false, false);
				VisualScrollPane vsp = VisualScrollPane.create(m[a], false,
						false, null);
				vsp.setBounds(r);
				if (vsp.isVerticalScrollBarCapable()) {
					vsp.setVerticalScrollBarVisible(true);
				}
				m[a] = vsp;
			} else if (m[a] instanceof VisualGroup) {
				// Groups added with type 0 are made non-ungroupable. pasteObjects passes type 1,
				// so pasted groups keep their setting.
				if (type == 0)
					((VisualGroup) m[a]).setUngroupable(false);
			}
		}
		super.add(m, loc, type, center, resize, transparent);
	}

	long addCanvasTimer = 0;

	long addCanvasDelay = 750;

	/**
	 * A themed project gets a blank page from the theme reader, renamed to the generic default
	 * name so that addCanvas will replace it with a numbered page name. An unthemed project gets a
	 * plain white page of getDefaultPageBounds size. A theme that yields no page throws
	 * IllegalArgumentException with a localized message.
	 */
	public VisualCanvas getDefaultCanvas() {
		URL theme = getTheme();
		if (theme != null) {
			if (themeReader == null)
				themeReader = new ThemeReader();

			themeReader.setTheme(theme);
		}

		VisualCanvas c;

		if (theme != null) {
			c = themeReader.getPageCanvas((VisualMember) null,
					(String) null, "");

			if (c == null)
				throw new IllegalArgumentException(
						Strings.getDefaultStrings().get("themeCreationError")
						);

			c.setName(DocumentAttributes.getDefaultName());
		} else {
			Rectangle2D d = getDefaultPageBounds();
			c = new VisualCanvas(Color.white, (int) d.getWidth(), (int) d
					.getHeight(), true);
		}

		return c;
	}

	/**
	 * Starts from the roaming preferences, 1024 by 768 when unset, but the shown page's size takes
	 * over whenever a page is shown, so new pages match existing ones. Example: preferences
	 * 800x600 with a shown page of 1024x768 gives 0,0,1024,768.
	 */
	public Rectangle2D getDefaultPageBounds() {
		int w = PreferenceManager.roaming.getInt(
				"webblender.page.width", 1024);
		int h = PreferenceManager.roaming.getInt(
				"webblender.page.height", 768);

		if (preview != null && preview.getCanvas() != null) {
			w = preview.getCanvas().getWidth();
			h = preview.getCanvas().getHeight();
		}
		return new Rectangle2D.Double(0, 0, w, h);
	}

	public void addCanvas(boolean undoable, boolean selectAfterAdd) {
		addCanvas(getDefaultCanvas(), undoable, selectAfterAdd);
	}

	public void addCanvas(VisualCanvas canvas, boolean undoable,
			boolean selectAfterAdd) {
		addCanvas(new VisualCanvas[] { canvas }, undoable, selectAfterAdd);
	}

	/**
	 * Names generic pages, picks an insertion point, and inserts the pages with AddAction.
	 * Example: with 3 pages in the group, two pages that still have the generic name get
	 * newCanvasName(4) and newCanvasName(5), each moved higher if that name is taken.
	 */
	public void addCanvas(VisualCanvas canvas[], boolean undoable,
			boolean selectAfterAdd) {
		if (group == null)
			group = new VisualCanvasGroup(false);

		int glength = group.getCanvasCount();

		/* Check canvases name matches generic name then allocate name */
		for (int i = 0; i < canvas.length; i++) {
			if (canvas[i].getName()
					.equals(DocumentAttributes.getDefaultName())) {
				canvas[i].setName(newCanvasName((glength + i + 1)));
			}
		}

		/* Find index */
		int index = -1;
		// With a preview but no shown page, index 0 makes AddAction insert at position 1. With no
		// preview yet, as during init, index stays -1 and the pages go in at position 0.
		if (preview != null && preview.getCanvas() == null) {
			index = 0;
		} else if (preview != null) {
			// The insertion point follows the shown page or the furthest-down selected page,
			// whichever is later. Example: shown page at index 2 and selected pages at 1 and 4
			// give index 4, so the new pages start at position 5.
			index = group.getIndexOfCanvas(preview.getCanvas());
			Object[] obj = getSortedSelection();
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof VisualCanvas) {
					VisualCanvas vc = (VisualCanvas) obj[i];
					int vcindex = group.getIndexOfCanvas(vc);
					if (vcindex > index) {
						index = vcindex;
					}
				}
			}
		}

		/* Add canvas */
		try {
			DocumentEditor docEditor = documentManager
					.getSelectedDocumentEditor();
			AddAction addAction = new AddAction(docEditor, group, canvas,
					(index + 1), false, 0);
			// The hook re-enables the add-page action in the toolbar and the page menu when
			// AddAction runs its hooks.
			addAction.addActionHook(canvasAdded);
			// Undoable adds go through the document's action manager and do not change the
			// selection here. Non-undoable adds run directly and select the new pages only when
			// selectAfterAdd is true.
			if (undoable) {
				docEditor.getActionManager().perform(addAction);
			} else {
				addAction.doAction();
				if (selectAfterAdd)
					selectionModel.setSelection(canvas);
			}
		} catch (LockedException e) {
			// LockedException and every other failure are only printed; the caller gets no sign
			// that nothing was added.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Runnable getCanvasAddedRunnable() {
		return canvasAdded;
	}

	/**
	 * Re-enables add-page after a page is added. The null checks cover calls made before the
	 * toolbar and page menu exist.
	 */
	Runnable canvasAdded = new Runnable() {
		public void run() {
			if (horizontalToolbar != null)
				horizontalToolbar.setEnabled(actions.addPageNew, true);
			if (pageMenu != null)
				MiscAWT.setEnabled(pageMenu, actions.addPageNew, true);
		}
	};

	/**
	 * Probes upward from i, with 0 treated as 1, until the name is not used by any page. Example:
	 * pages named "<defaultPageName> 1" and "<defaultPageName> 2" exist; newCanvasName(1) tries 1
	 * and 2, then returns "<defaultPageName> 3".
	 */
	public String newCanvasName(int i) {
		if (i == 0) {
			i++;
		}
		String ret = null;
		while (ret == null) {
			String test = Strings.getDefaultStrings().get("defaultPageName")
					+ " " + i;
			if (uniquePageName(test)) {
				ret = test;
			}
			i++;
		}
		return ret;
	}

	/**
	 * Compares against every page in getGroup() by exact string; a null name counts as unique.
	 */
	private boolean uniquePageName(String name) {
		if (name == null) {
			return true;
		} else {
			VisualCanvasGroup vcg = getGroup();
			boolean ret = true;
			for (int i = 0; i < vcg.getCanvasCount(); i++) {
				if (name.equals(vcg.getCanvas(i).getName())) {
					ret = false;
				}
			}
			return ret;
		}
	}

	/**
	 * Needs preview to exist. parse and pasteObjects use it to give animations a target for their
	 * redraws.
	 */
	public Repaintable getRepaintable() {
		return preview.getRepaintable();
	}

	/**
	 * Prepares pasted members for the current page. A bare text box is spell-checked,
	 * left-aligned, made web-safe and wrapped in a scroll pane whose vertical bar is hidden when
	 * the pane cannot carry one. A text box already inside a scroll pane is only spell-checked and
	 * made web-safe. Every member is then fitted onto the page and centered.
	 */
	public void layoutPastedObjects(VisualMember[] m) {
		VisualCanvas c = getCanvas();
		for (int a = 0; a < m.length; a++) {
			if (m[a] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) m[a];
				t.checkSpelling();
				t.setAlignment(StyleConstants.ALIGN_LEFT);
				if (!(t.isWebSafe())) {
					t.makeWebSafe();
				}

				// This wrap passes true as the third argument, whereas addText and add pass false.
				m[a] = VisualScrollPane.create(m[a], false, true, null);
				if (!((VisualScrollPane) m[a]).isVerticalScrollBarCapable())
					((VisualScrollPane) m[a])
							.setVerticalScrollBarVisible(false);

			} else if ((m[a] instanceof VisualScrollPane)
					&& (((VisualScrollPane) m[a]).getChildAt(0) instanceof VisualTextBox)) {
				VisualTextBox t = (VisualTextBox) (((VisualScrollPane) m[a])
						.getChildAt(0));
				t.checkSpelling();

				if (!(t.isWebSafe())) {
					t.makeWebSafe();
				}
			}
			fitMemberOnCanvas(c, m[a]);
			c.center(m[a]);
		}
	}

	/**
	 * Handles pasted or dropped objects in three stages. A lone URL is handed to a thread. Files
	 * and folders can become new pages. Everything else is counted as pages or members, with
	 * unknown types converted through VisualMember.createVisualMember, and pages and members are
	 * then added separately.
	 */
	public void pasteObjects(Object[] obj) {
		// Only a single URL on the event thread is handed to PasteUrlThread, keeping the progress
		// monitor off the UI thread. A URL pasted from any other thread is converted inline below.
		if ((SwingUtilities.isEventDispatchThread())
				&& (obj != null)
				&& (obj.length == 1)
				&& (obj[0] instanceof URL)) {
			Thread thread = new PasteUrlThread(this, obj);
			thread.start();
			return;
		} else if (obj[0] instanceof File) {
			Vector folderFiles = new Vector();
			boolean folderMessage = false;
			boolean needToReturn = false;
			for (int i = 0; i < obj.length; i++) {
				File file = (File) obj[i];
				if (file.isDirectory()) {
					File[] list = file.listFiles();
					if (list == null) {
						list = new File[0];
					}
					Arrays.sort(list, new NaturalFileComparator(true));
					// An empty folder, or one with no supported image or text files, aborts the
					// whole paste, including any other items in it.
					if (list.length == 0) {
						MessageDialog.showErrorDialog(frame, 
								Strings.getDefaultStrings().get(
								"FolderEmpty"));
						return;
					}

					Vector fileList = new Vector();
					for (int j = 0; j < list.length; j++) {
						if ((list[j].isFile())
								&& ((Tech4Learning.getGraphicImageFileFilter()
										.accept(list[j].getParentFile(), list[j]
												.getName())) || (Tech4Learning
										.getTextFileFilter().accept(
												list[j].getParentFile(),
												list[j].getName())))) {
							fileList.add(list[j]);
						}
					}
					if (fileList.size() == 0) {
						MessageDialog.showErrorDialog(frame, 
								Strings.getDefaultStrings().get(
								"NoSupportedFiles"));
						return;
					}
					// The confirmation is asked only once per paste, at the first folder. Any
					// answer other than the second of the NO_YES options cancels the entire paste.
					if (!folderMessage) {
						folderMessage = true;
						StringBuffer message = new StringBuffer();
						message
								.append(Strings
										.getDefaultStrings()
										.get("WebBlenderPreview.DropFolderMessage"));
						message.append("\n\n");
						message
								.append(Strings
										.getDefaultStrings()
										.get("WebBlenderPreview.DropFolderMessageOption"));

						int m = MessageDialog.showDialog(frame, 
								Strings.getDefaultStrings().get(
										"WebBlenderPreview.DropFolderMessageTitle"),
								MessageDialog.WARNING_ICON,
								(message.toString()), 
								null,  
								MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS),
								null, 
								null, 
								null,
								true);
						if (m != 1) {							
							return;
						} 
					} 
					for (int a = 0; a < fileList.size(); a++) {
						folderFiles.add(fileList.elementAt(a));
					}
					needToReturn = true;
				} else {
					folderFiles.add(file);
				}
			}
			// Plain files mixed with folders join the same page list, but only when a folder was
			// seen. Files pasted on their own fall through to the member path below.
			if ((needToReturn) && (folderFiles.size() > 0)) {
				addCanvas((File[]) (folderFiles.toArray(new File[folderFiles
						.size()])));
				return;
			}
		}

		// m counts members to add to the page, f counts whole pages; both decide which path runs
		// after the loop.
		int m;
		int f;
		m = 0;
		f = 0;
		FeedbackMonitor pm;
		for (int a = 0; a < obj.length; a++) {
			if ((Debugger.getMask(Debugger.CLIPBOARD_MASK))
					&& (obj[a] != null)) {
				System.out.println("Pasting Object " + obj[a].getClass());
			}

			if (obj[a] == null)
				continue;
			else if (obj[a] instanceof VisualCanvasGroup) {
				// A whole project group cannot be pasted, so the paste stops with an error naming
				// the application.
				MessageDialog.showErrorDialog(this, 
						WebBlender.getApplicationName()
								+ Strings.getDefaultStrings().get("pasteErrorMessage"));
				return;
			} else if (obj[a] instanceof VisualCanvas)
				f++;
			else if (obj[a] instanceof VisualMember)
				m++;
			else if (obj[a] instanceof VisualMember[]) {
				m += ((VisualMember[]) obj[a]).length;
			} else {
				{
					// An unrecognised object is converted in place. The slot is nulled first, so a
					// failed conversion leaves null and triggers the error below.
					Object oldObject = obj[a];
					obj[a] = null;
					pm = null;

					// Only URLs get a progress monitor; every other source converts without one.
					if (oldObject instanceof URL) {
						pm = showFeedbackMonitor(0f, 
								Strings.getDefaultStrings().get(
								"ApplicationFrame.LoadingFileProgressMessage")
								, pasteButton.getText());
						pm.setIndeterminate(true);
					}

					try {
						VisualMember[] m2 = VisualMember.createVisualMember(
								oldObject, pm);
						if (pm != null) {
							// Cancelling the monitor drops the whole paste silently; the finally
							// block still finishes the monitor.
							if (pm.isCancelled()) {
								return;
							} else {
								// pm is cleared after finishing so the finally block does not
								// finish it a second time.
								pm.finish();
								pm = null;
							}
						}
						obj[a] = m2;
						// Converted members are laid out here; objects that arrived already as
						// VisualMember skip this layout step.
						layoutPastedObjects(m2);
						m += m2.length;
					} catch (Exception e) {
						ErrorManager.println(e);
					} finally {
						if (pm != null)
							pm.finish();
					}

					// A null slot after the attempt means the conversion threw or returned
					// nothing, so the paste stops with a clipboard read error.
					if (obj[a] == null) {
						System.err.println("Unsupported object class: "
								+ oldObject.getClass().getName());
						MessageDialog.showErrorDialog(this, 
								WebBlender.getApplicationName()
										+ Strings.getDefaultStrings()
												.get("clipboardReadErrorMessage"));
						return;
					}
				}
			}
		}

		// An empty paste does nothing. A paste with both pages and members is refused, because
		// there is no single place to put both.
		if ((m == 0) && (f == 0))

			return;

		else if ((m != 0) && (f != 0)) {
			System.err
					.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\nmemberCtr = "
							+ m + " canvasCtr" + " = " + f);
			MessageDialog.showErrorDialog(this, 
					WebBlender.getApplicationName()
							+ Strings.getDefaultStrings().get("clipboardPasteErrorMessage"));
			return;
		}

		else if (m > 0) {
			// The second pass flattens single members and member arrays into one array of exactly
			// m entries, attaching the preview's repaintable to each animation.
			VisualMember[] m2 = new VisualMember[m];
			m = 0;
			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof VisualMember) {
					if (obj[a] instanceof VisualAnimationMember)
						((VisualAnimationMember) obj[a])
								.setRepaintable(getRepaintable());

					m2[m++] = (VisualMember) obj[a];
				} else if (obj[a] instanceof VisualMember[]) {
					VisualMember[] array = (VisualMember[]) obj[a];
					for (int b = 0; b < array.length; b++) {
						if (array[b] instanceof VisualAnimationMember)
							((VisualAnimationMember) array[b])
									.setRepaintable(getRepaintable());

						m2[m++] = array[b];
					}
				}
			}

			// Type 1 with no location, and no centering, resizing or transparency, is the plain
			// paste mode of the superclass add.
			add(m2, null, 1, false, false, false);
		}

		if (f > 0) {
			VisualCanvas[] c = new VisualCanvas[f];
			f = 0;
			for (int a = 0; a < obj.length; a++) {
				if (obj[a] instanceof VisualCanvas)
					c[f++] = (VisualCanvas) obj[a];
			}
			// Pasted pages are added undoably after the current or furthest selected page.
			addCanvas(c, true, true);
		}
	}

	public WBScrollingPreviewStrip getPreviewStrip() {
		return strip;
	}

	/**
	 * Cancelling the file dialog throws UserCancelledException instead of returning, so the
	 * caller's cancel handling runs.
	 */
	protected void open() {
		File file = MiscFileDialog.openFileDialog(
				null,
				this, Tech4Learning
						.getWBFileFilter(), "WebBlender Files");
		if (file == null)
			throw new UserCancelledException();
		open(file);
	}

	public String[] getPreferredClipboardTypes() {
		return new String[] { "java object", "animation", "styled text",
				"image files", "image", "files", "plain text" };
	}

	/**
	 * Only files whose suffix equals the project file suffix, ignoring case, are added to the
	 * recent-documents menu.
	 */
	public boolean isFileAddedToRecentDocuments(Object obj, File file) {
		String suffix = MiscIO.getSuffix(file);
		if (suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_FILE)) {
			return true;
		} else {
			return false;
		}
	}

	static int frameCtr = 0;

	int myFrameCtr;

	boolean neverOpenedFile;

	boolean thisIsFirstFrame;

	RecentDocumentMenu recentDocMenu;

	{
		// Runs before each constructor body. The static counter numbers frames in creation order,
		// so only the first frame created gets thisIsFirstFrame set to true.
		myFrameCtr = frameCtr++;

		thisIsFirstFrame = (myFrameCtr == 0);

		neverOpenedFile = true;
	}

	Thread openThemeThread;

	/**
	 * A single .list file that is not being reverted is taken as a list of launch arguments, not
	 * as a document. restoreEditor runs first so an editor removed by closeProject is registered
	 * again before anything loads.
	 */
	public void load(File f[], boolean reverting[]) {
		restoreEditor();
		if ((f.length == 1) && (reverting.length == 1)) {
			if ((f[0] != null) && (!reverting[0])) {
				if (f[0].getName().toLowerCase().endsWith(".list")) {
					launchArguments(new String[] { f[0].getAbsolutePath() });
					return;
				}
			}
		}
		super.load(f, reverting);
	}

	/**
	 * Wraps a lone page in a new group. For a template file whose pages pass the theme check, it
	 * lets the user load only the title page as a themed project. It then decides between
	 * refilling this frame and opening a new one.
	 */
	public boolean loadDocument(Object obj, File file,
			boolean resultOfRevert, String creator) {
		VisualCanvasGroup newGroup = null;
		if (obj instanceof VisualCanvas) {
			newGroup = new VisualCanvasGroup(false);
			newGroup.add((VisualCanvas) obj);
		} else if (obj instanceof VisualCanvasGroup) {
			newGroup = (VisualCanvasGroup) obj;
			
			// check the filename
			String fName = file.getName().toLowerCase();
			// if it's a template
			if (fName.endsWith(Tech4Learning.WEBBLENDER_TEMPLATE)) {
				// One flag is returned per check; every flag must be true for the template to be
				// offered as a theme.
				boolean hits[] = ThemeReader.checkThemeValidity(newGroup);
				boolean isTheme = true;
				for (int i = 0; i < hits.length; i++) {
					if (hits[i] == false) {
						isTheme = false;
						break;
					}
				}

				// it looks like a theme
				if (isTheme) {
					// Option 0 is Theme and Template is the default choice; any other result keeps
					// the full template.
					int templateMsg = MessageDialog.showQuestionDialog(this,
							Strings.getDefaultStrings().get("CheckforThemeTemplate"),
							new String[] { "Theme", "Template" }, "Template");
					if (templateMsg == 0) {
						// Only the page named "title", in any case, is kept. It is wrapped in a
						// fresh group and flagged as a themed project for reuseFrame and the
						// constructor.
						VisualCanvasGroup vcg = getTitlePage(newGroup);
						newGroup = vcg;
						newGroup.setTransientValue("themed project", Boolean.TRUE);
					}
				}
			}			
		}
		/* Set up the ruler state */ 
		Object ob = newGroup.getValue(myRulerKey);
		// A saved ruler value can only turn rulers on; a missing or false value leaves the current
		// ruler state as it is.
		if (ob != null){
			if (ob.toString() == "true"){
				setRulersVisible(true);
			}
		}
		// The open document counts as untouched only if it was created blank, is not dirty and has
		// no performed actions.
		boolean documentUntouched = false;
		if (getGroup()!=null) {		
			Boolean b = (Boolean)getGroup().getTransientValue(DEFAULT_EMPTY_DOC);
			if (b != null) {
				documentUntouched = b.booleanValue();

				DocumentEditor e = getDocumentEditor();
				if (e != null) {
					ActionManager a = e.getActionManager();
					documentUntouched = documentUntouched && !a.isDirty() && (a.getPerformedActionCount() == 0);
				}

			}
		}
		
		DocumentEditor docEditor = getDocumentEditor();
		boolean savedFile = false;
		if (docEditor instanceof FileDocumentEditor) {
			File file2 = ((FileDocumentEditor)docEditor).getSavedFile();
			if (file2 != null && file2.exists()) {
				savedFile = true;
			}
		}

		// A blank document that was once saved to an existing file is not reused, even if it was
		// never edited.
		if (resultOfRevert || (documentUntouched && !savedFile) || (preview.getCanvas() == null)) { // if it was a revert or just a single empty canvas, use this frame
			// The group, panel and selection are changed in the event thread, like a new frame
			// below.
			final VisualCanvasGroup f_newGroup = newGroup;
			final File f_file = file;
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					reuseFrame(f_newGroup, f_file);
				}
			});
		} else {
			// make a new doc with a WebBlender
			newGroup.setName(getDefaultGroupName());
			// The loaded group takes the next default site name before the new frame receives it;
			// the new frame's editor still keeps the file unless it is a template.
			loadNewDocument(newGroup,file);
		}

		// Always reports success; failures in reuseFrame or the new frame happen inside those
		// runnables, after this decision.
		return true;
	}

	/**
	 * Loads the document into this frame for loadDocument.
	 */
	private void reuseFrame(VisualCanvasGroup newGroup, File file) {
		// Refills the existing group object, which the strip and other parts hold, instead of
		// replacing it. The loaded pages are assigned into it, the frame keeps its current name,
		// and the frame's transient values are restored afterwards without the blank-document
		// marker.
		restoreEditor();
		group.cache();
		// Transient values are captured before assign and written back after it, so frame-level
		// markers survive the load.
		Map oldTransients = group.getTransientValues();
		oldTransients.remove(DEFAULT_EMPTY_DOC);
		
		// re-apply each canvas's lock state
		VisualCanvas vc[] = newGroup.getCanvases();
		for (int a = 0; a < vc.length; a++) {
			boolean locked = vc[a].isLocked();
			vc[a].setLocked(false);
			vc[a].setLocked(locked);
		}

		// The loaded group takes this frame's current name, so the assign keeps the old document
		// name.
		newGroup.setName(group.getName());
		group.assign(newGroup, false);
		group.getCanvas(0).uncache();
		for(Iterator i=oldTransients.keySet().iterator(); i.hasNext();) {
			String key = (String)i.next();
			group.setTransientValue(key, oldTransients.get(key));
		}	

		getVisualCanvasPanel().setCanvas(group.getCanvas(0));
		getSelectionModel().setSelection(null);
		// revertPerformed treats the loaded state as the clean baseline for undo and dirty
		// tracking.
		getActionManager().revertPerformed();
		
		// A themed title page takes the template file itself as its theme URL; a malformed URL is
		// logged and turned into an unchecked exception.
		if(newGroup.getTransientValue("themed project") != null){
			try {
				URL theme = file.toURI().toURL();
				setTheme(theme);
			} catch (MalformedURLException e) {
				ErrorManager.println(e);
				throw new RuntimeException();
			}
		}
		
		// a template is not kept as the saved file
		if (file != null){
			String filename = file.getName().toLowerCase();
			if (filename.endsWith(Tech4Learning.WEBBLENDER_TEMPLATE)) {
				file = null;
			}
		}
		((FileDocumentEditor)getDocumentEditor()).setSavedFile(file);			
		updateFrameTitle();
		// Clearing the selection above fires no change when it is already empty, so the menus
		// are brought up to the loaded pages here.
		updateMenus();
	}

	/**
	 * Uses the last argument ending in .list. Each line of that UTF-8 file is a path, and only
	 * existing files that the graphic image filter accepts are kept. The list file is deleted
	 * after reading, and any read error is swallowed. The theme chooser then opens with whatever
	 * was found.
	 */
	protected void launchArguments(String args[]) {
		String tlist = null;
		for (int a = 0; a < args.length; a++)
			if (args[a].endsWith(".list"))
				tlist = args[a];

		if (tlist == null && ! isShareMode())
			return;

		Vector v = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(tlist)), "UTF-8"));

			String str;

			while ((str = in.readLine()) != null) {
				File f = new File(str);
				if (f.exists()
						&& Tech4Learning.getGraphicImageFileFilter().accept(
								f.getParentFile(), f.getName()))
					v.add(f);
			}
			
			in.close();
			File todelete = new File(tlist);
			todelete.delete();
		} catch (Exception e) {
		}

		// openFileList keeps its previous value when no usable files were found.
		if (v.size() > 0)
			openFileList = (File[]) v.toArray(new File[v.size()]);

		chooseTheme();
	}

	/**
	 * Runs at most one theme thread per frame; a request made while the previous thread is still
	 * alive is ignored.
	 */
	protected void chooseTheme() {
		if (openThemeThread == null || !openThemeThread.isAlive()) {
			openThemeThread = new Thread(openThemeRunnable);
			openThemeThread.start();
		}
	}

	/**
	 * Builds and raises the new frame on the event thread.
	 */
	protected void loadNewDocument(final VisualCanvasGroup g, final File f) {
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				WebBlenderFrame wbf = new WebBlenderFrame(g, f);
				wbf.toFront();
			}
		});
	}

	/**
	 * The theme is stored wrapped in URLResource; null sets the value to null, which getTheme
	 * reads as no theme.
	 */
	public void setTheme(URL theme) {
		if (theme == null)
			getGroup().setValue("theme", null);
		else
			getGroup().setValue("theme", new URLResource(theme));
	}

	/**
	 * Accepts both a raw URL, which setTheme rewrites as a URLResource so later reads take the
	 * second branch, and a URLResource. Any other value, or no group, counts as no theme.
	 */
	public URL getTheme() {
		if (getGroup() == null)
			return null;

		Object v = getGroup().getValue("theme");

		if (v != null) {
			if (v instanceof URL) {
				setTheme((URL) v);
				return (URL) v;
			} else if (v instanceof URLResource)
				return ((URLResource) v).getURL();
		}

		return null;
	}

	/**
	 * Result of the theme dialog. It is written on the event thread inside invokeAndWait and read
	 * by the theme thread afterwards; -1 means the dialog was not shown or failed.
	 */
	int themeChooserResults = -1;

	/**
	 * Runs on openThemeThread. It polls every 100 ms until registration has been checked, shows
	 * the ThemeChooser modally on the event thread, and for a positive result builds a themed
	 * group from the chosen theme and source files behind a progress monitor.
	 */
	protected Runnable openThemeRunnable = new Runnable() {
		public void run() {
			while (true) {
				if (WebBlender.REGISTRATION_CHECKED)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.yield();
				}
			}

			toFront();
			themeChooserResults = -1;
			// The chooser is built on this worker thread with the files from a .list launch
			// argument, which may be null.
			final ThemeChooser tc = new ThemeChooser(openFileList);

			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						themeChooserResults = tc
								.showDialog(WebBlenderFrame.this);
					}
				});
			} catch (Exception e) {
			}

			// Failures while showing the dialog are ignored and leave the result at -1, so nothing
			// is created.
			if (themeChooserResults > 0) {
				URL theme = tc.getURL();

				if (theme == null)
					throw new IllegalArgumentException(
							Strings.getDefaultStrings().get("themeLoaderError")
							);

				File sourceList[] = tc.getSourceList();
				boolean includeTitlePage = tc.getIncludeTitlePage();

				ThemeReader treader = new ThemeReader(theme, sourceList);
				treader.setIncludeTitlePage(includeTitlePage);

				FeedbackMonitor feedbackMonitor = showFeedbackMonitor(
						Strings.getDefaultStrings().get("themeLoaderMessage"),
						Strings.getDefaultStrings().get("themeLoaderTitle"));
				VisualCanvasGroup group = null;

				// If building the group throws, the monitor is finished here and group stays null,
				// so the else branch below finishes it again.
				try {
					group = treader.getGroup(feedbackMonitor);
				} catch (Exception e) {
					feedbackMonitor.finish();
					e.printStackTrace();
				}

				if (group != null) {
					// The reader's resolved theme replaces the chosen URL, so that is what the new
					// project stores.
					theme = treader.getTheme();
					String fileName = null;
					// check if a default document has been touched at all - if
					// not then the new one should replace it
					boolean documentUntouched = false;
					// An untouched blank document gives its own name to the themed project; a
					// later step may override it.
					if (getGroup() != null) {
						Boolean b = (Boolean) getGroup()
								.getTransientValue(DEFAULT_EMPTY_DOC);
						if (b != null) {
							documentUntouched = b.booleanValue();
							if ((documentUntouched) && (getDocumentEditor() != null)) {
								ActionManager ac = getDocumentEditor().getActionManager();
								if (ac != null) {
									documentUntouched = 
												documentUntouched 
												&& ! ac.isDirty()
												&& (ac.getPerformedActionCount() == 0)
											;
								}
							}
						}

						if (documentUntouched) {
							fileName = getGroup().getName();
						}
					} 

					if (sourceList == null) {
						sourceList = new File[0];
					}

					// Source files override that name with the first file's folder name, or with
					// its base name when it has no parent. Example: a first source of
					// /pics/trip/a.jpg names the project trip.
					if (sourceList.length > 0) {
						fileName = MiscIO
								.getFileNameWithoutSuffix(sourceList[0]
										.getName());
						File parent = sourceList[0].getParentFile();
						if (parent != null) {
							fileName = parent.getName();
						}
					}

					// Falls back to the next numbered default site name when neither the blank
					// document nor the source files gave a name.
					if (fileName == null)
						fileName = getDefaultGroupName();

					group.setName(fileName);

					feedbackMonitor.finish();

					// initialize variables used in inner class
					final VisualCanvasGroup f_group = group;
					final String f_fileName = fileName;
					final URL f_theme = theme;
					final ThemeReader f_treader = treader;

					// With no page shown, the themed project loads into this frame instead of a
					// new one. The group is refilled in the event thread, like a new frame below.
					if (preview.getCanvas() == null) {
						MiscAWT.runInEventDispatchThread(true, new Runnable() {
							public void run() {
								restoreEditor();
								WebBlenderFrame.this.group.assign(f_group);
								fileDocumentEditor.setName(f_fileName);
								setTheme(f_theme);
								themeReader = f_treader;
								updateEverything();
							}
						});
						return;
					}

					// In a new frame the project is forced dirty because it was never saved, and
					// this frame is closed only if it held an untouched blank document.
					final boolean f_documentUntouched = documentUntouched;
					MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							WebBlenderFrame wbf = new WebBlenderFrame(f_group,
									null);
							wbf.fileDocumentEditor.setName(f_fileName);
							wbf.updateFrameTitle();
							wbf.setTheme(f_theme);
							wbf.themeReader = f_treader;

							wbf.toFront();

							ActionManager a = wbf.getActionManager();
							a.setForcedDirty(true);

							if (f_documentUntouched) {
								WindowManager.tryToClose(WebBlenderFrame.this, true);
							}
						}
					});
				} else { // group == null
					feedbackMonitor.finish();
				}
			}
		}
	};

	/**
	 * With no page shown the frame reports no open document name.
	 */
	public String getOpenDocumentName() {
		if (preview != null && preview.getCanvas() == null)
			return null;
		else
			return super.getOpenDocumentName();
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return preview;
	}

	/**
	 * Does nothing here; the shown page changes through preview.setCanvas, mainly in
	 * guaranteeLeadingVisible.
	 */
	public void setSelectedCanvas(VisualCanvas canvas) {
	}

	/**
	 * Brings a refilled frame back to a usable state. If nothing is shown, it selects and shows
	 * page 0, then refreshes the title, menus and editing panel, clears the undo history and zooms
	 * to fit. Call it after replacing the group's contents wholesale.
	 */
	private void updateEverything() {
		if (group.getCanvasCount() > 0
				&& preview.getCanvas() == null) {
			VisualCanvas canvas = group.getCanvas(0);
			getSelectionModel().setSingleSelection(canvas);
			preview.setCanvas(canvas);
		}
		updateFrameTitle();
		updateMenus();
		editingPanel.updateMainContents();
		actionManager.reset();
		preview.setMagnification("ZOOM TO FIT");
	}

	/**
	 * Recomputes enabled states from scratch. It returns early until init has built the preview
	 * and vertical toolbar. With no page shown almost everything is disabled; otherwise items are
	 * enabled, then narrowed by lock state, table membership, page count, undo history and dirty
	 * state. Exceptions are logged instead of thrown.
	 */
	public void updateMenus() {
		try {
			if ((preview == null)
					|| (verticalToolbar == null))
				return;
			// This local shadows the field of the same name and is true only in playback mode.
			boolean previewMode = preview.getMode() == VisualCanvasPanel.PLAYBACK_MODE;

			// The view-menu items exist only outside share mode, hence the null check.
			if (nodeHandlesItem != null) {
				nodeHandlesItem.setEnabled(!previewMode);
				fillHandlesItem.setEnabled(!previewMode); 
			}

			// No shown page means a closed or empty project, so only project creation and opening
			// stay usable.
			if (preview.getCanvas() == null) {
				strip.setEnabled(false);
				optionsTabs.setSelectedIndex(0);
				preview.setEnabled(false);
				optionsTabs.setEnabled(false);
				addPageToolbarButton.setEnabled(false);
				addPageFileToolbarButton.setEnabled(false);
				addPageFolderToolbarButton.setEnabled(false);
				horizontalToolbar.setEnabled(actions.undo, false);
				horizontalToolbar.setEnabled(actions.cut, false);
				horizontalToolbar.setEnabled(actions.copy, false);
				horizontalToolbar.setEnabled(actions.paste, false);
				horizontalToolbar.setEnabled(actions.print, false);
				horizontalToolbar.setEnabled(actions.exportProject, false);
				horizontalToolbar.setEnabled(actions.saveProject, false);
				editMenu.setEnabled(false);
				MiscAWT.setEnabled(fileMenu, actions.revertProject, false);
				MiscAWT.setEnabled(fileMenu, actions.closeProject, false);
				MiscAWT.setEnabled(fileMenu, actions.saveProject, false);
				MiscAWT.setEnabled(fileMenu, actions.saveProjectAs, false);
				MiscAWT
						.setEnabled(fileMenu, actions.saveProjectAsTemplate,
								false);
				MiscAWT.setEnabled(fileMenu, actions.print, false);
				MiscAWT.setEnabled(fileMenu, actions.printChooser,
						false);
				MiscAWT.setEnabled(fileMenu, actions.printCurrent,
						false);
				MiscAWT.setEnabled(fileMenu, actions.pageOptions,
						false);
				MiscAWT.setEnabled(fileMenu, actions.exportProject,
						false);
				MiscAWT.setEnabled(fileMenu, actions.exportPage, false);
				MiscAWT.setEnabled(fileMenu, actions.exportPages, false);
				MiscAWT.setEnabled(fileMenu, actions.batchConverterItem, false);
				if (viewMenu != null) {
					viewMenu.setEnabled(false);
				}
				pageMenu.setEnabled(false);
				objectMenu.setEnabled(false);
				verticalToolbar.setEnabled(false);
				whiteboardToolPanel.setEnabled(false);
				return;
			}

			strip.setEnabled(true);
			preview.setEnabled(true);
			optionsTabs.setEnabled(true);
			addPageToolbarButton.setEnabled(true);
			addPageFileToolbarButton.setEnabled(true);
			addPageFolderToolbarButton.setEnabled(true);
			horizontalToolbar.setEnabled(actions.print, true);
			horizontalToolbar.setEnabled(actions.exportProject, true);
			editMenu.setEnabled(true);
			MiscAWT.setEnabled(fileMenu, actions.closeProject, true);
			MiscAWT.setEnabled(fileMenu, actions.saveProject, true);
			MiscAWT.setEnabled(fileMenu, actions.saveProjectAs, true);
			MiscAWT
					.setEnabled(fileMenu, actions.saveProjectAsTemplate,
							true);
			MiscAWT.setEnabled(fileMenu, actions.print, true);
			MiscAWT.setEnabled(fileMenu, actions.printCurrent, true);
			MiscAWT.setEnabled(fileMenu, actions.printChooser,
					true);
			MiscAWT.setEnabled(fileMenu, actions.pageOptions, true);
			MiscAWT
					.setEnabled(fileMenu, actions.exportProject, true);
			MiscAWT.setEnabled(fileMenu, actions.exportPage, true);
			MiscAWT.setEnabled(fileMenu, actions.exportPages, true);
			MiscAWT.setEnabled(fileMenu, actions.batchConverterItem, true);
			if (viewMenu != null) {
				viewMenu.setEnabled(true);
			}
			pageMenu.setEnabled(true);
			objectMenu.setEnabled(true);
			verticalToolbar.setEnabled(true);
			whiteboardToolPanel.setEnabled(true);

			// The leading selection's lock state gates delete and cut below whenever the selection
			// is not a page.
			Object sel = getSelectionModel().getLeadingSelection();

			boolean isLocked = false;

			if (sel instanceof VisualCanvas)
				isLocked = ((VisualCanvas) sel).isLocked();

			if (sel instanceof VisualMember)
				isLocked = ((VisualMember) sel).isLocked();

			boolean containsTableCell = false;
			Object[] objs = getSelectionModel().getLeafObjects();
			for (int i = 0; i < objs.length; i++) {
				DocumentNode v = (DocumentNode) objs[i];
				// Duplicate is disabled when any selected leaf lies inside a table.
				if (v.isDescendantOf(VisualTable.class)) {
					containsTableCell = true;
					break;
				}
			}
			MiscAWT
					.setEnabled(editMenu, actions.duplicate, !containsTableCell);

			// In playback mode, page navigation, delete, cut, undo and save states are left alone;
			// the mode listener has already disabled the editing items.
			if ((group != null) && (!previewMode)) {
				boolean moreThanOneCanvas = group.getCanvasCount() > 1;

				if ((this != null) && (pageMenu != null)) {
					MiscAWT.setEnabled(pageMenu, actions.nextPage,
							group.getNextCanvas(getCanvas()) != null);
					MiscAWT.setEnabled(pageMenu, actions.prevPage,
							group.getPreviousCanvas(getCanvas()) != null);

					if (getSelectionModel() != null)
						updateEditMenu();

					boolean canvasIsSelected = getSelectionModel()
							.getLeadingSelection() instanceof VisualCanvas;
					// With a page selected, delete and cut stay enabled only if another page would
					// remain. Example: the only page of a one-page group selected disables both.
					// Otherwise they follow the lock state.
					if (canvasIsSelected) {
						MiscAWT.setEnabled(editMenu, actions.delete,
								moreThanOneCanvas);
						MiscAWT.setEnabled(editMenu, actions.cut,
								moreThanOneCanvas);
						horizontalToolbar
								.setEnabled(actions.cut, moreThanOneCanvas);
					} else {
						MiscAWT.setEnabled(editMenu, actions.delete,
								!isLocked);
						MiscAWT.setEnabled(editMenu, actions.cut,
								!isLocked);
						horizontalToolbar.setEnabled(actions.cut,
								!isLocked);
					}

					if (getActionManager() != null) {
						horizontalToolbar.setEnabled(actions.undo,
								getActionManager()
										.getPerformedActionCount() > 0);
						MiscAWT.setEnabled(editMenu, actions.undo,
								getActionManager()
										.getPerformedActionCount() > 0);
						MiscAWT.setEnabled(editMenu, actions.redo,
								getActionManager().getUndoneActionCount() > 0);
					}

					FileDocumentEditor editor = ((FileDocumentEditor) getDocumentManager()
							.getSelectedDocumentEditor());

					boolean canRevert = false;
					boolean dirty = (editor != null) && editor.isDirty();

					// Mirrors the editor's dirty flag into the root pane's windowModified client
					// property.
					getRootPane().putClientProperty("windowModified",
							new Boolean(dirty));

					// Revert needs both unsaved changes and a saved file to return to.
					if (dirty) {
						canRevert = editor.getSavedFile() != null;
					}
					MiscAWT.setEnabled(fileMenu, actions.revertProject,
							canRevert);

					horizontalToolbar.setEnabled(actions.saveProject,
							dirty);
					MiscAWT.setEnabled(fileMenu, actions.saveProject, dirty);
				}
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		// Reached only when the try block completes or throws; the early returns above skip it.
		updateViewItems(true);
	}

	/**
	 * Nesting counter raised while updateViewItems pushes page guide state into the checkboxes.
	 * The item listener sees it as non-zero and passes false, so those programmatic changes do not
	 * push state again.
	 */
	int adjustingControls = 0;

	/**
	 * Does nothing without a view menu or in playback mode. Clear needs guides shown, unlocked and
	 * present; lock and snap need guides shown and present; show needs at least one guide.
	 * Example: two guides, shown and locked, disable clear and enable lock and snap.
	 */
	public void updateViewItems(boolean changeStatesToo) {
		if (viewMenu == null) {
			return;
		}
		if (getPreview().getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			return;
		}
		VisualCanvas vc = getCanvas();
		if (vc == null) {
			viewMenu.setEnabled(false);
		} else {
			Guides guides = vc.getGuides();
			viewMenu.setEnabled(true);
			boolean guidesActive = guidesItem.isSelected();
			boolean guidesLocked = guidesLockItem.isSelected();
			boolean guidesExist = guides.getGuidesCount() > 0;
			guidesClearItem.setEnabled(guidesActive 
									&& !guidesLocked 
									&& guidesExist
									);
			guidesLockItem.setEnabled(guidesActive && guidesExist);
			guidesSnapItem.setEnabled(guidesActive && guidesExist);
			guidesItem.setEnabled(guidesExist);

			rulersItem.setSelected(areRulersVisible());

			// Copies the page's guide visibility, lock and snap settings into the checkboxes, with
			// the counter marking the changes as programmatic for the item listener.
			if (changeStatesToo) {
				adjustingControls++;
				guidesItem.setSelected(guides.areVisible());
				guidesLockItem.setSelected(guides.areLocked());
				guidesSnapItem.setSelected(guides.isGuideSnapOn());
				adjustingControls--;
			}
		}
	}

	/**
	 * Applies the same lock rule as updateMenus, without the case for the last remaining page.
	 */
	public void updateEditMenu() {
		Object sel = getSelectionModel().getLeadingSelection();
		boolean isLocked = false;
		if (sel instanceof VisualCanvas) {
			isLocked = ((VisualCanvas) sel).isLocked();
		}
		if (sel instanceof VisualMember) {
			isLocked = ((VisualMember) sel).isLocked();
		}
		MiscAWT.setEnabled(editMenu, actions.delete, !isLocked);
		MiscAWT.setEnabled(editMenu, actions.cut, !isLocked);
	}

	public boolean usesMagnificationSlider() {
		return false;
	}

	/**
	 * Gives the canvas focus and lets the panel try to select first. Only if the panel declines
	 * are all of the page's top-level children selected through the document editor.
	 */
	public void selectAll() {
		VisualCanvasPanel vcp = preview;
		if (vcp != null) {
			vcp.getContentPanel().requestFocus();
			if (vcp.selectAll()) {
				return;
			}
		}
		VisualCanvas vc = getCanvas();
		if (vc != null) {
			DocumentNode[] children = vc.getChildArray();
			DocumentEditor docEditor = documentManager
					.getSelectedDocumentEditor();
			docEditor.getSelectionModel().setSelection(children);
		}
	}

	/**
	 * Counts only selected pages and returns true when that count equals the page count. Example:
	 * 3 pages, all selected plus a member, gives true. An empty group with nothing selected also
	 * gives true, because 0 equals 0.
	 */
	public boolean deletedSelectionWouldEmptyGroup() {
		int gcount = group.getCanvasCount();

		int count = 0;
		Object sel[] = selectionModel.getSelection();
		for (int i = 0; i < sel.length; i++) {
			if (sel[i] instanceof VisualCanvas)
				count++;
		}

		if (count == gcount)
			return true;

		return false;
	}

	/**
	 * Removing every page would leave the group empty, so that case becomes one combined undoable
	 * action: remove the selection and add a fresh default page at index 0. Otherwise, if the
	 * shown page is being deleted, the preview first moves to the first unselected page.
	 */
	protected void deleteSelection(boolean fromKey) {
		if (deletedSelectionWouldEmptyGroup()) {
			DocumentEditor docEditor = getDocumentManager()
					.getSelectedDocumentEditor();
			if (docEditor == null) {
				return;
			}
			Object[] s = docEditor.getSelectionModel().getSelection();
			// Nothing happens for an empty selection, or for a key-triggered delete of only the
			// shown page, which is then the sole page.
			if ( (s.length == 0) || ((s.length == 1) && (s[0] == getCanvas()) && (fromKey)) ) {
				// nothing to delete
				return;
			}
			// A LockedException from either action makes the delete do nothing, without any
			// message.
			try {
				RemoveAction r = new RemoveAction(docEditor, docEditor
						.getSelectionModel().getSelection());
				AddAction addAction = new AddAction(docEditor, group,
						getDefaultCanvas(), 0, false, 0);
				addAction.addActionHook(canvasAdded);
				docEditor.getActionManager()
						.perform(new CombinedAction(r, addAction));
			} catch (LockedException e) {
			}
		} else {
			Set selectionSet = new HashSet();
			selectionSet
					.addAll(Arrays.asList(getSelectionModel().getSelection()));
			// Switching pages before the superclass delete keeps the preview off a page that is
			// about to be removed.
			if (selectionSet.contains(getCanvas())) {
				VisualCanvas canvases[] = group.getAllCanvases();
				for (int i = 0; i < canvases.length; i++) {
					if (!selectionSet.contains(canvases[i])) {
						preview.setCanvas(canvases[i]);
						break;
					}
				}
			}
			super.deleteSelection(fromKey);
		}
	}

	/**
	 * If any pages are selected, only those pages are cloned, in document order, and inserted
	 * after the furthest selected page; selected members are ignored. Without selected pages, the
	 * superclass duplicates the members.
	 */
	protected boolean duplicateSelection(boolean offset) {
		Object[] obj = getSortedSelection();
		Vector clones = null;
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualCanvas) {
				if (clones == null) {
					clones = new Vector();
				}
				clones.add(((VisualCanvas) obj[a]).cloneNode());
			}
		}
		if (clones != null) {
			addCanvas((VisualCanvas[]) clones
					.toArray(new VisualCanvas[clones.size()]), true, true);
			return true;
		} else {
			return super.duplicateSelection(offset);
		}
	}

	/**
	 * Orders nodes by a key formed by adding each node's index in its parent while walking up to
	 * the group or a root. Example: a member at index 2 on page 1 scores 3; page 4 itself scores
	 * 4. Each node needs a parent. Ties keep the input order because Collections.sort is stable.
	 */
	class SelectionComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			if ((arg0 instanceof DocumentNode)
					&& (arg1 instanceof DocumentNode)) {
				DocumentNode node0 = (DocumentNode) arg0;
				DocumentNode parent0 = node0.getParent();
				int index0 = parent0.getIndex(node0);
				while ((parent0.getParent() != null)
						&& (parent0 != group)) {
					DocumentNode child0 = parent0;
					parent0 = parent0.getParent();
					index0 += parent0.getIndex(child0);
				}

				DocumentNode node1 = (DocumentNode) arg1;
				DocumentNode parent1 = node1.getParent();
				int index1 = parent1.getIndex(node1);
				while ((parent1.getParent() != null)
						&& (parent1 != group)) {
					DocumentNode child1 = parent1;
					parent1 = parent1.getParent();
					index1 += parent1.getIndex(child1);
				}

				return (index0 - index1);
			}
			return 0;
		}
	}

	/**
	 * Returns null for a null selection, otherwise the selection sorted into document order.
	 */
	private DocumentNode[] getSortedSelection() {
		if (selectionComparator == null) {
			selectionComparator = new SelectionComparator();
		}

		DocumentNode[] obj = selectionModel.getSelection();
		if (obj == null) {
			return null;
		}

		List selection = Arrays.asList(obj);
		// Arrays.asList is backed by the array, so this sort reorders obj in place before the
		// conversion.
		Collections.sort(selection, selectionComparator);
		obj = DocumentNodeUtils.toDocumentNodeArray(selection);
		return obj;
	}

	SelectionComparator selectionComparator;

	/**
	 * Chooses the pages to publish. When the group's publish preference is true or unset, it
	 * starts from the first page and follows page links from every member depth-first, keeping
	 * only pages reachable from page 0. When the preference is false, every page is published.
	 * Each chosen page then has its publish name recomputed.
	 */
	public VisualCanvas[] getPublishingCanvases() {
		VisualCanvasGroup myGroup = (VisualCanvasGroup)getCanvas().getParent();
		VisualCanvas[] v = myGroup.getCanvases();
		boolean onlyPublishLinkedPages = true;
		Object obj = myGroup.getValue("PublishingPreference.publish");
		if ((obj != null) && (obj instanceof java.lang.Boolean))
			onlyPublishLinkedPages = ((Boolean) obj).booleanValue();
		
		VisualCanvas[] vc = null;
		if (onlyPublishLinkedPages) {
			Vector linkedCanvases = new Vector();
			// Needs at least one page; page 0 is always published first and is the root of the
			// link walk.
			linkedCanvases.add(v[0]);
			Stack canvasesToCheck = new Stack();
			Vector checkedCanvases = new Vector();
			canvasesToCheck.push(v[0]);
			
			while (!canvasesToCheck.isEmpty()) {
				VisualCanvas cur = (VisualCanvas)canvasesToCheck.pop();
				checkedCanvases.add(cur);
				VisualMember[] m = cur.getMembers();
				for (int j = 0; j < m.length; j++) {
					Vector ob = getAllMemberLinks(m[j], null);
					for (int k = 0; k < ob.size(); k++) {
						if ((ob.get(k) != null) && (!(linkedCanvases.contains(ob.get(k))))) {
							linkedCanvases.add(ob.get(k));
						}
						// checkedCanvases is filled when a page is pushed as well as when it is
						// popped, so each page is pushed at most once and link cycles end.
						if (!(checkedCanvases.contains(ob.get(k)))) {
							checkedCanvases.add(ob.get(k));
							canvasesToCheck.push(ob.get(k));
						}
					}
				}
			}
			vc = (VisualCanvas[]) linkedCanvases.toArray(new VisualCanvas[linkedCanvases.size()]);
		} else {
			vc = v;
		}
		
		if (vc.length > 0) {
			// Each page's publish name is cleared before getPrefferedHTMLName is called for it, so
			// the old value is absent while the new one is computed. Pages are named in publishing
			// order.
			vc[0].setValue(HTMLUtils.KEY_PUBLISHNAME, null);
			vc[0].setValue(HTMLUtils.KEY_PUBLISHNAME, HTMLUtils.getPrefferedHTMLName(vc[0]));
			for (int i = 1; i < vc.length; i++) {
				vc[i].setValue(HTMLUtils.KEY_PUBLISHNAME, null);
				vc[i].setValue(HTMLUtils.KEY_PUBLISHNAME, HTMLUtils.getPrefferedHTMLName(vc[i]));
			}
			return vc;
		} else {
			return vc;	
		}
	}
	
	/**
	 * Walks the member's child tree depth-first, collecting each distinct VisualCanvas link once
	 * into the vector passed in, or a new one when null, and returns that vector.
	 */
	private Vector getAllMemberLinks(VisualMember m, Vector vector) {
		if (vector == null) {
			vector = new Vector();
		}
		Object[] ob = m.getLinks(VisualCanvas.class);
		for (int i = 0; i < ob.length; i++) {
			if (!(vector.contains(ob[i]))) {
				vector.add(ob[i]);
			}
		}
		DocumentNode[] k = m.getChildArray();
		for (int i = 0; i < k.length; i++) {
			if (k[i] instanceof VisualMember) {
				vector = getAllMemberLinks((VisualMember) k[i], vector);
			}
		}
		return vector;
	}

	/**
	 * Publisher whose validity check runs before publishing. It warns about netcasts with no
	 * channel link and about linked files missing from disk, and throws UserCancelledException
	 * when the user backs out of either dialog.
	 */
	SitePublisher sitePublisher = new SitePublisher(this) {
		public void checkProjectValidity() {
			VisualCanvasGroup myGroup = (VisualCanvasGroup)WebBlenderFrame.this.getCanvas().getParent();
			VisualCanvas[] v = myGroup.getCanvases();
			
			/*The following warns the user if a Netcast has not set a media channel*/
			int netcastMissingLink = 0;
			for (int i = 0; i < v.length; i++) {
				VisualMember[] m = v[i].getMembers();
				for (int j = 0; j < m.length; j++) {
					if (m[j] instanceof VisualNetcast) {
						String link = ((VisualNetcast) m[j])
								.getChannel().getNetcastLink();
						if ((link == null)
								|| (link.length() == 0)) {
							netcastMissingLink++;
						}
					}
				}
			}
			// Every netcast counts once whether its link is null or empty; one warning covers them
			// all.
			if (netcastMissingLink > 0) {
				int m = MessageDialog
						.showWarningDialog(
								WebBlenderFrame.this,
								(Strings
										.getDefaultStrings()
										.get("netcastPublishMissingText")),
								(Strings
										.getDefaultStrings()
										.get("netcastPublishMissingTitle")),
								3);
				// Only answer 1 continues publishing; any other answer cancels.
				if (m != 1) {
					throw new UserCancelledException();
				} else {
					if (OSTricks.usingOSX103) {
						// brief pause on Mac OS X 10.3 before continuing
						try {
							Thread.sleep(150);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			/*The following warns the user if any files linked
			 *from the project are missing.
			 */
			Hashtable h = new Hashtable();
			// Maps each missing file to the single member that links it, or to a Vector of members
			// once a second member is found, so the dialog can list every member per file.
			// Example: two images linking the same missing file give one key with a two-element
			// Vector.
			for (int i = 0; i < v.length; i++) {
				VisualMember[] m = v[i].getMembers();
				for (int j = 0; j < m.length; j++) {
					Object[] ob = null;
					VisualMember member = m[j];
					ob = member.getLinks(File.class);
					for (int k = 0; k < ob.length; k++) {
						File mFile = (File) ob[k];
						if (!mFile.exists()) {
							if (!h.containsKey(mFile)) {
								h.put(mFile, m[j]);
							} else if (h.get(mFile) instanceof Vector) {
								Vector vv = (Vector) h.get(mFile);
								vv.add(m[j]);
							} else {
								Vector vv = new Vector();
								vv.add(h.remove(mFile));
								vv.add(m[j]);
								h.put(mFile, vv);
							}
						}
					}
				}
			}
			// The dialog opens only when at least one linked file is missing; cancelling it stops
			// publishing.
			if (!h.isEmpty()) {
				WBMissingFileDialog wbMFD = new WBMissingFileDialog(WebBlenderFrame.this,h);
				wbMFD.setVisible(true);
				if (wbMFD.isCancelled()) {
					throw new UserCancelledException();
				}
			}
		}
	};

	/**
	 * Export runs on its own thread, and this method returns immediately.
	 */
	public void exportPage() {
		Thread t = new ExportPageThread(this);
		t.start();
	}

	public void exportPages() {
		Thread t = new ExportPagesThread(this);
		t.start();
	}

	boolean addPicsImageAsPage = false;

	JDialog pics4learningBrowser;

	/**
	 * Self-reference set in init and used as the parent of dialogs opened from paste.
	 */
	JFrame frame;

	/**
	 * The dialog is built, packed and centered on screen on first use; later calls only show and
	 * raise the same dialog.
	 */
	public void showP4LBrowser() {
		if (pics4learningBrowser == null) {
			pics4learningBrowser = P4LBrowser.prepare(this, actionListener);
			pics4learningBrowser.pack();
			pics4learningBrowser.setLocationRelativeTo(null);
		}
		pics4learningBrowser.show();
		pics4learningBrowser.toFront();
	}

	public VisualCanvasGroup getGroup() {
		return group;
	}

	public VisualCanvasPanel getPreview() {
		return preview;
	}

	/**
	 * Skipped on Mac. Elsewhere the icon is stored in the static Tech4Learning.frameIconImage
	 * before it is applied to this frame.
	 */
	protected void setIconImage() {
		if (!(OSTricks.usingMac)) {
			Image appIcon = Tech4Learning.getImage("wb/resources/wb_frame.png");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	public WebBlenderFrame(VisualCanvasGroup g) {
		this(g, null);
	}

	/**
	 * Sets up the library for this frame, runs init, and for a themed title-page group takes the
	 * file as the theme URL. It then registers a listener so every window change refreshes this
	 * frame's menus.
	 */
	public WebBlenderFrame(VisualCanvasGroup g, File f) {
		super("WebBlender");
		// The marquee-listener setting is a static flag, so it affects every VisualCanvasPanel
		// created afterwards in the process.
		VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
		
		LibraryUtils.initialize(this,WebBlenderRegistrar.global.getCode());

		init(g, f);

		// Themed groups from loadDocument arrive together with their template file, which becomes
		// the theme.
		if (g != null && g.getTransientValue("themed project") != null) {
			try {
				URL theme = f.toURI().toURL();
				setTheme(theme);
			} catch (MalformedURLException e) {
				ErrorManager.println(e);
				throw new RuntimeException();
			}
		}		
		updateMenuListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateMenus();
			}
		};
		WindowManager.addWindowChangeListener(updateMenuListener);
	}

	/**
	 * Build order matters. The document editor must exist before the preview, because
	 * createWebBlenderPreview reads it. The actions must exist before the menus and toolbars. The
	 * toolbars must exist before initializeShapes and the table popup, which attach to buttons the
	 * toolbars create. A null group gets a blank default document marked with DEFAULT_EMPTY_DOC.
	 */
	public void init(VisualCanvasGroup g, File f) {
		if (Application.LOW_RESOLUTION_MODE) {
			lockInMinSize(600, 500);
		} else {
			lockInMinSize(730, 600);			
		}
		// The size cap is static and applies to every VisualImage in the process.
		VisualImage.MAX_DIMENSION = new Dimension(1024, 768);

		setIconImage();

		/* If group supplied, select first child (if possible) */
		group = g;
		if (g != null) {
			// re-apply each canvas's lock state
			VisualCanvas vc[] = group.getCanvases();
			for (int i = 0; i < vc.length; i++) {
				boolean locked = vc[i].isLocked();
				vc[i].setLocked(false);
				vc[i].setLocked(locked);
			}
			if (vc.length > 0 && vc[0] != null) {
				setSelectedCanvas(vc[0]);
			}
		}
		// Every selection change moves the preview to the page that holds the leading selection.
		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				guaranteeLeadingVisible();
			}
		});

		frame = this;

		// If this is a template then disassociate it from f
		// so that it doesn't get "saved" to the file name
		if (f != null){
			String filename = f.getName().toLowerCase();
			if (filename.endsWith(Tech4Learning.WEBBLENDER_TEMPLATE)) {
				f = null;
			}
		}
		
		fileDocumentEditor = new WebBlenderFileDocumentEditor(this,
				actionManager, f, null);
		documentManager.addDocumentEditor(fileDocumentEditor);
		documentManager.setSelectedDocumentEditor(fileDocumentEditor);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		/* Add default canvas if group does not exist */
		if (group == null) {
			// Runs before the preview exists, so the page is sized from preferences and inserted
			// at position 0.
			addDefaultGroup(f);
			// Marked after creation so a later load or theme can replace this blank document
			// instead of opening a new frame.
			group.setTransientValue(DEFAULT_EMPTY_DOC, new Boolean(true));
		}

		preview = createWebBlenderPreview();
		fileDocumentEditor.setVisualCanvasPanel(preview);
		actions = new WebBlenderActions(true, actionListener);

		if (group != null) {
			if (group.getCanvasCount() > 0) {
				// Page 0 is shown first; an empty group leaves the preview without a canvas, and
				// updateMenus then disables the document items.
				preview.setCanvas(group.getCanvas(0));
			}
		}
		preview.setTreatingCanvasAsObject(false);
		// Keeps the toolbars and menus in step with the preview's mode. Entering playback disables
		// the editing items and brings the options tab forward. Any other mode re-enables them and
		// calls updateMenus to restore the finer states. Shape mode selects the add-shape button
		// instead of the edit button.
		preview.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName() == "mode") {
					int mode = preview.getMode();
					if (mode == previewMode)
						return;

					previewMode = mode;

					boolean status = true;

					if (previewMode == VisualCanvasPanel.PLAYBACK_MODE) {
						modeEditButton.setSelected(false);
						addShapeButton.setSelected(false);
						modePlaybackButton.setSelected(true);
						editMenuItem.setEnabled(true);
						previewMenuItem.setEnabled(false);
						// The shortcut key with back-quote always belongs to whichever of the edit
						// and preview items is currently enabled, so the same keys toggle between
						// modes.
						editMenuItem.setAccelerator(KeyStroke.getKeyStroke(
								KeyEvent.VK_BACK_QUOTE, ActionList.shortcutKeyMask));
						previewMenuItem.setAccelerator(null);
						optionsTabs.setSelectedIndex(0);
						status = false;
					} else {
						if (previewMode == VisualCanvasPanel.SHAPE_MODE) {
							addShapeButton.setSelected(true);
							modeEditButton.setSelected(false);
						} else {
							addShapeButton.setSelected(false);
							modeEditButton.setSelected(true);
						}
						modePlaybackButton.setSelected(false);
						editMenuItem.setEnabled(false);
						previewMenuItem.setEnabled(true);
						editMenuItem.setAccelerator(null);
						previewMenuItem.setAccelerator(KeyStroke.getKeyStroke(
								KeyEvent.VK_BACK_QUOTE, ActionList.shortcutKeyMask));
					}
					strip.setDeletable(status);
					// The library tab is disabled during playback and enabled again in the other
					// modes.
					optionsTabs.setEnabledAt(1,status);

					horizontalToolbar.setEditingButtonsEnabled(status);
					verticalToolbar.setEditingButtonsEnabled(status);
					pageToolbar.setEditingButtonsEnabled(status);
					MiscAWT.setEnabled(editMenu, actions.undo, status);
					MiscAWT.setEnabled(editMenu, actions.redo, status);
					MiscAWT.setEnabled(editMenu, actions.cut, status);
					MiscAWT.setEnabled(editMenu, actions.copy, status);
					MiscAWT.setEnabled(editMenu, actions.paste, status);
					MiscAWT.setEnabled(editMenu, actions.delete, status);
					MiscAWT.setEnabled(editMenu, actions.duplicate, status);
					MiscAWT.setEnabled(editMenu, actions.selectAll, status);
					MiscAWT.setEnabled(editMenu, actions.unselect, status);

					MiscAWT.setEnabled(pageMenu, actions.addText, status);
					MiscAWT.setEnabled(pageMenu, actions.addImageMovieFile, status);
					MiscAWT.setEnabled(pageMenu, actions.addImageFile, status);
					MiscAWT.setEnabled(pageMenu, actions.addTable, status);
					MiscAWT.setEnabled(pageMenu, actions.addNetcast, status);

					whiteboardToolPanel.setToolsEnabled(status);

					if (nodeHandlesItem != null) { 
						nodeHandlesItem.setEnabled(status);
					}
					if (fillHandlesItem != null) { 
						fillHandlesItem.setEnabled(status);
					}
					MiscAWT.setEnabled(pageMenu, actions.addPageSub, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageNew, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageFile, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageFolder, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageProjectFile, status);
					MiscAWT.setEnabled(pageMenu, actions.addPageShareProjectFile, status);

					if (status) {
						updateMenus();
					}
				}
			}
		});
		preview.getContentPanel().addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// A double-click on the canvas outside playback brings the options tab forward.
				if ((e.getClickCount() == 2)
						&& (preview.getMode() != VisualCanvasPanel.PLAYBACK_MODE)) {
					optionsTabs.setSelectedIndex(0);
				}
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});

		fileDocumentEditor.setRepaintable(preview.getRepaintable());

		// Starts with page 0 selected, so guaranteeLeadingVisible and the menus begin from a
		// selected page.
		if (group != null) {
			fileDocumentEditor.getSelectionModel().setSingleSelection(
					group.getCanvas(0));
		}

		// The strip keeps this group object; later loads refill it rather than replacing it.
		strip = new WBScrollingPreviewStrip(this, group);

		editingPanel = new WebBlenderEditingPanel(this);

		libraryPanel = createLibraryPanel();

		/* Setup toolbar and menu */
		initializeMenuBar();
		horizontalToolbar = new HorizontalToolbar(this);
		verticalToolbar = new VerticalToolbar(this);
		pageToolbar = new PageToolbar(this);
		initializeShapes();
		// Must follow the VerticalToolbar constructor, which creates addTableButton.
		addTableButton.setPopupMenu(new WBTablePopup(this));

		/* Setup layout */
		optionsTabs = new RepaintableTabbedPane();
		OptionsTabbedPaneUI ui = new OptionsTabbedPaneUI(optionsTabs);
		optionsTabs.setFont(optionsTabs.getFont().deriveFont(12.0f));
		optionsTabs.setUI(ui);
		if (editingPanel != null) {
			optionsTabs.add(editingPanel, Strings.getDefaultStrings().get("optionsTabTitle"));
		}
		if (libraryPanel != null) {
			optionsTabs.add(libraryPanel, Strings.getDefaultStrings().get("libraryTabTitle"));
		}
		
		Dimension d = new Dimension(250, 300);
		optionsTabs.setPreferredSize(d);
		optionsTabs.setMinimumSize(d);
		d.height = 900;
		optionsTabs.setMaximumSize(d);

		Container contents = getContentPane();

		// Grid layout: row 0 holds the horizontal toolbar across three columns. Rows 1 and 2 hold
		// the vertical toolbar in column 0, the preview in column 1, and the options tabs above
		// the whiteboard panel in column 2. Row 3 holds the page toolbar and the strip.
		contents.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		// gbc is reused for each add, so any field not reset keeps the value set for the previous
		// component; GridBagLayout copies the constraints on each add.
		if (horizontalToolbar != null)
			contents.add(horizontalToolbar, gbc);

		GridBagConstraints gbc2 = new GridBagConstraints();

		if (! isShareMode() && (verticalToolbar != null)) {
			JPanel verticalToolbarPanel = new JPanel(new GridBagLayout());
			verticalToolbarPanel.setBorder(new EmptyBorder(0, 2, 0, 2));
	
			gbc2.gridx = 0;
			gbc2.gridy = 0;
			gbc2.weightx = 1;
			gbc2.weighty = 1;
			gbc2.anchor = GridBagConstraints.NORTH;
			verticalToolbarPanel.add(verticalToolbar, gbc2);
	
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.gridwidth = 1;
			gbc.gridheight = 2;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.fill = GridBagConstraints.VERTICAL;
			if (OSTricks.usingMac) {
				gbc.insets = new Insets(0, 0, 0, 0);
			} else {
				gbc.insets = new Insets(0, 2, 0, 2);
			}
			contents.add(verticalToolbarPanel, gbc);
		}
		
		
		StubPanel pageToolbarPanel = new StubPanel(new GridBagLayout());
		
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.weightx = 1;
		gbc2.weighty = 1;
		gbc2.anchor = GridBagConstraints.EAST;
		gbc2.fill = GridBagConstraints.VERTICAL;
		gbc2.insets = new Insets(5, 5, 5, 2);
		pageToolbarPanel.add(pageToolbar, gbc2);
		
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 5, 5, 0);
		contents.add(pageToolbarPanel, gbc);
		
		if (! isShareMode()) {
			gbc.gridx = 1;
			gbc.gridwidth = 1;
		} else {
			gbc.gridx = 0;
			gbc.gridwidth = 2;
		}
		gbc.gridy = 1;
		gbc.gridheight = 2;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 0, 5, 0);
		contents.add(preview, gbc);

		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		// In low-resolution mode the options tabs span rows 1 to 3 and the whiteboard panel is
		// left out.
		if (Application.LOW_RESOLUTION_MODE) {
			gbc.gridheight = 3;
		} else {
			// on other machines don't take up more than what is needed
			gbc.gridheight = 1;		
		}
		gbc.weightx = 0;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(0, 5, 5, 5);
		contents.add(optionsTabs, gbc);

		whiteboardToolPanel = createWhiteboardToolPanel();

		gbc.gridx = 2;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0, 5, 5, 5);
		if (! Application.LOW_RESOLUTION_MODE) {
			contents.add(whiteboardToolPanel, gbc);
		}


		gbc.gridx = 1;
		gbc.gridy = 3;
		if (Application.LOW_RESOLUTION_MODE) {
			gbc.gridwidth = 1;
		} else {
			gbc.gridwidth = 2;			
		}
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 5);
		contents.add(strip, gbc);

		// The saved large-button preference, true by default, is applied before pack, so the
		// packed size uses the chosen buttons.
		setLargeButtons(
				PreferenceManager.roaming.getBoolean(
						"WebBlender.largeButtons", true));

		pack();

		// handleNewFrame is called directly on the event thread; when init runs on another thread
		// it is queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			WindowManager.handleNewFrame(this, true, false, false);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					WindowManager.handleNewFrame(WebBlenderFrame.this, true, false, false);
				}
			});
		}

		actionManager.setDocumentEditor(fileDocumentEditor);
		// After each action, thumbnails of the pages holding the changed components are cleared. A
		// removal clears every thumbnail in the group instead.
		actionManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Action src = (Action) e.getSource();
				if (src == null)
					return;
				if (! (src instanceof RemoveAction)) {
					Object obj[] = src.getChangedObjects(false);
					for (int a = 0; a < obj.length; a++) {
						if (obj[a] instanceof VisualComponent) {
							VisualCanvas vc = ((VisualComponent)obj[a]).getCanvas();
							if (vc != null)
								vc.clearThumbnails();
						}
					}
				} else {
					group.clearThumbnails();
				}
			}
		});

		getVisualShapeControls().setActive(false);

		preferencesPrepare();
		optionsTabs.repaint();
		updateMenus();
		// Moves the preview to the initial selection's page now that every part exists.
		guaranteeLeadingVisible();
		
		registerAccessibleKeystrokes();
	}

	/**
	 * Shift and Ctrl with 1 through 6 move focus, in that order, to the top toolbar, the side
	 * toolbar, the canvas panel, the page strip, the editing panel contents and the library panel.
	 * Each KeyStroke is its own action-map key, and WHEN_IN_FOCUSED_WINDOW makes the keys work
	 * anywhere in the frame.
	 */
	private void registerAccessibleKeystrokes() {
		JComponent c = (JComponent) getContentPane();
		InputMap i = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap a = c.getActionMap();
		int m = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK;
		KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_1, m);
		i.put(k, k);
		a.put(k, new ShiftFocusAction(horizontalToolbar));
		k = KeyStroke.getKeyStroke(KeyEvent.VK_2, m);
		i.put(k, k);
		a.put(k, new ShiftFocusAction(verticalToolbar));
		k = KeyStroke.getKeyStroke(KeyEvent.VK_3, m);
		i.put(k, k);
		a.put(k, new ShiftFocusAction(getVisualCanvasPanel()));
		k = KeyStroke.getKeyStroke(KeyEvent.VK_4, m);
		i.put(k, k);
		a.put(k, new ShiftFocusAction(strip));
		k = KeyStroke.getKeyStroke(KeyEvent.VK_5, m);
		i.put(k, k);
		a.put(k, new ShiftFocusAction(getEditingPanel().getContentsPanel()));
		k = KeyStroke.getKeyStroke(KeyEvent.VK_6, m);
		i.put(k, k);
		a.put(k, new ShiftFocusAction(libraryPanel));
	}

	public PreferenceManager getPreferenceManager() {
		return PreferenceManager.roaming;
	}

	JMenuBar menuBar = new JMenuBar();

	JMenu editMenu, viewMenu;

	JCheckBoxMenuItem rulersItem;

	JCheckBoxMenuItem guidesItem;
	JCheckBoxMenuItem guidesLockItem;
	JCheckBoxMenuItem guidesSnapItem;
	JCheckBoxMenuItem nodeHandlesItem;
	JCheckBoxMenuItem fillHandlesItem;
	JCheckBoxMenuItem whiteboardToolsItem;

	/**
	 * Routes each view checkbox to its target on the current page or preview, then refreshes the
	 * view items and repaints. It does nothing without a shown page. When adjustingControls is
	 * non-zero the change came from updateViewItems, so states are not pushed again.
	 */
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			WebBlenderPreview vcp = (WebBlenderPreview)getVisualCanvasPanel();
			VisualCanvas vc = getCanvas();
			if((vc == null) || (vcp == null))
				return;			

			if (e.getSource() == rulersItem) {
				setRulersVisible(rulersItem.isSelected());
				
			} else if (e.getSource() == guidesItem) {
				vc.getGuides().setVisible(guidesItem.isSelected());

			} else if (e.getSource() == guidesLockItem) {
				vc.getGuides().setLocked(guidesLockItem.isSelected());

			} else if (e.getSource() == guidesSnapItem) {
				vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
				
			} else if (e.getSource() == nodeHandlesItem) {
				vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
				VisualShapeControls.setAddingPointsEnabled(nodeHandlesItem.isSelected());
				
			} else if (e.getSource() == fillHandlesItem) {
				vcp.setShowPaintHandles(fillHandlesItem.isSelected());

			} else if (e.getSource() == whiteboardToolsItem) {
				// Whiteboard tool visibility is stored as a roaming preference, not as page state.
				PreferenceManager.roaming.setBoolean("ApplicationFrame.ShowWhiteboardTools", whiteboardToolsItem.isSelected());
				whiteboardToolPanel.update();
			}

			updateViewItems(adjustingControls == 0);
			vcp.repaint();
		}
	};

	JMenuItem guidesClearItem;

	JMenu pageMenu;

	JMenu fileMenu;

	JMenuItem aboutItem;
	
	JMenuItem exitMenuItem, editMenuItem, previewMenuItem;

	/**
	 * Builds the file, edit, view, page, object, window and help menus in that order, using the
	 * actions created in init. Share mode hides the theme, template, export-page and view items
	 * and swaps a few page items. It ends by disabling edit mode and setting next and previous
	 * page by page count.
	 */
	protected void initializeMenuBar() {
		recentDocMenu = new RecentDocumentMenu(this, this, 10);
		pageMenu = new LocalizedMenu(Strings.getDefaultStrings(),
				"menuPage");
		fileMenu = new LocalizedMenu(Strings.getDefaultStrings(), "menuFile");
		menuBar.add(fileMenu);

		JMenuItem closeItem = actions.makeMenuItem(actions.closeProject, false);
		fileMenu.add(actions.makeMenuItem(actions.newProject, false));
		if (! isShareMode()) { 
			fileMenu.add(actions.makeMenuItem(actions.newThemeProject,
					false));
		}
		fileMenu.add(actions.makeMenuItem(actions.openProject, true));
		fileMenu.add(recentDocMenu);
		fileMenu.add(actions.makeMenuItem(actions.revertProject, false));
		recentDocMenu.setIcon(closeItem.getIcon());
		fileMenu.add(closeItem);

		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.saveProject, false));
		fileMenu.add(actions.makeMenuItem(actions.saveProjectAs, true));
		if (! isShareMode()) {
			fileMenu.add(actions.makeMenuItem(actions.saveProjectAsTemplate,
					true));
		}
		
		fileMenu.addSeparator();
		fileMenu.add(actions.makeMenuItem(actions.printChooser, true));
		fileMenu.add(actions.makeMenuItem(actions.printCurrent, true));
		fileMenu.add(actions.makeMenuItem(actions.pageOptions, true));
		fileMenu.addSeparator();

		JMenu menu = new LocalizedMenu(actions.exportProject, Strings
				.getDefaultStrings(), (String) actions.exportProject
				.getValue("resource name"));
		menu.add(actions.makeMenuItem(actions.exportProjectToFile, true));
		menu.add(actions.makeMenuItem(actions.exportProjectToFTP, true));
		menu.add(actions.makeMenuItem(actions.exportProjectToWebDav, true));
		menu.add(actions.makeMenuItem(actions.exportProjectToZIP, true));
		fileMenu.add(menu);
		if (! isShareMode()) {
			fileMenu.add(actions.makeMenuItem(actions.exportPage, true));
			fileMenu.add(actions.makeMenuItem(actions.exportPages, true));
		}
		fileMenu.add(actions.makeMenuItem(actions.batchConverterItem, true));

		// An exit item is added only when ExitManager supplies an action.
		javax.swing.Action exitAction = ExitManager.addExitHandler();
		if (exitAction != null) {
			exitMenuItem = new LocalizedMenuItem(exitAction, Strings
					.getDefaultStrings(), "exit");
			fileMenu.addSeparator();
			fileMenu.add(exitMenuItem);
		}

		editMenu = actions.makeEditMenu(this);
		menuBar.add(editMenu);

		if (! isShareMode()) {	
			viewMenu = new LocalizedMenu(Strings.getDefaultStrings(), "menuView");
			rulersItem = new LocalizedCheckBoxMenuItem(Strings
					.getDefaultStrings(), "menuShowRulers");
			guidesItem = new LocalizedCheckBoxMenuItem(Strings
					.getDefaultStrings(), "menuShowGuides");
			guidesLockItem = new LocalizedCheckBoxMenuItem(Strings
					.getDefaultStrings(), "menuLockGuides");
			guidesSnapItem = new LocalizedCheckBoxMenuItem(Strings
					.getDefaultStrings(), "menuSnapToGuides");
	
			guidesClearItem = new LocalizedMenuItem(Strings.getDefaultStrings(),
					"menuClearGuides");
			nodeHandlesItem = new LocalizedCheckBoxMenuItem(Strings
					.getDefaultStrings(), "menuShowNodeHandles");
			fillHandlesItem = new LocalizedCheckBoxMenuItem(Strings
					.getDefaultStrings(), "menuShowFillHandles");
			whiteboardToolsItem = new LocalizedCheckBoxMenuItem(Strings
					.getDefaultStrings(), "PixieFrame.UseWhiteboardTools");
			whiteboardToolsItem.setSelected(PreferenceManager.roaming
					.getBoolean("ApplicationFrame.ShowWhiteboardTools", false));
	
			rulersItem.addItemListener(itemListener);
			guidesItem.addItemListener(itemListener);
			guidesSnapItem.addItemListener(itemListener);
	
			guidesLockItem.addItemListener(itemListener);
			nodeHandlesItem.addItemListener(itemListener);
			fillHandlesItem.addItemListener(itemListener);
			whiteboardToolsItem.addItemListener(itemListener);
	
			viewMenu.add(rulersItem);
			viewMenu.addSeparator();			
			viewMenu.add(guidesItem);
			viewMenu.add(guidesSnapItem);
			viewMenu.add(guidesLockItem);
			viewMenu.add(guidesClearItem);
			viewMenu.addSeparator();
			viewMenu.add(nodeHandlesItem);
			viewMenu.add(fillHandlesItem);
			if (! Application.LOW_RESOLUTION_MODE) {
				viewMenu.addSeparator();
				viewMenu.add(whiteboardToolsItem);
			}
			// The shared action listener goes to all view-menu items, then is removed from the six
			// checkboxes above that the item listener handles, so they are not handled twice.
			MiscAWT.addActionListener(viewMenu, actionListener);
			
			if (libraryPanel != null) {
				libraryPanel.addViewControls(viewMenu, true);
			}
	
			// these are handled by the item listener above
			rulersItem.removeActionListener(actionListener);
			guidesItem.removeActionListener(actionListener);
			guidesSnapItem.removeActionListener(actionListener);
	
			guidesLockItem.removeActionListener(actionListener);
			nodeHandlesItem.removeActionListener(actionListener);
			fillHandlesItem.removeActionListener(actionListener);
	
			menuBar.add(viewMenu);
		}

		editMenuItem = actions.makeMenuItem(actions.modeEdit, false);
		previewMenuItem = actions.makeMenuItem(actions.modePlayback, false);
		// The frame opens in edit mode, so the preview item starts with the back-quote shortcut;
		// the mode listener moves it later.
		previewMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_BACK_QUOTE, ActionList.shortcutKeyMask));
		pageMenu.add(editMenuItem);
		pageMenu.add(previewMenuItem);

		pageMenu.addSeparator();
		pageMenu.add(actions.makeMenuItem(actions.addText, false));
		if (! isShareMode()) {
			pageMenu.add(actions.makeMenuItem(actions.addImageMovieFile, false));
			pageMenu.add(actions.makeMenuItem(actions.addNetcast, false));
		} else {
			pageMenu.add(actions.makeMenuItem(actions.addImageFile, false));
		}

		pageMenu.addSeparator();
		JMenu menu21 = new LocalizedMenu(actions.addPageSub, Strings
				.getDefaultStrings(), (String) actions.addPageSub
				.getValue("resource name"));
		menu21.add(actions.makeMenuItem(actions.addPageNew, false));
		menu21.add(actions.makeMenuItem(actions.addPageFolder, true));
		menu21.add(actions.makeMenuItem(actions.addPageFile, true));
		pageMenu.add(menu21);
		if (! isShareMode()) {
			menu21.add(actions.makeMenuItem(
					actions.addPageProjectFile, true));
		} else {
			menu21.add(actions.makeMenuItem(
					actions.addPageShareProjectFile, true));
		}


		pageMenu.addSeparator();
		pageMenu.add(actions.makeMenuItem(actions.nextPage, false));
		pageMenu.add(actions.makeMenuItem(actions.prevPage, false));

		menuBar.add(pageMenu);

		objectMenu = getObjectMenu();
		menuBar.add(objectMenu);

		menuBar.add(WindowMenu.createJMenu(this));
		JMenu helpMenu = new LocalizedMenu(Strings.getDefaultStrings(),
				"menuHelp");
		ResourceMenuItem r = null;
		if (OSTricks.usingWindows) {
			r = new ResourceMenuItem(
					Strings.getDefaultStrings(), "WebBlenderFrame.menuHelpItem",
							"WebBlenderFrame.menuHelpPathForWindows",
							 "WebBlenderFrame.menuHelpFailsafePathForWindows", false);
		} else {
			r = new ResourceMenuItem(
					Strings.getDefaultStrings(), "WebBlenderFrame.menuHelpItem",
							"WebBlenderFrame.menuHelpPath",
							 "WebBlenderFrame.menuHelpFailsafePath", false);
		}
		try {
		r.setBackupURLKey("WebBlenderFrame.HelpBackupURL");
		} catch (Exception e) { ErrorManager.println(e); }
		helpMenu.add(r);

		if (! isShareMode()) {
			r = new ResourceMenuItem(Strings.getDefaultStrings(),
					"WebBlenderFrame.menuUpdatesAndNews",
					"WebBlenderFrame.menuUpdatesAndNewsURL");
			helpMenu.add(r);
		}

		helpMenu.addSeparator();
		aboutItem = getAboutMenuItem();
		if (aboutItem != null) {
			helpMenu.add(aboutItem);
			helpMenu.addSeparator();
		}
		r = new ResourceMenuItem(Strings.getDefaultStrings(),
				"Recipes4Success", "Recipes4SuccessURL");
		helpMenu.add(r);
		menuBar.add(helpMenu);
		new DebugMenu(menuBar);
		updateViewItems(true);
		setJMenuBar(menuBar);

		// Edit mode is already active, so its item starts disabled; next and previous page need
		// more than one page.
		MiscAWT.setEnabled(pageMenu, actions.modeEdit, false);
		MiscAWT
				.setEnabled(pageMenu, actions.nextPage, (group != null && group
						.getCanvasCount() > 1));
		MiscAWT.setEnabled(pageMenu, actions.prevPage,
				(group != null && group.getCanvasCount() > 1));
	}

	/**
	 * The version line reads "<infoVersion> <version>.<build>".
	 */
	protected JMenuItem getAboutMenuItem() {
		// Built from localized pieces with the version and build number, so updateLocale can
		// rebuild it in a new language.
		LocalizedString aboutText = new LocalizedString.Complex().append(
				new LocalizedString.Basic(Strings.getDefaultStrings(), "infoVersion")).append(
				" " + WebBlender.versionString + "." + BuildInfo.buildNumber).append("\n")
                .append(new LocalizedString.Basic(Strings.getDefaultStrings(), "infoCopyright1"));

		return AboutDialogManager.createAboutMenuItem(this, Tech4Learning.class
						.getResource("wb/resources/wbabout.png"),
				WebBlenderRegistrar.global, Strings.getDefaultStrings(), "menuAboutWebBlenderDots",
				"menuAboutWebBlender", aboutText);

	}

	/**
	 * The frame's own dirty flag is always false; document dirtiness is read from the
	 * FileDocumentEditor.
	 */
	public boolean isDirty() {
		return false;
	}

	protected void handlePreferencesUpdate() {
		if (libraryPanel != null) {
			libraryPanel.update();
		}
	}

	protected Collection getDefinedPreferences() {
		// Adds the media-embed option to the general preferences.
		Vector prefs = ApplicationFrame.makeGeneralPrefs(this);
		prefs.add(new MediaEmbedPreference());
		return prefs;
	}

	/**
	 * Time in milliseconds when the last print call finished, used to space print requests.
	 */
	long lastPrint = 0;

	ToolbarButton modeEditButton;
	ToolbarButton modePlaybackButton;
	ToolbarButton modeFullscreenButton;
	ToolbarButton addShapeButton;
	ToolbarButton addTableButton;
	ToolbarButton addTextButton;
	ToolbarButton addImageButton;
	ToolbarButton addNetcastButton;
	ToolbarButton cutButton;
	ToolbarButton copyButton;
	ToolbarButton pasteButton;
	ToolbarButton undoButton;
	ToolbarButton addPageToolbarButton;
	ToolbarButton addPageFileToolbarButton;
	ToolbarButton addPageFolderToolbarButton;

	/**
	 * Waits until 1.5 s have passed since the last print finished. Example: last finish at 10.0 s
	 * and a new request at 10.5 s sleeps about one second. It then prints the current page
	 * directly, or opens a dialog over all pages. Errors are printed, and the timestamp is updated
	 * in either case.
	 */
	public void print(AbstractAction a) {
		WindowManager.preparingDialog();
		// keep at least 1.5 seconds between print requests
		while (System.currentTimeMillis() - lastPrint < 1500) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		try {
			if (a == actions.printCurrent) {
				Print.printPaintable(this, new Paintable[] { getCanvas() }, false);
			} else {
				Paintable[] r = group.getAllCanvases();
				// Any action other than print and printChooser opens the page dialog over all
				// pages.
				if (a != actions.print && a != actions.printChooser) {
					PrintPageDialog ppd = new PrintPageDialog(this, r, false);
					ppd.setVisible(true);
				} else {
					// Quick print applies only to the plain print action with the print.default
					// preference true, which is the default; the dialog gets !quickPrint as its
					// third argument.
					boolean quickPrint = a == actions.print
							&& PreferenceManager.roaming.getBoolean("print.default", true);
					SimplePrintDialog spd = new SimplePrintDialog(this, r, !quickPrint);
					spd.setVisible(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lastPrint = System.currentTimeMillis();
	}

	/**
	 * Ignored until both toolbars exist. Otherwise it switches icon size and labels together and
	 * stores the choice as a roaming preference.
	 */
	public void setLargeButtons(boolean b) {
		if (horizontalToolbar != null && verticalToolbar != null) {
			if (!b) {
				actions.setUsingMenuIcons(false);
				horizontalToolbar.setLargeIcon(false);
				horizontalToolbar.setTextVisible(false);
			} else {
				actions.setUsingMenuIcons(true);
				horizontalToolbar.setLargeIcon(true);
				horizontalToolbar.setTextVisible(true);
			}
			PreferenceManager.roaming.setBoolean("WebBlender.largeButtons", b);
		}
	}

	/**
	 * Creates the manager on the first call; code that reads documentManager directly expects this
	 * to have run already.
	 */
	public SimpleDocumentManager getSimpleDocumentManager() {
		if (documentManager == null) {
			documentManager = new SimpleDocumentManager(this);
		}
		return documentManager;
	}

	/**
	 * The controls are stored in the selected editor under "visual shape controls"; the method
	 * returns null when no editor is selected.
	 */
	public VisualShapeControls getVisualShapeControls() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if (docEditor != null) {
			return (VisualShapeControls) docEditor.get("visual shape controls", null);
		}
		return null;
	}

	/**
	 * The toolbar stores its buttons in the frame's fields so the frame can enable them later;
	 * frame.actions must exist first. Cut, copy, paste and undo are created first but added after
	 * the separator.
	 */
	static class HorizontalToolbar extends Toolbar {
		final WebBlenderFrame frame;

		public HorizontalToolbar(WebBlenderFrame frame) {
			this.frame = frame;
			init();
			setEnabled(frame.actions.exportProjectToMac, false);
		}

		public void init() {
			frame.cutButton = frame.actions.makeToolbarButton(frame.actions.cut, false, false, true);
			frame.copyButton = frame.actions.makeToolbarButton(frame.actions.copy, false, false, true);
			frame.pasteButton = frame.actions.makeToolbarButton(frame.actions.paste, false, false, true);
			frame.undoButton = frame.actions.makeToolbarButton(frame.actions.undo, false, false, true);
			add(frame.actions.makeToolbarButton(frame.actions.newProject, false, false, true));
			add(frame.actions.makeToolbarButton(frame.actions.openProject, false, false, true));
			add(frame.actions.makeToolbarButton(frame.actions.saveProject, false, false, true));
			if (! frame.isShareMode()) {
				add(frame.actions.makeToolbarPopup(frame.actions.exportProject,
						new AbstractAction[] { frame.actions.exportProjectToFile, frame.actions.exportProjectToFTP,
								frame.actions.exportProjectToWebDav, frame.actions.exportProjectToZIP },
						new boolean[] { true, true, true, true }, false, true));
			}
			add(frame.actions.makeToolbarButton(frame.actions.print, false, false, true));
			addSeparator();
			add(frame.cutButton);
			add(frame.copyButton);
			add(frame.pasteButton);
			add(frame.undoButton);
		}

		/**
		 * Covers only the clipboard and undo buttons; the project, save and print buttons keep
		 * their state.
		 */
		public void setEditingButtonsEnabled(boolean b) {
			frame.cutButton.setEnabled(b);
			frame.copyButton.setEnabled(b);
			frame.pasteButton.setEnabled(b);
			frame.undoButton.setEnabled(b);
		}
	}

	/**
	 * Creates the mode and insert buttons in the frame's fields and starts with edit mode
	 * selected.
	 */
	static class VerticalToolbar extends Toolbar {
		final WebBlenderFrame frame;

		public VerticalToolbar(WebBlenderFrame frame) {
			this.frame = frame;
			setOrientation(SwingConstants.VERTICAL);
			init();
		}

		public void init() {
			frame.modeEditButton = frame.actions.makeToolbarButton(frame.actions.modeEdit, false, true, true);
			frame.modePlaybackButton = frame.actions.makeToolbarButton(frame.actions.modePlayback, false, true, true);
			frame.modeFullscreenButton = frame.actions.makeToolbarButton(frame.actions.modeFullscreen, false, true,
					true);
			frame.addShapeButton = frame.actions.makeToolbarButton(frame.actions.addShape, false, false, true);
			frame.addTableButton = frame.actions.makeToolbarButton(frame.actions.addTable, false, false, true);
			frame.addTextButton = frame.actions.makeToolbarButton(frame.actions.addText, false, false, true);
			frame.addNetcastButton = frame.actions.makeToolbarButton(frame.actions.addNetcast, false, false, true);
			frame.addImageButton = frame.actions.makeToolbarButton(frame.actions.addImageMovieFile, false, false,
					true);
			add(frame.modeEditButton);
			add(frame.modePlaybackButton);
			addSeparator();
			add(frame.addTextButton);
			add(frame.addImageButton);
			add(frame.addNetcastButton);
			add(frame.addShapeButton);
			add(frame.addTableButton);
			setActionButton(frame.actions.modeEdit);
		}

		/**
		 * Selects the button matching the given action and deselects the other two mode buttons.
		 */
		public void setActionButton(AbstractAction action) {
			frame.modeEditButton.setSelected(action.equals(frame.actions.modeEdit));
			frame.modePlaybackButton.setSelected(action.equals(frame.actions.modePlayback));
			frame.modeFullscreenButton.setSelected(action.equals(frame.actions.modeFullscreen));
		}

		/**
		 * Also toggles the whiteboard tools, so it must not be called before init has created the
		 * whiteboard panel.
		 */
		public void setEditingButtonsEnabled(boolean b) {
			frame.addShapeButton.setEnabled(b);
			frame.addTextButton.setEnabled(b);
			frame.addNetcastButton.setEnabled(b);
			frame.addTableButton.setEnabled(b);
			frame.addImageButton.setEnabled(b);
			frame.whiteboardToolPanel.setToolsEnabled(b);
		}
	}

	/**
	 * Icon-only buttons for a blank page, a page from a file and a page from a folder.
	 */
	static class PageToolbar extends Toolbar {
		final WebBlenderFrame frame;

		public PageToolbar(WebBlenderFrame frame) {
			this.frame = frame;
			setOrientation(SwingConstants.VERTICAL);
			init();
		}

		public void init() {
			frame.addPageToolbarButton = frame.actions.makeToolbarButton(frame.actions.addPageNew, false, false);
			frame.addPageFileToolbarButton = frame.actions.makeToolbarButton(frame.actions.addPageFile, false, false);
			frame.addPageFolderToolbarButton = frame.actions.makeToolbarButton(frame.actions.addPageFolder, false,
					false);
			frame.addPageToolbarButton.setTextVisible(false);
			frame.addPageFileToolbarButton.setTextVisible(false);
			frame.addPageFolderToolbarButton.setTextVisible(false);
			frame.addPageToolbarButton.setIcon(Tech4Learning.getIcon("wb/resources/buttonPageBlank.png"));
			frame.addPageFileToolbarButton.setIcon(Tech4Learning.getIcon("wb/resources/buttonPageFile.png"));
			frame.addPageFolderToolbarButton.setIcon(Tech4Learning.getIcon("wb/resources/buttonPageFolder.png"));
			add(frame.addPageToolbarButton);
			add(frame.addPageFileToolbarButton);
			add(frame.addPageFolderToolbarButton);
		}

		public void setEditingButtonsEnabled(boolean b) {
			frame.addPageToolbarButton.setEnabled(b);
			frame.addPageFileToolbarButton.setEnabled(b);
			frame.addPageFolderToolbarButton.setEnabled(b);
		}
	}


	/**
	 * Static, so the seven built-in shapes are added to the global shape set once per process,
	 * while every frame still gets its own popup.
	 */
	private static boolean addedGlobalShapes = false;

	private ChangeListener updateMenuListener;

	/**
	 * Must run after VerticalToolbar has created addShapeButton, which receives the popup.
	 */
	protected void initializeShapes() {
		if (!addedGlobalShapes) {
			addedGlobalShapes = true;
			CoolShapes global = CoolShapes.global;
			URL[] urls = new URL[7];
			Class c = WebBlenderFrame.class;
			urls[0] = c.getResource("resources/circle.snippet");
			urls[1] = c.getResource("resources/square.snippet");
			urls[2] = c.getResource("resources/triangle.snippet");
			urls[3] = c.getResource("resources/star.snippet");
			urls[4] = c.getResource("resources/cross.snippet");
			urls[5] = c.getResource("resources/diamond.snippet");
			urls[6] = c.getResource("resources/roundedRect.snippet");
			global.add(urls);
		}
		extraShapesPopup = new WBShapePopup(this);
		addShapeButton.setPopupMenu(extraShapesPopup);
	}

	/**
	 * Shows the page that holds the leading selection. For a component with no page, it prints the
	 * component's ancestry line by line, a localized error and a stack trace that is logged only
	 * once.
	 */
	private void guaranteeLeadingVisible() {
		Object obj = selectionModel.getLeadingSelection();
		if (obj == null) {
			return;
		}
		if (obj instanceof VisualComponent) {
			VisualCanvas vc = ((VisualComponent) obj).getCanvas();
			// The preview is left unchanged when the component has no page.
			if (vc == null) {
				// report the ancestry of a component that has no canvas
				for (DocumentNode n = (VisualComponent) obj; n != null; n = n.getParent()) {
					if (n instanceof DocumentNode) {
						System.err.println(n + " (" + n.getClass().getName()
								+ ") " + ((DocumentNode) obj).getUniqueID());
					} else {
						System.err.println(n + " (" + n.getClass().getName() + ")");
					}
				}
				System.err.println(Strings.getDefaultStrings().get("canvasObjectError", obj.getClass().getName()));
				String s = ErrorManager.getStackTrace();
				ErrorManager.printOnce(s);
			}
			if (vc != null && preview != null) {
				preview.setCanvas(vc);
			}
		}
	}

	public WebBlenderActions getActions() {
		return actions;
	}

	/**
	 * The rulers item forms one row and the four guide items the other.
	 */
	public JMenuItem[][] getRulerContextualMenuItems() {
		JMenuItem[][] array = { { rulersItem }, { guidesItem, guidesSnapItem, guidesLockItem, guidesClearItem } };
		return array;
	}

	public boolean getMediaLibraryDefaultState(String key) {
		return true;
	}

	/**
	 * One library key is added only on Mac; the others are always present.
	 */
	public String[] getMediaLibraryKeys() {
		Vector v = new Vector();
		v.add(LibraryPanel.KEY_MYDOCUMENTS);
		v.add(LibraryPanel.KEY_MYPICTURES);
		v.add(LibraryPanel.KEY_MYVIDEOS);
		v.add(LibraryPanel.KEY_ANIMATIONS);
		v.add(LibraryPanel.KEY_BUTTONS);
		v.add(LibraryPanel.KEY_CLIPART);
		v.add(LibraryPanel.KEY_PHOTOS);
		v.add(LibraryPanel.KEY_SOUNDS);
		v.add(LibraryPanel.KEY_ITUNES);
		v.add(LibraryPanel.KEY_TUTORIALS);
		v.add(LibraryPanel.KEY_PICS4LEARNING);
		v.add(LibraryPanel.KEY_MEDIASERVER);
		v.add(LibraryPanel.KEY_CAMERA);
		if (OSTricks.usingMac) {
			v.add(LibraryPanel.KEY_IPHOTO);
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * Counts the visible frames of this class across the whole process.
	 */
	public static int count() {
		Frame[] f = WindowManager.getVisibleFrames();
		int n = 0;
		for (int i = 0; i < f.length; i++) {
			Frame fr = f[i];
			if (fr instanceof WebBlenderFrame) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns a new group holding the page named "title", case-insensitive, with its text
	 * components localized, or null if there is none. Each match starts a fresh group, so with
	 * several such pages only the last one is kept.
	 */
	public VisualCanvasGroup getTitlePage(VisualCanvasGroup vcg) {
		VisualCanvasGroup group = null;
		VisualCanvas[] vc = vcg.getCanvases();
		for (int a = 0; a < vc.length; a++) {
			String name = vc[a].getName().toLowerCase();
			if (name.equals("title")) {
				group = new VisualCanvasGroup(false);
				ThemeReader.localizeTextComponents(vc[a]);
				group.add(vc[a]);
			}
		}
		return group;
	}

	/**
	 * Switches the strings and the group's content to the new locale, then refreshes the
	 * preferences dialog, the tab titles and the About item. The group must exist.
	 */
	public void updateLocale(Locale l) {
		Strings.getDefaultStrings().setLocale(l);
		group.updateLocale(l);
		// An existing preferences dialog is dropped and prepared again so it is rebuilt with the
		// new strings.
		if (prefDialog != null) {
			prefDialog = null;
			preferencesPrepare();
		}
		
		// Tabs
		if (editingPanel != null) {
			int i = optionsTabs.indexOfComponent(editingPanel);
			if (i != -1) {
				optionsTabs.setTitleAt(i, Strings.getDefaultStrings().get("optionsTabTitle"));
			}
		}
		if (libraryPanel != null) {
			int i = optionsTabs.indexOfComponent(libraryPanel);
			if (i != -1) {
				optionsTabs.setTitleAt(i, Strings.getDefaultStrings().get("libraryTabTitle"));
			}
		}
		
		// The About item's text is fixed when it is created, so it is rebuilt and put back at its
		// old index in the same menu.
		if (aboutItem != null) {
			Container aboutParent = aboutItem.getParent();
			Component[] components = aboutParent.getComponents();
			int aboutIndex = Arrays.asList(components).indexOf(aboutItem);
			aboutParent.remove(aboutIndex);
			aboutItem = getAboutMenuItem();
			aboutParent.add(aboutItem, aboutIndex); 
		}
	}

	/**
	 * Sets the file as the current page's non-looping audio through an undoable SetAudio action.
	 * It returns false and prints the trace on any failure.
	 */
	public boolean addAudio(File file, String name) {
		try {
			AudioEntry r;
			// The four-argument AudioEntry constructor is used when neither media layer reports
			// that it works.
			if (QTMiddleMan.isQTJavaWorking() || DSMiddleMan.isDSJavaWorking()) {
				r = new AudioEntry(0.0, file, name);
			} else {
				r = new AudioEntry(0.0, file, name, 0.0);
			}
			r.setLooping(false);
			SetAudio action = new SetAudio(null, new Object[] { getCanvas() },
					null, r, null);
			getDocumentEditor().getActionManager().perform(action);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads the audio on AddAudioThread and returns immediately.
	 */
	public void addAudio(URL url, String name) {
		Thread t = new AddAudioThread(this,url,name);
		t.start();
	}
	
	/**
	 * Builds a second set of tool buttons, with their own shape and table popups, in two rows
	 * (modes, then inserts), and passes the frame's menus to be copied. Must run after
	 * initializeMenuBar; viewMenu is null in share mode.
	 */
	private WhiteboardToolPanel createWhiteboardToolPanel() {
		ToolbarButton addShapeButton = actions.makeToolbarButton(actions.whiteboardAddShape, true, false);
		addShapeButton.setPopupMenu(new WBShapePopup(this));
		ToolbarButton addTableButton = actions.makeToolbarButton(actions.whiteboardAddTable, true, false);
		addTableButton.setPopupMenu(new WBTablePopup(this));
		ToolbarButton[][] toolbarButtons = {
				{
					actions.makeToolbarButton(actions.whiteboardModeEdit, true, false),
					actions.makeToolbarButton(actions.whiteboardModePlayback, true, false),
				},
				{
					actions.makeToolbarButton(actions.whiteboardAddText, true, false),
					actions.makeToolbarButton(actions.whiteboardAddImageMovieFile, true, false),
					actions.makeToolbarButton(actions.whiteboardAddNetcast, true, false),
					addShapeButton,
					addTableButton,
				},
		};
		JMenuItem[][] extraTools = { new JMenuItem[] {}, };
		JMenu[][] copiedMenus = { new JMenu[] { fileMenu, editMenu, viewMenu, pageMenu, objectMenu, }, };
		return new WebBlenderWhiteboardToolPanel(this, toolbarButtons, extraTools, copiedMenus);
	}
	
	/**
	 * Document editor bound to the frame's manager, selection model and action manager; it adds a
	 * confirmed revert and saving as a zipped XML file.
	 */
	static class WebBlenderFileDocumentEditor extends FileDocumentEditor {
		final WebBlenderFrame frame;

		File lastSavedFile;

		public WebBlenderFileDocumentEditor(WebBlenderFrame frame,
				ActionManager actionManager, File file, VisualCanvasPanel vcp) {
			super(frame.documentManager, frame.selectionModel, actionManager, null,
					file, vcp);
			this.frame = frame;
			lastSavedFile = null;
		}

		/**
		 * Shows an error when there is no saved file and asks for confirmation otherwise. It then
		 * unlocks the file and reloads it with reverting set, which loadDocument handles by
		 * reusing this frame.
		 */
		public void revertFile() {
			File f = getSavedFile();
			if (f == null) {
				MessageDialog.showErrorDialog(frame, 
						Strings.getDefaultStrings().get("revertError"));
				return;
			}
			boolean b = MessageDialog
					.showWarningDialog(
							frame,
							(Strings.getDefaultStrings().get(
									"revertWarning")), true);
			if (!b) {
				return;
			}
			if (f != null) {
				setFileLocking(f, false);
				frame.load(f, true);
			}
		}

		public File getLastSavedFile() {
			return lastSavedFile;
		}

		public void setLastSavedFile(File file) {
			this.lastSavedFile = file;
		}

		public boolean saveFile() {
			return saveFile(frame.getDefaultFileExtension());
		}

		/**
		 * Asks for a destination when there is no saved file or it cannot be written, then writes
		 * the group through XMLZipWriter behind an indeterminate progress monitor. A template save
		 * returns true right after writing and never becomes the saved file.
		 */
		public boolean saveFile(String ext) {
			File save = null;
			boolean ret = false;
			FeedbackPanel feedbackMonitor = null;
			File originalFile = getSavedFile();

			try {
				save = getSavedFile();
				// Any lock held on the unwritable or absent file is released and its channel
				// closed before the save dialog opens.
				if ((save == null) || (!save.canWrite())) {
					FileLock fl = getFileLock();
					if ((fl != null) && (fl.isValid())) {
						try {
							fl.release();
							fl.channel().close();
						} catch (IOException e) {
							ErrorManager.println(e);
						} finally {
							fl = null;
						}
					}

					// A one-element array lets SaveSiteRunnable on the event thread return the
					// chosen file; null there means the user cancelled.
					File destination[] = new File[1];
					destination[0] = getLastSavedFile();

					String name = frame.group.getName();
					// The save-site dialog's default folder is copied from the generic save
					// dialog's folder the first time it is needed.
					if (MiscFileDialog.getDefaultDirectory(Strings
							.getDefaultStrings().get("saveSiteAs")) == null) {
						MiscFileDialog
								.setDefaultDirectory(
										Strings.getDefaultStrings().get(
												"saveSiteAs"),
										MiscFileDialog
												.getDefaultDirectory(MiscFileDialog.saveDialogTitle));
					}

					MiscAWT.runInEventDispatchThread(true,
							new SaveSiteRunnable(this, destination, name, ext));

					System.out.println("Saving: MiscIO return "
							+ destination[0]);
					if (destination[0] == null) {
						throw new UserCancelledException();
					}
					save = destination[0];
				}
				System.out.println("Saving to " + save.getAbsolutePath());

				// The lock on the current file is dropped before the file is overwritten.
				if (getSavedFile() != null) {
					setFileLocking(getSavedFile(), false);
				}

				feedbackMonitor = frame.showFeedbackMonitor(
						(Strings.getDefaultStrings().get(
								"savingSiteProgressMessage")),
						(Strings.getDefaultStrings().get("savingSiteProgressTitle")));
				feedbackMonitor.setIndeterminate(true);
				// Ruler visibility is written into the group so loadDocument can restore it.
				frame.group.setValue(frame.myRulerKey, 
							new Boolean(frame.areRulersVisible()));
	
				XMLZipWriter w = new XMLZipWriter(save, new XMLDocumentWrapper(
						frame.group, save.getName(), save.getPath()));
				w.setFeedbackMonitor(feedbackMonitor);
				w.run();

				// A template write ends here, clearing the template flag without recording a saved
				// file, a recent document or a save point.
				if (isTemplate()) {
					feedbackMonitor.finish();

					setTemplate(false);
					return true;
				}

				// The editor adopts the writer's file, marks the actions saved and records the
				// file as recently opened.
				setSavedFile(w.file);
				frame.actionManager.savePerformed();
				RecentDocumentMenu.documentOpened(getSavedFile(), System
						.currentTimeMillis());
				frame.updateFrameTitle();

				feedbackMonitor.finish();
                
                // The group takes the file's base name. Example: saving to /sites/Trip.<suffix>
                // renames the group Trip.
                String fileName = MiscIO.getFileNameWithoutSuffix(w.file.getName());
                frame.group.setName(fileName);
                
				ret = true;
			} catch (UserCancelledException e) {
				if (feedbackMonitor != null)
					feedbackMonitor.finish();
				setSavedFile(originalFile);
			} catch (Exception e) {
				if (feedbackMonitor != null)
					feedbackMonitor.hide();

				setSavedFile(save);

				ErrorManager.showErrorDialog(Strings.getDefaultStrings().get("saveError") + e.getLocalizedMessage());
				ErrorManager.println(e);
			}
			// Finishing again here covers the error path, which only hid the monitor; other paths
			// may reach it already finished.
			if (feedbackMonitor != null)
				feedbackMonitor.finish();
			return ret;
		}
	}

	/**
	 * Initialised with the other fields before the constructor body, so init and the menu builders
	 * can hand it out.
	 */
	protected ActionListener actionListener = new WebBlenderActionListener(this);
	
	protected void saveProjectAsTemplate() {
		Thread t = new SaveTemplateThread(this);
		t.start();
	}

	/**
	 * Per-frame key and value settings behind get and set.
	 */
	Hashtable currentSettings = new Hashtable();

	public Object get(Object key, Object defaultValue) {
		Object obj = currentSettings.get(key);
		if (obj == null) {
			obj = defaultValue;
		}
		return obj;
	}

	/**
	 * Returns whether the stored value changed. A null value removes the key and returns true only
	 * if the key was present. A replacement returns false when the old value is the same object or
	 * equal to the new one. Example: set(k,"a") gives true, set(k,"a") again gives false,
	 * set(k,null) gives true.
	 */
	public boolean set(Object key, Object newValue) {
		if (newValue == null) {
			if (currentSettings.containsKey(key)) {
				currentSettings.remove(key);
				return true;
			} else {
				return false;
			}
		}
		if (!currentSettings.containsKey(key)) {
			currentSettings.put(key, newValue);
			return true;
		} else {
			Object oldValue = currentSettings.put(key, newValue);
			if (oldValue == newValue) {
				// no change since the same objects
				return false;
			} else if (oldValue.equals(newValue)) {
				// no change since they are logically equal
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Applies a negative filter directly to every selected member and marks each one dirty. The
	 * change is not recorded as an action.
	 */
	public void setFilter() {		
		DocumentEditor docEditor = documentManager
				.getSelectedDocumentEditor();
		if (docEditor == null) {
			return;
		}
		Object selection[] = docEditor.getSelectionModel().getSelection();
		ImageFilter filter[] = { new Negative() };
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof VisualMember) {
				VisualMember vm = ((VisualMember)selection[i]);
				vm.setImageFilter(filter);
				vm.setDirty(true);
			}
		}
	}

	/**
	 * An empty frame, as left by closeProject, is refilled in place with a blank document;
	 * otherwise a new frame opens.
	 */
	protected void newProject() {
		if (preview.getCanvas() == null) {
			restoreEditor();
			addDefaultGroup(null);
			updateEverything();
		} else {
			new WebBlenderFrame(null);
		}
	}

	/**
	 * Re-registers and selects the editor only if closeProject removed it; otherwise it does
	 * nothing, so repeated calls change nothing.
	 */
	private void restoreEditor() {
		if (!documentManager.containsDocumentEditor(fileDocumentEditor)) {
			documentManager.addDocumentEditor(fileDocumentEditor);
			documentManager.setSelectedDocumentEditor(fileDocumentEditor);
		}
	}

	/**
	 * Empties the group in place, clears the shown page and the theme, removes the editor from the
	 * manager and resets it, then refreshes. updateMenus then finds no page and disables the
	 * document items. The frame stays open so newProject, open or a theme can refill it.
	 */
	protected void closeProject() {
		group.removeAll();
		preview.setCanvas(null);
		setTheme(null);

		WebBlenderFileDocumentEditor editor = (WebBlenderFileDocumentEditor) getDocumentEditor();
		getSimpleDocumentManager().removeDocumentEditor(editor, false);
		editor.reset();
		updateEverything();
	}

	/**
	 * Runs the close prompt on its own thread and returns immediately.
	 */
	protected void askToCloseProject() {
		Thread askToCloseThread = new AskToCloseThread(this);
		askToCloseThread.start();
	}

}
