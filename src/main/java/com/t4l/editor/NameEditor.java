/*
 * Adds one Object-menu item that opens a CustomInputDialog preloaded with the leading
 * VisualComponent's name. The typed text is applied to every selected node through a SetNameAction
 * on the selected document editor. Dialog label, title and menu text come from the default strings
 * and can be replaced through setters; updateEditorLocale reloads the label and title. The editor
 * is shown only when the leading selection is a VisualComponent.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Allows the editing of the name of any {@link com.t4l.visual.VisualComponent}
 * object by adding a menu item under the 'Object' menu. When the menu option
 * is selected, a dialog box is shown allowing the user to type in the new value.
 */
public class NameEditor
    extends Editor {

  /**
   * Read from the default strings at construction; changeName copies them at call time, so a
   * setter or locale change affects the next dialog.
   */
  String DIALOG_MSG = Strings.getDefaultStrings().getString(
      "NameEditor.EditNameDialogLabel");
  String DIALOG_TITLE = Strings.getDefaultStrings().getString(
      "NameEditor.EditNameDialogTitle");
  String editMemberMenu = Strings.getDefaultStrings().getString(
      "NameEditor.EditNameMenu");

  LocalizedMenuItem editTag;
  DocumentManager docManager;
  /**
   * Declares its own selectionModel, which changeName reads; the constructor assigns it the same
   * model that it hands to super.
   */
  SelectionModel selectionModel;

  ActionListener actionListener =
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Object src = e.getSource();
          if (src == editTag) {
            changeName();
          }
        }
  };

  public void changeName() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    // The whole selection is renamed, while only the lead supplies the starting text.
    DocumentNode[] objs = selectionModel.getSelection();

    if (objs.length < 1) { // shouldn't happen
      return;
    }

    Object lead = selectionModel.getLeadingSelection();
    if (!(lead instanceof VisualComponent)) {
      // this also should never happen
      // since shouldShow() should take care of this
      return;
    }
    String oldValue = ( (VisualComponent) lead).getName();

    String msg = DIALOG_MSG;
    String title = DIALOG_TITLE;

    CustomInputDialog nameEditorDialog = new CustomInputDialog(
        docEditor.getRootFrame(),
        title,
        msg,
        oldValue);
    Object newValue = nameEditorDialog.getText();

    // A return value of -1 or 0 ends the method with UserCancelledException, which is unchecked
    // since no throws clause is declared, so callers must expect an exception on cancel.
    if (nameEditorDialog.getReturnVal() == -1 ||
        nameEditorDialog.getReturnVal() == 0) {
        throw new UserCancelledException();
    }
    if (newValue == null) {
      return;
    }

    try {
      // The current time in milliseconds is passed as the action's key.
      Long key = new Long(System.currentTimeMillis());
      SetNameAction ta = new SetNameAction(docEditor, objs, newValue.toString(), key);
      docEditor.getActionManager().perform(ta);
    }
    catch (Exception e) {
      // Any failure while building or performing the action is printed and shown in an error
      // dialog under the input dialog's title.
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, e.toString(), title,
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  public NameEditor(SelectionModel selectionModel, DocumentManager docManager) {
    super(selectionModel);

    this.docManager = docManager;
    this.selectionModel = selectionModel;

    // getEditMenuItem is overridable and runs during construction, so an override runs before a
    // subclass's own fields are initialized.
    editTag = getEditMenuItem();
    editTag.addActionListener(actionListener);

    // enable / disable menu items
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        if (e.getSource() instanceof ChangeOrderAction) {
          updatePanel();
        }
      }
    });

  }

  protected LocalizedMenuItem getEditMenuItem() {
    return makeMenuItem(null, null, true,
                        Strings.getDefaultStrings(),
                        "NameEditor.EditNameMenu");
  }

  public boolean shouldShow() {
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

  public void updatePanel() {}

  /**
   * Adds the <i>object menu item</i> which allows the user to change the name
   * of the selected object(s).
   *
   * @param objectMenu JMenu
   */
  public void updateObjectMenu(JMenu objectMenu) {
    if (objectMenu.getItemCount() > 0) {
      objectMenu.addSeparator();
    }
    objectMenu.add(editTag);
  }

  public void updateEditorLocale(Locale locale) {
    editTag.updateLocale(locale);
    // Reloading overwrites any label or title set through setDialogMessage or setDialogTitle.
    DIALOG_MSG = Strings.getDefaultStrings().getString(
        "NameEditor.EditNameDialogLabel");
    DIALOG_TITLE = Strings.getDefaultStrings().getString(
        "NameEditor.EditNameDialogTitle");
  }

  public String getDialogMessage() {
    return DIALOG_MSG;
  }

  public void setDialogMessage(String dialog_msg) {
    DIALOG_MSG = dialog_msg;
  }

  public String getDialogTitle() {
    return DIALOG_TITLE;
  }

  public void setDialogTitle(String dialog_title) {
    DIALOG_TITLE = dialog_title;
  }

  public String getMenuString() {
    return editMemberMenu;
  }

  public void setMenuString(String editMemberMenu) {
    this.editMemberMenu = editMemberMenu;
    // editTag is still null if this runs before the constructor assigns it, for example from an
    // overriding getEditMenuItem.
    if (editTag != null) {
      editTag.setText(editMemberMenu);
    }
  }
}
