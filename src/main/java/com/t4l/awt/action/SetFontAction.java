/*
 * Changes the font of selected nodes that implement both HasFont and Assignable, as one undoable
 * action. Its type picks bold, italic, underline, family, size, a whole AttributeSet, or every
 * font property taken from a Font. Each public constructor delegates to the protected one, which
 * filters the selection and rejects an empty result, and then records its own type and values. On
 * its first run, doWork saves deep clones of the nodes to a temp file, keeps their selection
 * states, and applies only the setters the type selects. undoWork reads the file back and assigns
 * each clone to its node by ID.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasSelectionState;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.io.FileManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualScrollPane;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;

/**
 * Sets the font name, style, size or attributes of the selected text objects.
 */
public class SetFontAction extends Action
{
    public static final int TYPE_BOLD = 0;
    public static final int TYPE_ITALIC = 1;
    public static final int TYPE_UNDERLINE = 2;
    public static final int TYPE_FAMILY = 3;
    public static final int TYPE_SIZE = 4;
    public static final int TYPE_ATTRIBUTESET = 5;
    public static final int TYPE_ALL = 6;
    int type = -1;
    String fontFamily = null;
    float fontSize = -1;
    boolean bold = false;
    boolean italic = false;
    boolean underline = false;
    AttributeSet attributeSet;
    /**
     * Temp file holding a Hashtable from node ID to cloned node; doWork writes it and undoWork
     * reads it.
     */
    File origHash;

    Object eventKey = null;

    protected SetFontAction(final DocumentEditor docEditor, final DocumentNode[] selection, Object eventKey)
        throws LockedException {
        // The base class receives the already filtered selection, so getChangedObjects holds only
        // HasFont and Assignable nodes, and the selection after the action equals the one before.
        super(docEditor, isolateObjects(selection));
        setSelectionAfterAction(getSelectionBeforeAction());
        DocumentNode[] isolated = isolateObjects(getChangedObjects());
        // Rejecting an empty filtered selection here is what lets doWork read obj[0] without a
        // length check.
        if (isolated.length == 0)
            throw new IllegalArgumentException("None of the selected objects were assignable text objects.  At least one object must implement the " +
                "HasFont and the Assignable interface.");

        for (int i = 0; i < isolated.length; ++i)
        {

            if (!(isolated[i] instanceof HasFont))
            {
                System.err.println("Expecting HasFont, but got: " + isolated[i].getClass());
                throw new IllegalArgumentException("Cannot adjust the font of this object, it doesn't implement the HasFont interface.");
            }
            if (!(isolated[i] instanceof Assignable))
            {
                throw new IllegalArgumentException("Cannot adjust the font of this object, it doesn't implement the HasFont interface.");
            }
        }
        this.eventKey = eventKey;
    }

    private static DocumentNode[] isolateObjects(DocumentNode[] array) {
        DocumentNode[] haveFonts = DocumentNodeUtils.isolateInstancesOf(array, HasFont.class);
        // Filters in two passes: first the HasFont nodes, then those among them that are also
        // Assignable.
        DocumentNode[] andAssignables = DocumentNodeUtils.isolateInstancesOf(haveFonts, Assignable.class);
        return andAssignables;
    }

    public SetFontAction(final DocumentEditor docEditor, final DocumentNode[] selection, AttributeSet as, Object eventKey)
        throws LockedException {
        this(docEditor, selection, eventKey);
        setSelectionAfterAction(getSelectionBeforeAction());
        type = TYPE_ATTRIBUTESET;
        attributeSet = as;
        if (as == null) {
            throw new IllegalArgumentException
                ("Unrecognized action:.  The AttributeSet cannot be null.");
        }
    }

    public SetFontAction(final DocumentEditor docEditor, final DocumentNode[] selection,  boolean state, int type, Object eventKey)
        throws LockedException {
        this(docEditor, selection, eventKey);
        setSelectionAfterAction(getSelectionBeforeAction());
        this.type = type;
        // Only the three toggle types are accepted; the state goes into the matching flag, and the
        // other two flags stay false, which doWork ignores for these types.
        if (type == TYPE_BOLD) {
            bold = state;
        }
        else if (type == TYPE_ITALIC) {
            italic = state;
        }
        else if (type == TYPE_UNDERLINE) {
            underline = state;
        }
        else {
            throw new IllegalArgumentException
                ("Unrecognized action type: " + type + ".  The type should be either TYPE_BOLD or TYPE_ITALIC.");
        }
    }

    public SetFontAction(final DocumentEditor docEditor, final DocumentNode[] selection,  Font f, Object eventKey)
        throws LockedException {
        this(docEditor, selection, eventKey);
        setSelectionAfterAction(getSelectionBeforeAction());
        type = TYPE_ALL;
        bold = f.isBold();
        italic = f.isItalic();
        // Font supplies bold, italic, size and family, but the underline flag is copied from the
        // first HasFont node of the unfiltered selection, and stays false if there is none.
        for (int i = 0; i < selection.length; ++i) {
            if (selection[i] instanceof HasFont) {
                underline = ((HasFont)selection[i]).isFontUnderline();
                break;
            }
        }
        fontSize = f.getSize2D();
        fontFamily = f.getFamily();
    }

