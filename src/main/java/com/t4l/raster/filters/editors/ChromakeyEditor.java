/*
 * Swing editor for a Chromakey filter. Its controls are an on/off radio pair, an eyedropper button
 * that opens a colour chooser, a tolerance slider from -1 to 1, and an apply-to-all checkbox. The
 * slider feeds a change listener and the buttons and checkbox feed an action listener. Both
 * listeners ignore events while adjustingControls is set and otherwise call handleEvent.
 * handleEvent dispatches on the event source, writes the matching setting into the filter, and
 * calls the base handleEvent. updatePanel copies the filter's state back into the controls and
 * enables the slider and eyedropper only while keying is on.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;

/**
 * The ImageFilterEditor for the Chromakey Filter.
 * 
 */
public class ChromakeyEditor extends ImageFilterEditor {

    Chromakey filter;

    SimplePanel simplePanel;

    public ChromakeyEditor(Chromakey b) {
        super(b);
        filter = b;
        simplePanel = new SimplePanel(this);
    }

    /**
     * True only while updatePanel sets controls from the filter, so those programmatic changes are
     * not treated as user edits.
     */
    boolean adjustingControls = false;

    /**
     * Un-schematized Panel for a Chromakey Editor.
     */
    static class SimplePanel extends javax.swing.JPanel {

        FloatSlider amountSlider;

        ToolbarButton eyedropperButton;

        JLabel chromaLabel;

        JRadioButton onButton;

        JRadioButton offButton;

        JLabel chromaColorLabel;

        JLabel chromaAmontLabel;

        JCheckBox chromaGlobalKey;

        final ChromakeyEditor owner;

        javax.swing.event.ChangeListener changeListener;

        java.awt.event.ActionListener actionListener;

        public void updatePanel() {
            owner.adjustingControls = true;
            // Both buttons are set explicitly; being in one ButtonGroup, only one stays selected.
            onButton.setSelected(owner.filter.isChromaKeying());
            offButton.setSelected(!owner.filter.isChromaKeying());
            amountSlider.setFloatValue(owner.filter.getChromaRange());
            // The tolerance and colour controls are disabled whenever keying is off.
            amountSlider.setEnabled(owner.filter.isChromaKeying());
            eyedropperButton.setEnabled(owner.filter.isChromaKeying());
            chromaGlobalKey.setSelected(owner.filter.isGlobalKey());
            owner.adjustingControls = false;
        }

        public SimplePanel(ChromakeyEditor o) {
            super(new java.awt.GridBagLayout());
            owner = o;
            amountSlider = new FloatSlider(-1, 1);
            eyedropperButton = new ToolbarButton(com.t4l.Tech4Learning.getIcon(
                    "resources/eyedropper.gif"), null, null);
            chromaLabel = new JLabel(Strings.getDefaultStrings().getString("ChromakeyEditor.Label")
                    + ":");
            onButton = new JRadioButton(Strings.getDefaultStrings().getString("ChromakeyEditor.On"));
            offButton = new JRadioButton(Strings.getDefaultStrings().getString(
                    "ChromakeyEditor.Off"));
            chromaColorLabel = new JLabel(Strings.getDefaultStrings().getString(
                    "ChromakeyEditor.Choose")
                    + ":");
            chromaAmontLabel = new JLabel(Strings.getDefaultStrings().getString(
                    "ChromakeyEditor.ToleranceLabel")
                    + ":");
            chromaGlobalKey = new JCheckBox(Strings.getDefaultStrings().getString(
                    "ChromakeyEditor.ApplyToAllCheckbox"));

            // Used only by the slider; drag-in-progress events are skipped so the filter sees
            // settled values.
            changeListener = new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent ce) {
                    if (owner.adjustingControls
                            || (ce.getSource() instanceof FloatSlider && ((FloatSlider) ce
                                    .getSource()).isAdjusting())) return;
                    owner.handleEvent(ce);
                }
            };

