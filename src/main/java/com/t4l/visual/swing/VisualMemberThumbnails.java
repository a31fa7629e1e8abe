/*
 * Shows an array of members as a grid of equal cells filled row by row, with one selected index
 * where -1 means none. getIndexAt and getCellBounds convert between a point, an index and a cell,
 * and the mouse handler, the key handler, painting and scrolling all use them. setSelectedIndex
 * repaints only when the index changes. Listeners receive ActionEvents whose command is one of the
 * three strings. The width follows the viewport, and the height comes from the number of rows.
 */
package com.t4l.visual.swing;

import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A grid of small pictures of members, for example the shapes a user can pick from. A click
 * selects a member and sends "Mouse Select"; the arrow keys move the selection and Enter sends
 * "Key Select"; Escape clears the selection and sends "Cancel".
 */
public class VisualMemberThumbnails extends JComponent implements Scrollable {

	public static final String MOUSE_SELECT = "Mouse Select";
	public static final String KEY_SELECT = "Key Select";
	public static final String CANCEL = "Cancel";

	/** The space between a cell's edge and its picture. */
	static final int PADDING = 3;

	private final int columns;
	private final int cellWidth;
	private final int cellHeight;
	/**
	 * Never null, because setVisualMembers replaces null with an empty array.
	 */
	private VisualMember[] members = new VisualMember[0];
	private int selectedIndex = -1;
	private Vector listeners = new Vector();

	public VisualMemberThumbnails(int columns, int cellWidth, int cellHeight) {
		// At least one column, so the division and modulo by columns in the index math never
		// divide by zero.
		this.columns = Math.max(1, columns);
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		setFocusable(true);
		setOpaque(true);
		setBackground(Color.white);

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Focus is taken first, so the arrow keys and Enter reach this component after a
				// click.
				requestFocus();
				int i = getIndexAt(e.getX(), e.getY());
				// A press past the last member, or to the right of the last column, keeps the
				// selection and fires nothing.
				if (i == -1)
					return;
				setSelectedIndex(i);
				fireActionPerformed(MOUSE_SELECT);
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_ENTER) {
					// Enter with no selection is not consumed, so the event can reach other
					// handlers.
					if (selectedIndex != -1) {
						fireActionPerformed(KEY_SELECT);
						e.consume();
					}
				} else if (code == KeyEvent.VK_ESCAPE) {
					// Cancel is fired even when nothing was selected.
					clearSelectedMember();
					fireActionPerformed(CANCEL);
					e.consume();
				} else {
					int i = selectedIndex;
					// From no selection, any arrow goes to index 0. Left and Right wrap across row
					// ends: with 4 columns, Right from 3 gives 4, the first cell of the next row.
					// Up from 2 gives -2, which the range check rejects.
					if (code == KeyEvent.VK_LEFT)
						i = (i == -1) ? 0 : i - 1;
					else if (code == KeyEvent.VK_RIGHT)
						i = (i == -1) ? 0 : i + 1;
					else if (code == KeyEvent.VK_UP)
						i = (i == -1) ? 0 : i - VisualMemberThumbnails.this.columns;
					else if (code == KeyEvent.VK_DOWN)
						i = (i == -1) ? 0 : i + VisualMemberThumbnails.this.columns;
					else
						return;
					// A move out of range leaves the selection as it was, but the key is still
					// consumed.
					if (i >= 0 && i < members.length) {
						setSelectedIndex(i);
						scrollRectToVisible(getCellBounds(i));
					}
					e.consume();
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

	public void setVisualMembers(VisualMember[] m) {
		// The array is cloned, so the caller's later changes to it do not reach the grid. A
		// selection that is still in range is kept.
		members = m == null ? new VisualMember[0] : m.clone();
		if (selectedIndex >= members.length)
			selectedIndex = -1;
		revalidate();
		repaint();
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	protected void fireActionPerformed(String command) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		// Listeners are called from a snapshot, so a listener that adds another listener does not
		// disturb the loop.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ActionListener) l[i]).actionPerformed(e);
	}

	/** The selected member itself, or null. */
	public VisualMember getSelectedMember() {
		if (selectedIndex < 0 || selectedIndex >= members.length)
			return null;
		return members[selectedIndex];
	}

	/** A copy of the selected member that can be added to a document, or null. */
	public VisualMember exportSelectedMember() {
		VisualMember m = getSelectedMember();
		if (m == null)
			return null;
		// The member is copied with cloneNode, so the grid's own member is never handed out.
		return (VisualMember) m.cloneNode();
	}

	public void clearSelectedMember() {
		setSelectedIndex(-1);
	}

	void setSelectedIndex(int i) {
		if (i == selectedIndex)
			return;
		selectedIndex = i;
		repaint();
	}

	int getIndexAt(int x, int y) {
		if (x < 0 || y < 0)
			return -1;
		// With cellWidth 50, cellHeight 40 and 3 columns, the point (120, 70) gives column 2 and
		// row 1, which is index 5.
		int col = x / cellWidth;
		int row = y / cellHeight;
		if (col >= columns)
			return -1;
		int i = row * columns + col;
		return i < members.length ? i : -1;
	}

	Rectangle getCellBounds(int i) {
		return new Rectangle((i % columns) * cellWidth, (i / columns) * cellHeight, cellWidth, cellHeight);
	}

	public Dimension getPreferredSize() {
		// Ceiling division: 7 members in 3 columns gives (7 + 2) / 3 = 3 rows. An empty grid still
		// has one row.
		int rows = Math.max(1, (members.length + columns - 1) / columns);
		return new Dimension(columns * cellWidth, rows * cellHeight);
	}

	/**
	 * Each member is scaled to fit its cell, keeping its proportions, and centered in it.
	 */
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Rectangle clip = g.getClipBounds();
		for (int i = 0; i < members.length; i++) {
			Rectangle cell = getCellBounds(i);
			// Cells outside the repaint clip are skipped.
			if (clip != null && !clip.intersects(cell))
				continue;
			if (i == selectedIndex) {
				// The highlight colour depends on focus, which is why the focus listener repaints.
				g.setColor(hasFocus() ? new Color(0xb5d5ff) : new Color(0xdddddd));
				g.fill(cell);
			}
			paintMember(g, members[i], cell);
		}
		g.dispose();
	}

	private void paintMember(Graphics2D g, VisualMember m, Rectangle cell) {
		Rectangle2D b = m.getBounds();
		if (b == null || b.getWidth() <= 0 || b.getHeight() <= 0)
			return;
		double w = cell.width - 2 * PADDING;
		double h = cell.height - 2 * PADDING;
		// In a 50x40 cell, w is 44 and h is 34. Bounds of 88x17 give scale min(0.5, 2) = 0.5, so
		// the member is drawn 44 by 8.5 and offset (34 - 8.5) / 2 = 12.75 down.
		double scale = Math.min(w / b.getWidth(), h / b.getHeight());
		Graphics2D g2 = (Graphics2D) g.create();
		// Clipping to the cell keeps a member's drawing out of its neighbours.
		g2.clip(cell);
		g2.translate(cell.x + PADDING + (w - b.getWidth() * scale) / 2, cell.y + PADDING + (h - b.getHeight() * scale) / 2);
		g2.scale(scale, scale);
		m.paint(g2, true);
		g2.dispose();
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// One arrow-button scroll step is one cell.
		return orientation == SwingConstants.VERTICAL ? cellHeight : cellWidth;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	public boolean getScrollableTracksViewportWidth() {
		// The width follows the viewport while the height does not, so only vertical scrolling
		// happens.
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
