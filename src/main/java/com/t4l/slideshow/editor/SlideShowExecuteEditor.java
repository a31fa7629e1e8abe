/*
 * Adds one toolbar button to the slide-mode editing panel that runs the slide show through the
 * shared SlideSorter. The button's label key follows the settings' output format each time
 * updatePanel runs. Its enabled state is written from two places: updatePanel (from the slide
 * count) and a listener on the settings' EXPORT_ENABLED property. Whichever of the two ran last
 * decides the state. The panel is offered only in slide mode when the output format is not 0.
 */
package com.t4l.slideshow.editor;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.ib.ImageBlender;
import com.t4l.slideshow.SlideSorter;
import com.t4l.util.Strings;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JToolBar;

public class SlideShowExecuteEditor extends BasicEditor {
    SlideSorter slideSorter;
    
    /**
     * The button starts with the export label key; updatePanel swaps it to the start key when the
     * output format is 2.
     */
    LocalizedToolbarButton goButton = new LocalizedToolbarButton(Tech4Learning.getIcon("slideshow/editor/resources/panelStart.png"), null,
                                                       null, 5, false, false,
                                                       Strings.getDefaultStrings(), "SlideShow.Export");

    ActionListener executeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                slideSorter.doSlideShow();
            }
        };

    /**
     * This fires only for the EXPORT_ENABLED property it is registered for in the constructor, and
     * it overrides whatever enabled state updatePanel last set.
     */
    PropertyChangeListener propertyListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                goButton.setEnabled(slideSorter.getSlideShowSettings().isExportEnabled());
            }
        };
    
    public SlideShowExecuteEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
        super(frame, ep);

        slideSorter = s;

        JToolBar toolbar = new JToolBar();
        toolbar.setLayout(new GridLayout(1, 3, 5, 5));
        toolbar.setFloatable(false);
        toolbar.setBackground(ImageBlender.LIGHT_ORANGE);

        toolbar.add(goButton);

        MiscAWT.tintPanel(toolbar, ImageBlender.LIGHT_ORANGE);
        
        simplePanel.setBorder(BorderFactory.createEmptyBorder(20, 5, 5, 5));
        simplePanel.add(toolbar);

        goButton.addActionListener(executeListener);
        s.getSlideShowSettings().addPropertyChangeListener("EXPORT_ENABLED", propertyListener);
    }
    
    /**
     * Format 0 hides this panel, which is why updatePanel only needs labels for formats 1 and 2.
     */
    public boolean shouldShow() {
        if (frame.getMode() != null && frame.getMode().equals("MDI_APPLICATION_FRAME_SLIDE_MODE") &&
            slideSorter.getSlideShowSettings().getOutputFormat() != 0) {
            return true;
        }

        return false;
    }

    public boolean acceptsObject(Object obj) {
        return true;
    }

    public void updatePanel() {
        // Any format other than 1 or 2 leaves the key from the previous call in place.
        switch (slideSorter.getSlideShowSettings().getOutputFormat()) {
        case 1:
            goButton.setKey("SlideShow.Export");
            goButton.updateLocale(Locale.getDefault());
            break;
        case 2:
            goButton.setKey("SlideShow.Start");
            goButton.updateLocale(Locale.getDefault());
            break;
        }

        // With zero canvases the button is disabled until slides exist or the export property
        // fires again.
        goButton.setEnabled(slideSorter.getCanvasCount() > 0);
    }
}
