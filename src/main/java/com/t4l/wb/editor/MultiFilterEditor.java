/*
 * Swing panel of five labeled sliders (lightness, contrast, saturation, hue, sharpen) that edits a
 * MultiFilter. setImageFilter stores the filter, and updatePanel maps each of its settings in [-1,
 * 1] onto its slider, using the adjusting counter so those moves are not echoed back. When the
 * user moves a slider, one shared listener maps the position back to [-1, 1], writes it to the
 * filter and fires a change event from the editor. A mouse press on any slider renews the key that
 * getEventKey returns.
 */
package com.t4l.wb.editor;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MultiFilterEditor extends ImageFilterEditor {

    JLabel lightnessLabel = new LocalizedLabel(Strings.getDefaultStrings(), "imageModeEditorLightnessLabel");
    JLabel contrastLabel = new LocalizedLabel(Strings.getDefaultStrings(), "imageModeEditorContrastLabel");
    JLabel saturateLabel = new LocalizedLabel(Strings.getDefaultStrings(), "imageModeEditorSaturateLabel");
    JLabel hueLabel = new LocalizedLabel(Strings.getDefaultStrings(), "imageModeEditorHueLabel");
    JLabel sharpenLabel = new LocalizedLabel(Strings.getDefaultStrings(), "imageModeEditorSharpenLabel");

    FloatSlider lightnessSlider = new FloatSlider();
    FloatSlider contrastSlider = new FloatSlider();
    FloatSlider saturateSlider = new FloatSlider();
    FloatSlider hueSlider = new FloatSlider();
    FloatSlider sharpenSlider = new FloatSlider();

    /**
     * Uses the same order as getSliders, so index k in both arrays belongs to the same setting.
     */
    public JLabel[] getLabels() {
        return new JLabel[] { lightnessLabel, contrastLabel, saturateLabel, hueLabel, sharpenLabel };
    }

    public JSlider[] getSliders() {
        return new JSlider[] { lightnessSlider, contrastSlider, saturateSlider, hueSlider, sharpenSlider };
    }

    /**
     * Stays null until the first mouse press on a slider, after which each press replaces it with
     * a new timestamp.
     */
    Object mfeEventKey = null;

    public Object getEventKey() {
        return mfeEventKey;
    }

    MouseListener mfeEventListener = new MultiFilterEditorMouseListener(this);

    /**
     * All five sliders share this listener; comparing the event source picks which filter setting
     * gets written.
     */
    ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            // Skipped while adjusting is positive, so slider moves made by updatePanel do not
            // write back into the filter; also skipped when no filter is set.
            if ((filter != null) && (adjusting <= 0)) {
                JSlider src = (JSlider) e.getSource();

                // map the slider position to [-1, 1]
                float f = (float) (src.getValue() - src.getMinimum()) / (src.getMaximum() - src.getMinimum());
                // Worked case: on a 0..100 slider at 75, f is 0.75 before this line and 0.5 after
                // it; the middle position gives 0.
                f = 2 * f - 1f;

                if (src == lightnessSlider)
                    ((MultiFilter) filter).setLightness(f);
                else if (src == contrastSlider)
                    ((MultiFilter) filter).setContrast(f);
                else if (src == hueSlider)
                    ((MultiFilter) filter).setHue(f);
                else if (src == saturateSlider)
                    ((MultiFilter) filter).setSaturate(f);
                else if (src == sharpenSlider)
                    ((MultiFilter) filter).setSharpen(f);

                // Fired once per slider change, with the editor as the source, after the filter
                // has been updated.
                fireChangeListener(new ChangeEvent(MultiFilterEditor.this));
            }
        }
    };

    JPanel p = new JPanel(new GridBagLayout());

    /**
     * Only the contrast label is read; setEnabled changes all ten components together, so this
     * stands for all of them as long as they are changed only through setEnabled.
     */
    public boolean isEnabled() {
        return contrastLabel.isEnabled();
    }

    public void setEnabled(boolean b) {
        contrastLabel.setEnabled(b);
        contrastSlider.setEnabled(b);
        hueLabel.setEnabled(b);
        hueSlider.setEnabled(b);
        lightnessLabel.setEnabled(b);
        lightnessSlider.setEnabled(b);
        saturateLabel.setEnabled(b);
        saturateSlider.setEnabled(b);
        sharpenLabel.setEnabled(b);
        sharpenSlider.setEnabled(b);
    }    
    
    public MultiFilterEditor() {
        super(null);

        lightnessSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorLightnessTip"));
        contrastSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorContrastTip"));
        saturateSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorSaturateTip"));
        hueSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorHueTip"));
        sharpenSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorSharpenTip"));

        GridBagConstraints c = new GridBagConstraints();

        // Column 0 holds the labels, one per row, left-aligned and not stretched horizontally.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        p.add(lightnessLabel, c);
        c.gridy++;
        p.add(contrastLabel, c);
        c.gridy++;
        p.add(saturateLabel, c);
        c.gridy++;
        p.add(hueLabel, c);
        c.gridy++;
        p.add(sharpenLabel, c);

        // Column 1 holds the sliders in the same row order; they fill horizontally and take all
        // the extra width.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.WEST;
        p.add(lightnessSlider, c);
        c.gridy++;
        p.add(contrastSlider, c);
        c.gridy++;
        p.add(saturateSlider, c);
        c.gridy++;
        p.add(hueSlider, c);
        c.gridy++;
        p.add(sharpenSlider, c);

        // All five sliders get the sharpen slider's preferred height and a preferred width of 50;
        // the horizontal fill then widens them to fit the panel.
        Dimension d = sharpenSlider.getPreferredSize();
        d.width = 50;
        sharpenSlider.setPreferredSize(d);
        hueSlider.setPreferredSize(d);
        saturateSlider.setPreferredSize(d);
        contrastSlider.setPreferredSize(d);
        lightnessSlider.setPreferredSize(d);

        sharpenSlider.addChangeListener(changeListener);
        hueSlider.addChangeListener(changeListener);
        saturateSlider.addChangeListener(changeListener);
        contrastSlider.addChangeListener(changeListener);
        lightnessSlider.addChangeListener(changeListener);

        sharpenSlider.addMouseListener(mfeEventListener);
        hueSlider.addMouseListener(mfeEventListener);
        saturateSlider.addMouseListener(mfeEventListener);
        contrastSlider.addMouseListener(mfeEventListener);
        lightnessSlider.addMouseListener(mfeEventListener);

    }

    public JPanel getPanel() {
        return p;
    }

    /**
     * When the filter is not null it must be a MultiFilter, because updatePanel and the change
     * listener cast it.
     */
    public void setImageFilter(ImageFilter filter) {
        this.filter = filter;
        updatePanel();
    }

    public void updatePanel() {

        // A counter rather than a flag, so a nested call cannot clear the guard early; the finally
        // block restores it even if a cast throws.
        adjusting++;
        try {

            // With no filter, each slider goes to its minimum (f = 0), which the change listener
            // would read as -1, not as the neutral middle.
            if (filter == null) {
                updateSlider(hueSlider, 0);
                updateSlider(contrastSlider, 0);
                updateSlider(saturateSlider, 0);
                updateSlider(lightnessSlider, 0);
                updateSlider(sharpenSlider, 0);
            } else {
                // This is the inverse of the listener's mapping: a setting of 0 becomes 0.5 (the
                // slider middle), -1 becomes the minimum and 1 the maximum.
                updateSlider(hueSlider, 0.5f * ((MultiFilter) filter).getHue() + 0.5f);
                updateSlider(contrastSlider, 0.5f * ((MultiFilter) filter).getContrast() + 0.5f);
                updateSlider(saturateSlider, 0.5f * ((MultiFilter) filter).getSaturate() + 0.5f);
                updateSlider(lightnessSlider, 0.5f * ((MultiFilter) filter).getLightness() + 0.5f);
                updateSlider(sharpenSlider, 0.5f * ((MultiFilter) filter).getSharpen() + 0.5f);
            }

        } finally {
            adjusting--;
        }

    }

    int adjusting = 0;

    /**
     * Converts a fraction in [0, 1] to a slider value; the cast truncates, so 0.333 on a 0..100
     * slider gives 33.
     */
    private void updateSlider(JSlider s, float f) {
        int r = (int) (f * (s.getMaximum() - s.getMinimum()));
        s.setValue(s.getMinimum() + r);
    }

    public void updateLocale(Locale l) {
        // Changes the locale of the shared default string table and then reloads the five tooltips
        // from it.
        Strings.getDefaultStrings().setLocale(l);
        lightnessSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorLightnessTip"));
        contrastSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorContrastTip"));
        saturateSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorSaturateTip"));
        hueSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorHueTip"));
        sharpenSlider.setToolTipText(Strings.getDefaultStrings().getString("imageModeEditorSharpenTip"));
    }

}
