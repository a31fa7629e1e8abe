/*
 * Copies the tooltip of the list entry nearest the pointer onto the list itself as the mouse
 * moves, so each entry shows its own tip.
 */
package com.t4l.swing.library;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;

final class LibraryListToolTipUpdater extends MouseMotionAdapter {
    final LibraryPanel panel;
    LibraryListToolTipUpdater(LibraryPanel panel)
    {
      this.panel = panel;
 
    }
    public void mouseMoved(MouseEvent e)
    {
        super.mouseMoved(e);
        int i = panel.list.locationToIndex(e.getPoint());
        // locationToIndex returns the nearest cell, so -1 arises only for an empty list. Below the
        // last row, the last entry's tip is shown.
        if (i >= 0)
        {
          JLabel obj = (JLabel)panel.model.getElementAt(i);
          panel.list.setToolTipText(obj.getToolTipText());
        }
        else
        {
          panel.list.setToolTipText(null);
        }
    }
         
  }
