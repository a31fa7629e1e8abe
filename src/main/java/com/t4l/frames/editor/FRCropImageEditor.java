/*
 * Adds a capture-mode check, a two-control panel and two Object-menu check items to the cropping
 * editor it inherits. The panel and the menu items both mirror and drive the same editor calls.
 * hasCropping and setDefaultCropping or setCropping(null, null) decide whether a crop exists,
 * while isCropping and setCropping(boolean) decide whether crop editing is on. The constructor
 * keeps the menu check marks in step with clip actions and canvas mode changes, and the panel
 * hooks canvas changes itself on its first refresh.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.editor.CropImageEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.util.Strings;
import com.t4l.visual.action.SetClipAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class FRCropImageEditor extends CropImageEditor {
	/**
	 * This is built during field initialization, before the constructor assigns frw, so the panel
	 * must not read cropEditor.frw until updatePanel runs later.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	FRWindow frw;

	public FRCropImageEditor(FRWindow f) {
		super(f);
		frw = f;
		// Clip actions run through the document manager can add or remove a crop, so each one
		// re-syncs the check marks; other actions are ignored.
		frw.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof SetClipAction)
					updateMenuItems();
			}
		});
		frw.getVisualCanvasPanel().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("mode"))
					updateMenuItems();
			}
		});
	}
	public boolean shouldShow() {
		// In capture mode the editor stays hidden whatever the inherited test says.
		if (frw.isCaptureMode())
			return false;
		return super.shouldShow();
	}
	
	static class SimplePanel extends JPanel {
		final FRCropImageEditor cropEditor;
		JCheckBox cropButton = new JCheckBox(Strings.getDefaultStrings().get("CROP_MASK_CHECKBOX"));
		JToggleButton editButton = new JToggleButton(Strings.getDefaultStrings().get("CROP_EDIT_BUTTON"));
		int adjusting = 0;
		/**
		 * Item events fire on any change of the toggle's selection, whether it comes from a click
		 * or from updatePanel, and pass the new state to setCropping(boolean).
		 */
		ItemListener itemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				cropEditor.setCropping(editButton.isSelected());
			}
		};
		/**
		 * Action events come only from clicks, not from setSelected in updatePanel, so a refresh
		 * never adds or removes a crop; selecting the box applies the default crop and clearing it
		 * removes the crop.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!cropButton.isSelected())
					cropEditor.setCropping(null, null);
				else
					cropEditor.setDefaultCropping();
			}
		};
		PropertyChangeListener modeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				if(prop.equals("mode") || prop.equals("membership")) {
					updatePanel();
				}
			}
		};
		public SimplePanel(FRCropImageEditor editor) {
			super(new GridBagLayout());
			cropEditor = editor;
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.insets = CropImageEditor.normalInsets;
			add(cropButton, c);
			// The edit button's column takes all spare width and is anchored east, so the checkbox
			// stays at the left edge and the button at the right.
			c.weightx = 1.0;
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			add(editButton, c);
			
			editButton.addItemListener(itemListener);
			cropButton.addActionListener(actionListener);
			if(OSTricks.usingMac)
				editButton.setUI(new PadButtonUI());
			Editor.setFont(this, CropImageEditor.preferedFont, null);
			cropButton.setToolTipText(Strings.getDefaultStrings().get("CROP_MASK_BUTTON_TIP"));
			editButton.setToolTipText(Strings.getDefaultStrings().get("CROP_EDIT_BUTTON_TIP"));
		}
		public void updatePanel() {
			adjusting++;
			// the canvas panel listener is registered lazily, on the first update
			if(!addedListenerYet) {
				addedListenerYet = true;
				cropEditor.frw.getVisualCanvasPanel().addPropertyChangeListener(modeListener);
			}
			editButton.setSelected(cropEditor.isCropping());
			cropButton.setSelected(cropEditor.hasCropping());
			adjusting--;
		}
		private boolean addedListenerYet = false;
	}

	public JPanel getPanel() {return simplePanel;}
	public void updatePanel() {simplePanel.updatePanel();}

	public void updateObjectMenu(JMenu objectMenu) {
		// A separator is added only when other items already precede these two.
		if(objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		// Both items and their listeners are created once, on the first call; later calls only
		// re-sync them and add them again.
		if(croppingItem == null) {
			croppingModeItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("CROPPING_MODE_MENU_ITEM"));
			croppingItem = new JCheckBoxMenuItem(Strings.getDefaultStrings().get("CROPPING_MENU_ITEM"));
			croppingItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(croppingItem.isSelected())
						setDefaultCropping();
					else
						setCropping(null, null);
				}
			});
			croppingModeItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setCropping(croppingModeItem.isSelected());
				}
			});
		}
		updateMenuItems();
		objectMenu.add(croppingItem);
		objectMenu.add(croppingModeItem);
	}
	private void updateMenuItems() {
		// Until updateObjectMenu has run once the items do not exist, so listener-driven refreshes
		// do nothing.
		if(croppingItem != null) {
			croppingItem.setSelected(hasCropping());
			croppingModeItem.setSelected(isCropping());
		}
	}
	JCheckBoxMenuItem croppingItem, croppingModeItem;
}