            // Shared by both radio buttons, the eyedropper and the checkbox, which fire discrete
            // actions, so there is no isAdjusting check.
            actionListener = new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent ce) {
                    if (owner.adjustingControls) return;
                    owner.handleEvent(ce);
                }
            };

            // Grouping makes On and Off mutually exclusive.
            javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
            group.add(onButton);
            group.add(offButton);

            // The eyedropper sits in a borderless toolbar that cannot be dragged off.
            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            weeToolbar.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
            weeToolbar.add(eyedropperButton);

            JPanel buttonPanel = new JPanel();
            buttonPanel.add(onButton);
            buttonPanel.add(offButton);

            // Add listeners
            amountSlider.addChangeListener(changeListener);
            onButton.addActionListener(actionListener);
            offButton.addActionListener(actionListener);
            eyedropperButton.addActionListener(actionListener);
            chromaGlobalKey.addActionListener(actionListener);

            // Use a gridbag layout
            GridBagConstraints c = new GridBagConstraints();
            // The rows are: keying label and buttons, colour label and eyedropper, tolerance label
            // and slider, the checkbox, and a filler.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            // Chromakeying label
            add(chromaLabel, c);
            c.gridx++;
            add(buttonPanel, c);
            c.gridy++;
            c.gridx = 0;
            add(chromaColorLabel, c);
            // Advance to the right
            c.gridx++;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(weeToolbar, c);
            c.gridwidth = 1;
            c.gridy++;
            c.gridx = 0;
            add(chromaAmontLabel, c);
            // Advance to the right
            c.gridx++;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            add(amountSlider, c);
            c.gridx = 0;
            c.gridy++;
            // The checkbox spans both columns of its row.
            c.gridwidth = 2;
            add(chromaGlobalKey, c);
            c.gridy++;
            c.gridx = 0;
            // With weighty 1 the filler takes the spare height so the controls stay at the top.
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weighty = 1;
            // Eat all the vertical room.
            add(new javax.swing.JPanel(), c);
        }
    }

    /**
     * Copies the control that changed into the filter before the change is reported. The
     * eyedropper button picks the key colour in a colour chooser.
     */
    public void handleEvent(java.util.EventObject e) {
        Object src = e.getSource();
        // Either radio button sets keying from onButton's state, which the group keeps opposite to
        // offButton. updatePanel then re-enables or disables the slider and eyedropper to match.
        if (src == simplePanel.onButton || src == simplePanel.offButton) {
            filter.setChromaKeying(simplePanel.onButton.isSelected());
            updatePanel();
        } else if (src == simplePanel.amountSlider) {
            filter.setChromaRange(simplePanel.amountSlider.getFloatValue());
        } else if (src == simplePanel.chromaGlobalKey) {
            filter.setGlobalKey(simplePanel.chromaGlobalKey.isSelected());
        } else if (src == simplePanel.eyedropperButton) {
            // Opens a modal chooser seeded with the current key colour.
            java.awt.Color c = javax.swing.JColorChooser.showDialog(simplePanel,
                    Strings.getDefaultStrings().getString("ChromakeyEditor.Choose"), filter.getChromaKeyColor());
            // A null result means the dialog was cancelled; returning here leaves the filter
            // unchanged and reports no change.
            if (c == null) return;
            filter.setChromaKeyColor(c);
        }
        // Reached for every other source, including ones not matched above, so the base class
        // reports the event in those cases too.
        super.handleEvent(e);
    }

    public javax.swing.JPanel getPanel() {
        return simplePanel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.raster.filters.editors.ImageFilterEditor#updatePanel()
     */
    public void updatePanel() {
        simplePanel.updatePanel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.t4l.raster.filters.editors.ImageFilterEditor#setImageFilter(com.t4l.raster.filters.ImageFilter)
     */
    public void setImageFilter(ImageFilter f) {
        if (f instanceof Chromakey) {
            filter = (Chromakey) f;
            // Both the typed field and the base class field are pointed at the new filter. The
            // controls are only refreshed by a later updatePanel call.
            super.filter = f;
        }
        else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: "
                    + f.getName());
        }
    }

}
