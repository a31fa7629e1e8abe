package com.t4l.prefs;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.OSTricks;

/**
 * Hands the Preferences item of the Mac application menu to the preference handlers, through
 * the Apple Java extensions (Java 1.4.1 and later). The constructor throws when those
 * extensions are not available, so PreferenceManager can fall back to another handler.
 */
public class Mac141PrefsHandler extends ApplicationAdapter
{
	/**
	 * The menu is shared by every window, so one listener serves all handlers: it asks
	 * PreferencesInstantiator, which picks the handler of the foremost window.
	 */
	private static Mac141PrefsHandler installed = null;

	final PreferenceHandler handler;

	public Mac141PrefsHandler(PreferenceHandler handler)
	{
		if (!OSTricks.usingMac)
			throw new UnsupportedOperationException("The Mac application menu is only available on a Mac.");
		this.handler = handler;
		Application application = Application.getApplication();
		application.setEnabledPreferencesMenu(true);
		synchronized (Mac141PrefsHandler.class)
		{
			if (installed == null)
			{
				application.addApplicationListener(this);
				installed = this;
			}
		}
		PreferencesInstantiator.addPreferenceHandler(handler);
	}

	public void handlePreferences(ApplicationEvent e)
	{
		PreferencesInstantiator.showPreferencesWindow();
		e.setHandled(true);
	}
}
