/*
 * Drives vertical text alignment. It resolves the selection to its text boxes, applies one
 * alignment to all of them through a single undoable TextVerticalAlignmentAction, and reports
 * which alignment to display. The constructor listens on the document manager so the panel
 * refreshes after every alignment action.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.TextVerticalAlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;

public abstract class TextVerticalAlignmentEditor extends Editor {

    DocumentManager docManager;

    public TextVerticalAlignmentEditor(ApplicationFrame f) {
        super(f.getSelectionModel());
        this.docManager = f.getDocumentManager();

        docManager.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Only alignment actions trigger a refresh; other actions are ignored.
                if (e.getSource() instanceof TextVerticalAlignmentAction) {
                    updatePanel();
                }
            }
        });
    }

    /**
     * Uses the full selection rather than leaf objects. It is hidden for an empty selection or
     * when any selected object fails to resolve to a text box.
     */
    public boolean shouldShow() {

        Object[] obj = getSelectionModel().getSelection();

        for (int i = 0; i < obj.length; i++) {
            if (!acceptsObject(obj[i])) {
                return false;
            }
        }

        if (obj.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean acceptsObject(Object obj) {

        obj = getTextBox(obj);


        if (obj instanceof VisualTextBox) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *  if this groups contain a text box, return a reference to it; otherwise, return null.
     */
    protected VisualTextBox getTextBox(Object obj) {

        // Only groups reporting isButton are searched, from the last child back. A group without a
        // text box falls through to the checks below and yields null.
        if (obj instanceof VisualGroup) {

            VisualGroup vg = (VisualGroup) obj;

            if (vg.isButton()) {
                for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                    // The cast assumes every child of such a group is a VisualMember.
                    VisualMember m = (VisualMember) vg.getChildAt(i);

                    if (m instanceof VisualScrollPane) {
                        m = (VisualMember) m.getChildAt(0);
                    }

                    if (m instanceof VisualTextBox) {
                        return (VisualTextBox) m;
                    }
                }
            }

        }

        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);

        }

        if (obj instanceof VisualTextBox) {
            return (VisualTextBox) obj;
        } else {
            return null;
        }

    }

    /**
     * Resolves each selected object to its text box and drops repeats. For example, a bubble
     * selected together with its own text box gives one entry.
     */
    public VisualTextBox[] getTextBoxes() {

        Object[] obj = getSelectionModel().getSelection();

        int ctr = 0;

        // take textboxes out of the selection, skipping duplicates

        for (int i = 0; i < obj.length; i++) {
            // The selection array is overwritten in place with the resolved boxes or null.
            obj[i] = getTextBox(obj[i]);

            // Compares by identity against earlier entries; an entry that resolves to nothing
            // stays null and is not counted.
            for (int j = 0; j < i; j++) {
                if (obj[i] == obj[j]) {
                    obj[i] = null;
                }
            }

            if (obj[i] != null) {
                ctr++;
            }
        }

        // A second pass copies the non-null entries in order into an array of exactly the counted
        // size.
        VisualTextBox[] tb = new VisualTextBox[ctr];
        ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] != null) {
                tb[ctr++] = (VisualTextBox) obj[i];
            }
        }

        return tb;

    }

    public void setVerticalTextAlignment(int c) {

        VisualTextBox[] tb = getTextBoxes();

        // Nothing is selected that resolves to a text box, so no action is recorded.
        if (tb.length == 0) {
            return;
        }

        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        try {
            // One action covers every box, so a single undo restores them all.
            TextVerticalAlignmentAction action = new TextVerticalAlignmentAction(docEditor, tb, c);
            docEditor.getActionManager().perform(action);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the leading selection first, then the first resolved text box. Returns
     * SwingConstants.TOP when neither exists.
     */
    public int getVerticalTextAlignment() {
        Object obj = getSelectionModel().getLeadingSelection();

        obj = getTextBox(obj);

        if (obj == null) {
            // Falls back to the first text box found in the whole selection.
            Object[] textBoxes = getTextBoxes();
            if (textBoxes.length > 0) {
                obj = textBoxes[0];
            }
        }

        if (obj == null) {
            return SwingConstants.TOP;
        } else {
            return ((VisualTextBox) obj).getVerticalAlignment();
        }

    }
}
