/*
 * Builds a Swing panel with two sliders running from 0 to 1 that edit an OilPaint filter's amount
 * and variation. Slider moves go through one shared ChangeListener into the filter's setters. A
 * ChangeEvent is passed to the editor's fireChangeListener only when a value actually changed.
 * updatePanel copies the filter's values back into the sliders, and the shared adjustingControls
 * flag stops that copy from being treated as a user edit.
 */
package com.t4l.raster.filters.editors;

import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.OilPaint;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OilPaintEditor extends ImageFilterEditor {

    /**
     * These are resource keys, not display text; the labels and sliders below receive the keys
     * themselves.
     */
    String AMOUNT_LABEL_KEY = "OilPaint.Amount";
    String AMOUNT_TIP_KEY = "OilPaint.AmountTip";

    String VARIATION_LABEL_KEY = "OilPaint.Variation";
    String VARIATION_TIP_KEY = "OilPaint.VariationTip";

    OilPaint filter;
    SimplePanel simplePanel;

    public OilPaintEditor(OilPaint filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel(this);
    }

    /**
     * Shared by updatePanel and the slider listener: while it is true, slider events are ignored,
     * so programmatic updates never write into the filter or fire events.
     */
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel {

        // UI
        LocalizedFloatSlider varSlider;
        LocalizedFloatSlider amtSlider;

        ChangeListener changeListener;
        final OilPaintEditor editor;

        public void updatePanel() {
            editor.adjustingControls = true;

            varSlider.setFloatValue(editor.filter.getVariation());
            amtSlider.setFloatValue(editor.filter.getAmount());

            editor.adjustingControls = false;
        }

        public SimplePanel(final OilPaintEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Drops events raised while updatePanel or this handler is already running.
                    if (editor.adjustingControls) return;
                    editor.adjustingControls = true;
                    
                    Object src = e.getSource();
                    boolean fireChanges = false;

                    if (src == amtSlider) {
                        // The old value is read before the setter runs. The setter is still called
                        // when the values are equal, but only a real change, such as 0.5 to 0.6,
                        // sets fireChanges.
                        if (editor.filter.getAmount() != amtSlider.getFloatValue()) {
                            fireChanges = true;
                        }
                        editor.filter.setAmount(amtSlider.getFloatValue());
                    }
                    else if (src == varSlider) {
                        if (editor.filter.getVariation() != varSlider.getFloatValue()) {
                            fireChanges = true;
                        }
                        editor.filter.setVariation(varSlider.getFloatValue());
                    }

                    // The event's source is this anonymous listener object, not the panel or the
                    // editor.
                    if (fireChanges) editor.fireChangeListener(new ChangeEvent(this));

                    editor.adjustingControls = false;
                }
            };

            varSlider = new LocalizedFloatSlider(0.0f, 1.0f, editor.VARIATION_TIP_KEY);
            amtSlider = new LocalizedFloatSlider(0.0f, 1.0f, editor.AMOUNT_TIP_KEY);

            varSlider.addChangeListener(changeListener);
            amtSlider.addChangeListener(changeListener);
            
            // Two-column grid: labels sit right-aligned in column 0 without stretching, and
            // sliders fill column 1 and take all extra width.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0f;
            c.weighty = 0.0f;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = OilPaintEditor.normalInsets;
            this.add(new LocalizedLabel(editor.AMOUNT_LABEL_KEY), c);
            
            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0f;

            this.add(amtSlider, c);

            c.gridy++;
            c.gridx = 0;
            c.weightx = 0.0f;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            this.add(new LocalizedLabel(editor.VARIATION_LABEL_KEY), c);

            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0f;

            this.add(varSlider, c);

            c.gridy++;
            c.gridx = 0;
            c.gridwidth = GridBagConstraints.REMAINDER;     //end row
            c.weighty = 1.0f;

            // This empty filler spans the whole last row and takes all spare height, so the
            // control rows stay packed at the top.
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
        if (filter instanceof OilPaint) {
            // Both fields are updated so this class and its superclass refer to the same filter.
            // The panel keeps showing the old values until updatePanel is called.
            this.filter = (OilPaint) filter;
            super.filter = filter;
        }
        else {
            // A null argument fails the instanceof test and reaches getName here, which throws
            // NullPointerException instead.
            throw new IllegalArgumentException(
                "Trying to set an unknown ImageFilter: " + filter.getName());
        }

    }

}
