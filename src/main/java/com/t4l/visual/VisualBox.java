package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

/**
 * A rectangle: the box that page editors draw as a background for other members. It is a shape
 * like any other, kept apart so editors can tell boxes from drawn shapes.
 */
public class VisualBox extends VisualShape {

	public static final long serialVersionUID = 1L;

	/**
	 * @param closed whether the outline of the box is closed.
	 */
	public VisualBox(Rectangle2D r, boolean closed) {
		super(r, closed);
	}

	public VisualBox(VisualBox b) {
		super(b);
	}

	/** Reads a box written by outputXML. */
	public VisualBox(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		super(tag, resources, fm);
	}

	public String getXMLObjectType() {
		return "box";
	}

	public DocumentNode cloneNode() {
		return new VisualBox(this);
	}
}
