/*
 * A Swing component that shows a grid of color swatches and holds one selected color that
 * listeners can watch. Each public constructor first records the column and row counts through the
 * private constructor, then installs a ColorGridUI, whose constructor reads those counts to build
 * its color table. The UI does all painting, sizing and input handling. Clicking a cell, pressing
 * an arrow key or sampling the screen all end in setColor, which notifies the shared listener
 * list; the UI's own ActionListener in that list repaints the grid.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorGrid extends JComponent implements ColorPalette{	
	public static void main(String[] arg){
		
		JFrame f = new JFrame();

		// The outer index is the column, so four arrays of seven colors make a grid four columns
		// wide and seven rows tall.
		Color[][] preColors = {
			{new Color(255, 255, 255), new Color(218, 218, 218), new Color(182, 182, 182), new Color(145, 145, 145), new Color(109, 109, 109), new Color(72, 72, 72), new Color(0, 0, 0)},
			{new Color(255, 242, 213), new Color(255, 228, 166), new Color(248, 212, 131), new Color(219, 175, 89), new Color(180, 137, 62), new Color(141, 100, 39), new Color(102, 66, 22)},
			{new Color(255, 234, 213), new Color(255, 203, 151), new Color(253, 170, 88), new Color(246, 130, 25), new Color(200, 100, 17), new Color(154, 72, 11), new Color(107, 46, 6)},
			{new Color(255, 0, 0), new Color(255, 127, 0), new Color(255, 255, 0), new Color(0, 255, 0), new Color(0, 255, 255), new Color(0, 0, 255), new Color(255, 0, 255)},
		};
		float[] fs = {0f, 0.08F, 0.16F, 0.3333F, 0.5F, 0.666F, 0.83F};
		ColorGrid grid = new ColorGrid(7, 12, 12, fs);
		ColorGrid grid2 = new ColorGrid(preColors, 12, 12);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.7f;
		c.weighty = 1f;
		c.insets = new Insets(4, 4, 4, 4);
		
		f.getContentPane().setLayout(new GridBagLayout());
		f.getContentPane().add(grid, c);
		c.gridx++;
		c.weightx = 0.3;
		c.insets.right = 20;
		f.getContentPane().add(grid2, c);
		
		f.pack();
		f.setVisible(true);

	}

	Color color = Color.black;

	public static final int
		COLORS_SPECTRUM		= 1,
		COLORS_FLESH_TONES	= 1 << 1,
		COLORS_GRAYS		= 1 << 2;
	
	int columnCount, rowCount;

	public ColorGrid(Color[][] preColors, int cellWidth, int cellHeight){
		// The column count comes from preColors.length and the row count from preColors[0].length.
		// The private constructor must run before setUI, because the UI constructor reads these
		// counts.
		this(preColors.length, preColors[0].length);
		setUI(new ColorGridUI(this, cellWidth, cellHeight, preColors));
	}

	public ColorGrid(int rowCount, int cellWidth, int cellHeight, float[] fs){
		this(fs.length, rowCount);
		setUI(new ColorGridUI(this, cellWidth, cellHeight, fs));
	}

	public ColorGrid(int columnCount, int rowCount, int cellWidth, int cellHeight){
		this(columnCount, rowCount, cellWidth, cellHeight, COLORS_SPECTRUM | COLORS_FLESH_TONES | COLORS_GRAYS);
	}
	
	public void processKeyEvent(KeyEvent evt){
		super.processKeyEvent(evt);
	}
	
	public ColorGrid(int columnCount, int rowCount, int cellWidth, int cellHeight, int colorOptions){
		this(columnCount, rowCount);
		setUI(new ColorGridUI(this, cellWidth, cellHeight, colorOptions));
	}
	
	private ColorGrid(int columnCount, int rowCount){
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		setRequestFocusEnabled(true);
		setFocusable(true);
	}
	
	public boolean isFocusTraversable(){
		return true;
	}

	/**
	 * Maps a row fraction y in 0..1 to {saturation, brightness}. Over the top half, saturation
	 * climbs from 0.25 to 1 at full brightness. Over the bottom half, brightness falls from 1 to
	 * 0.25 at full saturation. Example: y = 0.75 gives {1, 0.625}.
	 */
	public static float[] getSBForY(float y){
		float[] rv = new float[2];
		if(y <= 0.5f){
			rv[0] = 0.25f + 0.75f * y / 0.5f;
			rv[1] = 1f;
		}else{
			rv[0] = 1f;
			rv[1] = 1f - (y - 0.5f) / 0.5f;
			rv[1] = 0.25f + 0.75f * rv[1];
		}
		return rv;
	}

	public void addActionListener(ActionListener l){
		if(listeners == null) listeners = new Vector();
		if(listeners.contains(l)) return;
		listeners.add(l);
	}

	public void removeActionListener(ActionListener l){
		if(listeners == null) return;
		listeners.remove(l);
	}

	public void addChangeListener(ChangeListener l){
		if(listeners == null) listeners = new Vector();
		if(listeners.contains(l)) return;
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l){
		if(listeners == null) return;
		listeners.remove(l);
	}

	/**
	 * ActionListeners and ChangeListeners share one list, which is walked in order. An object that
	 * is both gets only actionPerformed. Each call is wrapped, so an exception from one listener
	 * is printed and the rest still run.
	 */
	protected void fireListeners(){
		if(listeners == null) return;
		for(int a = 0; a < listeners.size(); a++){
			Object obj = listeners.get(a);

			if(obj instanceof ActionListener){
				ActionListener l = (ActionListener) obj;
				try{
					l.actionPerformed(new ActionEvent(this, 0, "change color"));
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(obj instanceof ChangeListener){
				ChangeListener l = (ChangeListener) obj;
				try{
					l.stateChanged(new ChangeEvent(this));
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		}
	}

	Vector listeners;
	public void setColor(Color c){
		if(c == null) throw new NullPointerException();
		// An equal color returns early, so setting the current color notifies no one.
		if(color.equals(c)) return;
		color = c;
		fireListeners();
	}

	private Point toolTipLocation = null;
	int toolTipHeight = 16;

	/**
	 * With a stored location, which the UI sets on resize and move, the tooltip goes there. The
	 * exception is when a tooltip toolTipHeight tall would pass the first screen device's bottom
	 * edge minus its bottom inset; then it is placed toolTipHeight pixels above the component's
	 * top. Any failure in the screen lookup falls back to the stored location.
	 */
	public Point getToolTipLocation(MouseEvent me){
		if(toolTipLocation != null){
			Point p = new Point(toolTipLocation);
			try{
				SwingUtilities.convertPointToScreen(p, this);
				Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice[] gs = ge.getScreenDevices();
				Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gs[0].getDefaultConfiguration());
				if(p.y + toolTipHeight > d.height - insets.bottom) return new Point(toolTipLocation.x, 0 - toolTipHeight);			
			}catch(Exception e){
			}
			return new Point(toolTipLocation.x, toolTipLocation.y);
		}
		return super.getToolTipLocation(me);
	}
	
	/**
	 * Stores a copy, so later changes to the caller's point have no effect; null restores Swing's
	 * default placement.
	 */
	public void setToolTipLocation(Point p){
		if(p == null)
			toolTipLocation = null;
		else
			toolTipLocation = new Point(p.x, p.y);
	}
	
	public int getColumnCount(){ return columnCount; }
	public int getRowCount(){ return rowCount; }
	
	public Color getColor(){ return color; }
}
