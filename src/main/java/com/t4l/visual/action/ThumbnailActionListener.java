package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Every ActionManager registers one of these by name. When an action is done, undone or redone,
 * the thumbnails of the canvases it changed are cleared, so the page strip and the frame list
 * draw them again.
 */
public class ThumbnailActionListener implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		if (!(e.getSource() instanceof Action))
			return;
		DocumentNode[] nodes = ((Action) e.getSource()).getChangedObjects(false);
		for (int i = 0; i < nodes.length; i++) {
			VisualCanvas c = null;
			if (nodes[i] instanceof VisualCanvas)
				c = (VisualCanvas) nodes[i];
			else if (nodes[i] instanceof VisualComponent)
				c = ((VisualComponent) nodes[i]).getCanvas();
			if (c != null)
				c.clearThumbnails();
		}
	}
}
