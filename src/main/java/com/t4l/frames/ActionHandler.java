/*
 * Turns each menu, toolbar or button event in an animation window into the matching work on that
 * window. Events are matched by identity against the window's shared actions and a few of its
 * items, and one branch runs per event. Quick edits call the window or its canvas panel directly.
 * Opening, saving, reverting, making the animation, pasting several items and adding images or
 * folders are each handed to a new worker thread. The shape width and the text-box timestamp live
 * on the handler, so they are per window; the new-animation timestamp is static on FRWindow and
 * shared by every window.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.tree.TreePath;

final class ActionHandler implements ActionListener {
	
	/**
	 * Every branch acts on this window.
	 */
	final FRWindow window;
	/**
	 * Side length in pixels for the triangle, circle and rectangle presets: 200 gives a 200x200
	 * circle or square and a triangle 200 wide.
	 */
	int width;
	/**
	 * Time in milliseconds of the last text box that was actually added; 0 lets the first request
	 * through.
	 */
	long lastAddedText;
	
	ActionHandler(FRWindow window) {
		this.window = window;
		width = 200;
		lastAddedText = 0;
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		
		// An ImageButton stays the source, so it is compared as the button itself. Any other
		// button with an Action is replaced by that Action, so a menu item and a toolbar button
		// sharing an Action reach the same branch.
		if (src instanceof ImageButton) {
		} else if (src instanceof AbstractButton) {
			Action action = ((AbstractButton) src).getAction();
			if (action != null) {
				src = action;
			}
		}
		
		
		if (src == window.actions.openBatchConverter) {
			WindowManager.preparingDialog();
			// The batch converter dialog is built on first use and kept on the window; later
			// requests only show it again.
			if (window.bcDialog == null) {
				window.bcDialog = SimpleBatchConverter.makeDialog(window, Strings.getDefaultStrings().get("BatchConverterDialogTitle"), Strings.getDefaultStrings().get("BatchConverterWelcomeText"));
			} else {
				window.bcDialog.show();
			}
		} else if (src == window.actions.doChromakeying) {
			WindowManager.preparingDialog();
			window.setProjectChromakey();
		} else if (src == window.clearGuidesItem) {
			if (window.vcp != null) {
				// Locked guides are left as they are, and nothing happens when the window has no
				// canvas panel.
				if (! window.vcp.getGuides().areLocked()) {
					window.vcp.clearGuides();
				}
			}
		} else if (src == window.actions.resize) {
			WindowManager.preparingDialog();
			// The dimension editor is created once per window and reused, so it keeps its state
			// between openings.
			if (window.canvasDimensionEditor == null) {
				window.canvasDimensionEditor = new FRCanvasDimensionEditor(window);
			}
			window.canvasDimensionEditor.showDialog();
		} else if (src == window.actions.newAnimation) {
			WindowManager.preparingDialog();
			
			// ignore requests that come in too quickly after the last new animation
			long t = System.currentTimeMillis();
			// The stored time is set 500 ms ahead (see below), so this check blocks repeats for
			// about one second after a window opens.
			if (t - FRWindow.lastNewAnimationTime < 500) {
				return;
			}
			
			// limit the number of open animations
			int openDocs = WindowManager.getOpenWindowCount();
			// With five or more windows open, an error is shown and no window is created.
			if (openDocs >= 5) {
				MessageDialog.showErrorDialog(window, Strings.getDefaultStrings().get("OpeningExceedingMaxError"));
				return;
			}
			
			FRWindow newWindow = new FRWindow();
			
			WindowManager.handleNewFrame(newWindow, true, false, false);
			// Example: if the window finishes opening at t=10000, 10500 is stored, and the next
			// request passes only when t-10500 >= 500, i.e. at t >= 11000.
			FRWindow.lastNewAnimationTime = System.currentTimeMillis() + 500;
			
		} else if (src == window.actions.openAnimation) {
			WindowManager.preparingDialog();
			Thread thread = new OpenAnimationThread(this);
			thread.start();
			
		} else if (src == window.actions.makeAnimation) {
			WindowManager.preparingDialog();
			
			// The make-animation action is disabled before its worker starts, so the toolbar
			// cannot start a second run while it stays disabled.
			window.toolbar.setEnabled(window.actions.makeAnimation, false);
			
			Thread thread = new MakeAnimationThread(this);
			thread.start();
			
		} else if (src == window.actions.stepNext) {
			// Selects the following frame through the document editor's selection model. Nothing
			// happens when there is no canvas or the current one is the last.
			VisualCanvas vc = window.vcp.getCanvas();
			if (vc != null) {
				vc = vc.getNextCanvas();
				if (vc != null) {
					window.docEditor.getSelectionModel().setSelection(new DocumentNode[] {vc});
				}
			}
			
		} else if (src == window.actions.collapse) {
			window.frameTree.collapseNodes();
			window.updateMenus();
		} else if (src == window.actions.expand) {
			window.frameTree.expandNodes();
			window.updateMenus();
			
		} else if (src == window.actions.addShape || src == window.actions.addAudio) {
			
		} else if (src == window.actions.stepPrev) {
			VisualCanvas vc = window.vcp.getCanvas();
			if (vc != null) {
				vc = vc.getPreviousCanvas();
				if (vc != null) {
					window.docEditor.getSelectionModel().setSelection(new DocumentNode[] {vc});
				}
			}
		} else if (src == window.actions.rename) {
			// Tab 0 renames the lead node in the frame tree. Any other tab renames the lead cell
			// in the storyboard list, and -1 means there is nothing selected.
			if (window.leftTabs.getSelectedIndex() == 0) {
				TreePath path = window.frameTree.getLeadSelectionPath();
				if (path == null) return;
				window.frameTree.startEditingAtPath(path);
			} else {
				int i = window.storyboard.list.getLeadSelectionIndex();
				if (i == -1) return;
				
				window.storyboard.list.editCellName(i);
			}
			
		} else if (src == window.actions.cut) {
			window.cut();
		} else if (src == window.actions.copy) {
			window.copy();
		} else if (src == window.actions.paste) {
			window.paste();
			
		} else if (src == window.actions.pasteMultiple) {
			
			Thread thread = new PasteMultipleThread(this);
			thread.start();
			
		} else if (src == window.actions.selectAll) {
			window.selectAll();
			
		} else if (src == window.actions.selectSimilar) {
			window.selectSimilar();
			
		} else if (src == window.actions.cropToGuides) {
			window.cropToGuides();
		} else if (src == window.actions.transition) {
			window.rightTabs.setSelectedIndex(0);
			window.transitionPanel.activate();
			
		} else if (src == window.actions.textEffect) {
			window.rightTabs.setSelectedIndex(0);
			
			window.textEffectPanel.activate();
		} else if (src == window.actions.unselect) {
			window.unselect();
		} else if (src == window.actions.duplicate) {
			window.duplicate();
			
		} else if (src == window.actions.delete) {
			window.delete(false);
			
		} else if (src == window.actions.undo) {
			window.actionManager.undo();
		} else if (src == window.actions.redo) {
			window.actionManager.redo();
		} else if (src == window.actions.addFrameBlank) {
			window.addFrame(null);
		} else if (src == window.actions.addFrameFile) {
			WindowManager.preparingDialog();
			
			FilenameFilter c = new CombinedFilenameFilter(Tech4Learning.getGraphicImageMovieFileFilter(),
			Tech4Learning.getFRVBDFileFilter(), Strings.getDefaultStrings().get("SupportedFiles"));
			File file = MiscFileDialog.openFileDialog(null, window, c, Strings.getDefaultStrings().get("SupportedImageTypes"));
			if (file != null) {
				// FR documents are merged in with addFRFile; any other supported file becomes a
				// new frame.
				if (Tech4Learning.getFRVBDFileFilter().accept(file.getParentFile(), file.getName())) {
					window.addFRFile(file);
				} else {
					window.addFrame(file, true);
				}
			}
			
		} else if (src == window.actions.addFrameFolder) {
			WindowManager.preparingDialog();
			File file = MiscFileDialog.openFolderDialog(null, window, Strings.getDefaultStrings().get("ChooseFolderDialogTitle"));
			
			// A cancelled folder dialog returns null, and then no thread is started.
			if (file != null) {
				Thread thread = new AddFolderThread(this, file);
				thread.start();
			}
		} else if (src == window.actions.addShapeTriangle) {
			Polygon p = new Polygon();
			 // With width 200: the apex is (100,0), and the base y is 200*cos30°+0.5 = 173.7,
			 // truncated to 173, giving an equilateral triangle. The apex is repeated at the end
			 // to close it.
			 p.addPoint((int) (width/2+.5), 0);
			 p.addPoint(0, (int) (width*Math.cos(Math.toRadians(30.0))+.5));
			 p.addPoint(width, (int) (width*Math.cos(Math.toRadians(30.0))+.5));
			 p.addPoint((int) (width/2+.5), 0);
			VisualShape s = new VisualShape(p, true);
			window.vcp.setAction(window.actions.addShapeTriangle);
			window.vcp.setShapeMode(s);
			
		} else if (src == window.actions.addShapeCircle) {
			// The circle and the rectangle below are both width x width at the origin.
			VisualShape s = new VisualShape(new Ellipse2D.Float(0, 0, width, width), true);
			window.vcp.setAction(window.actions.addShapeCircle);
			window.vcp.setShapeMode(s);
			
		} else if (src == window.actions.addShapePolygon) {
			window.vcp.setAction(window.actions.addShapePolygon);
			window.vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
			
		} else if (src == window.actions.addShapeStar) {
			// a 100x100 five-pointed star
			Polygon star = new Polygon();
				star.addPoint(50, 0);
				star.addPoint(38, 36);
				star.addPoint(0, 36);
				star.addPoint(32, 58);
				star.addPoint(19, 94);
				star.addPoint(50, 72);
				star.addPoint(81, 94);
				star.addPoint(68, 58);
				star.addPoint(100, 36);
				star.addPoint(62, 36);
				star.addPoint(50, 0);
			
			VisualShape s = new VisualShape(star);
			// The star is handed to the panel in shape mode, like the other presets.
			window.vcp.setAction(window.actions.addShapePolygon);
			window.vcp.setShapeMode(s);
			
			
		} else if (src == window.actions.addShapeRectangle) {
			VisualShape s = new VisualShape(new Rectangle2D.Float(0, 0, width, width), true);
			window.vcp.setAction(window.actions.addShapeRectangle);
			window.vcp.setShapeMode(s);
			
		} else if (src == window.actions.addText) {
			
			// The selection is read before the new box is added, so it refers to what was selected
			// when the action fired.
			Object sel = window.getSelectionModel().getLeadingSelection();
			
			// ignore requests that come in too quickly after the last added text box
			long currentTime = System.currentTimeMillis();
			// Early returns leave lastAddedText alone, so the 500 ms window counts from the last
			// text box that was actually added.
			if (currentTime - lastAddedText < 500) return;
			
			VisualTextBox m = new VisualTextBox(FRWindow.ORIGINAL_TEXT_BOX_TEXT, true);
			
			window.formatDefaultTextbox(m);
			
			window.add(m, 0, true, true);
			window.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
			
			// offset the new text box if it would sit exactly on top of an untouched one
			if (sel instanceof VisualTextBox || sel instanceof VisualScrollPane) {
				// The new box moves by (20,20) only when the selected box still deletes its text
				// when editing begins and has the same bounds. Repeated clicks therefore step down
				// diagonally instead of stacking exactly.
				VisualMember v = (VisualMember) sel;
				boolean d = false;
				if (v instanceof VisualTextBox) {
					d = ((VisualTextBox) v).isDeleteTextWhenEditingBegins();
				} else {
					// A scroll pane is read through its first child, which is cast to
					// VisualTextBox.
					d = ((VisualTextBox) ((VisualScrollPane) v).getChildAt(0)).isDeleteTextWhenEditingBegins();
				}
				boolean s = v.getBounds().equals(m.getBounds());
				
				if (d && s) {
					m.translate(20.0, 20.0);
				}
			}
			
			lastAddedText = System.currentTimeMillis();
			
		} else if (src == window.actions.addImage) {
			WindowManager.preparingDialog();
			File file = MiscFileDialog.openFileDialog(null, window, Tech4Learning.getGraphicImageFileFilter(), Strings.getDefaultStrings().get("SupportedImageFiles"));
			
			if (file != null) {
				Thread thread = new AddImageThread(this, file);
				thread.start();
			}
			
		} else if (src == window.actions.addAudioFile) {
			WindowManager.preparingDialog();
			window.addAudioFile(null, null);
			
		} else if (src == window.actions.addAudioRecord) {
			WindowManager.preparingDialog();
			// A null result from recording means nothing is added.
			AudioEntry r = AudioUtilities.record(window);
			if (r != null) {
				window.addAudioEntry(r, null);
			}
			
		} else if (src == window.actions.saveAnimation) {
			WindowManager.preparingDialog();
			
			Thread thread = new SaveAnimationThread(this, "save");
			thread.start();
		} else if (src == window.actions.revertAnimation) {
			WindowManager.preparingDialog();
			
			Thread thread = new RevertAnimationThread(this, "save");
			thread.start();
			
		} else if (src == window.actions.saveAnimationAs) {
			WindowManager.preparingDialog();
			
			Thread t = new SaveAnimationAsThread(this);
			t.start();
		
		} else if (src == window.actions.closeAnimation) {
			WindowManager.preparingDialog();
			window.close();
			
		} else if (src == window.actions.newGroup) {
			window.createNewGroup(false);
		} else if (src == window.actions.group) {
			window.createNewGroup(true);
		} else if (src == window.actions.ungroup) {
			window.ungroup();
		} else {
			// Unmatched sources are only logged to stderr; nothing is thrown.
			System.err.println("Unrecognized action: "+src);
		}
	}
	
}
