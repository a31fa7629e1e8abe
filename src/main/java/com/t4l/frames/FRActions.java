/*
 * Defines the frames editor's set of Swing actions on top of ActionList. The constructor hands the
 * menu-icon flag and the listener to the base class. Java then runs the field initializers in
 * declaration order, each calling makeAction with a key and either an icon path or null.
 * getResourceFilePath supplies a resource location and getPopupArrowIcon supplies a popup arrow
 * icon.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class FRActions extends ActionList {
	@Override
	public String getResourceFilePath() {
		// A full classpath-style path from the package root, unlike the shorter icon paths used
		// below. It returns a literal rather than a field, so its result does not depend on this
		// class's fields being initialized, which matters if it is called while the base
		// constructor is still running.
		return "com/t4l/frames/resources/actionlist";
	}
	
	/**
	 * The base constructor finishes before any action field below is created, because Java runs
	 * instance field initializers only after super returns.
	 */
	public FRActions(boolean menuIcons, ActionListener listener) {
		super(menuIcons, listener);
	}
	
	/**
	 * Every key starts with "Frames.", but a key does not always match its field name:
	 * makeAnimation uses "Frames.make", openBatchConverter uses "Frames.batch", doChromakeying
	 * uses "Frames.chromakey" and addImage uses "Frames.addImageFromFile". Icon paths are relative
	 * and omit the com/t4l prefix, and null is passed where an action has no icon path.
	 */
	public final AbstractAction
		stepNext			= makeAction("Frames.stepNext", null),
		stepPrev				= makeAction("Frames.stepPrev", null),
		newAnimation 			= makeAction("Frames.newAnimation", "frames/resources/new.png"),
		openAnimation 			= makeAction("Frames.openAnimation", "frames/resources/open.png"),
		closeAnimation 			= makeAction("Frames.closeAnimation", null),
		saveAnimation 			= makeAction("Frames.saveAnimation", "frames/resources/save.png"),
		saveAnimationAs			= makeAction("Frames.saveAnimationAs", null),
		revertAnimation			= makeAction("Frames.revertAnimation", null),
		makeAnimation			= makeAction("Frames.make", "frames/resources/make.png"),
		exit					= makeAction("Frames.exit", null),
		group					= makeAction("Frames.group", null),
		ungroup					= makeAction("Frames.ungroup", null),
		undo					= makeAction("Frames.undo", "frames/resources/undo.png"),
		redo					= makeAction("Frames.redo", null),
		cut						= makeAction("Frames.cut", "frames/resources/cut.png"),
		copy					= makeAction("Frames.copy", "frames/resources/copy.png"),
		paste					= makeAction("Frames.paste", "frames/resources/paste.png"),
		pasteMultiple			= makeAction("Frames.pasteMultiple", null),
		delete					= makeAction("Frames.delete", null),
		duplicate				= makeAction("Frames.duplicate", null),
		selectAll				= makeAction("Frames.selectAll", null),
		selectSimilar			= makeAction("Frames.selectSimilar", null),
		unselect				= makeAction("Frames.unselect", null),
		preferences				= makeAction("Frames.preferences", null),
		collapse				= makeAction("Frames.collapse", null),
		expand					= makeAction("Frames.expand", null),
		addFrame				= makeAction("Frames.addFrame", "frames/resources/frame.png"),
		addFrameBlank			= makeAction("Frames.addFrameBlank", "frames/resources/buttonFrameBlank.png"),
		addFrameFile			= makeAction("Frames.addFrameFile", "frames/resources/buttonFrameFile.png"),
		addFrameFolder			= makeAction("Frames.addFrameFolder", "frames/resources/buttonFrameFolder.png"),
		addFrameCamera			= makeAction("Frames.addFrameCamera", "frames/resources/frame_camera.png"),
		addFrameP4L				= makeAction("Frames.addFrameP4L", "frames/resources/frame_pics4learning.png"),
		addFrameVBD				= makeAction("Frames.addFrameVBD", "frames/resources/frame_folder.png"),
		resize					= makeAction("Frames.resize", "frames/resources/toolbarImageSize.png"),
		openBatchConverter		= makeAction("Frames.batch", null),
		
		doChromakeying			= makeAction("Frames.chromakey", "frames/resources/toolbarChromaKey.png"),
		addText					= makeAction("Frames.addText", "frames/resources/text.png"),
		addShape				= makeAction("Frames.addShape", "frames/resources/shape.png"),
		addShapeRectangle		= makeAction("Frames.addShapeRectangle", "frames/resources/shape_square.png"),
		addShapeTriangle		= makeAction("Frames.addShapeTriangle", "frames/resources/shape_triangle.png"),
		addShapeCircle			= makeAction("Frames.addShapeCircle", "frames/resources/shape_circle.png"),
		addShapeStar			= makeAction("Frames.addShapeStar", "frames/resources/shape_star.png"),
		addShapePolygon			= makeAction("Frames.addShapePolygon", "frames/resources/shape_polygon.png"),
		addImage				= makeAction("Frames.addImageFromFile", null),
		showRulers				= makeAction("Frames.showRulers", null),
		showGuides				= makeAction("Frames.showGuides", null),
		cropToGuides			= makeAction("Frames.cropToGuides", null),
		snapGuides				= makeAction("Frames.snapGuides", null),
		lockGuides				= makeAction("Frames.lockGuides", null),
		clearGuides				= makeAction("Frames.clearGuides", null),
		addAudio				= makeAction("Frames.addAudio", "frames/resources/audio.png"),
		addAudioFile			= makeAction("Frames.addAudioFile", "frames/resources/audio_file.png"),
		addAudioRecord			= makeAction("Frames.addAudioRecord", "frames/resources/audio_record.png"),
		transition				= makeAction("Frames.transition", "frames/resources/transition.png"),
		textEffect				= makeAction("Frames.textEffect", "frames/resources/text_effects.png"),
		newGroup				= makeAction("Frames.newGroup", null),
		rename					= makeAction("Frames.rename", null);
	
	
	/**
	 * Builds the icon through Tech4Learning.getIcon on each call, using the same relative path
	 * form as the action icons; nothing here caches the result.
	 */
	public ImageIcon getPopupArrowIcon ()
	{
		return Tech4Learning.getIcon("frames/resources/popupArrow.png");
	}

}
