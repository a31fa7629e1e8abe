/*
 * Shows a vertical text alignment chooser: a panel with a label and a toolbar holding top, center,
 * bottom and optionally justified buttons. A click on a button goes to the owning editor through
 * setVerticalTextAlignment. The editor builds one SimplePanel in its constructor and returns it
 * from getPanel. State flows the other way through updatePanel, which reads the editor's current
 * alignment and selects the matching button, while a counter stops the shared listener from
 * echoing that change back. The label and tooltips come from the default string table, and
 * updateLocale reloads them.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextVerticalAlignmentEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * This is a {@link com.t4l.editor.TextVerticalAlignmentEditor}
 * that just brings up a simple panel with a row of toolbar buttons
 * to choose the vertical text alignment
 */
public class BasicTextVerticalAlignmentEditor extends TextVerticalAlignmentEditor {

    /**
     * Each icon is loaded once per class from the resources folder beside this class, and every
     * panel instance shares it.
     */
    private static ImageIcon topIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_top.png"));
    private static ImageIcon bottomIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_bottom.png"));
    private static ImageIcon centerIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_center.png"));
    private static ImageIcon justifiedIcon = new ImageIcon(BasicTextVerticalAlignmentEditor.class.getResource("resources/valign_full.png"));

    static class SimplePanel extends JPanel implements Localizable {
        /**
         * This is a nesting counter rather than a flag. While it is above zero the shared action
         * listener ignores events, so updatePanel can set button states without sending them back
         * to the editor.
         */
        int adjusting;
        JLabel label;
        JButton topButton, centerButton, bottomButton;
        JButton justifiedButton;
        ActionListener actionListener;

        boolean useNormalToolbar= false;

        final BasicTextVerticalAlignmentEditor editor;

        /**
         * Reads the same keys the constructor uses, so a panel built earlier picks up new label
         * and tooltip text. The Locale argument is not consulted; only the default string table
         * is.
         */
        public void updateLocale(Locale l) {
            topButton.setToolTipText(Strings.getDefaultStrings().get("verticalAlignmentTopTip"));
            bottomButton.setToolTipText(Strings.getDefaultStrings().get("verticalAlignmentBottomTip"));
            centerButton.setToolTipText(Strings.getDefaultStrings().get("verticalAlignmentCenterTip"));
            justifiedButton.setToolTipText(Strings.getDefaultStrings().get("verticalAlignmentJustifiedTip"));
            label.setText(Strings.getDefaultStrings().get("verticalAlignmentLabel"));
        }

