package com.t4l.slideshow;

import com.t4l.prefs.PreferenceManager;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;

import java.awt.DisplayMode;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import org.apache.commons.lang.ObjectUtils;

/**
 * This is a thin holder class used holder properties controlling the slide
 * show. This is used to ease communications between the chooser controls and
 * the slideshow. This class is observed by the various components and updates
 * accordingly
 * 
 * It also maintains the properties in a PreferenceManager instance keyed by the
 * preferencesKey.
 * 
 */
public class VisualCanvasSlideShowSettings {
    /**
     * This is a property change support object responsible for notifying
     * clients of property changes
     */
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * Constant values used to represent the the output formats that are
     * supported
     */
    public static final int WEB_OUTPUT_FORMAT = 0;

    /**
     * The output formats take the values 0 to 2, and the HTML export destinations below take 10 to
     * 14, so the two ranges never overlap.
     */
    public static final int FILE_OUTPUT_FORMAT = 1;

    public static final int SCREEN_OUTPUT_FORMAT = 2;

    /**
     * Integers used to represent the type of destination being used for HTML
     * export
     */
    public static final int FILE_HTML_EXPORT_DESTINATION = 10;

    public static final int FTP_HTML_EXPORT_DESTINATION = 11;

    public static final int WEBDAV_HTML_EXPORT_DESTINATION = 12;

    public static final int ZIP_HTML_EXPORT_DESTINATION = 13;

    public static final int WEBBLENDER_HTML_EXPORT_DESTINATION = 14;

    /*
     * These are the dynamic property names that are used to communicated with
     * the various listeners
     */
    public static final String OUTPUT_FORMAT = "OUTPUT_FORMAT";

    public static final String TRANSITION_DURATION = "TRANSITION_DURATION";

    public static final String IS_CHANGING_MANUALLY = "IS_CHANGING_MANUALLY";

    public static final String DEFAULT_SLIDE_DURATION = "DEFAULT_SLIDE_DURATION";

    public static final String DISPLAY_MODE = "DISPLAY_MODE";

    public static final String IS_ORDER_RANDOM = "IS_ORDER_RANDOM";

    public static final String TRANSITION_NAME = "TRANSITION_NAME";

    public static final String TRANSITION_OPTION = "TRANSITION_OPTION";

    public static final String IS_LOOPING = "IS_LOOPING";

    public static final String IS_WAITING_FOR_SOUND = "IS_WAITING_FOR_SOUND";

    public static final String IS_USING_BACKGROUND_SOUND = "IS_USING_BACKGROUND_SOUND";

    public static final String BACKGROUND_SOUND_FILE = "BACKGROUND_SOUND_FILE";

    public static final String BACKGROUND_SOUND_VOLUME = "BACKGROUND_SOUND_VOLUME";

    public static final String CURRENT_THEME = "CURRENT_THEME";

    public static final String HTML_EXPORT_DESTINATION = "HTML_EXPORT_DESTINATION";

    public static final String HTML_INCLUDE_TITLE_PAGE = "HTML_INCLUDE_TITLE_PAGE";

    public static final String HTML_INCLUDE_RUNNING_TEXT = "HTML_INCLUDE_RUNNING_TEXT";

    public static final String HTML_TITLE_PAGE_TEXT = "HTML_TITLE_PAGE_TEXT";

    public static final String HTML_RUNNING_TEXT = "HTML_RUNNING_TEXT";

    public static final String EXPORT_ENABLED = "EXPORT_ENABLED";

    /**
     * Constant used that reflects that numerous properties are being changed
     */
    public static final String MULTIPLE = "MULTIPLE";

    /**
     * The preference manager key used to save the preferences associated with
     * the slide show
     */
    protected String preferenceManagerKey;

    /**
     * This is the output format currently being used to output the slide show
     */
    protected int outputFormat;

    /**
     * This is the duration for the slide transition in milliseconds
     */
    protected long transitionDuration;

    /**
     * Flag indicating whether th export feature is enabled
     */
    protected boolean exportEnabled = true;

    /**
     * Flag indicating whether the slide show is changing manually
     */
    protected boolean isChangingManually;

    /**
     * The default slide show duration to use if the slide does not contain a
     * duration
     */
    protected long defaultSlideDuration;

    /**
     * The display mode to output the slide show
     */
    protected DisplayMode displayMode;

