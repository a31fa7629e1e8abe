package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A PreferenceOption that has just a single checkbox option. Shows a checkbox
 * that gets loaded and saved from a Preferences repository.
 */
public class BooleanOption extends PreferenceOption {

    JCheckBox checkbox = new JCheckBox();

    boolean defaultValue;

    /**
     *
     * @param preferenceKey
     *            the key under which this boolean preference setting will be
     *            stored
     * @param labelKey
     *            the non-localized string that corresponds to the preference
     *            label. This string will be localized to the current
     *            application locale.
     * @param tooltipKey
     *            the non-localized string that corresponds to the preference
     *            tooltip. This string will be localized to the current
     *            application locale.
     * @param defaultValue
     *            the default value of this preference setting.
     */
    public BooleanOption(String preferenceKey, String labelKey, String tooltipKey, boolean defaultValue) {
        super(preferenceKey, labelKey, tooltipKey);
        this.defaultValue = defaultValue;

        // initializeText is called here, after defaultValue is set. Each call adds another change
        // listener, so calling it again would make every toggle notify listeners more than once.
        initializeText();
    }

    @Override
    protected void initializeText() {
        checkbox.setText(strings.getString(preferenceLabelKey));
        checkbox.setToolTipText(strings.getString(preferenceTooltipKey));

        // Passes checkbox state changes on to this option's own listeners.
        checkbox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                fireChangeListeners(evt);
            }
        });
    }

    @Override
    public JComponent getComponent() {
        return checkbox;
    }

    /**
     *
     * @return the current value of the stored preference value.
     */
    protected boolean getStoredValue() {
        // defaultValue is passed as the fallback used when reading the key under preferenceKey.
        return PreferenceManager.roaming.getBoolean(preferenceKey, defaultValue);
    }

    /**
     *
     * @param newValue
     * @return true iff the set was successful
     */
    protected boolean setStoredValue(boolean newValue) {
        return PreferenceManager.roaming.setBoolean(preferenceKey, newValue);
    }

    @Override
    public boolean isDirty() {
        // Compares against storage on every call rather than against a snapshot, so a save or an
        // outside write to the key changes the result.
        if (getStoredValue() != checkbox.isSelected()) {
            return true;
        }
        return false;
    }

    @Override
    public void load() {
        checkbox.setSelected(getStoredValue());

    }

    @Override
    public boolean save() {
        // Saves the box as shown, whether or not the user touched it, and hands back the store's
        // result unchanged.
        return setStoredValue(checkbox.isSelected());
    }
}
