/*
 * Replaces selected text boxes, including those held in scroll panes, with shapes built from them,
 * and can undo that. doWork takes each box, or its enclosing scroll pane, out of the canvas as
 * ChildData and inserts the box's shape at the same index. It then selects the new shapes.
 * undoWork removes those shapes and reinserts the saved members. Shape IDs from the first run are
 * requested again on redo.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

public class ConvertTextToShapeAction extends Action {

    /**
     * Counts matches first to size the array, then copies them in their original order. With no
     * match it throws only when asked to; otherwise it returns an empty array.
     */
    public static VisualMember[] isolateTextBoxes(Object[] obj, boolean throwExceptionIfNoneFound) {
        int ctr = 0;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof VisualTextBox || obj[a] instanceof VisualScrollPane) {
                ctr++;
            }
        }
        if (ctr == 0 && throwExceptionIfNoneFound) {
            throw new RuntimeException("No shapes with active strokes were found in the current selection.");
        }

        VisualMember s[] = new VisualMember[ctr];

        ctr = 0;
        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof VisualTextBox || obj[a] instanceof VisualScrollPane) {
                s[ctr++] = (VisualMember) obj[a];
            }
        }

        return s;
    }

    public ConvertTextToShapeAction(DocumentEditor docEditor) throws LockedException {
        super(docEditor, isolateTextBoxes(docEditor.getSelectionModel().getLeafObjects(), true));
    }

    /**
     * Rebuilt on every doWork and read by undoWork to put the removed members back.
     */
    ChildData originals[];
    /**
     * A value of -1 marks an ID not yet assigned. After the first doWork, each entry holds the ID
     * of the shape made at that position, which later runs request.
     */
    long replacementIDs[];

    protected void doWork() throws Exception {
        DocumentNode obj[] = getChangedObjects();
        VisualCanvas parent = ((VisualMember) obj[0]).getCanvas();
        obj = parent.sortChildren(obj);
        DocumentNode newSelection[] = new DocumentNode[obj.length];
        originals = new ChildData[obj.length];
        if (replacementIDs == null) {
            replacementIDs = new long[originals.length];
            for (int a = 0; a < replacementIDs.length; a++) {
                replacementIDs[a] = -1;
            }
        }
        for (int a = obj.length - 1; a >= 0; a--) {
            int i = parent.getIndex(obj[a]);
            // A text box inside a scroll pane is not a direct child of the canvas, so the scroll
            // pane is the member removed and replaced at its index.
            if (i == -1) {
                if (obj[a].getParent() instanceof VisualScrollPane) {
                    obj[a] = obj[a].getParent();
                    i = parent.getIndex(obj[a]);
                }
            }

            originals[a] = new ChildData(obj[a]);
            originals[a].remove();
            double dx = 0, dy = 0;

            if (obj[a] instanceof VisualScrollPane) {
                // Child 0 of a scroll pane has to be the text box, or the cast below fails.
                obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);
            }
            VisualTextBox textBox = (VisualTextBox) obj[a];
            String text = textBox.getText();
            VisualShape s = textBox.toShape();
            s.translate(dx, dy);
            s.setStrokeActive(false);
            // The shape is named after the box's text, has no stroke, and takes the removed
            // member's index.
            s.setName(text);
            parent.insert(s, i, false);

            newSelection[a] = s;
            if (replacementIDs[a] == -1) {
                replacementIDs[a] = s.getID();
            } else {
                s.requestID(replacementIDs[a]);
            }
        }
        setSelectionAfterAction(newSelection);
    }

    protected void undoWork() throws Exception {
        DocumentNode obj[] = getSelectionAfterAction();
        VisualCanvas parent = ((VisualMember) obj[0]).getCanvas();
        parent.sortChildren(obj);
        for (int a = 0; a < obj.length; a++) {
            parent.remove((VisualShape) obj[a]);
        }
        for (int a = 0; a < originals.length; a++) {
            originals[a].reinsert();
        }
    }

    protected boolean concatenateAfter(Action earlierAction) {
        return false;
    }
}
