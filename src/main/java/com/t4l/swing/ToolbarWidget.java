package com.t4l.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.OSTricks;

/**
 * A small toolbar button for an action. With a popup menu set, a click
 * opens the menu under the button instead of running the action.
 */
public class ToolbarWidget extends JButton {
	private static final long serialVersionUID = 1L;

	protected JPopupMenu popupMenu;
	protected int iconWidth, iconHeight;

	/**
	 * @param iconWidth the width the icon area is given.
	 * @param iconHeight the height the icon area is given.
	 */
	public ToolbarWidget(Action action, int iconWidth, int iconHeight) {
		super(action);
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		Object name = action.getValue(Action.NAME);
		if (name != null) setName(name.toString());
		setFocusable(false);
		if (OSTricks.usingMac) {
			setUI(new SquareButtonUI(this, false, false));
		} else {
			setUI(new RoundedXPButtonUI());
		}
		setOpaque(false);
	}

	public void setPopupMenu(JPopupMenu menu) {
		popupMenu = menu;
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	/** With a popup menu set, the menu is shown and the action listeners are not called. */
	protected void fireActionPerformed(ActionEvent e) {
		if (popupMenu != null) {
			popupMenu.show(this, 0, getHeight());
			return;
		}
		super.fireActionPerformed(e);
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Dimension d = super.getPreferredSize();
		Icon icon = getIcon();
		int w = Math.max(iconWidth, icon == null ? 0 : icon.getIconWidth());
		int h = Math.max(iconHeight, icon == null ? 0 : icon.getIconHeight());
		d.width = Math.max(d.width, w + 4);
		d.height = Math.max(d.height, h + 4);
		return d;
	}
}
