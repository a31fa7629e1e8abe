/*
 * Draws one tab of a tabbed panel and turns a mouse press, or Space or Enter while focused, into a
 * call to the panel's selectTab. The panel's tab UI paints the tab's face and supplies the insets
 * that size it, and the tab then draws its name centred in the width left after getExtraWidth().
 * Subclasses change behaviour through tabPressed() and getExtraWidth(), as ClosableJTab does for
 * its close button. setSelected() only stores the flag and repaints.
 */
package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * One tab of a TabbedComponentPanel. It shows its name; a click (or Space
 * or Enter) asks the panel to select it.
 */
public class JTab extends JComponent {
	private static final long serialVersionUID = 1L;

	protected TabbedComponentPanel panel;
	protected boolean selected = false;

	public JTab(TabbedComponentPanel panel, String name) {
		this.panel = panel;
		setName(name);
		// The tab must be focusable for the key listener to receive Space and Enter; the focus
		// listener repaints on each focus change so the UI can redraw the tab.
		setFocusable(true);
		setFont(UIManager.getFont("Label.font"));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) return;
				// A press that a subclass uses up in tabPressed, such as a hit on ClosableJTab's
				// close button, does not also select the tab.
				if (!tabPressed(e)) JTab.this.panel.selectTab(JTab.this);
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER) {
					JTab.this.panel.selectTab(JTab.this);
				}
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				repaint();
			}

			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	/**
	 * Lets a subclass act on a press first. Returns true if the press was used up, so the tab is
	 * not selected.
	 */
	protected boolean tabPressed(MouseEvent e) {
		return false;
	}

	public TabbedComponentPanel getTabbedComponentPanel() {
		return panel;
	}

	public void setName(String name) {
		String old = getName();
		super.setName(name);
		// Layout and repaint happen only when the name really changes, compared null-safely; the
		// parent is repainted as well so the area the tab covered before is redrawn.
		if (old == null ? name != null : !old.equals(name)) {
			revalidate();
			repaint();
			if (getParent() != null) getParent().repaint();
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		if (selected == b) return;
		selected = b;
		repaint();
	}

	/** The width taken by what a subclass draws after the name. */
	protected int getExtraWidth() {
		return 0;
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		FontMetrics fm = getFontMetrics(getFont());
		Insets i = panel.getTabUI().getTabInsets(panel);
		String name = getName() == null ? "" : getName();
		// The width is the name's width plus 16 pixels of padding, the tab insets and the
		// subclass's extra width; the height is 18 or the font height plus 4, whichever is larger,
		// plus insets. Example: a 40-pixel name, insets of 2 all round and no extra width give 40
		// + 16 + 4 = 60 wide, and a 15-pixel font gives 19 + 4 = 23 high.
		return new Dimension(fm.stringWidth(name) + 16 + i.left + i.right + getExtraWidth(),
				Math.max(18, fm.getHeight() + 4) + i.top + i.bottom);
	}

	protected void paintComponent(Graphics g) {
		panel.getTabUI().paintTab(g, this, panel);
		String name = getName();
		if (name == null) return;
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(getFont());
		g2.setColor(isEnabled() ? Color.black : Color.gray);
		FontMetrics fm = g2.getFontMetrics();
		int textWidth = getWidth() - getExtraWidth();
		// The name is centred in the width before the subclass's area, but starts at least 4
		// pixels from the left edge, so a name too long for the tab is cut only on the right.
		int x = Math.max(4, (textWidth - fm.stringWidth(name)) / 2);
		// This baseline centres the text's ascent and descent vertically in the tab.
		int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
		g2.drawString(name, x, y);
	}
}
