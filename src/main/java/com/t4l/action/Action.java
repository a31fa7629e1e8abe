package com.t4l.action;

import com.t4l.Tech4Learning;
import com.t4l.awt.Repaintable;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.SessionManager;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.AbstractAction;

public abstract class Action extends AbstractAction implements Serializable {
/**
 * Returns true if locked components should cause an action not to execute.
 */
public boolean abortIfLocked() {
    return true;
}
/**
 * Returns true if the vcp cache needs to be cleared after this action completes.
 */
public boolean isVCPCacheDirty() {
    return false;
}
/**
 * Returns true if the work for this action runs inside the AWT working thread.
 * Most of the time, an action will and should run inside the AWT working thread.
 * If the action will negatively impact the user experience by freezing the GUI
 * then the action should be overriden to return false instead.
 */
public boolean shouldRunInsideAWT() {
    return true;
}
private boolean transparent = false;
/**
 * Returns true if the Action should be invisible, at least as far as the
 * ActionManager is concerned.
 */
public boolean isTransparent() {
    return transparent;
}
/**
 * @param b true to hide the Action object
 */
public void setTransparent(boolean b) {
    transparent = b;
}
/**
 * An optional convenience method for cloning just the contents of an array.
 */
static public DocumentNode[] cloneArray(DocumentNode[] nodes) {
    // A shallow copy: the nodes themselves are shared.
    DocumentNode[] copy = new DocumentNode[nodes.length];
    System.arraycopy(nodes, 0, copy, 0, nodes.length);
    return copy;
}
/**
 * Set once, when the action object is created.
 */
final public long when = System.currentTimeMillis();
protected DocumentEditor docEditor;
protected java.util.Vector hooks;
Repaintable repaintable;
Document document;
long[] objectIDs;
long[] selectionBeforeActionIDs;
long[] selectionAfterActionIDs;
SelectionModel selectionModel;
/**
 * Pops the previous action off the ActionManager if it is of the same class
 * and this action can be concatenated after it.
 */
protected boolean forceConcatenation() {
    // Unlike concatenate(), this checks only the class, not the changed objects, before asking
    // concatenateAfter(). On success the earlier action is popped so this one takes its place.
    // Needs docEditor, which actions built from a Repaintable lack.
    ActionManager actionManager = docEditor.getActionManager();
    Action previous = actionManager.peek();
    if (previous != null) {
        if (previous.getClass().equals(this.getClass())) { //same class
            if (concatenateAfter(previous) == true) {
                actionManager.pop();
                return true;
            }
        }
    }
    return false;
}
public com.t4l.doc.DocumentEditor getDocumentEditor() {
    return docEditor;
}
/**
 * Returns the document that the changed nodes came from, or null.
 */
public Document getDocument() {
    return document;
}
public void setDocument(Document doc) {
    document = doc;
}
/**
 * docEditor is assigned only after the delegated constructor returns, so it is null throughout
 * that constructor. Actions built from a Repaintable never get one.
 */
public Action(DocumentEditor docEditor, DocumentNode[] objects) throws LockedException {
    this(docEditor.getRepaintable(),objects,docEditor.getSelectionModel());
    this.docEditor = docEditor;
}
public Action(DocumentEditor docEditor, DocumentNode[] objects, DocumentNode[] selectionBeforeAction, DocumentNode[] selectionAfterAction) throws LockedException {
    this(docEditor.getRepaintable(),objects,docEditor.getSelectionModel(),selectionBeforeAction,selectionAfterAction);
    this.docEditor = docEditor;
}
/**
 * Selections given here replace those built by the delegated constructor. The lock check throws
 * only when every entry is locked, and the full arrays, locked entries included, are what get
 * stored.
 */
public Action(Repaintable repaintable, DocumentNode[] objects, SelectionModel undoSelectionModel, DocumentNode[] selectionBeforeAction, DocumentNode[] selectionAfterAction) throws LockedException {
    this(repaintable,objects,undoSelectionModel);
    DocumentNode[] selectionBeforeAction2 = isolateUnlockedObjects(selectionBeforeAction);
    DocumentNode[] selectionAfterAction2 = isolateUnlockedObjects(selectionAfterAction);
    if (abortIfLocked() == true) {
        if (selectionBeforeAction != null && selectionBeforeAction2.length == 0 && selectionBeforeAction.length > 0) throw new LockedException();
        if (selectionAfterAction != null && selectionAfterAction2.length == 0 && selectionAfterAction.length > 0) throw new LockedException();
    }
    setSelectionAfterAction (selectionAfterAction);
    setSelectionBeforeAction(selectionBeforeAction);
}
/**
 * Returns all DocumentNode objects within the nodes parameter that are not locked.
 */
public static DocumentNode[] isolateUnlockedObjects(DocumentNode[] objects) {
    // Returns null for null input. Nodes that are not VisualComponents, and null entries, are
    // always kept. Two passes size the result exactly.
    if (objects == null) return null;
    int ctr = 0;
    for (int i = 0; i < objects.length; ++i) {
        if (objects[i] instanceof VisualComponent == false || ((VisualComponent) objects[i]).isLocked() == false)
            ctr++;
    }
    DocumentNode[] result = new DocumentNode[ctr];
    ctr = 0;
    for (int i = 0; i < objects.length; ++i) {
        if (objects[i] instanceof VisualComponent == false || ((VisualComponent) objects[i]).isLocked() == false)
            result[ctr++] = objects[i];
    }
    return result;
}
/**
 * Shared by every action, since each constructor registers it. It reads the changed objects with
 * false, so missing IDs give null entries, which the instanceof check skips.
 */
private static ActionHook groupHook = new ActionHook() {
    public void run(Action action) {
        DocumentNode[] changed = action.getChangedObjects(false);
        for (int i = 0; i < changed.length; ++i) {
            if (changed[i] instanceof VisualComponent) {
                VisualComponent orig = (VisualComponent) changed[i];
                DocumentNode node = orig;
                VisualGroup highestGroup = null;
                while (node != null) {
                    node = node.getParent();
                    if (node instanceof VisualGroup) highestGroup = (VisualGroup) node;
                }
                if (highestGroup != null && highestGroup != orig) {
                    highestGroup.clearCachedInfo(false, true);
                    if (action.repaintable != null) action.repaintable.repaint((DocumentNode) highestGroup);
                }
            }
        }
    }
};
/**
 * Calls abortIfLocked() and isConsideringTree() during construction, before any subclass
 * constructor has run, so overrides must not depend on subclass fields. Nodes are kept only as
 * IDs, and only when the changed list and both selections all belong to one Document. Otherwise
 * objectIDs stays null and getChangedObjects() returns an empty array.
 */
public Action(Repaintable repaintable, DocumentNode[] objects, SelectionModel undoSelectionModel) throws LockedException {
    if (abortIfLocked() == true) {
        DocumentNode[] unlockedObjects = isolateUnlockedObjects(objects);
        // Throws only when every object is locked. If some are unlocked, the locked ones are
        // dropped and the action goes ahead on the rest.
        if (unlockedObjects.length == 0 && objects.length > 0) throw new LockedException();
        objects = unlockedObjects;
    }
    addActionHook(groupHook);

    DocumentNode[] selectionBeforeAction;
    DocumentNode[] selectionAfterAction;
    this.repaintable = repaintable;
    this.selectionModel = undoSelectionModel;
    if (undoSelectionModel != null) {
        selectionBeforeAction = undoSelectionModel.getSelection();
        selectionAfterAction = objects;
        if (isConsideringTree() == true) {
            //Remove the VisualMembers from the selection:
            int objectCount = objects.length;
            // VisualMembers are dropped here and come back only through the ancestry chains added
            // below.
            selectionAfterAction = remove(selectionAfterAction,VisualMember.class);
            //Now add each component's ancestry from its outermost VisualMember down:
            for (int i = 0; i < objectCount; ++i) {
                if (objects[i] instanceof ImageSelection ) {
                    selectionAfterAction = add(selectionAfterAction, new DocumentNode[] {objects[i]}, 0, 0);
                } else if (objects[i] instanceof VisualComponent) {
                    VisualComponent vc = (VisualComponent) objects[i];
                    int ctr = 0;
                    // Counts vc and all its ancestors. For vc under p under root, the loop runs
                    // three times and ctr ends at 3.
                    DocumentNode node = vc;
                    while (node != null) {
                        node = node.getParent();
                        ctr++;
                    }
                    DocumentNode[] ancestry = new DocumentNode[ctr];
                    ctr--;
                    node = vc;
                    while (node != null) {
                        ancestry[ctr--] = node;//root first
                        node = node.getParent();
                    }

                    // Finds the outermost VisualMember, counting from the root. For ancestry root,
                    // group, vc with the group a VisualMember, m1 is 1 and both group and vc are
                    // added.
                    int m1 = -1;
                    for (int j = 0; j<ancestry.length; ++j) {
                        if (ancestry[j] instanceof VisualMember) {
                            m1 = j;
                            j = ancestry.length;
                        }
                    }
                    int m2 = ancestry.length - 1;
                    if (m1 != -1) {
                        selectionAfterAction = add(selectionAfterAction, ancestry, m1, m2);
                    }

                }
            }
        }
    } else {
        selectionBeforeAction = new DocumentNode[0];
        selectionAfterAction = new DocumentNode[0];
    }

    // With no nodes at all, no IDs are stored and document stays null.
    if (objects.length + selectionBeforeAction.length + selectionAfterAction.length > 0) {
        boolean canUseRootDocument = true;
        canUseRootDocument = canUseRootDocument && considerDocument(selectionBeforeAction);
        canUseRootDocument = canUseRootDocument && considerDocument(objects);
        canUseRootDocument = canUseRootDocument && considerDocument(selectionAfterAction);
        if (canUseRootDocument == true) {
            objectIDs = new long[objects.length];
            for (int i = 0; i < objectIDs.length; ++i) {
                objectIDs[i] = objects[i].getID();
            }
            selectionBeforeActionIDs = new long[selectionBeforeAction.length];
            for (int i = 0; i < selectionBeforeActionIDs.length; ++i) {
                selectionBeforeActionIDs[i] = selectionBeforeAction[i].getID();
            }
            selectionAfterActionIDs = new long[selectionAfterAction.length];
            for (int i = 0; i < selectionAfterActionIDs.length; ++i) {
                selectionAfterActionIDs[i] = selectionAfterAction[i].getID();
            }
            objects = null;
            selectionBeforeAction = null;
            selectionAfterAction = null;
            return;
        }
    }
}
/**
 * Returns a copy of the array without the instances of the given type.
 */
private static DocumentNode[] remove(DocumentNode[] nodes, Class type) {
    // Null entries are kept, since isInstance is false for null.
    int ctr = 0;
    for (int i = 0; i < nodes.length; ++i) {
        if (!type.isInstance(nodes[i])) ctr++;
    }
    DocumentNode[] kept = new DocumentNode[ctr];
    ctr = 0;
    for (int i = 0; i < nodes.length; ++i) {
        if (!type.isInstance(nodes[i])) kept[ctr++] = nodes[i];
    }
    return kept;
}//remove()
/**
 * Combines two arrays of DocumentNode objects.  Items won't be duplicated.
 */
private static DocumentNode[] add(DocumentNode[] first, DocumentNode[] second, int from, int to) {
    // Entries of second in from..to that already occur in first are set to null in place, so the
    // caller's array is changed. Matching is by identity, not equals().
    for (int i = from; i <= to; ++i) {
        for (int j = 0; j < first.length; ++j) {
            if (first[j] == second[i]) second[i] = null;
        }
    }
    int ctr = 0;
    for (int i = from; i <= to; ++i)
        if (second[i] != null) ctr++;
    DocumentNode[] result = new DocumentNode[first.length + ctr];
    ctr = first.length;
    System.arraycopy(first, 0, result, 0, first.length);
    for (int i = from; i <= to; ++i)
        if (second[i] != null) result[ctr++] = second[i];
    return result;
}//add()
private boolean considerTree = true;
/**
 * Returns true if the ancestors of the changed objects are taken into account
 * when building the selection after the action.
 */
protected boolean isConsideringTree() {
    return considerTree;
}
/**
 * Setting this expression determines whether our objects will consider objects
 * in the parent/child relationship.
 */
public void setConsideringTree(boolean considerTree) {
    // Read only in the constructor, so changing it later does not alter the stored selection.
    this.considerTree = considerTree;
}
/**
 * The most efficient way to access an object via ID is directly through a
 * single Document object. This method helps determine whether this is the case
 */
private boolean considerDocument(DocumentNode[] nodes) {
    // Besides giving its answer, this sets document to the first node's Document if none is set
    // yet. The order of the calls in the constructor therefore decides which Document is kept.
    boolean canUseDocument = true;
    for (int i = 0; i < nodes.length; ++i) {
        if (!(nodes[i] instanceof DocumentNode)) {
            canUseDocument = false;
        } else {
            DocumentNode node = nodes[i];
            Document doc = node.getDocument();
            if (document == null) {
                if (doc != null)
                    document = doc;
                else
                    canUseDocument = false;
            } else {
                if (document != doc)
                    canUseDocument = false;
            }
        }
    }
    return canUseDocument;
}
public DocumentNode[] getChangedObjects() {
    return getChangedObjects(true);
}
/**
 * Returns the object(s) that were altered
 */
public DocumentNode[] getChangedObjects(boolean throwExceptionIfMissing) {
    // With false, IDs that no longer resolve give null entries. With true, the first missing ID is
    // printed and a NullPointerException is thrown.
    if (objectIDs == null) return new DocumentNode[0];
    DocumentNode[] changed = new DocumentNode[objectIDs.length];
    for (int i = 0; i < changed.length; ++i) {
        changed[i] = document.getObjectID(objectIDs[i]);
        if (changed[i] == null && throwExceptionIfMissing == true) {
            System.err.println("Missing object ID " + objectIDs[i]);
            throw new NullPointerException();
        }
    }
    return changed;
}
/**
 * Returns an array of DocumentNode objects that leads to the requested objects.
 * Parents and ancestors of the returned objects are also in the returned list.
 */
protected static DocumentNode[] getPath(Object[] items) {
    // Each VisualMember brings in its chain of VisualMember parents, up to the first parent that
    // is not one. Duplicates are skipped using equals().
    Vector path = new Vector();
    for (int i = 0; i < items.length; ++i) {
        if (items[i] instanceof DocumentNode) {
            if (!path.contains(items[i]))
                path.add(items[i]);
            if (items[i] instanceof VisualMember) {
                VisualMember member = (VisualMember) items[i];
                while (member.getParent() instanceof VisualMember) {
                    member = (VisualMember) member.getParent();
                    if (!path.contains(member))
                        path.add(member);
                }
            }
        }
    }
    return DocumentNodeUtils.toDocumentNodeArray(path);
}//getPath()
/**
 * Returns object(s) that were selected prior to the action. (If no selection
 * IDs were stored, then getChangedObjects() is returned instead.)
 */
public DocumentNode[] getSelectionBeforeAction() {
    try {
        if (selectionBeforeActionIDs != null) {
            DocumentNode[] nodes = new DocumentNode[selectionBeforeActionIDs.length];
            for (int i = 0; i < nodes.length; ++i) {
                nodes[i] = document.getObjectID(selectionBeforeActionIDs[i]);
            }
            return nodes;
        }
    } catch (RuntimeException e) {
        System.err.println("This occurred while processing a " + this.getClass().getName());
        throw e;
    }
    return getChangedObjects();
}
/**
 * The selection that will occur or occurred after the action was performed.
 * If the Action does not override this method, the changed objects are assumed
 * in their place.
 */
public DocumentNode[] getSelectionAfterAction() {
    if (selectionAfterActionIDs != null) {
        DocumentNode[] nodes = new DocumentNode[selectionAfterActionIDs.length];
        for (int i = 0; i < nodes.length; ++i)
            nodes[i] = document.getObjectID(selectionAfterActionIDs[i]);
        return nodes;
    } else {
        return getChangedObjects();
    }
}
protected abstract void doWork() throws Exception;
protected abstract void undoWork() throws Exception;
long lastCompleted = 0;
long lastStarted = 0;
public long getLastCompleted() {
    return lastCompleted;
}
public long getLastStarted() {
    return lastStarted;
}
/**
 * Only doAction() and undoAction() change this. STATE_WORKING lasts while doWork() or undoWork()
 * runs.
 */
private int state = 0; //0=waiting, 1=finished, 2=working, 3=undone
public static final int STATE_WAITING  = 0;
public static final int STATE_FINISHED = 1;
public static final int STATE_WORKING  = 2;
public static final int STATE_UNDONE   = 3;

protected Vector listeners;
protected Vector filesICreated;
public int getState() {
    return state;
}
protected void setLastCompleted(long newValue) {
    lastCompleted = newValue;
}
public boolean isVisual() {
    return true;
}
/**
 * Stores the IDs of the given nodes rather than the nodes themselves.
 */
public void setSelectionAfterAction(DocumentNode[] newObjects) {
    // A null argument stores an empty array, not null. getSelectionAfterAction() then returns
    // nothing instead of falling back to the changed objects. Null entries throw.
    if (newObjects == null) {
        selectionAfterActionIDs = new long[0];
    } else {
        selectionAfterActionIDs = new long[newObjects.length];
        for (int i = 0; i < newObjects.length; ++i) {
            if (newObjects[i] == null) {
                throw new NullPointerException("newObjects[" + i + "] was null");
            }
            if (getClass().equals(SetShadowAction.class) &&
                    newObjects.getClass().equals(VisualImage.class)) {
                Thread.dumpStack();
            }
            selectionAfterActionIDs[i] = newObjects[i].getID();
        }
    }
}
/**
 * Stores the IDs of the given nodes rather than the nodes themselves.
 */
protected void setSelectionBeforeAction(DocumentNode[] newObjects) {
    // Same as setSelectionAfterAction, including the empty array for null, but null entries are
    // not checked.
    if (newObjects == null) {
        selectionBeforeActionIDs = new long[0];
    } else {
        selectionBeforeActionIDs = new long[newObjects.length];
        for (int i = 0; i < newObjects.length; ++i) {
            selectionBeforeActionIDs[i] = newObjects[i].getID();
        }
    }
}
public void actionPerformed(ActionEvent e) {
}
/**
 * Performs the action, updating the selection and repainting the affected area.
 * Subclasses should implement doWork() instead.
 */
public final void doAction() throws Exception {
    // Calling this again after it has finished does nothing. After undoAction() it runs again as a
    // redo.
    if (state == STATE_FINISHED) return;

    lastStarted = System.currentTimeMillis();
    try {
        state = STATE_WORKING;
        Rectangle preSelectionBounds = null;
        DocumentNode[] preSelection = getSelectionBeforeAction();
        // Bounds are taken before doWork() because the nodes may move or vanish. The repaint below
        // covers their union with the post-action bounds.
        if (repaintable != null) {
            preSelectionBounds = repaintable.getBounds(preSelection);
        } else {
            if (Tech4Learning.isDebugging()) SessionManager.printOnce("Warning: the repaintable for a \"" + getClass().getName() + "\" was null...");
        }
        // Restores the pre-action selection before doWork(), so a redo starts from the selection
        // the action first saw.
        if (selectionModel != null) {
            selectionModel.setSelection(preSelection);
        }
        notifyCanvases(lastStarted);
        // A checked exception from doWork() is not caught below. It propagates without the log
        // line and leaves state at STATE_WORKING.
        doWork();
        state = STATE_FINISHED;

        DocumentNode[] postSelection = getSelectionAfterAction();
        if (repaintable != null) {
            Rectangle postSelectionBounds = repaintable.getBounds(postSelection);
            // Adding to dirty mutates preSelectionBounds in place into the union of both
            // rectangles.
            Rectangle dirty = preSelectionBounds;
            if (dirty == null)
                dirty = postSelectionBounds;
            else if (postSelectionBounds != null)
                dirty.add(postSelectionBounds);
            doRepaint(dirty);
        }
        lastCompleted = System.currentTimeMillis();
        if (isVCPCacheDirty() == true) clearVCPCache();
        if (selectionModel != null) {
            // IDs that no longer resolve come back as null and are stripped before the selection
            // model gets them.
            DocumentNode[] newSelection = cleanSelection(postSelection);
            selectionModel.setSelection(newSelection);
            if (newSelection.length > 0 && selectionModel.getLeadingSelection()==null) {
                selectionModel.setLeadingSelection(newSelection[0]);
            }
        }
        // Both notifications carry the start time, so canvases see one modification time for the
        // whole action.
        notifyCanvases(lastStarted);
        fireActionListeners();
        runHooks();
    } catch (RuntimeException e) {
        System.err.println("An exception occurred while performing a " + this.getClass().getName());
        throw e;
    }
}
protected void doRepaint(Rectangle dirtyBounds) {
    if (dirtyBounds != null)
        repaintable.repaint(dirtyBounds);
}
/**
 * Returns a copy of the selection without null entries.
 */
private DocumentNode[] cleanSelection(DocumentNode[] selection) {
    if (selection == null) return null;
    int ctr = 0;
    for (int i = 0; i < selection.length; ++i) {
        if (selection[i] != null) ctr++;
    }
    DocumentNode[] newSelection = new DocumentNode[ctr];
    ctr = 0;
    for (int i = 0; i < selection.length; ++i) {
        if (selection[i]!=null) newSelection[ctr++] = selection[i];
    }
    return newSelection;
}
public void addActionHook(Runnable runnable) {
    if (hooks == null)
        hooks = new Vector();
    hooks.add(runnable);
}
public void addActionHook(ActionHook runnable) {
    if (hooks == null)
        hooks = new Vector();
    hooks.add(runnable);
}
/**
 * A failing hook is logged and the remaining hooks still run. ActionHooks receive this action,
 * while plain Runnables get no argument.
 */
private void runHooks() {
    if (hooks == null) return;
    for (int i = 0; i < hooks.size(); ++i) {
        Object obj = hooks.get(i);
        try {
            if (obj instanceof ActionHook)
                ((ActionHook) obj).run(this);
            else if (obj instanceof Runnable)
                ((Runnable) obj).run();
        } catch (Throwable t) {
            ErrorManager.println(t);
        }
    }
}
/**
 * Undoes the action and restores the selection from before the action.
 */
public final void undoAction() throws Exception {
    if (state == STATE_UNDONE) return;
    lastStarted = System.currentTimeMillis();
    state = STATE_WORKING;
    Rectangle r = null;
    DocumentNode[] selection = new DocumentNode[0];
    if (selectionModel != null) selection = selectionModel.getSelection();
    // Bounds of the current selection are taken before undoWork() changes the nodes. Both that old
    // area and the restored selection are repainted.
    if (repaintable != null)
        r = repaintable.getBounds(selection);

    undoWork();

    DocumentNode[] pre = getSelectionBeforeAction();
    if (repaintable != null) {
        if (r != null)
            repaintable.repaint(r);
        repaintable.repaint(pre);
    }
    state = STATE_UNDONE;

    lastCompleted = System.currentTimeMillis();
    if (isVCPCacheDirty() == true) clearVCPCache();
    //Broadcast the undo to listeners:
    notifyCanvases(lastStarted);
    // Unlike doAction(), listeners are told before the selection is restored.
    fireActionListeners();
    if (selectionModel != null) {
        DocumentNode[] newArray = pre;
        selectionModel.setSelection(newArray);
        if (newArray.length>0&&selectionModel.getLeadingSelection()==null)
            selectionModel.setLeadingSelection(newArray[0]);
    }
    runHooks();
}
/**
 * Null entries from IDs that no longer resolve are skipped. A VisualCanvasGroup stamps every
 * canvas it holds.
 */
protected void notifyCanvases(long time) {
    Object[] changed = getChangedObjects(false);
    VisualCanvas vc = null;
    for (int i = 0; i < changed.length; ++i) {
        if (changed[i] == null) continue;
        vc = null;
        if (changed[i] instanceof VisualMember)
            vc = ((VisualMember)changed[i]).getCanvas();
        else if (changed[i] instanceof VisualCanvas)
            vc = (VisualCanvas)changed[i];
        else if (changed[i] instanceof VisualCanvasGroup) {
            VisualCanvas[] canvases = ((VisualCanvasGroup)changed[i]).getCanvases();
            for (int j = 0; j < canvases.length; ++j)
                canvases[j].setLastModifiedTime(time);
        }
        if (vc != null) {
            vc.setLastModifiedTime(time);
        }
    }
}

protected void fireActionListeners() {
    if (listeners == null) return;
    // Each listener gets its own ActionEvent with id 0 and the NAME value as its command.
    for (int i = 0; i < listeners.size(); ++i) {
        ((ActionListener) listeners.get(i)).actionPerformed(new ActionEvent((Object) this, 0, (String) getValue(Action.NAME)));
    }
}
public void addActionListener(ActionListener listener) {
    if (listeners == null) listeners = new Vector();
    listeners.add(listener);
}
public void removeActionListener(ActionListener listener) {
    if (listeners == null) return;
    listeners.remove(listener);
}
public Repaintable getRepaintable() {
    return repaintable;
}
/**
 * Uses docEditor, which only the DocumentEditor constructors set.
 */
protected void clearVCPCache() {
    Frame frame = docEditor.getRootFrame();
    if (frame instanceof ApplicationFrame) {
        ApplicationFrame af = (ApplicationFrame) frame;
        VisualCanvasPanel vcp = af.getVisualCanvasPanel();
        if (vcp != null) {
            vcp.clearCache();
        }
    }
}
public void setBasics(String name, String shortDesc, String longDesc) {
    putValue(Action.NAME, name);
    putValue(Action.SHORT_DESCRIPTION, shortDesc);
    putValue(Action.LONG_DESCRIPTION, longDesc);
}
public void setBasics(String name, String iconName, String shortDesc, String longDesc) {
    putValue(Action.NAME, name);
    if (iconName != null)
        putValue(Action.SMALL_ICON,ImageUtilities.getIcon(iconName));
    putValue(Action.SHORT_DESCRIPTION, shortDesc);
    putValue(Action.LONG_DESCRIPTION, longDesc);
}
public void setBasics(String name, Image image, String shortDesc, String longDesc) {
    putValue(Action.NAME, name);
    if (image != null)
        putValue(Action.SMALL_ICON,ImageUtilities.getIcon(image));
    putValue(Action.SHORT_DESCRIPTION, shortDesc);
    putValue(Action.LONG_DESCRIPTION, longDesc);
}

protected abstract boolean concatenateAfter(Action earlierAction);

/**
 * Returns true if this action can be merged with the given earlier action:
 * both must be of the same class and affect the same objects.
 */
public final boolean concatenate(Action earlierAction) {
    // Both actions must be of the same class. When either one changed anything, the two lists must
    // be the same length and every entry of this action's list must be found in the earlier one;
    // order is ignored. Only then is concatenateAfter() consulted.
    if (earlierAction == null) return false;
    if (earlierAction.getClass().equals(this.getClass()) == false) return false; //must be of the same class
    Object[] objects1 = getChangedObjects(false);
    Object[] objects2 = earlierAction.getChangedObjects(false);
    boolean thingsChanged = (objects1 != null && objects1.length != 0) || (objects2 != null && objects2.length != 0);
    if (thingsChanged == true) {
        if ((objects1 != null) && (objects2 != null)) {
            //both actions must affect the same DocumentNode objects
            if (objects1.length != objects2.length) return false;
            loop1:
            for (int i = 0; i < objects1.length; ++i) {
                boolean hit = false;
                for (int j = 0; j < objects2.length; ++j) {
                    if (objects1[i] == null && objects2[j] == null) {
                        hit = true;
                        j = objects2.length;
                    } else if (objects1[i] != null && objects2[j] != null) {
                        if (objects1[i].equals(objects2[j])) {
                            hit = true;
                            j = objects2.length;
                        }
                    }
                }
                if (hit == false) {
                    return false;
                }
            }
        }
    }
    return concatenateAfter(earlierAction);
}
/**
 * Convenience method for deserializing an object that was previously written.
 * Any exception is converted to a RuntimeException.
 */
public static Object readObject(File file) {
    if (file == null) throw new NullPointerException("No file was provided to read.");
    try {
        FileInputStream fileIn = new FileInputStream(file);
        ObjectInputStream objectIn = new ObjectInputStream(fileIn);
        Object result = objectIn.readObject();
        objectIn.close();
        fileIn.close();
        return result;
    } catch (Exception e) {
        ErrorManager.println(e);
        throw new RuntimeException("An error occurred while uncaching the removed objects.");
    }
}
/**
 * Convenience method for removing the files that this action created.
 */
protected void finalize() {
    // Runs only when the action is garbage collected, so the temp files last as long as the action
    // does.
    if (filesICreated != null) {
        for (int i = 0; i < filesICreated.size(); ++i) {
            File file = (File) filesICreated.get(i);
            file.delete();
        }
    }
}
/**
 * Convenience method for writing the object to a temporary file as a serialized
 * object. The method returns the temporary file containing the object that was
 * written in addition to adding it to the list of files to remove if the Action
 * is GC'ed.
 */
public File writeObject(Object object) {
    // The file is listed for deletion before it is written, so finalize() removes it even if
    // writing fails.
    try {
        File file = FileManager.createTempFile();
        if (filesICreated == null) {
            filesICreated = new Vector();
        }
        filesICreated.add(file);
        return writeObject(object,file);
    } catch (Exception e) {
        ErrorManager.println(e);
        throw new RuntimeException("An error occurred while caching the removed objects.");
    }
}
/**
 * Convenience method for serializing an object to a file.
 */
public File writeObject(Object object, File file) {
    try {
        FileOutputStream fileOut = new FileOutputStream(file);
        try {
            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
            objectOut.close();
        } finally {
            fileOut.close();
        }
        return file;
    } catch (Exception e) {
        ErrorManager.println(e);
        throw new RuntimeException("An error occurred while caching the removed objects.");
    }
}
int actionMode = -1;
public void setActionMode(int mode) {
    actionMode = mode;
}
public int getActionMode() {
    return actionMode;
}
/**
 * Convenience class for undelete and concatenation purposes. All of the undelete
 * information that is needed is stored here, mainly parentID, childID, childFile, and index
 */
public class ChildData {
    /**
     * An inner class that uses the enclosing action's document and temp files. The child must have
     * a parent when a ChildData is built.
     */
    long parentID, childID;
    File childFile;
    int index;

