package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A menu item that stands in for another one, so the same command can sit
 * in a second menu (a Swing item can only be in one place). It copies the
 * other item's text, tooltip, enabled state and (optionally) icon, and a
 * click on it clicks the other item.
 */
public class MimicMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	protected JMenuItem original;
	protected boolean mimicIcon;

	public MimicMenuItem(JMenuItem original) {
		this(original, true);
	}

	/**
	 * @param mimicIcon whether the other item's icon is shown too.
	 */
	public MimicMenuItem(JMenuItem original, boolean mimicIcon) {
		this.mimicIcon = mimicIcon;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (MimicMenuItem.this.original != null && MimicMenuItem.this.original.isEnabled()) {
					MimicMenuItem.this.original.doClick(0);
				}
			}
		});
		assign(original);
	}

	/** Makes this item stand in for another item. */
	public void assign(JMenuItem item) {
		original = item;
		update();
	}

	public JMenuItem getOriginal() {
		return original;
	}

	/** Copies the present state of the other item. */
	public void update() {
		copy(original, this, mimicIcon);
	}

	static void copy(JMenuItem from, JMenuItem to, boolean icon) {
		if (from == null) return;
		to.setText(from.getText());
		to.setToolTipText(from.getToolTipText());
		to.setEnabled(from.isEnabled());
		to.setVisible(from.isVisible());
		to.setMnemonic(from.getMnemonic());
		to.setFont(from.getFont());
		to.setIcon(icon ? from.getIcon() : null);
	}
}