    public SetFontAction(final DocumentEditor docEditor, final DocumentNode[] selection, String fontFamily, Object eventKey)
        throws LockedException {
        this(docEditor, selection, eventKey);
        setSelectionAfterAction(getSelectionBeforeAction());
        this.type = TYPE_FAMILY;
        this.fontFamily = fontFamily;
    }

    public SetFontAction(final DocumentEditor docEditor, final DocumentNode[] selection, float fontSize, Object eventKey)
        throws LockedException {
        this(docEditor, selection, eventKey);
        setSelectionAfterAction(getSelectionBeforeAction());
        this.type = TYPE_SIZE;
        this.fontSize = fontSize;
    }

    public boolean concatenateAfter(final Action action) {
        SetFontAction other = (SetFontAction) action;
        // Merging needs equal non-null event keys, the same type, and a snapshot the other action
        // has already saved.
        if (other.eventKey == null || eventKey == null)
            return false;
        else if (!other.eventKey.equals(eventKey))
            return false;
        else if (other.type != type)
            return false;
        else if (other.origHash == null)
            return false;
        else {
            // This action's own temp file is deleted before the other's is adopted, so one
            // snapshot file remains and undoing this action restores the state the other action
            // saved.
            if (origHash != null)
                origHash.delete();
            origHash = other.origHash;
            return true;
        }
    }


    private boolean performedOnce = false;

    Object[] selectionStates;

    public void doWork() {
        DocumentNode[] obj = isolateObjects(getChangedObjects());
        // A clone of each node, keyed by ID, is written once to a temp file. If writing fails,
        // origHash stays null and the change is not applied.
        if (origHash == null) {
            Hashtable originals = new Hashtable();
            for (int i = 0; i < obj.length; i++)
                originals.put(new Long(obj[i].getID()), obj[i].cloneNode());
            try {
                origHash = writeObject(originals, FileManager.createTempFile());
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        // On a redo, the saved selection states are put back before the font changes. They are
        // matched by array position, so isolateObjects must return the nodes in the same order on
        // each call.
        if (performedOnce == true) {
            for (int i = 0; i < obj.length; ++i) {
                if (selectionStates[i] != null)
                    ((HasSelectionState)obj[i]).setSelectionState(selectionStates[i]);
            }
        }
        else {
            // First run: records the selection state of each node that has one; the other slots
            // stay null and are skipped on redo.
            selectionStates = new Object[obj.length];
            performedOnce = true;
            for (int i = 0; i < obj.length; ++i) {
                if (obj[i] instanceof HasSelectionState)
                    selectionStates[i] = ((HasSelectionState)obj[i]).getSelectionState();
            }
        }
        // A scroll pane in the first slot is replaced by its first child after the snapshot and
        // selection states were taken, so the child receives the new font in its place.
        if (obj[0] instanceof VisualScrollPane)
            obj[0] = ((VisualScrollPane)obj[0]).getChildAt(0);

        // An AttributeSet replaces all the other settings, so the method returns before the
        // per-property setters.
        if (type == TYPE_ATTRIBUTESET) {
            for (int i = 0; i < obj.length; ++i)
                ((HasFont)obj[i]).setAttributes(attributeSet);
            return;
        }

        // Each block runs for its own type and for TYPE_ALL; e.g. TYPE_SIZE with 14 calls only
        // setFontSize(14f), while TYPE_ALL calls all five setters in this order.
        if (type == TYPE_FAMILY || type == TYPE_ALL) {
            for (int i = 0; i < obj.length; ++i)
                ((HasFont)obj[i]).setFontName(fontFamily);
        }
        if (type == TYPE_SIZE || type == TYPE_ALL) {
            for (int i = 0; i < obj.length; ++i)
                ((HasFont)obj[i]).setFontSize(fontSize);
        }
        if (type == TYPE_ITALIC || type == TYPE_ALL) {
            for (int i = 0; i < obj.length; ++i)
                ((HasFont)obj[i]).setFontItalic(italic);
        }
        if (type == TYPE_BOLD || type == TYPE_ALL) {
            for (int i = 0; i < obj.length; ++i)
                ((HasFont)obj[i]).setFontBold(bold);
        }
        if (type == TYPE_UNDERLINE || type == TYPE_ALL) {
            for (int i = 0; i < obj.length; ++i)
                ((HasFont)obj[i]).setFontUnderline(underline);
        }
    }

    public void undoWork() {
        Object[] obj = isolateObjects(getChangedObjects());
        // Each node's saved clone is looked up by the node's ID and passed to assign.
        Hashtable originals = (Hashtable)readObject(origHash);
        for (int i = 0; i < obj.length; ++i)
            ((Assignable)obj[i]).assign(originals.get(new Long(((DocumentNode)obj[i]).getID())));
    }
}
