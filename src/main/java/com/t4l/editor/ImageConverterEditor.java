/*
 * Provides one object-menu item that flattens the current selection into an image by performing a
 * FlattenToImageAction through the selected document editor's action manager. updatePanel enables
 * the item from the selection's contents and lock state, and acceptsObject admits only
 * VisualMember objects.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlattenToImageAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

public class ImageConverterEditor extends Editor {

  LocalizedMenuItem menuItem;
  ActionListener actionListener;
  DocumentManager docManager;
  /**
   * Holds the same model passed to super; inside this class the name refers to this field.
   */
  SelectionModel selectionModel;

  public ImageConverterEditor(SelectionModel model, DocumentManager docManager) {
    super(model);
    this.docManager = docManager;
    this.selectionModel = model;
    final ImageConverterEditor imageConverterEditor = this;
    menuItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "ImageConverterEditor.Menu");
    actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A LockedException from creating or performing the action is caught and ignored.
        try {
          FlattenToImageAction action = new FlattenToImageAction(
              imageConverterEditor.docManager.getSelectedDocumentEditor(), 
              imageConverterEditor.selectionModel.getSelection());
          imageConverterEditor.docManager.getSelectedDocumentEditor().getActionManager().perform(action);
        } catch (LockedException e2) {
        }
      }
    };
    menuItem.addActionListener(actionListener);
  }

  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    if ((obj instanceof VisualMember)) {
      return true;
    }
    return false;
  }

  public JPanel getPanel() {return null;}

//============================================================================
  /**
   * UPDATING
   */
//============================================================================

  public void updatePanel() {
    Object[] obj = selectionModel.getSelection();
    int ctr = 0;
    boolean allImages = true;
    boolean anyLocked = false;
    // The enabling test reads (ctr == 1 && allImages) || ctr == 0 || anyLocked. Example: a single
    // VisualImage gives ctr 1 with allImages true, so the item is disabled. Two images, or one
    // non-image member, enable it, and any locked component disables it.
    for (int i=0; i<obj.length; i++) {
    	
    	if (obj[i] instanceof VisualComponent) {
    		VisualComponent c = (VisualComponent) obj[i];
    		if(c.isLocked())
    			anyLocked = true;
    	}
      // Only members are counted, and non-member entries are set to null in the array returned by
      // getSelection.
      if ( (obj[i] instanceof VisualMember) ) {
        ctr++;
        if (!(obj[i] instanceof VisualImage))
          allImages = false;
      }
      else
        obj[i] = null;
    }
    // If one or more components are locked, disable menu. Also, don't allow
    // flattening if the selection is a single image.
    if (ctr == 1 && allImages || ctr == 0 || anyLocked)
      menuItem.setEnabled(false);
    else
      menuItem.setEnabled(true);
  }

  public void updateObjectMenu(JMenu objectMenu) {
    if (objectMenu.getItemCount() > 0) {
      objectMenu.addSeparator();
    }
    objectMenu.add(menuItem);
  }

  public void updateEditorLocale(Locale l) {
    menuItem.updateLocale(l);
  }
}
