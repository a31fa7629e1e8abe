package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.lang.ObjectUtils;

/**
 * A PreferenceOption that consists of a JComboBox and a label.
 */
public class ComboBoxOption extends PreferenceOption {

    JComboBox<Object> box;

    JLabel label;

    private PreferenceOptionValue optionValues[];

    /**
     * -1 means neither load nor save has run yet; until then isDirty always reports true.
     */
    int initialSelectedIndex = -1;

    int defaultIndex;

    /**
     * Constructor
     *
     * @param preferenceKey
     *            the key under which this preference setting will be stored
     * @param labelKey
     *            the non-localized string that corresponds to the preference
     *            label. This string will be localized to the current
     *            application locale.
     * @param tooltipKey
     *            the non-localized string that corresponds to the preference
     *            tooltip. This string will be localized to the current
     *            application locale.
     * @param optionValues
     *            array of PreferenceOptionValue objects that will be shown in
     *            the ComboBox.
     * @param defaultIndex
     *            the index that the combo will default to when none is appropriate.
     */
    public ComboBoxOption(String preferenceKey, String labelKey, String tooltipKey,
            PreferenceOptionValue optionValues[], int defaultIndex) {
        super(preferenceKey, labelKey, tooltipKey);
        box = new JComboBox<Object>();
        label = new JLabel();
        this.optionValues = optionValues;
        this.defaultIndex = defaultIndex;

        initializeText();
    }

    @Override
    protected void initializeText() {
        label.setText(strings.get(this.preferenceLabelKey));

        // Clears old items so that a second call, such as after a locale change, does not append
        // duplicates. Item i must stay paired with optionValues[i], because getSelectedValue
        // indexes the array by the box's index.
        int selectedIndex = box.getSelectedIndex();
        box.removeAllItems();
        box.setToolTipText(strings.get(preferenceTooltipKey));

        for (int i = 0; i < optionValues.length; i++) {
            box.addItem(strings.get(optionValues[i].textKey));
        } // for
        if (selectedIndex != -1) {
            box.setSelectedIndex(selectedIndex);
        }
        box.revalidate();
    }

    @Override
    public JComponent getComponent() {
        // A new Box is built on each call. Swing gives a component only one parent, so a second
        // call moves label and box out of the earlier panel.
        Box subpanel = new Box(BoxLayout.X_AXIS);
        subpanel.add(label);
        subpanel.add(Box.createHorizontalStrut(6));
        subpanel.add(box);

        return subpanel;
    }

    @Override
    public boolean isDirty() {
        // Dirty is measured against the index at the last load or save, not against the stored
        // value.
        if (initialSelectedIndex != -1 && initialSelectedIndex == box.getSelectedIndex()) {
            return false;
        }
        return true;
    }

    public int getSelectedIndex() {
        return box.getSelectedIndex();
    }

    public Object getSelectedValue() {
        // Requires a selection; with none the index is -1 and the array lookup throws.
        return optionValues[box.getSelectedIndex()].value;
    }

    public void setSelectedIndex(int index) {
        box.setSelectedIndex(index);
    }

    public void setSelectedValue(Object value) {
        // ObjectUtils.equals lets a null value match a null entry. A value matching no entry
        // selects defaultIndex.
        for (int i = 0; i < optionValues.length; i++) {
            if (ObjectUtils.equals(value, optionValues[i].value)) {
                setSelectedIndex(i);
                return;
            }
        }
        setSelectedIndex(defaultIndex);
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

    @Override
    public void load() {
        setSelectedValue(getStoredValue());
        // Snapshot taken after the selection is applied, so isDirty is false right after load.
        initialSelectedIndex = box.getSelectedIndex();
    }

    @Override
    public boolean save() {
        // The snapshot makes isDirty false until the selection changes again.
        initialSelectedIndex = box.getSelectedIndex();
        return setStoredValue(getSelectedValue());
    }

}
