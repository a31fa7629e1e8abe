/*
 * Turns mouse presses and drags over cells into selections, drags outside the cells into
 * screen-color sampling, and pointer movement into tooltip updates.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

final class ColorGridMouseListener extends MouseInputAdapter{	
	/**
	 * Records whether JobManager.background was active at the last press, so the release
	 * reactivates it only in that case.
	 */
	private boolean wasJobManagerActive;
	final ColorGridUI ui;
	
	ColorGridMouseListener(ColorGridUI ui){
		this.ui = ui;
		wasJobManagerActive = false;
	}
	
	public void mouseClicked(MouseEvent evt){}
	public void mouseDragged(MouseEvent evt){
		Point p = ui.getCellAt(evt.getX(), evt.getY());
		
		// colors is indexed [column][row], so its length is the column count and colors[0].length
		// is the row count.
		if(p.x >= 0 && p.y >= 0 && p.x < ui.colors.length && p.y < ui.colors[0].length)
			ui.setSelectedCell(p);	// sample from the palette
		else{
			try{
				// sample from the screen
				p = evt.getPoint();
				SwingUtilities.convertPointToScreen(p, (Component) evt.getSource());
				// The sampled color is set directly and need not match any cell.
				Color color = MiscAWT.getScreenPixelColor(p.x, p.y);
				ui.grid.setColor(color);
				return;
			}catch(Throwable e){
			}

			// screen sampling failed: fall back to the nearest palette cell
			p = ui.getCellAt(evt.getX(), evt.getY());
			correctCellCoordinates(p);
			ui.setSelectedCell(p);
		}
	}
	
	/**
	 * Forces the point to be within the bounds of the palette grid.
	 */
	private void correctCellCoordinates(Point p){
		if(p.x < 0) p.x = 0;
		if(p.y < 0) p.y = 0;
		if(p.x >= ui.colors.length - 1) p.x = ui.colors.length - 1;
		if(p.y >= ui.colors[0].length - 1) p.y = ui.colors[0].length - 1;
	}
	
	public void mouseEntered(MouseEvent evt){}
	public void mouseExited(MouseEvent evt){}
	public void mouseMoved(MouseEvent evt){
		if(ui.grid.isEnabled()) ui.updateToolTip(evt.getX(), evt.getY());
	}
	
	public void mousePressed(MouseEvent evt){
		// JobManager.background stays switched off from the press until the release.
		if(JobManager.background.isActive()){
			wasJobManagerActive = true;
			JobManager.background.setActive(false);
		}else
			wasJobManagerActive = false;

		// The cell is clamped into the grid before it is selected, and focus is then requested so
		// that arrow keys reach this grid.
		Point p = ui.getCellAt(evt.getX(), evt.getY());
		correctCellCoordinates(p);
		ui.setSelectedCell(p);

		((Component) evt.getSource()).requestFocus();
	}
	
	public void mouseReleased(MouseEvent evt){
		if(wasJobManagerActive) JobManager.background.setActive(true);
	}
}
