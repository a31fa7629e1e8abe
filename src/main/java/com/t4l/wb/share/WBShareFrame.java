/*
 * Runs the share-mode document frame: it starts new documents from a chosen theme, opens share
 * files, and marks added members as linkable or not. newProject hands chooseTheme to a new thread;
 * chooseTheme offers to save a dirty document, then calls createThemedGroup until it gets a group
 * or the user stops. The group is then loaded into the frame on the event thread.
 * createThemedGroup may instead open an existing file through loadNewDocument and set openingFile,
 * which tells chooseTheme to stop there. show and setVisible do nothing until finishedChooser is
 * set, so the frame stays hidden while the chooser is up.
 */
package com.t4l.wb.share;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.BuildInfo;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.LanguagePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.themes.ThemeReader;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.WebBlenderLibraryPanel;
import com.t4l.wb.WebBlenderPreview;
import com.t4l.window.WindowManager;

import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class WBShareFrame extends WebBlenderFrame {
	public boolean isShareMode() { return true; }

	/**
	 * Overridden with an empty body, so this class sets up no shapes at this step.
	 */
	protected void initializeShapes() {
	}

	protected JMenuItem getAboutMenuItem() {
		JButton unregister = new JButton();
		unregister.setVisible(false);
		LocalizedString aboutText =
			new LocalizedString.Complex()
				.append(Strings.getDefaultStrings(), "infoVersion")
				.append(
					" "
						+ WBShare.getApplicationVersion()
						+ "."
						+ BuildInfo.buildNumber)
				.append("\n")
				.append(Strings.getDefaultStrings(), "infoCopyright1");
		// getResource resolves the relative path against the com.t4l package, so the image is read
		// from com/t4l/wb/share/resources/wbabout.png.
		return AboutDialogManager.createAboutMenuItem(
			this,
			Tech4Learning.class.getResource("wb/share/resources/wbabout.png"),
			null,
			Strings.getDefaultStrings(),
			"menuAboutShareDots",
			"menuAboutShare",
			aboutText);
	}

	/**
	 * Supplies the share library panel, which adds picked files as members marked not linkable.
	 */
	protected WebBlenderLibraryPanel createLibraryPanel() {
		return new WBShareLibraryPanel(this, documentManager, selectionModel);
	}

	protected WebBlenderPreview createWebBlenderPreview() {
		return new WBSharePreview(this, fileDocumentEditor);
	}

	public WBShareFrame(VisualCanvasGroup g) {
		super(g);
	}

	public WBShareFrame(VisualCanvasGroup g, File f) {
		super(g, f);
	}

	protected String getDefaultFileExtension() {
		return Tech4Learning.WEBBLENDERSHARE_FILE;
	}

	/**
	 * Runs chooseTheme on a new thread, so chooseTheme sees it is off the event thread and does
	 * its work inline.
	 */
	protected void newProject() {
		Thread t = new Thread(newProjectRunnable);
		t.start();
	}

	protected void loadNewDocument(final VisualCanvasGroup g, final File f) {
		// The group is refilled in the event thread, which its listeners need.
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				loadNewDocumentNow(g, f);
			}
		});
	}

	/**
	 * Assigns g's contents to the frame's group and makes sure a first canvas exists. It then
	 * marks the document as saved against f, so the title and later saves use that file.
	 */
	private void loadNewDocumentNow(VisualCanvasGroup g, File f) {
		SelectionModel sm = selectionModel;

		group.assign(g);
		if (g.getCanvasCount() == 0)
			addCanvas(false, true);
		if (g.getCanvas(0) == null)
			addCanvas(false, true);

		getVisualCanvasPanel().setCanvas(g.getCanvas(0));
		getDocumentManager().getSelectedDocumentEditor().getActionManager().savePerformed();
		((FileDocumentEditor) (getDocumentManager().getSelectedDocumentEditor())).setSavedFile(f);
		updateFrameTitle();

		// Must be set before show, which does nothing while the flag is false.
		finishedChooser = true;
		pack();
		toFront();
		show();
	}

	/**
	 * A cancelled dialog throws UserCancelledException rather than returning quietly.
	 */
	protected void open() {
		File file =
			MiscFileDialog.openFileDialog(null, this, Tech4Learning.getWBShareFileFilter(), "Share Files");
		if (file == null)
			throw new UserCancelledException();

		open(file);
	}

	/**
	 * The save prompt appears only when not reverting and the selected editor is dirty. A choice
	 * of 0 or less stops the load, 2 saves first, and any other positive answer, such as 1, loads
	 * without saving.
	 */
	public void load(File f, boolean isReverting) {
		if (!isReverting) {
			DocumentEditor de = getDocumentManager().getSelectedDocumentEditor();
			if (de.isDirty()) {
				String title = de.getName();
				int choice =
					MessageDialog.showQuestionDialog(
						this,
						Strings.getDefaultStrings().get("shareSavePromptMessage")
							+ " "
							+ title
							+ "?",
						1,
						Strings.getDefaultStrings().get("shareSavePromptTitle"));

				if (choice <= 0)
					return;

				if (choice == 2) {
					// The save thread saves and then calls _load itself, so this method returns at
					// once.
					Thread r = new WBShareSaveThread(this, de, f, isReverting);
					r.start();
					return;
				}
			}
		}

		_load(f, isReverting);
	}

	/**
	 * Goes straight to the superclass load, skipping the save prompt in load. The save thread uses
	 * it so that it does not ask again.
	 */
	final void _load(File f, boolean isReverting) {
		super.load(f, isReverting);
	}

	Runnable newProjectRunnable = new Runnable() {
		public void run() {
			chooseTheme();
		};
	};

	/**
	 * Only on systems other than Mac: the icon is stored in the shared static field and set on
	 * this frame.
	 */
	protected void setIconImage() {
		if (!OSTricks.usingMac) {
			java.awt.Image currentImage = Tech4Learning.getImage("wb/share/resources/wb_frame.png");
			Tech4Learning.frameIconImage = currentImage;
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	///  create a new document

	protected void chooseTheme() {
		// Here the save runs inline. If it fails, the user is told and no new document is
		// started.
		DocumentEditor de = getDocumentManager().getSelectedDocumentEditor();
		// With no selected editor there is nothing to save, so the prompt is skipped.
		if (de != null && de.isDirty()) {
			// not saved
			String title = de.getName();
			int choice =
				MessageDialog.showQuestionDialog(
					this,
					Strings.getDefaultStrings().get("shareSavePromptMessage")
						+ " "
						+ title
						+ "?",
					1,
					Strings.getDefaultStrings().get("shareSavePromptTitle"));

			if (choice <= 0)
				return;

			// Choice 2 saves on this thread. A false return or an exception stops the new
			// document, and a user cancel shows no error dialog.
			if (choice == 2) {			
				try {
					if (!de.save())
						return;
				} catch (Exception e) {
					e.printStackTrace();
					if (!(e instanceof UserCancelledException))
						MessageDialog.showErrorDialog(this, Strings.getDefaultStrings().get("saveError") + e.getLocalizedMessage());
					return;
				}
			}
		}

		// Each pass of the loop ends in one of three ways. A non-null group continues, and the
		// while test then ends the loop. A plain null breaks out. An UnsupportedFileException
		// retries only if the warning dialog returns true. Any other exception is logged and the
		// chooser is shown again.
		Runnable r = new Runnable() {
			public void run() {

				VisualCanvasGroup g = null;
				while (g == null) {
					try {
						g = createThemedGroup();
						if (g != null)
							continue;
					} catch (Exception e) {
						if (e instanceof UnsupportedFileException) {
							if (MessageDialog.showWarningDialog(WBShareFrame.this, e.getMessage(), true))
								continue;
						} else {
							ErrorManager.println(e);
							continue;
						}
					}
					break;
				}

				// The chooser opened an existing file, which loadNewDocument already put into the
				// frame.
				if (openingFile) {
					finishedChooser = true;
					return;
				}

				// A null group means the chooser was dismissed. A frame that was never shown is
				// offered for closing.
				if (g == null) {
					if (!isVisible())
						WindowManager.tryToClose(WBShareFrame.this, false);
					return;
				}

				// The group is refilled in the event thread, which its listeners need.
				final VisualCanvasGroup f_g = g;
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						group.assign(f_g);
						if (f_g.getCanvasCount() == 0)
							addCanvas(false, true);
						if (f_g.getCanvas(0) == null)
							addCanvas(false, true);

						getVisualCanvasPanel().setCanvas(f_g.getCanvas(0));

						// A new themed document counts as unsaved and has no file yet.
						getDocumentManager().getSelectedDocumentEditor().getActionManager().setForcedDirty(true);
						((FileDocumentEditor) (getDocumentManager().getSelectedDocumentEditor())).setSavedFile(null);
						updateFrameTitle();
						updateMenus();
						pack();
						finishedChooser = true;
						show();
						// Finished only after show, as the comment in createThemedGroup explains.
						if (themeMonitor != null)
							themeMonitor.finish();
						themeMonitor = null;
					}
				});
			}
		};
		// Off the event thread the work runs inline. On it, the work moves to a new thread so the
		// dialogs and theme reading do not hold the event thread.
		if (SwingUtilities.isEventDispatchThread()) {
			Thread t = new Thread(r);
			t.start();
		} else
			r.run();
	}

	/**
	 * Any argument ending in ".list" skips the file handling, and all arguments go to the
	 * superclass. Otherwise the first argument naming an existing file that the share filter
	 * accepts is opened, and the superclass is never called.
	 */
	protected void launchArguments(String[] args) {
		String tlist = null;
		for (int a = 0; a < args.length; a++) {
			if (args[a].endsWith(".list"))
				tlist = args[a];
		}
		if (tlist == null && args.length > 0) {
			for (int a = 0; a < args.length; a++) {
				File f = new File(args[a]);
				if (f.exists()
					&& Tech4Learning.getWBShareFileFilter().accept(f.getParentFile(), f.getName())) {
					pack();
					finishedChooser = true;
					show();
					open(f);
					return;
				}
			}
		}

		super.launchArguments(args);
	}

	/**
	 * Gates show and setVisible, both of which stay no-ops, hiding included, until a document is
	 * ready.
	 */
	boolean finishedChooser = false;

	public void setVisible(boolean b) {
		if (!finishedChooser)
			return;
		super.setVisible(b);
	}

	public void show() {
		if (!finishedChooser)
			return;
		super.show();
	}

	/**
	 * Eight preferences, or seven on Mac, where the proxy preference is left out.
	 */
	protected Collection getDefinedPreferences() {
		Vector v = new Vector();
		v.add(new LanguagePreference());
		if (!OSTricks.usingMac)
			v.add(new ProxyPreference());
		v.add(new TextBoxPreference());
		v.add(new SpellCheckPreference(true));
		v.add(new UndoLimitPreference());
		v.add(new HandleSizePreference());
		v.add(new LargerDialogFontSizePreference());
		v.add(new TooltipsPreference(true));

		return v;
	}

	/**
	 * Pasted members become linkable unless they already carry a linkable value.
	 */
	public void layoutPastedObjects(VisualMember[] m) {
		super.layoutPastedObjects(m);
		((WBSharePreview) getPreview()).setVisualMemberLinkable(m, true);
	}

	public void add(
		VisualMember[] m,
		Point2D loc,
		int type,
		boolean center,
		boolean resize,
		boolean transparent) {
		// Add types 1 and 2 leave the linkable value as it is; every other type marks the members
		// linkable. setVisualMemberLinkable only fills in a missing value, so an earlier marking,
		// such as the library panel's false, is kept.
		if (type != 2 && type != 1)
			((WBSharePreview) getPreview()).setVisualMemberLinkable(m, true);

		super.add(m, loc, type, center, resize, transparent);
	}

	/**
	 * Reset at the start of createThemedGroup and read by chooseTheme after the loop.
	 */
	boolean openingFile = false;
	/** The monitor of the theme loaded last, until chooseTheme has shown the frame. */
	FeedbackMonitor themeMonitor;
	
	/**
	 * A result of 0 or less skips all work and returns null. If the chooser names a file to open,
	 * it is parsed and loaded, and null is returned with openingFile set. A failed parse is
	 * printed, and the method goes on to the theme path.
	 */
	public VisualCanvasGroup createThemedGroup() throws Exception {
		VisualCanvasGroup g = null;
		
		openingFile = false;
		WBShareThemeChooser tc = new WBShareThemeChooser(openFileList);
		int res = tc.showDialog(this);
		if (res > 0) {
			if (tc.getFileToOpen() != null) {

				FeedbackPanel monitor = null;
				try {
					// The monitor is finished in the finally block, whether or not the parse
					// works.
					monitor = showFeedbackMonitor("", "Creating Theme");
					DocumentNode documentRoot = parse(tc.getFileToOpen(), monitor, false);
					loadNewDocument(
						(VisualCanvasGroup) documentRoot,
						tc.getFileToOpen());
					openingFile = true;
					return null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (monitor != null)
						monitor.finish();
				}
			}

			if (openingFile)
				return null;

			// A chooser with no theme URL makes the method throw. chooseTheme logs that and shows
			// the chooser again.
			URL theme = tc.getURL();
			if (theme == null)
				throw new IllegalArgumentException(
					Strings.getDefaultStrings().get("themeLoaderError"));

			File[] sourceList = tc.getSourceList();
			boolean includeTitlePage = tc.getIncludeTitlePage();

			ThemeReader treader = new ThemeReader(theme, sourceList);
			treader.setIncludeTitlePage(includeTitlePage);
			FeedbackMonitor feedbackMonitor =
				showFeedbackMonitor(
					Strings.getDefaultStrings().get("themeLoaderMessage"),
					Strings.getDefaultStrings().get("themeLoaderMessage"));

			// If reading fails, the monitor is closed before the exception is rethrown.
			try {
				g = treader.getGroup(feedbackMonitor);
			} catch (Exception e) {
				feedbackMonitor.finish();
				throw e;
			}

			// A found group's monitor is finished once the frame is shown, as the feedback dialog
			// hides only while its owner is visible.
			if (g == null)
				feedbackMonitor.finish();
			else
				themeMonitor = feedbackMonitor;
			if (g != null) {
				String fileName = Strings.getDefaultStrings().get("untitled");
				// The document is named after the folder holding the first source file, with any
				// suffix removed by getFileNameWithoutSuffix, or "untitled" without source files.
				if (sourceList != null && sourceList.length > 0) {
					fileName = MiscIO.getFileNameWithoutSuffix(sourceList[0].getParentFile().getName());
				}
				// The theme URL is kept on the group under the "theme" value.
				g.setName(fileName);
				g.setValue("theme", theme);
			}
		}
		// Reached only when the dialog was declined or the theme path ran; the file-opening
		// returns above leave openFileList as it is.
		openFileList = null;
		return g;
	}
}