    /**
     * Flag indicating if the slide order should be random
     */
    protected boolean isOrderRandom;

    /**
     * The transition name to use between slides
     */
    protected Transition transitionName;

    /**
     * The slide transition option to use
     */
    protected TransitionOption transitionOption;

    /**
     * Flag indicating if the slide show should loop once its has reached the
     * last slide
     */
    protected boolean isLooping;

    /**
     * Flag indicating if the slide show should wait for the background sound to
     * finish first
     */
    protected boolean isWaitingForSound;

    /**
     * Flag indicating if background sound is being used
     */
    protected boolean isUsingBackgroundSound;

    /**
     * If a background sound is enabled, this is the file to use
     */
    protected File backgroundSoundFile;

    /**
     * This holds the name to use for the background sound file
     */
    protected String backgroundSoundFileName;

    /**
     * This is the volume for the background sound file (1 is max, 0 is min)
     */
    protected float backgroundSoundVolume;

    /**
     * Theme to use for the slide shows
     */
    protected SlideShowTheme currentTheme;

    /* Properties for HTML export */
    /**
     * Current destination for HTML export
     */
    protected int htmlExportDestination;

    /**
     * Flag indicating if the title page should be used in HTML export
     */
    protected boolean htmlIncludeTitlePage;

    /**
     * Flag indicating if the running text should be used in HTML export
     */
    protected boolean htmlIncludeRunningText;

    /**
     * Text to use for the title page
     */
    protected String htmlTitlePageText;

    /**
     * Text to use for the running text below the image in HTML export
     */
    protected String htmlRunningText;

    /**
     * Number of property change transactions so far
     */
    protected int currentPropertyChangeTransactions = 0;

    /**
     * This loads the current preferences values from the PreferenceManager
     * using the given preferences key that was associated with the settings
     * class. NOTE: that this does not load up the DisplayMode, isOrderRandom or
     * isWaitingForSound
     */
    protected void load() {
        // Each preference key is the prefix plus the property name, e.g.
        // "VisualCanvasSlideShowSettings.OUTPUT_FORMAT". With nothing stored, screen output is
        // used.
        outputFormat = PreferenceManager.roaming.getInt(preferenceManagerKey
            + OUTPUT_FORMAT, SCREEN_OUTPUT_FORMAT);
        // The default is 2000 ms, which is 2 seconds.
        transitionDuration = PreferenceManager.roaming.getLong(preferenceManagerKey
            + TRANSITION_DURATION, 2000);
        isChangingManually = PreferenceManager.roaming.getBoolean(preferenceManagerKey
            + IS_CHANGING_MANUALLY, false);
        // The default is 3000 ms, which is 3 seconds.
        defaultSlideDuration = PreferenceManager.roaming.getLong(preferenceManagerKey
            + DEFAULT_SLIDE_DURATION, 3000);
        transitionName = TransitionManager.Legacy.getTransitionByName(PreferenceManager.roaming.getString(preferenceManagerKey
            + TRANSITION_NAME, null));
        
        // A missing or unrecognized stored transition name leaves null here, so BLEND is used
        // instead; transitionName must be non-null before getName() is called below.
        if (transitionName == null) {
            transitionName = BricTransitionRenderer.BLEND;
        }
        if (transitionName == null) {
            transitionName = BricTransitionRenderer.BLEND;
        }

        // The option is looked up by the transition's name together with the stored option key, so
        // this must run after transitionName has been settled. With nothing stored, the NoOption
        // key is used.
        transitionOption = TransitionManager.Legacy.getTransitionOptionByNames(transitionName.getName(), PreferenceManager.roaming.getString(preferenceManagerKey
            + TRANSITION_OPTION,
            DefaultTransitions.NoOption.getKey()));
        isLooping = PreferenceManager.roaming.getBoolean(preferenceManagerKey
            + IS_LOOPING, false);
        htmlExportDestination = PreferenceManager.roaming.getInt(preferenceManagerKey
            + HTML_EXPORT_DESTINATION, FILE_HTML_EXPORT_DESTINATION);
        isUsingBackgroundSound = PreferenceManager.roaming.getBoolean(preferenceManagerKey
            + IS_USING_BACKGROUND_SOUND, false);
        backgroundSoundFile = PreferenceManager.roaming.getFile(preferenceManagerKey
            + BACKGROUND_SOUND_FILE, null);
        // The file name is kept under its own key, made by adding "Name" to the sound file key,
        // e.g. "VisualCanvasSlideShowSettings.BACKGROUND_SOUND_FILEName".
        backgroundSoundFileName = PreferenceManager.roaming.getString(preferenceManagerKey
            + BACKGROUND_SOUND_FILE + "Name", null);
        // The default volume is 1, the maximum.
        backgroundSoundVolume = PreferenceManager.roaming.getFloat(preferenceManagerKey
            + BACKGROUND_SOUND_VOLUME, 1);
        // None of these values are persisted, so they reset to fixed defaults on every load,
        // whatever was set before. isWaitingForSound defaults to true, and the others default to
        // off, null or empty.
        currentTheme = null;
        displayMode = null;
        isOrderRandom = false;
        isWaitingForSound = true;
        htmlIncludeTitlePage = false;
        htmlIncludeRunningText = false;
        htmlTitlePageText = "";
        htmlRunningText = "";
    }

