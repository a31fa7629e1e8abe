/*
 * Provides a trimmed library panel for the share frame: the only special folder is the "Buttons"
 * media folder, and the other browsing and source options are turned off. A picked library item
 * becomes one or more visual members. These are named after the item, flagged as library members,
 * marked not linkable in the frame's preview, and added to the frame at the given point.
 */
package com.t4l.wb.share;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.WebBlenderLibraryPanel;

import java.awt.geom.Point2D;
import java.io.File;

public class WBShareLibraryPanel extends WebBlenderLibraryPanel {
	/**
	 * Kept so fileSelected can reach the preview and add members.
	 */
	WebBlenderFrame frame;
	
	public WBShareLibraryPanel(WebBlenderFrame frame, DocumentManager doc, SelectionModel selectionModel) {
		super(frame);
		this.frame = frame;
	}
	
	/**
	 * Rebuilds both lists from scratch, keeping them parallel: entry i of the parents list is the
	 * parent of folder i. The result is zero or one folder, depending on the
	 * "webblender.library.buttons" setting (true by default) and whether that directory exists and
	 * can be read.
	 */
	public void buildSpecialFolders() {
		specialFolders.clear();
		specialFoldersParents.clear();

		if (PreferenceManager.roaming.getBoolean("webblender.library.buttons", true)) {
			File f = MiscIO.getMediaDirectory("Buttons");
			if (f != null && f.exists() && f.canRead())
				specialFolders.add(f);
		}

		for (int i = 0; i < specialFolders.size(); i++) {
			File f = (File) specialFolders.get(i);
			specialFoldersParents.add(f.getParentFile());
		}
	}

    /**
     * These overrides each return false, turning off folder dragging and the other library
     * sources.
     */
    protected boolean allowDraggingFolders() { return false; }
    protected boolean allowIPhoto() { return false; }


	public boolean allowPics4Learning()
	{
		return false;
	}
	
	public boolean allowSearching() {
		return false;
	}
	
	public boolean allowBrowsing() {
		return false;
	}
	
    protected boolean allowITunes() { return false; }


	/**
	 * A file that VisualAnimationMember supports becomes exactly one animation member. Other
	 * files, and ExtendedURL objects, go through createVisualMember, which can return several
	 * members. Any other object leaves m null, and nothing is added.
	 */
	public void fileSelected(String name, Object obj, Point2D p2) {
		try {
			VisualMember[] m = null;
	
			if (obj instanceof File) {
				if (VisualAnimationMember.supportsFile((File) obj)) {
					m = new VisualMember[1];
					m[0] = VisualAnimationMember.createMember((File) obj, frame.getRepaintable(), null);
				} else {
					m = VisualMember.createVisualMember((File) obj, null);
				}
			} else if (obj instanceof ExtendedURL) {
				m = VisualMember.createVisualMember(((ExtendedURL) obj).getURL(), null);
			}
	
			if (m != null && m.length > 0) {
				// With a null name the members keep their own names and get no library flag.
				if (name != null) {
					for (int i = 0; i < m.length; i++) {
						m[i].setName(name);
						m[i].setValue("library member", "true", true);
					}
				}
				
				WBSharePreview preview = ((WBSharePreview)frame.getPreview());
				// Set before the add so that the frame's later linkable marking, which never
				// overwrites, leaves these members not linkable.
				preview.setVisualMemberLinkable(m, false);
				frame.add(m, p2, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.showErrorDialog(frame, Strings.getDefaultStrings().get("LibraryPanel.ImageRetrieveError"));
		}
	}
}
