/*
 * Builds the small Swing panel that shows and sets the paragraph alignment of the selected text
 * boxes. The editor creates one SimplePanel lazily and reuses it. A button click is turned into a
 * StyleConstants alignment value and sent to the editor's setAlignment. updatePanel reads the
 * current alignment back and marks the matching button. The shared isAdjusting flag stops that
 * read-back from being handled as a new user edit.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextAlignmentEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.StyleConstants;

public class BasicTextAlignmentEditor extends TextAlignmentEditor {

	/**
	 * Each icon is loaded once per class, from a resource path relative to this class's package.
	 */
	private static ImageIcon leftIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/leftalign.png"));
	private static ImageIcon centerIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/centeralign.png"));
	private static ImageIcon rightIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/rightalign.png"));
	private static ImageIcon justifyIcon = new ImageIcon(BasicTextAlignmentEditor.class.getResource("resources/justifyalign.png"));


	/**
	 * Both getPanel and updatePanel create this on first use, so they always work on the same
	 * instance.
	 */
	SimplePanel simplePanel;
	SelectionModel selectionModel;
	DocumentManager docManager;

	/**
	 * The selection model is taken from the frame here. SimplePanel.updatePanel does nothing while
	 * it is null.
	 */
	public BasicTextAlignmentEditor(ApplicationFrame applicationFrame) {
		super(applicationFrame);
		this.docManager = applicationFrame.getDocumentManager();
		this.selectionModel = applicationFrame.getSelectionModel();
	}

	public void updatePanel() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel(this);
		}
		simplePanel.updatePanel();
	}



	@Override
	public JPanel getPanel() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel(this);
		}
		return simplePanel;
	}



	// Alignment values: 0 = left, 1 = center, 2 = right, 3 = justified
	static class SimplePanel extends JPanel implements Localizable {
		Runnable			updateRunnable;
		ActionListener		actionListener;
		/**
		 * This is true only while updatePanel sets button states, so any action event raised
		 * during that time is ignored.
		 */
		boolean				isAdjusting;

		ToolbarButton		leftButton;
		ToolbarButton		rightButton;
		ToolbarButton		centerButton;
		ToolbarButton		justifyButton;
		Toolbar				toolbar;

		JLabel				label;
		final BasicTextAlignmentEditor editor;

		/**
		 * The label and tooltip texts are read by key from the default string table. The
		 * constructor calls this after the label and all four buttons exist.
		 */
		@Override
		public void updateLocale(Locale locale) {
			if (locale == null) {
				locale = Locale.getDefault();
			}
			this.label.setText(Strings.getDefaultStrings().get("TextBoxEditorAlignmentLabel"));
			this.leftButton.setToolTipText(Strings.getDefaultStrings().get("TextBoxEditorLeftAlignTip"));
			this.centerButton.setToolTipText(Strings.getDefaultStrings().get("TextBoxEditorCenterAlignTip"));
			this.rightButton.setToolTipText(Strings.getDefaultStrings().get("TextBoxEditorRightAlignTip"));
			this.justifyButton.setToolTipText(Strings.getDefaultStrings().get("TextBoxEditorJustifiedAlignTip"));
		}
		public SimplePanel(BasicTextAlignmentEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			updateRunnable = new Runnable() {
				public void run() {
					SimplePanel.this.updatePanel();
				}
			};
			// The listener must exist before the buttons are built, because each button registers
			// it straight after creation.
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (isAdjusting) {
						return;
					}
					int alignment;

					// The source is matched by identity against each button. For example, a
					// centerButton click yields ALIGN_CENTER and calls setAlignment(1). An
					// unmatched source falls back to left.
					if (e.getSource() == leftButton) {
						alignment = StyleConstants.ALIGN_LEFT;
					}
					else if (e.getSource() == centerButton) {
						alignment = StyleConstants.ALIGN_CENTER;
					}
					else if (e.getSource() == rightButton) {
						alignment = StyleConstants.ALIGN_RIGHT;
					}
					else if (e.getSource() == justifyButton) {
						alignment = StyleConstants.ALIGN_JUSTIFIED;
					}
					else {
						alignment = StyleConstants.ALIGN_LEFT;
					}
					SimplePanel.this.editor.setAlignment(alignment);
				}
			};
			isAdjusting = false;
			this.label = new JLabel();

			// Buttons get a 1-pixel inset, or 4 when running on a Mac.
			int inset = 1;
			if (OSTricks.usingMac) {
				inset = 4;
			}
			this.leftButton = new ToolbarButton(leftIcon, null, "", inset, false, true);
			this.centerButton = new ToolbarButton(centerIcon, null, "", inset, false, true);
			this.rightButton = new ToolbarButton(rightIcon, null, "", inset, false, true);
			this.justifyButton = new ToolbarButton(justifyIcon, null, "", inset, false, true);

			this.leftButton.addActionListener(actionListener);
			this.centerButton.addActionListener(actionListener);
			this.rightButton.addActionListener(actionListener);
			this.justifyButton.addActionListener(actionListener);
			this.toolbar = new Toolbar();
			this.toolbar.add(this.leftButton);
			this.toolbar.add(this.centerButton);
			this.toolbar.add(this.rightButton);

			// The label sits in column 0 at its natural width. The toolbar in column 1 has weightx
			// 1, so it takes all the extra horizontal space. normalInsets and preferedFont are
			// static members inherited from TextAlignmentEditor.
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.weightx = 0;
			gc.weighty = 1;
			gc.anchor = GridBagConstraints.WEST;
			gc.fill = GridBagConstraints.NONE;
			gc.insets = BasicTextAlignmentEditor.normalInsets;
			this.add(this.label, gc);
			this.label.setFont(BasicTextAlignmentEditor.preferedFont);
			gc.gridx++;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.weightx = 1;
			gc.anchor = GridBagConstraints.WEST;
			this.add(this.toolbar, gc);
			this.updateLocale(null);
		}

		/**
		 * With more than one visual text box, the shared alignment is shown; otherwise the single
		 * box's alignment is shown. For example, two boxes both right-aligned give 2, so only
		 * rightButton is selected. A value equal to none of the four constants leaves every button
		 * unselected.
		 */
		public void updatePanel() {
			if (editor.selectionModel == null) {
				return;
			}
			// This is set before any setSelected call and cleared after the last one, so the
			// listener skips events raised in between.
			isAdjusting= true;
			int textBoxCount = editor.getVisualTextBoxCount();
			if (textBoxCount > 1) {
				int alignment = editor.getSharedAlignment();
				leftButton.setSelected(alignment == StyleConstants.ALIGN_LEFT);
				centerButton.setSelected(alignment == StyleConstants.ALIGN_CENTER);
				rightButton.setSelected(alignment == StyleConstants.ALIGN_RIGHT);
				justifyButton.setSelected(alignment == StyleConstants.ALIGN_JUSTIFIED);
			}
			else {
				int alignment = editor.getAlignment();
				leftButton.setSelected(alignment == StyleConstants.ALIGN_LEFT);
				centerButton.setSelected(alignment == StyleConstants.ALIGN_CENTER);
				rightButton.setSelected(alignment == StyleConstants.ALIGN_RIGHT);
				justifyButton.setSelected(alignment == StyleConstants.ALIGN_JUSTIFIED);
			}
			isAdjusting = false;
		}
	}
}
