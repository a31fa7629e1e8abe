package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.util.Collection;
import java.util.Vector;

/**
 * This class is an action that is composed of a series of smaller actions. It
 * executes and undoes all sub-actions in sequence.
 * @see Action
 */
public class CombinedAction extends Action {

  /**
   * The array of actions represented as this object.
   */
  Action[] actions;

  public void setSelectionBeforeAction(DocumentNode[] newObjects) {
    super.setSelectionBeforeAction(newObjects);
  }

  public Action[] getActions() {
    return actions;
  }

  /**
   * Instances a new object that represents the combination of two actions.
   * This constructor shares assumptions with
   * {@link #CombinedAction(Action[])}.
   * @throws LockedException if the combined action cannot be created because
   *           of a locked object.
   * @param first the first action to be run.
   * @param second the second action to be run.
   */
  public CombinedAction(Action first, Action second) throws LockedException {
    // Same checks as the array constructor, so both actions must share one document editor.
    this(new Action[] { first, second });
  }

  /**
   * Instances a new object that represents the combination of three actions.
   * This constructor shares assumptions with
   * {@link #CombinedAction(Action[])}.
   * @throws LockedException if the combined action cannot be created because
   *           of a locked object.
   * @param first the first action to be run.
   * @param second the second action to be run.
   * @param third the third action to be run.
   */
  public CombinedAction(Action first, Action second, Action third)
      throws LockedException {
    this(new Action[] { first, second, third });
  }

  /**
   * Instances a new object that represents the combination of actions.
   * This constructor shares assumptions with
   * {@link #CombinedAction(Action[])}.
   * @throws LockedException if the combined action cannot be created because
   *           of a locked object.
   * @param actions the combination of actions to treat as one action.
   */
  public CombinedAction(Collection actions) throws LockedException {
    // The collection must hold only Action instances; anything else makes toArray throw an
    // ArrayStoreException.
    this((Action[]) actions.toArray(new Action[actions.size()]));
  }

  /**
   * Instances a new object that represents the combination of actions. All
   * the given actions must belong to the same document editor. The actions
   * are executed in the given order and undone in the reverse order.
   * @throws LockedException if the combined action cannot be created because
   *           of a locked object.
   * @throws IllegalArgumentException if the actions belong to different
   *           document editors.
   * @param actions the combination of actions to treat as one action.
   */
  public CombinedAction(Action[] actions) throws LockedException {
    // The editor and changed objects are computed from the actions before the superclass
    // constructor runs, which is why the helpers are static.
    this(combineEditors(actions), combineObjects(actions),
        actions);
  }

  /**
   * An empty array fails here with an ArrayIndexOutOfBoundsException.
   */
  private static DocumentEditor combineEditors(Action[] actions) {
    // All actions must share the same document editor
    DocumentEditor result = actions[0].getDocumentEditor();
    for (int i = 1; i < actions.length; i++) {
      // Editors are compared by identity, not by equals.
      if (actions[i].getDocumentEditor() != result) {
        throw new IllegalArgumentException("Two actions cannot be combined "
            + "if they map to different documents.");
      }
    }
    return result;
  }

  private static DocumentNode[] combineObjects(Action[] actions) {
    // Collect the distinct changed objects of all actions
    Vector result = new Vector();
    for (int i = 0; i < actions.length; i++) {
      DocumentNode[] nodes = actions[i].getChangedObjects(false);
      for (int j = 0; j < nodes.length; j++) {
        if (!result.contains(nodes[j])) {
          result.add(nodes[j]);
        }
      }
    }
    // Construct result
    return DocumentNodeUtils.toDocumentNodeArray(result);
  }

  /**
   * Instances a new object that represents the combination of actions. The
   * actions are executed in the given order and undone in the reverse order.
   * @throws LockedException if the combined action cannot be created because
   *           of a locked object.
   * @param docEditor the editor of the document the actions apply to.
   * @param objects the objects affected by the combined action.
   * @param actions the combination of actions to treat as one action.
   */
  public CombinedAction(DocumentEditor docEditor, DocumentNode[] objects,
      Action[] actions) throws LockedException {
    // The array is stored as given, not copied, so later changes by the caller show up here.
    super(docEditor, objects);
    // Store actions by direct type
    this.actions = actions;
  }

  /**
   * Returns true if {@link #actions} contains an action whose class name
   * contains the argument string.
   * @param actionClassName the name of the action class to match, or a part
   *          thereof; case is ignored.
   * @return true if the class name of any of the {@link #actions} contains
   *         the argument string.
   */
  public boolean containsAction(String actionClassName) {
    // Case-insensitive substring match on the fully qualified class name, so "add" matches
    // AddAction and a package fragment matches every action in that package.
    actionClassName = actionClassName.toLowerCase();
    for (int i = 0; i < actions.length; i++) {
      if (actions[i].getClass().getName().toLowerCase().indexOf(actionClassName) != -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Executes all actions in the {@link #actions array} in the specified order.
   * If one fails, its index and class name are printed to standard error.
   * @exception Exception if any action in the array fails.
   */
  protected void doWork() throws Exception {
    for (int i = 0; i < actions.length; i++) {
      // The exception is not caught; the finally block only prints the failing index and class,
      // and the exception still propagates with earlier actions left done.
      boolean success = false;
      try {
        actions[i].doAction();
        success = true;
      } finally {
        if (!success) {
          System.err.println("i = " + i
              + "\nactions[i].getClass().getName() = " + actions[i].getClass().getName());
        }
      }
    }
  }

  /**
   * Undoes all actions in the {@link #actions array} in the reversed order.
   * @exception Exception if any action in the array fails to be undone.
   */
  protected void undoWork() throws Exception {
    // Reverse order lets each undo see the state its own action left: actions A then B are undone
    // as B then A.
    for (int i = actions.length - 1; i >= 0; i--) {
      actions[i].undoAction();
    }
  }

  /**
   * Combined actions are never concatenated with earlier actions.
   */
  protected boolean concatenateAfter(Action earlierAction) {
    return false;
  }
}
