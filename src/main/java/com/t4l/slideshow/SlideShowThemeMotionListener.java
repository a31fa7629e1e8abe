/*
 * Keeps the theme list's tooltip in step with the pointer: each mouse move looks up the cell under
 * it in the panel's list and model and shows that label's tooltip, or clears it when no cell is
 * found.
 */
package com.t4l.slideshow;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;

/**
 * shows the tooltip of the theme under the mouse on the list
 */
final class SlideShowThemeMotionListener extends MouseMotionAdapter{
    final SlideShowThemePanel panel;

    SlideShowThemeMotionListener( SlideShowThemePanel panel ){
        this.panel = panel;
    }

    @Override
    public void mouseMoved( MouseEvent e ){
        super.mouseMoved( e );
        // JList reports the nearest cell rather than an exact hit, and -1 when the model is empty.
        int i = panel.list.locationToIndex(e.getPoint());
        if (i >= 0) {
            // The cast requires every model element to be a JLabel.
            JLabel obj = (JLabel) panel.model.getElementAt(i);
            panel.list.setToolTipText(obj.getToolTipText());
        } else {
            panel.list.setToolTipText(null);
        }
    }
}
