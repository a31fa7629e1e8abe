package com.t4l.slideshow;

import com.t4l.swing.ResourceLabel;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * custom mouse listener for the theme list, used for when a user clicks on a cell.
 */
final class SlideShowThemeClickListener extends MouseAdapter{
    final SlideShowThemePanel panel;

    SlideShowThemeClickListener( SlideShowThemePanel panel ){
        this.panel = panel;
    }

    @Override
    public void mouseClicked( MouseEvent e ){

        // which element was selected?  cast the value as a resource label
        ResourceLabel selection = (ResourceLabel) panel.list.getSelectedValue();
        if( selection == null )
            return; // nothing selected

        // correct for the location of the cell to detect user clicking the hotspot
        Point selectionLocation = panel.list.indexToLocation( panel.list.getSelectedIndex() );
        Point clickPoint = new Point( e.getPoint().x - selectionLocation.x,
                                    e.getPoint().y - selectionLocation.y );

        // did the user double click or hit the hotspot?
        if( e.getClickCount() == 2 || selection.isHotspotClick( clickPoint ) ){
            panel.applySelectedTheme();
        }
    }
}
