/*
 * Turns the stroke of each stroked selected shape into a separate filled shape. doWork builds a
 * new shape from the stroke's outline, filled with the stroke's paint and carrying the same
 * transform. It inserts that shape just after the original and turns the original's stroke off.
 * undoWork removes the new shapes and turns the strokes back on. IDs of the new shapes are
 * recorded on the first run and requested again on redo.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

public class ExtractStrokeAction extends Action {

    /**
     * Keeps only VisualShape entries whose stroke is active, in their original order, using a
     * counting pass to size the array. It throws when none match and the flag is set.
     */
    public static VisualShape[] isolateStrokedShapes(Object[] obj, boolean throwExceptionIfNoneFound) {
        int ctr = 0;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof VisualShape) {
                VisualShape v = (VisualShape) obj[a];
                if (v.isStrokeActive()) {
                    ctr++;
                }
            }
        }
        if (ctr == 0 && throwExceptionIfNoneFound) {
            throw new RuntimeException("No shapes with active strokes were found in the current selection.");
        }

        VisualShape s[] = new VisualShape[ctr];

        ctr = 0;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof VisualShape) {
                VisualShape v = (VisualShape) obj[a];
                if (v.isStrokeActive()) {
                    s[ctr++] = v;
                }
            }
        }

        return s;
    }

    public ExtractStrokeAction(DocumentEditor docEditor) throws LockedException {
        super(docEditor, isolateStrokedShapes(docEditor.getSelectionModel().getSelection(), true));
    }

    /**
     * A value of -1 means no ID has been recorded yet for that position.
     */
    long newStrokeIDs[];

    protected void doWork() throws Exception {
        DocumentNode obj[] = getChangedObjects();
        DocumentNode newSelection[] = new DocumentNode[obj.length];
        if (newStrokeIDs == null) {
            newStrokeIDs = new long[obj.length];
            Arrays.fill(newStrokeIDs, -1);
        }
        for (int a = 0; a < obj.length; a++) {
            VisualShape s = (VisualShape) obj[a];
            VisualCanvas parent = s.getCanvas();
            // The index is one past the original, so the new shape sits right after it among the
            // canvas children.
            int idx = parent.getIndex(s) + 1;
            Shape shape = s.getStrokedShape();
            VisualShape v = new VisualShape(new Area(shape));
            v.setFillActive(true);
            v.setFill(s.getStrokePaint());
            v.setStrokeActive(false);
            v.setTransform(s.getTransform());
            s.setStrokeActive(false);
            if (newStrokeIDs[a] != -1) {
                v.requestID(newStrokeIDs[a]);
            } else {
                newStrokeIDs[a] = v.getID();
            }
            DefaultTreeModel model = getTreeModel();
            TreePosition p = TreePosition.forChildIndex(parent, idx);
            p.insertNode(v, model, false);
            newSelection[a] = v;
        }
        setSelectionAfterAction(newSelection);
    }

    /**
     * Returns null when the root frame is not an ApplicationFrame; undoWork then detaches nodes
     * without the tree model.
     */
    public DefaultTreeModel getTreeModel() {
        JFrame frame = docEditor.getRootFrame();
        if (frame instanceof ApplicationFrame) {
            return ((ApplicationFrame) frame).getTreeModel();
        }
        return null;
    }

    protected void undoWork() throws Exception {
        DocumentNode obj[] = getSelectionAfterAction();
        DefaultTreeModel treeModel = getTreeModel();
        for (int a = 0; a < obj.length; a++) {
            if (treeModel != null) {
                treeModel.removeNodeFromParent(obj[a].getTreeNodeView());
            } else {
                obj[a].removeFromParent();
            }
        }
        // Every changed shape had an active stroke when the action was built, so setting it back
        // to true restores that state.
        obj = getChangedObjects();
        for (int a = 0; a < obj.length; a++) {
            ((VisualShape) obj[a]).setStrokeActive(true);
        }
    }

    protected boolean concatenateAfter(Action earlierAction) {
        return false;
    }
}
