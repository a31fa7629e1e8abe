/*
 * Holds the given objects as a Vector while measuring and painting as one Paintable chosen from
 * the canvas provider: a canvas group's first canvas, a canvas itself, or, for a visual member,
 * the listed members that share its canvas. One such member is used directly; several are cloned
 * onto a 1000 by 1000 white VisualCanvas and grouped. getWidth, getHeight and paint all delegate
 * to that Paintable.
 */
package com.t4l.util;

import com.t4l.awt.Paintable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.Vector;

public class PaintableVector extends Vector implements Paintable, Serializable {

	public static final long serialVersionUID = 125196823462l;

	/**
	 * Transient, so serialization keeps only the elements and a deserialized instance has no
	 * Paintable.
	 */
	transient Paintable paintable;
	public PaintableVector(Object[] objects,Object canvasProvider) {
		for (int i=0; i<objects.length; i++)
			add(objects[i]);
		if (canvasProvider instanceof VisualCanvasGroup) {
			paintable = ( (VisualCanvasGroup) canvasProvider).getCanvas(0);
		}
		else if (canvasProvider instanceof VisualCanvas) {
			paintable = (VisualCanvas) canvasProvider;
		}
		else if (canvasProvider instanceof VisualMember) {
			Vector cachedMembers = new Vector();
			VisualMember member = (VisualMember) canvasProvider;
			VisualCanvas canvas = member.getCanvas();
			for (int i=0; i<objects.length; i++) {
				if (objects[i] instanceof VisualMember) {
					VisualCanvas mCanvas = ( (VisualMember) objects[i]).getCanvas();
					// A null canvas on either side also counts as a match.
					if (mCanvas == canvas || canvas == null || mCanvas == null) {
						cachedMembers.add(objects[i]);
					}
				}
			}
			// No listed member matched the provider's canvas, so there is nothing to paint.
			if (cachedMembers.size() == 0) { // couldn't find any objects that matched:
				throw new IllegalArgumentException();
			}
			else if (cachedMembers.size() == 1) { // found only one object, so no need to group
			    paintable = (Paintable) cachedMembers.get(0);
			}
			else { // found more than one, so grouping is necessary
				VisualMember[] neededMembers =  (VisualMember[])cachedMembers.toArray(new VisualMember[cachedMembers.size()]);

				VisualCanvas canvasSpoof = new VisualCanvas(Color.white,1000,1000);
				for (int i=0; i<neededMembers.length; i++) {
					// The cloneNode results, not the listed members, are placed on canvasSpoof and
					// grouped.
					neededMembers[i] = (VisualMember)neededMembers[i].cloneNode();
					canvasSpoof.add(neededMembers[i], false);
				}

				VisualGroup group = VisualGroup.createGroup(neededMembers);
				paintable = group;
			}
		}
		// Providers of any other type leave paintable unset and end here.
		if (paintable == null) {
			throw new NullPointerException("Nothing in this array was paintable.");
		}
	}

	public int getWidth() {
		return paintable.getWidth();
	}

	public int getHeight() {
		return paintable.getHeight();
	}

	/**
	 * vector IGNORES the dimensionIndependent flag
	 * @param g Graphics - the graphics used to paint the object.
	 */
	public void paint(Graphics g,boolean dimensionIndependent) {
		// The flag is always passed on as true, whatever the caller gave.
		this.paintable.paint(g,true);
	}
}
