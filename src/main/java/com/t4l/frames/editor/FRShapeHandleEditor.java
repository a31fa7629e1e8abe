/*
 * Offers the window's node-handle and fill-handle toggles in the context menu when a shape is
 * right-clicked. It is shown only when the selection is non-empty and made up entirely of shapes,
 * and it has no panel of its own.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FRShapeHandleEditor extends Editor {

    FRWindow w;

    public FRShapeHandleEditor(FRWindow w) {
        super(w.getSelectionModel());
        this.w = w;
    }

    /**
     * Any selected object that is not a VisualShape hides the editor, and an empty selection also
     * hides it.
     */
    public boolean shouldShow() {

        Object obj[] = w.getSelectionModel().getSelection();
        for (int a = 0; a < obj.length; a++)
            if (!acceptsObject(obj[a]))
                return false;
        if (obj.length>0)
            return true;
        return false;
    }

    public boolean acceptsObject(Object obj) {
        return obj instanceof VisualShape;
    }

    /**
     * No panel and nothing to refresh; this editor acts only through the contextual menu.
     */
    public JPanel getPanel() {
        return null;
    }

    public void updatePanel() {

    }

    MimicCheckBoxMenuItem nodeHandlesItem;
    MimicCheckBoxMenuItem fillHandlesItem;

    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        if (clickedObject instanceof VisualShape) {
            // The mirror items are created from the window's own menu items on first use; on later
            // calls the existing items are refreshed with update.
            if (nodeHandlesItem ==null) {
                nodeHandlesItem = new MimicCheckBoxMenuItem(w.nodeHandlesItem);
                fillHandlesItem =  new MimicCheckBoxMenuItem(w.fillHandlesItem);
            }
            else {
                nodeHandlesItem.update();
                fillHandlesItem.update();
            }

            // A separator is added only when the menu already has entries.
            if (menu.getComponentCount() > 0)
                menu.addSeparator();

            menu.add(nodeHandlesItem);
            menu.add(fillHandlesItem);
        }
    }


}
