package com.t4l.frames;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;

/**
 * This thread is started once per Apply press and runs off the event dispatch thread. It reads the
 * panel's fields directly.
 */
final class TransitionApplyThread extends Thread {
	final FRTransitionPanel panel;

	TransitionApplyThread(FRTransitionPanel panel) {
		this.panel = panel;
	}

	public void run() {
	
		// Confirm with the user if the transition uses live-motion files.
		if (panel.sourceCanvases.length > 2) {
			String key = "messageDialog.transition.alter.warning";
			int choice = MessageDialog.showDialog(
				panel.w, MessageDialog.WARNING_TITLE_TEXT, MessageDialog.WARNING_ICON,
				Strings.getDefaultStrings().get("LIVE_MOTION_WARNING"), null,
				new String[]{MessageDialog.YES_TEXT, MessageDialog.NO_TEXT},
				null,
				null,
				"transition.alter.warning", true);
			// 1 is No and -1 is a dismissed dialog. Both stop without rendering.
			if (choice == 1 || choice == -1) { // Cancelled
				PreferenceManager.roaming.remove(key);
				return;
			}
			PreferenceManager.roaming.setInt(key, 0);
		}
		
			// Compute the size of the animation to render.
			Dimension size = new Dimension(panel.w.visualRoot.getWidth(), panel.w.visualRoot.getHeight());
		
			// Create the animation.
			Animation animation = panel.getAnimation(size, 0f);
		
			// Show a feedback monitor.
			FeedbackMonitor monitor = panel.w.showFeedbackMonitor(Strings.getDefaultStrings().get("TransitionsRenderingFrames"), Strings.getDefaultStrings().get("TransitionsDialogTitle"));
			// Frames are rendered at the full visual root size with no end delay. The monitor is
			// finished in finally on every path.
			try {
		
				// Create a visual canvas group.
				Color bkgnd = panel.background.getColor();
				if (!panel.backgroundButton.isSelected()) bkgnd = null;
				VisualCanvasGroup group = new VisualCanvasGroup(animation, monitor, size, null, bkgnd, true);
				group.setValue("transition", Boolean.TRUE);
				
				// Turn off chromakeying on the rendered frames if it's on globally.
				Object filterValue = 
					panel.w.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				// The instanceof check already excludes null.
				if (filterValue != null && filterValue instanceof Chromakey) {
					Chromakey projectFilter = (Chromakey) filterValue;
					if (projectFilter.isChromaKeying()) {
						VisualCanvas[] canvases = group.getAllCanvases();
						for (int i = 0; i < canvases.length; i++) {
							for (int j = 0; j < canvases[i].getChildCount(); j++) {
								// A separate MultiFilter is created for each member, with keying
								// turned off.
								MultiFilter mf = projectFilter.createAsMultiFilter();
								mf.setChromaKeying(false);
								((VisualMember) canvases[i].getChildAt(j)).setImageFilter(new ImageFilter[]{mf});
							}
						}
						
					}
				}

				monitor.setIndeterminate(true);
		
				// Create the add action.
				AddAction addAction;
				// With one or many canvases, the sources are removed and the group takes the
				// current canvas's position. The parent is read before the removal.
				if (panel.sourceCanvases.length != 2) {
					VisualCanvas canvas = panel.w.vcp.getCanvas();
					VisualCanvasGroup parent = (VisualCanvasGroup) canvas.getParent();
					// So is the position, which the removal takes away.
					int index = parent.getIndex(canvas);
		
					// Remove the current canvas from where it is.
					Action action =
						new RemoveAction(
							panel.w.getDocumentEditor(),
							panel.sourceCanvases);
					panel.w.getActionManager().perform(action);
					// Wait for the remove action to finish.
					while (action.getState() != Action.STATE_FINISHED) {
						try {
							Thread.sleep(15L);
						} catch (Exception e) {
							Thread.yield();
						}
					}
		
					// Add the animation-group where the component will go.
					addAction =
						new AddAction(
							panel.w.getDocumentEditor(),
							parent,
							group,
							index,
							false,
							0);
					addAction.setTransparent(true);
				} else { // Two-canvas transition.
					// With two canvases, both stay in place and the group goes right after the
					// first one, between the pair.
					int index =
						panel
							.sourceCanvases[0]
							.getParent()
							.getIndex(
								panel.sourceCanvases[0])
							+ 1;
					addAction =
						new AddAction(
							panel.w.getDocumentEditor(),
							(VisualCanvasGroup) panel.sourceCanvases[0].getParent(),
							group,
							index,
							false,
							0);
				}
				// Do the add action.
				panel.w.getActionManager().perform(addAction);
			} catch (LockedException e) {
				e.printStackTrace();
			} finally {
				monitor.finish();
			}
	}
}
