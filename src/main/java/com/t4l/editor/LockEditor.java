/*
 * Adds lock and unlock items to the Object menu and to the right-click menu, and turns a click on
 * either into a SetLockAction performed through the selected document editor's action manager. The
 * Object-menu pair is built with the editor. The contextual pair is built on the first contextual
 * menu and reused, with contextualArray holding the object last clicked. A listener on the
 * document manager calls updatePanel after each SetLockAction, which sets each Object-menu item's
 * enabled state from the lock state of the current selection. Subclasses supply the unlock panel
 * and decide whether canvas clicks get the contextual items.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class LockEditor
    extends com.t4l.editor.Editor {

  /**
   * Shared by both Object-menu items: any source other than lockItem unlocks, so another item
   * given this listener would unlock.
   */
  ActionListener menuActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == lockItem) {
        setLocked(true);
      }
      else {
        setLocked(false);
      }

    }
  };

  LocalizedMenuItem lockItem = new LocalizedMenuItem(
      Strings.getDefaultStrings(),
      "LockEditor.LockMenu");

  LocalizedMenuItem unlockItem = new LocalizedMenuItem(
      Strings.getDefaultStrings(),
      "LockEditor.UnlockMenu");

  DocumentManager docManager;

  /**
   * Builds the action against whatever document editor is selected at call time. If the
   * constructor throws LockedException, the trace is printed and nothing is performed.
   */
  public void setLocked(boolean locked) {
    SetLockAction action;
    try {
      action = new SetLockAction(docManager.getSelectedDocumentEditor(), locked);
    }
    catch (LockedException e) {
      e.printStackTrace();
      return;
    }

    docManager.getSelectedDocumentEditor().getActionManager().perform(action);
  }

  public abstract JPanel getUnlockPanel();

  public LockEditor(SelectionModel model, DocumentManager docManager) {
    super(model);

    // The null check runs after super(model), so a null model still reaches the superclass
    // constructor first.
    if (model == null || docManager == null) {
      throw new NullPointerException();
    }

    this.docManager = docManager;

    lockItem.addActionListener(menuActionListener);
    unlockItem.addActionListener(menuActionListener);

    // enable / disable menu items
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        if (e.getSource() instanceof SetLockAction) {
          updatePanel();
        }
      }
    });
  }

  public void updateObjectMenu(JMenu menu) {
    if (!shouldShow()) {
      // the lock menu isn't shown while the marquee tool is active
      // or when the leading selection isn't accepted
      return;
    }
    try {
      // The separator goes in only when the menu already holds items, so an empty menu never
      // starts with one.
      if (menu.getItemCount() > 0) {
        menu.addSeparator();
      }
      menu.add(lockItem);
      menu.add(unlockItem);
    }
    catch (Exception e) {
      System.err.println("Error setting up lock menu options...");
      ErrorManager.println(e);
    }
  }

  public void updateEditorLocale(Locale locale) {
    lockItem.updateLocale(locale);
    unlockItem.updateLocale(locale);
    // The contextual items stay null until the first updateContextualMenu call, and both are
    // created together, so checking one is enough.
    if (lockContextualItem != null) {
      lockContextualItem.updateLocale(locale);
      unlockContextualItem.updateLocale(locale);
    }

  }

  public JMenuItem getUnlockMenuItem() {
    return unlockItem;
  }

  public JMenuItem getLockMenuItem() {
    return lockItem;
  }

  /**
   * False while an ApplicationFrame's canvas panel is in marquee mode; otherwise a null or
   * non-VisualComponent leading selection gives false.
   */
  public boolean shouldShow() {
    if (docManager.getRootFrame() instanceof ApplicationFrame) {
      VisualCanvasPanel vcp = ( (ApplicationFrame) docManager.getRootFrame()).
          getVisualCanvasPanel();
      if (vcp != null) {
        int mode = vcp.getMode();
        if (mode == VisualCanvasPanel.MARQUEE_MODE) {
          return false;
        }
      }
    }

    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualComponent) {
      return true;
    }
    return false;
  }

  public JPanel getPanel() {
    return null;
  }

  public void updatePanel() {

    // wait until lockItem has been initialized
    while (lockItem == null) {
        try
        {
          Thread.sleep(50);
        } catch(Exception e)
        { Thread.yield(); }
    }

    // Lock is enabled only when no selected VisualComponent is locked, and unlock only when at
    // least one is. Example: with two components, one locked, lock is disabled and unlock is
    // enabled. With an empty selection, lock is enabled and unlock is disabled.
    lockItem.setEnabled(!isSelectionLocked());
    unlockItem.setEnabled(!isSelectionUnlocked());
  }

  /**
   * The contextual listener reads this field when it fires, so it acts on the most recent click,
   * not the one the items were created for.
   */
  DocumentNode[] contextualArray = new DocumentNode[0];

  LocalizedMenuItem lockContextualItem;
  LocalizedMenuItem unlockContextualItem;

  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject,
                                   Point2D p) {

    contextualArray = new DocumentNode[] {
        clickedObject};

    if (lockContextualItem == null) {
      lockContextualItem = new LocalizedMenuItem(
          Strings.getDefaultStrings(),
          "LockEditor.LockMenu");
      unlockContextualItem = new LocalizedMenuItem(
          Strings.getDefaultStrings(),
          "LockEditor.UnlockMenu");

      ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Object src = e.getSource();
          // Passes the last clicked object to select before calling setLocked; any source other
          // than the lock item unlocks.
          select(contextualArray, false);
          if (src == lockContextualItem) {
            setLocked(true);
          }
          else {
            setLocked(false);
          }
        }
      };

      lockContextualItem.addActionListener(actionListener);
      unlockContextualItem.addActionListener(actionListener);
    }

    boolean canLock;
    boolean canUnlock;

    // get selection model, and check these objects against
    // the selection model.  If they're part of the selection,
    // then get the state of all selected objects.
    SelectionModel s = getSelectionModel();
    // Inside the selection, each selected VisualComponent sets one flag: a mixed selection enables
    // both items, and a selection with no VisualComponent enables neither.
    if (s.contains(contextualArray)) {
      Object[] selection = s.getSelection();
      canLock = false;
      canUnlock = false;
      for (int i = 0; i < selection.length; i++) {
        if (! (selection[i] instanceof VisualComponent)) {
          continue;
        }
        VisualComponent c = (VisualComponent) selection[i];
        if (c.isLocked()) {
          canUnlock = true;
        }
        else {
          canLock = true;
        }
      }
    }
    else { // otherwise, just get the state of the clicked object
      // Outside the selection, the clicked object must be a VisualComponent, or this cast throws
      // ClassCastException.
      VisualComponent c = (VisualComponent) clickedObject;
      canUnlock = c.isLocked();
      canLock = ! canUnlock;
    }

    // This test comes after the flags are computed, so a VisualCanvas click still goes through the
    // cast above before it is skipped.
    if ((clickedObject instanceof VisualCanvas) &&
        !showContextualItemsForCanvas()) {
      return; // shouldn't show anything for VisualCanvas clicks
    }

    lockContextualItem.setEnabled(canLock);
    unlockContextualItem.setEnabled(canUnlock);

    if (menu.getComponentCount() > 0) {
      menu.addSeparator();
    }

    menu.add(lockContextualItem);
    menu.add(unlockContextualItem);
  }

  public abstract boolean showContextualItemsForCanvas();

  /**
   * True if any selected VisualComponent is locked. An empty selection gives false, and objects of
   * other types are ignored.
   */
  public static boolean isSelectionLocked(DocumentManager docManager) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null) {
      return true; // false or true doesn't matter : there's nothing to lock
    }
    Object[] obj = docEditor.getSelectionModel().getSelection();
    if (obj.length == 0) {
      return false;
    }
    boolean locked = false;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualComponent) {
        if ( ( (VisualComponent) obj[i]).isLocked()) {
          locked = true;
        }
      }
    }
    return locked;
  }

  public boolean isSelectionLocked() {
    // wait up to a second for docManager to be assigned
    if (docManager == null) {
      // Polls every 50 ms for at most one second, then delegates with whatever value docManager
      // holds.
      long t = System.currentTimeMillis();
      while (System.currentTimeMillis() - t < 1000 && docManager == null) {
        try {
          Thread.sleep(50);
        }
        catch (Exception e) {
          Thread.yield();
        }
      }
    }

    return isSelectionLocked(docManager);
  }

  /**
   * True unless some selected VisualComponent is locked, so an empty selection, or one with no
   * VisualComponent, gives true.
   */
  public static boolean isSelectionUnlocked(DocumentManager docManager) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null) {
      return true;
    }
    Object[] obj = docEditor.getSelectionModel().getSelection();

    boolean unlocked = true;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualComponent) {
        if ( ( (VisualComponent) obj[i]).isLocked()) {
          unlocked = false;
        }
      }
    }
    return unlocked;
  }

  public boolean isSelectionUnlocked() {
    return isSelectionUnlocked(docManager);
  }

  private VisualComponent getVisualComponent() {
    Object obj = selectionModel.getLeadingSelection();
    VisualComponent vc = null;

    if (obj instanceof VisualComponent) {
      vc = (VisualComponent) obj;
    }

    if (vc == null) {
      Object[] s = selectionModel.getSelection();
      for (int i = 0; i < s.length; i++) {
        if (s[i] instanceof VisualComponent) {
          vc = (VisualComponent) s[i];
          i = s.length;
        }
      }
      return vc;
    }
    else {
      return vc;
    }
  }

}
