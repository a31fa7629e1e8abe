/*
 * JButton that keeps its text and tooltip as LocalizedString objects, so updateLocale can
 * translate both again. A Basic text also brings a tooltip taken from the key plus "Tip" when the
 * table has one, so key "save" looks up "saveTip".
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class LocalizedButton extends JButton implements Localizable {

    LocalizedString localizedString;
    LocalizedString localizedTooltip;
    
    public LocalizedButton(Strings strings, String key) {
    	this(new LocalizedString.Basic(strings, key), null);
    }
    
    public LocalizedButton(LocalizedString localizedString, Icon icon) {
    	// A null LocalizedString gives a button with no text, as the icon-only constructor uses.
    	super(localizedString == null ? null : 
    		localizedString.getLocalizedText(), icon);
    	this.localizedString = localizedString;
    	if (localizedString instanceof LocalizedString.Basic) {
    		LocalizedString.Basic basic = (LocalizedString.Basic) localizedString;
    		if (basic.getStrings().get(basic.getKey() + "Tip") != null) {
    			setToolTipText(basic.getStrings(), basic.getKey() + "Tip");
    		}
    	}
    }
    
    public LocalizedButton(LocalizedString localizedString) {
    	this(localizedString, null);
    }
    
    public LocalizedButton(Icon icon) {
    	this(null, icon);
    }
    
    /**
     * The Action and no-argument constructors store no LocalizedString, so updateLocale leaves the
     * text alone until setText(LocalizedString) is called.
     */
    public LocalizedButton(Action action) {
    	super(action);
    }
    
    public LocalizedButton() {
    }
    
    public void setToolTipText(LocalizedString tooltip) {
    	this.localizedTooltip = tooltip;
    	if (tooltip != null)
    		super.setToolTipText(tooltip.getLocalizedText());
    }
    
    public LocalizedString getToolTipLocalizedText() {
    	return localizedTooltip;
    }
    
    public void setToolTipText(Strings strings, String key) {
    	setToolTipText(new LocalizedString.Basic(strings, key));
    }
    
    /**
     * Passing null clears the stored string but leaves the text already shown.
     */
    public void setText(LocalizedString newText) {
    	this.localizedString = newText;
    	if (newText != null)
    		super.setText(newText.getLocalizedText());
    }
    
    public void setText(Strings strings, String key) {
    	setText(new LocalizedString.Basic(strings, key));
    }
    
    public void updateLocale(Locale l) {
    	if (localizedString != null) {
    		localizedString.updateLocale(l);
    		// This passes a plain String to the inherited overload, so the stored LocalizedString
    		// is not replaced.
    		setText(localizedString.getLocalizedText());
    	}
    	if (localizedTooltip != null) {
    		localizedTooltip.updateLocale(l);
    		setToolTipText(localizedTooltip.getLocalizedText());
    	}
    }
}
