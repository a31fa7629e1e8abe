/*
 * Moves the grid's selection one cell per arrow key while the grid is enabled.
 */
package com.t4l.swing;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class ColorGridKeyListener extends KeyAdapter{
	final ColorGridUI ui;
	
	ColorGridKeyListener(ColorGridUI ui){
		this.ui = ui;
	}
	
	public void keyPressed(KeyEvent evt){
		if(!ui.grid.isEnabled()) return;

		if(evt.getKeyCode() == KeyEvent.VK_UP) slide(0, -1);
		if(evt.getKeyCode() == KeyEvent.VK_DOWN) slide(0, 1);
		if(evt.getKeyCode() == KeyEvent.VK_LEFT) slide(-1, 0);
		if(evt.getKeyCode() == KeyEvent.VK_RIGHT) slide(1, 0);
	}
	
	protected void slide(int dx, int dy){
		Point p = ui.getSelectedCell();
		p.x += dx;
		p.y += dy;
		
		// Left from column 0 wraps to the last column of the row above, and right from the last
		// column wraps to column 0 of the row below. Example: with 12 columns, (0, 3) becomes (11,
		// 2). A move off the top or bottom row is ignored.
		if(p.x == -1){
			p.x = ui.grid.getColumnCount() - 1;
			p.y--;
		}else if(p.x == ui.grid.getColumnCount()){
			p.x = 0;
			p.y++;
		}
		
		if(p.y < 0 || p.y >= ui.grid.getRowCount()) return;
		ui.setSelectedCell(p);
	}
}