    public ChildData(DocumentNode child) {
        parentID = child.getParent().getID();
        childID  = child.getID();
    }
    /**
     * If the child is no longer under its parent, the index from an earlier removal is kept. The
     * child is serialized only the first time, so later removals reuse that first snapshot.
     */
    public void remove() {
        DocumentNode child  = getDocument().getObjectID(childID);
        DocumentNode parent = getDocument().getObjectID(parentID);
        if (parent == null)
            parent = getDocument().getRoot();
        int i = parent.getIndex(child);
        if (i != -1) index = i;
        child.removeFromParent();
        if (childFile == null)
            childFile = writeObject(child);
    }
    /**
     * A missing parent falls back to the root. The child is rebuilt from the file written by
     * remove(), so remove() must have run first.
     */
    public DocumentNode reinsert() {
        DocumentNode parent = getDocument().getObjectID(parentID);
        if (parent == null)
            parent = getDocument().getRoot();
        DocumentNode child = (DocumentNode) readObject(childFile);
        if (parent instanceof VisualCanvas) {
            ((VisualCanvas) parent).insert(child, index, false);
        } else {
            parent.insert(child, index);
        }
        // Re-reads the ID so later lookups use the one the child actually holds after the request.
        child.requestID(childID);
        childID = child.getID();
        return child;
    }
}
}