        public SimplePanel(BasicTextVerticalAlignmentEditor editor, boolean includeJustifyButton) {
            super(new GridBagLayout());
            this.editor = editor;

            adjusting = 0;
            label = new JLabel(Strings.getDefaultStrings().get("verticalAlignmentLabel"));
            // One listener serves all four buttons and tells them apart by event source.
            actionListener = new ActionListener() { public void actionPerformed(ActionEvent e) {
                if (adjusting != 0)
                    return;
                Object source = e.getSource();
                // Mapping used here and in updatePanel(): the SwingConstants CENTER, TOP and BOTTOM,
                // and VisualTextBox.ALIGN_VERTICAL_JUSTIFIED. An unknown source falls through to
                // CENTER.
                int a = SwingConstants.CENTER;
                if (source == justifiedButton)
                    a = VisualTextBox.ALIGN_VERTICAL_JUSTIFIED;
                else if (source == centerButton)
                    a = SwingConstants.CENTER;
                else if (source == topButton)
                    a = SwingConstants.TOP;
                else if (source == bottomButton)
                    a = SwingConstants.BOTTOM;
                editor.setVerticalTextAlignment(a);
            }};

            // standard Swing toolbar
            if (useNormalToolbar) {

            GridBagConstraints c = new GridBagConstraints();
            c.insets = normalInsets;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.anchor = GridBagConstraints.WEST;
            add(label, c);
            // In this layout the toolbar sits to the right of the label in the same row and takes
            // all extra width.
            c.gridx++;
            c.weightx = 1.0;

            topButton = new JButton(topIcon);
            bottomButton = new JButton(bottomIcon);
            centerButton = new JButton(centerIcon);
            justifiedButton = new JButton(justifiedIcon);

            JToolBar toolbar = new JToolBar();
            toolbar.add(topButton);
            toolbar.add(centerButton);
            toolbar.add(bottomButton);
            // The justified button is always created, given a tooltip, grouped and wired, but it
            // is only added to the toolbar when includeJustifyButton is true.
            if (includeJustifyButton)
                toolbar.add(justifiedButton);
            toolbar.setFloatable(false);
            add(toolbar, c);
            // custom toolbar buttons
            } else {
            
                GridBagConstraints c = new GridBagConstraints();
                c.insets = normalInsets;
                c.gridx = 0;
                c.gridy = 0;
                c.weightx = 0.0;
                c.weighty = 0.0;
                c.anchor = GridBagConstraints.WEST;
                add(label, c);
                // The buttons go below the label, so the row fits the options panel's width.
                c.gridy++;
                c.weightx = 1.0;

                // Buttons get a wider inset on Mac, 4 instead of 1.
                int inset = 1;
                if (OSTricks.usingMac)
                    inset = 4;
                topButton = new ToolbarButton(topIcon,null,"",inset,false,true);
                bottomButton = new ToolbarButton(bottomIcon,null,"",inset,false,true);
                centerButton = new ToolbarButton(centerIcon,null,"",inset,false,true);
                justifiedButton = new ToolbarButton(justifiedIcon,null,"",inset,false,true);
    
                Toolbar toolbar = new Toolbar();
                toolbar.add(topButton);
                toolbar.add(centerButton);
                toolbar.add(bottomButton);
                if (includeJustifyButton)
                    toolbar.add(justifiedButton);
                toolbar.setFloatable(false);
                add(toolbar, c);
            }

            // Applies to the label in both layouts, since both branches add the same label.
            label.setFont(preferedFont);

            topButton.setToolTipText(Strings.getDefaultStrings().get("verticalAlignmentTopTip"));
            bottomButton.setToolTipText(Strings.getDefaultStrings().get("verticalAlignmentBottomTip"));
            centerButton.setToolTipText(Strings.getDefaultStrings().get("verticalAlignmentCenterTip"));
            justifiedButton.setToolTipText(Strings.getDefaultStrings().get("verticalAlignmentJustifiedTip"));
            
            // The ButtonGroup lets at most one of the four buttons be selected at a time, matching
            // the single alignment value the editor holds.
            ButtonGroup bg = new ButtonGroup();
            bg.add(topButton);
            bg.add(centerButton);
            bg.add(justifiedButton);
            bg.add(bottomButton);

            // Listeners are attached only after either branch has created the buttons, so the same
            // wiring serves both layouts.
            topButton.addActionListener(actionListener);
            bottomButton.addActionListener(actionListener);
            justifiedButton.addActionListener(actionListener);
            centerButton.addActionListener(actionListener);
        }

        public void updatePanel() {
            // The counter goes up before any setSelected call and down after the last one, so the
            // listener's guard covers all of them. An alignment matching none of the four values
            // leaves every button as it was.
            adjusting++;
            int i = editor.getVerticalTextAlignment();
            if (i == SwingConstants.CENTER) {
                centerButton.setSelected(true);
                topButton.setSelected(false);
                bottomButton.setSelected(false);
                justifiedButton.setSelected(false);
            } else if (i == VisualTextBox.ALIGN_VERTICAL_JUSTIFIED) {
                justifiedButton.setSelected(true);
                topButton.setSelected(false);
                bottomButton.setSelected(false);
                centerButton.setSelected(false);
            } else if (i == SwingConstants.TOP) {
                topButton.setSelected(true);
                bottomButton.setSelected(false);
                justifiedButton.setSelected(false);
                centerButton.setSelected(false);
            } else if (i == SwingConstants.BOTTOM) {
                bottomButton.setSelected(true);
                topButton.setSelected(false);
                justifiedButton.setSelected(false);
                centerButton.setSelected(false);
            }
            adjusting--;
        }
    }
        
    /**
     * Assigned in the constructor; updatePanel still allows for it being null for a short time.
     */
    SimplePanel simplePanel;

    public BasicTextVerticalAlignmentEditor(ApplicationFrame f, boolean includeJustifyButton) {
        super(f);
        simplePanel = new SimplePanel(this, includeJustifyButton);
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    /**
     * If the panel is not assigned yet, this polls every 10 ms for up to 1000 ms, yielding instead
     * if a sleep throws. It then throws NullPointerException if the panel is still missing;
     * otherwise it delegates to SimplePanel.updatePanel.
     */
    public void updatePanel() {
        if (simplePanel == null) {
            long t= System.currentTimeMillis();
            while (simplePanel == null && System.currentTimeMillis() - t < 1000) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    Thread.yield();
                }
            }
            if (simplePanel == null)
                throw new NullPointerException("The SimplePanel didn't load after 1000 ms.");
        }
        simplePanel.updatePanel();
    }
}
