/*
 * Paints a ColorGrid, sizes it and turns input into selections, using a table of cell colors
 * indexed [column][row]. The table is built once in the constructor, from a given array, a list of
 * hues, or the COLORS_* flags. The selection is not stored: getSelectedCell finds the cell nearest
 * the grid's color each time, and setSelectedCell writes a cell's color back. installUI attaches
 * the input listeners plus an ActionListener that repaints whenever the grid fires, and
 * uninstallUI removes them.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.awt.ColorList;
import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.ComponentUI;

class ColorGridUI extends ComponentUI{
	/**
	 * Built once when the class loads, from the eyedropper image with its hotspot at (3, 13);
	 * every UI constructor path sets it as the grid's cursor.
	 */
	public static final Cursor eyeDropperCursor = Tech4Learning.createCursor("resources/eyedropper.gif", new java.awt.Point(3, 13), "Eye-dropper");

	ColorGrid grid;
	int columnWidth, rowHeight, padding = 3;
	Color[][] colors;
	
	MouseInputAdapter mouseListener = new ColorGridMouseListener(this);
	KeyListener keyListener = new ColorGridKeyListener(this);
	ActionListener actionListener = new ActionListener(){
		public void actionPerformed(ActionEvent evt){
			grid.repaint();
		}
	};

	/**
	 * Removes the padding, then scales by cell count over inner size. Example: width 90 with 7
	 * columns and x = 45 gives (42 * 7) / 84 = 3. Points outside the cells can give indexes below
	 * 0 or equal to the count. Because integer division truncates toward zero, points up to one
	 * cell width left of or above the cells still give 0.
	 */
	public Point getCellAt(int x, int y){
		x -= padding;
		y -= padding;
		int width = grid.getWidth() - padding * 2;
		int height = grid.getHeight() - padding * 2;
		
		x = (x * grid.getColumnCount()) / width;
		y = (y * grid.getRowCount()) / height;
		return new Point(x, y);
	}

	public ColorGridUI(ColorGrid grid, int cellWidth, int cellHeight, Color[][] preColors){
		this.grid = grid;
		columnWidth = cellWidth;
		rowHeight = cellHeight;
		colors = preColors;
		grid.setCursor(ColorGridUI.eyeDropperCursor);
	}
	
	public ColorGridUI(ColorGrid grid, int cellWidth, int cellHeight, int colorOptions){
		this(grid, cellWidth, cellHeight, createColors(colorOptions, grid.getColumnCount(), grid.getRowCount()));
	}
	
	public ColorGridUI(ColorGrid grid, int cellWidth, int cellHeight, float[] fs){
		this(grid, cellWidth, cellHeight, createColors(fs, grid.getRowCount()));
	}

	/**
	 * Makes one column per hue in fs. Each row's saturation and brightness come from getSBForY(y /
	 * h), so the last row stops short of the darkest value. Example: h = 7, y = 6 gives saturation
	 * 1 and brightness about 0.46.
	 */
	protected static Color[][] createColors(float[] fs, int h){
		Color[][] dest = new Color[fs.length][h];

		for(int y = 0; y < h; y++){
			float[] f = ColorGrid.getSBForY((float) y / h);
			float saturation = f[0];
			float brightness = f[1];
			for(int x = 0; x < fs.length; x++){
				float hue = fs[x];
				dest[x][y] = new Color(Color.HSBtoRGB(hue, saturation, brightness));
			}
		}		

		return dest;
	}
	
	protected static Color[][] createColors(int colorOptions, int w, int h){
		Color[][] dest = new Color[w][h];
		// Columns run left to right: spectrum, then two flesh-tone columns, then one gray column.
		// The spectrum gets whatever width the other flags leave; w = 12 with all flags gives 9
		// hue columns at hues 0/9 to 8/9.
		int spectrumRange = 0;

		if((colorOptions & ColorGrid.COLORS_SPECTRUM) > 0)
			spectrumRange = w;
		if((colorOptions & ColorGrid.COLORS_GRAYS) > 0)
			spectrumRange--;
		if((colorOptions & ColorGrid.COLORS_FLESH_TONES) > 0)
			spectrumRange -= 2;

		for(int y = 0; y < h; y++){
			float[] f = ColorGrid.getSBForY((float) y / h);
			float saturation = f[0];
			float brightness = f[1];

			int left = 0;

			if(spectrumRange > 0){
				for(int x = left; x < left + spectrumRange; x++){
					float hue = (x - left) / (float) spectrumRange;
					dest[x][y] = new Color(Color.HSBtoRGB(hue, saturation, brightness));
				}
				left += spectrumRange;
			}

			if((colorOptions & ColorGrid.COLORS_FLESH_TONES) > 0){
				// Each flesh-tone cell blends the row's spectrum saturation and brightness with
				// its own curve, scaled into 0.25..1, where saturation rises and brightness falls
				// down the rows. The first column uses hue 1/12 at weight 0.2 and the second about
				// 0.117 at weight 0.8. Each hue is scaled by the fourth root of the curve's
				// brightness. Row 0 uses weight 0.2 in both columns and lowers the hue by 0.02,
				// giving hue about 0.063, saturation 0.25 and brightness 1.
				for(int x = left; x < left + 2; x++){
					float y2 = (float) y / h;
					float saturation2 = y2 * 0.75f;
					float brightness2 = 1f - (y2 - 0.25f) / 0.75f;
					if(saturation2 > 1) saturation2 = 1;
					if(saturation2 < 0) saturation2 = 0;
					if(brightness2 > 1) brightness2 = 1;
					if(brightness2 < 0) brightness2 = 0;
					saturation2 = 0.25f + 0.75f * saturation2;
					brightness2 = 0.25f + 0.75f * brightness2;

					float hue, weight;
					if(x == left){
						hue = 1f / 12;
						weight = 0.2f;
					}else{
						hue = 0.11666667f;
						weight = 0.8f;
					}

					float k = brightness2;
					k = (float) Math.sqrt(Math.sqrt(k));
					hue *= k;

					if(y == 0){
						weight = 0.2f;
						hue -= 0.02;
					}
					
					dest[x][y] = Color.getHSBColor(hue, saturation * (1f - weight) + saturation2 * weight, brightness * (1f - weight) + brightness2 * weight);
				}
				left += 2;
			}

			if((colorOptions & ColorGrid.COLORS_GRAYS) > 0){
				for(int x = left; x < left + 1; x++){
					// Grays run from 255 in row 0 down to 0 in the last row; with h = 12, row 1
					// gives 255 - 255 / 11 = 232.
					int g = 255 - y * 255 / (h - 1);
					dest[x][y] = new Color(g, g, g);
				}
				left++;
			}

		}

		// Any cell left null throws here, as happens when COLORS_SPECTRUM is off and the other
		// columns do not fill w.
		for(int x = 0; x < dest.length; x++)
			for(int y = 0; y < dest[x].length; y++)
				if(dest[x][y] == null)
					throw new NullPointerException("This palette has unfilled cells.  The COLORS_SPECTRUM flag should probably be used.");
		
		return dest;
	}

	public Dimension getMaximumSize(JComponent grid){
		return getPreferredSize(grid);
	}

	public Dimension getMinimumSize(JComponent grid){
		Dimension d = getPreferredGridSize(grid);
		// The minimum is half the preferred cell area plus the full padding; 7 columns of 12
		// pixels give 42 + 6 = 48.
		d.width = d.width / 2 + padding * 2;
		d.height = d.height / 2 + padding * 2;
		return d;
	}

	public Dimension getPreferredSize(JComponent grid){
		Dimension d = getPreferredGridSize(grid);
		d.width += 2 * padding;
		d.height += 2 * padding;
		return d;
	}
	
	protected Dimension getPreferredGridSize(JComponent grid){
		ColorGrid cg = (ColorGrid) grid;
		return new Dimension(cg.getColumnCount() * columnWidth, cg.getRowCount() * rowHeight);
	}

	public void installUI(JComponent grid){
		grid.addFocusListener(focusListener);
		grid.addKeyListener(keyListener);
		grid.addMouseListener(mouseListener);
		grid.addMouseMotionListener(mouseListener);
		((ColorGrid) grid).addActionListener(actionListener);
		grid.addComponentListener(componentListener);
	}
	
	ComponentListener componentListener = new ComponentListener(){
		public void componentHidden(ComponentEvent evt){}
		
		public void componentMoved(ComponentEvent evt){
			componentResized(evt);
		}
		
		public void componentResized(ComponentEvent evt){
			ColorGrid gc = (ColorGrid) evt.getSource();
			// Places the tooltip 3 pixels in from the left and 2 pixels above the bottom edge;
			// componentMoved runs the same code.
			gc.setToolTipLocation(new Point(3, gc.getHeight() - 2));
		}

		public void componentShown(ComponentEvent evt){}
	};

	public Point getSelectedCell(){
		Color selectedColor = grid.getColor();
		// Picks the nearest cell by summed absolute RGB differences. Ties keep the earlier cell,
		// columns before rows, starting at (0, 0). A color sampled from the screen still maps to
		// some cell, so arrow keys can continue from it.
		int selectedIndexA = 0, selectedIndexB = 0, error = Math.abs(selectedColor.getRed() - colors[0][0].getRed()) + Math.abs(selectedColor.getGreen() - colors[0][0].getGreen()) + Math.abs(selectedColor.getBlue() - colors[0][0].getBlue());
		for(int a = 0; a < colors.length; a++)
			for(int b = 0; b < colors[a].length; b++){
				int t = Math.abs(selectedColor.getRed() - colors[a][b].getRed()) + Math.abs(selectedColor.getGreen() - colors[a][b].getGreen()) + Math.abs(selectedColor.getBlue() - colors[a][b].getBlue());
				if(t < error){
					error = t;
					selectedIndexA = a;
					selectedIndexB = b;
				}
			}
		return new Point(selectedIndexA, selectedIndexB);
	}

	public void setSelectedCell(Point p){
		grid.setColor(colors[p.x][p.y]);
	}
	
	/**
	 * Clamps the cell, since the pointer may be over the padding. With more than 8 columns, the
	 * 1-based cell is appended, so cell (2, 4) reads " (3, 5)". An exception leaves the previous
	 * tooltip unchanged.
	 */
	protected void updateToolTip(int x, int y){
		try{
			Point p = getCellAt(x, y);
			
			if(p.x < 0) p.x = 0;
			if(p.y < 0) p.y = 0;
			if(p.x >= colors.length) p.x = colors.length - 1;
			if(p.y >= colors[0].length) p.y = colors[0].length - 1;
			Color color = colors[p.x][p.y];
			if(color != null){
				String text = ColorList.BASIC.getNameForColor(color, false);
				boolean appendCoordinate = grid.getColumnCount() > 8;
				
				if(appendCoordinate) text += " (" + (p.x + 1) + ", " + (p.y + 1) + ")";
				grid.setToolTipText(text);
			}
		}catch(Exception e){
		}
	}
	
	FocusListener focusListener = new FocusListener(){
		public void focusGained(FocusEvent evt){
			((Component) evt.getSource()).repaint();
		}

		public void focusLost(FocusEvent evt){
			((Component) evt.getSource()).repaint();
		}
	};

	static AlphaComposite disabledComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.5);

	public void paint(Graphics g, JComponent grid){
		if(this.grid != grid) throw new RuntimeException();

		if(!grid.isEnabled()) ((Graphics2D) g).setComposite(disabledComposite);
		
		// The width and height are one pixel less than the inner size, because drawRect covers
		// width + 1 pixels; this keeps the outline inside the padding.
		int width = grid.getWidth() - padding * 2 - 1;
		int height = grid.getHeight() - padding * 2 - 1;
		Rectangle r = new Rectangle();
		
		g.translate(padding, padding);

		if(grid.hasFocus()){
			r.x = 0;
			r.y = 0;
			r.width = width;
			r.height = height;
			MiscAWT.paintFocus((Graphics2D) g, r);
		}
		
		Rectangle selectedCellFrame = null;
		Color selectedColor = this.grid.getColor();

		for(int cellY = 0; cellY < this.grid.getRowCount(); cellY++){
			// Cell edges come from proportional integer division, so neighbors share edges and the
			// cells span the full width even when it is not a multiple of the count. Example:
			// width 83 over 7 columns puts the first edges at 0, 11 and 23.
			int y1 = cellY * height / this.grid.getRowCount();
			int y2 = (cellY + 1) * height / this.grid.getRowCount();
			
			for(int cellX = 0; cellX < this.grid.getColumnCount(); cellX++){
				int x1 = cellX * width / this.grid.getColumnCount();
				int x2 = (cellX + 1) * width / this.grid.getColumnCount();
				Color cellColor = colors[cellX][cellY];

				g.setColor(cellColor);
				r.setBounds(x1, y1, x2 - x1, y2 - y1);
				// Only the first cell matching the selected color, scanning row by row, gets the
				// frame.
				if(cellColor.equals(selectedColor) && selectedCellFrame == null)
					selectedCellFrame = new Rectangle(r);
				g.fillRect(r.x, r.y, r.width, r.height);
			}
		}
		
		g.setColor(Color.black);
		g.drawRect(0, 0, width, height);
		
		if(selectedCellFrame != null){
			g.setColor(MiscAWT.invert(selectedColor));
			
			int x1, x2, y1, y2;
			// The frame lies one pixel outside the cell on every side, with the left and top
			// clamped to 0.
			x1 = selectedCellFrame.x - 1;
			x2 = selectedCellFrame.x + selectedCellFrame.width;
			y1 = selectedCellFrame.y - 1;
			y2 = selectedCellFrame.y + selectedCellFrame.height;
			if(x1 < 0) x1 = 0;
			if(y1 < 0) y1 = 0;
			g.drawRect(x1, y1, x2 - x1, y2 - y1);
		}
		
		g.translate(-padding, -padding);
	}
	
	/**
	 * Removes everything installUI added and clears the tooltip location that componentListener
	 * set.
	 */
	public void uninstallUI(JComponent grid){
		grid.removeFocusListener(focusListener);
		grid.removeKeyListener(keyListener);
		grid.removeMouseListener(mouseListener);
		grid.removeMouseMotionListener(mouseListener);
		((ColorGrid) grid).removeActionListener(actionListener);
		((ColorGrid) grid).setToolTipLocation(null);
		grid.removeComponentListener(componentListener);
	}
}
