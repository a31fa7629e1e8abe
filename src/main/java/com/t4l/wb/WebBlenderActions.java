/*
 * Defines the WebBlender application's Swing actions as public final fields, each created by the
 * inherited makeAction from a string key and an icon resource path. It also supplies the resource
 * path and the popup arrow icon that the ActionList base asks for. The constructor only forwards
 * its two settings to ActionList, and Java runs the field initializers after super(...) returns,
 * so every makeAction call sees a fully constructed base. makeEditMenu then builds the Edit menu
 * by passing a subset of these same field instances to makeMenuItem.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.prefs.FramePreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;

public class WebBlenderActions extends ActionList
{
	/**
	 * Constant path handed back to the ActionList base on every call, whatever arguments the
	 * constructor received.
	 */
	public String getResourceFilePath()
	{
		return "com/t4l/wb/resources/actionlist";
	}

	/**
	 * Passes both arguments straight to ActionList and sets no state of its own. Every field below
	 * is filled by its initializer right after this super call returns.
	 */
	public WebBlenderActions(boolean showIcons, ActionListener toolTipListener)
	{
		super(showIcons, toolTipListener);
	}
	
	/**
	 * Each action pairs a key with an icon path, or with null for actions that show no icon, such
	 * as printCurrent, exit or undo's partner redo. Keys are not unique: the whiteboard variants
	 * reuse the keys of modePlayback, modeEdit, addShape, addTable, addNetcast, addImageMovieFile
	 * and addText but take different icon files, so here the field, not the key, tells them apart.
	 * Two whiteboard icons load from doc/swing/resources rather than wb/resources, and
	 * addImageFile and addImageMovieFile share one icon file.
	 */
	public final AbstractAction
		modePlayback = makeAction("WebBlender.modePlayback", "wb/resources/bru.png"),
		modeEdit = makeAction("WebBlender.modeEdit", "wb/resources/aru.png"),
		modeFullscreen = makeAction("WebBlender.modeFullscreen", "wb/resources/buttonFullScreen.png"),
		addRectangle = makeAction("WebBlender.addRectangle", "wb/resources/cru.png"),		
		addShape = makeAction("WebBlender.addShape", "wb/resources/shape.png"),
		addTable = makeAction("WebBlender.addTable", "wb/resources/table.png"),
		whiteboardModePlayback = makeAction("WebBlender.modePlayback", "wb/resources/whiteboardHand.png"),
		whiteboardModeEdit = makeAction("WebBlender.modeEdit", "doc/swing/resources/whiteboardArrow.png"),
		whiteboardAddShape = makeAction("WebBlender.addShape", "wb/resources/whiteboardShape.png"),
		whiteboardAddTable = makeAction("WebBlender.addTable", "wb/resources/whiteboardTable.png"),
		whiteboardAddNetcast = makeAction("WebBlender.addNetcast", "wb/resources/whiteboardNetcast.png"),
		whiteboardAddImageMovieFile = makeAction("WebBlender.addImageMovieFile", "wb/resources/whiteboardImage.png"),
		whiteboardAddText = makeAction("WebBlender.addText", "doc/swing/resources/whiteboardText.png"),
		magnifyTool = makeAction("WebBlender.arrowTool", "wb/resources/toolMagnify.png"),
		handTool = makeAction("WebBlender.handTool", "wb/resources/hand.png"),
		canvasTool = makeAction("WebBlender.canvasTool", "wb/resources/canvas.png"),
		arrowTool = makeAction("WebBlender.arrowTool", "wb/resources/arrow.png"),
		addFrame = makeAction("WebBlender.addFrame", "wb/resources/frame.png"),
		addImageFile = makeAction("WebBlender.addImageFile", "wb/resources/toolImage.png"),
		addImageMovieFile = makeAction("WebBlender.addImageMovieFile", "wb/resources/toolImage.png"),
		addImage = makeAction("WebBlender.addImage", "wb/resources/image_popout.png"),
		addText = makeAction("WebBlender.addText", "wb/resources/text.png"),
		addNetcast = makeAction("WebBlender.addNetcast", "wb/resources/toolNetcast.png"),
		print = makeAction("WebBlender.print", "wb/resources/print.png"),
		printChooser = makeAction("WebBlender.printChooser", "wb/resources/print.png"),
		printCurrent = makeAction("WebBlender.printCurrent", null),
		pageOptions = makeAction("WebBlender.pageOptions", null),
		nextPage = makeAction("WebBlender.nextPage", null),
		prevPage = makeAction("WebBlender.prevPage", null),
		closeProject = makeAction("WebBlender.closeProject", null),
		exportProject = makeAction("WebBlender.exportProject", "wb/resources/toolbarPublish.png"),
		exportProjectToFile = makeAction("WebBlender.exportProjectToFile", "wb/resources/toolbarPublishLocal.png"),
		exportProjectToFTP = makeAction("WebBlender.exportProjectToFTP", "wb/resources/toolbarPublishFTP.png"),
		exportProjectToWebDav = makeAction("WebBlender.exportProjectToWebDav", "wb/resources/toolbarPublishFTP.png"),
		exportProjectToZIP = makeAction("WebBlender.exportProjectToZIP", "wb/resources/toolbarPublishBb.png"),
		exportProjectToMac = makeAction("WebBlender.exportProjectToMac", "wb/resources/toolbarDotMac.png"),
		exportPage = makeAction("WebBlender.exportPage", null),
		exportPages = makeAction("WebBlender.exportPages", null),
		exportSelection = makeAction("WebBlender.exportSelection", null),
		batchConverterItem = makeAction("WebBlender.batchConverterItem", null),
		copy = makeAction("WebBlender.copy", "wb/resources/copy.png"),
		cut = makeAction("WebBlender.cut", "wb/resources/cut.png"),
		delete = makeAction("WebBlender.delete", null),
		exit = makeAction("WebBlender.exit", null),	
		duplicate = makeAction("WebBlender.duplicate", null),
		newProject = makeAction("WebBlender.newProject", "wb/resources/new.png"),
		newThemeProject = makeAction("WebBlender.newThemeProject", null),
		openProject = makeAction("WebBlender.openProject", "wb/resources/open.png"),
		paste = makeAction("WebBlender.paste", "wb/resources/paste.png"),
		preferences = makeAction("WebBlender.preferences", null),
		redo = makeAction("WebBlender.redo", null),
		saveProject = makeAction("WebBlender.saveProject", "wb/resources/save.png"),
		saveProjectAs = makeAction("WebBlender.saveProjectAs", null),
		saveProjectAsTemplate = makeAction("WebBlender.saveProjectAsTemplate", null),	
		revertProject = makeAction("WebBlender.revertProject", null),
		selectAll = makeAction("WebBlender.selectAll", null),
		undo = makeAction("WebBlender.undo", "wb/resources/undo.png"),
		unselect = makeAction("WebBlender.unselect", null),
		addPageSub = makeAction("WebBlender.addPageSub", "wb/resources/toolbarPage.png"),
		addPage = makeAction("WebBlender.addPage", "wb/resources/toolbarPage.png"),
		addPageNew = makeAction("WebBlender.addPageNew", "wb/resources/toolbarBlankPage.png"),
		addPageFile = makeAction("WebBlender.addPageFile", "wb/resources/frame_file.png"),
		addPageFolder = makeAction("WebBlender.addPageFolder", "wb/resources/toolbarFrameFolder.png"),
		addPageProjectFile = makeAction("WebBlender.addPageProjectFile", "wb/resources/WBFile.png"),
		addPageShareProjectFile = makeAction("WebBlender.addPageShareProjectFile", "wb/resources/WBShareFile.png"),
		addPagePics = makeAction("WebBlender.addPagePics", "wb/resources/frame_pics4learning.png");

	/**
	 * Fetched through Tech4Learning.getIcon on every call; this class keeps no cached copy.
	 */
	public ImageIcon getPopupArrowIcon()
	{
		return Tech4Learning.getIcon("wb/resources/popupArrow.png");
	}
	
	/**
	 * Builds a new localized Edit menu on every call: undo and redo, a separator, then the
	 * clipboard and selection commands, each wrapped by makeMenuItem around the shared action
	 * field. The whole build holds the inherited synchronizationLock, so it cannot interleave with
	 * any other code that synchronizes on the same object.
	 */
	public JMenu makeEditMenu(JFrame appFrame)
	{
		synchronized (synchronizationLock)
		{
			JMenu editMenu = new LocalizedMenu(Strings.getDefaultStrings(), "menuEdit");

			editMenu.add(makeMenuItem(undo, false));
			editMenu.add(makeMenuItem(redo, false));
			editMenu.addSeparator();
			editMenu.add(makeMenuItem(cut, false));
			editMenu.add(makeMenuItem(copy, false));
			editMenu.add(makeMenuItem(paste, false));
			editMenu.add(makeMenuItem(delete, false));
			editMenu.add(makeMenuItem(duplicate, false));
			editMenu.add(makeMenuItem(selectAll, false));
			editMenu.add(makeMenuItem(unselect, false));
			// On a Mac the preferences action is left out of this menu, and a
			// FramePreferenceHandler tying it to appFrame is registered with PreferenceManager
			// instead, one more on each call. On other systems it becomes the last menu item, and
			// it is the only one built with true as makeMenuItem's second argument.
			if (OSTricks.usingMac)
				PreferenceManager.addPreferenceHandler(new FramePreferenceHandler(appFrame, preferences, true));
			else
				editMenu.add(makeMenuItem(preferences, true));
			return editMenu;
		}
	}

}
