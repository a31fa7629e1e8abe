/*
 * Offers merge and split commands for table cells in the object menu and the right-click menu. A
 * selection listener, registered in the constructor, recomputes four cached flags whenever the
 * selection changes. The menu builders read only those flags, so they reflect the selection as of
 * the last change event. Choosing an item goes through one shared listener to merge,
 * splitHorizontal or splitVertical. Each of these wraps the table from getSelectedTable in an
 * action and performs it through the selected document editor's action manager.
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

public class WBTableMergeEditor extends Editor {
  ApplicationFrame frame;
  DocumentManager docManager;

  JMenuItem mergeItem = new JMenuItem("");
  JMenuItem splitHorizontalItem = new JMenuItem("");
  JMenuItem splitVerticalItem = new JMenuItem("");

  /**
   * A second set of items for the popup menu, because a Swing component can have only one parent
   * and adding the same item to the popup would take it out of the object menu.
   */
  JMenuItem mergeContextualItem = new JMenuItem("");
  JMenuItem splitHorizontalContextualItem = new JMenuItem("");
  JMenuItem splitVerticalContextualItem = new JMenuItem("");

  /**
   * Dispatches on the event source by identity, so each menu item and its contextual twin run the
   * same command.
   */
  ActionListener menuListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      VisualTable selectedTable = getSelectedTable();
      if (src == mergeItem ||
          src == mergeContextualItem) {
        merge();
      }
      else if (src == splitHorizontalItem ||
          src == splitHorizontalContextualItem) {
        splitHorizontal();
      }
      else if (src == splitVerticalItem ||
          src == splitVerticalContextualItem) {
        splitVertical();
      }
    }
  };

  public void merge() {
    // A LockedException from perform is caught and ignored, so the command ends silently; the two
    // split methods below do the same.
    try {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    MergeCellsAction action = new MergeCellsAction(docEditor,getSelectedTable());
    docEditor.getActionManager().perform(action);
    }
    catch (LockedException e) {}
  }

  public void splitHorizontal() {
    try {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    // The boolean true selects the horizontal split; splitVertical passes false.
    SplitCellsAction action = new SplitCellsAction(docEditor,getSelectedTable(),true);
    docEditor.getActionManager().perform(action);
    }
    catch (LockedException e) {}
  }

  public void splitVertical() {
    try {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    SplitCellsAction action = new SplitCellsAction(docEditor,getSelectedTable(),false);
    docEditor.getActionManager().perform(action);
    }
    catch (LockedException e) {}
  }

  /**
   * First walks up from the leading selection through its ancestors and returns the nearest table.
   * Failing that, it returns the first table in the whole selection, and null when neither search
   * finds one.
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
   * Cached results of the selection listener, read by updateObjectMenu and updateContextualMenu;
   * each is reset to false at the start of every change event.
   */
  boolean oneTableIsSelected = false;
  boolean canMerge = false;
  boolean canSplitVertical = false;
  boolean canSplitHorizontal = false;

  /**
   * Row and column count of the single unlocked table found by the last selection change.
   */
  int rowCount;
  int columnCount;

  public WBTableMergeEditor(ApplicationFrame frame) {
    super(frame.getSelectionModelDelegate());
    this.frame = frame;
    this.docManager = frame.getDocumentManager();

    getSelectionModel().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // test if the selection is a rectangular array of cells
        // this gets things in matrix form [x][y], column by column
        // check for contiguous cells (after locking check)
        Object obj[] = getSelectionModel().getSelection();
        VisualTable theTable = null;
        oneTableIsSelected = false;
        canMerge=false;
        canSplitVertical=false;
        canSplitHorizontal=false;
        // Only unlocked tables count. The first one found becomes the candidate; a second one
        // clears it and ends the scan, so selecting two tables leaves every flag false.
        for (int i=0; i<obj.length; i++) {
          if (obj[i] instanceof VisualTable && !((VisualTable)obj[i]).isLocked()) {
            if (theTable == null) {
              theTable = (VisualTable)obj[i];
              oneTableIsSelected = true;
              rowCount = ((VisualTable)obj[i]).getRows();
              columnCount = ((VisualTable)obj[i]).getCols();
           }
            else {
              theTable = null;
              oneTableIsSelected = false;
              i = obj.length; // more than one table: stop scanning
            }
          }
        }
        if (theTable != null) {
          // check for matrix selection here
          VisualMember[][] cells = theTable.getChildLocations();
          int minRow = -1, maxRow = -1;
          int minColumn = -1, maxColumn = -1;
          // work out the min/max rows and columns of the selected cells in the table,
          // so that we can walk through all the cells from min to max (selected and unselected)
          // to work out if the selection was contiguous
          for (int i=0; i<obj.length; i++) {
            DocumentNode objNode = (DocumentNode)obj[i];
            if (objNode.isDescendantOf(theTable)) {
              for (int x=0; x<cells.length; x++) {
                for (int y=0; y<cells[x].length; y++) {
                  if (cells[x][y] == objNode) {
                    // -1 means no match yet; the first match seeds all four bounds.
                    if (minRow == -1) {
                      minRow = y;
                      maxRow = y;
                      minColumn = x;
                      maxColumn = x;
                    }
                    if (y<minRow) minRow = y;
                    if (y>maxRow) maxRow = y;
                    if (x<minColumn) minColumn = x;
                    if (x>maxColumn) maxColumn = x;
                  }
                }
              }
            }
            else {
             // Entries outside the table are nulled so they cannot match a slot in the coverage
             // test below.
             obj[i] = null;  //discard objects that cannot be matched
            }
          }

          // test the matrix to see if all the cells were selected
          boolean selectedAll = false;
          // If no selected node matched a slot, minRow stays -1 and selectedAll stays false.
          // Otherwise every position in the rectangle must hold a selected object; e.g. selecting
          // only the cells at (0,0) and (1,1) gives a 2 by 2 rectangle whose (1,0) slot is
          // unselected, so the test fails.
          if (minRow > -1) {
            selectedAll = true;
            for (int y=minRow; y<=maxRow; y++) {
              for (int x=minColumn; x<=maxColumn; x++) {
                boolean foundCell = false;
                for (int i=0; i<obj.length; i++) {
                  if (cells[x][y] == obj[i]) {
                    foundCell = true;
                  }
                }
                if (!foundCell) {
                  selectedAll = false;
                  // Pushing both counters past their limits ends both loops after this iteration.
                  y = maxRow+1; x = maxColumn+1; // break
                }
              }
            }
          }


          // check whether the rectangle covers more than one distinct cell
          if (selectedAll) {
            VisualMember cell = null;
            canMerge = false;
            // Walks the rectangle comparing each slot with the remembered cell. For a 2 by 2
            // rectangle of four separate cells, (0,0) is remembered and (1,0) differs, so canMerge
            // becomes true and the cell is cleared; canMerge is never set back to false.
            for (int y=minRow; y<=maxRow; y++) {
              for (int x=minColumn; x<=maxColumn; x++) {
                if (cell == null) {
                  cell = cells[x][y];
                }
                else if (cell != cells[x][y]) {
                  canMerge = true;
                  cell = null;
                }
              }
            }
            // Reached only when every slot in the rectangle held one object. If that cell covers
            // columns 0 to 1 of row 0, canSplitHorizontal is true and canSplitVertical false; a
            // cell at one position allows neither.
            if (!canMerge && cell != null) {
              // a single cell spans the whole rectangle
              canSplitHorizontal = minColumn!=maxColumn;
              canSplitVertical = minRow!=maxRow;
            }
          }

        }
      }
    });

    mergeItem.addActionListener(menuListener);
    splitHorizontalItem.addActionListener(menuListener);
    splitVerticalItem.addActionListener(menuListener);
    mergeContextualItem.addActionListener(menuListener);
    splitHorizontalContextualItem.addActionListener(menuListener);
    splitVerticalContextualItem.addActionListener(menuListener);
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
   * Accepts tables and anything inside one. The cast fails for objects that are not a
   * DocumentNode.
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
    // Refreshes item labels from the default locale each time the menu is built, which also sets
    // the locale of the shared default Strings instance.
    updateEditorLocale(Locale.getDefault());

    // Nothing is added unless exactly one unlocked table was found and at least one command
    // applies. The separator is added only when the menu already has entries, so it never leads an
    // empty menu.
    if (oneTableIsSelected && (canMerge || canSplitHorizontal || canSplitVertical)) {
      if (objectMenu.getItemCount() > 0) objectMenu.addSeparator();
      if (canMerge) objectMenu.add(mergeItem);
      if (canSplitHorizontal) objectMenu.add(splitHorizontalItem);
      if (canSplitVertical) objectMenu.add(splitVerticalItem);
    }
  }

  public void updateEditorLocale(Locale locale) {
    super.updateEditorLocale(locale);

    Strings.getDefaultStrings().setLocale(locale);
    mergeItem.setText(Strings.getDefaultStrings().get("tableMerge"));
    splitHorizontalItem.setText(Strings.getDefaultStrings().get("tableSplitH"));
    splitVerticalItem.setText(Strings.getDefaultStrings().get("tableSplitV"));
    mergeContextualItem.setText(Strings.getDefaultStrings().get("tableMerge"));
    splitHorizontalContextualItem.setText(Strings.getDefaultStrings().get("tableSplitH"));
    splitVerticalContextualItem.setText(Strings.getDefaultStrings().get("tableSplitV"));
  }
  /**
   * Same rule as updateObjectMenu, using the contextual items; labels are not refreshed here and
   * keep the text from the last updateEditorLocale call.
   */
  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D point) {
    boolean added = false;
    if (oneTableIsSelected && (canMerge || canSplitHorizontal || canSplitVertical)) {
      if (menu.getComponentCount() > 0) menu.addSeparator();
      added = true;
      if (canMerge) menu.add(mergeContextualItem);
      if (canSplitHorizontal) menu.add(splitHorizontalContextualItem);
      if (canSplitVertical) menu.add(splitVerticalContextualItem);
    }
  }
}
