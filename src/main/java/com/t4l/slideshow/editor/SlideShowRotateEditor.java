/*
 * Offers clockwise and counterclockwise rotation of slides in slide mode, both from the object
 * menu and from the right-click popup, and forwards each choice to the shared SlideSorter. The
 * menu and popup callbacks decide whether the items appear at all. A single listener maps every
 * item to the matching sorter call. There are no panel widgets.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.editor.Editor;
import com.t4l.slideshow.SlideSorter;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SlideShowRotateEditor extends BasicEditor {
    protected static final String CLOCKWISE_KEY = "SlideShow.RotateClockwise";
    protected static final String COUNTERCLOCKWISE_KEY = "SlideShow.RotateCounterclockwise";
    
    SlideSorter slideSorter;

    /**
     * The menu and popup use separate item instances with the same key because a Swing component
     * can have only one parent. One item could not sit in both the object menu and a popup at
     * once.
     */
    JMenuItem rotateClockwiseMenu = Editor.makeMenuItem(CLOCKWISE_KEY, null,
                                                        Strings.getDefaultStrings(), "SlideShow.RotateClockwise");
    JMenuItem rotateClockwiseContext = Editor.makeMenuItem(CLOCKWISE_KEY, null,
                                                        Strings.getDefaultStrings(), "SlideShow.RotateClockwise");

    JMenuItem rotateCounterclockwiseMenu = Editor.makeMenuItem(COUNTERCLOCKWISE_KEY, null,
                                                        Strings.getDefaultStrings(), "SlideShow.RotateCounterclockwise");
    JMenuItem rotateCounterclockwiseContext = Editor.makeMenuItem(COUNTERCLOCKWISE_KEY, null,
                                                        Strings.getDefaultStrings(), "SlideShow.RotateCounterclockwise");

    
    /**
     * One listener serves all four items and tells clockwise from counterclockwise by the event
     * source.
     */
    ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == rotateClockwiseMenu ||
                    e.getSource() == rotateClockwiseContext) {
                    slideSorter.doRotateClockwise();
                } else if (e.getSource() == rotateCounterclockwiseMenu ||
                           e.getSource() == rotateCounterclockwiseContext) {
                    slideSorter.doRotateCounterclockwise();
                }
            }
        };
    
    public SlideShowRotateEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
        super(frame, ep);

        slideSorter = s;
        
        rotateClockwiseMenu.addActionListener(listener);
        rotateCounterclockwiseMenu.addActionListener(listener);
        rotateClockwiseContext.addActionListener(listener);
        rotateCounterclockwiseContext.addActionListener(listener);
    }
    
    public boolean shouldShow() {
        if (frame.getMode() != null && frame.getMode().equals("MDI_APPLICATION_FRAME_SLIDE_MODE")) {
            return true;
        }

        return false;
    }

    public boolean acceptsObject(Object obj) {
        return true;
    }

    /**
     * There are no panel widgets, so there is nothing to refresh.
     */
    public void updatePanel() {

    }
    
    /**
     * The items are added only while at least one slide is selected. A separator goes first only
     * if the menu already has entries, so the menu never starts with one.
     */
    public void updateObjectMenu(JMenu objectMenu) {
        if (slideSorter.getSelectionModel().getSelectionSize() > 0) {
            if (objectMenu.getItemCount() > 0) {
                objectMenu.addSeparator();
            }

            objectMenu.add(rotateClockwiseMenu);
            objectMenu.add(rotateCounterclockwiseMenu);
        }
    }
    
   /**
    * The items are re-enabled each time before being added, and only when the click landed on a
    * VisualCanvas; any other node leaves the popup untouched.
    */
   public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        if (clickedObject instanceof VisualCanvas) {

            rotateClockwiseContext.setEnabled(true);
            rotateCounterclockwiseContext.setEnabled(true);

            menu.add(rotateClockwiseContext);
            menu.add(rotateCounterclockwiseContext);
        }
   }
}
