package com.t4l.visual.swing;

import com.t4l.OSTricks;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Special listener-injection mechanism for VisualList subclasses.
 */
final class VisualListMouseListener extends MouseAdapter
{
    final VisualList list;
    VisualListMouseListener(VisualList list)
    {
        this.list = list;
        showedContextualMenu = false;
    }
    
	boolean showedContextualMenu;
    
	/**
	 * Marks the mouse as down and, on the Mac, shows the contextual menu
	 * for a popup trigger right away.
	 */
	public void mousePressed(MouseEvent e)
	{
		list.mouseIsDown = true;		
		// The flag is reset on each press, so a menu from an earlier press does not block later
		// clicks.
		showedContextualMenu = false;

		// On the Mac the popup opens on press. On other systems it opens in mouseClicked.
		if (OSTricks.usingMac && VisualCanvasPanel.isPopupTrigger(e))
		{
			int i = list.locationToIndex(e.getPoint());
			
			/**
			 * Handle the popup trigger immediately; the event is consumed
			 * if a menu was shown.
			 */
			handlePopupTrigger(e, i);
		}
	}
    
	/**
	 * Shows the popup and consumes the event if a menu was shown.
	 */
	private void handlePopupTrigger(MouseEvent e, int i)
	{
		if (list.showPopup(e, i))
		{
			e.consume();
			showedContextualMenu = true;
		}
	}
	
	public void mouseReleased(MouseEvent e)
	{
		list.mouseIsDown = false;		

		// This applies the selection change that was held back while the mouse was down.
		if(list.suspendModelChangesUntilReleased)
		{
			list.syncModelToList();
		}
	}

	
	/**
	 * Handles popup triggers on other systems, double clicks and single clicks.
	 */
	public void mouseClicked(MouseEvent e)
	{
		int i = list.locationToIndex(e.getPoint());

		if(i == -1)
		{
		    return;
		}
		
		// locationToIndex returns the nearest row even for clicks in empty space, so clicks
		// outside the cell bounds are ignored.
		if (!list.getCellBounds(i, i).contains(e.getPoint()))
		{
			return;
		}

		// The row is selected before the popup, so the menu applies to the clicked node.
		if (!OSTricks.usingMac && VisualCanvasPanel.isPopupTrigger(e))
		{
			/**
			 * Some systems do right-click handling during the release event.
			 */
			list.updateSelection(e, i);
			
			handlePopupTrigger(e, i);
		}
		else if (!showedContextualMenu && (e.getClickCount() >= 2) && list.isEditingNameSupported())
		{
			// No name editing starts if this click sequence showed a menu.
			list.handleDoubleClick(e, i);
		}
		else if (!showedContextualMenu)
		{
			list.updateSelection(e, i);
			
			list.handleSingleClick(e, i);
		}
	}
}
