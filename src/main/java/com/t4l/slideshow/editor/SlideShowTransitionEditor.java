/*
 * Lets the user choose the slide show's transition and its option in two ways: a compact panel
 * with four preset buttons and an edit button, and a detailed panel with a transition combo box,
 * an option combo box and a preview. Both panels write their choice into the sorter's slide show
 * settings. updatePanel reads those settings back, selecting the combo entries and highlighting
 * the matching preset button. Both previews are built on the same two combo boxes, and a daemon
 * thread repaints them while the frame has focus, until the frame is closed.
 */
package com.t4l.slideshow.editor;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.slideshow.SlideShow;
import com.t4l.slideshow.SlideSorter;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Editor used for setting slide show transitions.
 *
 */
public class SlideShowTransitionEditor extends BasicEditor {

    /**
     * Used as the registration key, the strings key and the show key for the detailed panel, so
     * the edit button can reach the panel registered in createDetailedPanel.
     */
    private static final String DETAILED_PANEL_KEY = "SlideShow.TransitionEditor";
    private static final String MOTION_BLEND_KEY = "SlideShow.MotionBlendTransition";
    private static final String CIRCLE_KEY = "SlideShow.CircleTransition";
    private static final String SPLIT_KEY = "SlideShow.SplitTransition";
    private static final String PUSH_KEY = "SlideShow.PushTransition";

    /**
     * Source of the slide show settings that both listeners write to and that shouldShow and
     * updatePanel read.
     */
    SlideSorter sorter;

    public SlideShowTransitionEditor(ApplicationFrame frame, EditingPanel e, SlideSorter sorter) {
        super(frame, e);
        this.sorter = sorter;

        // The combo boxes must be filled before the panels are built, because createDetailedPanel
        // places them and the previews draw from them.
        loadTransitions();

        createSimplePanel();
        createDetailedPanel();
        // Started last, after both preview panels have been placed in their containers.
        startPreviewPanels();
    }

