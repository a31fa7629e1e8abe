/*
 * Customizes the shared library panel for the application frame. It rejects two audio suffixes,
 * adds a localized tutorials folder, builds cached file-type filters, and routes chosen library
 * items to the frame. Animation files and URLs are read on a background thread that shows progress
 * and then adds the member at the drop point. Audio goes to the frame's audio handling, and
 * everything else falls through to the superclass. A right-click menu combines the label's own
 * items with a page-fill entry for images; that entry downloads the image if needed and applies it
 * as the canvas fill through the document editor's action manager.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ds.DSMiddleMan;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swf.SWFUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class WebBlenderLibraryPanel extends LibraryPanel {
	WebBlenderFrame wbFrame;
	FilenameFilter filter, filterAudio, filterNoAudio;
	
	/**
	 * Rejects the m4p and m4b suffixes case-insensitively; every other suffix is reported as
	 * supported.
	 */
	public boolean isFileSuffixSupported(String suffix) {
		if (suffix.equalsIgnoreCase("m4p") ||
			suffix.equalsIgnoreCase("m4b"))
		{
			return false;
		}
		return true;
	}
	
	public WebBlenderLibraryPanel(ApplicationFrame frame) {
		super(frame);
		// The cast assumes the given frame is the application's own frame subclass; any other
		// frame type throws ClassCastException here.
		wbFrame = (WebBlenderFrame)frame;
		// Icon view is forced only when no view mode has been stored yet (-1 is the missing-value
		// default), so a saved choice is kept.
		if (PreferenceManager.roaming.getInt(MODE_KEY, -1) == -1) {
			setViewMode(ResourceLabelListCellRenderer.ICON_MODE);
		}
	}
	/**
	 * Guards the one-time read of the tutorials index. It is set even when the read fails, so a
	 * missing or broken file is not retried on later rebuilds.
	 */
	boolean tutorialStringsLoaded = false;
	Strings tutorialStrings;
	public void buildSpecialFolders() throws Exception {
		
		// Renames the preference family before the superclass builds its folders, so entries
		// stored under the first name are read under the second.
		PreferenceManager.roaming.renameFamily("webblender.library", "library");
		
		super.buildSpecialFolders();
		if (PreferenceManager.roaming.getBoolean(KEY_TUTORIALS, true)) {
			File t = MiscIO.getMediaDirectory("Tutorials");
			// Fallback folder name inside the media Tutorials directory. The index properties can
			// override it with the key formed from this name plus ".Directory", looked up for the
			// current default locale.
			String defaultDir = "WebBlender";
			
			if (!tutorialStringsLoaded) {
				File test = new File(t, "index.properties");
				if (test.exists() && test.canRead()) {
					try {
						tutorialStrings = Strings.getLoadStrings(test, null);
					}
					catch (Exception e) {
						// Load failures are only logged; tutorialStrings stays null and the
						// default folder name is used.
						System.err.println("Unable to create Strings from "+test+" for file "+t.getAbsolutePath());
					}
				}
				tutorialStringsLoaded = true;
			}
			
			if (tutorialStrings != null) {
				// The locale is reset on every call, so a locale change is picked up even though
				// the strings are loaded only once.
				tutorialStrings.setLocale(Locale.getDefault());
				String td = tutorialStrings.get(defaultDir+".Directory");
				if (td != null && td.length() > 0) {
					defaultDir = td;
				}
			}
			
			File f = new File(t, defaultDir);
			// The tutorials entry is added only if the folder exists and is readable; otherwise no
			// tutorials folder appears.
			if (f != null && f.exists() && f.canRead()) {
				addSpecialFolder(createLibraryObject(KEY_TUTORIALS, f));
			}
		}
	}
	
	public File browseForFile() {
		return browseForFile(true);
	}
	
	/**
	 * Both filters are built together on first use and then reused; updateLocale nulls them so the
	 * description text is rebuilt. The two differ only in whether supported audio files are
	 * included.
	 */
	public File browseForFile(boolean includeAudio) {
		if (filterAudio == null) {
			filterAudio = new CombinedFilenameFilter(
				Tech4Learning.getGraphicImageMovieFileFilter(),
				Tech4Learning.getTextFileFilter(),
				VisualAnimationMember.FILE_FILTER,
				WebBlender.SUPPORTED_AUDIO_FILES,
				SWFUtilities.getFilenameFilter(),
				Strings.getDefaultStrings().get("Tech4Learning.SupportedFiles"));
			
			filterNoAudio = new CombinedFilenameFilter(
				Tech4Learning.getGraphicImageMovieFileFilter(),
				Tech4Learning.getTextFileFilter(),
				VisualAnimationMember.FILE_FILTER,
				SWFUtilities.getFilenameFilter(),
				Strings.getDefaultStrings().get("Tech4Learning.SupportedFiles"));
		}

		FilenameFilter usedFilter =
			includeAudio ? filterAudio : filterNoAudio;

		File file = MiscFileDialog.openFileDialog(
			null,
			frame,
			usedFilter,
			Strings.getDefaultStrings().getString("LibraryPanel.FileChooser"));	//$NON-NLS-1$
		// A null from the dialog means it was dismissed. This is signalled by an exception rather
		// than a null return, so callers must handle UserCancelledException.
		if (file == null) {
			throw new UserCancelledException();
		}
		return file;
	}
	
	/**
	 * Handles items chosen or dropped from the library. Animation files and URLs return right
	 * after starting a reader thread. A local audio file returns only if addAudio accepts it, and
	 * a false result falls through to the superclass. Any other object or type goes to
	 * super.fileSelected.
	 */
	public void fileSelected(
		final String name, final Object obj, final Point2D point)
	{
		if (obj instanceof File) {
			final File file = (File)obj;
			// Animation files are read on a separate thread
			if (VisualAnimationMember.supportsFile(file)) {
				// Reading runs off the calling thread with a progress monitor starting at zero. On
				// failure the monitor is finished and the member stays null, so nothing is added.
				Thread t = new Thread() {
					public void run() {
						FeedbackMonitor pm =
							wbFrame.showFeedbackMonitor(0.0f,
								"Reading File: "+file.getName(), "Reading File");
						
						
						VisualMember m = null;
						try {
							m = VisualAnimationMember.createMember(file, wbFrame.getRepaintable(), pm);
						}
						catch (Exception e) {
							pm.finish();
							e.printStackTrace();
						}
	
						// Cancellation is raised as UserCancelledException inside the reader
						// thread, which ends it without adding the member.
						if (pm.isCancelled()) {
							throw new UserCancelledException();
						}
						if (m != null) {
							if (name != null) {
								m.setName(name);
							}
							frame.add(m, point, 0);
						}
					}
				};
				t.start();
				return;
			}
			else if (WebBlender.SUPPORTED_AUDIO_FILES.accept(file) && wbFrame.addAudio(file, name)) {
				return;
			}
		}
		else if (obj instanceof ExtendedURL) {
			final URL url = ((ExtendedURL)obj).getURL();
			// The type derived from the URL decides both whether it is read as an animation and
			// whether it is treated as audio.
			String type = MiscIO.getFileType(url, true);
			if (VisualAnimationMember.supportsReadingFileType(type)) {
				Thread t = new Thread() {
					public void run() {
						String s = url.toString();
						// The display name is the text after the last slash; for example,
						// ".../clips/run.gif" gives "run.gif".
						String fileName = s.substring(s.lastIndexOf("/")+1);
						FeedbackMonitor pm =
							wbFrame.showFeedbackMonitor(0.0f,
								"Reading File: "+fileName, "Reading File");
						
						VisualMember m = null;
						try {
							m = VisualAnimationMember.createMember(new AuthenticatingURL(url), wbFrame.getRepaintable(), pm);
						}
						catch (Exception e) {
							pm.finish();
							e.printStackTrace();
						}
	
						if (pm.isCancelled()) {
							throw new UserCancelledException();
						}
						if (m != null) {
							if (name != null) {
								m.setName(name);
							}
							frame.add(m, point, 0);
						}
					}
				};
				t.start();
				return;
			}
			else if (WebBlender.SUPPORTED_AUDIO_FILES.acceptsExtension(type)) {
				wbFrame.addAudio(url, name);
				return;
			}
		}
		super.fileSelected(name, obj, point);
	}
	
	protected String getRegCode() {
		return WebBlenderRegistrar.global.getCode(false);
	}
	
	/**
	 * Built once and cached. The animation filter is included only when DSMiddleMan reports its
	 * Java layer working at build time, so animation files are not listed otherwise. The check
	 * runs again only after updateLocale clears the cache.
	 */
	protected FilenameFilter getSupportedFilenameFilter() {
		if (filter == null) {
			
			if (DSMiddleMan.isDSJavaWorking()) {
				filter = new CombinedFilenameFilter(
					Tech4Learning.getGraphicImageMovieFileFilter(),
					Tech4Learning.getTextFileFilter(),
					VisualAnimationMember.FILE_FILTER,
					AudioUtilities.getFilenameFilter(),
					SWFUtilities.getFilenameFilter(),
					Strings.getDefaultStrings().get("Tech4Learning.SupportedFiles"));
			}
			else {
				filter = new CombinedFilenameFilter(
					Tech4Learning.getGraphicImageMovieFileFilter(),
					Tech4Learning.getTextFileFilter(),
					AudioUtilities.getFilenameFilter(),
					SWFUtilities.getFilenameFilter(),
					Strings.getDefaultStrings().get("Tech4Learning.SupportedFiles"));
			}	
		}
		return filter;
	}

	public void updateLocale(Locale l) {
		super.updateLocale(l);
		filter = null;
		filterAudio = null;
		filterNoAudio = null;
	}

