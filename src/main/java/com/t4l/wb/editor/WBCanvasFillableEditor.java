/*
 * Color fill editor for canvases: it shows only when every selected object is a VisualCanvas,
 * always requires a fill, and hides file-based fills in share mode. Each change of fill or of
 * fill-active state is followed by removeTableCellColors, which clears the "cell background" value
 * on the children of every VisualTable among the fillables through a separate SetValueAction.
 * updatePanel sets the tooltips and enabled state of the first two color wells from the text
 * checks below, then runs the base refresh.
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
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetValueAction;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Paint;
import java.util.Locale;

/**
 * Used to provide color based editing for the fill of canvas objects.
 */
public class WBCanvasFillableEditor extends BasicColorFillableEditor
    implements Localizable
{
    ApplicationFrame f;

    public WBCanvasFillableEditor(ApplicationFrame f)
    {
        super(f);
        this.f = f;
    }

    public void updateEditorLocale(Locale l)
    {
        Strings.getDefaultStrings().setLocale(l);
        updatePanel();
    }

    /**
     * Also clears the backgrounds of table cells.
     */
    public void setFill(Paint p, Object eventKey)
    {
        super.setFill(p, eventKey);

        this.removeTableCellColors();
    }

    /**
     * Also clears the backgrounds of table cells.
     */
    public boolean setFillActive(boolean b)
    {
        boolean filled = super.setFillActive(b);

        this.removeTableCellColors();
        return filled;
    }

    /**
     * For each VisualTable among the fillables, scans its children for a non-null "cell
     * background"; only when one is found does it perform an action that sets that value to null
     * on every child. Tables with no cell colors cause no action, and any failure is printed and
     * swallowed.
     */
    protected void removeTableCellColors()
    {
        // The selection is captured before any action so each SetValueAction restores it
        // afterwards.
        DocumentNode[] obj = f.getDocumentEditor().getSelectionModel().getSelection();
        Object[] fillables = getFillables();
        for (int i = 0; i < fillables.length; i++) {
            if (fillables[i] instanceof VisualTable) {
                VisualTable v = (VisualTable)fillables[i];
                Object[] t = v.getChildArray();
                boolean hit = false;
                for (int index = 0; index < t.length; index++) {
                    if (((DocumentNode)t[index]).getValue("cell background") != null) {
                        hit = true;
                        // Setting index past the end stops the scan at the first colored cell.
                        index = t.length;
                    }
                }

                if (hit) {
                    try {
                        SetValueAction setAction = new SetValueAction(f.getDocumentEditor(),
                            (Object[])v.getChildArray(), "cell background", (Color)null, (Object)null);
                        setAction.setSelectionAfterAction(obj);
                        setAction.setTransparent(true);
                        f.getDocumentEditor().getActionManager().perform(setAction);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shows only when the selection is not empty and contains only VisualCanvases.
     */
    public boolean shouldShow()
    {
        Object[] obj = this.getSelectionModel().getSelection();

        for (int i = 0; i < obj.length; i++) {
            if (!acceptsObject(obj[i]))
                return false;
        }

        if (obj.length > 0)
            return true;

        return false;
    }

    public boolean acceptsObject(Object obj)
    {
        if (obj instanceof VisualCanvas)
            return true;
        return false;
    }

    public boolean isFillRequired()
    {
        return true;
    }

    /**
     * File fills are offered only when a frame is present and it is not in share mode.
     */
    public boolean showFileFills()
    {
        if (f == null)
            return false;

        return !((WebBlenderFrame)f).isShareMode();
    }

    /**
     * Always chooses the texture without stretching it to the selection.
     */
    public boolean chooseTexturePaintFile(boolean stretchToSelection)
    {
        // The argument is ignored: textures are always chosen without stretching to the selection.
        return super.chooseTexturePaintFile(false);
    }

    public void updatePanel()
    {
        ColorWell[] wells = getColorWells();
        if (wells == null)
            return;

        // A text-only selection gets the text tooltip, and both wells are disabled when that text
        // is a hyperlink; other selections get the normal tooltip with both wells enabled. An
        // empty selection counts as text-only.
        if (this.isSelectionOnlyText()) {
            wells[0].setToolTipText(Strings.getDefaultStrings().get("fillEditorColorWellTextToolTip"));
            wells[1].setToolTipText(Strings.getDefaultStrings().get("fillEditorColorWellTextToolTip"));
            if (isSelectedTextLink()) {
                wells[0].setEnabled(false);
                wells[1].setEnabled(false);
            }
            else {
                wells[0].setEnabled(true);
                wells[1].setEnabled(true);
            }
        } else {
            wells[0].setToolTipText(Strings.getDefaultStrings().get("fillEditorColorWellToolTip"));
            wells[1].setToolTipText(Strings.getDefaultStrings().get("fillEditorColorWellToolTip"));
            wells[0].setEnabled(true);
            wells[1].setEnabled(true);
        }

        super.updatePanel();
    }

    /**
     * Only the first selected object decides, because every path through the loop body returns. A
     * scroll pane is unwrapped to its text box; while editing, only the selected range is tested,
     * with an end of -1 collapsed to the start; otherwise the whole text is tested. An empty
     * selection returns false.
     */
    public boolean isSelectedTextLink()
    {
        Object[] obj = getSelectionModel().getSelection();

        for (int a = 0; a < obj.length; a++) {
            if (obj[a] instanceof VisualScrollPane)
                obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);

            if (!(obj[a] instanceof VisualTextBox))
                return false;

            VisualTextBox t = (VisualTextBox)obj[a];
            if (t.isEditing()) {
                int[] selection = t.getSelection();
                if (selection[1] == -1)
                    selection[1] = selection[0];
                return t.isAttributeDefined(selection[0], selection[1], BasicElement.Hyperlink, true);
            }
            else
                return t.isAttributeDefined(0, t.getTextLength(), BasicElement.Hyperlink, true);
        }

        return false;
    }

    /**
     * Unwraps scroll panes, then returns false at the first non-text object; an empty selection
     * returns true because no object fails the test.
     */
    public boolean isSelectionOnlyText()
    {
        Object[] obj = getSelectionModel().getSelection();

        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualScrollPane)
                obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0);

            if (!(obj[i] instanceof VisualTextBox))
                return false;
        }

        return true;
    }
}