    /**
     * Accessors for various HTML export properties
     */
    public boolean isHtmlIncludingTitlePage() {
        return htmlIncludeTitlePage;
    }

    public void setHtmlIncludingTitlePage(boolean newValue) {
        if (htmlIncludeTitlePage != newValue) {
            htmlIncludeTitlePage = newValue;
            // The value has just changed, so the old value is always the negation of the new one.
            firePropertyChange(HTML_INCLUDE_TITLE_PAGE, !newValue, newValue);
        }
    }

    public boolean isHtmlIncludingRunningText() {
        return htmlIncludeRunningText;
    }

    public void setHtmlIncludingRunningText(boolean newValue) {
        if (htmlIncludeRunningText != newValue) {
            htmlIncludeRunningText = newValue;
            firePropertyChange(HTML_INCLUDE_RUNNING_TEXT, !newValue, newValue);
        }
    }

    public String getHtmlTitlePageText() {
        return htmlTitlePageText;
    }

    public void setHtmlTitlePageText(String newValue) {
        // ObjectUtils.equals treats two nulls as equal and accepts null on either side, so
        // clearing the text to null still counts as a change.
        if (!ObjectUtils.equals(htmlTitlePageText, newValue)) {
            String oldValue = htmlTitlePageText;
            htmlTitlePageText = newValue;
            firePropertyChange(HTML_TITLE_PAGE_TEXT, oldValue, newValue);
        }
    }

    public String getHtmlRunningText() {
        return htmlRunningText;
    }

    public void setHtmlRunningText(String newValue) {
        if (!ObjectUtils.equals(htmlRunningText, newValue)) {
            String oldValue = htmlRunningText;
            htmlRunningText = newValue;
            firePropertyChange(HTML_RUNNING_TEXT, oldValue, newValue);
        }
    }

