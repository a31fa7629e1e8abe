/*
 * Groups visual members so that one fill can be set on, or read from, all of its fillable children
 * at once. setFill pushes the paint to every child that implements Fillable and then drops the
 * group's cached image so the group repaints. getFill scans the children from last to first and
 * reports the fill of the last fillable one. clone defers to the copy constructor.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.util.Hashtable;

class VisualFillableGroup extends VisualGroup  implements HasMultipleFills{

	//========================================================================================
	// STATIC CONSTANTS
	//========================================================================================

	public static final long serialVersionUID = -345122;

	//========================================================================================
	// CONSTRUCTOR
	//========================================================================================

	public  VisualFillableGroup(final Object[] path, final XMLTag tag, Hashtable resources){
		super(path, tag, resources);
	}

	protected VisualFillableGroup(final VisualGroup other){
		super(other);
	}

	public VisualFillableGroup(final VisualFillableGroup other){
		super(other);
	}

	@Override
	public void setFill(Paint fill) {
		// Children that are not Fillable are skipped, so a mixed group keeps the look of its other
		// members.
		for (int i=0; i<getChildCount(); ++i){
			VisualMember c = (VisualMember)this.getChildAt(i);
			if (c instanceof Fillable) ((Fillable)c).setFill(fill);
		}
		// The cached rendering no longer matches the new fill, so it is cleared once all children
		// have changed.
		clearCachedImage();
	}
	@Override
	public Paint getFill() {
		// Scanning backwards means the last fillable child in child order decides the result; with
		// no fillable children, null is returned.
		for (int i=this.getChildCount()-1; i>=0; --i){
			VisualMember c = (VisualMember)this.getChildAt(i);
			if (c instanceof Fillable) return ((Fillable)c).getFill();
		}
		return null;
	}

	//========================================================================================
	// COPY/CLONE SUPPORT
	//========================================================================================

	@Override
	public Object clone(){
		return new VisualFillableGroup(this);
	}
}
