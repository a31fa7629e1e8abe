/*
 * Moves one point of a VisualShape's path as an undoable step, keeping the shape inside its canvas
 * when that canvas constrains its children. If the moved outline leaves the canvas rectangle,
 * doWork searches the line from the old point to the new one. It tries each candidate on the shape
 * through isValid and settles on the last position it tested. The old point is read from the shape
 * when the action is built and undo puts it back. Drags that share an event key on the same point
 * merge, so undo returns to where the drag started.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SetPointAction extends Action
{
    int pointIndex;
    int pathIndex;
    /**
     * Read from the shape when the action is built, not when doWork first runs.
     */
    Point2D oldPoint;
    /**
     * Cloned from the caller's point; doWork may replace it with the clamped position.
     */
    Point2D newPoint;
    Object eventKey;
    
    //Cached so isValid(VisualShape shape, Point2D p) doesn't
    //allocate new objects on every call.
    private GeneralPath path;            
    private Rectangle2D r2;   
    /**
     * Canvas bounds, set in doWork before the search; isValid reads it, so isValid must not run
     * before doWork assigns it.
     */
    private Rectangle r;      
    public SetPointAction(DocumentEditor docEditor, VisualShape shape,
                          int pointIndex, int pathIndex, Point2D p,
                          Object eventKey)
        throws LockedException
    {
        super(docEditor, new DocumentNode[]{shape});
        oldPoint = shape.getPoint(pointIndex, pathIndex, new Point2D.Double());
        newPoint = (Point2D) p.clone();
        this.eventKey = eventKey;
        this.pointIndex = pointIndex;
        this.pathIndex = pathIndex;
    }

    public boolean concatenateAfter(Action earlierAction)
    {
        SetPointAction earlier = (SetPointAction) earlierAction;
        if(eventKey == null || earlier.eventKey == null)
            return false;
        
        if(!earlier.eventKey.equals(eventKey))
            return false;
        
        if(earlier.pathIndex != pathIndex)
            return false;
        
        if(earlier.pointIndex != pointIndex)
            return false;
        
        // Needs equal non-null event keys and the same path and point index; the earliest old
        // point is kept.
        oldPoint = earlier.oldPoint;
        return true;
    }

    public void doWork()
        throws NoninvertibleTransformException
    {
        VisualShape shape = (VisualShape) getChangedObjects()[0];
        try
        {
            shape.setPoint(pointIndex, pathIndex, newPoint);
        }
        catch(RuntimeException e)
        {
            // Logs the indices that failed, then rethrows the same exception.
            System.err.println("pointIndex=" + pointIndex + " pathIndex=" + pathIndex);
            throw e;
        }
        VisualCanvas vc = shape.getCanvas();
        if(vc != null)
        {
            if(vc.isConstrainingChildren())
            {
                r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
                // If the whole outline already fits, the unclamped point stands.
                if(r.contains(MiscAWT.getBounds(shape.getOutline(true), null, null)))
                    return;
                //Bisect between the old and new point to find the
                //closest point that keeps the shape inside the canvas.
                Point2D lastT = null;
                Point2D p1 = (Point2D) oldPoint.clone();
                Point2D p2 = (Point2D) newPoint.clone();
                // The search starts halfway. A valid candidate moves p1 to it and raises the
                // fraction, an invalid one moves p2 and lowers it, and the step halves each round:
                // 0.25, then 0.125, and so on.
                float fraction = 0.5f;
                float step = 0.25f;
                Point2D t = new Point2D.Double();
                t.setLocation((p1.getX() * (1 - fraction)) + (p2.getX() * fraction),
                              (p1.getY() * (1 - fraction)) + (p2.getY() * fraction));
                while(lastT == null || lastT.distance(t) > 0.000000001)
                {
                    if(isValid(shape, t))
                    {
                        p1.setLocation(t);
                        fraction += step;
                    }
                    else
                    {
                        p2.setLocation(t);
                        fraction -= step;
                    }
                    step = step / 2f;
                    // newPoint always ends up referring to lastT; the two Point2D objects swap
                    // roles each round, so the object being overwritten is never newPoint.
                    newPoint = t;
                    Point2D swap = lastT;
                    lastT = t;
                    t = swap;
                    if(t == null)
                        t = new Point2D.Double();
                    t.setLocation((p1.getX() * (1 - fraction)) + (p2.getX() * fraction),
                                  (p1.getY() * (1 - fraction)) + (p2.getY() * fraction));
                }
                // isValid moved the shape's point on every test; this applies the final chosen
                // position.
                shape.setPoint(pointIndex, pathIndex, newPoint);
            }            
        }
    }
    
    private boolean isValid(VisualShape shape, Point2D p)
    {
        if(path == null)
        {
            path = new GeneralPath();
            r2 = new Rectangle2D.Double();
        }
        try
        {
            shape.setPoint(pointIndex, pathIndex, p);
        }
        catch(NoninvertibleTransformException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        // Sets the candidate on the shape as a side effect, then checks the outline's bounds,
        // computed into the reused path and r2, against r.
        return r.contains(MiscAWT.getBounds(shape.getOutline(true, path), null, r2));
    }

    public void undoWork()
        throws NoninvertibleTransformException
    {
        VisualShape shape = (VisualShape) getChangedObjects()[0];
        try
        {
            shape.setPoint(pointIndex, pathIndex, oldPoint);
        }
        catch(RuntimeException e)
        {
            System.err.println("pointIndex=" + pointIndex + " pathIndex=" + pathIndex);
            throw e;
        }
    }
}