    /**
     * Allows clients to bind property change notifications
     * 
     * @param listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Allows clients to bind property change notifications
     * 
     * @param propertyName
     *            The property name to bind
     * @param listener
     *            The listener to notify
     */
    public void addPropertyChangeListener(String propertyName,
        PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Starts the property changes transaction
     */
    public void startPropertyChanges() {
        // While this count is above 0, each firePropertyChange overload drops its individual
        // event, so a batch of setter calls produces just one MULTIPLE event.
        currentPropertyChangeTransactions += 1;
    }

    /**
     * Stops the property changes
     */
    public void stopPropertyChanges() {
        // Start and stop calls must be balanced. Only when the outermost stop brings the count
        // back to 0 is a single MULTIPLE event fired, with null old and new values;
        // PropertyChangeSupport still delivers it because it only skips equal values that are
        // non-null. An extra stop drives the count below 0, and every later event is then
        // suppressed.
        currentPropertyChangeTransactions -= 1;

        if (currentPropertyChangeTransactions == 0) {
            firePropertyChange(MULTIPLE, null, null);
        }
    }

    /**
     * Setters call this only after a real change, so the old and new values always differ and
     * PropertyChangeSupport does not skip the event.
     */
    private void firePropertyChange(String propertyName, boolean oldValue,
        boolean newValue) {
        if (currentPropertyChangeTransactions == 0) {
            propertyChangeSupport.firePropertyChange(propertyName, oldValue,
                newValue);
        }
    }

    /**
     * Int values such as the output format and the export destination arrive here widened to long,
     * so listeners receive Long values, not Integer.
     */
    private void firePropertyChange(String propertyName, long oldValue,
        long newValue) {
        if (currentPropertyChangeTransactions == 0) {
            propertyChangeSupport.firePropertyChange(propertyName, new Long(
                oldValue), new Long(newValue));
        }
    }

    /**
     * When old and new are both null, PropertyChangeSupport still fires the event; when both are
     * equal and non-null, it does not.
     */
    private void firePropertyChange(String propertyName, Object oldValue,
        Object newValue) {
        if (currentPropertyChangeTransactions == 0) {
            propertyChangeSupport.firePropertyChange(propertyName, oldValue,
                newValue);
        }
    }

    /**
     * @return Export destination.
     */
    public int getHtmlExportDestination() {
        return htmlExportDestination;
    }

    /**
     * @param htmlExportDestination
     *            The export destination.
     */
    public void setHtmlExportDestination(int htmlExportDestination) {
        if (this.htmlExportDestination != htmlExportDestination) {
            int oldDestination = this.htmlExportDestination;
            this.htmlExportDestination = htmlExportDestination;
            // The preference is written before listeners are notified, so a listener reading
            // preferences sees the new destination.
            PreferenceManager.roaming.setInt(preferenceManagerKey
                + HTML_EXPORT_DESTINATION, htmlExportDestination);
            firePropertyChange(HTML_EXPORT_DESTINATION, oldDestination,
                htmlExportDestination);
        }
    }

    /**
     * Accessor for output format property
     * 
     * @param newOutputFormat
     *            New output format to apply
     */
    public void setOutputFormat(int newOutputFormat) {
        if (newOutputFormat != this.outputFormat) {
            int oldFormat = this.outputFormat;
            this.outputFormat = newOutputFormat;
            // Save as preference property
            PreferenceManager.roaming.setInt(preferenceManagerKey
                + OUTPUT_FORMAT, newOutputFormat);

            firePropertyChange(OUTPUT_FORMAT, oldFormat, newOutputFormat);
        }
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public SlideShowTheme getCurrentTheme() {
        return currentTheme;
    }

    public void setCurrentTheme(SlideShowTheme newValue) {
        // Themes are compared by identity, so a different but equal theme object still counts as a
        // change and disposes the current one.
        if (currentTheme != newValue) {
            SlideShowTheme oldValue = currentTheme;
            currentTheme = newValue;

            // The event fires before the old theme is disposed, so listeners still receive a
            // usable old value. They must not keep it, since it is disposed right after. Disposal
            // happens even when the event is suppressed inside a change transaction.
            firePropertyChange(CURRENT_THEME, oldValue, newValue);

            // The replaced theme is no longer needed
            if (oldValue != null) {

                oldValue.dispose();
            }
        }

    }

    /**
     * Creates a new VisualCanvasSlideShowSettings using the default
     * preferencesKey property name
     */
    public VisualCanvasSlideShowSettings() {
        this(null);
    }

    /**
     * This creates a new VisualCanvasSlideShowSettings tied to a slide show
     * component key of preferencesKey. This is used to save the properties
     * using the PreferenceManager component in the framework
     * 
     * @param preferencesKey
     *            The preference manager value to use for saving preferences
     */
    public VisualCanvasSlideShowSettings(String preferencesKey) {
        propertyChangeSupport = new PropertyChangeSupport(this);
        preferenceManagerKey = preferencesKey;

        // A null key selects the default prefix. Any other key gets a trailing dot so that
        // appended property names stay separated, e.g. "slides" becomes "slides.".
        if (preferenceManagerKey == null) {
            preferenceManagerKey = "VisualCanvasSlideShowSettings.";
        }
        else if (!preferenceManagerKey.endsWith(".")) {
            preferenceManagerKey += ".";
        }
        // The load depends on the prefix being final, so it must come after the normalization
        // above.
        load();
    }

    /**
     * Accessor for display mode property
     * 
     * @param newValue
     *            This is the display mode to use for the slide show
     */
    public void setDisplayMode(DisplayMode newValue) {
        // Display modes are compared by identity. The display mode is never written to
        // preferences.
        if (displayMode != newValue) {
            DisplayMode oldValue = displayMode;

            displayMode = newValue;

            firePropertyChange(DISPLAY_MODE, oldValue, newValue);
        }
    }

    public long getDefaultSlideDurationInMillis() {
        return this.defaultSlideDuration;
    }

    /**
     * Retrieves the default slide duration in seconds
     * 
     * @return Default slide duration in seconds
     */
    public float getDefaultSlideDurationInSecs() {
        // For example, 3000 ms gives 3.0 seconds.
        return this.defaultSlideDuration / 1000.0f;
    }

    public void setDefaultSlideDurationInMillis(long ms) {
        if (defaultSlideDuration != ms) {
            long oldValue = defaultSlideDuration;

            defaultSlideDuration = ms;

            PreferenceManager.roaming.setLong(preferenceManagerKey
                + DEFAULT_SLIDE_DURATION, ms);

            firePropertyChange(DEFAULT_SLIDE_DURATION, oldValue, ms);
        }
    }

    /**
     * Sets the default slide duration in seconds
     * 
     * @param sec
     *            example 1.5f
     */
    public void setDefaultSlideDurationInSecs(float sec) {
        // The cast truncates toward zero. For example, 1.5f becomes 1500 ms and 0.0015f becomes 1
        // ms. Negative values are passed through unchanged.
        setDefaultSlideDurationInMillis((long) (sec * 1000f));
    }

    /**
     * Accessors for transition duration property
     * 
     * @param transitionDuration
     *            New transition duration to apply
     */
    public void setTransitionDurationInMillis(long transitionDuration) {
        if (this.transitionDuration != transitionDuration) {
            long oldValue = this.transitionDuration;

            this.transitionDuration = transitionDuration;

            // Save as preference property
            PreferenceManager.roaming.setLong(preferenceManagerKey
                + TRANSITION_DURATION, transitionDuration);

            firePropertyChange(TRANSITION_DURATION, oldValue, transitionDuration);
        }
    }

    /**
     * Sets the transition duration in seconds
     * 
     * @param secs
     *            example: 1.5f
     */
    public void setTransitionDurationInSecs(float secs) {
        // The cast truncates toward zero. For example, 2.25f becomes 2250 ms.
        setTransitionDurationInMillis((long) (secs * 1000f));
    }

    /**
     * Accessor for background sound property
     * 
     * @return Flag indicating if background sound is used by the slide show
     */
    public boolean isUsingBackgroundSound() {
        return isUsingBackgroundSound;
    }

    /**
     * Accessor for background sound property
     * 
     * @param newValue
     *            Flag indicating if background sound is to be used by the slide
     *            show
     */
    public void setUsingBackgroundSound(boolean newValue) {
        if (isUsingBackgroundSound != newValue) {
            isUsingBackgroundSound = newValue;
            PreferenceManager.roaming.setBoolean(preferenceManagerKey
                + IS_USING_BACKGROUND_SOUND, newValue);
            firePropertyChange(IS_USING_BACKGROUND_SOUND, !newValue, newValue);
        }
    }

    public File getBackgroundSoundFile() {
        return backgroundSoundFile;
    }

    public String getBackgroundSoundFileName() {
        return this.backgroundSoundFileName;
    }

    /**
     * File objects are compared by identity. Passing the same File instance with a new name does
     * nothing, so the stored name stays as it was. The name is stored even when it is null.
     */
    public void setBackgroundSoundFile(File file, String fileName) {
        if (backgroundSoundFile != file) {
            Object oldValue = backgroundSoundFile;
            backgroundSoundFile = file;
            backgroundSoundFileName = fileName;

            PreferenceManager.roaming.setFile(preferenceManagerKey
                + BACKGROUND_SOUND_FILE, backgroundSoundFile);
            PreferenceManager.roaming.setString(preferenceManagerKey
                + BACKGROUND_SOUND_FILE + "Name", backgroundSoundFileName);

            firePropertyChange(BACKGROUND_SOUND_FILE, oldValue,
                backgroundSoundFile);
        }
    }

    public void setBackgroundSoundFile(File file) {
        // A null file is paired with an empty name.
        String name = "";
        if (file != null) {
            name = file.getName();
        }
        setBackgroundSoundFile(file, name);
    }

    public float getBackgroundSoundVolume() {
        return backgroundSoundVolume;
    }

    public void setBackgroundSoundVolume(float backgroundSoundVolume) {
        // The float comparison is exact. The event is built from the field before it is assigned,
        // so the old value is the previous volume.
        if (this.backgroundSoundVolume != backgroundSoundVolume) {
            PreferenceManager.roaming.setFloat(preferenceManagerKey
                + BACKGROUND_SOUND_VOLUME, backgroundSoundVolume);
            firePropertyChange(BACKGROUND_SOUND_VOLUME, new Float(
                this.backgroundSoundVolume), new Float(backgroundSoundVolume));
            this.backgroundSoundVolume = backgroundSoundVolume;
        }
    }

    public boolean isLooping() {
        return isLooping;
    }

    public void setLooping(boolean b) {
        if (isLooping != b) {
            isLooping = b;

            PreferenceManager.roaming.setBoolean(preferenceManagerKey
                + IS_LOOPING, b);
            // The field is already updated here, so !isLooping is the previous value.
            firePropertyChange(IS_LOOPING, !isLooping, isLooping);
        }
    }

    public boolean isWaitingForSound() {
        return isWaitingForSound;
    }

    public void setWaitingForSound(boolean b) {
        if (isWaitingForSound != b) {
            // This flag is never persisted, and load() always resets it to true.
            isWaitingForSound = b;
            firePropertyChange(IS_WAITING_FOR_SOUND, !isWaitingForSound,
                isWaitingForSound);
        }
    }

    public void setTransitionName(Transition s) {
        if (transitionName != s) {
            Object oldValue = transitionName;
            transitionName = s;

            // A null transition clears the field but leaves the last stored name in place, so the
            // next load brings that name back.
            if (s != null) {
                PreferenceManager.roaming.setString(preferenceManagerKey
                    + TRANSITION_NAME, s.getName());
            }

            firePropertyChange(TRANSITION_NAME, oldValue, transitionName);
        }
    }

    public void setTransitionOption(TransitionOption s) {
        if (transitionOption != s) {
            Object oldValue = transitionOption;
            transitionOption = s;

            // A null option leaves the stored option name unchanged. Otherwise the option's
            // getName() is stored and later read back by load() together with the transition's
            // name.
            if (s != null) {
                PreferenceManager.roaming.setString(preferenceManagerKey
                    + TRANSITION_OPTION, s.getName());
            }

            firePropertyChange(TRANSITION_OPTION, oldValue, transitionOption);
        }
    }

    /**
     * The random order flag is not persisted, and load() resets it to false.
     */
    public void setOrderRandom(boolean b) {
        if (isOrderRandom != b) {
            isOrderRandom = b;
            firePropertyChange(IS_ORDER_RANDOM, !isOrderRandom, isOrderRandom);
        }
    }

    public boolean isOrderRandom() {
        return this.isOrderRandom;
    }

    public long getTransitionDurationInMillis() {
        return transitionDuration;
    }

    /**
     * Gets the duration in seconds from this property
     * 
     * @return Duration in seconds
     */
    public float getTransitionDurationInSecs() {
        return transitionDuration / 1000.0f;
    }

    public DisplayMode getDisplayMode() {
        return this.displayMode;
    }

    public Transition getTransitionName() {
        return transitionName;
    }

    public TransitionOption getTransitionOption() {
        return transitionOption;
    }

    public boolean isChangingManually() {
        return isChangingManually;
    }

    /**
     * This is always the inverse of isChangingManually().
     */
    public boolean isChangingAutomatically() {
        return !isChangingManually();
    }

    /**
     * @return Returns the flag indicating whether exporting is enabled for the
     *         current slide show.
     */
    public boolean isExportEnabled() {
        return exportEnabled;
    }

    /**
     * @param newValue
     *            The flag indicating whether exporting is enabled for the
     *            current slide show.
     */
    public void setExportEnabled(boolean newValue) {
        // The export flag is neither persisted nor touched by load(). It starts as true for each
        // instance.
        if (exportEnabled != newValue) {
            exportEnabled = newValue;
            firePropertyChange(EXPORT_ENABLED, !exportEnabled, exportEnabled);
        }
    }

    public void setChangingManually(boolean newValue) {
        if (isChangingManually != newValue) {
            isChangingManually = newValue;

            PreferenceManager.roaming.setBoolean(preferenceManagerKey
                + IS_CHANGING_MANUALLY, newValue);
            firePropertyChange(IS_CHANGING_MANUALLY, !newValue, newValue);
        }
    }
}
