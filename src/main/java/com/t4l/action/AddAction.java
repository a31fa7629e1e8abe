package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

/**
 * This action represents objects being added to the screen.
 */
public class AddAction extends Action {


  public boolean isTransparent() {
    return super.isTransparent();
  }


  public boolean abortIfLocked() {
    return false;
  }

  /**
   * The action type normal when adding a visual component to its collection
   * parent.
   */
  public final static int TYPE_NORMAL = 0;

  /**
   * The action type used when the added components were pasted.
   */
  public final static int TYPE_PASTED = 1;

  /**
   * The action type used when the added components were cloned.
   */
  public final static int TYPE_CLONED = 2;

  /**
   * The action type used when the added components were dragged.
   */
  public final static int TYPE_DRAGGED = 2;

  /**
   * The action type used when the added components were captured.
   */
  public final static int TYPE_CAPTURE = 4;

  /**
   * The type of add action, one of <code>TYPE_PASTED</code>,
   * <code>TYPE_CLONED</code>, <code>TYPE_CAPTURE</code> or
   * <code>TYPE_NORMAL</code>, pertaining to how the action was triggered.
   * 
   * @see #TYPE_PASTED
   * @see #TYPE_CLONED
   * @see #TYPE_CAPTURE
   * @see #TYPE_NORMAL
   */
  int type;

  /**
   * The object in whose collection this object resides.
   */
  DocumentNode parentObject;

  /**
   * Under which parent do we save add objects.
   */
  int[] parentPosition;

  /**
   * The objects that were added, or the files they were written to.
   */
  Object child[];

  int index;

  /**
   * Instances a new object that represents the addition of nodes to their
   * parent.
   * @throws LockedException if the action cannot be created because of a
   *           locked object.
   * @param docEditor the editor of the document.
   * @param parent the parent object.
   * @param child the new elements to be added.
   * @param index the child index at which the elements are inserted.
   * @param center whether the elements are centered on a visual canvas parent.
   * @param type the type of add action.
   */
  public AddAction(DocumentEditor docEditor, DocumentNode parent,
      DocumentNode[] child, int index, boolean center, int type)
      throws LockedException {
    super(docEditor, cloneArray(child), docEditor.getSelectionModel()
        .getSelection(), cloneArray(child));
    // The parent is kept as a tree position as well as a reference; doWork and undoWork look it up
    // again through this position instead of relying on the stored reference.
    parentPosition = parent.getTreePosition();
    parentObject = parent;
    setDocument(parent.getDocument());
    // The children are copied into a new array, so replacing entries with files later never writes
    // into the caller's array.
    this.child = new Object[child.length];
    System.arraycopy(child, 0, this.child, 0, child.length);
    this.center = center;
    this.index = index;
    this.type = type;
  }

  public AddAction(DocumentEditor docEditor, DocumentNode parent,
      DocumentNode[] child, boolean center, int type) throws LockedException {
    // Appends after the existing children: a parent with 3 children receives the new elements from
    // index 3.
    this(docEditor, parent, child, parent.getChildCount(), center, type);
  }

  /**
   * Whether the added members are centered when the parent is a visual
   * canvas.
   */
  boolean center = true;

  /**
   * Instances a new object that represents the addition of a single object to
   * its collection parent at the given index.
   * @throws LockedException if the action cannot be created because of a
   *           locked object.
   * @param parent the parent object.
   * @param child the new element to be added.
   */
  public AddAction(DocumentEditor docEditor, DocumentNode parent,
      DocumentNode child, int index, boolean center, int type)
      throws LockedException {
    this(docEditor, parent, new DocumentNode[] { child }, index, center, type);
  }

  /**
   * Instances a new object that represents the addition of a single object to
   * the end of its collection parent.
   * @throws LockedException if the action cannot be created because of a
   *           locked object.
   * @param parent the parent object.
   * @param child the new element to be added.
   */
  public AddAction(DocumentEditor docEditor, DocumentNode parent,
      DocumentNode child, boolean center, int type) throws LockedException {
    this(docEditor, parent, new DocumentNode[] { child }, parent.getChildCount(), center, type);
  }

  /**
   * Instances a new object that represents the addition of objects directly
   * after the sibling of the given tree position.
   * @throws LockedException if the action cannot be created because of a
   *           locked object.
   * @param p the position whose parent receives the new elements.
   * @param child the new elements to be added.
   */
  public AddAction(DocumentEditor docEditor, TreePosition p,
      DocumentNode[] child, boolean center, int type) throws LockedException {
    // Inserts directly after the sibling: a sibling at index 2 puts the first new element at index
    // 3.
    this(docEditor, p.parent, child, p.parent.getIndex(p.sibling) + 1, center,
        type);
  }

  public int getType() {
    return type;
  }

  /**
   * Add actions are never concatenated with earlier actions.
   */
  protected boolean concatenateAfter(Action earlierAction) {
    return false;
  }

