/*
 * FloatSlider whose tooltip is read from the default Strings table by tooltipKey. Each constructor
 * stores the key and then calls updateLocale.
 */
package com.t4l.i18n;

import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.util.Locale;

public class LocalizedFloatSlider extends FloatSlider 
        implements Localizable {
    
    String tooltipKey;
    
    /**
     * Constructors from FloatSlider:
     */ 
    public LocalizedFloatSlider(String tooltipKey) {
        super();
        this.tooltipKey = tooltipKey;
        updateLocale(Strings.getDefaultStrings().getLocale());
    }

    public LocalizedFloatSlider(float min, float max, String tooltipKey) {
        super(min, max);
        this.tooltipKey = tooltipKey;
        updateLocale(Strings.getDefaultStrings().getLocale());        
    }
    
    public LocalizedFloatSlider(int orientation, float min, float max,
            float value, int range, String tooltipKey) {
        super(orientation, min, max, value, range);
        this.tooltipKey = tooltipKey;
        updateLocale(Strings.getDefaultStrings().getLocale());        
    }

    public LocalizedFloatSlider(int orientation, float min, float max,
            float value, String tooltipKey) {
        super(orientation, min, max, value);
        this.tooltipKey = tooltipKey;
        updateLocale(Strings.getDefaultStrings().getLocale());        
    }

    public void updateLocale(Locale l) {
        // l is not used; the text comes from the default table, which Localization.updateAll
        // switches before it walks the components.
        setToolTipText(Strings.getDefaultStrings().getString(tooltipKey));
    }
}
