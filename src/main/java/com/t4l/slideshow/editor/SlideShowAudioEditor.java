/*
 * Shows and edits the slide show's background sound in two panels: a compact panel with an on/off
 * checkbox, the current sound name, an edit button and a warning area, and a detailed panel with a
 * sound library list, a volume slider and a search panel. The edit button copies the stored volume
 * into the slider and asks the editing panel to show the detailed panel. User actions write
 * straight into the SlideSorter's settings. One property listener on three settings properties
 * recomputes the export warning and the export-enabled flag. updatePanel copies the settings back
 * into the compact panel's controls.
 */
package com.t4l.slideshow.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.animation.export.SWFAnimationExporter;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.BasicEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.slideshow.SlideShowSoundLibraryPanel;
import com.t4l.slideshow.SlideSorter;
import com.t4l.swing.AbbreviatedLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Simple UI Component for indicating background sound usage.
 *
 */
public class SlideShowAudioEditor extends BasicEditor {

    /**
     * Used both as the registration key in initializeDetailedPanel and as the key the edit button
     * passes to showPanel, so both calls must keep using this same value.
     */
    private static final String DETAILED_PANEL_KEY = "SlideShow.AudioEditorDetailedPanel";
    SlideSorter slideSorter = null;

    /** Panel with a volume slider and sound picker*/
    protected static class DetailedPanel extends JPanel implements EditingPanel.RegisteredPanel {

        final SlideShowAudioEditor audioEditor;

        protected DetailedPanel(final SlideShowAudioEditor editor) {
            this.audioEditor = editor;
        }

        /**
         * Turns off preview on the selected list entry only when it is a ResourceLabel, then calls
         * the static playback stop whatever is selected, including when nothing is.
         */
        public void hidePanel() {
            final Object selected = audioEditor.soundLibrary.getList().getSelectedValue();
            if (selected instanceof ResourceLabel) {
                ((ResourceLabel) selected).setPreviewing(false);
            }
            ResourceLabel.stopAllPlayback();
        }

        public void showPanel() {
        }


    }

    DetailedPanel detailedPanel = new DetailedPanel(this);

    SlideShowOutputFormatEditor formatEditor;

    /**
     * Shared by the OUTPUT_FORMAT, BACKGROUND_SOUND_FILE and IS_USING_BACKGROUND_SOUND
     * registrations; it ignores the event's contents and rebuilds the whole warning state from the
     * current settings.
     */
    PropertyChangeListener propertyListener = new PropertyChangeListener(){

        public void propertyChange( PropertyChangeEvent e ) {

           int format = slideSorter.getSlideShowSettings().getOutputFormat();
           String warningString = "";
           boolean warning = false;

           // Output format 2 skips every audio check, so warningString stays empty and the final
           // branch hides the warning panel and re-enables export.
           if (format != 2){

               File audio = slideSorter.getSlideShowSettings().getBackgroundSoundFile();
               String suffix = "";
               // A chosen file is ignored while background sound is switched off, so suffix stays
               // empty and neither check below fires.
               if (!slideSorter.getSlideShowSettings().isUsingBackgroundSound()){
                   audio = null;
               }

               if (audio != null){
                   suffix = MiscIO.getFileType(audio,true);
               }

               // For m4p or m4b the flag stays false, which the block below turns into the error
               // icon and disabled export; a file typed m4p, for example, puts the upper-cased M4P
               // into the protectedAudio message.
               if (suffix.equals("m4p") || suffix.equals("m4b")){
                   warningString = Strings.getDefaultStrings().get("movie.export.protectedAudio",suffix.toUpperCase());
				   warning = false;
               }

               else if (audio != null && !SWFAnimationExporter.isAudioFileSupported(audio)){
                   // Any other file the SWF exporter rejects gets the warning icon, but export
                   // stays enabled.
                   warningString = Strings.getDefaultStrings().get("flash.export.unsupportedAudio");
                   warning = true;
               }

           }

           // An empty string means no problem was found; whenever the panel is shown, exactly one
           // of the two icons is visible.
           if (warningString.length() != 0){

               if (!warning){
                   slideSorter.getSlideShowSettings().setExportEnabled(false);
                   warningIconLabel.setVisible(false);
                   errorIconLabel.setVisible(true);
               }
               else{
                  slideSorter.getSlideShowSettings().setExportEnabled(true);
                  warningIconLabel.setVisible(true);
                  errorIconLabel.setVisible(false);
               }
               warningPanel.setVisible(true);
               warningText.setText(warningString);

           }
           else{
              warningPanel.setVisible(false);
			  slideSorter.getSlideShowSettings().setExportEnabled(true);
           }

           // Showing or hiding the warning panel, or changing its text, alters the compact panel's
           // height, so the layout has to be redone.
           revalidateAll();

        }
    };

