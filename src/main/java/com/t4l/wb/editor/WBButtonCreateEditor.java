/*
 * A grouping editor that offers one "MakeButton" object-menu item; choosing it calls group(true)
 * on the selection. Eligibility is a count of visual members found recursively through groups,
 * where -1 acts as a veto: boxes, tables, netcasts, animation members and existing buttons block
 * the whole selection. The item is enabled, the editor shown, and an object accepted only when
 * more than one member is counted. shouldShow additionally requires at least one selected leaf
 * that isn't a text box.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.GroupingEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class WBButtonCreateEditor extends GroupingEditor {
    
    SelectionModel selectionModel;
    LocalizedMenuItem createButton;
    /**
     * Reacts only to events from the create-button item.
     */
    ActionListener actionListener =
        new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == createButton) {
                    group(true);
                }
            }
        };
    
    public WBButtonCreateEditor(SelectionModel sm, DocumentManager dm, Repaintable canvas, boolean everythingUngroupable) {
        super(sm, dm, everythingUngroupable);
        this.selectionModel = sm;
        createButton =
            makeMenuItem(
                Strings.getDefaultStrings().get("MakeButton"),
                null, Strings.getDefaultStrings(),
                "MakeButton"
            );
        createButton.addActionListener(actionListener);
    }
    
    public void updatePanel() {
        // Sums over the selection rather than its leaves, and any -1 resets the total to 0 and
        // stops. For example, two shapes give 2 and enable the item, one shape gives 1 and
        // disables it, and a shape plus a table gives 0.
        Object[] sel = selectionModel.getSelection();
        int eligibility = 0;
        for (int i = 0; i < sel.length; i++) {
            int e = isEligible(sel[i], 0);
            if (e == -1) {
                eligibility = 0;
                break;
            } else {
                eligibility += e;
            }
        }
        createButton.setEnabled(eligibility > 1);
    }

    public boolean shouldShow() {
        Object[] sel = selectionModel.getLeafObjects();
        int eligibility = 0;
        for (int i = 0; i < sel.length; i++) {
            int e = isEligible(sel[i], 0);
            if (e == -1) {
                eligibility = 0;
                break;
            } else {
                eligibility += e;
            }
        }
        // This second pass counts leaves that aren't text, unwrapping scroll panes first. Two text
        // boxes pass the first check with 2 but score 0 here, so the editor stays hidden.
        if (eligibility > 1) {
            eligibility = 0;
            for (int i = 0; i < sel.length; i++) {
                if (sel[i] instanceof VisualScrollPane) 
                    sel[i] = ((VisualScrollPane) sel[i]).getChildAt(0);
                if (!(sel[i] instanceof VisualTextBox)) eligibility++;
            }
            return (eligibility > 0);
        }
        return false;
    }

    public boolean acceptsObject(Object object) {
        // A single object qualifies only if it holds two or more members by itself, which in
        // practice means a group.
        if (isEligible(object, 0) > 1) return true;
        return false;
    }
    
    public void updateContextualMenu(JPopupMenu contextualMenu, DocumentNode clickedObject, java.awt.geom.Point2D canvasLocation) {
    }
    
    public void updateObjectMenu(JMenu objectMenu) {
		// A separator is added only when the menu already has items, so the item never follows a
		// leading separator.
		if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
		objectMenu.add(createButton);
    }
    
    public void updateEditorLocale(Locale l) {
        createButton.updateLocale(l);
    }
    
    /**
     * count is an accumulator and every caller passes 0. A group adds only its descendants'
     * counts, never itself, and returns -1 as soon as any descendant vetoes. A member that isn't a
     * group adds 1, and any other object returns count unchanged. For example, a group holding a
     * shape and a two-shape group gives 3.
     */
    private int isEligible(Object object, int count) {  
        if (object instanceof VisualBox || object instanceof VisualTable || object instanceof VisualNetcast ||
			object instanceof VisualAnimationMember) 
            return -1;
        if (object instanceof VisualGroup) {
            VisualGroup group = (VisualGroup) object;
			// not eligible if it is already a button
			if (group.isButton()) return -1;
            for (int i = 0; i < group.getChildCount(); i++) {
                int result = isEligible(group.getChildAt(i), 0);
                if (result == -1) {
                    return -1;
                } else {
                    count += result;
                }
            }
        } else if (object instanceof VisualMember) {
            count++;
        }
        return count;
    }
}
