/*
 * Supplies the lock editor for this window: a panel with a read-only message and an unlock button,
 * plus rules that keep canvases and canvas groups out of its reach. The constructor listens to the
 * document manager so the editing panel refreshes after a lock change. The unlock button queues an
 * unlocking action with that same manager.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.LockEditor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetLockAction;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

public class FRLockEditor extends LockEditor {

	FRWindow w;
	EditingPanel ep;
	public FRLockEditor(FRWindow fr, EditingPanel ep) {
		super(fr.getSelectionModel(), fr.getDocumentManager());
		this.ep = ep;
		this.w = fr;
		// Matches by class name: any action source whose class name contains "setlockaction",
		// ignoring case, triggers updateMainContents on the editing panel.
		fr.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src != null && src.getClass().getName().toLowerCase().indexOf("setlockaction") != -1) {
					FRLockEditor.this.ep.updateMainContents();
				}
			}
		});
	}
	UnlockPanel unlockPanel = new UnlockPanel(this);
	
	
	static class UnlockPanel extends JPanel {
		final FRLockEditor editor;
		public UnlockPanel(FRLockEditor ed) {
			super(new GridBagLayout());
			this.editor = ed;
			unlockButton = new JButton(Strings.getDefaultStrings().get("UNLOCK_BUTTON"));
			textBox = new JTextArea(Strings.getDefaultStrings().get("UNLOCK_TEXT"));
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clicks are ignored in capture mode; if building the action throws
					// LockedException, the stack trace is printed and nothing is queued.
					if (editor.w.isCaptureMode()) return;
					SetLockAction action;
					try {
						action = new SetLockAction(editor.w.getDocumentManager().getSelectedDocumentEditor(), false);
					} catch (LockedException ex) {
						ex.printStackTrace();
						return;
					}
					editor.w.getDocumentManager().addActionToQueue(action);
				}
			};
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.insets = normalInsets;
			constraints.weightx = 1.0;
			constraints.weighty = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridwidth = 1;
			add(textBox, constraints);
			constraints.gridy ++;
			constraints.fill = GridBagConstraints.NONE;
			add(unlockButton, constraints);
			
			
			// The message area is read-only, transparent and word-wrapped, with a fixed 200 by 50
			// minimum and preferred size.
			textBox.setEditable(false);
			textBox.setOpaque(false);
			textBox.setLineWrap(true);
			textBox.setWrapStyleWord(true);
	
			// Java maps a font family name it does not recognise, such as this one, to its Dialog
			// font.
			textBox.setFont(new Font("Default", Font.PLAIN, 12));
			Dimension d = new Dimension(200, 50);
			textBox.setMinimumSize(d);
			textBox.setPreferredSize(d);
			unlockButton.addActionListener(actionListener);
			
			
			unlockButton.setToolTipText(Strings.getDefaultStrings().get("LOCK_UNLOCK_BUTTON_TIP"));
		}
		
		
		JButton unlockButton;
		JTextArea textBox;
		ActionListener actionListener;
	}
	
	public boolean showContextualItemsForCanvas() {
		return false;
	}
	
	public JPanel getUnlockPanel() {
		return unlockPanel;
	}
	/**
	 * Shown only when the leading selection passes acceptsObject, which turns down canvases and
	 * canvas groups before asking the superclass.
	 */
	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		// No lock items are added while a text box is being edited.
		if (w.isTextBoxInEditingMode()) return;

		super.updateContextualMenu(menu, clickedObject,p);
	
	}
	public boolean acceptsObject(Object obj) {
		if (obj instanceof VisualCanvasGroup) {
			return false;
		}
		if (obj instanceof VisualCanvas) {
			return false;
		}
		return super.acceptsObject(obj);
	}
}