    public SlideShowAudioEditor(ApplicationFrame frame, EditingPanel panel, SlideSorter sorter){
        super(frame,panel);
        this.slideSorter = sorter;
		// Build the panel
		initializeSimplePanel();
		initializeDetailedPanel();

		// Only a preferences.updated property refreshes the sound library and repopulates its
		// list; other frame properties are ignored.
		frame.addPropertyChangeListener(new PropertyChangeListener(){
		   public void propertyChange(PropertyChangeEvent e){
			  if (e.getPropertyName().equals("preferences.updated")){
					soundLibrary.update();
                    soundLibrary.populateList(null,true);
			  }
		   }
		});

        // Registered after both panels are built, since the listener touches the warning labels,
        // the warning text and the settings.
        sorter.getSlideShowSettings().addPropertyChangeListener("OUTPUT_FORMAT",propertyListener);
        sorter.getSlideShowSettings().addPropertyChangeListener("BACKGROUND_SOUND_FILE",propertyListener);
        sorter.getSlideShowSettings().addPropertyChangeListener("IS_USING_BACKGROUND_SOUND",propertyListener);
        updateEditorLocale(null);

    }

    public void updateEditorLocale ( Locale locale ){

        super.updateEditorLocale( locale );
        usingBackgroundSoundBox.setToolTipText(Strings.getDefaultStrings().get("SlideShow.SoundTip"));
    }

    /**
     * Walks up from the compact panel to the nearest EditingPanel ancestor, then gives each
     * component from the compact panel up to that panel's direct child its own preferred height at
     * the panel's maximum width. Finally it invalidates and revalidates the ancestors above that
     * point, so the new height reaches the outer layout.
     */
    private void revalidateAll(){
        JComponent comp = simplePanel;
        EditingPanel panel = null;
        while(panel == null && comp != null){
            if (comp instanceof EditingPanel){
                panel = (EditingPanel) comp;
            }
            if (comp.getParent() instanceof JComponent){
                comp = (JComponent) comp.getParent();
            }
            else{
                comp = null;
            }
        }

        int width = panel.getMaximumWidth();
        for (comp = simplePanel; comp != null; comp = (JComponent) comp.getParent()){
            // Clearing the stored size first makes getPreferredSize compute from the current
            // contents instead of returning the size fixed on an earlier pass.
            comp.setPreferredSize(null);
            Dimension pref = comp.getPreferredSize();
            pref.width = width;
            comp.setPreferredSize(pref);
            // Stops at the EditingPanel's direct child so the panel keeps its own size, or at the
            // top of the JComponent chain.
            if (comp.getParent() == panel || !(comp.getParent() instanceof JComponent)){
                break;
            }
        }
        // Now propagate the invalidation all the way up to the top
        while (comp.getParent() instanceof JComponent){
            comp.invalidate();
            comp.revalidate();
            comp = (JComponent)comp.getParent();
        }
    }

    // -------------------------------------------------------------
    // ===> SIMPLE PANEL
    // -------------------------------------------------------------

    JLabel currentSoundLabel = new AbbreviatedLabel(30);
    LocalizedButton editButton = new LocalizedButton(Strings.getDefaultStrings(),"SlideShow.EditSound");
    LocalizedCheckBox usingBackgroundSoundBox = new LocalizedCheckBox(Strings.getDefaultStrings(),"SlideShow.Sound");

    JPanel warningPanel = new JPanel(new GridBagLayout());

    JLabel warningIconLabel = new JLabel(Tech4Learning.getIcon("resources/warning.gif"));
    JLabel errorIconLabel = new JLabel(Tech4Learning.getIcon("resources/error.gif"));
    SimpleTextBoxComponent warningText = new SimpleTextBoxComponent(".");

