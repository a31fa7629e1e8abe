/*
 * Offers insert and remove commands for table rows and columns in the object menu and the
 * right-click menu. A selection listener, registered in the constructor, caches three things:
 * whether an unlocked table is selected, whether a selected leaf lies inside an unlocked table,
 * and that table's size. The menu builders read these caches and call isEnabled for the current
 * lock state. A shared listener turns a chosen item into an index from getSelectedRow or
 * getSelectedColumn. It passes that index to one of four methods that perform the matching action
 * through the selected document editor's action manager.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBTableRowColumnEditor extends Editor {
  ApplicationFrame frame;
  DocumentManager docManager;

  JMenuItem insertRowItem = new JMenuItem("");
  JMenuItem insertColumnItem = new JMenuItem("");
  JMenuItem removeRowItem = new JMenuItem("");
  JMenuItem removeColumnItem = new JMenuItem("");

  /**
   * Separate items for the popup menu, since a Swing item can belong to only one parent menu at a
   * time.
   */
  JMenuItem insertRowContextItem = new JMenuItem("");
  JMenuItem insertColumnContextItem = new JMenuItem("");
  JMenuItem removeRowContextItem = new JMenuItem("");
  JMenuItem removeColumnContextItem = new JMenuItem("");

  ActionListener menuListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      VisualTable selectedTable = getSelectedTable();
      int selectedRow;
      int selectedColumn;
      if (src == insertRowItem ||
          src == insertRowContextItem) {
        // Inserts use the highest selected index. With no selected cell, the index falls back to
        // the last one, e.g. 3 for a four-row table.
        selectedRow = getSelectedRow(selectedTable,true);
        if (selectedRow == -1) selectedRow = selectedTable.getRows()-1;
        insertRow(selectedTable, selectedRow);
      }
      else if (src == insertColumnItem ||
          src == insertColumnContextItem) {
        selectedColumn = getSelectedColumn(selectedTable,true);
        if (selectedColumn == -1) selectedColumn = selectedTable.getCols()-1;
        insertColumn(selectedTable, selectedColumn);
      }
      else if (src == removeRowItem ||
          src == removeRowContextItem) {
        // Removes use the lowest selected index. With no selected cell there is nothing to remove,
        // and a RuntimeException is thrown.
        selectedRow = getSelectedRow(selectedTable,false);
        if (selectedRow == -1) throw new RuntimeException();
        removeRow(selectedTable,selectedRow);
      }
      else if (src == removeColumnItem ||
          src == removeColumnContextItem) {
        selectedColumn = getSelectedColumn(selectedTable,false);
        if (selectedColumn == -1) throw new RuntimeException();
        removeColumn(selectedTable,selectedColumn);
      }
    }
  };

  /**
   * Reads the lock state directly instead of from the cached flags, so menus built later still
   * reflect a table locked since the last selection change.
   */
  protected boolean isEnabled() {
    VisualTable table = getSelectedTable();
    if (table == null) return false;
    return !table.isLocked();
  }
  /**
   * Nearest table ancestor of the leading selection, else the first table in the selection, else
   * null.
   */
  public VisualTable getSelectedTable() {
    DocumentNode obj = getSelectionModel().getLeadingSelection();
    while (obj != null) {
      if (obj instanceof VisualTable) return (VisualTable)obj;
      obj = obj.getParent();
    }
    obj = null;
    Object[] obj2 = getSelectionModel().getSelection();
    for (int i = 0; i < obj2.length; i++) {
      if (obj2[i] instanceof VisualTable) {
        return (VisualTable)obj2[i];
      }
    }

    return (VisualTable)obj;
  }
  /**
   * Maps each selected leaf inside the table up to the table's direct child, then finds that child
   * in the location grid. It returns the second index of each matching slot, which is the row in
   * the [column][row] layout the merge editor reads. findMax picks the largest such index,
   * otherwise the smallest; -1 means no leaf lies inside the table.
   */
  public int getSelectedRow(VisualTable selectedTable, boolean findMax) {
   int selectedRow = -1;
   // the selected leaf objects
   Object obj[] = getSelectionModel().getLeafObjects();
   VisualMember[][] childLocations = selectedTable.getChildLocations();

   for (int i = 0; i < obj.length; i++) {
     DocumentNode objNode = (DocumentNode)obj[i];
     if (objNode.isDescendantOf(selectedTable)) {

       // walk up to the table's direct child
       while (objNode.getParent() != selectedTable) {
         objNode = objNode.getParent();
       }

       for (int row = 0; row < childLocations.length; row++) {
         for (int column = 0; column < childLocations[row].length; column++) {
           if (childLocations[row][column] == objNode) {
             // A spanning child matches several slots, so a cell covering second indices 1 and 2
             // yields 2 with findMax and 1 without.
             if (findMax && column > selectedRow) selectedRow = column;
             else if (!findMax) {
               if (selectedRow == -1 || column < selectedRow) selectedRow = column;
             }
           }
         }
       }
     }
   }
   return selectedRow;
  }
  /**
   * Mirror of getSelectedRow returning the first index of matching slots, the column in the
   * [column][row] layout, with the same largest/smallest and -1 rules.
   */
  public int getSelectedColumn(VisualTable selectedTable, boolean findMax) {
   int selectedColumn = -1;
   Object obj[] = getSelectionModel().getLeafObjects();

   VisualMember[][] childLocations = selectedTable.getChildLocations();
   for (int i = 0; i < obj.length; i++) {
     DocumentNode objNode = (DocumentNode)obj[i];
     if (objNode.isDescendantOf(selectedTable)) {

       // walk up to the table's direct child
       while (objNode.getParent() != selectedTable) {
         objNode = objNode.getParent();
       }

       for (int row = 0; row < childLocations.length; row++) {

         for (int column = 0; column < childLocations[row].length; column++) {
           if (childLocations[row][column] == objNode) {
             if (findMax && row > selectedColumn) selectedColumn = row;
             else if (!findMax) {
               if (selectedColumn == -1 || row < selectedColumn) selectedColumn = row;
             }
           }
         }
       }
     }
   }

   return selectedColumn;
  }

  /**
   * Cached selection state, rewritten on every selection change. rowCount and columnCount hold the
   * size of the last unlocked table the listener saw, and they gate the remove items.
   */
  boolean tableIsSelected = false;
  boolean cellIsSelected = false;
  int rowCount;
  int columnCount;

  public WBTableRowColumnEditor(ApplicationFrame frame) {
    super(frame.getSelectionModelDelegate());
    this.frame = frame;
    this.docManager = frame.getDocumentManager();

    getSelectionModel().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Object obj[] = getSelectionModel().getSelection();
        tableIsSelected = false;
        // Any unlocked table directly in the selection enables the insert items; with several, the
        // last one's size is kept.
        for (int i=0; i<obj.length; i++) {
          if (obj[i] instanceof VisualTable && !((VisualTable)obj[i]).isLocked()) {
            tableIsSelected = true;
            rowCount = ((VisualTable)obj[i]).getRows();
            columnCount = ((VisualTable)obj[i]).getCols();
          }
        }
        cellIsSelected = false;
        // Each leaf is walked up through all its ancestors to the root. With nested tables, the
        // outermost unlocked table of the last leaf sets the counts, overriding those from the
        // loop above.
        obj = getSelectionModel().getLeafObjects();
        for (int i = 0; i < obj.length; i++) {
          DocumentNode objNode = (DocumentNode)obj[i];
          while (objNode != null) {
            objNode = objNode.getParent();
            if (objNode instanceof VisualTable && !((VisualTable)objNode).isLocked()) {
              cellIsSelected = true;
              rowCount = ((VisualTable)objNode).getRows();
              columnCount = ((VisualTable)objNode).getCols();
            }
          }
        }
      }
    });

    insertRowItem.addActionListener(menuListener);
    insertColumnItem.addActionListener(menuListener);
    removeRowItem.addActionListener(menuListener);
    removeColumnItem.addActionListener(menuListener);
    insertRowContextItem.addActionListener(menuListener);
    insertColumnContextItem.addActionListener(menuListener);
    removeRowContextItem.addActionListener(menuListener);
    removeColumnContextItem.addActionListener(menuListener);
  }
  public void removeRow(VisualTable table, int row) {
    // LockedException is printed and otherwise ignored; the four action methods differ only in the
    // action they build.
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      docEditor.getActionManager().perform(
          new RemoveRowAction(docEditor,table,row));
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }
  public void removeColumn(VisualTable table, int column) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      docEditor.getActionManager().perform(
          new RemoveColumnAction(docEditor,table,column));
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }
  public void insertRow(VisualTable table, int index) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      docEditor.getActionManager().perform(
          new InsertRowAction(docEditor,table,index));
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }
  public void insertColumn(VisualTable table, int index) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      docEditor.getActionManager().perform(
          new InsertColumnAction(docEditor,table,index));
    } catch (LockedException e) {
      e.printStackTrace();
    }
  }
  public boolean shouldShow() {
    // An empty selection returns true, since the loop has nothing to reject.
    Object obj[] = getSelectionModel().getSelection();
    for (int i=0; i<obj.length; i++) {
      // every selected object has to be accepted
      if (!acceptsObject(obj[i])) return false;
    }
    return true;
  }
  /**
   * Accepts tables and anything inside one.
   */
  public boolean acceptsObject(Object obj) {
    DocumentNode objNode = (DocumentNode)obj;
    if (objNode instanceof VisualTable) return true;

    if (objNode.isDescendantOf(VisualTable.class)) return true;
    return false;
  }
  public JPanel getPanel() {
    return null;
  }
  public void updatePanel() {}
  public void updateObjectMenu(JMenu objectMenu) {
    updateEditorLocale(Locale.getDefault());
    boolean isEnabled = isEnabled();
    boolean added = false;
    // Insert items appear for a selected table and remove items for a selected cell; added keeps a
    // second separator from going between the two groups.
    if (tableIsSelected) {
      if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
      added = true;
      objectMenu.add(insertRowItem);
      objectMenu.add(insertColumnItem);
      insertRowItem.setEnabled(isEnabled);
      insertColumnItem.setEnabled(isEnabled);
    }
    if (cellIsSelected) {
      if (!added && objectMenu.getItemCount() > 0) objectMenu.addSeparator();
      objectMenu.add(removeRowItem);
      objectMenu.add(removeColumnItem);
      // A table with one row or one column cannot lose it: the item is shown but disabled.
      removeRowItem.setEnabled(isEnabled && rowCount > 1);
      removeColumnItem.setEnabled(isEnabled && columnCount > 1);
    }
  }

  public void updateEditorLocale(Locale locale) {
    super.updateEditorLocale(locale);

    Strings.getDefaultStrings().setLocale(locale);
    insertRowItem.setText(Strings.getDefaultStrings().get("tableInsertRow"));
    insertColumnItem.setText(Strings.getDefaultStrings().get("tableInsertColumn"));
    removeRowItem.setText(Strings.getDefaultStrings().get("tableRemoveRow"));
    removeColumnItem.setText(Strings.getDefaultStrings().get("tableRemoveColumn"));
    insertRowContextItem.setText(Strings.getDefaultStrings().get("tableInsertRow"));
    insertColumnContextItem.setText(Strings.getDefaultStrings().get("tableInsertColumn"));
    removeRowContextItem.setText(Strings.getDefaultStrings().get("tableRemoveRow"));
    removeColumnContextItem.setText(Strings.getDefaultStrings().get("tableRemoveColumn"));

  }
  /**
   * Same rules as updateObjectMenu, using the contextual items and without the label refresh.
   */
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {
    boolean isEnabled = isEnabled();
    boolean added = false;
    if (tableIsSelected) {
      if (menu.getComponentCount() > 0) menu.addSeparator();
      added = true;
      menu.add(insertRowContextItem);
      menu.add(insertColumnContextItem);
      insertRowContextItem.setEnabled(isEnabled);
      insertColumnContextItem.setEnabled(isEnabled);
    }
    if (cellIsSelected) {
      if (!added && menu.getComponentCount() > 0) menu.addSeparator();
      menu.add(removeRowContextItem);
      menu.add(removeColumnContextItem);
      removeRowContextItem.setEnabled(isEnabled && rowCount > 1);
      removeColumnContextItem.setEnabled(isEnabled && columnCount > 1);
    }
  }
}
