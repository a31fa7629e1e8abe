/*
 * Offers a radio-style menu that switches the active document's transform controls between off,
 * scale, rotate, skew and, when the subclass supports them, perspective and warp. The controls are
 * looked up on each call from the selected document editor, so the menu follows whichever document
 * is active. updatePanel mirrors the controls' active state and mode into the item selection. The
 * menu listener applies a choice, repaints the selection when needed and calls updatePanel again.
 * Subclasses supply the support flags and resetForNewObject, which runs whenever the document
 * manager reports an AddAction.
 */
package com.t4l.editor;

import com.t4l.action.AddAction;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public abstract class HandleEditor extends Editor {

  /**
   * This and isWarpSupported are called from the HandleEditor constructor, before subclass field
   * initializers and constructor bodies run, so implementations must not rely on subclass state.
   */
  public abstract boolean isPerspectiveSupported();

  public abstract boolean isWarpSupported();
  
  //============================================================================
  /**
   *  NAME, GETTERS, CONSTRUCTOR
   */
  //============================================================================
  
  public static final String HANDLE_EDITOR_KEY =
                                          "handle editor ptr";
  /**
   * Field initializers run after super(selectionModel) and before the constructor body, so the
   * menu and all items already exist when the constructor fills the menu.
   */
  LocalizedMenu menu =
                 new LocalizedMenu(Strings.getDefaultStrings(), "HandleEditor");
  JRadioButtonMenuItem offItem =
                                 new JRadioButtonMenuItem(Strings.getDefaultStrings().get("HandleEditor.Off"));
  JRadioButtonMenuItem scaleItem =
                                   new JRadioButtonMenuItem(Strings.getDefaultStrings().get("HandleEditor.Scale"));
  JRadioButtonMenuItem rotateItem =
                                    new JRadioButtonMenuItem(Strings.getDefaultStrings().get("HandleEditor.Rotate"));
  JRadioButtonMenuItem skewItem =
                                  new JRadioButtonMenuItem(Strings.getDefaultStrings().get("HandleEditor.Skew"));
  JRadioButtonMenuItem perspectiveItem =
                                         new JRadioButtonMenuItem(Strings.getDefaultStrings().get("HandleEditor.Perspective"));
  JRadioButtonMenuItem warpItem =
                                  new JRadioButtonMenuItem(Strings.getDefaultStrings().get("HandleEditor.Warp"));
                                  
  Repaintable repaintable;
  DocumentManager docManager;
  
  public JMenu getMenu() { return menu; }

  public HandleEditor(SelectionModel selectionModel,
                      DocumentManager docManager,
                      Repaintable repaintable)
  {
    super(selectionModel);

    // Perspective and warp items are always created and always get the listener, but they are
    // added to the menu only when supported; updatePanel still sets their selected state.
    menu.add(scaleItem);
    menu.add(rotateItem);
    menu.add(skewItem);
    if (isPerspectiveSupported())
      menu.add(perspectiveItem);
    if (isWarpSupported())
      menu.add(warpItem);
    menu.addSeparator();
    menu.add(offItem);

    this.docManager = docManager;
    this.repaintable = repaintable;

    // Any action event from docManager whose source is an AddAction triggers resetForNewObject;
    // events from other sources are ignored.
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof AddAction) {
          resetForNewObject();
        }
      }
    });

    // Registers this editor in docManager under HANDLE_EDITOR_KEY.
    docManager.set(HANDLE_EDITOR_KEY, this);

    offItem.addActionListener(menuActionListener);
    scaleItem.addActionListener(menuActionListener);
    rotateItem.addActionListener(menuActionListener);
    skewItem.addActionListener(menuActionListener);
    warpItem.addActionListener(menuActionListener);
    perspectiveItem.addActionListener(menuActionListener);
    
    updatePanel();
  }
  
  /**
  * used to reset the handles whenever a new object
  * is created and added to a document
  */
  public abstract void resetForNewObject();

  public void updatePanel() {
    VisualTransformControls vtc = getTransforms();
    Object[] s = selectionModel.getSelection();
    boolean shouldShow = false;
    // The menu is enabled only when the selected document has transform controls and at least one
    // selected object is a VisualMember.
    for (int i = 0; i < s.length; i++)
      if (s[i] instanceof VisualMember)
        shouldShow = true;
    if (vtc != null && shouldShow) {
      menu.setEnabled(true);
      // Inactive controls map to Off whatever their mode, and a mode matching none of the
      // constants leaves the items as they are. Exclusivity is kept by these explicit setSelected
      // calls, because this class puts the items in no ButtonGroup.
      if (!vtc.isActive()) {
        offItem.setSelected(true);
        scaleItem.setSelected(false);
        rotateItem.setSelected(false);
        skewItem.setSelected(false);
        warpItem.setSelected(false);
        perspectiveItem.setSelected(false);
      } else if (vtc.getMode() == VisualTransformControls.MODE_SCALING) {
        offItem.setSelected(false);
        scaleItem.setSelected(true);
        rotateItem.setSelected(false);
        skewItem.setSelected(false);
        warpItem.setSelected(false);
        perspectiveItem.setSelected(false);
      } else if (vtc.getMode() == VisualTransformControls.MODE_ROTATING) {
        offItem.setSelected(false);
        scaleItem.setSelected(false);
        rotateItem.setSelected(true);
        skewItem.setSelected(false);
        warpItem.setSelected(false);
        perspectiveItem.setSelected(false);
      } else if (vtc.getMode() == VisualTransformControls.MODE_SHEARING) {
        offItem.setSelected(false);
        scaleItem.setSelected(false);
        rotateItem.setSelected(false);
        skewItem.setSelected(true);
        warpItem.setSelected(false);
        perspectiveItem.setSelected(false);
      } else if (vtc.getMode() == VisualTransformControls.MODE_PERSPECTIVE) {
        offItem.setSelected(false);
        scaleItem.setSelected(false);
        rotateItem.setSelected(false);
        skewItem.setSelected(false);
        warpItem.setSelected(false);
        perspectiveItem.setSelected(true);
      } else if (vtc.getMode() == VisualTransformControls.MODE_WARPING) {
        offItem.setSelected(false);
        scaleItem.setSelected(false);
        rotateItem.setSelected(false);
        skewItem.setSelected(false);
        warpItem.setSelected(true);
        perspectiveItem.setSelected(false);
      }
    } else {
      menu.setEnabled(false);
    }
  }

  ActionListener menuActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      boolean repaint = false;
      Object src = e.getSource();
      // Off hides the controls and always repaints. Every other item shows the controls and
      // repaints only if setMode returns true.
      if (src == offItem) {
        getTransforms().setVisible(false);
        repaint = true;
      } else if (src == scaleItem) {
        getTransforms().setVisible(true);
        repaint = getTransforms().setMode(
            VisualTransformControls.MODE_SCALING);
      } else if (src == rotateItem) {
        getTransforms().setVisible(true);
        repaint = getTransforms().setMode(
            VisualTransformControls.MODE_ROTATING);
      } else if (src == skewItem) {
        getTransforms().setVisible(true);
        repaint = getTransforms().setMode(
            VisualTransformControls.MODE_SHEARING);
      } else if (src == perspectiveItem) {
        getTransforms().setVisible(true);
        repaint = getTransforms().setMode(
            VisualTransformControls.MODE_PERSPECTIVE);
      } else if (src == warpItem) {
        getTransforms().setVisible(true);
        repaint = getTransforms().setMode(
            VisualTransformControls.MODE_WARPING);
      }

      // Clicking a radio item selects it, so the other items are cleared by hand to leave a single
      // choice.
      AbstractButton b = (AbstractButton)src;
      if (offItem != b)  offItem.setSelected(false);
      if (scaleItem != b)  scaleItem.setSelected(false);
      if (rotateItem != b)  rotateItem.setSelected(false);
      if (skewItem != b) skewItem.setSelected(false);
      if (perspectiveItem != b) perspectiveItem.setSelected(false);
      if (warpItem != b) warpItem.setSelected(false);

      // Repaints the nodes currently selected in the active document editor.
      if (repaint) {
        repaintable.repaint(docManager.getSelectedDocumentEditor().
            getSelectionModel().getSelection());
      }

      updatePanel(); // keep the menu selection in sync with the current mode
    }
  };

  /**
   * Tests only the leading selection, whereas updatePanel enables the menu when any selected
   * object is a VisualMember.
   */
  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }
  
  public boolean acceptsObject(Object obj) {
    return (obj instanceof VisualMember);
  }

  public VisualTransformControls getTransforms() {
    // Returns null when no document editor is selected or when it holds nothing under
    // visualTransformControls.
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor != null) {
      return (VisualTransformControls)docEditor.get("visualTransformControls",
          null);
    } else {
      return null;
    }
  }


  public void updateEditorLocale(Locale l) {
    menu.updateLocale(l);
    // The radio items are plain Swing items, so their text is reread from the default Strings
    // bundle; only the menu relocalizes itself.
    offItem.setText(Strings.getDefaultStrings().get("HandleEditor.Off"));
    scaleItem.setText(Strings.getDefaultStrings().get("HandleEditor.Scale"));
    rotateItem.setText(Strings.getDefaultStrings().get("HandleEditor.Rotate"));
    skewItem.setText(Strings.getDefaultStrings().get("HandleEditor.Skew"));
    perspectiveItem.setText(Strings.getDefaultStrings().get(
        "HandleEditor.Perspective"));
    warpItem.setText(Strings.getDefaultStrings().get("HandleEditor.Warp"));
  }
}
