/*
 * Adds a convert-to-shape item to the object menu when every selected object is a text box, either
 * directly or wrapped in a scroll pane. The item's enabled state is recomputed from the selected
 * document editor each time the menu is rebuilt. It is also recomputed whenever the document
 * manager fires an action event. Choosing the item performs a conversion action through that
 * editor's action manager.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ConvertTextToShapeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class VisualTextBoxEditor extends Editor {
  JMenuItem convertToShape = new JMenuItem();

  DocumentManager docManager;

  /**
   * If getting the editor, building the action or performing it throws, the stack trace is printed
   * and false is returned; otherwise the result is true.
   */
  public boolean convertToShape() {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      ConvertTextToShapeAction action = new ConvertTextToShapeAction(docEditor);
      docEditor.getActionManager().perform(action);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * An empty selection has nothing to reject, so it yields true.
   */
  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();

    for (int i=0; i<obj.length; i++) {
      if (!acceptsObject(obj[i])) {
        return false;
      }
    }

    return true;
  }

  /**
   * Items other than text boxes are ignored. A text box that is empty or holds only whitespace
   * makes the whole selection unconvertible. For example, text "  \n" scans to the end without
   * finding a non-whitespace character and returns false, while " a" stops at index 1.
   */
  protected boolean isConvertible() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    DocumentNode[] selection = docEditor.getSelectionModel().getSelection();

    for (int i=0; i<selection.length; i++) {
      // The scroll pane's first child is written back into the selection array, so the text-box
      // test below checks the wrapped box.
      if (selection[i] instanceof VisualScrollPane) {
        selection[i] = ((VisualScrollPane) selection[i]).getChildAt(0);
      }

      if (selection[i] instanceof VisualTextBox) {
        String text = ((VisualTextBox) selection[i]).getText();

        boolean substance = false;
        for (int j=0; j<text.length() && !substance; j++) {
          if (!Character.isWhitespace(text.charAt(j))) {
            substance = true;
          }
        }

        if (!substance) return false;
      }
    }

    return true;
  }

  /**
   * Any exception from the check is swallowed, and the item keeps its previous enabled state.
   */
  protected void updateMenuItemState() {
    try {
      convertToShape.setEnabled(isConvertible());
    } catch (Exception e) {
    }
  }

  public void updateObjectMenu(JMenu objectMenu) {
    updateMenuItemState();
    objectMenu.add(convertToShape);
  }

  public void updateEditorLocale(Locale l) {
    convertToShape.setText(Strings.getDefaultStrings().get("TextBoxEditorConvertToShapeMenu"));

  }

  public boolean acceptsObject(Object obj) {
    if(obj instanceof VisualScrollPane) obj=((VisualScrollPane) obj).getChildAt(0);
    return (obj instanceof VisualTextBox);
  }

  public JPanel getPanel() { return null; }

  public void updatePanel() {
  }
  /**
   * The constructor registers this listener with the document manager, so document events refresh
   * the enabled state.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      updateMenuItemState();
    }
  };

  public VisualTextBoxEditor (ApplicationFrame f) {
    super(f.getSelectionModelDelegate());

    docManager = f.getDocumentManager();

    convertToShape.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        convertToShape();
      }
    });

    docManager.addActionListener(actionListener);

    convertToShape.setText(Strings.getDefaultStrings().get("TextBoxEditorConvertToShapeMenu"));
  }

  /**
   * Replaces the localized label set by the main constructor.
   */
  public VisualTextBoxEditor(ApplicationFrame f, String menuItemName) {
    this(f);
    convertToShape.setText(menuItemName);
  }
}
