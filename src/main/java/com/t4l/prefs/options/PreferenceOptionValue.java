package com.t4l.prefs.options;

/**
 * A classes representing the data behind JComboBox objects.
 */
public class PreferenceOptionValue {

    /** The display string associated with the combobox item */
    public String textKey;

    /** The value associated with the combobox item */
    public Object value;

    /** Whether this item is the default one */
    public boolean defaultValue = false;

    /**
     *
     * @param textKey
     *            the dictionary key that maps to the display value associated
     *            with the combobox item
     * @param value
     *            the value associated with the combobox item
     */
    public PreferenceOptionValue(Object value, String textKey) {
        // Note the argument order: value comes first, then textKey.
        this.textKey = textKey;
        this.value = value;
    }

    /**
     *
     * @param textKey
     *            the dictionary key that maps to the display value associated
     *            with the combobox item
     * @param defaultValue
     *            true iff the associated combobox item should be shown by
     *            default
     * @param value
     *            the value associated with the combobox item
     */
    public PreferenceOptionValue(Object value, String textKey, boolean defaultValue) {
        this.textKey = textKey;
        this.value = value;
        // Only RadioButtonOption reads this flag; ComboBoxOption uses its own defaultIndex
        // instead.
        this.defaultValue = defaultValue;
    }
}
