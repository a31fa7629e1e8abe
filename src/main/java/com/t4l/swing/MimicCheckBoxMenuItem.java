package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that stands in for another one. It copies the
 * other item's text, enabled state and check mark; a click on it clicks
 * the other item, which toggles it.
 */
public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 1L;

	protected JCheckBoxMenuItem original;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original) {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem item = MimicCheckBoxMenuItem.this.original;
				if (item != null && item.isEnabled()) item.doClick(0);
				update();
			}
		});
		assign(original);
	}

	/** Makes this item stand in for another item. */
	public void assign(JCheckBoxMenuItem item) {
		original = item;
		update();
	}

	public JCheckBoxMenuItem getOriginal() {
		return original;
	}

	/** Copies the present state of the other item. */
	public void update() {
		if (original == null) return;
		MimicMenuItem.copy(original, this, false);
		setSelected(original.isSelected());
	}
}
