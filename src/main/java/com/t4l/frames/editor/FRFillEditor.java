/*
 * Gives the fill editor a panel, a capture-mode check and an Object-menu Fill submenu, all driving
 * the inherited paint and fill-active calls. The panel switches between two cards by
 * isFillRequired: a label with one paint well when fill cannot be switched off, or a checkbox with
 * a second well when it can. A shared adjusting counter keeps refreshes from being sent back as
 * edits. The submenu is built on first use and rebuilt after each SetFillAction so its on/off
 * items match the selection.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.action.SetFillAction;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.frames.FRWindow;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.PaintWell;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class FRFillEditor extends FillableEditor {
	FRWindow frame;

	SimplePanel simplePanel = new SimplePanel(this);

	static class SimplePanel extends JPanel {
		final FRFillEditor fillEditor;
		JLabel label = new JLabel(Strings.getDefaultStrings().get("FILL_LABEL"));
		CardLayout cardLayout = new CardLayout();
		JPanel cardPanel = new JPanel(cardLayout);
		/**
		 * Nonzero during a refresh or a user edit; every listener and updatePanel return early
		 * while it is set, so setPaint and setSelected in updatePanel never reach setFill.
		 */
		int adjusting = 0;
		JCheckBox checkbox = new JCheckBox(Strings.getDefaultStrings().get("FILL_LABEL"));
		/**
		 * well1 lives on the label card and well2 on the checkbox card; updatePanel gives both the
		 * same paint, so whichever card is visible is current.
		 */
		PaintWell well1 = new PaintWell(Color.white, true), well2 = new PaintWell(Color.white, true);
		JButton chooseFile = new JButton(Strings.getDefaultStrings().get("FILL_CHOOSE_FILE_BUTTON"));
		JPanel labelPanel = new JPanel(new GridBagLayout());
		JPanel checkboxPanel = new JPanel(new GridBagLayout());
		public SimplePanel(FRFillEditor editor) {
			super(new GridBagLayout());
			fillEditor = editor;
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.insets = new Insets(0,0,0,0);
			add(cardPanel, c);
			c.gridx++;
			c.weightx = 1.0;
			add(new JPanel(), c);
			// From here on the file button and every cell of the two card panels below reuse this
			// constraints object with normalInsets; the zero insets apply only to the card panel.
			c.insets = normalInsets;
			c.gridx++;
			c.weightx = 0.0;
			c.anchor = GridBagConstraints.EAST;
			add(chooseFile, c);

			chooseFile.setFont(preferedFont);
			if(OSTricks.usingMac)
				chooseFile.setUI(new PadButtonUI());
			
			cardPanel.add(labelPanel, "label");
			cardPanel.add(checkboxPanel, "checkbox");
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			labelPanel.add(label, c);
			c.gridx++;
			labelPanel.add(well1, c);
			c.gridx++;
			c.weightx = 1.0;
			labelPanel.add(new JPanel(), c);
			c.gridx = 0;
			c.weightx = 0.0;
			checkboxPanel.add(checkbox, c);
			c.gridx++;
			checkboxPanel.add(well2, c);
			c.gridx++;
			c.weightx = 1.0;
			checkboxPanel.add(new JPanel(), c);

			well1.setToolTipText(Strings.getDefaultStrings().get("FILL_COLORWELL1_TOOLTIP"));
			well1.setSupportsPaints(true);
			well1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(adjusting > 0)
						return;
					adjusting++;
					fillEditor.setFill(well1.getPaint());
					adjusting--;
				}
			});
			well2.setToolTipText(Strings.getDefaultStrings().get("FILL_COLORWELL2_TOOLTIP"));
			well2.setSupportsPaints(true);
			well2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(adjusting > 0)
						return;
					adjusting++;
					fillEditor.setFill(well2.getPaint());
					adjusting--;
				}
			});
			checkbox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(adjusting > 0)
						return;
					adjusting++;
					// The cast requires the leading selection to implement HasOptionalFill, and
					// only that object's flag is set, whereas the menu's on and off items go
					// through setFillActive.
					HasOptionalFill o = (HasOptionalFill) fillEditor.getLeadingSelection();
					o.setFillActive(checkbox.isSelected());
					// The counter is released first because updatePanel would otherwise return at
					// once; the refresh then enables or disables both wells to match.
					adjusting--;
					updatePanel();
				}
			});
			chooseFile.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(adjusting > 0)
						return;
					adjusting++;
					fillEditor.chooseTexturePaintFile();
					adjusting--;
				}
			});
			
			well1.addMouseListener(editor.eventKeyMouseListener);
			well2.addMouseListener(editor.eventKeyMouseListener);
			well1.addKeyListener(editor.eventKeyKeyListener);
			well2.addKeyListener(editor.eventKeyKeyListener);
			Editor.setFont(this, preferedFont, null);

			chooseFile.setToolTipText(Strings.getDefaultStrings().get("FILL_CHOOSE_FILE_BUTTON_TIP"));
		}
		public void updatePanel() {
			if(adjusting > 0)
				return;
			adjusting++;
			Paint p = fillEditor.getPaint();
			well1.setPaint(p);
			well1.setEnabled(fillEditor.isFillActive());
			well2.setPaint(p);
			well2.setEnabled(fillEditor.isFillActive());
			checkbox.setSelected(fillEditor.isFillActive());
			
			// Required fill shows the label card, which offers no way to turn fill off.
			if(fillEditor.isFillRequired())
				cardLayout.show(cardPanel, "label");
			else
				cardLayout.show(cardPanel, "checkbox");
			adjusting--;
		}
	}

	JMenuItem colorItem, offItem, onItem, fileItem;

	public FRFillEditor(FRWindow f) {
		super(f);
		frame = f;
		f.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Action action = (Action)e.getSource();
				if(action instanceof SetFillAction)
					updateFillMenu();
			}
		});
	}
	public boolean shouldShow() {
		if (frame.isCaptureMode())
			return false;
		return super.shouldShow();
	}
	/**
	 * Library members and groups are refused even when fillable; any other object, visual member
	 * or not, is accepted exactly when it is Fillable.
	 */
	public boolean acceptsObject(Object obj) {
		if(obj instanceof VisualMember) {
			if(((VisualMember)obj).getValue("library member") != null)
				return false;
			if(obj instanceof VisualGroup)
				return false;
		}
		return obj instanceof Fillable;
	}
	public JPanel getPanel() {return simplePanel;}
	public void updatePanel() {simplePanel.updatePanel();}

	/**
	 * Fill is required when the inherited test says so or any selected object is not a canvas,
	 * shape or canvas group; one shape plus one other object gives true, while an empty selection
	 * gives false.
	 */
	public boolean isFillRequired() {
		boolean fillRequired = super.isFillRequired();
		if(fillRequired)
			return fillRequired;
		Object[] obj = getSelectionModel().getSelection();
		boolean allOK = true;
		for(int i=0;i<obj.length;i++)
			if(!((obj[i] instanceof VisualCanvas) || (obj[i] instanceof VisualShape) || (obj[i] instanceof VisualCanvasGroup)))
				allOK = false;
		return !allOK;
	}
	
	JMenu fillMenu;
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow())
			return;
		if(objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		// The items, the submenu and one shared listener are created once; the listener tells the
		// items apart by event source.
		if(fillMenu == null) {
			colorItem = new JMenuItem(Strings.getDefaultStrings().get("FILL_SELECT_COLOR"));
			offItem = new JMenuItem(Strings.getDefaultStrings().get("FILL_TURN_OFF"));
			onItem = new JMenuItem(Strings.getDefaultStrings().get("FILL_TURN_ON"));
			fileItem = new JMenuItem(Strings.getDefaultStrings().get("FILL_SELECT_FILE"));
			fillMenu = new JMenu(Strings.getDefaultStrings().get("FILL_SUBMENU_NAME"));
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object src = e.getSource();
					if(src == colorItem)
						chooseColor(Strings.getDefaultStrings().get("COLOR_DIALOG_TITLE"));
					else if(src == fileItem)
						chooseTexturePaintFile();
					else if(src == offItem)
						setFillActive(false);
					else if(src == onItem)
						setFillActive(true);
				}
			};
			colorItem.addActionListener(actionListener);
			fileItem.addActionListener(actionListener);
			offItem.addActionListener(actionListener);
			onItem.addActionListener(actionListener);
		}
		objectMenu.add(fillMenu);
		updateFillMenu();
	}
	private void updateFillMenu() {
		// Before the first updateObjectMenu call this returns, so the constructor's SetFillAction
		// listener does nothing until then.
		if (fillMenu == null)
			return;
		// The contents are rebuilt in one of three layouts: optional and active gives off,
		// separator, color and file; optional and inactive gives only on; required gives color and
		// file.
		fillMenu.removeAll();
		if (!isFillRequired()) {
			if(isFillActive()) {
				fillMenu.add(offItem);
				fillMenu.addSeparator();
				fillMenu.add(colorItem);
				fillMenu.add(fileItem);
			}
			else
				fillMenu.add(onItem);
		}
		else {
			fillMenu.add(colorItem);
			fillMenu.add(fileItem);
		}
	}
}