  /**
   * Inserts the children into the parent. Unless a selection after the action
   * was set explicitly, the added children become the selection.
   */
  public void doWork() {
    Document doc = getDocument();
    // The parent reference is refreshed from the stored position on every run, including redo.
    parentObject = doc.getObjectAtPosition(parentPosition);
    long parentID = -1;
    if (parentObject != null) {
      parentID = parentObject.getID();
    }
    // Collect any file information that fed into the construction of this
    // action
    File[] files = new File[child.length];
    // On redo the entries are files written by an earlier run; they are read back into nodes, and
    // each file is remembered so it is reused later instead of being written again.
    for (int i = 0; i < child.length; i++) {
      if (child[i] instanceof File) {
        files[i] = (File) child[i];
        child[i] = readObject((File) child[i]);
      }
    }
    // Insert the objects and then resolve their requested IDs if this is a redo
    DefaultTreeModel model = getTreeModel();
    TreePosition p = TreePosition.forChildIndex(parentObject, index);
    DocumentNode[] tm = new DocumentNode[child.length];
    for (int i = 0; i < tm.length; i++) {
      tm[i] = (DocumentNode) child[i];
    }
    p.insertNode(tm, model, false);
    // Centering happens only under a VisualCanvas parent with center set, and each child must then
    // be a VisualMember or the cast fails.
    for (int i = child.length - 1; i >= 0; i--) {
      if ((parentObject instanceof VisualCanvas) && center) {
        ((VisualCanvas) parentObject).center((VisualMember) child[i]);
      }
    }
    // The added children become the selection only when no selection after the action was given
    // explicitly.
    if (!selectionAfterActionDefined) {
      setSelectionAfterAction(getPath(child));
      selectionAfterActionDefined = false;
    }
    // IDs are restored, and the children turned back into files, only when the parent has an ID or
    // is the root; otherwise child keeps the nodes and their current IDs are recorded.
    if (doc != null
        && (parentObject.getID() != -1L || doc.getRoot() == parentObject)) {
      parentObject = null;
      boolean idsWereDefined = true;
      // The first run records the IDs the document assigned; a redo requests those same IDs, so
      // the nodes can be found again by undo and recommit.
      if (addedObjectIDs == null) // not defined
      {
        idsWereDefined = false;
        addedObjectIDs = new long[child.length];
      }
      for (int i = 0; i < child.length; i++) {
        if (!idsWereDefined) {
          addedObjectIDs[i] = ((DocumentNode) child[i]).getID();
        } else {
          ((DocumentNode) child[i]).requestID(addedObjectIDs[i]);
        }
        // Each child leaves this block as a file: the one it was read from, or a fresh copy
        // written now.
        if (files[i] != null) {
          child[i] = files[i];
        } else {
          child[i] = writeObject(child[i]);
        }
      }
    } else {
      if (addedObjectIDs == null) {
        addedObjectIDs = new long[child.length];
      }
      for (int i = 0; i < child.length; i++) {
        addedObjectIDs[i] = ((DocumentNode) child[i]).getID();
      }
    }
    // The parent ID comes first, then the added IDs: parent 7 with added 12 and 13 gives {7, 12,
    // 13}.
    objectIDs = new long[addedObjectIDs.length + 1];
    objectIDs[0] = parentID;
    System.arraycopy(addedObjectIDs, 0, objectIDs, 1, addedObjectIDs.length);
  }

  public DefaultTreeModel getTreeModel() {
    JFrame frame = docEditor.getRootFrame();
    if (frame instanceof ApplicationFrame) {
      return ((ApplicationFrame) frame).getTreeModel();
    }
    return null;
  }

  boolean selectionAfterActionDefined = false;

  public void setSelectionAfterAction(DocumentNode[] selection) {
    selectionAfterActionDefined = true;
    super.setSelectionAfterAction(selection);
  }

  /**
   * Rewrites the stored copies of the {@link #child children} from their
   * current state in the document. This method is only applicable when the
   * action is in the finished state.
   * @exception RuntimeException if this action is not in the finished state.
   */
  public void recommit() {
    // The IDs read below are recorded by doWork, so this runs only in STATE_FINISHED.
    if (getState() != STATE_FINISHED) {
      throw new RuntimeException(
          "This method can only be called on an action in the finished state.");
    }
    Document doc = getDocument();
    for (int i = 0; i < child.length; i++) {
      // Each node is found by its recorded ID, so the new copy reflects its current state in the
      // document.
      child[i] = writeObject(doc.getObjectID(addedObjectIDs[i]));
    }
  }

  /**
   * Holds the object IDs of the added objects, stored here at the time the
   * nodes are first added and then used to find them again on redo, undo and
   * recommit.
   */
  long[] addedObjectIDs = null;

  /**
   * This method removes anything that was added by the action, storing the
   * removed children as files. The parent object is found again through the
   * recorded tree position.
   */
  public void undoWork() {
    Document doc = getDocument();
    DefaultTreeModel model = getTreeModel();
    parentObject = doc.getObjectAtPosition(parentPosition);
    // Each entry ends as a file: a node still held is written out, and an existing file is kept.
    for (int i = child.length - 1; i >= 0; i--) {
      File file = null;
      if (child[i] instanceof DocumentNode) {
        file = writeObject(child[i]);
      } else if (child[i] instanceof File) {
        file = (File) child[i];
      }
      DocumentNode obj = null;
      if (!(child[i] instanceof DocumentNode)) {
        obj = doc.getObjectID(addedObjectIDs[i]);
      }
      if (file != null) {
        child[i] = file;
      } else {
        child[i] = writeObject(obj);
      }
    }
    // Nodes are removed by recorded ID, so the nodes currently in the document are removed, not
    // the stored copies.
    DocumentNode[] addedNodes = new DocumentNode[addedObjectIDs.length];
    for (int i = 0; i < addedObjectIDs.length; i++) {
      addedNodes[i] = doc.getObjectID(addedObjectIDs[i]);
    }
    TreePosition.removeNodeFromParent(model, addedNodes);
    // After undo only the parent is reported as changed.
    objectIDs = new long[] { parentObject.getID() };
    parentObject = null;
  }

}
