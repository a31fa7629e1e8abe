/*
 * Edits the opacity of selected objects and keeps each class's last seen opacity in the selected
 * document editor under "opacity." plus the class name. setTransparency applies a
 * SetTransparencyAction to the whole selection. The constructor's listeners record opacity again
 * after each such action and on every selection change. recordOpacity also walks into child nodes
 * so members inside groups are recorded.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetTransparencyAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class TransparencyEditor extends Editor {

    DocumentManager docManager;

    /**
     * When LockedException is raised it is ignored and nothing changes.
     */
    public void setTransparency(float newTransparency, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

        try {
            SetTransparencyAction action = new SetTransparencyAction(docEditor, selectionModel.getSelection(), newTransparency, eventKey);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }

    /**
     * The leading selection is tried first, then the first HasTransparency in the selection; with
     * neither, 1f (fully opaque) is returned.
     */
    public float getTransparency() {
        Object obj = selectionModel.getLeadingSelection();

        if (obj instanceof HasTransparency) {
            return ((HasTransparency) obj).getAlpha();
        }

        Object[] selection = selectionModel.getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof HasTransparency) {
                return ((HasTransparency) selection[i]).getAlpha();
            }
        }

        return 1f;

    }

    public TransparencyEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);
        this.docManager = docManager;

        docManager.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (e.getSource() instanceof SetTransparencyAction) {
                    updatePanel();
                    // Recording runs after the panel update, from the leading selection only.
                    recordOpacity(selectionModel.getLeadingSelection());
                }
            }
        });

        selectionModel.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {

                // Every selected object is recorded, then the leading one again, so its values are
                // written last.
                Object[] obj = selectionModel.getSelection();

                for (int i = 0; i < obj.length; i++) {
                    recordOpacity(obj[i]);
                }

                recordOpacity(selectionModel.getLeadingSelection());
            }
        });
    }
    /**
     * Class names seen so far. Entries are only added, never removed, and are kept across calls.
     */
    private Vector registeredTypes;

    /**
     * record the opacity level so the correct default for new objects can be recorded.
     * 
     * this also recurses into the children of document nodes to catch objects inside of groups.
     */
    public void recordOpacity(Object obj) {

        if (registeredTypes == null) {
            registeredTypes = new Vector();
        }

        String key = null;

        if (obj != null) {
            // The key is the runtime class name, so an object's value is stored under "opacity."
            // followed by that name.
            key = obj.getClass().getName();

            if (!registeredTypes.contains(key)) {
                registeredTypes.add(key);
            }
        }

        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

        if (docEditor == null) {
            return;
        }

        // For anything without transparency, including null, the stored entry of every registered
        // class is reset to null.
        if (!(obj instanceof HasTransparency)) {
            for (int i = 0; i < registeredTypes.size(); i++) {
                key = (String) registeredTypes.get(i);
                docEditor.set("opacity." + key, null);
            }
        } else {
            // Boxes the alpha in a Float for storage under this class's key.
            docEditor.set("opacity." + key, new Float(((HasTransparency) obj).getAlpha()));


        }

        // Each child is recorded in turn, so members nested in groups at any depth are visited.
        if (obj instanceof DocumentNode) {
            DocumentNode node = (DocumentNode) obj;

            int count = node.getChildCount();
            for (int i = 0; i < count; i++) {
                recordOpacity(node.getChildAt(i));
            }
        }

    }

    /**
     * Unlike the alignment editor, an empty selection shows this editor.
     */
    public boolean shouldShow() {

        Object[] obj = getSelectionModel().getSelection();

        for (int i = 0; i < obj.length; i++) {
            if (!acceptsObject(obj[i])) {
                return false;
            }
        }

        return true;
    }

    public boolean acceptsObject(Object obj) {
        return obj instanceof HasTransparency;

    }
}
