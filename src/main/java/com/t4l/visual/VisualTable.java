package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A grid of cells, each holding one member. A member can fill several neighbouring cells (a
 * merged cell). The cell locations are indexed [column][row]; the widths of the columns and the
 * heights of the rows are fractions of the table's bounds.
 */
public class VisualTable extends VisualMember implements Fillable, HasOptionalFill, HasStroke {

	public static final long serialVersionUID = 1L;

	public static final String BOUNDS_KEY = "bounds";
	public static final String ROW_PERCENTS_KEY = "row percents";
	public static final String COL_PERCENTS_KEY = "col percents";
	/** The child index of the member in each cell, column by column. */
	public static final String CELLS_KEY = "cells";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill on";
	public static final String STROKE_KEY = "stroke";
	public static final String STROKE_PAINT_KEY = "stroke paint";
	public static final String STROKE_ACTIVE_KEY = "stroke on";

	/** The space between the edge of a cell and its member. */
	public static float CELL_PADDING = 2;

	/** The size of a new cell. */
	public static int DEFAULT_CELL_WIDTH = 120, DEFAULT_CELL_HEIGHT = 40;

	private transient VisualMember[][] grid;

	public VisualTable(int rows, int cols) {
		setValue(BOUNDS_KEY, new Rectangle2D.Double(0, 0, cols * DEFAULT_CELL_WIDTH, rows * DEFAULT_CELL_HEIGHT));
		setRowPercents(even(rows));
		setColPercents(even(cols));
		grid = new VisualMember[cols][rows];
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++)
				add(createCell(), c, r);
		}
		updateChildrenBounds();
	}

	public VisualTable(VisualTable t) {
		assign(t);
	}

	/** Reads a table written by outputXML. */
	public VisualTable(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		loadKeys(tag, resources);
		boolean wasLocked = isLocked();
		setLocked(false);
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag child = tag.getTag(i);
			if (child.getName().equalsIgnoreCase("child"))
				add(VisualMember.createVisualMember(child, resources, fm));
		}
		setLocked(wasLocked);
	}

	private static float[] even(int n) {
		float[] f = new float[n];
		for (int i = 0; i < n; i++)
			f[i] = 1f / n;
		return f;
	}

	/** An empty cell: a text box that grows downwards. */
	protected VisualMember createCell() {
		return VisualScrollPane.create(new VisualTextBox("", false), false, false, null);
	}

	//---------------------------------------------------------------------
	// Tree
	//---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "table";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof VisualMember && !(n instanceof VisualTable);
	}

	public DocumentNode cloneNode() {
		return new VisualTable(this);
	}

	/** Takes on the values, copies of the cells and the layout of another table. */
	public void assign(Object o) {
		VisualTable t = (VisualTable) o;
		int[] cells = t.getCellIndices();
		assignMember(t, true);
		boolean wasLocked = isLocked();
		setLocked(false);
		setValue(CELLS_KEY, cells);
		grid = null;
		setLocked(wasLocked);
	}

	/** Adds the member as a child and places it in the cell. */
	public void add(VisualMember m, int col, int row) {
		VisualMember[][] g = getChildLocations();
		insert(m, getChildCount());
		grid = g;
		grid[col][row] = m;
		updateChildrenBounds();
	}

	//---------------------------------------------------------------------
	// Grid
	//---------------------------------------------------------------------

	public int getRows() {
		return getRowPercents().length;
	}

	public int getCols() {
		return getColPercents().length;
	}

	public float[] getRowPercents() {
		float[] f = (float[]) getValue(ROW_PERCENTS_KEY);
		return f == null ? new float[0] : f.clone();
	}

	public void setRowPercents(float[] f) {
		setValue(ROW_PERCENTS_KEY, f.clone());
		updateChildrenBounds();
	}

	public float[] getColPercents() {
		float[] f = (float[]) getValue(COL_PERCENTS_KEY);
		return f == null ? new float[0] : f.clone();
	}

	public void setColPercents(float[] f) {
		setValue(COL_PERCENTS_KEY, f.clone());
		updateChildrenBounds();
	}

	/** The member of each cell, indexed [column][row]. The array is a copy. */
	public VisualMember[][] getChildLocations() {
		int cols = getCols(), rows = getRows();
		if (grid == null || grid.length != cols || (cols > 0 && grid[0].length != rows)) {
			grid = new VisualMember[cols][rows];
			int[] cells = (int[]) getValue(CELLS_KEY);
			for (int c = 0; c < cols; c++) {
				for (int r = 0; r < rows; r++) {
					int k = c * rows + r;
					int index = cells != null && k < cells.length ? cells[k] : k;
					grid[c][r] = (VisualMember) getChildAt(index);
				}
			}
		}
		VisualMember[][] copy = new VisualMember[grid.length][];
		for (int c = 0; c < grid.length; c++)
			copy[c] = grid[c].clone();
		return copy;
	}

	public void setChildLocations(VisualMember[][] loc) {
		grid = new VisualMember[loc.length][];
		for (int c = 0; c < loc.length; c++)
			grid[c] = loc[c].clone();
		updateChildrenBounds();
	}

	private int[] getCellIndices() {
		VisualMember[][] g = getChildLocations();
		int rows = getRows();
		int[] cells = new int[g.length * rows];
		for (int c = 0; c < g.length; c++) {
			for (int r = 0; r < rows; r++)
				cells[c * rows + r] = getIndex(g[c][r]);
		}
		return cells;
	}

	public VisualMember getChildAt(int col, int row) {
		return getChildLocations()[col][row];
	}

	/** The member of the cell at the point (in document coordinates), or null. */
	public VisualMember getChildAt(Point2D p) {
		try {
			Point2D q = getTransform().inverseTransform(p, null);
			Rectangle2D b = getBounds(false, false);
			int col = find(getColPercents(), (q.getX() - b.getX()) / b.getWidth());
			int row = find(getRowPercents(), (q.getY() - b.getY()) / b.getHeight());
			if (col == -1 || row == -1)
				return null;
			return getChildAt(col, row);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	private static int find(float[] percents, double f) {
		if (f < 0)
			return -1;
		double sum = 0;
		for (int i = 0; i < percents.length; i++) {
			sum += percents[i];
			if (f < sum)
				return i;
		}
		return f <= 1.0001 && percents.length > 0 ? percents.length - 1 : -1;
	}

	/** The area of one cell, untransformed. */
	private Rectangle2D getCellBounds(int col, int row) {
		Rectangle2D b = getBounds(false, false);
		float[] cp = getColPercents(), rp = getRowPercents();
		double x = b.getX(), y = b.getY();
		for (int i = 0; i < col; i++)
			x += cp[i] * b.getWidth();
		for (int i = 0; i < row; i++)
			y += rp[i] * b.getHeight();
		return new Rectangle2D.Double(x, y, cp[col] * b.getWidth(), rp[row] * b.getHeight());
	}

	/** The area of all the cells the member fills, or null if it is in none. */
	public Rectangle2D getMemberCellBounds(VisualMember m, boolean includeTransform) {
		VisualMember[][] g = getChildLocations();
		Rectangle2D r = null;
		for (int c = 0; c < g.length; c++) {
			for (int w = 0; w < g[c].length; w++) {
				if (g[c][w] != m)
					continue;
				if (r == null)
					r = getCellBounds(c, w);
				else
					r.add(getCellBounds(c, w));
			}
		}
		if (r != null && includeTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	/** Fits every member into its cells. */
	public void updateChildrenBounds() {
		if (grid == null && getValue(CELLS_KEY) == null && getChildCount() != getRows() * getCols())
			return;
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			Rectangle2D cell = getMemberCellBounds(m, false);
			if (cell == null)
				continue;
			Rectangle2D r = new Rectangle2D.Double(cell.getX() + CELL_PADDING, cell.getY() + CELL_PADDING,
					Math.max(1, cell.getWidth() - 2 * CELL_PADDING), Math.max(1, cell.getHeight() - 2 * CELL_PADDING));
			boolean wasLocked = m.isLocked();
			m.setLocked(false);
			if (m instanceof VisualScrollPane) {
				((VisualScrollPane) m).setBounds(r);
			} else if (m instanceof VisualTextBox) {
				m.setTransform(new AffineTransform());
				((VisualTextBox) m).setBounds(r);
			} else {
				Rectangle2D b = m.getBounds();
				if (b.getWidth() > 0 && b.getHeight() > 0) {
					double k = Math.min(r.getWidth() / b.getWidth(), r.getHeight() / b.getHeight());
					Number h = (Number) m.getValue("tableHAlign"), v = (Number) m.getValue("tableVAlign");
					double ha = h == null ? .5 : h.doubleValue(), va = v == null ? .5 : v.doubleValue();
					double x = r.getX() + ha * (r.getWidth() - b.getWidth() * k);
					double y = r.getY() + va * (r.getHeight() - b.getHeight() * k);
					AffineTransform t = new AffineTransform(k, 0, 0, k, x - k * b.getX(), y - k * b.getY());
					if (!t.isIdentity())
						m.transform(t);
				}
			}
			m.setLocked(wasLocked);
		}
		setDirty(true);
	}

	//---------------------------------------------------------------------
	// Rows and columns
	//---------------------------------------------------------------------

	/** Inserts a row after the row given (or at the top for -1). */
	public void insertRow(int row) {
		VisualMember[][] g = getChildLocations();
		int rows = getRows();
		VisualMember[][] n = new VisualMember[g.length][rows + 1];
		for (int c = 0; c < g.length; c++) {
			for (int r = 0, k = 0; r <= rows; r++) {
				if (r == row + 1) {
					// A merged cell that spans the new row grows into it.
					if (row >= 0 && row + 1 < rows && g[c][row] == g[c][row + 1])
						n[c][r] = g[c][row];
					else
						n[c][r] = null;
				} else {
					n[c][r] = g[c][k++];
				}
			}
		}
		setValue(ROW_PERCENTS_KEY, insert(getRowPercents(), row + 1));
		fillEmptyCells(n);
	}

	/** Inserts a column after the column given (or at the left for -1). */
	public void insertColumn(int col) {
		VisualMember[][] g = getChildLocations();
		int rows = getRows();
		VisualMember[][] n = new VisualMember[g.length + 1][];
		for (int c = 0, k = 0; c <= g.length; c++) {
			if (c == col + 1) {
				n[c] = new VisualMember[rows];
				for (int r = 0; r < rows; r++) {
					if (col >= 0 && col + 1 < g.length && g[col][r] == g[col + 1][r])
						n[c][r] = g[col][r];
				}
			} else {
				n[c] = g[k++];
			}
		}
		setValue(COL_PERCENTS_KEY, insert(getColPercents(), col + 1));
		fillEmptyCells(n);
	}

	private void fillEmptyCells(VisualMember[][] n) {
		grid = n;
		for (int c = 0; c < n.length; c++) {
			for (int r = 0; r < n[c].length; r++) {
				if (n[c][r] == null) {
					VisualMember m = createCell();
					insert(m, getChildCount());
					grid[c][r] = m;
				}
			}
		}
		updateChildrenBounds();
	}

	/** Removes a row; members that lie only in that row are removed. The last row stays. */
	public void removeRow(int row) {
		int rows = getRows();
		if (rows <= 1 || row < 0 || row >= rows)
			return;
		VisualMember[][] g = getChildLocations();
		VisualMember[][] n = new VisualMember[g.length][rows - 1];
		for (int c = 0; c < g.length; c++) {
			for (int r = 0, k = 0; r < rows; r++) {
				if (r != row)
					n[c][k++] = g[c][r];
			}
		}
		setValue(ROW_PERCENTS_KEY, remove(getRowPercents(), row));
		removeUnused(g, n);
	}

	/** Removes a column; members that lie only in that column are removed. The last column stays. */
	public void removeColumn(int col) {
		if (getCols() <= 1 || col < 0 || col >= getCols())
			return;
		VisualMember[][] g = getChildLocations();
		VisualMember[][] n = new VisualMember[g.length - 1][];
		for (int c = 0, k = 0; c < g.length; c++) {
			if (c != col)
				n[k++] = g[c];
		}
		setValue(COL_PERCENTS_KEY, remove(getColPercents(), col));
		removeUnused(g, n);
	}

	private void removeUnused(VisualMember[][] oldGrid, VisualMember[][] newGrid) {
		grid = newGrid;
		for (int c = 0; c < oldGrid.length; c++) {
			for (int r = 0; r < oldGrid[c].length; r++) {
				VisualMember m = oldGrid[c][r];
				if (m != null && m.getParent() == this && !contains(newGrid, m))
					super.remove(m);
			}
		}
		updateChildrenBounds();
	}

	private static boolean contains(VisualMember[][] g, VisualMember m) {
		for (int c = 0; c < g.length; c++) {
			for (int r = 0; r < g[c].length; r++) {
				if (g[c][r] == m)
					return true;
			}
		}
		return false;
	}

	/** Adds a part of the average size at the index; the parts are scaled to add up to one. */
	private static float[] insert(float[] f, int index) {
		float[] n = new float[f.length + 1];
		float part = 1f / n.length;
		for (int i = 0, k = 0; i < n.length; i++)
			n[i] = i == index ? part : f[k++] * (1 - part);
		return n;
	}

	private static float[] remove(float[] f, int index) {
		float[] n = new float[f.length - 1];
		float sum = 0;
		for (int i = 0, k = 0; i < f.length; i++) {
			if (i != index) {
				n[k++] = f[i];
				sum += f[i];
			}
		}
		for (int i = 0; i < n.length; i++)
			n[i] = sum > 0 ? n[i] / sum : 1f / n.length;
		return n;
	}

	//---------------------------------------------------------------------
	// Merging and splitting
	//---------------------------------------------------------------------

	/** Whether the member or something inside it is selected. */
	private static boolean isSelected(VisualMember m) {
		return m != null && (m.isSelected() || m.isParentOfSelected());
	}

	/** The columns and rows {c0, r0, c1, r1} spanned by the selected cells, or null. */
	private int[] getSelectedArea(VisualMember[][] g) {
		int[] a = null;
		for (int c = 0; c < g.length; c++) {
			for (int r = 0; r < g[c].length; r++) {
				if (!isSelected(g[c][r]))
					continue;
				if (a == null)
					a = new int[] { c, r, c, r };
				a[0] = Math.min(a[0], c);
				a[1] = Math.min(a[1], r);
				a[2] = Math.max(a[2], c);
				a[3] = Math.max(a[3], r);
			}
		}
		return a;
	}

	/**
	 * Merges the selected cells (the rectangle they span) into one: the member of the top left
	 * cell fills them all, and the other members are removed.
	 *
	 * @return the member of the merged cell, or null if no cell is selected.
	 */
	public VisualComponent mergeCells() {
		VisualMember[][] g = getChildLocations();
		int[] a = getSelectedArea(g);
		if (a == null)
			return null;
		// Grow the area until it holds the whole of every merged cell it touches.
		for (boolean grown = true; grown;) {
			grown = false;
			for (int c = 0; c < g.length; c++) {
				for (int r = 0; r < g[c].length; r++) {
					boolean inside = c >= a[0] && c <= a[2] && r >= a[1] && r <= a[3];
					if (!inside && g[c][r] != null && inArea(g, a, g[c][r])) {
						a[0] = Math.min(a[0], c);
						a[1] = Math.min(a[1], r);
						a[2] = Math.max(a[2], c);
						a[3] = Math.max(a[3], r);
						grown = true;
					}
				}
			}
		}
		VisualMember keep = g[a[0]][a[1]];
		for (int c = a[0]; c <= a[2]; c++) {
			for (int r = a[1]; r <= a[3]; r++)
				g[c][r] = keep;
		}
		removeUnused(getChildLocations(), g);
		return keep;
	}

	/** Whether the member is in a cell of the area {c0, r0, c1, r1}. */
	private static boolean inArea(VisualMember[][] g, int[] a, VisualMember m) {
		for (int c = a[0]; c <= a[2]; c++) {
			for (int r = a[1]; r <= a[3]; r++) {
				if (g[c][r] == m)
					return true;
			}
		}
		return false;
	}

	/**
	 * Splits the selected merged cell: horizontally into one cell per column it spans, or
	 * vertically into one cell per row. The member stays in the first part; the others get new
	 * empty cells.
	 */
	public void split(boolean horizontal) {
		VisualMember[][] g = getChildLocations();
		int[] a = getSelectedArea(g);
		if (a == null)
			return;
		VisualMember m = g[a[0]][a[1]];
		Vector parts = new Vector();
		for (int c = 0; c < g.length; c++) {
			for (int r = 0; r < g[c].length; r++) {
				if (g[c][r] != m)
					continue;
				int part = horizontal ? c : r;
				int first = horizontal ? a[0] : a[1];
				if (part == first)
					continue;
				g[c][r] = null;
				parts.add(new int[] { c, r, part });
			}
		}
		// Each column (or row) of the old cell becomes one new cell.
		Hashtable made = new Hashtable();
		for (int i = 0; i < parts.size(); i++) {
			int[] p = (int[]) parts.get(i);
			Integer key = new Integer(p[2]);
			VisualMember cell = (VisualMember) made.get(key);
			if (cell == null) {
				cell = createCell();
				insert(cell, getChildCount());
				made.put(key, cell);
			}
			g[p[0]][p[1]] = cell;
		}
		grid = g;
		updateChildrenBounds();
	}

	//---------------------------------------------------------------------
	// Fill and border
	//---------------------------------------------------------------------

	public Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		return p == null ? Color.white : p;
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
		setDirty(true);
	}

	public boolean isFillActive() {
		return Boolean.TRUE.equals(getValue(FILL_ACTIVE_KEY));
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	public Stroke getStroke() {
		Stroke s = (Stroke) getValue(STROKE_KEY);
		return s == null ? new BasicStroke(1) : s;
	}

	public void setStroke(Stroke s) {
		setValue(STROKE_KEY, s);
		setDirty(true);
	}

	public Paint getStrokePaint() {
		Paint p = (Paint) getValue(STROKE_PAINT_KEY);
		return p == null ? Color.black : p;
	}

	public void setStrokePaint(Paint p) {
		setValue(STROKE_PAINT_KEY, p);
		setDirty(true);
	}

	public boolean isStrokeActive() {
		Boolean b = (Boolean) getValue(STROKE_ACTIVE_KEY);
		return b == null || b.booleanValue();
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	//---------------------------------------------------------------------
	// Geometry and painting
	//---------------------------------------------------------------------

	public Rectangle2D getBounds(boolean includeTransform, boolean includeStroke) {
		Rectangle2D r = (Rectangle2D) getValue(BOUNDS_KEY);
		r = r == null ? new Rectangle2D.Double() : (Rectangle2D) r.clone();
		if (includeTransform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	public void setBounds(Rectangle2D r) {
		if (isLocked())
			return;
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		updateChildrenBounds();
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return getMemberOutline(includeStroke, null);
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();
		dest.append(getBounds(false, includeStroke), false);
		return dest;
	}

	/** Scales the table by changing its bounds, so the cells keep unscaled contents. */
	public void transform(AffineTransform t) {
		if (isLocked())
			return;
		if (Math.abs(t.getShearX()) > 0.0001 || Math.abs(t.getShearY()) > 0.0001 || !getTransform().isIdentity()) {
			super.transform(t);
			return;
		}
		Rectangle2D b = getBounds(false, false);
		Rectangle2D n = t.createTransformedShape(b).getBounds2D();
		setBounds(n);
	}

	public void translateMember(double dx, double dy) {
		Rectangle2D b = getBounds(false, false);
		setValue(BOUNDS_KEY, new Rectangle2D.Double(b.getX() + dx, b.getY() + dy, b.getWidth(), b.getHeight()));
		updateChildrenBounds();
	}

	public void paintMember(Graphics2D g, boolean restoreCompositeAfterPaint) {
		Rectangle2D b = getBounds(false, false);
		if (isFillActive()) {
			g.setPaint(getFill());
			g.fill(b);
		}
		VisualMember[][] grid = getChildLocations();
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			Color c = (Color) m.getValue("cell background");
			Rectangle2D r = getMemberCellBounds(m, false);
			if (c != null && r != null) {
				g.setColor(c);
				g.fill(r);
			}
		}
		if (!isStrokeActive())
			return;
		g.setPaint(getStrokePaint());
		g.setStroke(getStroke());
		g.draw(b);
		// Lines between cells that hold different members.
		for (int c = 0; c < grid.length; c++) {
			for (int r = 0; r < grid[c].length; r++) {
				Rectangle2D cell = getCellBounds(c, r);
				if (c + 1 < grid.length && grid[c][r] != grid[c + 1][r])
					g.draw(new Line2D.Double(cell.getMaxX(), cell.getY(), cell.getMaxX(), cell.getMaxY()));
				if (r + 1 < grid[c].length && grid[c][r] != grid[c][r + 1])
					g.draw(new Line2D.Double(cell.getX(), cell.getMaxY(), cell.getMaxX(), cell.getMaxY()));
			}
		}
	}

	//---------------------------------------------------------------------
	// HTML, XML and serialization
	//---------------------------------------------------------------------

	/**
	 * Writes the table as a block at its place on the canvas; each cell member is written inside
	 * it, placed by the "table.cell" values (percentages of the table).
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension canvasSize) throws IOException {
		Rectangle2D c = getCanvas().getBounds();
		Rectangle2D r = getBounds();
		Rectangle2D b = getBounds(false, false);
		final String lf = "\r\n";
		String css = "position:absolute; top:" + HTMLUtils.formatDouble(100 * r.getY() / c.getHeight()) + "%; left:"
				+ HTMLUtils.formatDouble(100 * r.getX() / c.getWidth()) + "%; width:" + HTMLUtils.formatDouble(100 * r.getWidth() / c.getWidth())
				+ "%; height:" + HTMLUtils.formatDouble(100 * r.getHeight() / c.getHeight()) + "%;";
		if (isFillActive() && getFill() instanceof Color)
			css += " background-color:#" + MiscAWT.RGBtoHex((Color) getFill()) + ";";
		if (isStrokeActive() && getStrokePaint() instanceof Color)
			css += " border:1px solid #" + MiscAWT.RGBtoHex((Color) getStrokePaint()) + ";";
		writer.write(lf + offset + "<div id=\"table" + getID() + "\" style=\"" + css + "\">" + lf);
		for (int i = 0; i < getChildCount(); i++) {
			VisualMember m = (VisualMember) getChildAt(i);
			Rectangle2D cell = getMemberCellBounds(m, false);
			if (cell == null || !m.isVisible())
				continue;
			m.setTransientValue("table.cell.top", new Integer((int) (100 * (cell.getY() - b.getY()) / b.getHeight())), true);
			m.setTransientValue("table.cell.left", new Integer((int) (100 * (cell.getX() - b.getX()) / b.getWidth())), true);
			m.setTransientValue("table.cell.width", new Integer((int) (100 * cell.getWidth() / b.getWidth())), true);
			m.setTransientValue("table.cell.height", new Integer((int) (100 * cell.getHeight() / b.getHeight())), true);
			m.exportHTML(writer, offset + "\t", rm, style, canvasSize);
		}
		writer.write(offset + "</div>" + lf);
	}

	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		setValue(CELLS_KEY, getCellIndices(), true);
		super.outputXML(out, offset, rm);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		setValue(CELLS_KEY, getCellIndices(), true);
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
		grid = null;
	}
}
