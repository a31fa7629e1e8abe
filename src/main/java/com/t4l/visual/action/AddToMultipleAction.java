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
public class AddToMultipleAction extends Action {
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
	Object[] child;


	int preferredindex;

	public boolean abortIfLocked() {
		return false;
	}

	boolean center = true;

	/**
	 * @param type the <code>TYPE_</code> field that describes how the object was added
	 */
	public AddToMultipleAction(DocumentEditor docEditor, DocumentNode[] parent, DocumentNode[] child, int index,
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

		this.child = new Object[child.length];
		for (int j = 0; j < child.length; ++j) {
			this.child[j] = child[j].cloneNode();
		}

		this.center = center;
		preferredindex = index;

		this.type = type;
	}

	/**
	 * @param type the <code>TYPE_</code> field that describes how the object was added
	 */
	public AddToMultipleAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode[] child, int index,
					   boolean center, int type) throws LockedException {
		this(docEditor, new DocumentNode[]{parent}, child, index, center, type);
	}

	/**
	 * @param type the <code>TYPE_</code> field that describes how the object was added
	 */
	public AddToMultipleAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode[] child,
					   boolean center, int type) throws LockedException {
		this(docEditor, parent, child, parent.getChildCount(), center, type);
	}

	/**
	 * @param type the <code>TYPE_</code> field that describes how the object was added
	 */
	public AddToMultipleAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode child,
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

		File t[] = new File[child.length];

		for (int a = 0; a < child.length; a++) {
			if (child[a] instanceof File) {
				t[a] = (File) child[a];
				child[a] = readObject((File) child[a]);
			}
		}

		for (int i = 0; i < parentObjects.length; ++i) {
			DocumentNode parentObject = parentObjects[i];
			parentObject = doc.getObjectAtPosition(parentPosition[i]);


			int index = preferredindex;
			//if no position was assigned or the assigned position
			//is later than the actual position
			if (index < 0 || index > parentObject.getChildCount()) {
				index = parentObject.getChildCount();
			}

			boolean idsWereDefined = true;

			if ((doc != null && (parentObject.getID() != -1 || doc.getRoot() == parentObject)|| addedObjectIDs[i] != null)) {

				if (addedObjectIDs[i] == null) {
					idsWereDefined = false;
					addedObjectIDs[i] = new long[child.length];
				}
			}

			for (int a = child.length - 1; a >= 0; --a) {
				DocumentNode node = ((DocumentNode) child[a]).cloneNode();
				if (parentObject instanceof VisualCanvas) {
					((VisualCanvas) parentObject).insert(node, index, center);
				} else {
					parentObject.insert(node, index);
				}

				if (!idsWereDefined) {
					addedObjectIDs[i][a] = node.getID();
				} else if (addedObjectIDs[i] != null) {
					node.requestID(addedObjectIDs[i][a]);
				}
			}


			//only children of the root are uniquely identifiable
			//or are nodes who have valid IDs.
			if (doc != null) {
				if (parentObject.getID() != -1 || doc.getRoot() == parentObject) {
					parentObject = null;
				}
			}
		}

		for (int a = child.length - 1; a >= 0; --a) {
			if (t[a] != null) {
				child[a] = t[a];
			} else {
				child[a] = writeObject(child[a]);
			}
		}
	}

	long addedObjectIDs[][] = null;

	public void undoWork() {
		Document doc = getDocument();

		for (int i = 0; i < parentObjects.length; ++i) {
			DocumentNode parentObject = parentObjects[i];
			parentObject = doc.getObjectAtPosition(parentPosition[i]);

			for (int a = child.length - 1; a >= 0; --a) {
				File file = null;
				if (child[a] instanceof DocumentNode) {
					file = writeObject(child[a]);
				}

				DocumentNode obj = null;
				if (!(child[a] instanceof DocumentNode)) {
					obj = doc.getObjectID(addedObjectIDs[i][a]);
				}

				if(file!=null) {
					child[a] = file;
				}
				else {
					child[a] = writeObject(obj);
				}
			}

			long objids[] = addedObjectIDs[i];

			for (int a = 0; a < objids.length; ++a) {
				DocumentNode obj = doc.getObjectID(addedObjectIDs[i][a]);
				obj.removeFromParent();
			}
		}
	}
}
