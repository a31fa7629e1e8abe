/*
 * Keeps the slider's tooltip as a LocalizedString so that updateLocale can resolve it again and
 * redisplay it. The Swing tooltip itself always holds plain text taken from that object.
 */
package com.t4l.i18n;

import com.t4l.swing.BetterSlider;
import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.BoundedRangeModel;

/**
 * Extend sliders to handle internationalization.
 *
 */
public class LocalizedSlider extends BetterSlider implements Localizable
{
    /**
     * Source of the tooltip text. When it is null, updateLocale leaves the tooltip unchanged.
     */
    LocalizedString localizedTooltip;

    public LocalizedSlider(){super();}
    public LocalizedSlider(BoundedRangeModel brm)	{super(brm);}
    public LocalizedSlider(int orientation) 		{super(orientation);}
    public LocalizedSlider(int min, int max) 		{super(min, max);}
    public LocalizedSlider(int min, int max, int value) 	{super(min, max, value);}
    public LocalizedSlider(int orientation, int min, int max, int value) {super(orientation, min, max, value);}

    public void setToolTipText(LocalizedString newtext){
        localizedTooltip = newtext;
        if (newtext != null) super.setToolTipText(newtext.getLocalizedText());
    }
    public LocalizedString getToolTipLocalizedText() {return localizedTooltip;}
    /**
     * Wraps the key in a Basic, so the tip shows the key itself when strings is null or has no
     * entry for it.
     */
    public void setToolTipText(Strings strings, String key)
    {
        setToolTipText(new LocalizedString.Basic(strings, key));
    }

    public void updateLocale(Locale l)
    {
        if (localizedTooltip != null)
        {
            // Passing a String selects the inherited overload, so localizedTooltip is kept for the
            // next locale change.
            localizedTooltip.updateLocale(l);
            setToolTipText(localizedTooltip.getLocalizedText());
        }
    }
}
