/*
 * Shows one component at a time from a set of tabs, with a CardLayout in the main panel where each
 * tab maps to a generated card key stored as the tab's client property. The tabs vector holds the
 * order, the components table maps each tab to its component, and the tab row mirrors the vector's
 * order. Selection lives in each tab's own selected flag: selectTab sets exactly one flag,
 * switches the card and fires change listeners. The tab row lays tabs out left to right and moves
 * those that do not fit into a popup behind a "more" button.
 */
package com.t4l.swing;

import com.t4l.swing.tabs.AquaTabbedComponentPanelUI;
import com.t4l.swing.tabs.JTab;
import com.t4l.swing.tabs.TabbedComponentPanelUI;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel of tabs, each showing one component. The tabs sit in a row
 * under the main panel; tabs that do not fit are listed by a "more"
 * button at the end of the row. With no tabs, the empty panel (if any) is
 * shown. A single tab is shown only if showsOnlyOneTab() is true.
 * Change listeners hear each change of the selected tab.
 */
public class TabbedComponentPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Card name of the view shown when there is no tab to show.
	 */
	private static final String EMPTY = "empty";

	protected TabbedComponentPanelUI tabUI = new AquaTabbedComponentPanelUI();
	protected Vector tabs = new Vector();
	protected Hashtable components = new Hashtable();
	protected JComponent emptyPanel;
	protected boolean showsOnlyOneTab = false;

	private CardLayout cards = new CardLayout();
	private JPanel mainPanel = new JPanel(cards);
	private TabRow tabRow = new TabRow();
	private Vector changeListeners = new Vector();
	/**
	 * Only ever increases, so each card key ("tab0", "tab1", ...) stays unique even after tabs are
	 * removed.
	 */
	private int nameCounter = 0;

	public TabbedComponentPanel() {
		this(null);
	}

	public TabbedComponentPanel(JComponent emptyPanel) {
		super(null);
		setLayout(new PanelLayout());
		this.emptyPanel = emptyPanel;
		mainPanel.setOpaque(false);
		// With no empty panel a blank JPanel fills the card, so the EMPTY card always exists for
		// cards.show.
		mainPanel.add(emptyPanel == null ? new JPanel() : emptyPanel, EMPTY);
		// Children are the main panel and then the tab row; PanelLayout sets the bounds of both.
		super.addImpl(mainPanel, null, -1);
		super.addImpl(tabRow, null, -1);
		cards.show(mainPanel, EMPTY);
	}

	public TabbedComponentPanelUI getTabUI() {
		return tabUI;
	}

	public void setTabUI(TabbedComponentPanelUI ui) {
		tabUI = ui;
		revalidate();
		repaint();
	}

	public boolean showsOnlyOneTab() {
		return showsOnlyOneTab;
	}

	public void setShowsOnlyOneTab(boolean b) {
		showsOnlyOneTab = b;
		revalidate();
		repaint();
	}

	/** Adds a tab that shows the given component. The first tab added is selected. */
	public void add(JTab tab, Component component) {
		// A tab already present is ignored, so a second call cannot replace its component.
		if (tabs.contains(tab)) return;
		String key = "tab" + (nameCounter++);
		// showTab reads this property to find the tab's card.
		tab.putClientProperty("TabbedComponentPanel.cardName", key);
		components.put(tab, component);
		mainPanel.add(component, key);
		tabs.add(tab);
		tabRow.add(tab);
		// Selects the new tab only when none is selected, as with the first tab added.
		if (getSelectedTab() == null) selectTab(tab);
		revalidate();
		repaint();
	}

	/** Adds a plain tab with the given title. */
	public Component add(String title, Component component) {
		add(new JTab(this, title), component);
		return component;
	}

	public void removeTab(JTab tab) {
		if (!tabs.contains(tab)) return;
		// Selection and index are read before removal, since both are lost once the tab leaves the
		// vector.
		boolean wasSelected = tab.isSelected();
		int index = tabs.indexOf(tab);
		tabs.remove(tab);
		tabRow.remove(tab);
		Component c = (Component)components.remove(tab);
		if (c != null) mainPanel.remove(c);
		if (wasSelected) {
			if (tabs.size() > 0) {
				// Selects the tab that moved into the removed index, or the new last tab; e.g.
				// removing the selected third of three tabs leaves two, and min(2, 1) = 1 selects
				// the second.
				selectTab((JTab)tabs.get(Math.min(index, tabs.size() - 1)));
			} else {
				// With no tabs left no selectTab call runs, so the empty card is shown and
				// listeners are fired here.
				cards.show(mainPanel, EMPTY);
				fireChangeListeners();
			}
		}
		revalidate();
		repaint();
	}

	public JTab[] getTabs() {
		return (JTab[])tabs.toArray(new JTab[tabs.size()]);
	}

	public int getTabCount() {
		return tabs.size();
	}

	public JTab getSelectedTab() {
		// Returns the first tab whose flag is set, or null when none is.
		for (int a = 0; a < tabs.size(); a++) {
			JTab t = (JTab)tabs.get(a);
			if (t.isSelected()) return t;
		}
		return null;
	}

	public Component getComponentForTab(JTab tab) {
		return (Component)components.get(tab);
	}

	/**
	 * Keeps only the given tabs (null entries are skipped), in the given order. Tabs not yet in
	 * the panel must be added with add() first.
	 */
	public void setTabs(JTab[] newTabs) {
		Vector keep = new Vector();
		for (int a = 0; a < newTabs.length; a++) {
			// Nulls, tabs not already in the panel and repeats are dropped, so each kept tab
			// appears once.
			if (newTabs[a] != null && tabs.contains(newTabs[a]) && !keep.contains(newTabs[a])) keep.add(newTabs[a]);
		}
		JTab[] old = getTabs();
		for (int a = 0; a < old.length; a++) {
			// removeTab may select a replacement and fire listeners before the new order below is
			// applied.
			if (!keep.contains(old[a])) removeTab(old[a]);
		}
		tabs.clear();
		tabs.addAll(keep);
		// The row is rebuilt so its child order matches the new vector order.
		tabRow.removeAll();
		for (int a = 0; a < tabs.size(); a++) {
			tabRow.add((JTab)tabs.get(a));
		}
		JTab selected = getSelectedTab();
		// Re-showing the card keeps the view on the selected tab; if none is selected, the first
		// kept tab is.
		if (selected != null) {
			showTab(selected);
		} else if (tabs.size() > 0) {
			selectTab((JTab)tabs.get(0));
		}
		revalidate();
		repaint();
	}

	/** Selects the tab and shows its component. */
	public void selectTab(JTab tab) {
		if (!tabs.contains(tab)) return;
		// Read before the flags change, so reselecting the current tab fires no event.
		boolean changed = !tab.isSelected();
		for (int a = 0; a < tabs.size(); a++) {
			JTab t = (JTab)tabs.get(a);
			// Clears every other tab's flag, leaving only this one selected.
			t.setSelected(t == tab);
		}
		showTab(tab);
		tabRow.revalidate();
		tabRow.repaint();
		if (changed) fireChangeListeners();
	}

	private void showTab(JTab tab) {
		String key = (String)tab.getClientProperty("TabbedComponentPanel.cardName");
		if (key != null) cards.show(mainPanel, key);
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		// Dispatches to a copy, so a listener may add or remove listeners during the call.
		Object[] l = changeListeners.toArray();
		for (int a = 0; a < l.length; a++) {
			((ChangeListener)l[a]).stateChanged(e);
		}
	}

	boolean isTabRowShown() {
		// One tab hides the row unless showsOnlyOneTab is true; two or more always show it; none
		// hides it.
		return tabs.size() > 1 || (tabs.size() == 1 && showsOnlyOneTab);
	}

	protected void paintComponent(Graphics g) {
		// The UI paints the whole background, then a border around the main panel's current
		// bounds.
		tabUI.paintBackground(g, this);
		tabUI.paintMainBorder(g, mainPanel.getBounds(), this);
	}

	/** Puts the main panel above the tab row, inside the UI's insets. */
	class PanelLayout implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		private int rowHeight() {
			// Zero while the row is hidden, so the main panel takes its space.
			return isTabRowShown() ? tabRow.getPreferredSize().height : 0;
		}

		public Dimension preferredLayoutSize(Container parent) {
			Insets i = tabUI.getMainPanelInsets(TabbedComponentPanel.this);
			Insets p = getInsets();
			Dimension d = mainPanel.getPreferredSize();
			// Width is the main panel's preferred width plus the UI insets and the panel's own
			// insets; height adds the tab row too.
			return new Dimension(d.width + i.left + i.right + p.left + p.right,
					d.height + i.top + i.bottom + rowHeight() + p.top + p.bottom);
		}

		public Dimension minimumLayoutSize(Container parent) {
			Insets i = tabUI.getMainPanelInsets(TabbedComponentPanel.this);
			return new Dimension(i.left + i.right, i.top + i.bottom + rowHeight());
		}

		public void layoutContainer(Container parent) {
			Insets i = tabUI.getMainPanelInsets(TabbedComponentPanel.this);
			Insets p = getInsets();
			int w = getWidth() - p.left - p.right;
			int h = getHeight() - p.top - p.bottom;
			int row = rowHeight();
			// The main panel sits inside both insets, its height reduced by the row; sizes are
			// clamped at 0.
			mainPanel.setBounds(p.left + i.left, p.top + i.top, Math.max(0, w - i.left - i.right),
					Math.max(0, h - i.top - i.bottom - row));
			tabRow.setVisible(row > 0);
			// The row sits at the bottom of the inner area, so the UI's bottom inset falls between
			// main panel and row.
			tabRow.setBounds(p.left + i.left, p.top + h - row, Math.max(0, w - i.left - i.right), row);
		}
	}

	/** The row of tabs, with the "more" button when they do not all fit. */
	class TabRow extends JPanel {
		private static final long serialVersionUID = 1L;

		boolean moreButtonShown = false;
		Vector hiddenTabs = new Vector();

		TabRow() {
			super(null);
			setOpaque(false);
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// A press opens the popup only inside the more button's area while that button
					// is shown.
					if (moreButtonShown && getMoreButtonBounds().contains(e.getPoint())) showMorePopup();
				}
			});
		}

		Rectangle getMoreButtonBounds() {
			Dimension d = tabUI.getMoreButtonSize();
			// The more button takes the right end of the row, at full height and the UI's width.
			return new Rectangle(getWidth() - d.width, 0, d.width, getHeight());
		}

		public Dimension getPreferredSize() {
			int h = 0;
			int w = 0;
			for (int a = 0; a < getComponentCount(); a++) {
				Dimension d = getComponent(a).getPreferredSize();
				h = Math.max(h, d.height);
				w += d.width;
			}
			// Width is the sum of the tabs' widths; height is the tallest tab, but at least 18.
			return new Dimension(w, Math.max(h, 18));
		}

		public void doLayout() {
			int x = 0;
			int h = getHeight();
			// The hidden list is rebuilt on each layout, so the popup and paintChildren see the
			// current state.
			hiddenTabs.clear();
			int available = getWidth();
			int total = 0;
			for (int a = 0; a < getComponentCount(); a++) {
				total += getComponent(a).getPreferredSize().width;
			}
			// Example: tabs 80, 80, 80 in a 200 wide row total 240, so the button shows; with a 20
			// wide button 180 remains, the first two fit (x reaches 160) and the third is hidden.
			moreButtonShown = total > available;
			if (moreButtonShown) available -= tabUI.getMoreButtonSize().width;
			for (int a = 0; a < getComponentCount(); a++) {
				Component c = getComponent(a);
				int w = c.getPreferredSize().width;
				// The x == 0 case always places the first tab, cut down to the available width if
				// it is wider.
				if (x + w <= available || x == 0) {
					c.setBounds(x, 0, Math.min(w, Math.max(0, available)), h);
					c.setVisible(true);
					x += w;
				} else {
					c.setVisible(false);
					hiddenTabs.add(c);
				}
			}
		}

		void showMorePopup() {
			JPopupMenu menu = new FixedPopupMenu();
			for (int a = 0; a < hiddenTabs.size(); a++) {
				final JTab tab = (JTab)hiddenTabs.get(a);
				// Items show each hidden tab's component name; choosing one selects that tab.
				JMenuItem item = new JMenuItem(tab.getName());
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						selectTab(tab);
					}
				});
				menu.add(item);
			}
			Rectangle r = getMoreButtonBounds();
			// The popup opens just below the more button.
			menu.show(this, r.x, r.y + r.height);
		}

		protected void paintComponent(Graphics g) {
			tabUI.paintTabRowBackground(g, TabbedComponentPanel.this, new Rectangle(0, 0, getWidth(), getHeight()));
		}

		protected void paintChildren(Graphics g) {
			super.paintChildren(g);
			// The button is drawn after the tabs, over the space doLayout kept free for it.
			if (!moreButtonShown) return;
			Rectangle r = getMoreButtonBounds();
			Graphics g2 = g.create(r.x, r.y, r.width, r.height);
			boolean selectedHidden = false;
			for (int a = 0; a < hiddenTabs.size(); a++) {
				if (((JTab)hiddenTabs.get(a)).isSelected()) selectedHidden = true;
			}
			// selectedHidden lets the UI mark the button when the selected tab is in the popup.
			tabUI.paintMoreButton(g2, TabbedComponentPanel.this, selectedHidden, false, r);
			g2.dispose();
		}
	}
}
