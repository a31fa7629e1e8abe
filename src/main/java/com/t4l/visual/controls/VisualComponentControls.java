/*
 * Base for the editing controls of a component on a visual canvas. Editing commands return false
 * here, meaning not handled, and the bounds and cursor lookups return null, so a subclass
 * overrides only what it supports. Hit testing, event handling, painting and the consumed-event
 * notice must be supplied by the subclass.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Transform;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class VisualComponentControls {

	public boolean copySelection() {
		return false;
	}

	public boolean cutSelection() {
		return false;
	}

	/**
	 * Translates the selected object if possible by the specified offset.
	 */
	public boolean translate(double dx,double dy,Object eventKey) {
		return false;
	}

	public boolean pasteFromClipboard() {
		return false;
	}

	public boolean selectAll() {
		return false;
	}

	public boolean deleteSelection() {
		return false;
	}

	public boolean unselect() {
		return false;
	}

	public boolean duplicateSelection() {
		return false;
	}

	public Rectangle getBounds(VisualComponent c) {
		return null;
	}

	/**
	 * Returns false by default, so no drop is accepted.
	 */
	public boolean drop(Object obj[], VisualMember m[], Point2D p, int dropAction) throws LockedException {
        return false;
    }

	public abstract boolean contains(VisualComponent c,Point2D p);

	public abstract boolean processEvent(AWTEvent e,VisualMember obj,Point2D point,AffineTransform screenTransform,AffineTransform abstractTransform);

	public abstract boolean paint(Graphics2D g,VisualComponent c,AffineTransform screenTransform,AffineTransform abstractTransform);

	public abstract void eventWasConsumed(AWTEvent e);

	/**
	 * By default the given bounds pass through unchanged.
	 */
	public Rectangle2D getAdjacentControlBounds(Rectangle2D original, VisualComponent c,Transform filterTransform) {
		return original;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) { return null; }
}
