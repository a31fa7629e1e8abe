/*
 * Extends the base image-crop editor with an inspector panel and two Object-menu items. A checkbox
 * and a menu item switch an image's crop on (the default crop) or off, and a toggle button and a
 * menu item enter or leave the canvas panel's cropping mode. The panel and menu are synced from
 * hasCropping and isCropping on updatePanel, after a SetClipAction, or when the panel's "mode"
 * property changes; the adjusting counter keeps these syncs from being read as user clicks.
 * Netcast objects and anything WBUngroupEditor accepts are excluded.
 */
package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CropImageEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.Localizable;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Manages the cropping of images.
 */

public class WBCropImageEditor extends CropImageEditor {
	
  /**
   * Declared before simplePanel so it is already set when the panel's constructor reads
   * editor.strings, because instance initializers run in textual order.
   */
  Strings strings = Strings.getDefaultStrings();
  static class SimplePanel extends JPanel implements Localizable {
    public SimplePanel(final WBCropImageEditor editor) {
      super(new GridBagLayout());
      this.editor = editor;
      cropButton = new JCheckBox(editor.strings.get("CROP_MASK_CHECKBOX"));
      editButton = new JToggleButton(editor.strings.get("CROP_EDIT_BUTTON"));
      adjusting = 0;

      itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Skips changes caused by updatePanel or the mode listener; otherwise the toggle's state
          // turns cropping mode on or off.
          if (adjusting > 0) return;
          adjusting++;
            editor.setCropping(editButton.isSelected());
          adjusting--;
        }
      };

      actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (adjusting > 0) return;
          adjusting++;
          // Unticking removes the crop by passing nulls; ticking applies the editor's default
          // crop.
          if (!cropButton.isSelected()) {
            editor.setCropping(null, null);
          } else {
            editor.setDefaultCropping();
          }
          adjusting--;
        }
      };

      modeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
          // On a mode change the edit toggle mirrors whether the canvas panel is in CROPPING_MODE.
          if (e.getPropertyName().equals("mode")) {
            // The counter is raised so that setSelected does not reach itemListener and re-enter
            // setCropping.
            adjusting++;
            editButton.setSelected(
              editor.frw.getVisualCanvasPanel().getMode() == VisualCanvasPanel.CROPPING_MODE);
            adjusting--;
          }
        }
      };


      addedListenerYet = false;
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0; c.weightx = 0; c.weighty = 1; c.fill = c.NONE;
      c.anchor = c.WEST;
      c.insets = normalInsets;
      add(cropButton, c);
      c.weightx = 1; c.gridx++;
      c.anchor = c.EAST;
      add(editButton, c);
      editButton.addItemListener(itemListener);
      cropButton.addActionListener(actionListener);
      Editor.setFont(this, preferedFont, null);
      if (OSTricks.usingMac) {
        editButton.setUI(new PadButtonUI());
      }
      cropButton.setToolTipText(editor.strings.get("CROP_MASK_BUTTON_TIP"));
      editButton.setToolTipText(editor.strings.get("CROP_EDIT_BUTTON_TIP"));
      editButton.setFocusable(true);
    }
    WBCropImageEditor editor;     
    public void updatePanel() {
      adjusting++;
      // frw is assigned in the editor constructor only after this panel is built, so the mode
      // listener is attached on the first updatePanel instead of in the constructor; the flag
      // limits it to one registration.
      if (!addedListenerYet) {
        addedListenerYet = true;
        editor.frw.getVisualCanvasPanel().addPropertyChangeListener(modeListener);
      }
      editButton.setSelected(editor.isCropping());
      cropButton.setSelected(editor.hasCropping());
      adjusting--;
    }
    public void updateLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
      cropButton.setText(editor.strings.get("CROP_MASK_CHECKBOX")); 
      editButton.setText(editor.strings.get("CROP_EDIT_BUTTON")); 
      cropButton.setToolTipText(editor.strings.get("CROP_MASK_BUTTON_TIP"));
      editButton.setToolTipText(editor.strings.get("CROP_EDIT_BUTTON_TIP"));
      // The menu items exist only after updateObjectMenu has run once, hence the null checks.
      if(editor.croppingModeItem!=null){
        editor.croppingModeItem.setText(editor.strings.get("CROPPING_MODE_MENU_ITEM"));
      }
      if(editor.croppingItem!=null){
        editor.croppingItem.setText(editor.strings.get("CROPPING_MENU_ITEM"));
      }  
    }
    JCheckBox cropButton;
    JToggleButton editButton;
    int adjusting;
    ItemListener itemListener;
    ActionListener actionListener;
    PropertyChangeListener modeListener;
    private boolean addedListenerYet;
  }

  SimplePanel simplePanel = new SimplePanel(this);

  ApplicationFrame frw;

  public WBCropImageEditor(ApplicationFrame f) {
    super(f);
    frw = f;
    // A SetClipAction changes the crop, so the menu checkmarks are synced again.
    frw.getDocumentManager().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src instanceof SetClipAction) {
          updateMenuItems();
        }
      }
    });
    // Entering or leaving cropping mode from anywhere updates the mode menu item.
    frw.getVisualCanvasPanel().addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("mode")) {
          updateMenuItems();
        }
      }
    });
  }
  public boolean acceptsObject(Object obj) {
    // These rejections run before the base check, so these types never reach it.
    if (WBUngroupEditor.accepts(obj))return false;
    if (obj instanceof VisualNetcast) return false;
	if (obj instanceof VisualNetcastChannel) return false;
	if (obj instanceof VisualNetcastEpisode) return false;
    return super.acceptsObject(obj);
  }


  public JPanel getPanel() {
      return simplePanel;
  }

  public void updatePanel() {
    simplePanel.updatePanel();
  }

  JCheckBoxMenuItem croppingItem;
  JCheckBoxMenuItem croppingModeItem;

  public void updateObjectMenu(JMenu objectMenu) {
    // A separator is added only when earlier items are already present.
    if (objectMenu.getItemCount() > 0) {
      objectMenu.addSeparator();
    }
    // Both items are created together on the first call and reused, so one null check covers both
    // and their listeners are added once.
    if (croppingItem == null) {
      this.croppingModeItem = new JCheckBoxMenuItem(strings.get("CROPPING_MODE_MENU_ITEM")); 
      this.croppingItem = new JCheckBoxMenuItem(strings.get("CROPPING_MENU_ITEM")); 
      croppingItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (croppingItem.isSelected()) {
            setDefaultCropping();
          } else {
            setCropping(null, null);
          }
        }
      });
      croppingModeItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          setCropping(croppingModeItem.isSelected());
        }
      });
    }
    // Syncing before adding makes the checkmarks match the current image when the menu opens.
    updateMenuItems();
    objectMenu.add(croppingItem);
    objectMenu.add(croppingModeItem);
  }
  private void updateMenuItems() {
    if (croppingItem != null) {
      croppingItem.setSelected(hasCropping());
      croppingModeItem.setSelected(isCropping());
    }
  }
 
  /**
   * Relabels the menu items only if they have already been created.
   */
  public void updateEditorLocale(Locale l) {
    strings.setLocale(l); 
    if(croppingItem!=null){
        croppingModeItem.setText(strings.get("CROPPING_MODE_MENU_ITEM"));
        croppingItem.setText(strings.get("CROPPING_MENU_ITEM"));
    }  
  }
 
}
