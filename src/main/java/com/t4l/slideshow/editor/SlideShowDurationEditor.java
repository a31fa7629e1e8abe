/*
 * Edits how a slide show advances and whether it repeats, using one slider and a checkbox. Slider
 * values are durations in milliseconds from 250 to 11000, and the top value 11000 stands for
 * manual advance; the two helpers map it to and from the stored marker -1000. The slider's change
 * events and the checkbox's action events both go to update, which writes the settings.
 * updatePanel reads the settings back into the slider and text label, and for output format 1
 * hides the repeat checkbox and shows manual advance as the longest automatic duration.
 */
package com.t4l.slideshow.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.slideshow.SlideSorter;
import com.t4l.swing.BetterSlider;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Simple UI Component for changing slide show duration and repeating settings.
 * 
 */
public class SlideShowDurationEditor extends BasicEditor {

    /**
     * The slider's top position is reserved for manual advance; MAX_AUTOMATIC_SLIDER_VALUE is the
     * highest real duration and takes its place under output format 1.
     */
    private static final int MAX_SLIDER_VALUE = 11000;
    private static final int MAX_AUTOMATIC_SLIDER_VALUE = 10000;    
    private static final int MIN_SLIDER_VALUE = 250;
    private static final int MANUAL_DURATION_MARKER = -1000;

    SlideSorter slideSorter = null;
    LocalizedLabel changePicturesLabel = new LocalizedLabel(Strings.getDefaultStrings(),"SlideShow.ChangePictures");
    LocalizedLabel durationLabel = new LocalizedLabel();
    LocalizedCheckBox repeatCheckBox = new LocalizedCheckBox(Strings.getDefaultStrings(),"SlideShow.Repeat");
    BetterSlider durationSlider = new BetterSlider(MIN_SLIDER_VALUE,MAX_SLIDER_VALUE);

    /**
     * Only the exact value 11000 maps to the -1000 marker; every other value is already a
     * duration, so 3000 stays 3000.
     */
    private int sliderValueToDuration(final int sliderValue) {
        int retVal = sliderValue;
        if (retVal == MAX_SLIDER_VALUE) {
            retVal = MANUAL_DURATION_MARKER;
        }
        return retVal;
    }
    
    /**
     * Inverse of sliderValueToDuration: only -1000 becomes 11000, and other durations pass through
     * unchanged.
     */
    private int durationToSliderValue(final int duration) {
        int retVal = duration;
        if (retVal == MANUAL_DURATION_MARKER) {
            retVal = MAX_SLIDER_VALUE;
        }
        return retVal;
    }

    /**
     * Called with the event source, so only the control that fired writes its setting.
     */
    protected void update(Object source){
        if (source == repeatCheckBox){
            slideSorter.getSlideShowSettings().setLooping(repeatCheckBox.isSelected());
        }
        if (source == durationSlider){
            int duration = sliderValueToDuration(durationSlider.getValue());
            // Under output format 1 the manual position is rewritten as 10000, so a slider at
            // 11000 stores an automatic 10000 ms duration instead of switching to manual.
            if (slideSorter.getSlideShowSettings().getOutputFormat() == 1) {
                if (duration == MANUAL_DURATION_MARKER) {
                    duration = sliderValueToDuration(MAX_AUTOMATIC_SLIDER_VALUE);
                }
            }
            
            // Manual mode writes only the flag and no duration.
            if (duration == MANUAL_DURATION_MARKER) {
                slideSorter.getSlideShowSettings().setChangingManually(true);
            } else {
                slideSorter.getSlideShowSettings().setChangingManually(false);
                slideSorter.getSlideShowSettings().setDefaultSlideDurationInMillis(duration);
            }
        }

    }

    ActionListener durationListener = new ActionListener(){
        public void actionPerformed( ActionEvent e ) {
            update(e.getSource());
        }
    };

   ChangeListener durationChangeListener = new ChangeListener(){
        public void stateChanged( ChangeEvent e ) {
            update(e.getSource());
        }
    };

    ItemListener durationItemListener = new ItemListener(){
        public void itemStateChanged( ItemEvent e ) {
            update(e.getSource());
        }
    };

	LocalizedString manuallyString = new LocalizedString.Basic(Strings.getDefaultStrings(),"SlideShowDurationEditor.Manually");	
	LocalizedString afterString = new LocalizedString.Basic(Strings.getDefaultStrings(),"SlideShowDurationEditor.After");
    LocalizedString secondString = new LocalizedString.Basic(Strings.getDefaultStrings(),"SlideShowDurationEditor.Second");
    LocalizedString secondsString = new LocalizedString.Basic(Strings.getDefaultStrings(),"SlideShowDurationEditor.Seconds");

