/*
 * Inserts one point into a VisualShape and then moves it to a requested location, so a drag can be
 * recorded as a single undoable step. The first doWork saves a file snapshot of the shape and
 * inserts the point at origPoint, recording its path and point indices. Merged later actions
 * inherit those indices and that snapshot and only move the same point. When the canvas constrains
 * its children, the point is pulled back toward origPoint until the shape's outline fits inside
 * the canvas. undoWork removes the point, restores the snapshot and sets a flag so that a redo
 * restores and inserts again.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 *<p>Adds or moves a single point on a VisualShape.</p>
 */
public class AddPointAction extends Action {

	Object eventKey;
	/**
	 * The requested location; the canvas constraint can overwrite it with the last location that
	 * fit.
	 */
	Point2D point;
	Point2D origPoint;
	/**
	 * Together with thePoint, -1 means the point has not been inserted yet.
	 */
	int thePath = -1;
	int thePoint = -1;
	File originalShape;
	boolean bestFit;

	public AddPointAction(DocumentEditor docEditor, VisualShape shape, Point2D thePoint, boolean bestFit,
					  Object eventKey) throws LockedException {
		super(docEditor, new DocumentNode[]{shape});
		this.bestFit = bestFit;
		this.point = thePoint;
		origPoint = thePoint;
		this.eventKey = eventKey;
	}

	public VisualShape getVisualShape() {
		return (VisualShape) getChangedObjects()[0];
	}

	public boolean concatenateAfter(Action action) {
		AddPointAction earlier = (AddPointAction) action;
		//don't concatenate if the eventkey wasn't specified or doesn't match
		if (earlier.eventKey == null || eventKey == null) {
			return false;
		}
		if (!earlier.eventKey.equals(eventKey)) {
					return false;
		}
		if (bestFit != earlier.bestFit) {
					return false;
		}

		// When this action already holds indices, they must name the same point as the earlier
		// action's.
		if (thePath != -1 || thePoint != -1) {
			if (thePath != earlier.thePath || thePoint != earlier.thePoint) {
				return false;
			}
		}

		// Taking the earlier indices, origin and snapshot means this action keeps moving that
		// point and keeps only its own requested location.
		thePath = earlier.thePath;
		thePoint = earlier.thePoint;
		origPoint = earlier.origPoint;
		originalShape = earlier.originalShape;

		return true;
	}

	public int getPath() {
		return thePath;
	}

	public int getPoint() {
		return thePoint;
	}

	boolean undone = false;

	public void doWork() {
		Object[] obj = getChangedObjects();
		VisualShape s = (VisualShape) obj[0];
		try {
			forceConcatenation();

			if (originalShape == null) {
				originalShape = writeObject(s);
			} else if (undone) {
				undone = false;
				s.assign(readObject(originalShape));
				thePath = -1;
				thePoint = -1;
			}

			if (thePath == -1) {
				if (bestFit) {
					// The hit info gives a path and a point index, and the new point goes right
					// after that point, so thePoint is incremented to address it.
					int[] i = s.getHitInfo(origPoint);
					thePath = i[0];
					thePoint = i[1];

					s.addPoint(thePath, thePoint + 1, (float) origPoint.getX(), (float) origPoint.getY(), true);
					++thePoint;
				} else {
					thePath = 0;
					thePoint = s.addPoint(0,
								  (float) origPoint.getX(), (float) origPoint.getY());
				}

			}
			s.setPoint(thePoint, thePath, point);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}

		VisualCanvas vc = s.getCanvas();
		if (vc == null || !vc.isConstrainingChildren()) {
			return;
		}

		r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());

		if (r.contains(
							  MiscAWT.getBounds(s.getOutline(true), null, null))) {
			return;
		}

		// Bisect from origPoint (p1) toward the request (p2). For example, with (0,0) and (100,0)
		// and t=(50,0) valid, p1 becomes (50,0), p becomes 0.75 and the next t is (87.5,0).
		Point2D p1 = (Point2D) origPoint.clone();
		Point2D p2 = (Point2D) point.clone();
		Point2D lastT = null;

		//bisect between the original and the requested point to keep the shape inside the canvas
		float p = 0.5f;
		float d = 0.25f;

		Point2D t = new Point2D.Double();
		t.setLocation(p1.getX() * (1 - p) + p2.getX() * p, p1.getY() * (1 - p) + p2.getY() * p);

		// The loop stops once consecutive trial points differ by 1e-9 or less; the two Point2D
		// objects are swapped so that no new ones are allocated.
		while (lastT == null || lastT.distance(t) > 0.000000001) {

			if (isValid(s, t)) {
				p1.setLocation(t);
				p += d;
			} else {
				p2.setLocation(t);
				p -= d;
			}
			d /= 2;
			// This is the last location that fit, or origPoint if none did.
			point = (Point2D) p1.clone();

			Point2D z = lastT;
			lastT = t;
			t = z;
			if (t == null) {
				t = new Point2D.Double();
			}

			t.setLocation(p1.getX() * (1 - p) + p2.getX() * p, p1.getY() * (1 - p) + p2.getY() * p);
		}

		try {
			// isValid left the point at the last trial, which may be outside the canvas.
			s.setPoint(thePoint, thePath, point);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private GeneralPath path;
	private Rectangle2D r2;
	private Rectangle r;

	/**
	 * This moves the point to p as a side effect and tests the outline bounds against r, which
	 * doWork must set first; path and r2 are reused buffers.
	 */
	private boolean isValid(VisualShape s, Point2D p) {
		if (path == null) {
			path = new GeneralPath();
			r2 = new Rectangle2D.Double();
		}

		try {
			s.setPoint(thePoint, thePath, p);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}

		return r.contains(
				MiscAWT.getBounds(s.getOutline(true, path), null, r2));
	}

	public void undoWork() throws Exception {
		VisualShape s = (VisualShape) getChangedObjects()[0];
		if (s == null) {
			return;
		}
		Vectorizer v = s.getVectorizer();

		// The point is deleted only while its index is still in range.
		if (s.isFinished()) {
			if (thePoint < s.getPointCount(thePath)) {
				s.deletePoint(thePoint, thePath);
			}
		} else if (v != null) {
			if (!s.isFinished()) {
				v.removePoint();
			}
		}

		s.assign(
			readObject(originalShape));
		// This tells the next doWork to restore the snapshot and insert the point again.
		undone = true;
	}
}
