/*
 * Gives a text component a popup of Cut, Copy, Paste, Delete and Select All. One action listener
 * dispatches on which item was clicked and calls the matching JTextComponent method. A mouse
 * listener on the text opens the menu on the popup trigger, after refreshing which items are
 * enabled. The item texts come from the default Strings and are set again through updateLocale.
 */
package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

/**
 * The Cut, Copy, Paste, Delete and Select All menu of a text component.
 * It opens on the component's popup trigger, and is kept as the
 * component's client property CLIENT_PROPERTY so Localization can find it.
 */
public class TextContextualMenu extends FixedPopupMenu implements Localizable {
	private static final long serialVersionUID = 1L;

	/**
	 * Key under which the text component holds its menu.
	 */
	public static final String CLIENT_PROPERTY = "com.t4l.swing.TextContextualMenu";

	protected JTextComponent text;
	protected JMenuItem cutItem = new JMenuItem();
	protected JMenuItem copyItem = new JMenuItem();
	protected JMenuItem pasteItem = new JMenuItem();
	protected JMenuItem deleteItem = new JMenuItem();
	protected JMenuItem selectAllItem = new JMenuItem();

	public TextContextualMenu(JTextComponent textComponent) {
		this.text = textComponent;
		add(cutItem);
		add(copyItem);
		add(pasteItem);
		add(deleteItem);
		addSeparator();
		add(selectAllItem);

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == cutItem) {
					text.cut();
				} else if (src == copyItem) {
					text.copy();
				} else if (src == pasteItem) {
					text.paste();
				} else if (src == deleteItem) {
					// Replacing the selection with an empty string deletes it without touching the
					// clipboard.
					text.replaceSelection("");
				} else if (src == selectAllItem) {
					text.requestFocus();
					text.selectAll();
				}
			}
		};
		cutItem.addActionListener(actionListener);
		copyItem.addActionListener(actionListener);
		pasteItem.addActionListener(actionListener);
		deleteItem.addActionListener(actionListener);
		selectAllItem.addActionListener(actionListener);

		text.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Checked on both press and release, since Swing's popup trigger comes on either
				// one depending on the platform.
				maybeShow(e);
			}

			public void mouseReleased(MouseEvent e) {
				maybeShow(e);
			}
		});
		text.putClientProperty(CLIENT_PROPERTY, this);
		updateLocale(Locale.getDefault());
	}

	private void maybeShow(MouseEvent e) {
		// A disabled component gets no menu.
		if (!e.isPopupTrigger() || !text.isEnabled()) return;
		// Refreshed on each showing, so the items match the selection at the time of the click.
		updateItems();
		show(text, e.getX(), e.getY());
	}

	/** Enables the items that apply to the present text and selection. */
	protected void updateItems() {
		boolean editable = text.isEditable();
		// A selection exists only when start and end differ; a bare caret counts as none.
		boolean hasSelection = text.getSelectionStart() != text.getSelectionEnd();
		// Example: a read-only field with a selection enables only Copy and Select All.
		cutItem.setEnabled(editable && hasSelection);
		copyItem.setEnabled(hasSelection);
		pasteItem.setEnabled(editable);
		deleteItem.setEnabled(editable && hasSelection);
		// Select All needs a non-empty document.
		selectAllItem.setEnabled(text.getDocument().getLength() > 0);
	}

	public void updateLocale(Locale l) {
		Strings strings = Strings.getDefaultStrings();
		// Texts are looked up under the keys Cut, Copy, Paste, Delete and SelectAll.
		cutItem.setText(strings.get("Cut"));
		copyItem.setText(strings.get("Copy"));
		pasteItem.setText(strings.get("Paste"));
		deleteItem.setText(strings.get("Delete"));
		selectAllItem.setText(strings.get("SelectAll"));
	}
}