    /**
     * Daemon thread, so the repaint loop never keeps the JVM alive on exit.
     */
    private void startPreviewPanels() {
        transitionPainter = new Thread(transitionPainterRunnable, "TransitionPainter");
        transitionPainter.setDaemon(true);
        transitionPainter.start();
        // Once the frame is closed the painter is interrupted, so it no longer holds the frame.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                transitionPainter.interrupt();
            }
        });
    }

    private void loadTransitions() {
        Transition transitions[];
        // Entries in the returned array may be null; the loop below skips them.
        transitions = TransitionManager.getTransitions(true, false, new int[1]);
        // The TreeSet sorts by Transition's natural ordering and drops entries that compare equal,
        // so each transition is listed once, in sorted order.
        TreeSet<Transition> sset = new TreeSet<Transition>();
        for (int i = 0; i < transitions.length; ++i) {
            if (transitions[i] != null) {
                // Each transition is localized to the default strings' locale before it is added
                // to the set.
                transitions[i].updateLocale(Strings.getDefaultStrings().getLocale());
                sset.add(transitions[i]);
            }
        }
        transitions = sset.toArray(new Transition[sset.size()]);

        // Clears earlier entries so that refilling the box does not list a transition twice.
        transitionNameBox.removeAllItems();

        for (int i = 0; i < transitions.length; ++i) {
            transitionNameBox.addItem(transitions[i]);
        }
        // Fills the option box for whichever transition the name box selects once it is filled.
        SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(), transitionOptionBox);

        // The listeners are attached only after the boxes are filled, so the initial filling does
        // not write to the settings.
        transitionNameBox.addActionListener(detailedTransitionListener);
        transitionOptionBox.addActionListener(detailedTransitionListener);

    }

    /****************************************************************
     * Create the detailed panel.
     ****************************************************************/
    private void createDetailedPanel() {
        // Two columns: labels in column 0 with weight 0 and controls in column 1 with weight 1, so
        // any extra width goes to the combo boxes.
        detailedPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = super.normalInsets;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        LocalizedLabel transitionNameLabel =
                new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionName");

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        detailedPanel.add(transitionNameLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        detailedPanel.add(transitionNameBox, gbc);

        LocalizedLabel transitionOptionLabel =
                new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionOption");
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        detailedPanel.add(transitionOptionLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        detailedPanel.add(transitionOptionBox, gbc);

        LocalizedLabel previewLabel =
                new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionPreview");
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0.0;
        // NORTHWEST keeps the preview label level with the top of the taller preview box rather
        // than centred beside it.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        detailedPanel.add(previewLabel, gbc);
        JPanel grouper = wrapPreviewPanel(detailedPreviewPanel);

        gbc.gridx = 1;
        gbc.gridy = 2;
        // With fill NONE the preview keeps its 80x80 size instead of stretching across column 1;
        // REMAINDER makes it the last cell in its row and column.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        detailedPanel.add(grouper, gbc);


        // The simple listener's edit button later shows this panel through the same key.
        editingPanel.registerPanel(detailedPanel, DETAILED_PANEL_KEY, Strings.getDefaultStrings(), DETAILED_PANEL_KEY, DETAILED_PANEL_KEY);
    }

    /*********************************************************
     * Create the simple panel.
     *********************************************************/
    private void createSimplePanel() {
        simplePanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        // Stacks the content row (label, preset toolbar, edit button) above the preview row.
        simplePanel.setLayout(new BoxLayout(simplePanel, BoxLayout.Y_AXIS));
        GridBagConstraints gbc = new GridBagConstraints();

        JPanel contentPanel = new JPanel(new GridBagLayout());
        JPanel previewRow = new JPanel(new GridBagLayout());

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        simplePanel.add(contentPanel);
        gbc.gridx = 0;
        gbc.gridy = 1;
        simplePanel.add(previewRow);

        LocalizedLabel transitionNameLabel =
                new LocalizedLabel(Strings.getDefaultStrings(), "SlideShow.TransitionName");
        transitionNameLabel.setFont(preferedFont);

        // In contentPanel, the label takes weight 1 and the toolbar and edit button take weight 0,
        // so the label column takes the spare width.
        gbc.insets = super.normalInsets;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.LINE_START;
        contentPanel.add(transitionNameLabel, gbc);

        // Padding passed to each preset button: 1 by default, 4 on Mac.
        int insets = 1;
        if (OSTricks.usingMac) {
            insets = 4;
        }

        // A relative getResource name resolves against SlideSorter's package, e.g.
        // com/t4l/slideshow/resources/buttonTransitionBlend.png.
        motionBlendButton =
                new LocalizedToolbarButton(new ImageIcon(SlideSorter.class.getResource("resources/buttonTransitionBlend.png")),
                null, "Blend", insets, false, false,
                Strings.getDefaultStrings(), MOTION_BLEND_KEY);


        circleButton =
                new LocalizedToolbarButton(new ImageIcon(SlideSorter.class.getResource("resources/buttonTransitionCircle.png")),
                null, "Circle", insets, false, false,
                Strings.getDefaultStrings(), CIRCLE_KEY);


        pushButton =
                new LocalizedToolbarButton(new ImageIcon(SlideSorter.class.getResource("resources/buttonTransitionPush.png")),
                null, "Push", insets, false, false,
                Strings.getDefaultStrings(), PUSH_KEY);


        splitButton =
                new LocalizedToolbarButton(new ImageIcon(SlideSorter.class.getResource("resources/buttonTransitionSplit.png")),
                null, "Split", insets, false, false,
                Strings.getDefaultStrings(), SPLIT_KEY);


        // The four presets and the edit button share one listener, which identifies the clicked
        // control by comparing the event source.
        motionBlendButton.addActionListener(simpleTransitionListener);
        circleButton.addActionListener(simpleTransitionListener);
        pushButton.addActionListener(simpleTransitionListener);
        splitButton.addActionListener(simpleTransitionListener);

        Toolbar fxbox = new Toolbar();
        fxbox.add(motionBlendButton);
        fxbox.add(circleButton);
        fxbox.add(pushButton);
        fxbox.add(splitButton);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        contentPanel.add(fxbox, gbc);

        editButton =
                new LocalizedButton(Strings.getDefaultStrings(), "SlideShow.EditTransition");
        editButton.addActionListener(simpleTransitionListener);
        editButton.setFont(preferedFont);
        // On Mac the edit button is drawn by PadButtonUI and has its border removed.
        if (OSTricks.usingMac) {
            editButton.setUI(new PadButtonUI());
            editButton.setBorder(null);
        }


        gbc.gridx = 2;
        gbc.gridy = 0;
        contentPanel.add(editButton, gbc);

        // The preview goes in cell (1,0) of its own row, centred and unstretched.
        JPanel previewContainer = wrapPreviewPanel(simplePreviewPanel);


        gbc.insets = super.normalInsets;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        previewRow.add(previewContainer, gbc);

        // Both are made non-opaque so that the background behind them shows through.
        simplePanel.setOpaque(false);
        previewContainer.setOpaque(false);
        editButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(), "SlideShow.EditTransitionTip"));

    }

    /*********************************************************
     * Create a panel used to wrap the preview panel.
     * @return A panel wrapping the preview panel.
     *********************************************************/
    private JPanel wrapPreviewPanel(SlideShow.TransitionPreviewPanel previewPanel) {
        // A 1x1 grid lets the single preview fill the container, whose size then follows the
        // preview plus the etched border.
        JPanel previewContainer = new JPanel(new GridLayout(1, 1, 2, 2));
        previewContainer.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

        // The minimum size equals the preferred size, so a GridBagLayout that runs short of room
        // and falls back to minimum sizes still gives the preview 80x80.
        previewPanel.setPreferredSize(new Dimension(80, 80));
        previewPanel.setMinimumSize(new Dimension(80, 80));

        previewContainer.add(previewPanel);
        return previewContainer;
    }

    /********************************************************
     * Should we show this editor?
     *
     * @see com.t4l.editor.Editor
     *
     * @return true in slide mode when the output format is not 0.
     ********************************************************/
    public boolean shouldShow() {

        // Checking for null first keeps the equals call from failing. The web export editor
        // applies the same mode test with format == 0, so in slide mode one of the two editors
        // shows.
        if (frame.getMode() != null &&
                frame.getMode().equals("MDI_APPLICATION_FRAME_SLIDE_MODE") &&
                sorter.getSlideShowSettings().getOutputFormat() != 0) {

            return true;
        }

        return false;
    }

    /********************************************************
     * Determines if this object can be managed by this editor.
     *
     * @see com.t4l.editor.Editor
     *
     * @param obj the object to evaluate
     * @return true if acceptable, false if not
     ********************************************************/
    public boolean acceptsObject(Object obj) {
        // Any object is accepted, null included, because the editor reads its state from the
        // sorter and not from the object.
        return true;
    }

    /**********************************************************
     * Update the visuals on the panel.
     **********************************************************/
    public void updatePanel() {
        // Both values come from the shared settings, which either listener may have just changed.
        Transition transitionType = sorter.getSlideShowSettings().getTransitionName();
        TransitionOption transitionOption = sorter.getSlideShowSettings().getTransitionOption();

        // The name is selected before the option because, if the name box fires its action
        // listener on selection, that listener rebuilds the option list for the new transition.
        transitionNameBox.setSelectedItem(transitionType);
        transitionOptionBox.setSelectedItem(transitionOption);
        // With no transition set, the preset buttons keep whatever highlight they had before.
        if (transitionType == null) {
            return;
        }
        transitionType.getKey();

        // At most one preset button is highlighted, through equals against the renderer constants.
        // Any other transition, chosen in the detailed panel, clears all four.
        if (transitionType.equals(BricTransitionRenderer.MOTION_BLEND)) {
            motionBlendButton.setSelected(true);
        } else {
            motionBlendButton.setSelected(false);

        }
        if (transitionType.equals(BricTransitionRenderer.CIRCLE)) {
            circleButton.setSelected(true);
        } else {
            circleButton.setSelected(false);

        }
        if (transitionType.equals(BricTransitionRenderer.PUSH)) {
            pushButton.setSelected(true);
        } else {
            pushButton.setSelected(false);

        }
        if (transitionType.equals(BricTransitionRenderer.SPLIT)) {
            splitButton.setSelected(true);
        } else {
            splitButton.setSelected(false);

        }


    }

    /**********************************************************
     * Simple transition listener.
     **********************************************************/
    ActionListener simpleTransitionListener = new ActionListener() {

        // The edit button only switches to the detailed panel and changes no settings.
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == editButton) {
                editingPanel.showPanel(detailedPanel, DETAILED_PANEL_KEY, DETAILED_PANEL_KEY);
                return;
            }

            // newTrans stays null for any source other than the four presets, and then nothing is
            // written.
            Transition newTrans = null;
            TransitionOption newOption = DefaultTransitions.NoOption;
            // Each preset pairs its transition with a fixed option key; for example Push always
            // starts with the "left" option, whatever option was set before.
            if (evt.getSource() == motionBlendButton) {
                newTrans = BricTransitionRenderer.MOTION_BLEND;
                newOption = new TransitionOption(Strings.getDefaultStrings(), "bricTransitions.options.out");
            } else if (evt.getSource() == circleButton) {
                newTrans = BricTransitionRenderer.CIRCLE;
                newOption = new TransitionOption(Strings.getDefaultStrings(), "bricTransitions.options.out");

            } else if (evt.getSource() == pushButton) {
                newTrans = BricTransitionRenderer.PUSH;
                newOption = new TransitionOption(Strings.getDefaultStrings(), "bricTransitions.options.left");

            } else if (evt.getSource() == splitButton) {
                newTrans = BricTransitionRenderer.SPLIT;
                newOption = new TransitionOption(Strings.getDefaultStrings(), "bricTransitions.options.horizontalIn");

            }

            // The name and option are written as a pair so that the stored option always belongs
            // to the stored transition.
            if (newTrans != null) {
                sorter.getSlideShowSettings().setTransitionName(newTrans);
                sorter.getSlideShowSettings().setTransitionOption(newOption);
            }
        }
    };

    /***************************************************************************
     * Listener for the detailed transition editor panel.
     ***************************************************************************/
    ActionListener detailedTransitionListener = new ActionListener() {

        public void actionPerformed(ActionEvent evt) {
            // When the name changes, the option list is rebuilt first, so the option read two
            // lines below belongs to the new transition.
            if (evt.getSource() == transitionNameBox) {
                SlideShow.updateTransitionOptions((Transition) transitionNameBox.getSelectedItem(), transitionOptionBox);
            }
            // Events from either box write both values, so the settings always hold the pair shown
            // in the boxes.
            sorter.getSlideShowSettings().setTransitionName((Transition) transitionNameBox.getSelectedItem());
            sorter.getSlideShowSettings().setTransitionOption((TransitionOption) transitionOptionBox.getSelectedItem());
        }
    };
    /**
     * Declared before the two preview panels, whose initializers read these boxes; field
     * initializers run in textual order, so moving these lower would pass null.
     */
    LocalizedComboBox transitionNameBox = new LocalizedComboBox(Strings.getDefaultStrings(), "SlideShow.TransitionBox", true);
    LocalizedComboBox transitionOptionBox = new LocalizedComboBox(Strings.getDefaultStrings(), "SlideShow.TransitionOptionBox");
    /**
     * Both previews read the same two boxes, so they always animate the same selection.
     */
    SlideShow.TransitionPreviewPanel simplePreviewPanel = new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);

    ToolbarButton motionBlendButton;
    ToolbarButton circleButton;
    ToolbarButton pushButton;
    ToolbarButton splitButton;
    LocalizedButton editButton;
    JPanel detailedPanel = new JPanel();
    SlideShow.TransitionPreviewPanel detailedPreviewPanel = new SlideShow.TransitionPreviewPanel(transitionNameBox, transitionOptionBox);
    Thread transitionPainter;
    /**
     * Repaint loop for the two previews. It runs on the thread started by startPreviewPanels and
     * reads the frame's focus state on each pass.
     */
    Runnable transitionPainterRunnable = new Runnable() {

        /** This is the thread method. It returns once the thread is interrupted */
        public void run() {
            // Runs until interrupted: an interrupted sleep restores the interrupt flag so the loop
            // ends. While the frame has focus it repaints every 50 ms (20 frames per second);
            // otherwise it only polls focus every 500 ms. repaint() only queues a paint request on
            // the event thread.
            while (!Thread.currentThread().isInterrupted()) {
                if (frame.isFocused()) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        Thread.currentThread().interrupt();
                        Thread.yield();
                    }
                    simplePreviewPanel.repaint();
                    detailedPreviewPanel.repaint();

                } else {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        Thread.currentThread().interrupt();
                        Thread.yield();
                    }
                }
            }
        }
    };
    boolean showStopForSound = true;
}
