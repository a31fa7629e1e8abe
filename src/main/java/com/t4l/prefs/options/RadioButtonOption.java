package com.t4l.prefs.options;

import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.prefs.PreferenceManager;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.apache.commons.lang.ObjectUtils;

/**
 * Stores a prefereces preference settings option that is represented in the UI
 * by a number of radio buttons. Just one radio button can be selected at any
 * one time.
 */
public class RadioButtonOption extends PreferenceOption {

    private PreferenceOptionValue optionValues[];

    private JRadioButton radioButtons[];

    /**
     * Constructor
     *
     * @param preferenceKey
     *            the key under which this preference setting will be stored
     * @param optionValues
     *            array of PreferenceOptionValue objects that will be shown as
     *            radio buttons.
     */
    protected RadioButtonOption(String preferenceKey, PreferenceOptionValue optionValues[]) {
        // No label or tooltip keys, so there is no group label; each button gets its own text from
        // its textKey.
        super(preferenceKey, null, null);
        this.optionValues = optionValues;

        // The ButtonGroup allows at most one selected button. radioButtons[i] is paired with
        // optionValues[i], and the lookups below rely on that.
        final ButtonGroup bg = new ButtonGroup();
        radioButtons = new JRadioButton[optionValues.length];

        for (int i = 0; i < optionValues.length; i++) {
            radioButtons[i] = new LocalizedRadioButton(strings, optionValues[i].textKey);
            bg.add(radioButtons[i]);
        }
    }

    @Override
    public JComponent getComponent() {
        // A new Box is built on each call, and the buttons move into it. Because there is no
        // single lasting container, setEnabled below works on the buttons directly.
        final Box subpanel = new Box(BoxLayout.Y_AXIS);

        for (int i = 0; i < radioButtons.length; i++) {
            subpanel.add(radioButtons[i]);
        }

        return subpanel;
    }

    /**
     * This call has a side effect. When nothing is selected it selects the first entry flagged as
     * default, which can happen even from isDirty. It returns null only when nothing is selected
     * and no entry is flagged.
     */
    private Object getSelectedValue() {
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i].isSelected()) {
                return optionValues[i].value;
            }
        }
        for (int i = 0; i < optionValues.length; i++) {
            if (optionValues[i].defaultValue) {
                radioButtons[i].setSelected(true);
                return optionValues[i].value;
            }
        }
        return null;
    }

    public void setSelectedValue(Object value) {
        for (int i = 0; i < optionValues.length; i++) {
            if (ObjectUtils.equals(value, optionValues[i].value)) {
                radioButtons[i].setSelected(true);
                return;
            }
        }
        // One level of recursion only, since getDefaultValue returns a value taken from
        // optionValues, which then matches.
        setSelectedValue(getDefaultValue());
    }

    /**
     *
     * @return the current value of the stored preference value.
     */
    private String getStoredValue() {
        return PreferenceManager.roaming.getString(preferenceKey, null);
    }

    /**
     *
     * @param storedValue
     * @return true iff the set was successful.
     */
    private boolean setStoredValue(Object storedValue) {
        // Option values must be Strings, or the cast throws.
        return PreferenceManager.roaming.setString(preferenceKey, (String) storedValue);
    }

    /**
     *
     * @return the default value.
     */
    private Object getDefaultValue() {
        for (int i = 0; i < optionValues.length; i++) {
            if (optionValues[i].defaultValue) {
                return optionValues[i].value;
            }
        }
        // With no flagged entry the first entry is the default; an empty array throws here.
        return optionValues[0].value;
    }

    @Override
    protected void initializeText() {
        // nothing to do
    }

    @Override
    public boolean isDirty() {
        // A null stored value counts as equal to a null selection.
        return !ObjectUtils.equals(getStoredValue(), getSelectedValue());
    }

    @Override
    public void load() {
        setSelectedValue(getStoredValue());
    }

    @Override
    public boolean save() {
        setStoredValue(getSelectedValue());
        return false;
    }

    @Override
    public void setEnabled(boolean b) {
        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setEnabled(b);
        }

    }
}
