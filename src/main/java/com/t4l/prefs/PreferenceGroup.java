/*
 * Names one section of the preferences dialog by a string key, whose translated text comes from a
 * LocalizedString.Basic and is refreshed in place by updateLocale. getName returns the key, which
 * is the same in every language and serves as the dialog's card name. getLocalizedName returns the
 * text used for display and sorting. Equality and hashing rely only on localizedName, so groups
 * can serve as Hashtable keys in the dialog.
 */
package com.t4l.prefs;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 
 * This class is needed to create the root nodes which appear to the left in the <code><A HREF="PreferenceDialog.html">PreferenceDialog</A></code>.
 * 
 * Each <code><A HREF="Preference.html">Preference</A></code> must have one of these associated with it.
 * 
 * @see PreferenceManager
 * @see PreferenceDialog
 * 
 */
public class PreferenceGroup implements Localizable
{
	/**
	 * These shared groups all read from the default Strings. PreferenceDialog places GENERAL_GROUP
	 * first and RESET_GROUP last.
	 */
	public static final PreferenceGroup GENERAL_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "general.group");
	public static final PreferenceGroup DISPLAY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "display.group");
	public static final PreferenceGroup LIBRARY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "library.group");
	public static final PreferenceGroup FILECHOOSER_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "filechooser.group");
	public static final PreferenceGroup SPELLCHECK_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "spellcheck.group");
	public static final PreferenceGroup TEXT_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "text.group");
	public static final PreferenceGroup LANGUAGE_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "language.group");
	public static final PreferenceGroup ACCESSIBILITY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "accessibility.group");
	public static final PreferenceGroup PROXY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "proxy.group");
	public static PreferenceGroup RESET_GROUP = new PreferenceGroup(Strings.getDefaultStrings(), "reset.group");

	LocalizedString.Basic localizedName;

	public PreferenceGroup(Strings strings, String key)
	{
		localizedName = new LocalizedString.Basic(strings, key);
	}

	public void updateLocale(Locale l){
		localizedName.updateLocale(l);
	}
	
	public String getLocalizedName() {
		return localizedName.getLocalizedText();
	}
	
	public LocalizedString getLocalizedNameObject(){
		return localizedName;
	}

	public String getName(){
		return localizedName.getKey();
	}

	public int hashCode()
	{
		return new HashCodeBuilder().append(localizedName).toHashCode();
	}

	public boolean equals(Object rhs)
	{
		// The same instance is equal at once, and anything that is not a PreferenceGroup is never
		// equal. Otherwise the result comes from the localizedName objects' own equals.
		if(rhs == this)
			return true;

		if(!(rhs instanceof PreferenceGroup))
			return false;

		return new EqualsBuilder().append(localizedName, ((PreferenceGroup)rhs).localizedName).isEquals();
	}

}
