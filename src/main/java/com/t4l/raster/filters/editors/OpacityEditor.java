/*
 * Builds a Swing panel with one slider running from 0 to 1 that edits an Opacity filter's amount.
 * Slider changes go through a ChangeListener into setAmount and then to the editor's
 * fireChangeListener. updatePanel copies the filter's amount back into the slider while holding
 * the adjustingControls flag, so that copy is not handled as a user edit.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Opacity;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OpacityEditor extends ImageFilterEditor {

    /**
     * Display text is looked up once when the editor is created, then handed to a plain JLabel.
     */
    String OPACITY_LABEL =
        Strings.getDefaultStrings().getString("OpacityEditor.Label");

    Opacity filter;
    SimplePanel simplePanel;

    public OpacityEditor(Opacity filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel(this);
    }

    /**
     * While true, slider events are ignored; updatePanel and the listener set it around their
     * work.
     */
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel {

        // UI
        FloatSlider slider;

        ChangeListener changeListener;
        final OpacityEditor editor;

        public void updatePanel() {
            editor.adjustingControls = true;

            slider.setFloatValue(editor.filter.getAmount());

            editor.adjustingControls = false;
        }

        public SimplePanel(final OpacityEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Drops events raised by updatePanel or while this handler is still running.
                    if (editor.adjustingControls) return;
                    editor.adjustingControls = true;

                    Object src = e.getSource();

                    if (src == slider) {
                        editor.filter.setAmount(slider.getFloatValue());
                        // The new amount is not compared with the old one, so every slider event
                        // that reaches here fires a change, even if the amount is the same.
                        editor.fireChangeListener(new ChangeEvent(this));
                    }

                    editor.adjustingControls = false;
                }
            };

            // The range is 0.0 to 1.0, and the tooltip is plain text looked up once here.
            slider = new FloatSlider(0.0f, 1.0f);
            slider.setToolTipText(Strings.getDefaultStrings().
                getString("OpacityEditor.SliderTooltip"));
            slider.addChangeListener(changeListener);

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0f;
            c.weighty = 0.0f;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = OpacityEditor.normalInsets;

            this.add(new JLabel(editor.OPACITY_LABEL), c);
            
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0f;

            this.add(slider, c);

            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;     //end row
            c.weighty = 1.0f;

            // This filler in the last row absorbs the spare height, keeping the slider row at the
            // top.
            this.add(new JPanel(), c);
        }
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    public void updatePanel() {
        simplePanel.updatePanel();
    }

    public void setImageFilter(ImageFilter filter) {
        if (filter instanceof Opacity) {
            // Keeps the typed field and the superclass field pointing at the same filter. Call
            // updatePanel afterwards so the slider shows the new amount.
            this.filter = (Opacity) filter;
            super.filter = filter;
        }
        else {
            // The message is the localized text followed directly by the filter's name. A null
            // filter instead throws NullPointerException at getName.
            throw new IllegalArgumentException(
                Strings.getDefaultStrings().getString(
                    "OpacityEditor.UnknownFilterError") +
                    filter.getName());
        }
    }
}
