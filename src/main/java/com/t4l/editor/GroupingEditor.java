/*
 * Adds Group and Ungroup commands to the object menu and to a right-click popup, and enables each
 * one from the current selection. Both the menu items and the popup items lead to group or
 * ungroup. group filters the selected leaf nodes down to unlocked members, swapping a member for
 * its enclosing scroll pane, and passes them to VisualGroup.group. ungroup performs an
 * UngroupAction through the document's action manager. acceptsObject limits both paths to members
 * placed directly on a canvas that are not tables, not inside tables and not netcast items, and
 * shouldShow requires every selected object to pass it.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.UngroupAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class GroupingEditor extends Editor {


  //============================================================================
  /**
   *  ACTIONS
   */
  //============================================================================


  public void group(boolean asButton) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    DocumentNode[] obj = docEditor.getSelectionModel().getLeafObjects();
    int ctr = 0;
    // First pass. An unlocked member whose parent is a VisualScrollPane is replaced in place by
    // that pane, which is then cast to VisualMember, and the pane's own lock state decides whether
    // it counts. Non-members and locked nodes are not counted.
    for (int i=0; i<obj.length; i++) {
      if (obj[i] instanceof VisualMember) {
        VisualMember m = (VisualMember) obj[i];
        DocumentNode parent = m.getParent();
        if ( !m.isLocked() && (parent instanceof VisualScrollPane) ) {
          obj[i] = parent;
          m = (VisualMember) parent;
        }
        if (!m.isLocked())
          ctr++;
      }
    }
    
    // The counts differ only when something has to be dropped; if every node is already an
    // unlocked member, the array is used unchanged. Example: three members with one locked give
    // ctr 2, a two-element array and a warning, and grouping still goes ahead.
    if (obj.length != ctr) {
      DocumentNode[] t = new DocumentNode[ctr];
      ctr = 0;
      for (int i=0; i<obj.length; i++) {
        if (obj[i] instanceof VisualMember) {
          VisualMember m = (VisualMember) obj[i];
          if (!m.isLocked())
            t[ctr++] = (DocumentNode)m;
        }
      }
      obj = t;
      
      // With fewer than two usable nodes an error is shown and nothing is grouped. With two or
      // more, the warning is shown and execution falls through to grouping.
      if (obj.length == 0) {
          MessageDialog.showErrorDialog(docEditor.getRootFrame(),
              Strings.getDefaultStrings().get("GroupingEditor.Error0"));
          return;
      } else if (obj.length == 1) {
          MessageDialog.showErrorDialog(docEditor.getRootFrame(),
              Strings.getDefaultStrings().get("GroupingEditor.Error1"));
          return;
      } else {
        MessageDialog.showWarningDialog(docEditor.getRootFrame(),
          Strings.getDefaultStrings().get("GroupingEditor.Error2"), "locked.group.objects");
      }
    }
    
    // The selection is replaced by the filtered nodes, including any substituted scroll panes, so
    // that it matches what VisualGroup.group receives.
    docEditor.getSelectionModel().setSelection(obj);
    
    VisualGroup.group(docEditor, obj, asButton);
  }


  public void ungroup() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    try {
      // A LockedException from building or performing the action is swallowed, so ungrouping
      // locked content silently does nothing.
      UngroupAction action = 
          new UngroupAction(docEditor, docEditor.getSelectionModel().getLeafObjects());
      docEditor.getActionManager().perform(action);
    } catch (LockedException e) {}
  }


  /**
   * Shared by both object-menu items; grouping from the menu always passes asButton false.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == group)
        group(false);
      else if (e.getSource() == ungroup)
        ungroup();
    }
  };

  /**
   * When true, updatePanel enables Ungroup for any accepted group regardless of isUngroupable; the
   * popup path does not consult this flag.
   */
  boolean everythingUngroupable;
  LocalizedMenuItem group;
  LocalizedMenuItem ungroup;
  DocumentManager docManager;

  public GroupingEditor(SelectionModel selectionModel,
                        DocumentManager docManager,
                        boolean everythingUngroupable)
  {
    super(selectionModel);
    this.everythingUngroupable = everythingUngroupable;

    // The items are built with the default Strings bundle and their key, which lets
    // updateEditorLocale relocalize them through updateLocale.
    group =
      makeMenuItem(
          Strings.getDefaultStrings().get("GroupingEditor.Group"),
          Strings.getDefaultStrings().get("GroupingEditor.GroupShortcut"),
          Strings.getDefaultStrings(),
          "GroupingEditor.Group");
    ungroup =
      makeMenuItem(
          Strings.getDefaultStrings().get("GroupingEditor.Ungroup"),
          Strings.getDefaultStrings().get("GroupingEditor.UngroupShortcut"),
          Strings.getDefaultStrings(),
          "GroupingEditor.Ungroup");

    group.addActionListener(actionListener);
    ungroup.addActionListener(actionListener);

    this.docManager = docManager;
  }

  public void updateObjectMenu(JMenu objectMenu) {
    // A separator is added only when the menu already holds items.
    if (objectMenu.getItemCount() > 0) {
      objectMenu.addSeparator();
    }
    objectMenu.add(group);
    objectMenu.add(ungroup);
  }

  public void updateEditorLocale(Locale l) {
    group.updateLocale(l);
    ungroup.updateLocale(l);
    
    // The popup items are plain JMenuItems created on first use. They are relabelled by hand here
    // after the default Strings locale is switched, and skipped if no popup has been built yet.
    if (groupContextualItem != null) {
      Strings.getDefaultStrings().setLocale(l);
      groupContextualItem.setText( Strings.getDefaultStrings().get("GroupingEditor.Group") );
      ungroupContextualItem.setText( Strings.getDefaultStrings().get("GroupingEditor.Ungroup") );
    }
  }


  public boolean shouldShow() {
    // Returns true only for a non-empty selection in which every object passes acceptsObject.
    Object[] obj = getSelectionModel().getSelection();
    for (int i=0; i<obj.length; i++) {
      if (!acceptsObject(obj[i])) return false;
    }
    if (obj.length > 0)
      return true;
    return false;
  }
  
  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualMember) {
      VisualMember m = (VisualMember) obj;
  
      // Rejects, in order: anything inside a table, members not directly on a canvas, tables
      // themselves and the three netcast types. Any non-member is rejected at the end.
      if (m.isDescendantOf( VisualTable.class )) return false;
      
      if ( !(m.getParent() instanceof VisualCanvas) )
        return false;
      if ( m instanceof VisualTable)
        return false;
      if ( (m instanceof VisualNetcast) ||
           (m instanceof VisualNetcastChannel) ||
           (m instanceof VisualNetcastEpisode) )
        return false;
      return true;
    }
    return false;
  }


  public void updatePanel() {
    Object[] obj = selectionModel.getSelection();
    int eligibleCount = 0;
    int groupCount = 0;
    // Lock state counts only for grouping. Example: two unlocked accepted shapes plus a locked
    // accepted group that is ungroupable give eligibleCount 2 and groupCount 1, which enables both
    // items.
    for (int i=0; i<obj.length; i++) {
      if ( (obj[i] instanceof VisualMember) &&
           !((VisualMember)obj[i]).isLocked() && acceptsObject(obj[i]) )
        eligibleCount++;
      if ( (obj[i] instanceof VisualGroup) && acceptsObject(obj[i]) &&
           (everythingUngroupable || ((VisualGroup)obj[i]).isUngroupable()) )
        groupCount++;
    }
        
    if (eligibleCount > 1)
      group.setEnabled(true);
    else
      group.setEnabled(false);
      
    if (groupCount > 0)
      ungroup.setEnabled(true);
    else
      ungroup.setEnabled(false);
  }


  public JPanel getPanel() { return null; }
  
  JMenuItem groupContextualItem;
  JMenuItem ungroupContextualItem;
  /**
   * Nodes the popup acts on. It starts empty, is replaced on every updateContextualMenu call and
   * is read by the shared popup listener.
   */
  DocumentNode[] contextualArray = new DocumentNode[0];
  
  public void updateContextualMenu(
      JPopupMenu menu, DocumentNode clickedObject, Point2D p)
  {  
    contextualArray = new DocumentNode[] { clickedObject };

    // The popup items and their listener are created once and reused for every later popup.
    if (groupContextualItem == null) {
      groupContextualItem = new JMenuItem(
          Strings.getDefaultStrings().get("GroupingEditor.Group") );
      ungroupContextualItem = new JMenuItem(
          Strings.getDefaultStrings().get("GroupingEditor.Ungroup") );
      ActionListener al = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Object src = e.getSource();
          // Passes contextualArray to select before dispatching; group and ungroup then read the
          // selected document editor's selection.
          select(contextualArray, true);
          if (src == groupContextualItem)
            group(false);
          else
            ungroup();
        }
      };
      groupContextualItem.addActionListener(al);
      ungroupContextualItem.addActionListener(al);
    }

    boolean canGroup, canUngroup;
    
      SelectionModel s = getSelectionModel();
      // If the clicked node is part of the current selection, the popup targets the whole
      // selection. Ungroup is possible if any selected group is ungroupable and unlocked, and
      // Group if at least two unlocked members are selected.
      if (s.contains(contextualArray)) {
        DocumentNode[] selection = s.getSelection();
        contextualArray = selection;
        int eligible = 0;
        canUngroup = false;
        for (int i=0; i<selection.length; i++) {
          if (selection[i] instanceof VisualComponent) {
            VisualComponent c = (VisualComponent) selection[i];
            if (    (c instanceof VisualGroup)
                 && ((VisualGroup)c).isUngroupable()
                 && !((VisualGroup)c).isLocked() )
            {canUngroup = true;}
          }
          if ( (selection[i] instanceof VisualMember) && !((VisualMember)selection[i]).isLocked() )
            eligible++;
        }
        canGroup = (eligible > 1);
      } else {
        // Otherwise only the clicked node is considered and Group stays off. The unchecked cast
        // needs a VisualComponent here; a null node just gives canUngroup false.
        VisualComponent c = (VisualComponent) clickedObject;
        canGroup = false;
        canUngroup =    (c instanceof VisualGroup)
                     && ((VisualGroup)c).isUngroupable()
                     && !((VisualGroup)c).isLocked();
      }

    boolean shouldShow = canGroup || canUngroup;
    // Clicks on the canvas itself never show the items, and shouldShow checks the current
    // selection rather than contextualArray.
    if (clickedObject instanceof VisualCanvas)
      shouldShow = false;
    if (shouldShow)
      shouldShow = shouldShow();

    if (shouldShow) {
      // Items can appear disabled. For example, a single clicked ungroupable group outside the
      // selection shows Group disabled and Ungroup enabled.
      groupContextualItem.setEnabled(canGroup);
      ungroupContextualItem.setEnabled(canUngroup);
      if (menu.getComponentCount() > 0)
        menu.addSeparator();
      menu.add(groupContextualItem);
      menu.add(ungroupContextualItem);
    }
  }
}
