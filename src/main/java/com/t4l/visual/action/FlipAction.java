/*
 * Mirrors the changed objects horizontally or vertically around a rectangle. doWork picks a
 * rectangle for each object and builds an affine transform that maps three of its corners to their
 * mirrored positions. It applies that transform to visual members, or flips the fill of plain
 * fillable objects. A mirror applied twice around the same rectangle restores the original, so
 * undoWork just runs doWork again. The rectangle computed on the first run stays in flipRects for
 * that second call.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * <p>
 * Flip selection horizontally or vertically.
 * 
 */
public class FlipAction extends Action {

    /**
     * Creates a new FlipAction.
     * @param obj DocumentNode[]
     * @param horizontal boolean to test if it is horizontal
     * @param docEditor DocumentEditor
     *
     * @throws LockedException 
     */
    public FlipAction(DocumentEditor docEditor, DocumentNode[] obj, boolean horizontal)
            throws LockedException {
        this(docEditor, obj, horizontal, (Rectangle2D)null);
    }

    /**
    * A Constructor method
    *
    * @param obj The selection that you want to flip
    * @param horizontal Whether the selection is flipped horizontally
    * @param flipRectangle The rectangle to flip around
    * @param docEditor Reference to the document editor
    *
    * @exception LockedException
    */
    public FlipAction(DocumentEditor docEditor, DocumentNode[] obj, boolean horizontal, Rectangle2D flipRectangle)
            throws LockedException {
        super(docEditor, obj);
        this.horizontal = horizontal;
        // A null rectangle here makes doWork fall back to the union of the objects' bounds.
        flipRects = new Rectangle2D[]{flipRectangle};
    }
    
    /**
     * Holds one rectangle per changed object; entries that are missing or null fall back to the
     * first.
     */
    public FlipAction(DocumentEditor docEditor, DocumentNode[] obj, boolean horizontal, Rectangle2D[] flipRects)
    	throws LockedException {
    	super(docEditor, obj);
     	this.horizontal = horizontal;
        this.flipRects = flipRects;
    }

    boolean horizontal;
    Rectangle2D[] flipRects = null;

    public boolean concatenateAfter(Action action) {
        return false;
    }

    /**
     * Unions the bounds of every HasBounds entry and skips the rest; returns null when none have
     * bounds.
     */
    public Rectangle2D getBounds(Object[] obj) {
        Rectangle2D r = null;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof HasBounds) {
                if (r == null) {
                    r = ((HasBounds) obj[a]).getBounds();
                } else {
                    r = r.createUnion(((HasBounds) obj[a]).getBounds());
                }
            }
        }

        return r;
    }

    public void doWork() {
        Object[] obj = getChangedObjects();

        AffineTransform[] t = new AffineTransform[obj.length];

        // A null first entry replaces the whole array and drops any other rectangles. The union
        // stays stored, so undo flips around the same box.
        if(flipRects == null || flipRects[0] == null)
            flipRects = new Rectangle2D[]{getBounds(obj)};
        
        for (int i = 0; i < obj.length; i++) {
        	Rectangle2D flipRectangle = null;
        
        	// A single-element array applies to every object. Otherwise entry i is used when
        	// present and non-null, else entry 0.
        	if (flipRects.length != 1 && flipRects.length > i && flipRects[i] != null)
        		flipRectangle = flipRects[i];
        	else
        		flipRectangle = flipRects[0];
        		
            // The top-left, top-right and bottom-left corners fix the transform.
            Point2D oldP1 =
                new Point2D.Double(flipRectangle.getX(), flipRectangle.getY());
            Point2D oldP2 =
                new Point2D.Double(flipRectangle.getX() + flipRectangle.getWidth(), flipRectangle.getY());
            Point2D oldP3 =
                new Point2D.Double(flipRectangle.getX(), flipRectangle.getY() + flipRectangle.getHeight());

            Point2D newP1 = new Point2D.Double();
            Point2D newP2 = new Point2D.Double();
            Point2D newP3 = new Point2D.Double();

            // A vertical flip swaps the top and bottom edges, so y becomes 2*y0 + h - y; for y0 10
            // and h 20, y 12 maps to 28.
            if (!horizontal) {
                newP1.setLocation(
                    flipRectangle.getX(),
                    flipRectangle.getY() + flipRectangle.getHeight());
                newP2.setLocation(
                    flipRectangle.getX() + flipRectangle.getWidth(),
                    flipRectangle.getY() + flipRectangle.getHeight());
                newP3.setLocation(
                    flipRectangle.getX(),
                    flipRectangle.getY());
            } else {
                // A horizontal flip swaps the left and right edges, so x becomes 2*x0 + w - x;
                // with x0 10 and w 20, x 15 maps to 25.
                newP1.setLocation(
                    flipRectangle.getX() + flipRectangle.getWidth(),
                    flipRectangle.getY());
                newP2.setLocation(flipRectangle.getX(), flipRectangle.getY());
                newP3.setLocation(
                    flipRectangle.getX() + flipRectangle.getWidth(),
                    flipRectangle.getY() + flipRectangle.getHeight());
            }
            t[i] = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
        }

        for (int a = 0; a < obj.length; a++) {
            // Visual members get the whole transform. Other Fillable objects without multiple
            // fills only get their paint mirrored around their rectangle, and HasMultipleFills
            // objects or anything else stay unchanged.
            if (obj[a] instanceof VisualMember) {
                ((VisualMember) obj[a]).transform(t[a]);
            } else if (obj[a] instanceof Fillable) {
                if (!(obj[a] instanceof HasMultipleFills))
                { 
                   Rectangle2D flipRectangle = null;
                   	if (flipRects.length != 1 && flipRects.length > a && flipRects[a] != null)
                   		flipRectangle = flipRects[a];
                   	else
                   		flipRectangle = flipRects[0];
                	
                   Paint p = ((Fillable)obj[a]).getFill();
                   if (horizontal)
                   		((Fillable)obj[a]).setFill( VisualComponent.flipPaintHorizontal(p, flipRectangle) );
                   else
	               ((Fillable)obj[a]).setFill( VisualComponent.flipPaintVertical(p, flipRectangle) );
                }
            }
        }
    }

    public void undoWork() {
        doWork();
    }

    protected boolean isConsideringTree() {
        return false;
    }
}
