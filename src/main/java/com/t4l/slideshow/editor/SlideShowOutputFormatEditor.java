/*
 * Shows a labelled row of three buttons for choosing the slide show's output format (web 0, file
 * 1, screen 2) and writes the choice into the SlideSorter's shared settings. The constructor also
 * registers this editor on the frame's content pane, builds the GridBag layout and attaches one
 * listener to all three buttons. updatePanel reads the format back so the selected button matches
 * the settings after any outside change. The panel shows in slide mode whatever the current format
 * is.
 */
package com.t4l.slideshow.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShadowIcon;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.ib.ImageBlender;
import com.t4l.slideshow.SlideSorter;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class SlideShowOutputFormatEditor extends BasicEditor {
    /**
     * The constructor stores this editor on the frame's content pane under this key, so code
     * holding the frame can look it up with getClientProperty.
     */
    public static final String OUTPUT_FORMAT_EDITOR_KEY = "com.t4l.slideshow.output_format_editor";

    SlideSorter sorter;
    
    LocalizedToolbarButton webButton = new LocalizedToolbarButton(Tech4Learning.getIcon("slideshow/editor/resources/panelShareHTML.png"), null,
                                                       null, 5, false, true,
                                                       Strings.getDefaultStrings(), "SlideShow.Web");
    LocalizedToolbarButton fileButton = new LocalizedToolbarButton(Tech4Learning.getIcon("slideshow/editor/resources/panelShareVideo.png"), null,
                                                       null, 5, false, true,
                                                       Strings.getDefaultStrings(), "SlideShow.File");
    LocalizedToolbarButton screenButton = new LocalizedToolbarButton(Tech4Learning.getIcon("slideshow/editor/resources/toolbarShow.png"), null,
                                                       null, 5, false, true,
                                                       Strings.getDefaultStrings(), "SlideShow.Screen");

    ButtonGroup buttons = new ButtonGroup();

    /**
     * Maps each button to a format number: web 0, file 1, screen 2. The value goes into the shared
     * settings, which the execute panel also reads to decide whether to show and how to label its
     * button.
     */
    ActionListener outputFormatListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == webButton) {
                    sorter.getSlideShowSettings().setOutputFormat(0);
                } else if (e.getSource() == fileButton) {
                    sorter.getSlideShowSettings().setOutputFormat(1);
                } else if (e.getSource() == screenButton) {
                    sorter.getSlideShowSettings().setOutputFormat(2);
                }
            }
        };
    
    public SlideShowOutputFormatEditor(ApplicationFrame frame, EditingPanel ep, SlideSorter s) {
        super(frame, ep);

        sorter = s;

        ((JComponent)frame.getContentPane()).putClientProperty(OUTPUT_FORMAT_EDITOR_KEY, this);
        
        // One GridBagConstraints object is reused for every add, so a field set for an earlier
        // component stays in effect until it is reset.
        simplePanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        
        LocalizedLabel methodLabel = new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.Method");
        methodLabel.setFont(preferedFont.deriveFont(Font.BOLD));
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.LINE_START;
        simplePanel.add(methodLabel, gbc);

        // The group keeps at most one of the three buttons selected at a time.
        buttons.add(webButton);
        buttons.add(fileButton);
        buttons.add(screenButton);

        webButton.addActionListener(outputFormatListener);
        fileButton.addActionListener(outputFormatListener);
        screenButton.addActionListener(outputFormatListener);

        webButton.setFont(preferedFont);
        fileButton.setFont(preferedFont);
        screenButton.setFont(preferedFont);

        webButton.setOpaque(false);

        webButton.setBorder(new EmptyBorder(0, 0, 0, 0));

        JPanel toolbarPanel = new JPanel();
        
        // On Windows the buttons sit in a non-floating JToolBar tinted light orange, in equal
        // cells. Elsewhere they go straight into a plain panel with their borders hidden, and
        // ShadowIcon rollover and pressed icons are built from each button's own icon.
        if (OSTricks.usingWindows) {
            toolbarPanel.setLayout(new GridLayout(1, 1, 5, 5));
            JToolBar toolbar = new JToolBar();
            toolbar.setLayout(new GridLayout(1, 3, 5, 5));
            toolbar.setFloatable(false);
            toolbar.setBackground(ImageBlender.LIGHT_ORANGE);

            // Left to right the order is screen, file, web, which is formats 2, 1, 0, the reverse
            // of the numbering in outputFormatListener.
            toolbar.add(screenButton);
            toolbar.add(fileButton);
            toolbar.add(webButton);

            MiscAWT.tintPanel(toolbar, ImageBlender.LIGHT_ORANGE);

            toolbarPanel.add(toolbar);
        } else {
            toolbarPanel.setLayout(new GridLayout(1, 3, 5, 5));
            toolbarPanel.add(screenButton);
            toolbarPanel.add(fileButton);
            toolbarPanel.add(webButton);

            webButton.setBorderPainted(false);
            screenButton.setBorderPainted(false);
            fileButton.setBorderPainted(false);
            
            webButton.setRolloverIcon(new ShadowIcon(webButton.getIcon(), 0.4f));
            webButton.setPressedIcon(new ShadowIcon(webButton.getIcon(), 0.6f));

            screenButton.setRolloverIcon(new ShadowIcon(screenButton.getIcon(), 0.4f));
            screenButton.setPressedIcon(new ShadowIcon(screenButton.getIcon(), 0.6f));

            fileButton.setRolloverIcon(new ShadowIcon(fileButton.getIcon(), 0.4f));
            fileButton.setPressedIcon(new ShadowIcon(fileButton.getIcon(), 0.6f));
        }
        
        gbc.gridx = 1;
        gbc.gridy = 0;
        // The label column and the button column share extra width 1:2, from weightx 1.0 and 2.0.
        gbc.weightx = 2.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = normalInsets;
        simplePanel.add(toolbarPanel, gbc);

        // Finish with a separator:
        JSeparator separator = new JSeparator();
        separator.setBackground(simplePanel.getBackground());
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        // REMAINDER makes the separator span both columns under row 0. weightx is reset to 0
        // because gbc still holds 2.0 from the button panel.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = normalInsets;
        simplePanel.add(separator, gbc);
    }

    /**
     * Unlike the execute panel, this one also shows when the output format is 0.
     */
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
     * All three buttons are cleared first, then only the one matching the current format gets
     * setSelected(true). A format outside 0 to 2 makes no such call.
     */
    public void updatePanel() {
        webButton.setSelected(false);
        fileButton.setSelected(false);
        screenButton.setSelected(false);
        
        if (sorter.getSlideShowSettings().getOutputFormat() == 0) {
            webButton.setSelected(true);
        } else if (sorter.getSlideShowSettings().getOutputFormat() == 1) {
            fileButton.setSelected(true);            
        } else if (sorter.getSlideShowSettings().getOutputFormat() == 2) {
            screenButton.setSelected(true);
        }
    }
}
