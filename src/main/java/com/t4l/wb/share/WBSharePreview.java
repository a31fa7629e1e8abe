/*
 * Drops onto the share preview mark the new members linkable only when they come from outside the
 * application. The event-level drop records whether the transfer is local, the object-level drop
 * reads and resets that flag, and setVisualMemberLinkable writes the "share.linkable" value only
 * where none is set yet.
 */
package com.t4l.wb.share;

import com.t4l.doc.DocumentEditor;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderFrame;
import com.t4l.wb.WebBlenderPreview;

import java.awt.Point;
import java.awt.dnd.DropTargetDropEvent;

public class WBSharePreview extends WebBlenderPreview {
	public WBSharePreview(WebBlenderFrame frame, DocumentEditor d) {
		super(frame, d);
	}
	
	/**
	 * Set from each drop event and cleared after use, so a drop that arrives without an event
	 * counts as non-local.
	 */
	boolean localTransfer = false;
	
	public void drop(DropTargetDropEvent e) {
		localTransfer = e.isLocalTransfer();
		super.drop(e);
	}
	
	public VisualMember[] drop(Object obj, Point p, FeedbackMonitor fm) throws Exception {
		VisualMember[] m = super.drop(obj, p, fm);
		// Example: a drag inside the application gives localTransfer true, so the members are
		// marked false; a drag from another program marks them true.
		setVisualMemberLinkable(m, !localTransfer);
		localTransfer = false;
		return m;
	}
	
	/**
	 * A member that already has a "share.linkable" value keeps it, so the first marking wins.
	 */
	public void setVisualMemberLinkable(VisualMember[] m, boolean linklock) {
		for (int i=0;i<m.length;i++) {
			if (m[i].getValue("share.linkable") == null)
				m[i].setValue("share.linkable", new Boolean(linklock), true);
		}
	}
}
