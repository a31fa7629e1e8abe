/*
 * JLabel that shows a LocalizedString and refreshes it in updateLocale. The suffix constructor
 * builds a Complex string of the translated key followed by fixed text, such as a trailing colon.
 * Constructors that take a LocalizedString need it to be non-null, while the icon-only and
 * no-argument forms store none, so updateLocale does nothing for them.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;

public class LocalizedLabel extends JLabel implements Localizable {

    LocalizedString localizedText;
    String suffix;
    
	public LocalizedLabel() {
		super();
	}
	
	public LocalizedLabel(Icon icon) {
		super(icon);
	}

    /**
     * Constructor for arbitrary String table.
     */
    public LocalizedLabel(Strings strings, String key) {
        this(new LocalizedString.Basic(strings, key));
    }
    
    public LocalizedLabel(String key) {
    	this(Strings.getDefaultStrings(), key);
    }
    
    public LocalizedLabel(Strings strings, String key, String suffix) {
        this(new LocalizedString.Complex().append(strings, key).append(suffix));
    }

    public LocalizedLabel(Strings strings, String key, int horizontalAlignment) {
        this(new LocalizedString.Basic(strings, key), null, horizontalAlignment);
    }

    public LocalizedLabel(Strings strings, String key, 
            Icon icon, int horizontalAlignment) {
        this(new LocalizedString.Basic(strings, key), icon, horizontalAlignment);
    }

    
    public LocalizedLabel(LocalizedString localizedText) {
        super(localizedText.getLocalizedText());
        this.localizedText = localizedText;
    }

    public LocalizedLabel(LocalizedString localizedText, 
    		Icon icon, int horizontalAlignment) {
        super(localizedText.getLocalizedText(), icon, horizontalAlignment);
        this.localizedText = localizedText;
    }
    
    public String getTextKey() {
        // Only a Basic string has a single key; Complex and other strings give null.
        if (localizedText instanceof LocalizedString.Basic)
            return ((LocalizedString.Basic) localizedText).getKey();
        else
            return null;
    }
    
    public void updateLocale(Locale l) {
        if (localizedText == null)
            return;

        localizedText.updateLocale(l);
        setText(localizedText.getLocalizedText());
    }
}
