/*
 * A colour-fill editor that narrows which selected objects can be filled. It refuses netcasts,
 * canvases, groups, text boxes and anything inside a netcast. Fill targets inside a netcast are
 * redirected to the enclosing netcast. After every fill change, any per-cell "cell background"
 * values on a filled table are cleared through the document editor's action manager. A selection
 * listener keeps a flag saying whether the selection touches a netcast or a table, and
 * showFileFills reads that flag together with share mode. updatePanel switches the colour-well
 * tooltips for text-only selections and disables the wells when that text carries a hyperlink.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicColorFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.ColorWell;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Paint;
import java.util.Locale;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBBasicColorFillableEditor extends BasicColorFillableEditor 
implements Localizable {

    ApplicationFrame frame;
	/**
	 * Written only by the selection listener and read by showFileFills; true when any selected
	 * leaf is a table, is a netcast, or lies inside one.
	 */
	boolean netcastOrTableInvolved;
    
    public WBBasicColorFillableEditor(ApplicationFrame f) {
        super(f);
        f.getSelectionModel().addChangeListener(
            new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Recomputed from scratch on each selection change: the flag is reset to
                    // false, then the loop stops at the first matching leaf.
                    Object[] sel = frame.getSelectionModel().getLeafObjects();
                    netcastOrTableInvolved = false;
                    for (int i = 0; i < sel.length; i++) {
                        DocumentNode d = (DocumentNode) sel[i];
                        if (d.isDescendantOf(VisualNetcast.class) ||
                                d instanceof VisualNetcast ||
                                d instanceof VisualTable) {
                            netcastOrTableInvolved = true;
                            break;
                        }
                    }
                }
            }
        );
        this.frame = f;
    }
    
    
    public void updateEditorLocale(Locale l) {
        // The locale is set on the shared default strings, so updatePanel then reloads the
        // tooltips in the new language.
        Strings.getDefaultStrings().setLocale(l);
        updatePanel();
    }
    
    public void setFill(Paint p, Object source) {
		super.setFill(p, source);
		// Runs after the base class has applied the fill; setFillActive below does the same after
		// toggling the fill.
		removeTableCellColors();
	}
	
	public boolean setFillActive(boolean active) {
		boolean tor = super.setFillActive(active);
		removeTableCellColors();
		return tor;
	}
	
	/**
	 * For each table among getFillables, scans its cells for a non-null "cell background" value.
	 * Only if one is found does it perform a single SetValueAction that sets that key to null on
	 * all of the table's cells. The selection is captured beforehand and restored after the
	 * action. Any exception is printed and swallowed, so the fill change already made by the
	 * caller stays in place.
	 */
	protected void removeTableCellColors() {
		DocumentNode[] sel =
			frame.getDocumentEditor().getSelectionModel().getSelection();
		Object[] obj = getFillables();			
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualTable) {
				VisualTable vt = (VisualTable) obj[i];
				Object[] cells = vt.getChildArray();
				boolean found = false;
				for (int j = 0; j < cells.length; j++) {
					if (((DocumentNode) cells[j]).getValue("cell background") != null) {
						found = true;
						// Setting j to the length ends the scan at the first cell that has a
						// background.
						j = cells.length;
					}
				}
				if (found) {
					try {
						SetValueAction action = 
							new SetValueAction(
								frame.getDocumentEditor(),
								(Object[]) vt.getChildArray(),
								"cell background", (Color) null, (Object) null
							);
						action.setSelectionAfterAction(sel); 
						action.setTransparent(true);
						frame.getDocumentEditor().getActionManager().perform(action);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
    
    public boolean acceptsObject(Object obj) {
		// Order matters: the checks run before the scroll pane is unwrapped. A scroll pane is then
		// judged by its first child, so a wrapped text box is rejected just like a bare one.
		if (obj instanceof VisualNetcast) return false;
		if (obj instanceof VisualCanvas) return false;
		if (obj instanceof VisualGroup) return false;
        if (((DocumentNode) obj).isDescendantOf(VisualNetcast.class)) return false;
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox) return false;
        return super.acceptsObject(obj);
    }
    
    /**
     * Each base fillable that sits inside a netcast is replaced by its nearest netcast ancestor,
     * found by walking getParent until null. For example, a shape two levels inside a netcast
     * becomes that netcast. Entries are not deduplicated, so several members of one netcast yield
     * repeated entries.
     */
    public DocumentNode[] getFillables() {
        DocumentNode[] tor = super.getFillables();
        for (int i = 0; i < tor.length; i++) {
            DocumentNode p = tor[i];
            while (p != null && !(p instanceof VisualNetcast)) 
                p = p.getParent();
            if (p instanceof VisualNetcast) tor[i] = p;
        }
        return tor;
    }

    /**
     * File fills are offered only when a frame exists, it is not in share mode, and the selection
     * touches no netcast or table; the frame is assumed to be a WebBlenderFrame.
     */
    public boolean showFileFills() {
        if (frame == null) return false;
        if (((WebBlenderFrame) frame).isShareMode()) return false;
        if (netcastOrTableInvolved) return false;
        return true;
    }

    
    public void updatePanel() {
        // Two colour wells are expected, at index 0 and 1. For a selection that isn't text-only,
        // only the tooltips change and the wells keep whatever enabled state they had. The base
        // updatePanel runs last.
        ColorWell[] cw = getColorWells();
        if (cw == null) return;
        if (isSelectionOnlyText()) {
            cw[0].setToolTipText(Strings.getDefaultStrings().get("fillEditorColorWellTextToolTip"));
            cw[1].setToolTipText(Strings.getDefaultStrings().get("fillEditorColorWellTextToolTip"));
            if (isSelectedTextLink()) {
                cw[0].setEnabled(false);
                cw[1].setEnabled(false);
            } else {
                cw[0].setEnabled(true);
                cw[1].setEnabled(true);
            }
        } else {
            cw[0].setToolTipText(Strings.getDefaultStrings().get("fillEditorColorWellToolTip"));
            cw[1].setToolTipText(Strings.getDefaultStrings().get("fillEditorColorWellToolTip"));
        }
        super.updatePanel();
    }
    
    public boolean isSelectedTextLink() {
        // Only the first selected item decides the result. A non-text item gives false. A text box
        // being edited is checked over its current selection span; otherwise its whole text is
        // checked. An empty selection gives false.
        Object[] sel = getSelectionModel().getSelection();
        for (int i = 0; i < sel.length; i++) {
            if (sel[i] instanceof VisualScrollPane) 
                sel[i] = ((VisualScrollPane) sel[i]).getChildAt(0);
            if (!(sel[i] instanceof VisualTextBox)) return false;
            VisualTextBox vtb = (VisualTextBox) sel[i];
            if (vtb.isEditing()) {
                int[] span = vtb.getSelection();
                // An end of -1 marks a collapsed caret, so the span becomes start..start; for
                // example, a caret at 5 gives 5..5.
                if (span[1] == -1) span[1] = span[0];
                return vtb.isAttributeDefined(span[0], span[1], BasicElement.Hyperlink, true);
            
            } else {
                return vtb.isAttributeDefined(0, vtb.getTextLength(), BasicElement.Hyperlink, true);
            }
        }
        return false;
    }
    
    public boolean isSelectionOnlyText() {
        // Returns true for an empty selection, since the loop never runs; a scroll pane counts as
        // text when its first child is a text box.
        Object[] sel = getSelectionModel().getSelection();
        for (int i = 0; i < sel.length; i++) {
            if (sel[i] instanceof VisualScrollPane) 
                sel[i] = ((VisualScrollPane) sel[i]).getChildAt(0);
            if (!(sel[i] instanceof VisualTextBox)) return false;
        }
        return true;
    }

}
