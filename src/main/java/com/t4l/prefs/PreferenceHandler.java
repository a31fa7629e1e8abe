package com.t4l.prefs;

/**
 * Shows the preferences when the user asks for them, from the Mac application
 * menu or from the Preferences menu item that
 * <code>PreferenceManager.addPreferenceHandler</code> returns.
 *
 * @see PreferenceManager#addPreferenceHandler(PreferenceHandler)
 */
public interface PreferenceHandler
{
	/**
	 * Called when the user asks for the preferences.
	 */
	public void preferencesRequested();
}
