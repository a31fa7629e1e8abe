/*
 * Pairs a transition's name key with its option list, building each TransitionOption from the same
 * Strings. getName returns the raw key and getLocalizedName the translated text.
 */
package com.t4l.transition;

import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

public class Transition extends LocalizedString.Basic {
    TransitionOption[] options;

    public Transition(Strings strings, String nameKey, String[] optionNames) {
        super(strings, nameKey);
        createOptions(optionNames);
    }

    public TransitionOption[] getOptions() {
        return options;
    }

    public String getName() {
        return getKey();
    }

    public String getLocalizedName() {
        return getLocalizedText();
    }

    private void createOptions(String[] optionNameKeys) {
        // A null key array yields an empty options array, so in that case getOptions returns an
        // empty array rather than null.
        if (optionNameKeys != null) {
            options = new TransitionOption[optionNameKeys.length];
            for (int i = 0; i < optionNameKeys.length; i++) {
                options[i] = new TransitionOption(strings, optionNameKeys[i]);
            }
        } else {
            options = new TransitionOption[0];
        }
    }

}
