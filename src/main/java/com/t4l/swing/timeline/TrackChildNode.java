/*
 * A leaf node standing for the single entry of a SimpleTimelineTrack: it has no children, its
 * parent is always the owning track, and its name is read from that track.
 */
package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNode;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

final class TrackChildNode extends DocumentNode {
    final SimpleTimelineTrack track;

    TrackChildNode(final SimpleTimelineTrack track) {
        this.track = track;
    }

    //from documentnode
    public Enumeration children() {
        // Reuses the track class's shared empty enumeration instead of making a new one.
        return SimpleTimelineTrack.emptyEnumeration;
    }

    public boolean getAllowsChildren() {
        return false;
    }

    public DocumentNode getChildAt(int index) {
        return null;
    }

    public int getChildCount() {
        return 0;
    }

    public int getIndex(TreeNode node) {
        return -1;
    }

    public DocumentNode getParent() {
        // The parent is the track given to the constructor; it is fixed and cannot be reassigned.
        return track;
    }

    public boolean isLeaf() {
        return true;
    }

    /** The track's name, so the entry reads as what the track stands for. */
    public String getName() {
        return track.getName();
    }

    public DocumentNode cloneNode() {
        throw new UnsupportedOperationException("SimpleTimelineTrack.inner.cloneNode");
    }

    public String getXMLObjectType() {
        return "node";
    }

}
