package com.t4l.wb;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A popup that chooses the size of a new table on a grid of cells: the
 * pointer (or the arrow keys) marks the columns and rows, and a click (or
 * Enter) adds a table of that size to the page.
 */
class WBTablePopup extends JPopupMenu {
	static final int MAX_COLUMNS = 8;
	static final int MAX_ROWS = 8;
	static final int CELL = 16;
	static final int GAP = 2;

	private WebBlenderFrame wbFrame;
	int columns = 1;
	int rows = 1;
	Grid grid = new Grid();
	JLabel sizeLabel = new JLabel(" ", SwingConstants.CENTER);

	/**
	 * Create the table popup.
	 */
	public WBTablePopup(WebBlenderFrame frame) {
		this.wbFrame = frame;
		setLayout(new BorderLayout());
		grid.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4));
		add(grid, BorderLayout.CENTER);
		add(sizeLabel, BorderLayout.SOUTH);
		setChoice(1, 1);
		addListeners();
	}

	/**
	 * Marks columns by rows, each kept between 1 and the grid's size.
	 */
	void setChoice(int columns, int rows) {
		this.columns = Math.max(1, Math.min(MAX_COLUMNS, columns));
		this.rows = Math.max(1, Math.min(MAX_ROWS, rows));
		sizeLabel.setText(this.columns + " x " + this.rows);
		grid.repaint();
	}

	/**
	 * Closes the popup and adds a table of the marked size.
	 */
	void choose() {
		setVisible(false);
		wbFrame.addTable(columns, rows);
	}

	protected void addListeners() {
		// Each time the popup opens it starts from one cell and takes the focus for the keys.
		addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				setChoice(1, 1);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						grid.requestFocus();
					}
				});
			}
		});

		MouseAdapter mouse = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				setChoice(grid.columnAt(e.getX()), grid.rowAt(e.getY()));
			}
			public void mouseDragged(MouseEvent e) {
				mouseMoved(e);
			}
			public void mouseReleased(MouseEvent e) {
				if (grid.contains(e.getPoint())) {
					setChoice(grid.columnAt(e.getX()), grid.rowAt(e.getY()));
					choose();
				}
			}
		};
		grid.addMouseListener(mouse);
		grid.addMouseMotionListener(mouse);

		grid.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_LEFT) {
					setChoice(columns - 1, rows);
				} else if (code == KeyEvent.VK_RIGHT) {
					setChoice(columns + 1, rows);
				} else if (code == KeyEvent.VK_UP) {
					setChoice(columns, rows - 1);
				} else if (code == KeyEvent.VK_DOWN) {
					setChoice(columns, rows + 1);
				} else if (code == KeyEvent.VK_ENTER) {
					choose();
				} else if (code == KeyEvent.VK_ESCAPE) {
					setVisible(false);
				}
			}
		});
	}

	/**
	 * The grid of cells; the marked ones are filled.
	 */
	class Grid extends JComponent {
		Grid() {
			setFocusable(true);
		}

		public Dimension getPreferredSize() {
			return new Dimension(MAX_COLUMNS * (CELL + GAP) + GAP + 8, MAX_ROWS * (CELL + GAP) + GAP + 6);
		}

		/** The column (from 1) at x, counting a point left of the grid as the first. */
		int columnAt(int x) {
			return (x - getInsets().left - GAP) / (CELL + GAP) + 1;
		}

		/** The row (from 1) at y, counting a point above the grid as the first. */
		int rowAt(int y) {
			return (y - getInsets().top - GAP) / (CELL + GAP) + 1;
		}

		protected void paintComponent(Graphics g) {
			int x0 = getInsets().left + GAP;
			int y0 = getInsets().top + GAP;
			for (int c = 0; c < MAX_COLUMNS; c++) {
				for (int r = 0; r < MAX_ROWS; r++) {
					int x = x0 + c * (CELL + GAP);
					int y = y0 + r * (CELL + GAP);
					boolean marked = c < columns && r < rows;
					g.setColor(marked ? new Color(150, 180, 230) : Color.white);
					g.fillRect(x, y, CELL, CELL);
					g.setColor(marked ? new Color(60, 90, 160) : Color.gray);
					g.drawRect(x, y, CELL - 1, CELL - 1);
				}
			}
		}
	}
}
