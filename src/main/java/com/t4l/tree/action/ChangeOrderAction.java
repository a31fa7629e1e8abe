package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * Undoable reordering of siblings under one parent. The child order is recorded before and after
 * the move so that undoWork can put every child back in place.
 */
public class ChangeOrderAction extends Action {

    /** This type of <code>ChangeOrderAction</code> moves the children up
     * in the hierarchy.  If the <code>changedObjects</code> are not children
     * of the same parent an exception is thrown.
     */
    public static final int TYPE_MOVE_UP = 0;

    /** This type of <code>ChangeOrderAction</code> moves the children down
     * in the hierarchy.  If the <code>changedObjects</code> are not children
     * of the same parent an exception is thrown.
     */
    public static final int TYPE_MOVE_DOWN = 1;

    /** This type of <code>ChangeOrderAction</code> moves the children to
     * be at the front of its parent's children.
     * @see com.t4l.tree.DocumentNode#toFront(Object[] objects,TreeModel treeModel)
     */
    public static final int TYPE_TO_FRONT = 2;

    /** This type of <code>ChangeOrderAction</code> moves the children to
     * be at the back of its parent's children.
     * @see com.t4l.tree.DocumentNode#toBack(Object[] objects,TreeModel treeModel)
     */
    public static final int TYPE_TO_BACK = 3;

    /** This type of <code>ChangeOrderAction</code> will move the children to
     * be at a particular index of its parent's children.  The index at which
     * to insert the objects is specified with <code>insertAt</code>.
     */
    public static final int TYPE_TO_INDEX = 4;

    int type;
    /**
     * Read only for TYPE_TO_INDEX. The constructors that do not take it leave it at 0.
     */
    int insertAt;
    /**
     * The parent is kept as an ID and looked up again in undoWork through
     * getDocument().getObjectID, not held as a reference.
     */
    long parentID;
    DefaultTreeModel treeModel;

    /**
     * before holds 0..n-1. after holds, for each new position, the old index of the child now
     * there. Example: children A,B,C with C moved up give before {0,1,2} and after {0,2,1}.
     */
    Vector before;
    Vector after;

    /** Initializes the <code>ChangeOrderAction</code>.
     * <code>type</code> should be one of the following constants:
     * <ul>
     * <li><code>TYPE_MOVE_UP</code>
     * <li><code>TYPE_MOVE_DOWN</code>
     * <li><code>TYPE_TO_BACK</code>
     * <li><code>TYPE_TO_FRONT</code>
     * <li><code>TYPE_TO_INDEX</code>
     * </ul>
     * @param applicationFrame The <code>com.t4l.doc.swing.ApplicationFrame</code> that we are
     * working with.<p>
     * @param type The type of action to perform.
     *
     * @see com.t4l.tree.DocumentNode#moveUp(Object[] objects,TreeModel treeModel)
     * @see com.t4l.tree.DocumentNode#moveDown(Object[] objects,TreeModel treeModel)
     * @see com.t4l.tree.DocumentNode#toFront(Object[] objects,TreeModel treeModel)
     * @see com.t4l.tree.DocumentNode#toBack(Object[] objects,TreeModel treeModel)
     */
    public ChangeOrderAction(ApplicationFrame applicationFrame,int type,DocumentNode[] changedObjects) throws LockedException {
        super(applicationFrame.getDocumentEditor(),changedObjects);
        this.type = type;
        // Validates the array the superclass stored, not the argument itself.
        DocumentNode[] t = getChangedObjects();
        if (t.length == 0) {
            throw new RuntimeException("At least one object must be selected");
        }

        // All nodes must share one parent. doWork and undoWork rely on this and take the parent
        // from t[0] alone.
        DocumentNode parent = t[0].getParent();
        for (int i = 0; i < t.length; i++) {
            if (t[i].getParent() != parent) {
                throw new RuntimeException("All the elements of a  move up/move down command must share the same parent.");
            }
        }
        treeModel = applicationFrame.getTreeModel();
    }

    /**
     * @see #ChangeOrderAction(ApplicationFrame,int,DocumentNode[])
     */
    public ChangeOrderAction(ApplicationFrame applicationFrame,int type) throws LockedException {

        // pass generic type constructor the entire current selection
        this(applicationFrame,type,applicationFrame.getDocumentEditor().getSelectionModel().getSelection());
    }

