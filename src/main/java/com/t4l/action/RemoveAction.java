package com.t4l.action;

import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

/**
 * This action represents child objects being removed from their parent
 * objects.
 * @see Action
 */
public class RemoveAction extends Action {

  /**
   * Records where a removed child lived and the file it was written to, so it
   * can be reinserted on undo.
   */
  class ChildData {

    long parentID;

    long childID;

    File childFile;

    int index;

    public ChildData(DocumentNode child) {
      // The child must have a parent when this is created, since the parent's ID is read here.
      this.parentID = child.getParent().getID();
      this.childID = child.getID();
    }

    public void remove() {
      // TODO: MAYBE CHANGE THIS TO USE SIBLING, RATHER THAN INDEX
      DocumentNode child = getDocument().getObjectID(childID);
      if (child == null) {
        throw new NullPointerException("The root contained no object with the ID " + childID);
      }
      DocumentNode parent = getDocument().getObjectID(this.parentID);
      // If the parent ID no longer resolves, the root is used instead.
      if (parent == null) {
        parent = getDocument().getRoot();
      }
      int index = parent.getIndex(child);
      // The index is updated only when the child is found under the parent; otherwise the earlier
      // value stays.
      if (index != -1) {
        this.index = index;
      }
      TreePosition.removeNodeFromParent(getTreeModel(),
          new DocumentNode[] { child });
      // The child is written out only once; a file from an earlier removal is kept.
      if (this.childFile == null) {
        this.childFile = writeObject(child);
      }
    }

    public DocumentNode reinsert() {
      DocumentNode parent = getDocument().getObjectID(this.parentID);
      if (parent == null) {
        parent = getDocument().getRoot();
      }
      boolean lockedSet = false;
      boolean origLocked = false;
      // A locked visual parent is unlocked for the insert and then set back to its earlier locked
      // state.
      if (parent instanceof VisualComponent) {
        lockedSet = true;
        origLocked = ((VisualComponent) parent).isLocked();
        ((VisualComponent) parent).setLocked(false);
      }
      DocumentNode child = (DocumentNode) readObject(this.childFile);
      TreePosition position = TreePosition.forChildIndex(parent, this.index);
      position.insertNode(child, getTreeModel(), false);
      if (lockedSet) {
        ((VisualComponent) parent).setLocked(origLocked);
      }
      // The old ID is requested, but whatever ID the child actually received is stored for the
      // next removal.
      child.requestID(this.childID);
      this.childID = child.getID();
      return child;
    }
  }

  ChildData[] data;

  public RemoveAction(DocumentEditor docEditor, DocumentNode[] children)
      throws LockedException {
    this(docEditor, children, false);
  }

  // Whether this removal is part of a cut.
  boolean cutAction;

  public DefaultTreeModel getTreeModel() {
    JFrame frame = docEditor.getRootFrame();
    if (frame instanceof ApplicationFrame) {
      return ((ApplicationFrame) frame).getTreeModel();
    }
    return null;
  }