//BEGIN CONTEXTUAL MENU STUFF
	JPopupMenu contextualMenu = new JPopupMenu();
	/**
	 * Created on the first contextual menu and reused; menuActionListener identifies it by
	 * comparing event sources.
	 */
	LocalizedMenuItem setFillMenu;

    ActionListener menuActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
			if (src == setFillMenu) {
				doSetFill();
			}
        }
    };
	
	class ShowContextualMenuRunnable implements Runnable {
		Point mouseLoc;
		public ShowContextualMenuRunnable(Point p) {
			mouseLoc = p;
		}
		public void run() {
        	contextualMenu.show(list, mouseLoc.x, mouseLoc.y);
		}
	}

	/**
	 * Label under the last right-click. _doSetFill reads it later, possibly on another thread, so
	 * the fill uses whichever label was clicked most recently.
	 */
	private Object clickedObject = null;
	
	protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc)
	{
		clickedObject = selectedLabel;
		
		if (setFillMenu == null) {
			setFillMenu = new LocalizedMenuItem(Strings.getDefaultStrings(), "WebBlenderLibraryPanel.SetPageFill");
        	setFillMenu.addActionListener(menuActionListener);
		}

		// The menu is rebuilt each time: label-specific items come first, then a separator only if
		// something precedes the fill item.
		contextualMenu.removeAll();
		if (
			selectedLabel instanceof LibraryResourceLabel && 
			((LibraryResourceLabel)selectedLabel).getContextualMenuItems() != null)
		{
			JMenuItem[] items = ((LibraryResourceLabel)selectedLabel).getContextualMenuItems();
			for (int i = 0; i < items.length; ++i) {
				contextualMenu.add(items[i]);
			}
		}

        if (canSetFill(selectedLabel)) {
			if (contextualMenu.getComponentCount() > 0) {
				contextualMenu.addSeparator();
			}
			contextualMenu.add(setFillMenu);
		}

		// An empty menu is never shown.
		if (contextualMenu.getComponentCount() > 0) {
			contextualMenu.setSize(
				contextualMenu.getPreferredSize());

			// the menu is shown later on the event thread
			Runnable r = new ShowContextualMenuRunnable(loc);
			SwingUtilities.invokeLater(r);
		}
	}
	
	/**
	 * True only for non-container labels whose object is a File, ExtendedURL or URL that
	 * ImageUtilities accepts. Other object types are logged and rejected.
	 */
	private boolean canSetFill(ResourceLabel selectedLabel) {
		if (selectedLabel == null || selectedLabel.isContainer()) {
			return false;
		}
		Object selObject = selectedLabel.getObject();
		if (selObject instanceof File) {
			return ImageUtilities.accepts((File) selObject);
		}
		else if (selObject instanceof ExtendedURL) {
			return ImageUtilities.accepts(((ExtendedURL)selObject).getURL());
		}
		else if (selObject instanceof URL) {
			return ImageUtilities.accepts((URL)selObject);
		}
		else { 
			System.err.println("Can't set fill with label: "+selectedLabel.getName());
			System.err.println("    "+selObject);
		}
		return false;
	}
	
	private void doSetFill() {
		Runnable r = new Runnable() {
			public void run() {
				_doSetFill();
			}
		};
		
		// From the event thread (a menu click), the download and fill run on a new thread so the
		// UI stays responsive; otherwise they run inline.
		if (SwingUtilities.isEventDispatchThread()) {
			Thread t = new Thread(r, "Setting Fill");
			t.start();
		}
		else {
			r.run();
		}
	}

	private void _doSetFill() {
		File fillFile = null;
		
		ResourceLabel selectedLabel = (ResourceLabel) clickedObject;
		if (selectedLabel == null || selectedLabel.isContainer()) {
			return;
		}
		Object selObject = selectedLabel.getObject();
		if (selObject instanceof File) {
			fillFile = (File)selObject;
		}
		// An ExtendedURL is unwrapped so the URL branch below downloads it to a local file. If the
		// download fails, fillFile stays null and is still passed to getTexturePaint.
		if (selObject instanceof ExtendedURL) {
			selObject = ((ExtendedURL)selObject).getURL();
		}
		if (selObject instanceof java.net.URL) {
			URL url = (URL) selObject;
			FeedbackMonitor fm = wbFrame.showFeedbackMonitor(
					Strings.getDefaultStrings().get("IO.DownloadingFileMessageColon")+selectedLabel.getText(), 
					Strings.getDefaultStrings().get("IO.DownloadingFileMessage"));
			
			try {
				fillFile = MiscIO.downloadURL(url, null, fm); 
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// The monitor is closed whether or not the download succeeded.
			fm.cancel();
		}
		

		Paint newPaint, oldPaint= null;
		Rectangle2D rectangle = null;
		// Bounds and the current fill come from the canvas; for a VisualMember the bounds are
		// requested with both flags false.
		Object leadingSelection = wbFrame.getCanvas();
		if (leadingSelection instanceof HasBounds) {
			if (leadingSelection instanceof VisualMember) {
				rectangle = ((VisualMember) leadingSelection).getBounds(
					false, false);
			}
			else {
				rectangle = ((HasBounds)leadingSelection).getBounds();
			}
		}
		if (leadingSelection instanceof Fillable) {
			oldPaint = ((Fillable)leadingSelection).getFill();
		}

		newPaint =
			SetFillAction.getTexturePaint(fillFile, oldPaint, rectangle, frame, false);
		try {
			DocumentNode[] f = new DocumentNode[]{wbFrame.getCanvas()};
			DocumentEditor docEditor = wbFrame.getDocumentEditor();
			SetFillAction action =
				new SetFillAction(docEditor, f, newPaint, new Long(System.currentTimeMillis()));
			docEditor.getActionManager().perform(action);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only list mode sets a 32x32 rendering size; other modes keep the renderer's current size.
	 */
	protected void updateListCellRenderer() {
        if (viewMode == ResourceLabelListCellRenderer.LIST_MODE) {
        	listCellRenderer.setRenderingSize(new Dimension(32, 32));
        }
	}
	
}
