package com.t4l.prefs.options;

import com.t4l.util.Strings;

import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One setting shown in a <code>BasicPreference</code> panel: a component that is loaded from and
 * saved to the preference stored under preferenceKey. Its label and tooltip come from
 * preferenceLabelKey and preferenceTooltipKey, localized through strings.
 */
public abstract class PreferenceOption {

    protected static Strings strings = Strings.getDefaultStrings();

    /** The key under which this setting is stored. */
    protected String preferenceKey;

    /** The message key of the label; may be null. */
    protected String preferenceLabelKey;

    /** The message key of the tooltip; may be null. */
    protected String preferenceTooltipKey;

    private Vector changeListeners = new Vector();

    /**
     * Subclasses call initializeText themselves, once their own fields are set.
     */
    protected PreferenceOption(String preferenceKey, String labelKey, String tooltipKey) {
        this.preferenceKey = preferenceKey;
        this.preferenceLabelKey = labelKey;
        this.preferenceTooltipKey = tooltipKey;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    /**
     * Sets the localized texts of the component.
     */
    protected abstract void initializeText();

    /**
     * Returns the component shown in the preference panel.
     */
    public abstract JComponent getComponent();

    /**
     * Returns true iff the component differs from the stored value.
     */
    public abstract boolean isDirty();

    /**
     * Shows the stored value in the component.
     */
    public abstract void load();

    /**
     * Stores the value shown in the component.
     * @return true iff the value was stored.
     */
    public abstract boolean save();

    public void setEnabled(boolean b) {
        getComponent().setEnabled(b);
    }

    /**
     * Sets the locale of the shared strings and relabels the component.
     */
    public void updatePreferenceLocale(Locale l) {
        strings.setLocale(l);
        initializeText();
    }

    public void addChangeListener(ChangeListener l) {
        if (!changeListeners.contains(l)) {
            changeListeners.add(l);
        }
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(l);
    }

    protected void fireChangeListeners(ChangeEvent e) {
        for (int i = 0; i < changeListeners.size(); i++) {
            ((ChangeListener) changeListeners.get(i)).stateChanged(e);
        }
    }
}
