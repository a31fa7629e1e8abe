/*
 * A timeline track that exposes exactly one child in the document tree: a TrackChildNode created
 * with the track, which starts at time 0 and lasts the whole track duration. The tree methods all
 * answer for that single node. The timing methods accept only index 0 and throw
 * IllegalArgumentException for any other index. Duration starts at 1 and is changed only through
 * setDuration.
 */
package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNode;

import java.util.Enumeration;

public class SimpleTimelineTrack extends DocumentNode implements TimelineTrack {
    /**
     * Shared empty enumeration, also returned by TrackChildNode. Its nextElement returns null
     * instead of throwing.
     */
    public static final Enumeration emptyEnumeration = new Enumeration() {
            public boolean hasMoreElements() {return false;}
            public Object nextElement() {return null;}
        };

    DocumentNode onlyChild = new TrackChildNode(this);
    public DocumentNode cloneNode() {
        throw new UnsupportedOperationException("SimpleTimelineTrack.cloneNode");
    }

    double duration = 1;
    DocumentNode parent;
    /**
     * Each call returns a fresh enumeration that yields onlyChild once and then null.
     */
    public Enumeration children() {
        return new Enumeration() {
            boolean goneYet = false;
            public boolean hasMoreElements() {
                return !goneYet;
            }
            public Object nextElement() {
                if(!goneYet) {
                    goneYet = true;
                    return onlyChild;
                }
                return null;
            }
        };
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public DocumentNode getChildAt(int i) {
        if(i==0) {
            return onlyChild;
        } else {
            throw new IllegalArgumentException("This node only has 1 entry.");
        }
    }

    public int getChildCount() {
        return 1;
    }

    public int getIndex(DocumentNode n) {
        // Compares by identity, so only the exact child instance held here gets index 0.
        if(n == onlyChild) {
            return 0;
        } else {
            return -1;
        }
    }

    public void setParent(DocumentNode parent) {
        this.parent = parent;
    }

    public DocumentNode getParent() {
        return parent;
    }

    public String getXMLObjectType() {
        return "node";
    }

    public boolean isLeaf() {
        return false;
    }

    /**
     * The single child lasts as long as the track itself.
     */
    public double getDurationOfChild(int index) {
        if(index==0) {
            return duration;
        } else {
            throw new IllegalArgumentException("This track only has 1 entry.");
        }
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double d) {
        this.duration = d;
    }

    public double getStartTimeOfChild(int index) {
        if(index==0) {
            return 0;
        } else {
            throw new IllegalArgumentException("This track only has 1 entry.");
        }
    }
}
