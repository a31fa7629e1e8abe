/*
 * Offers a menu item that performs a SetTransformAction on the whole current selection through the
 * selected document editor's action manager. The item is enabled only while some selected
 * VisualMember lacks rectangular bounds. A document manager listener re-runs that check after each
 * SetTransformAction. The editor is shown only when the leading selection is a VisualMember.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class MemberTransformEditor
    extends Editor {

  JMenuItem menuItem;
  DocumentManager docManager;

  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {

      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      DocumentNode[] selection = selectionModel.getSelection();

      // A LockedException is dropped silently: nothing is performed and no message is shown.
      try {
        SetTransformAction action = new SetTransformAction(docEditor,
            selection);
        docEditor.getActionManager().perform(action);
      }
      catch (LockedException lockedException) {
      }
    }
  };

  public MemberTransformEditor(SelectionModel selectionModel,
                               DocumentManager docManager) {
    super(selectionModel);
    this.docManager = docManager;
    menuItem = new JMenuItem(
        Strings.getDefaultStrings().getString(
        "MemberTransformEditor.RemoveRotationSkewing"));
    menuItem.addActionListener(actionListener);

    // enable / disable menu items
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof SetTransformAction) {
          updatePanel();
        }
      }
    });

  }

  public void updateObjectMenu(JMenu objectMenu) {
  }

  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualMember) {
      return true;
    }

    return false;
  }

  /**
   * Scans the whole selection, not just the lead, and ignores non-VisualMember entries. For
   * example, one member with rectangular bounds plus one without enables the item, while an empty
   * selection disables it.
   */
  public void updatePanel() {
    boolean enable = false;
    Object[] obj = selectionModel.getSelection();

    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualMember) {
        VisualMember m = (VisualMember) obj[i];
        if (! m.hasRectangularBounds()) {
          enable = true;
        }
      }
    }

    menuItem.setEnabled(enable);
  }

  public JPanel getPanel() {
    return null;
  }

}