    private void initializeSimplePanel(){

		simplePanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = normalInsets;

		editButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),"SlideShow.EditSoundTip"));

		usingBackgroundSoundBox.setFont(preferedFont);
		usingBackgroundSoundBox.addActionListener(simpleListener);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.LINE_START;
		simplePanel.add(usingBackgroundSoundBox,gbc);

		currentSoundLabel.setFont(preferedFont.deriveFont(Font.ITALIC));
		// Row 1 under the checkbox is indented and spans the rest of the row; weightx 1 gives the
		// sound name the spare width.
		gbc.insets = indentInsets;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 1;
		currentSoundLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		simplePanel.add(currentSoundLabel,gbc);

		editButton.setFont(preferedFont);
		if (OSTricks.usingMac){
			editButton.setUI(new PadButtonUI());
			editButton.setBorder(null);
		}

		editButton.addActionListener(simpleListener);
		gbc.insets = normalInsets;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.LINE_END;
        gbc.weightx = 0;
		simplePanel.add(editButton,gbc);

		// Audio warning panel

		gbc.gridy+= 2;
		gbc.gridx = 0;
        gbc.gridwidth= GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		simplePanel.add(warningPanel,gbc);

		warningText.setAlignment(SwingConstants.CENTER);
		warningText.setFont(preferedFont);
		warningPanel.setVisible(false);

		// Inside the warning panel the two icons stack in column 0, rows 0 and 1, with only one
		// visible at a time; the text sits in column 1 from row 0 and spans the remaining rows.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
        gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.NONE;
		warningPanel.add(warningIconLabel,gbc);

        gbc.gridy++;
		warningPanel.add(errorIconLabel,gbc);


		gbc.gridx++;
        gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridy = 0;

		warningPanel.add(warningText,gbc);

    }


    /**
     * Dispatches on the event source, because the edit button and the checkbox share this
     * listener.
     */
    ActionListener simpleListener = new ActionListener(){
        public void actionPerformed( ActionEvent e ) {

            if(e.getSource() == editButton){

                // Loads the stored volume into the slider before the panel opens, then hands the
                // slider's value to the library so previews play at the stored level.
                volumeSlider.setFloatValue(slideSorter.getSlideShowSettings().getBackgroundSoundVolume());
                soundLibrary.setPlaybackVolume(volumeSlider.getFloatValue());
                editingPanel.showPanel(detailedPanel,DETAILED_PANEL_KEY,DETAILED_PANEL_KEY);

            }
            else if(e.getSource() == usingBackgroundSoundBox){
                slideSorter.getSlideShowSettings().setUsingBackgroundSound(usingBackgroundSoundBox.isSelected());
            }

        }

    };

    // -------------------------------------------------------------
    // ===> DETAILED PANEL
    // -------------------------------------------------------------

    SlideShowSoundLibraryPanel soundLibrary;
    LocalizedFloatSlider volumeSlider;
    LocalizedLabel volumeLabel;

	private void initializeDetailedPanel(){

		soundLibrary = new SlideShowSoundLibraryPanel(frame,slideSorter,editingPanel);
        soundLibrary.getList().addListSelectionListener(new ListSelectionListener(){
           public void valueChanged(ListSelectionEvent e){
               Object selected = soundLibrary.getList().getSelectedValue();
               if (selected instanceof LibraryFileLabel){
                   LibraryFileLabel fileLabel = (LibraryFileLabel) selected;
                   File file = fileLabel.getFile();
                   // Selecting a regular file both switches background sound on and stores the
                   // file, using the entry's display text as its name; directories, null files and
                   // entries that are not LibraryFileLabel change nothing.
                   if (file != null && !file.isDirectory()){
                        slideSorter.getSlideShowSettings().setUsingBackgroundSound(true);
                        slideSorter.getSlideShowSettings().setBackgroundSoundFile(fileLabel.getFile(),fileLabel.getText());
                   }
               }
           }
        });

		JPanel searchPanel = soundLibrary.makeSearchPanel();

		volumeLabel = new LocalizedLabel(Strings.getDefaultStrings(),"SlideShow.Volume");
		volumeLabel.setFont(preferedFont);

		// The 0 to 1 range matches the float volume that is stored and passed to the library.
		volumeSlider = new LocalizedFloatSlider(0,1,"SlideShow.VolumeSliderTip");

        // A preferred width of 1 lets the HORIZONTAL fill below set the slider's width instead of
        // its natural width.
        volumeSlider.setPreferredSize(new Dimension(1,volumeSlider.getPreferredSize().height));
		volumeSlider.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				slideSorter.getSlideShowSettings().setBackgroundSoundVolume(volumeSlider.getFloatValue());
				soundLibrary.setPlaybackVolume(volumeSlider.getFloatValue());
			}
		});

		detailedPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = normalInsets;

		// The library fills row 0 across both columns and takes all extra space; row 1 holds the
		// label and a stretching slider; row 2 holds the search panel across both columns.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		detailedPanel.add(soundLibrary,gbc);

		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		detailedPanel.add(volumeLabel,gbc);

		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		detailedPanel.add(volumeSlider,gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 0;
		detailedPanel.add(searchPanel,gbc);

        editingPanel.registerPanel(detailedPanel,DETAILED_PANEL_KEY,Strings.getDefaultStrings(),DETAILED_PANEL_KEY, DETAILED_PANEL_KEY,true);

    }


    ActionListener detailedListener = new ActionListener(){
        public void actionPerformed( ActionEvent e ) {

        }
    };

	/**
	 * Shown only when the frame reports the slide mode string and the output format is not 0; a
	 * null mode returns false.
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

		// Copies the settings back into the compact panel but leaves the warning area alone, since
		// propertyListener maintains it.
		usingBackgroundSoundBox.setSelected(slideSorter.getSlideShowSettings().isUsingBackgroundSound());

		String selectedFileName = slideSorter.getSlideShowSettings().getBackgroundSoundFileName();
		// A null or empty stored name falls back to the localized no-sound text.
		if (selectedFileName != null && selectedFileName.length() > 0){
			currentSoundLabel.setText(selectedFileName);
		}
		else{
			currentSoundLabel.setText(Strings.getDefaultStrings().get("SlideShow.NoSound"));
		}

	}



}
