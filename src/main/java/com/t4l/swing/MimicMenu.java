package com.t4l.swing;

import java.awt.Component;
import java.util.Stack;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu that stands in for another menu. Each time it opens it fills
 * itself with mimics of the other menu's items (and submenus), taking
 * spare mimic items from the given stacks where it can.
 */
public class MimicMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	protected JMenu original;
	protected Stack menuItemsStack;
	protected Stack checkBoxStack;

	/**
	 * @param menuItemsStack spare MimicMenuItems to reuse, or null.
	 * @param checkBoxStack spare MimicCheckBoxMenuItems to reuse, or null.
	 */
	public MimicMenu(JMenu original, Stack menuItemsStack, Stack checkBoxStack) {
		addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				rebuild();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		assign(original, menuItemsStack, checkBoxStack);
	}

	/** Makes this menu stand in for another menu. */
	public void assign(JMenu menu, Stack menuItemsStack, Stack checkBoxStack) {
		this.original = menu;
		this.menuItemsStack = menuItemsStack;
		this.checkBoxStack = checkBoxStack;
		MimicMenuItem.copy(original, this, true);
		rebuild();
	}

	public JMenu getOriginal() {
		return original;
	}

	/** Copies the other menu's state and fills this menu with mimics of its items. */
	public void rebuild() {
		if (original == null) return;
		MimicMenuItem.copy(original, this, true);
		// the mimics now in this menu go back to the stacks for reuse
		for (int a = 0; a < getMenuComponentCount(); a++) {
			Component c = getMenuComponent(a);
			if (c instanceof MimicCheckBoxMenuItem) {
				if (checkBoxStack != null) checkBoxStack.push(c);
			} else if (c instanceof MimicMenuItem) {
				if (menuItemsStack != null) menuItemsStack.push(c);
			}
		}
		removeAll();
		for (int a = 0; a < original.getMenuComponentCount(); a++) {
			Component c = original.getMenuComponent(a);
			if (c instanceof JMenu) {
				add(new MimicMenu((JMenu)c, menuItemsStack, checkBoxStack));
			} else if (c instanceof JCheckBoxMenuItem) {
				MimicCheckBoxMenuItem item;
				if (checkBoxStack != null && checkBoxStack.size() > 0) {
					item = (MimicCheckBoxMenuItem)checkBoxStack.pop();
					item.assign((JCheckBoxMenuItem)c);
				} else {
					item = new MimicCheckBoxMenuItem((JCheckBoxMenuItem)c);
				}
				add(item);
			} else if (c instanceof JMenuItem) {
				MimicMenuItem item;
				if (menuItemsStack != null && menuItemsStack.size() > 0) {
					item = (MimicMenuItem)menuItemsStack.pop();
					item.assign((JMenuItem)c);
				} else {
					item = new MimicMenuItem((JMenuItem)c);
				}
				add(item);
			} else {
				addSeparator();
			}
		}
	}
}
