package com.t4l.prefs;

import com.t4l.OSTricks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hands the Preferences item of the Mac OS Runtime for Java (MRJ), the interface of the Mac's
 * Java 1.3.1, to the preference handlers. The MRJ classes are reached by reflection, because
 * other systems don't have them; the constructor throws when they are missing.
 */
public class Mac131PrefsHandler implements InvocationHandler
{
	/**
	 * MRJ keeps a single preferences handler, so it is registered once and asks
	 * PreferencesInstantiator for the handler of the foremost window.
	 */
	private static Object registered = null;

	final PreferenceHandler handler;

	public Mac131PrefsHandler(PreferenceHandler handler) throws Exception
	{
		if (!OSTricks.usingMac)
			throw new UnsupportedOperationException("MRJ is only available on a Mac.");
		this.handler = handler;
		Class utils = Class.forName("com.apple.mrj.MRJApplicationUtils");
		Class prefsHandlerType = Class.forName("com.apple.mrj.MRJPrefsHandler");
		synchronized (Mac131PrefsHandler.class)
		{
			if (registered == null)
			{
				Object prefsHandler = Proxy.newProxyInstance(prefsHandlerType.getClassLoader(),
						new Class[] { prefsHandlerType }, this);
				Method register = utils.getMethod("registerPrefsHandler", new Class[] { prefsHandlerType });
				register.invoke(null, new Object[] { prefsHandler });
				registered = prefsHandler;
			}
		}
		PreferencesInstantiator.addPreferenceHandler(handler);
	}

	/**
	 * Receives MRJPrefsHandler.handlePrefs().
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		if (method.getName().equals("handlePrefs"))
		{
			PreferencesInstantiator.showPreferencesWindow();
			return null;
		}
		if (method.getName().equals("equals"))
			return Boolean.valueOf(proxy == args[0]);
		if (method.getName().equals("hashCode"))
			return Integer.valueOf(System.identityHashCode(proxy));
		if (method.getName().equals("toString"))
			return "Mac131PrefsHandler";
		return null;
	}
}
