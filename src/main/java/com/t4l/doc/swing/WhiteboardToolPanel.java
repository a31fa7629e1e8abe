package com.t4l.doc.swing;

import com.t4l.Tech4Learning;
import com.t4l.border.RoundedBorder;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.ib.ImageBlender;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MimicMenu;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Panel for a whiteboard that gives access to drawing
 * tools and tool menu item shortcuts.
 */
public class WhiteboardToolPanel extends LocalizedPanel {
	public void updateLocale(Locale locale) {
	}

	/**
	 * Every button and menu item added here is re-enabled or disabled by setEnabled. allMenus is
	 * refilled each time the menus popup opens.
	 */
	ArrayList allToolbarButtons = new ArrayList();
	ArrayList allToolMenuItems = new ArrayList();
	ArrayList allMenus = new ArrayList();
	
	Toolbar innerToolbar = new Toolbar();

	/**
	 * Create a WhiteboardToolPanel.
	 *
	 * @param toolButtonGroups an array of arrays representing logical
	 *	groupings of tools. These will be translated into groups with
	 *	separators between them.
	 * @param extraToolMenuGroups an array of arrays representing logical
	 *	groups of extra tool menus, which will be translated into groups
	 *	with separators between them.
	 * @param copiedMenuGroups an array of arrays of <code>JMenu</code>s
	 *	representing the menu groupings (with separators) that are
	 *	mirrored each time the menus popup is shown.
	 */
	public WhiteboardToolPanel(
		ToolbarButton[][] toolButtonGroups,
		javax.swing.JMenuItem[][] extraToolMenuGroups,
		final javax.swing.JMenu[][] copiedMenuGroups) {

		setLayout(new GridLayout(1, 1));
		setBackground(getBackgroundColor());
		setBorder(new RoundedBorder(getForegroundColor(), 0));
		innerToolbar.setLargeIcon(false);
		innerToolbar.setBackground(getForegroundColor());
		innerToolbar.setLayout(new GridBagLayout());
		add(innerToolbar);

		GridBagConstraints toolbarConstraints = new GridBagConstraints();
		// weightx is toggled per component: 1.0 for tool buttons and 0.0 for separators, so extra
		// width goes to the buttons and separators stay narrow.
		toolbarConstraints.fill = toolbarConstraints.BOTH;

		for (int i = 0; i < toolButtonGroups.length; i++) {
			// Separators go only between groups, never before the first one or after the last.
			if (i > 0) {
				toolbarConstraints.weightx = 0.0;
				innerToolbar.addSeparator(toolbarConstraints);
			}
			ToolbarButton[] toolButtons = toolButtonGroups[i];
			for (int j = 0; j < toolButtons.length; j++) {
				toolbarConstraints.weightx = 1.0;
				toolButtons[j].setBorder(new EmptyBorder(2, 2, 2, 2));
				allToolbarButtons.add(toolButtons[j]);
				innerToolbar.add(toolButtons[j], toolbarConstraints);
			}
		}

		final ToolbarButton moreButton = new ToolbarButton(
			(javax.swing.Icon) null, ">>", null, 0, false, false) {
			protected void updateIcon() {
			}
		};
		moreButton.setPopupMenu(new JPopupMenu());
		JPopupMenu moreMenu = moreButton.getPopupMenu();
		for (int i = 0; i < extraToolMenuGroups.length; i++) {
			if (i > 0) {
				moreMenu.addSeparator();
			}
			JMenuItem[] toolMenuItems = extraToolMenuGroups[i];
			for (int j = 0; j < toolMenuItems.length; j++) {
				JMenuItem toolMenuItem = toolMenuItems[j];
				moreMenu.add(toolMenuItem);
				allToolMenuItems.add(toolMenuItem);
			}
		}
		// The ">>" button reuses the last weightx: 1.0 if the final group had buttons, 0.0 if it
		// was empty or if there were no groups.
		innerToolbar.add(moreButton, toolbarConstraints);

		JPopupMenu menusPopupHome;
		// If there are extra tool items, the mirrored menus go into a submenu after a separator.
		// Otherwise they fill the ">>" popup directly.
		if (moreMenu.getComponentCount() > 0) {
			moreMenu.addSeparator();
			JMenu menus = new JMenu();
			menus.setIcon(Tech4Learning.getIcon("doc/swing/resources/whiteboardMenus.png"));
			moreMenu.add(menus);
			menusPopupHome = menus.getPopupMenu();
		} else {
			menusPopupHome = moreButton.getPopupMenu();
		}

		// This is a final copy so the anonymous listener below can capture it.
		final JPopupMenu menusPopup = menusPopupHome;

		// Rebuild the mirrored menus every time the popup is about to show
		menusPopup.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Clearing first stops entries piling up on each showing. Fresh MimicMenus are
				// built from copiedMenuGroups every time.
				menusPopup.removeAll();
				allMenus.clear();
				for (int i = 0; i < copiedMenuGroups.length; i++) {
					if (i > 0) {
						menusPopup.addSeparator();
					}
					for (int j = 0; j < copiedMenuGroups[i].length; j++) {
						MimicMenu mimicMenu = new MimicMenu(copiedMenuGroups[i][j], null, null);
						menusPopup.add(mimicMenu);
						allMenus.add(mimicMenu);
					}
				}
			}
		});

		update();
	}

	protected Color getForegroundColor() {
		return ImageBlender.LIGHT_ORANGE;
	}

	protected Color getBackgroundColor() {
		return ImageBlender.LIGHT_BLUE; 
	}

	public void update() {
		// This is hidden unless the roaming preference is set; an unset preference counts as
		// false.
		setVisible(PreferenceManager.roaming.getBoolean("ApplicationFrame.ShowWhiteboardTools", false));
	}

	public void setEnabled(boolean enabled) {
		innerToolbar.setEnabled(true);
		Iterator buttonIterator = allToolbarButtons.iterator();
		while (buttonIterator.hasNext()) {
			ToolbarButton button = (ToolbarButton) buttonIterator.next();
			// A button is enabled only when the panel is enabled and its own action is enabled.
			// Every button and menu item must have a non-null action.
			button.setEnabled(enabled && button.getAction().isEnabled());
		}
		Iterator menuItemIterator = allToolMenuItems.iterator();
		while (menuItemIterator.hasNext()) {
			JMenuItem menuItem = (JMenuItem) menuItemIterator.next();
			menuItem.setEnabled(enabled && menuItem.getAction().isEnabled());
		}
	}

	public void setToolsEnabled(boolean enabled) {
	}
}
