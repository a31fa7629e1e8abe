package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.io.File;

/**
 * A AddToMultipleAction is like an AddAction, but allows you to have multiple parents for the
 * object.<p>
 *
 * It also records how the object was added (see the <code>TYPE_</code> fields).
 */
public class AddToMultipleAction_old extends Action {
	/**
	 * The object was added normally
	 */
	public static final int TYPE_NORMAL = 0;

	/**
	 * The object was pasted onto the canvas
	 */
	public static final int TYPE_PASTED = 1;

	/**
	 * The object was cloned on the canvas
	 */
	public static final int TYPE_CLONED = 2;

	/**
	 * The object was dragged on as a result of a drag action.
	 */
	public static final int TYPE_DRAGGED = 2;


	int type;
	DocumentNode[] parentObjects;

	Object[] selection;

	int[][] parentPosition;
	Object[][] child;


	int preferredindex;

	public boolean abortIfLocked() {
		return false;
	}

	boolean center = true;

	/**
	 * @param type the <code>TYPE_</code> field that describes how the object was added
	 */
	public AddToMultipleAction_old(DocumentEditor docEditor, DocumentNode[] parent, DocumentNode[] child, int index,
					   boolean center, int type) throws LockedException {
		super(docEditor, cloneArray(parent), docEditor.getSelectionModel().getSelection(), cloneArray(child));
		selection = docEditor.getSelectionModel().getSelection();

		parentPosition = new int[parent.length][];
		for (int i = 0; i < parent.length; ++i) {
			parentPosition[i] = parent[i].getTreePosition();
		}

		addedObjectIDs = new long[parent.length][];
		for (int i = 0; i < parent.length; ++i) {
			addedObjectIDs[i] = null;
		}

		parentObjects = parent;

		setDocument(parent[0].getDocument());

		this.child = new Object[parent.length][child.length];
		for (int i = 0; i < parent.length; ++i) {
			for (int j = 0; j < child.length; ++j) {
				this.child[i][j] = child[j].cloneNode();
			}
		}

		this.center = center;
		preferredindex = index;

		this.type = type;
	}

	/**
	 * @param type the <code>TYPE_</code> field that describes how the object was added
	 */
	public AddToMultipleAction_old(DocumentEditor docEditor, DocumentNode parent, DocumentNode[] child, int index,
					   boolean center, int type) throws LockedException {
		this(docEditor, new DocumentNode[]{parent}, child, index, center, type);
	}

	/**
	 * @param type the <code>TYPE_</code> field that describes how the object was added
	 */
	public AddToMultipleAction_old(DocumentEditor docEditor, DocumentNode parent, DocumentNode[] child,
					   boolean center, int type) throws LockedException {
		this(docEditor, parent, child, parent.getChildCount(), center, type);
	}

	/**
	 * @param type the <code>TYPE_</code> field that describes how the object was added
	 */
	public AddToMultipleAction_old(DocumentEditor docEditor, DocumentNode parent, DocumentNode child,
					   boolean center, int type) throws LockedException {
		this(docEditor, parent, new DocumentNode[]{child}, parent.getChildCount(), center, type);
	}


	/**
	 * Gets the <code>TYPE_</code> field of this <code>Object</code>
	 *
	 * @return the action's type
	 */
	public int getType() {
		return type;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	public void doWork() {
		Document doc = getDocument();
		for (int i = 0; i < parentObjects.length; ++i) {

			File t[] = new File[child[i].length];

			for (int a = 0; a < child[i].length; a++) {
				if (child[i][a] instanceof File) {
					t[a] = (File) child[i][a];
					child[i][a] = readObject((File) child[i][a]);
				}
			}

			DocumentNode parentObject = parentObjects[i];
			parentObject = doc.getObjectAtPosition(parentPosition[i]);

			int index = preferredindex;
			//if no position was assigned or the assigned position
			//is later than the actual position
			if (index < 0 || index > parentObject.getChildCount()) {
				index = parentObject.getChildCount();
			}
			for (int a = child[i].length - 1; a >= 0; --a) {
				DocumentNode node = (DocumentNode) child[i][a];
				if (parentObject instanceof VisualCanvas) {
					((VisualCanvas) parentObject).insert((DocumentNode) child[i][a], index, center);
				} else {
					parentObject.insert((DocumentNode) child[i][a], index);
				}
			}

			//only children of the root are uniquely identifiable
			//or are nodes who have valid IDs.
			if (doc != null) {
				if (parentObject.getID() != -1 || doc.getRoot() == parentObject) {
					parentObject = null;
				} else {
					continue;
				}
			} else {
				continue;
			}

			boolean idsWereDefined = true;

			if (addedObjectIDs[i] == null) {
				idsWereDefined = false;
				addedObjectIDs[i] = new long[child[i].length];
			}
			for (int a = 0; a < child[i].length; ++a) {
				if (!idsWereDefined) {
					addedObjectIDs[i][a] = ((DocumentNode) child[i][a]).getID();
				} else {
					((DocumentNode) child[i][a]).requestID(addedObjectIDs[i][a]);
				}

				if (t[a] != null) {
					child[i][a] = t[a];
				} else {
					child[i][a] = writeObject(child[i][a]);
				}
			}
		}
	}

	long addedObjectIDs[][] = null;

	public void undoWork() {
		Document doc = getDocument();

		for (int i = 0; i < parentObjects.length; ++i) {
			DocumentNode parentObject = parentObjects[i];
			parentObject = doc.getObjectAtPosition(parentPosition[i]);

			for (int a = child[i].length - 1; a >= 0; --a) {
				File file = null;
				if (child[i][a] instanceof DocumentNode) {
					file = writeObject(child[i][a]);
					if (addedObjectIDs[i] == null) {
						((DocumentNode) child[i][a]).removeFromParent();
					}
				}

				DocumentNode obj = null;
				if (!(child[i][a] instanceof DocumentNode)) {
					obj = doc.getObjectID(addedObjectIDs[i][a]);
				}

				if(file!=null) {
					child[i][a] = file;
				}
				else {
					child[i][a] = writeObject(obj);
				}
			}

			long objids[] = addedObjectIDs[i];
			if (objids == null) {
				continue;
			}

			for (int a = 0; a < objids.length; ++a) {
				DocumentNode obj = doc.getObjectID(addedObjectIDs[i][a]);
				if (obj instanceof DocumentNode) {
					obj.removeFromParent();
				}
			}
		}
	}
}
