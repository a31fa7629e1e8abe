package com.t4l.transition;

import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

public class TransitionOption extends LocalizedString.Basic
{
	public TransitionOption(Strings strings, String optionNameKey)
	{
		super(strings, optionNameKey);
	}


	/**
	 * Returns whether or not this object is equal to the given object.
	 * This method ensures that the given object is a TransitionOption object
	 * and then compares the given object's key with this object's key to see
	 * if they're both equal.
	 */
	public boolean equals(Object obj)
	{
		// A null argument fails this instanceof test and returns false.
		if(!(obj instanceof TransitionOption))
		{
			return false;
		}

		TransitionOption k = (TransitionOption) obj;
		if(k == this)
		{
			return true;
		}

		// Equality depends only on the key, so two options with the same key but different
		// localized text are equal.
		return k.key.equals(key);
	}


	/**
	 * Returns the name of this transition option.
	 */
	public String getName()
	{
		// The name is the untranslated key, which is what lookups by option name compare against.
		return getKey();
	}


	/**
	 * Returns the localized name of this transition option.
	 */
	public String getLocalizedName()
	{
		return getLocalizedText();
	}
}
