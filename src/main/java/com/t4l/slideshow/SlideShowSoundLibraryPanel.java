/*
 * Library browser limited to music sources, used to pick a slide show's background sound. The
 * overrides turn off dragging and searching, show icons, list only the music-related keys and
 * filter by the supported audio filenames. When a file is chosen, fileSelected resolves it off the
 * event thread: a File is used directly, and an ExtendedURL is downloaded to a temporary file with
 * a progress monitor. It then switches back to the event thread to store the file in the
 * SlideSorter's settings and refresh the host panel.
 */
package com.t4l.slideshow;

import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/** An interface for browsing for musical works.
*/
public class SlideShowSoundLibraryPanel extends LibraryPanel
{
	SlideSorter		slideSorter;
	EditingPanel	hostPanel;
	
	protected boolean allowDragging()
	{
		return false;
	}
	
	/**@return true if files with this suffix are supported*/
	public boolean isFileSuffixSupported(String suffix)
	{
		// Every suffix except m4v, matched case-insensitively, is accepted.
		if (suffix.equalsIgnoreCase("m4v")) return false;
		return true;
	}
	
	public SlideShowSoundLibraryPanel (
		ApplicationFrame frame, 
		SlideSorter sorter,
		EditingPanel host
	) {
		super(frame, true, false, false);
		slideSorter	= sorter;
		hostPanel	= host;
	}

	public JPanel makeSearchPanel() {
		return super.makeSearchPanel();
	}
	
	protected boolean		allowSearching() { return false; }
	
	protected Border createBorder() {
		return BorderFactory.createEmptyBorder();
	}
	
	public int getViewMode()
		{ return ResourceLabelListCellRenderer.ICON_MODE; }
	
	protected boolean allowDVCamera () { return false; }
	protected boolean allowIPhoto () { return false; }
	protected boolean allowPics4Learning() { return false; }
	protected String getRegCode() { return null; }

	protected boolean shouldAddKey(String key)
	{
		// Music is always offered, five other keys follow the superclass's decision, and every
		// other key is hidden.
		if (LibraryPanel.KEY_MUSIC.equals(key)) return true;
		if (LibraryPanel.KEY_SOUNDS.equals(key)
			|| LibraryPanel.KEY_ITUNES.equals(key)
			|| LibraryPanel.KEY_MYDOCUMENTS.equals(key)
			|| LibraryPanel.KEY_DESKTOP.equals(key)
			|| LibraryPanel.KEY_DIRECTORIES.equals(key)
		) {
			return super.shouldAddKey(key);
		}
		return false;
	}
	public String[] getSpecialKeys()
	{
		// The order here is the order in which the keys are returned.
		Vector v = new Vector();
		v.add(LibraryPanel.KEY_MYDOCUMENTS);
		v.add(LibraryPanel.KEY_MUSIC);
		v.add(LibraryPanel.KEY_ITUNES);
		return (String[])v.toArray(new String[v.size()]);	
	}

	protected FilenameFilter getSupportedFilenameFilter()
		{ return AudioUtilities.getFilenameFilter(); }
	
	public void selectCurrentSound()
	{
		// Only a non-container selection is passed on, so folders are not treated as a chosen
		// sound.
		Object sel = list.getSelectedValue();
		if (sel instanceof ResourceLabel) {
			ResourceLabel res = (ResourceLabel)sel;
			if (!res.isContainer()) itemSelected(null);
		}
	}
	
	public void fileSelected(final String name, final Object obj, Point2D point)
	{
		// Resolving the file may mean a download, so it runs off the event thread.
		MiscAWT.runOffEventDispatchThread(false, new Runnable() {
			public void run() {
				final File file = getSelectedSoundFile(name, obj);
				if (file != null) {
				final File chosenFile = file;
				// The settings and the UI are updated back on the event thread, and only when a
				// file was obtained.
				MiscAWT.runInEventDispatchThread(false, new Runnable() { public void run() {
						slideSorter.getSlideShowSettings().setUsingBackgroundSound(true);
						slideSorter.getSlideShowSettings().setBackgroundSoundFile(chosenFile, name);
						hostPanel.updateMainContents();
					}});
				}
			}
			private File getSelectedSoundFile(String name, Object obj)
			{
				File file = null;
				if (obj instanceof File) {
					file = (File)obj;
				} else
 if (obj instanceof ExtendedURL) {	
 				FeedbackPanel pm = SlideShowSoundLibraryPanel.this.frame.showFeedbackMonitor(
					0f,
					Strings.getDefaultStrings().get("SlideShow.ReadingFileText")+" "+name,
					Strings.getDefaultStrings().get("SlideShow.ReadingFileTitle"));
 				try {
 					file
 						= MiscIO.downloadURLToTempFile(
 							((ExtendedURL)obj).getURL(),
 							pm
 					);
 					// A cancelled download yields no file, so the settings are left unchanged.
 					if (pm.isCancelled()) file = null;
 				}
 				catch	(Exception e) {
 					ErrorManager.println(e);
 					file = null;
 				}
 				finally {
					// The monitor is closed whether the download succeeds, fails or is cancelled.
					pm.finish();
 				}
 			}
			return file;
		}});
	}
}
