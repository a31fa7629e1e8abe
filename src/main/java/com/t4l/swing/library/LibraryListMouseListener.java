/*
 * Routes mouse clicks on the library list. Popup triggers open the contextual menu for the current
 * directory and the cell under the pointer. A double-click on a single selection fires the panel's
 * action listener. A single click is handed to the selected label. The popup check runs on press,
 * release and click because LibraryUtils accepts a trigger on different events per platform.
 */
package com.t4l.swing.library;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class LibraryListMouseListener extends MouseAdapter {
  final LibraryPanel panel;
  LibraryListMouseListener(LibraryPanel panel)
  {
    this.panel = panel;

  }
     
  // Forwards a single click to the selected label, translated into the cell's coordinates
  private void delegateMouseEvent(MouseEvent me)
  {           
        Object[] ob = panel.list.getSelectedValues();
        // Clicks are forwarded only when exactly one entry is selected.
        if (ob.length != 1) return;
        if (me.getClickCount() == 1 && ob[0] instanceof LibraryResourceLabel)
        {
          int s = panel.list.getSelectedIndex(); 
          Rectangle r = panel.list.getCellBounds(s,s);
          LibraryResourceLabel l = (LibraryResourceLabel)ob[0];
          // Shifts the event into cell-local coordinates for the label, then shifts it back so
          // later listeners see the original point. For example, a click at (12,52) in a cell at
          // (0,40) reaches the label as (12,12).
          me.translatePoint(-r.x,-r.y);         
          l.dispatchEvent(me);
          me.translatePoint(r.x,r.y);
          // Only this cell is repainted, so any state change in the label becomes visible.
          panel.list.repaint(r);          
        }          
  } 

  public void mouseClicked(MouseEvent me)
  {
       maybeShowPopup(me);
       // A shown popup consumes the event, which stops any double-click or forwarding.
       if (me.isConsumed()) return;
       super.mouseClicked(me);
       Object[] ob = panel.list.getSelectedValues();
       if (ob.length != 1) return;
       if (me.getClickCount() == 2)
       {              
            // The action command is the selected entry's toString text.
            panel.actionListener.actionPerformed(new ActionEvent(panel.list,ActionEvent.ACTION_PERFORMED,ob[0].toString()));
            me.consume();
       }       
       else
       {
           delegateMouseEvent(me);
       }
  }  
  public void mousePressed(MouseEvent e)
  {
      maybeShowPopup(e);
  }
  public void mouseReleased(MouseEvent e)
  {
      maybeShowPopup(e); 
  }
  private void maybeShowPopup(MouseEvent e)
  {
   if (LibraryUtils.isPopupTrigger(e))
   {   
      panel.showContextualMenu( panel.currentDirectory, panel.getCellAt(e.getPoint()), e.getPoint());
      e.consume();
   }
  
  }
  }
