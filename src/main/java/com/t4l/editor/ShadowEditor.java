/*
 * Reads and edits the drop-shadow settings of the current selection, on behalf of the document
 * manager's selected document editor. Each getter asks getShadowObject() for one representative
 * shadowed node and falls back to a fixed default when there is none. Each setter wraps the change
 * in a SetShadowAction and runs it through the document editor's action manager. When the document
 * holds a "shadow angle" value, the single-property setters instead resend the full shadow state
 * through setShadow with the global flag set. A listener on the document manager calls
 * updatePanel() after every SetShadowAction, so panel controls follow changes from any source.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualScrollPane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Concrete subclasses still have to supply the Editor members not implemented here, such as
 * updatePanel().
 */
public abstract class ShadowEditor extends Editor {
    
    /**
     * Source of the selected DocumentEditor for every action, and the event source the constructor
     * listens to.
     */
    DocumentManager docManager;

    public ShadowEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);
        this.docManager = docManager;
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only SetShadowAction events refresh the panel, so unrelated document actions
                // leave the controls untouched.
                if (e.getSource() instanceof SetShadowAction) {
                    updatePanel();
                }
            }
        });
    }
    
    /**
     * An empty leaf selection returns true, because the loop never runs. One leaf without
     * HasDropShadow hides the editor.
     */
    public boolean shouldShow() {
        Object[] leafObjects = getSelectionModel().getLeafObjects();
        for (int i = 0; i < leafObjects.length; i++) {
            if (!acceptsObject(leafObjects[i])) {
                return false;
            }
        }
        return true;
    }
    
    public boolean acceptsObject(Object obj) {
        return obj instanceof HasDropShadow;
    }
    
    /**
     * Class names of every object ever passed to recordShadow, kept so that recordShadow(null) can
     * clear each "shadow.<class>" entry. It is created lazily on the first call.
     */
    private Vector registeredTypes;
    
    /**
     * Stores a DropShadowState snapshot under "shadow." plus the class name in the selected
     * document editor, then repeats this for every descendant. For example, a shadowed node of
     * class a.B is stored under "shadow.a.B". Passing null instead sets every key registered so
     * far to null. Nothing is stored while no document editor is selected.
     */
    public void recordShadow(Object obj) {
        if (registeredTypes == null) {
            registeredTypes = new Vector();
        }
        String key = null;
        if (obj != null) {
            // A non-null object's class is registered even when it has no drop shadow, so a later
            // null call also clears that class's key.
            key = obj.getClass().getName();
            if (!registeredTypes.contains(key)) {
                registeredTypes.add(key);
            }
        }
        
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (obj instanceof HasDropShadow && docEditor != null) {
            docEditor.set("shadow."+key, new DropShadowState((HasDropShadow)obj));
        } else if (obj == null && docEditor != null) {
            // Reuses key as the loop variable, since a null obj left it null.
            for (int i = 0; i < registeredTypes.size(); i++) {
                key = (String)registeredTypes.get(i);
                docEditor.set("shadow."+key, null);
            }
        }
        
        // The recursion goes depth-first through the whole subtree. Children of the same class
        // overwrite each other's key, so the last one visited wins.
        if (obj instanceof DocumentNode) {
            DocumentNode node = (DocumentNode)obj;
            int childCount = node.getChildCount();
            for (int i = 0; i < childCount; i++) {
                recordShadow(node.getChildAt(i));
            }
        }
    }
    
    /**
     * Prefers the leading selection, looking through a VisualScrollPane to its first child.
     * Otherwise it returns the first shadowed node in the selection order, or null when none
     * qualifies.
     */
    public DocumentNode getShadowObject() {
        DocumentNode obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }
        if (obj instanceof HasDropShadow) {
            return obj;
        }
        // This fallback checks selection entries as they are and does not unwrap scroll panes.
        DocumentNode[] s = selectionModel.getSelection();
        for (int i = 0; i < s.length; i++) {
            if (s[i] instanceof HasDropShadow) {
                return s[i];
            }
        }
        return null;
    }
    
    /**
     * Replaces each VisualScrollPane in the returned array with its first child before filtering,
     * so a scroll pane around a shadowed member still counts.
     */
    public DocumentNode[] getShadowObjects() {
        DocumentNode[] s = selectionModel.getSelection();
        for (int i = 0; i < s.length; i++) {
            if (s[i] instanceof VisualScrollPane) {
                s[i] = s[i].getChildAt(0);
            }
        }
        
        return DocumentNodeUtils.isolateInstancesOf(s, HasDropShadow.class);
    }
    
    /**
     * The getters below share one pattern: cast the representative node, and return a default when
     * it is null.
     */
    public boolean isShadowActive() {
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            return false;
        }
        return hds.isShadowActive();
    }
    
    /**
     * Global mode is detected only by a non-null "shadow angle" value on the document root of the
     * representative node.
     */
    public boolean isGlobal() {
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds instanceof DocumentNode) {
            Document root = ((DocumentNode)hds).getDocument();
            if (root.getValue("shadow angle") != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The defaults without a shadowed object are gray, alpha 1, diffusion 0.5, offset 0.5 and
     * theta 0.
     */
    public Color getShadowColor() {
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            return Color.gray;
        }
        return hds.getShadowColor();
    }
    
    public float getShadowAlpha() {
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            return 1f;
        }
        return hds.getShadowAlpha();
    }
    
    public float getShadowDiffusion() {
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            return 0.5f;
        }
        return hds.getShadowDiffusion();
    }
    
    public float getShadowOffset() {
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            return 0.5f;
        }
        return hds.getShadowOffset();
    }
    
    public float getShadowTheta() {
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            return 0f;
        }
        return hds.getShadowTheta();
    }    
    
    /**
     * Convenience method to activate or deactivate the drop shadow.
     */
    public void setShadowActive(boolean b) {
        setShadowActive(b, null);
    }
    
    /**
     * Activates or deactivates the drop shadow of the selected objects.
     */
    public void setShadowActive(boolean b, Object eventKey) {
        // The action gets every shadowed object from getShadowObjects(), not only the
        // representative one.
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        try {
            SetShadowAction action = new SetShadowAction(docEditor,
                                                         getShadowObjects(),
                                                         b, eventKey);
            // A LockedException ends the call without any change or report. The other setters
            // handle it the same way.
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }
    
    /**
     * In global mode the new color is sent with the current alpha, diffusion, theta and offset,
     * and the shadow is forced active.
     */
    public void setShadowColor(Color color, Object eventKey) {
        if (isGlobal()) {
            setShadow(true, true,
                      getShadowAlpha(), getShadowDiffusion(),
                      color, getShadowTheta(), getShadowOffset(),
                      eventKey);
            return;
        }
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        // The local path requires a shadowed selection and throws otherwise, even though hds is
        // not passed to the action.
        if (hds == null) {
            throw new RuntimeException("No shadowed object is in the current selection.");
        }
        try {
            SetShadowAction action = new SetShadowAction(docEditor,
                                                         color, eventKey);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }
    
    /**
     * Follows the same global-or-local split as setShadowColor, with alpha as the changed value.
     */
    public void setShadowAlpha(float alpha, Object eventKey) {
        if (isGlobal()) {
            setShadow(true, true,
                      alpha, getShadowDiffusion(),
                      getShadowColor(), getShadowTheta(), getShadowOffset(),
                      eventKey);
            return;
        }
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            throw new RuntimeException("No shadowed object is in the current selection.");
        }
        try {
            SetShadowAction action = new SetShadowAction(docEditor, alpha, 
                                    2, 
                                    eventKey);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }
    
    /**
     * Follows the same split, with diffusion as the changed value.
     */
    public void setShadowDiffusion(float diffusion, Object eventKey) {
        if (isGlobal()) {
            setShadow(true, true,
                      getShadowAlpha(), diffusion, 
                      getShadowColor(), getShadowTheta(), getShadowOffset(),
                      eventKey);
            return;
        }
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            throw new RuntimeException("No shadowed object is in the current selection.");
        }
        try {
            SetShadowAction action = new SetShadowAction(docEditor, 
                                                         diffusion, 
                                                         1, eventKey);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }
    
    /**
     * Changes offset and angle together. Note that setShadow takes angle before displacement, and
     * the global call keeps that order.
     */
    public void setShadowPosition(float offset, float angle, Object eventKey) {
        if (isGlobal()) {
            setShadow(true, true,
                      getShadowAlpha(), getShadowDiffusion(), 
                      getShadowColor(), angle, offset,
                      eventKey);
            return;
        }
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            throw new RuntimeException("No shadowed object is in the current selection.");
        }
        try {
            SetShadowAction action = new SetShadowAction(docEditor, offset, angle, eventKey);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }
    
    /**
     * Builds one action that carries every shadow property at once. The global-mode branches of
     * the single-property setters rely on it. It throws when no shadowed object is selected.
     */
    public void setShadow(boolean global, boolean active, 
                          float transparency, float diffusion, 
                          Color color,
                          float angle, float displacement,
                          Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        HasDropShadow hds = (HasDropShadow)getShadowObject();
        if (hds == null) {
            throw new RuntimeException("No shadowed object is in the current selection.");
        }
        try {
            SetShadowAction action = 
                  new SetShadowAction(docEditor,
                                      global, active,
                                      transparency, diffusion, color,
                                      angle, displacement,
                                      eventKey);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }
}
