/*
 * Changes the drop-shadow settings of nodes implementing HasDropShadow as one undoable action.
 * Each constructor fixes a type that selects which properties doWork writes, and the shorter
 * constructors use the editor's selected leaf objects, filtered to HasDropShadow. On its first
 * run, doWork saves every node's DropShadowState by ID. For TYPE_ALL_PROPERTIES it also reads,
 * saves and rewrites the document-wide shadow values stored on the Document under keys such as
 * "shadow angle". undoWork restores the node snapshots and, for that type, the document values.
 * Both use the recursive invalidate helpers, which repaint every shadowed node in the tree and
 * drop its cached shadow.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.util.Hashtable;

public class SetShadowAction extends Action
{
	public static final int TYPE_ACTIVATE = 0;
	public static final int TYPE_DIFFUSION = 1;
	public static final int TYPE_OPACITY = 2;
	public static final int TYPE_POSITION = 3;
	public static final int TYPE_COLOR = 4;
    public static final int TYPE_ALL_PROPERTIES = 5;
	/**
	 * Maps node ID to the DropShadowState captured before the first doWork; merged actions share
	 * it.
	 */
	Hashtable originals;
	int type;
	Object eventKey;
	float transparency;
	float diffusion;
	Color color;
	float angle;
	float displacement;
	boolean active;
	/**
	 * True when the all-properties action stores its values as document-wide settings; false makes
	 * doWork clear them.
	 */
	boolean global;

    /**
     * Document-wide values seen before the all-properties change, or null if none were stored;
     * undoWork restores or clears the document keys from it.
     */
    DropShadowState originalGlobalState;

	public SetShadowAction(DocumentEditor docEditor,
			float offset, float angle, Object eventKey)
			throws LockedException {
		this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()),
                offset, angle, eventKey);
	}
	/**
	 * Sets the offset and angle of the shadow.
	 */
	public SetShadowAction(DocumentEditor docEditor,
			DocumentNode[] obj,
			float offset, float angle, Object eventKey)
			throws LockedException {
		super(docEditor, obj);
		type = TYPE_POSITION;
		displacement = offset;
		this.angle = angle;
		this.eventKey = eventKey;
	}
	public SetShadowAction(DocumentEditor docEditor,
            float a, int type, Object eventKey)
			throws LockedException {
		this(docEditor, 
		        isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()),
		        a, type, eventKey);
	}
	public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj, float a, int type, Object eventKey)
			throws LockedException {
		super(docEditor, obj);
		this.type = type;
		// Only TYPE_OPACITY stores the value as transparency; every other type stores it as
		// diffusion, which doWork applies for TYPE_DIFFUSION.
		if (type == TYPE_OPACITY)
			transparency = a;
		else diffusion = a;
		this.eventKey = eventKey;
	}
	public SetShadowAction(DocumentEditor docEditor,
            Color c, Object eventKey)
			throws LockedException {
		this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), c, eventKey);
	}
	/**
	 * Sets the color of the shadow.
	 */
	public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj,
            Color c, Object eventKey)
			throws LockedException {
		super(docEditor, obj);
		type = TYPE_COLOR;
		color = c;
		this.eventKey = eventKey;
	}
	public SetShadowAction(DocumentEditor docEditor, boolean active)
	    throws LockedException {
	    // Passes a null event key, so this action never merges with another.
	    this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), active, null);
	}
	public SetShadowAction(DocumentEditor docEditor, boolean active, Object eventKey)
			throws LockedException {
		this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), active, eventKey);
	}
	/**
	 * Activates or deactivates the shadow.
	 */
	public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj,
            boolean active, Object eventKey)
			throws LockedException {
		super(docEditor, obj);
		type = TYPE_ACTIVATE;
		this.active = active;
		this.eventKey = eventKey;
	}

    public SetShadowAction(DocumentEditor docEditor,
                           boolean global,
                           boolean active,
                           float alpha,
                           float diffusion,
                           Color color,
                           float theta,
                           float offset,
                           Object eventKey)
            throws LockedException
    {
        this(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getLeafObjects()), global, active,
                alpha, diffusion, color, theta, offset, eventKey);
    }

	/**
	 * Sets all shadow properties at once.
	 */
	public SetShadowAction(DocumentEditor docEditor, DocumentNode[] obj,
                           boolean global,
                           boolean active, 
            float alpha, float diffusion,
            Color color, float theta, float offset,
            Object eventKey
	        )
			throws LockedException {
		super(docEditor, obj);
		type = TYPE_ALL_PROPERTIES;
		this.transparency = alpha;
		this.diffusion = diffusion;
		this.color = color;
        this.global = global;
		this.angle = theta;
		this.displacement = offset;
		this.active = active;
		this.eventKey = eventKey;
	}

    /**
     * Only the all-properties constructor can set global, so every other type answers false.
     */
    public boolean isVCPCacheDirty() {
        return global;
    }

    /**
	 * Append an action to this action. It's assumed that "other" is of the
	 * exact same class as "this".
	 */
	public boolean concatenateAfter(final Action action) {
        SetShadowAction other = (SetShadowAction) action;
		// Merging needs equal non-null event keys and the same type. The merged action then shares
		// the other's node and document snapshots, so one undo returns to the state before the
		// whole run.
		if (other.eventKey == null || eventKey == null)
			return false;
		else if (!other.eventKey.equals(eventKey))
			return false;
		else if (type != other.type)
			return false;
		else {
            originals = other.originals;
            originalGlobalState = other.originalGlobalState;
			return true;
		}
	}
    
    public static DocumentNode[] isolateShadowedObjects(final DocumentNode[] array) {
        return DocumentNodeUtils.isolateInstancesOf(array, HasDropShadow.class);
    }
    
    public void doWork() {
        Object[] obj = getChangedObjects();
        // The snapshot is taken only once, so a redo or an adopted snapshot keeps the pre-change
        // values.
        if (originals == null) {
            originals = new Hashtable();
            for (int i = 0; i < obj.length; i++) {
                DocumentNode node = (DocumentNode)obj[i];
                originals.put(new Long(node.getID()), new DropShadowState((HasDropShadow)obj[i]));
            }
        }
        // Document-wide values are handled only for the all-properties type and are read from the
        // first node's document.
        if (type == TYPE_ALL_PROPERTIES
               && obj.length > 0 && obj[0] instanceof DocumentNode) {
            DocumentNode n = (DocumentNode)obj[0];
            boolean invalidate = false;
            Document root = n.getDocument();
            // A stored angle marks that document-wide values exist; missing or non-numeric entries
            // fall back to these defaults, e.g. 3π/4 ≈ 2.356 for the angle and 12.5 for the
            // offset.
            if (root.getValue("shadow angle") != null) {
                float oldAlpha = 0.5f;
                if (root.getValue("shadow alpha") instanceof Number)
                    oldAlpha = ((Number)root.getValue("shadow alpha")).floatValue();
                float oldDiffusion = 0.5f;
                if (root.getValue("shadow blur") instanceof Number)
                    oldDiffusion = ((Number)root.getValue("shadow blur")).floatValue();
                float oldAngle = 
                    3*(float)Math.PI/4;
                if (root.getValue("shadow angle") instanceof Number)
                    oldAngle = ((Number)root.getValue("shadow angle")).floatValue();
                float oldOffset = 12.5f;
                if (root.getValue("shadow offset") instanceof Number)
                    oldOffset = ((Number)root.getValue("shadow offset")).floatValue();
                Color oldColor = Color.black;
                if (root.getValue("shadow color") instanceof Color)
                    oldColor = (Color)root.getValue("shadow color");
                // The saved global state is built with active set to true.
                originalGlobalState = new DropShadowState(oldAlpha, oldDiffusion, oldColor, oldAngle,
                        oldOffset, true);
                // With existing document values, a global change repaints only if some value
                // differs, and turning global off always repaints; without stored values, only a
                // new global setting repaints.
                if (global) {
                    if (oldAlpha != transparency)
                        invalidate = true;
                    if (oldDiffusion != diffusion)
                        invalidate = true;
                    if (oldAngle != angle)
                        invalidate = true;
                    if (oldOffset != displacement)
                        invalidate = true;
                    if (oldColor.equals(color) == false)
                        invalidate = true;
                } else
                    invalidate = true;
            }
            else if (global) {
                invalidate = true;
            }
            // Invalidation runs both before and after the document values change, so every
            // shadowed node is repainted and drops its cached shadow under the old values and
            // again under the new ones.
            if (invalidate)
                invalidate(root);
            if (global) {
                // The angle field holds radians but is stored in degrees, e.g. 3π/4 becomes 135;
                // blur, alpha and offset are stored as given.
                root.setValue("shadow angle", new Float((angle * 180) / Math.PI));
                root.setValue("shadow blur", new Float(diffusion));
                root.setValue("shadow alpha", new Float(transparency));
                root.setValue("shadow offset", new Float(displacement));
                root.setValue("shadow color", color);
            }
            else {
                // When not global, all five keys are cleared to null.
                root.setValue("shadow angle", null);
                root.setValue("shadow blur", null);
                root.setValue("shadow alpha", null);
                root.setValue("shadow offset", null);
                root.setValue("shadow color", null);
            }
            if (invalidate)
                invalidate(root);
        }
        // The per-node values are applied for every type, including all-properties, whether or not
        // the document values are global.
        for (int i = 0; i < obj.length; i++) {
            switch (type) {
            case TYPE_ALL_PROPERTIES:
                ((HasDropShadow) obj[i]).setShadowActive(active);
                ((HasDropShadow)obj[i]).setShadowAlpha(transparency);
                ((HasDropShadow)obj[i]).setShadowDiffusion(diffusion);
                ((HasDropShadow)obj[i]).setShadowOffset(displacement);
                ((HasDropShadow)obj[i]).setShadowTheta(angle);
                ((HasDropShadow) obj[i]).setShadowColor(color);
                break;
            case TYPE_ACTIVATE:
                ((HasDropShadow) obj[i]).setShadowActive(active);
                // Turning a shadow on drops a visual member's cached shadow so it is redrawn from
                // the current settings.
                if (active && obj[i] instanceof VisualMember) {
                    ((VisualMember) obj[i]).invalidateShadow();
                }
                break;
            case TYPE_DIFFUSION:
                ((HasDropShadow) obj[i]).setShadowDiffusion(diffusion);
                break;
            case TYPE_OPACITY:
                ((HasDropShadow) obj[i]).setShadowAlpha(transparency);
                break;
            case TYPE_POSITION:
                ((HasDropShadow) obj[i]).setShadowOffset(displacement);
                ((HasDropShadow) obj[i]).setShadowTheta(angle);
                break;
            case TYPE_COLOR:
                ((HasDropShadow) obj[i]).setShadowColor(color);
                break;
            }
        }
    }

	public void undoWork() {
		Object[] obj = getChangedObjects();
        // The document comes from the first node; with no changed objects it stays null and the
        // document values are left alone.
        Document root = null;
        for (int i = 0; i < obj.length; i++) {
            DocumentNode node = (DocumentNode)obj[i];
            if (i == 0)
                root = node.getDocument();
			DropShadowState state = (DropShadowState)originals.get(new Long(node.getID()));
			state.set((HasDropShadow)node);
		}
        if (root != null && type == TYPE_ALL_PROPERTIES) {
            boolean invalidate = false;
            // Each setValue result is checked, and the tree is invalidated only if at least one
            // call returned true.
            if (originalGlobalState == null) {
                if (root.setValue("shadow angle", null))
                    invalidate = true;
                if (root.setValue("shadow blur", null))
                    invalidate = true;
                if (root.setValue("shadow alpha", null))
                    invalidate = true;
                if (root.setValue("shadow offset", null))
                    invalidate = true;
                if (root.setValue("shadow color", null))
                    invalidate = true;
            }
            else {
                // Saved values are written back exactly as they were read, so a stored degree
                // angle returns unchanged.
                if (root.setValue("shadow angle", new Float(originalGlobalState.getAngle())))
                    invalidate = true;
                if (root.setValue("shadow blur", new Float(originalGlobalState.getDiffusion())))
                    invalidate = true;
                if (root.setValue("shadow alpha", new Float(originalGlobalState.getTransparency())))
                    invalidate = true;
                if (root.setValue("shadow offset", new Float(originalGlobalState.getDisplacement())))
                    invalidate = true;
                if (root.setValue("shadow color", originalGlobalState.getColor()))
                    invalidate = true;
            }
            if (invalidate)
                invalidate(root);
        }
	}
    private void invalidate(Document d) {
        invalidate(d.getRoot());
    }
    /**
     * Walks the whole subtree depth first: every HasDropShadow node is repainted and has its
     * cached shadow invalidated, and the walk also descends below nodes without shadows.
     */
    private void invalidate(DocumentNode n) {
        if (n instanceof HasDropShadow) {
            getDocumentEditor().getRepaintable().repaint(n);
            ((HasDropShadow)n).invalidateShadow();
        }
        for (int i = 0; i < n.getChildCount(); ++i) {
            DocumentNode c = n.getChildAt(i);
            invalidate(c);
        }
    }
}