  // Returns the unlocked visual components, audio entries and canvas groups
  // among the given objects.
  public static DocumentNode[] isolateUnlockedObjects(DocumentNode[] obj) {
    // First pass counts so the array is sized exactly; the second pass fills it in the same order.
    // Locked visual components and other node types are dropped.
    int ctr = 0;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualComponent) {
        if (!((VisualComponent) obj[i]).isLocked()) {
          ctr++;
        }
      } else if ((obj[i] instanceof AudioEntry)
          || (obj[i] instanceof VisualCanvasGroup)) {
        ctr++;
      }
    }
    DocumentNode[] unlocked = new DocumentNode[ctr];
    ctr = 0;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualComponent) {
        if (!((VisualComponent) obj[i]).isLocked()) {
          unlocked[ctr++] = obj[i];
        }
      } else if ((obj[i] instanceof AudioEntry)
          || (obj[i] instanceof VisualCanvasGroup)) {
        unlocked[ctr++] = obj[i];
      }
    }
    return unlocked;
  }

  // Keeps only the objects at the highest level of the tree among the
  // unlocked objects, dropping any whose ancestor is also listed.
  public static DocumentNode[] resolveParents(DocumentNode[] obj) {
    DocumentNode[] list = isolateUnlockedObjects(obj);
    // With zero or one object there is no ancestor to look for.
    if (list.length <= 1) {
      return list;
    }
    Vector result = new Vector();
    for (int i = 0; i < list.length; i++) {
      if (list[i] instanceof DocumentNode) {
        if (isParentInList(list[i], list)) {
          continue;
        }
        result.add(list[i]);
      } else {
        result.add(list[i]);
      }
    }
    return (DocumentNode[]) result.toArray(new DocumentNode[result.size()]);
  }

  /**
   * This method walks up the tree and returns true if any ancestor is in the
   * array.
   */
  private static boolean isParentInList(DocumentNode child, Object[] list) {
    DocumentNode parent = child.getParent();
    if (parent == null) {
      return false;
    }
    for (int i = 0; i < list.length; i++) {
      // Matches by equals, unlike getLastIndex, which uses identity.
      if (list[i].equals(parent)) {
        return true;
      }
    }
    return isParentInList(parent, list);
  }

  /**
   * Instances a new object that represents the removal of objects from their
   * parents.
   * @throws LockedException if the action cannot be created because of a
   *           locked object.
   * @throws IllegalArgumentException if an object is listed more than once or
   *           no objects remain to be removed.
   * @param docEditor the editor of the document.
   * @param children the child objects to remove.
   * @param cutAction whether the removal is part of a cut.
   */
  public RemoveAction(DocumentEditor docEditor, DocumentNode[] children,
      boolean cutAction) throws LockedException {
    // Only the top-level unlocked objects are removed; the selection before the action is every
    // unlocked object.
    super(docEditor, resolveParents(children),
        isolateUnlockedObjects(children), null);
    children = getChangedObjects();
    data = new ChildData[children.length];
    this.cutAction = cutAction;
    for (int i = 0; i < children.length; i++) {
      // A duplicate is found by identity: its first occurrence has a later index than itself.
      if (i != getLastIndex(children, children[i])) {
        throw new IllegalArgumentException(
            "At least one object was listed more than once.");
      }
      data[i] = new ChildData(children[i]);
    }
    // Checked after the loop, since an empty array never enters it.
    if (children.length == 0) {
      throw new IllegalArgumentException(Strings.getDefaultStrings().get(
          "RemoveAction.NoObjectsError"));
    }
  }

  /**
   * Returns the last index whose contained object is the argument object.
   * The return value is -1 if the object is nowhere to be found.
   * @param array the array of objects to search.
   * @param element the object to search for. The search uses equality via
   *          <code>==</code> and not {@link Object#equals(Object)}.
   */
  public static int getLastIndex(Object[] array, Object element) {
    for (int i = array.length - 1; i >= 0; i--) {
      if (array[i] == element) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Remove actions are never concatenated with earlier actions.
   */
  protected boolean concatenateAfter(Action earlierAction) {
    return false;
  }

  /**
   * Removes the children from their parents.
   */
  public void doWork() {

    // Removing from last to first and reinserting from first to last replays the recorded indices:
    // siblings in tree order at 1 and 3 are removed as 3 then 1 and reinserted as 1 then 3.
    for (int i = data.length - 1; i >= 0; i--) {
      data[i].remove();
    }

    // Clear the selection after the action if it contains a missing object
    boolean selcheck = true;
    Object selection[] = getSelectionAfterAction();
    for (int i = 0; i < selection.length; i++) {
      // A null entry means an object in the selection is missing, so the whole selection is
      // cleared.
      if (selection[i] == null) {
        selcheck = false;
        break;
      }
    }
    if (!selcheck) {
      setSelectionAfterAction(new DocumentNode[0]);
    }
  }

  /**
   * Reinserts the removed children from their stored files and selects them
   * as the selection before the action.
   */
  public void undoWork() {

    Object nodes[] = new Object[data.length];
    for (int i = 0; i < data.length; i++) {
      DocumentNode node = data[i].reinsert();
      // The reinserted node is a new object read from its file, so its ID and parent are captured
      // again for the next redo.
      data[i] = new ChildData(node);
      nodes[i] = node;
    }
    // The reinserted nodes become the selection before the action.
    setSelectionBeforeAction(getPath(nodes));
  }
}