    /** Intended for use with <code>TYPE_TO_INDEX</code>.
     */
    public ChangeOrderAction(ApplicationFrame applicationFrame,int type,int insertAt) throws LockedException {
        this(applicationFrame,type);
        this.insertAt = insertAt;
    }

    /** Intended for use with <code>TYPE_TO_INDEX</code>.
     */
    public ChangeOrderAction(ApplicationFrame applicationFrame, int type, DocumentNode[] changedObjects, int insertAt) throws LockedException {
        this(applicationFrame,type,changedObjects);
        this.insertAt = insertAt;
    }

    public boolean concatenateAfter(Action action) {
        return false;
    }

    /** Indicates whether this <code>ChangeOrderAction</code> is visual in nature, being that
     * it involves moving visual objects in the model.
     */
    public boolean isVisual() {
        return isVisual(getChangedObjects());
    }

    /** Returns whether or not movement of members of the myriad
     * provided by <code>objects</code> would produce an observable change in the
     * document.  If any of the provided objects are instances of
     * <code>VisualMember</code> then the return value will be <code>true</code>.
     */
    public static boolean isVisual(Object[] objects) {
        for (int i=0; i<objects.length; i++) {
            if (objects[i] instanceof VisualMember) {
                return true;
            }
        }
        return false;
    }

    public void doWork() {
        DocumentNode[] t = getChangedObjects();

        DocumentNode parent = t[0].getParent();
        parentID = parent.getID();
        parent.sortChildren(t);

        // Map work
        Hashtable temp = new Hashtable();
        before = new Vector();
        for (int i = 0; i < parent.getChildCount(); i++) {
            Integer i2 = new Integer(i);
            temp.put(parent.getChildAt(i), i2);
            before.add(i2);
        }
        // A type outside the five constants moves nothing, and after then equals before.
        switch (type) {
            case TYPE_MOVE_UP:
                parent.moveUp(t, treeModel);
                break;
            case TYPE_MOVE_DOWN:
                parent.moveDown(t, treeModel);
                break;
            case TYPE_TO_FRONT:
                parent.toFront(t, treeModel);
                break;
            case TYPE_TO_BACK:
                parent.toBack(t, treeModel);
                break;
            case TYPE_TO_INDEX:
                parent.toIndex(t, insertAt, treeModel);
                break;
        }

        // end map work
        after = new Vector();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // after[i] is the old index of the child that now sits at position i.
            Integer i2 = (Integer) temp.get(parent.getChildAt(i));
            after.add(i2);
        }

        setSelectionAfterAction(t);
    }


    public static String toString(Vector v) {
        return toString(v.toArray());
    }

    public static String toString(Object[] objects) {
        String s="{";
        if (objects.length==0) {
            return "{}";
        }
        if (objects.length==1) {
            return "{ " + objects[0] + " }";
        }
        s+=" "+objects[0];
        for (int i=1; i<objects.length; i++) {
            s+=", "+objects[i];
        }
        s+=" }";
        return s;
    }

    public void undoWork() {
        // Restore each child to the position it held before doWork()
        Hashtable temp = new Hashtable();
        // Taken before any reinsertion, to hand over as the selection once the undo is done.
        DocumentNode[] selectionAfterAction = getSelectionAfterAction();
        DocumentNode parent = getDocument().getObjectID(parentID);
        for (int i = 0; i < after.size(); i++) {
            Integer index = (Integer) after.get(i);
            temp.put(index, parent.getChildAt(i));
        }
        for (int i = 0; i < before.size(); i++) {
            Integer index = (Integer) before.get(i);
            DocumentNode currentChild = parent.getChildAt(i);
            DocumentNode intendedChild = ((DocumentNode) temp.get(index));
            // Runs left to right. Positions before i are already restored and the intended child
            // sits at or after i, so removing and reinserting it leaves them in place.
            if (currentChild != intendedChild) {
                TreePosition.removeNodeFromParent(treeModel, new DocumentNode[]{intendedChild});
                TreePosition tp = TreePosition.forChildIndex(parent, i);
                tp.insertNode(intendedChild, treeModel, false);
            }
        }
        setSelectionBeforeAction(selectionAfterAction);
    }
}