	/**
	 * Positive durations read as After n Second(s): under 500 ms shows 0.25, under 1000 ms shows
	 * 0.5, and anything else shows whole seconds truncated, so 2750 shows 2. The singular is used
	 * only when duration/1000 is 1, that is from 1000 to 1999, so 250 and 750 take the plural.
	 * Zero or negative values, including the -1000 marker, yield the Manually string.
	 */
	private LocalizedString durationToString(int duration){
	
		if (duration > 0){

            String durString = "";
            if (duration < 500){
                durString = "0.25";
            }
            else if (duration < 1000){
                durString = "0.5";
            }
            else{
                durString = Integer.toString(duration/1000);
            }
					
			return new LocalizedString.Complex().append(afterString).append(" ").append(durString).append(" ").append(
					duration / 1000 == 1 ? secondString : secondsString);
        } else {
            return manuallyString;
        }
    }

	public SlideShowDurationEditor(ApplicationFrame frame, EditingPanel panel, SlideSorter sorter){
		super(frame,panel);
		this.slideSorter = sorter;

        // Narrows the slider's natural width by 100 pixels.
        durationSlider.setPreferredSize(new Dimension(durationSlider.getPreferredSize().width-100, durationSlider.getPreferredSize().height));

		// Build the panel
        simplePanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = normalInsets;

        // Row 0 holds the caption and the slider, row 1 the duration text under the slider, and
        // row 3 the repeat checkbox with a spacer.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        changePicturesLabel.setFont(preferedFont);
        simplePanel.add(changePicturesLabel,gbc);

        gbc.insets = new Insets(0,0, 0,0);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.LINE_START;
        simplePanel.add(durationSlider,gbc);

		gbc.insets = normalInsets;
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
		durationLabel.setFont(preferedFont);
        simplePanel.add(durationLabel,gbc);

		gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
		gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.LINE_START;

		repeatCheckBox.setFont(preferedFont);
        simplePanel.add(repeatCheckBox,gbc);

		gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.LINE_START;

		JPanel spacer = new JPanel(); 
		// The spacer matches the checkbox height and, with weighty 1, absorbs spare vertical
		// space.
		spacer.setPreferredSize(new Dimension(1,repeatCheckBox.getPreferredSize().height));
        simplePanel.add(spacer,gbc);


        durationSlider.addChangeListener(durationChangeListener);

        repeatCheckBox.addActionListener(durationListener);
        repeatCheckBox.setFont(preferedFont);
        updateEditorLocale(null);

    }


    /**
     * Visible only in the slide mode string with an output format other than 0; a null mode
     * returns false.
     */
    public boolean shouldShow(){
        if (frame.getMode() != null && frame.getMode().equals("MDI_APPLICATION_FRAME_SLIDE_MODE")){
            if (slideSorter.getSlideShowSettings().getOutputFormat() != 0){
                return true;
            }
        }

        return false;
    }

    public boolean acceptsObject( Object obj ) {

        return true;
    }

    public void updatePanel() {
        // Starts at the manual marker and keeps it unless the settings report automatic advance,
        // so outside format 1 manual mode puts the slider at 11000.
        float duration = MANUAL_DURATION_MARKER;

        if (slideSorter.getSlideShowSettings().isChangingAutomatically()) {
            duration = slideSorter.getSlideShowSettings().getDefaultSlideDurationInMillis();
        }
        
        // The label is computed from the stored setting; the format 1 override below updates it
        // to match what is stored for that format.
        durationLabel.setText(durationToString((int) duration).getLocalizedText());
        durationSlider.setValue(durationToSliderValue((int) duration));

        // For format 1 the repeat checkbox is hidden and disabled, and a manual setting is shown
        // at the 10000 position with After 10 Seconds text, the same value update stores for that
        // format.
        if (slideSorter.getSlideShowSettings().getOutputFormat() == 1){
            repeatCheckBox.setEnabled(false);
            repeatCheckBox.setVisible(false);
            if (duration == MANUAL_DURATION_MARKER) {
                durationSlider.setValue(MAX_AUTOMATIC_SLIDER_VALUE);
                durationLabel.setText(durationToString(MAX_AUTOMATIC_SLIDER_VALUE).getLocalizedText());
            }
        }
        else{
            repeatCheckBox.setEnabled(true);
            repeatCheckBox.setVisible(true);
        }
        // The checkbox is set even while hidden, so it already holds the stored looping value when
        // another format shows it again.
        repeatCheckBox.setSelected(slideSorter.getSlideShowSettings().isLooping());


    }

    public  void updateEditorLocale(Locale newLocale) {
      super.updateEditorLocale(newLocale);
      durationSlider.setToolTipText(Strings.getDefaultStrings().get("SlideShow.DurationSliderTip"));
    }
}
