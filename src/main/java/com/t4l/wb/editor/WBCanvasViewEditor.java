/*
 * Adds Show Rulers and Show Guides check items to a canvas's right-click menu and applies their
 * toggles to the frame's current canvas. Each time the menu is built, the items are synced to that
 * canvas under the adjustingControls flag, so the sync does not feed back through the item
 * listener. A real toggle selects the clicked node, changes ruler or guide visibility, then
 * refreshes the frame's view items and repaints the panel. There is no inspector panel.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Guides;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Manages changes to the display modes of a canvas.
 */

public class WBCanvasViewEditor extends Editor {

  WebBlenderFrame frame;

  public WBCanvasViewEditor(WebBlenderFrame frame) {
    super(frame.getSelectionModel());

    this.frame = frame;

    rulersItem =
      new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(),"menuShowRulers");
    guidesItem =
      new LocalizedCheckBoxMenuItem(Strings.getDefaultStrings(),"menuShowGuides");

    // itemListener is set by an instance field initializer, which Java runs before this
    // constructor body, so it is already non-null here.
    rulersItem.addItemListener(itemListener);
    guidesItem.addItemListener(itemListener);
  }

  /**
   * Gives true only for a non-empty selection made up entirely of canvases.
   */
  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();
    for (int i = 0; i < obj.length; i++) {
      if (!acceptsObject(obj[i])) {
        return false;
      }
    }
    if (obj.length > 0)
      return true;
    return false;
  }

  public void updateEditorLocale(Locale l) {
     Strings.getDefaultStrings().setLocale(l); 
     rulersItem.setText(Strings.getDefaultStrings().get("menuShowRulers")); 
     guidesItem.setText(Strings.getDefaultStrings().get("menuShowGuides")); 
  }
  public boolean acceptsObject(Object obj){
    if (obj instanceof VisualCanvas)return true;
    return false;
  }
  public JPanel getPanel() {
    return null;
  }

  public void updatePanel() {  
  }

  DocumentNode[] contextualArray = new DocumentNode[] {};
  JCheckBoxMenuItem rulersItem, guidesItem;
  boolean adjustingControls = false;

  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {
    contextualArray = new DocumentNode[] { clickedObject };

    // setSelected below fires itemStateChanged; while this flag is set the listener returns at
    // once, so syncing toggles nothing.
    adjustingControls = true;

    // State is read from the frame's current canvas, not from the clicked node; with no canvas,
    // both items are disabled.
    VisualCanvas vc = frame.getCanvas();
    if (vc == null) {
      rulersItem.setEnabled(false);
      guidesItem.setEnabled(false);
    } else {
      Guides guides = vc.getGuides();
      // Guides can be toggled only when at least one guide exists.
      boolean guidesExist = (guides.getGuidesCount() > 0);
      rulersItem.setEnabled(true);
      guidesItem.setEnabled(guidesExist);
      guidesItem.setSelected(guides.areVisible());
      rulersItem.setSelected(frame.areRulersVisible());      
    }
    adjustingControls = false;
    if (menu.getComponentCount() > 0) {
        menu.addSeparator();
    }
    menu.add(rulersItem);
    menu.add(guidesItem);
  }

  ItemListener itemListener = new ItemListener() {
    public void itemStateChanged(ItemEvent e) {
      if (adjustingControls) return;
      select(contextualArray, false );

      VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		  VisualCanvas vc = frame.getCanvas();
		  // Without a canvas or a panel there is nothing to change or repaint.
		  if (vc == null || vcp == null)
		    return;

      if (e.getSource() == rulersItem) {
        frame.setRulersVisible(rulersItem.isSelected());
      } else if (e.getSource() == guidesItem) {
        vc.getGuides().setVisible(guidesItem.isSelected());
      }

      // After either toggle, the frame's view items are refreshed and the panel is repainted so
      // both reflect the new state.
      frame.updateViewItems(true);
		  vcp.repaint();
    }
  };
}
