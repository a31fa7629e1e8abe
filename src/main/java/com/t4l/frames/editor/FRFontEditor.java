/*
 * Provides the font section of an editor panel: a font-family combo box, a size slider, and bold
 * and italic check boxes that show the font of the current selection and write changes back to it.
 * When a control changes, SimplePanel's listeners collect the selected nodes that implement
 * HasFont and pass them to the inherited setFontSize, setFontBold, setFontItalic or setFontFamily.
 * updatePanel goes the other way: it reads getSelectedFont into the controls while the shared
 * adjustingValues flag is set, so the listeners ignore the events it causes. Mouse and key
 * listeners on the slider and combo box fill eventKey, which is sent with size and family changes.
 */
package com.t4l.frames.editor;

import com.t4l.OSTricks;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.FontEditor;
import com.t4l.frames.FRWindow;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FontSafeComboBox;
import com.t4l.swing.LabeledSlider;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRFontEditor extends FontEditor {

	/**
	 * Same objects handed to the superclass constructor, kept here so SimplePanel's listeners can
	 * read the selection and the selected document editor.
	 */
	SelectionModel selectionModel;
	DocumentManager docManager;
	DisplaysPanels displayer;
	FRWindow frame;

	public FRFontEditor(FRWindow fr, DisplaysPanels displayer) {
		super(fr.getSelectionModel(), fr.getDocumentManager());
		selectionModel = fr.getSelectionModel();
		docManager = fr.getDocumentManager();
		this.displayer = displayer;
		this.frame = fr;
	}

	/**
	 * While the window is in capture mode the editor stays hidden, whatever the superclass would
	 * decide.
	 */
	@Override
	public boolean shouldShow() {
		if (frame.isCaptureMode()) {
			return false;
		}
		return super.shouldShow();
	}

	/**
	 * SimplePanel.updatePanel sets this flag while it updates the controls, and both listeners
	 * return at once while it is true, so those changes are not written back as edits.
	 */
	boolean adjustingValues = false;
	/**
	 * Sets eventKey only while it is still null, so the first mouse event keeps its key: press and
	 * release give the "lastMouseEventA" form and click gives "lastMouseEventB", each followed by
	 * the source component's hash code.
	 */
	MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mouseReleased(MouseEvent e) {
			if (eventKey == null) {
				eventKey = "lastMouseEventA" + e.getComponent().hashCode();
			}
		}

		public void mousePressed(MouseEvent e) {
			if (eventKey == null) {
				eventKey = "lastMouseEventA" + e.getComponent().hashCode();
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (eventKey == null) {
				eventKey = "lastMouseEventB" + e.getComponent().hashCode();
			}
		}
	};
	/**
	 * Unlike the mouse listener, a key event also replaces a key that already starts with
	 * "keyEvent", so such a key follows the latest key character, while a key left by a mouse
	 * event is kept.
	 */
	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (eventKey == null) {
				eventKey = "keyEvent" + e.getComponent().hashCode() + "!" + e.getKeyChar();
			} else {
				if (eventKey instanceof String) {
					String s = (String) eventKey;
					if (s.startsWith("keyEvent")) {
						eventKey = "keyEvent" + e.getComponent().hashCode() + "!" + e.getKeyChar();
					}
				}

			}

		}

		public void keyReleased(KeyEvent e) {
			if (eventKey == null) {
				eventKey = "keyEvent" + e.getComponent().hashCode() + "" + e.getKeyChar();
			} else {
				if (eventKey instanceof String) {
					String s = (String) eventKey;
					if (s.startsWith("keyEvent")) {
						eventKey = "keyEvent" + e.getComponent().hashCode() + "_" + e.getKeyChar();
					}
				}

			}

		}
	};
	/**
	 * Passed with setFontSize and setFontFamily calls, but not with bold or italic changes.
	 */
	Object eventKey = null;

	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Field initializers run in text order after the superclass constructor, so the two listener
	 * fields above already exist when SimplePanel's constructor attaches them; placed above them,
	 * this line would pass null to addMouseListener and addKeyListener.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	static class SimplePanel extends JPanel {

		JComboBox comboBox;
		LabeledSlider slider;
		JCheckBox bold;
		JCheckBox italic;
		JButton edit;

		ChangeListener changeListener;
		ItemListener itemListener;
		final FRFontEditor editor;

		public SimplePanel(FRFontEditor ed) {
			super(new GridBagLayout());
			this.editor = ed;

			comboBox = new FontSafeComboBox() {
				public boolean isFocusTraversable() {
					return false;
				}
			};
			slider = new LabeledSlider(8.0f, 150.0f, false);
			bold = new JCheckBox(Strings.getDefaultStrings().get("FONT_BOLD_BUTTON"));
			italic = new JCheckBox(Strings.getDefaultStrings().get("FONT_ITALIC_BUTTON"));
			edit = new JButton(Strings.getDefaultStrings().get("FONT_EDIT_BUTTON"));
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingValues) {
						return;
					}

					// Only events from the slider are handled; a change event from any other
					// source has no effect.
					Object[] selection = editor.selectionModel.getSelection();

					if (e.getSource() == slider) {
						Vector v = new Vector();
						float size = slider.getFloatValue();
						// Nodes without a font are dropped; if none are left, an empty array is
						// still passed.
						for (int i = 0; i < selection.length; i++) {
							if (selection[i] instanceof HasFont) {
								v.add(selection[i]);
							}
						}
						editor.setFontSize((DocumentNode[]) v.toArray(new DocumentNode[v.size()]), size, editor.eventKey);
						return;
					}

				}
			};
			// Shared by bold, italic and the combo box: any source other than the two check boxes
			// is treated as the combo box, and the text of its selected item is applied as the
			// family.
			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (editor.adjustingValues) {
						return;
					}
					DocumentEditor docEditor = editor.docManager.getSelectedDocumentEditor();
					Object[] selection = editor.selectionModel.getSelection();
					if (e.getSource() == bold) {
						Vector v = new Vector();
						boolean selected = bold.isSelected();
						for (int i = 0; i < selection.length; i++) {
							if (selection[i] instanceof HasFont) {
								v.add(selection[i]);
							}
						}
						editor.setFontBold((DocumentNode[]) v.toArray(new DocumentNode[v.size()]), selected);
						return;
					} else if (e.getSource() == italic) {
						Vector v = new Vector();
						boolean selected = italic.isSelected();
						for (int i = 0; i < selection.length; i++) {
							if (selection[i] instanceof HasFont) {
								v.add(selection[i]);
							}
						}
						editor.setFontItalic((DocumentNode[]) v.toArray(new DocumentNode[v.size()]), selected);
						return;
					}
					{
						Vector v = new Vector();
						String s = comboBox.getSelectedItem().toString();
						for (int i = 0; i < selection.length; i++) {
							if (selection[i] instanceof HasFont) {
								v.add(selection[i]);
							}
						}
						editor.setFontFamily((DocumentNode[]) v.toArray(new DocumentNode[v.size()]), s, editor.eventKey);
						// Focus goes back to the visual canvas content panel only when a document
						// editor is selected; the cast below needs that editor to be a
						// VisualDocumentEditor, or it throws ClassCastException.
						if (docEditor == null) {
							return;
						}
						VisualDocumentEditor vde;
						{
							vde = (VisualDocumentEditor) docEditor;
						}
						editor.frame.getVisualCanvasPanel()
							.getContentPanel()
							.requestFocus();
						return;

					}
				}
			};

			if (OSTricks.usingMac) {
				edit.setUI(new PadButtonUI());
				edit.setBorder(null);
			}
			edit.setFont(preferedFont);
			comboBox.setFont(preferedFont);
			bold.setFont(bold.getFont()
				.deriveFont(Font.BOLD));
			// On a Mac, italic uses a new Helvetica italic font at the check box's current size
			// instead of a font derived from its own.
			if (OSTricks.usingMac) {
				italic.setFont(new Font("Helvetica", Font.ITALIC, italic.getFont()
					.getSize()));
			} else {
				italic.setFont(italic.getFont()
					.deriveFont(Font.ITALIC));
			}
			comboBox.setRequestFocusEnabled(false);
			slider.setRequestFocusEnabled(false);
			bold.setRequestFocusEnabled(false);
			italic.setRequestFocusEnabled(false);
			slider.setPrefix("");
			slider.setSuffix(Strings.getDefaultStrings().get("FONT_POINT_SUFFIX"));

			// Four grid rows: font label and combo box; size label spanning two columns, then the
			// slider; the slider's value label; style label spanning two columns, then bold and
			// italic.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.WEST;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0;
			constraints.weighty = 1.0;
			constraints.insets = normalInsets;
			constraints.gridwidth = 1;
			add(new JLabel(Strings.getDefaultStrings().get("FONT_FONT_LABEL")), constraints);
			constraints.gridx++;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.insets = normalInsets;
			add(comboBox, constraints);
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx = 0;
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = normalInsets;
			constraints.gridwidth = 2;
			add(new JLabel(Strings.getDefaultStrings().get("FONT_SIZE_LABEL")), constraints);
			constraints.gridx += 2;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.insets = normalInsets;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			add(slider.getSlider(), constraints);
			// gridx is still 2 from the slider row, so the value label sits under the slider, with
			// a smaller top inset.
			constraints.gridy++;
			constraints.insets = new Insets(0, 3, 3, 3);
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.NONE;
			add(slider.getLabel(), constraints);
			constraints.weightx = 0;
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.gridwidth = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = normalInsets;
			constraints.gridwidth = 2;
			add(new JLabel(Strings.getDefaultStrings().get("FONT_STYLE_LABEL")), constraints);
			constraints.insets = normalInsets;
			constraints.gridwidth = 1;
			constraints.gridx += 2;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			add(bold, constraints);
			constraints.gridx++;
			add(italic, constraints);
			// The items are loaded before any listener is added, so filling the combo box produces
			// no edit.
			FontUtilities.initFonts(comboBox, null, null);
			comboBox.setRenderer(new FontCellRenderer(comboBox));
			comboBox.addItemListener(itemListener);

			slider.addChangeListener(changeListener);
			bold.addItemListener(itemListener);
			italic.addItemListener(itemListener);
			Dimension d = comboBox.getPreferredSize();
			slider.getSlider()
				.addMouseListener(editor.eventKeyMouseListener);
			slider.addKeyListener(editor.eventKeyKeyListener);
			comboBox.addMouseListener(editor.eventKeyMouseListener);
			comboBox.addKeyListener(editor.eventKeyKeyListener);
			// Width is forced to 100; height becomes 27 only when the preferred height is over
			// 100, so 120 becomes 27 while 24 stays 24.
			d.width = 100;
			if (d.height > 100) {
				d.height = 27;
			}

			comboBox.setPreferredSize(d);
			comboBox.setMinimumSize(d);
			d = slider.getPreferredSize();
			d.width = 100;
			slider.setPreferredSize(d);
			Editor.setFont(this, preferedFont, null);

			comboBox.setToolTipText(Strings.getDefaultStrings().get("FONT_CHOOSER_TIP"));
			slider.setToolTipText(Strings.getDefaultStrings().get("FONT_SIZE_TIP"));
			bold.setToolTipText(Strings.getDefaultStrings().get("FONT_BOLD_TIP"));
			italic.setToolTipText(Strings.getDefaultStrings().get("FONT_ITALIC_TIP"));

		}

		/**
		 * With no selected font, the controls keep their values. Otherwise the combo box is
		 * matched in up to three passes, each stopping at its first hit by pushing i past the end:
		 * case-insensitive equality with getName, then with getFontName, then an item that starts
		 * with getFontName (case-sensitive). For example, with font name "Serif Bold" and no equal
		 * item, the first item beginning "Serif Bold" is chosen. With no hit, the previous
		 * selection stays.
		 */
		public void updatePanel() {
			Font font = editor.getSelectedFont();
			if (font == null) {
				return;
			}
			editor.adjustingValues = true;
			String name = font.getName();
			boolean hit = false;
			for (int i = 0; i < comboBox.getItemCount(); i++) {
				String item = comboBox.getItemAt(i)
					.toString();
				if (item.equalsIgnoreCase(name)) {
					hit = true;
					{
						comboBox.setSelectedIndex(i);
					}
					i = comboBox.getItemCount();
				}
			}
			if (!hit) {
				name = font.getFontName();
				for (int i = 0; i < comboBox.getItemCount(); i++) {
					String item = comboBox.getItemAt(i)
						.toString();
					if (item.equalsIgnoreCase(name)) {
						hit = true;
						{
							comboBox.setSelectedIndex(i);
						}
						i = comboBox.getItemCount();
					}
				}
			}
			if (!hit) {
				for (int i = 0; i < comboBox.getItemCount(); i++) {
					String item = comboBox.getItemAt(i)
						.toString();
					if (item.startsWith(name)) {
						hit = true;
						{
							comboBox.setSelectedIndex(i);
						}
						i = comboBox.getItemCount();
					}
				}
			}
			float size = font.getSize2D();
			// Size, italic and bold are set on every call, while adjustingValues still blocks the
			// listeners.
			slider.setFloatValueSafely(size);
			italic.setSelected(font.isItalic());
			bold.setSelected(font.isBold());
			editor.adjustingValues = false;

		}
	}

	/**
	 * updateSettings runs before the panel reads getSelectedFont.
	 */
	public void updatePanel() {
		updateSettings();
		simplePanel.updatePanel();
	}

	/**
	 * Returns true at the first VisualTextBox that is not being edited, or that is being edited
	 * with getSelection()[1] other than -1; returns false when no node passes either test,
	 * including for an empty array.
	 */
	protected boolean postEvent(DocumentNode[] nodes) {
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) nodes[i];
				if (!t.isEditing()) {
					return true;
				}
				if (t.isEditing() && t.getSelection()[1] != -1) {
					return true;
				}
			}
		}
		return false;
	}

}
