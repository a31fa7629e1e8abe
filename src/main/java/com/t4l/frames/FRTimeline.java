/*
 * Timeline view for an animation window's tracks. It adds a right-click menu that mirrors the
 * window's edit items, accepts dropped files through a FileDropHandler, and picks an icon for each
 * entry. Base icons load once per class. Faded copies are built on first request into static
 * fields shared by every timeline, and each later entry of that kind reuses them.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MimicMenuItem;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import com.t4l.tree.DocumentNode;

/**
 * JTimeline subclass that handles right-click popups.
 */
public class FRTimeline extends JTimeline {
	
	/**
	 * Source of the menu items mirrored in the popup and passed on to the drop handler.
	 */
	FRWindow window;
	/**
	 * Built on the first right-click over an entry and reused afterwards.
	 */
	JPopupMenu popup;
	
	MimicMenuItem cutItem;
	MimicMenuItem copyItem;
	MimicMenuItem pasteItem;
	MimicMenuItem deleteItem;
	MimicMenuItem duplicateItem;
	
	public FRTimeline(FRWindow window, ListModel tracks,
	int limitingIndex, int fps,
	SelectionModel selectionModel,
	DocumentEditor docEditor) {
		super(tracks, limitingIndex, fps, selectionModel, docEditor);
		this.window = window;
		// Lets files be dropped onto the timeline; the handler is given this timeline.
		new DropTarget(this, new FileDropHandler(this));
	}
	
	public boolean showContextualMenu(MouseEvent e) {
		// :TODO: would be nice if it auto-selected the m there
		Object obj = getObjectAt(e.getX(), e.getY());
		// A click over no entry shows nothing and returns false; true means the popup was shown.
		if (obj==null) return false;
		
		if (popup==null) {
			cutItem = new MimicMenuItem(window.cutItem, false);
			copyItem = new MimicMenuItem(window.copyItem, false);
			pasteItem = new MimicMenuItem(window.pasteItem, false);
			deleteItem = new MimicMenuItem(window.deleteItem, false);
			duplicateItem = new MimicMenuItem(window.duplicateItem, false);
			
			popup = new JPopupMenu();
			popup.add(cutItem);
			popup.add(copyItem);
			popup.add(pasteItem);
			popup.add(deleteItem);
			popup.add(duplicateItem);
		}
		
		// Every item is updated each time the popup is shown, not only when it is built.
		cutItem.update();
		copyItem.update();
		pasteItem.update();
		deleteItem.update();
		duplicateItem.update();
		
		popup.show(this, e.getX(), e.getY());
		return true;
	}
	
	private final static Icon BLANK_FRAME_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineBlankFrame.png");
	private final static Icon GROUP_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineGroup.png");
	private final static Icon IMAGE_FRAME_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineImageFrame.png");
	private final static Icon TRANSITION_GROUP_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineTransitionGroup.png");
	private final static Icon AUDIO_ICON = Tech4Learning.getIcon("frames/resources/iconTimelineAudio.png");
	
	/**
	 * Faded versions of the icons above, each filled in once by getIconForEntry.
	 */
	private static Icon BLANK_FRAME_ICON_2;
	private static Icon GROUP_ICON_2;
	private static Icon IMAGE_FRAME_ICON_2;
	private static Icon AUDIO_ICON_2;
	private static Icon TRANSITION_GROUP_ICON_2; 
	
	
	private Icon filter(Icon icon, Object node) {
		getUI().getEntryColors(node);
		// Each icon is repainted at 70% opacity over SRC_OVER onto a transparent ARGB image of the
		// same size.
		BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
		icon.paintIcon(this, g, 0, 0);
		g.dispose();
		return new ImageIcon(bi);
	}
	
	/**
	 * This returns the Icon that corresponds to the Object that is being showed in a given TimelineEntry in a Timeline.
	 */
	public Icon getIconForEntry(DocumentNode node) {
		
		// :TODO: this should be subclassable -- other JTimelines might want different icons and that sort of thing
		if (node instanceof AudioEntry) {
			// An audio entry always gets the audio icon, checked before any canvas types.
			if (AUDIO_ICON_2 == null) AUDIO_ICON_2 = filter(AUDIO_ICON, node);
			return AUDIO_ICON_2;
		}
		
			if (node instanceof VisualCanvas) {
				VisualCanvas vc = (VisualCanvas) node;
				// A frame with no children gets the blank-frame icon; one or more children gets
				// the image-frame icon.
				if (vc.getChildCount() == 0) {
					if (BLANK_FRAME_ICON_2 == null) BLANK_FRAME_ICON_2 = filter(BLANK_FRAME_ICON, node);
					return BLANK_FRAME_ICON_2;
				} else {
					if (IMAGE_FRAME_ICON_2 == null) IMAGE_FRAME_ICON_2 = filter(IMAGE_FRAME_ICON, node);
					return IMAGE_FRAME_ICON_2;
				}
				
			} else if (node instanceof VisualCanvasGroup) {
				VisualCanvasGroup vcg = (VisualCanvasGroup) node;
				
				Object obj = vcg.getValue("transition");
				// Only a "transition" value whose text is exactly "true" picks the transition
				// icon. A null or any other value gives the plain group icon.
				if (obj != null && obj.toString().equals("true")) {
					if (TRANSITION_GROUP_ICON_2 == null) TRANSITION_GROUP_ICON_2 = filter(TRANSITION_GROUP_ICON, node);
					return TRANSITION_GROUP_ICON_2;
				} else {
					if (GROUP_ICON_2 == null) GROUP_ICON_2 = filter(GROUP_ICON, node);
					return GROUP_ICON_2;
				}
			}
		
		// Any other node type gets no icon.
		return null;
	}
	
	
}
