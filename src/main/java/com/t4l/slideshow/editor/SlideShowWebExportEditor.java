/*
 * Lets the user choose where an HTML export of the slide show goes and start the export. The
 * destination combo box lists localized labels, which map to the numeric codes 10 to 14 stored in
 * the sorter's slide show settings. updatePanel maps the stored code back to a label and enables
 * the start button only when the sorter has at least one canvas. One action listener serves both
 * the combo box and the button and then refreshes the panel, and a flag stops that refresh from
 * re-entering itself.
 */
package com.t4l.slideshow.editor;

import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ShareLauncher;
import com.t4l.slideshow.SlideSorter;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An editor for invoking an HTML export of a slide show.
 *
 */
public class SlideShowWebExportEditor extends BasicEditor {

    private static final LocalizedString TO_LOCAL =
            new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToLocal");
    private static final LocalizedString TO_FTP =
            new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToFTP");
    private static final LocalizedString TO_WEBDAV =
            new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToWebDav");
    private static final LocalizedString TO_BLACKBOARD =
            new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToBlackboard");
    private static final LocalizedString TO_WEBBLENDER =
            new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.HTMLExport.ToWebBlender");
    /**
     * Holds the settings that store the destination code, and performs the export.
     */
    SlideSorter slideSorter;

    /**
     * Maps a stored code to its combo label, for example 12 to TO_WEBDAV. Any code outside 10 to
     * 14 gives null.
     */
    private LocalizedString destinationCodeToString(int n) {
        switch (n) {
            case 10:
                return TO_LOCAL;


            case 11:
                return TO_FTP;


            case 12:
                return TO_WEBDAV;


            case 13:
                return TO_BLACKBOARD;

            case 14:
                return TO_WEBBLENDER;

            default:
                return null;
        }
    }

    /**
     * Compares by identity, which works because the combo box holds these same constant instances.
     * Any other object, null included, gives -1.
     */
    private int stringToDestinationCode(LocalizedString s) {
        if (s == TO_LOCAL) {
            return 10;
        }
        if (s == TO_FTP) {
            return 11;
        }
        if (s == TO_WEBDAV) {
            return 12;
        }
        if (s == TO_BLACKBOARD) {
            return 13;
        }
        if (s == TO_WEBBLENDER) {
            return 14;
        }

        return -1;
    }

    public SlideShowWebExportEditor(ApplicationFrame f, EditingPanel ep, SlideSorter ss) {
        super(f, ep);
        slideSorter = ss;

        // One-row toolbar that holds only the start button, tinted to match the application
        // colour.
        JToolBar control = new JToolBar();
        control.setLayout(new GridLayout(1, 3, 5, 5));
        control.setFloatable(false);
        control.setBackground(ImageBlender.LIGHT_ORANGE);

        control.add(goButton);
        MiscAWT.tintPanel(control, ImageBlender.LIGHT_ORANGE);

        simplePanel.setBorder(BorderFactory.createEmptyBorder(20, 5, 5, 5));
        simplePanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);

        exportMethod.addItem(TO_LOCAL);
        exportMethod.addItem(TO_FTP);
        exportMethod.addItem(TO_WEBDAV);
        exportMethod.addItem(TO_BLACKBOARD);
        // The WebBlender destination is listed only when a share application path is found.
        if (isWebBlenderAvailable()) {
            exportMethod.addItem(TO_WEBBLENDER);
        }

        // Attached after the items are added, so filling the box does not write a destination to
        // the settings.
        exportMethod.addActionListener(actionListener);

        LocalizedLabel destinationLabel =
                new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.HTMLExport.Destination");
        destinationLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        gbc.fill = GridBagConstraints.BOTH;



        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.EAST;
        simplePanel.add(destinationLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(10, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        simplePanel.add(exportMethod, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(10, 2, 2, 2);
        gbc.anchor = GridBagConstraints.CENTER;
        simplePanel.add(control, gbc);

        goButton.addActionListener(actionListener);

        updateEditorLocale(null);
    }

    public void updateEditorLocale(Locale l) {
        super.updateEditorLocale(l);
    }

    private boolean isWebBlenderAvailable() {

        // A non-null path is taken to mean the share application is present.
        String shareApp = ShareLauncher.getShareApplicationPath(true, false);
        if (shareApp != null) {
            return true;
        }
        return false;
    }

    public boolean shouldShow() {

        // The opposite format test to the transition editor: this editor shows in slide mode only
        // when the output format is 0.
        if (frame.getMode() != null &&
                frame.getMode().equals("MDI_APPLICATION_FRAME_SLIDE_MODE") &&
                slideSorter.getSlideShowSettings().getOutputFormat() == 0) {

            return true;
        }

        return false;
    }

    public boolean acceptsObject(Object obj) {
        return true;
    }

    /**
     * Re-entry guard: setSelectedItem in updatePanel can fire actionListener, which writes the
     * code back and calls updatePanel again. For example, a stored 11 selects TO_FTP, the listener
     * writes 11 again, and the nested updatePanel call returns at once.
     */
    boolean inUpdate = false;

    public void updatePanel() {
        if (inUpdate) {
            return;
        }
        inUpdate = true;

        exportMethod.setSelectedItem(destinationCodeToString(slideSorter.getSlideShowSettings().getHtmlExportDestination()));

        // Exporting needs at least one canvas, so with a count of 0 the start button is disabled.
        goButton.setEnabled(slideSorter.getCanvasCount() > 0);
        inUpdate = false;
    }
    LocalizedComboBox exportMethod = new LocalizedComboBox(Strings.getDefaultStrings(), "SlideShow.HTMLExportBox");
    LocalizedToolbarButton goButton = new LocalizedToolbarButton(Tech4Learning.getIcon("slideshow/editor/resources/panelStart.png"), null, null, 5, false, false,
            Strings.getDefaultStrings(), "SlideShow.HTMLExport");
    ItemListener itemListener = new ItemListener() {

        public void itemStateChanged(ItemEvent e) {
            updatePanel();


        }
    };
    ActionListener actionListener = new ActionListener() {

        public void actionPerformed(ActionEvent evt) {

            // The selected label is turned back into its code; a label with no mapping stores -1.
            if (evt.getSource() == exportMethod) {
                LocalizedString str = (LocalizedString) exportMethod.getSelectedItem();
                slideSorter.getSlideShowSettings().setHtmlExportDestination(stringToDestinationCode(str));

            } else if (evt.getSource() == goButton) {
                slideSorter.doSlideShow();

            }
            // Runs after either action so that the selection and the start button's state reflect
            // the settings.
            updatePanel();
        }
    };
    DocumentListener documentListener = new DocumentListener() {

        public void changedUpdate(DocumentEvent e) {
            saveText();
        }

        public void insertUpdate(DocumentEvent e) {
            saveText();
        }

        public void removeUpdate(DocumentEvent e) {
            saveText();
        }

        private void saveText() {}
    };
}
