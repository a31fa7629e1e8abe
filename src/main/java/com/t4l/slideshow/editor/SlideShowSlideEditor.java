/*
 * Adds duplicate and remove items to the right-click popup when a slide canvas is clicked in slide
 * mode, forwarding each choice to the shared SlideSorter. The two items are built once and reused
 * on every popup. Their label keys switch between singular and multiple forms according to the
 * current selection size. There is no panel content, only the contextual menu contribution.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.slideshow.SlideSorter;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JPopupMenu;

public class SlideShowSlideEditor extends BasicEditor {
    protected static final String DUPLICATE_KEY = "SlideShow.Duplicate";
    protected static final String DUPLICATE_MULTIPLE_KEY = "SlideShow.DuplicateMultiple";

    protected static final String REMOVE_KEY = "SlideShow.Remove";
    protected static final String REMOVE_MULTIPLE_KEY = "SlideShow.RemoveMultiple";
    
    SlideSorter slideSorter;
    
    /**
     * The items are declared below this listener, but it reads them only when an event fires. By
     * then field initialization has finished.
     */
    ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == removeContextItem) {
                    slideSorter.doCloseSelectedPictures();
                } else if (e.getSource() == duplicateContextItem) {
                    slideSorter.doDuplicate();
                }
            }
        };
    
    LocalizedMenuItem removeContextItem = Editor.makeMenuItem(REMOVE_KEY, null,
                                                   Strings.getDefaultStrings(), "SlideShow.Remove");
    LocalizedMenuItem duplicateContextItem = Editor.makeMenuItem(DUPLICATE_KEY, null,
                                                                 Strings.getDefaultStrings(), "SlideShow.Duplicate");

    public SlideShowSlideEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
        super(frame, ep);

        slideSorter = s;

        duplicateContextItem.addActionListener(listener);
        removeContextItem.addActionListener(listener);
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

    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        if (clickedObject instanceof VisualCanvas) {
            // A separator is added only when earlier editors have already put items in the popup,
            // so the popup never starts with one.
            if (menu.getComponentCount() > 0) {
                menu.addSeparator();
            }

            // Selection size picks the label keys: with 3 slides selected the multiple-form keys
            // are used, and with 1 or 0 the singular ones. The keys are set anew on every popup
            // because the same items are reused.
            boolean multipleSelected = slideSorter.getSelectionModel().getSelectionSize() > 1;
            
            if (multipleSelected) {
                duplicateContextItem.setKey(DUPLICATE_MULTIPLE_KEY);
                removeContextItem.setKey(REMOVE_MULTIPLE_KEY);
            } else {
                duplicateContextItem.setKey(DUPLICATE_KEY);
                removeContextItem.setKey(REMOVE_KEY);
            }
                    
            // Enabled is forced back to true each time, so a disabled state from earlier use does
            // not carry over.
            duplicateContextItem.setEnabled(true);
            removeContextItem.setEnabled(true);
            
            menu.add(duplicateContextItem);
            menu.add(removeContextItem);
        }        
    }
}
