/*
 * Supplies the rename command for canvases. It shows only when every selected object is a
 * VisualCanvas, and it adds one item to a canvas's right-click menu that renames the canvas
 * through the inherited NameEditor dialog. The dialog text and menu label are read from the
 * default string table at construction and read again whenever updateEditorLocale runs.
 */
package com.t4l.wb.editor;

import com.t4l.UserCancelledException;
import com.t4l.editor.NameEditor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * An editor that displays name-editing fields for canvas objects.
 */

// Locale-dependent

public class WBCanvasNameEditor extends NameEditor {
  String DIALOG_MSG = Strings.getDefaultStrings().get("canvasNameEditorTitleLabel");
  String DIALOG_TITLE = Strings.getDefaultStrings().get("canvasNameEditorDialogTitle");
  String editMemberMenu = Strings.getDefaultStrings().get("canvasNameEditorMenuItem");

  WebBlenderFrame frame;

  /**
   * The frame supplies both the selection model and the document manager the base editor works on,
   * and is kept so the canvas panel's mode can be read later.
   */
  public WBCanvasNameEditor(WebBlenderFrame frame) {
    super(frame.getSelectionModel(), frame.getDocumentManager());
    this.frame = frame;
    setDialogMessage(DIALOG_MSG);
    setDialogTitle(DIALOG_TITLE);
    setMenuString(editMemberMenu + "...");
  }
  /**
   * True only for a non-empty selection made up entirely of canvases: [canvas, canvas] gives true,
   * [canvas, image] gives false, and an empty selection skips the loop and gives false.
   */
  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();
    for (int i = 0; i < obj.length; i++) {
      if (!acceptsObject(obj[i])) {
        return false;
      }
    }
    if (obj.length > 0) return true;
    return false;
  }

  JMenuItem nameContextualItem;
  DocumentNode[] contextualArray = new DocumentNode[] {};
  /**
   * The clicked node is stored on every call, so the shared listener always acts on the most
   * recently right-clicked object, not the one present when the item was built.
   */
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {
    contextualArray = new DocumentNode[] { clickedObject };
    // The item is built once and reused, so its listener is added only once.
    if (nameContextualItem == null) {
      nameContextualItem = makeMenuItem(editMemberMenu, null, true,
        Strings.getDefaultStrings(), "canvasNameEditorMenuItem");
      ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Object src = e.getSource();
          // Selecting the clicked node first makes changeName operate on it; a cancelled dialog is
          // swallowed and nothing changes.
          select(contextualArray, true);
          if (src == nameContextualItem) {
            try { changeName(); } catch (UserCancelledException ex) { return; }
          }
        }
      };
      nameContextualItem.addActionListener(actionListener);
    }
    // Only canvases get the item, and it is disabled while the canvas is locked or the panel is in
    // playback mode.
    if (clickedObject instanceof VisualCanvas) {
      boolean locked = ((VisualCanvas)clickedObject).isLocked();
      nameContextualItem.setEnabled(!locked);
      if (menu.getComponentCount() > 0) {
        menu.addSeparator();
      }
      boolean playbackMode = frame.getVisualCanvasPanel().getMode() == 
        VisualCanvasPanel.PLAYBACK_MODE;
      if(playbackMode){
        nameContextualItem.setEnabled(false);
      }
      menu.add(nameContextualItem);
    }
  }



  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualCanvas) return true;
    return false;
  }
  
  /**
   * Reads all three strings again and pushes them to the base editor, then relabels the contextual
   * item if it has been built.
   */
  public void updateEditorLocale(Locale l) {
    super.updateEditorLocale(l);
	  DIALOG_MSG = Strings.getDefaultStrings().get("canvasNameEditorTitleLabel");
    DIALOG_TITLE = Strings.getDefaultStrings().get("canvasNameEditorDialogTitle");
    editMemberMenu = Strings.getDefaultStrings().get("canvasNameEditorMenuItem");
    setDialogMessage(DIALOG_MSG);
    setDialogTitle(DIALOG_TITLE);
    setMenuString(editMemberMenu + "...");
    if(nameContextualItem != null) {
      ((Localizable)nameContextualItem).updateLocale(l);
    }
  }


}
