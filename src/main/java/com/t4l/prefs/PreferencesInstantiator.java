package com.t4l.prefs;

import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Shows the preferences window of the window the user is working in. Every PreferenceHandler
 * given to PreferenceManager.addPreferenceHandler is recorded here, and a request from a
 * Preferences menu item or the Mac application menu goes to the handler of the active window,
 * or else of the foremost window, or else to the handler recorded last.
 */
public class PreferencesInstantiator
{
	/**
	 * WeakReferences to the handlers, oldest first, so a closed window can still be collected.
	 */
	private static Vector handlers = new Vector();

	public static synchronized void addPreferenceHandler(PreferenceHandler p)
	{
		if (p == null)
		{
			return;
		}

		for (int i = handlers.size() - 1; i >= 0; i--)
		{
			Object h = ((WeakReference) handlers.get(i)).get();
			if (h == null || h == p)
			{
				handlers.remove(i);
			}
		}

		handlers.add(new WeakReference(p));
	}

	/**
	 * Returns the window that a handler shows its preferences for, or null when it names none.
	 */
	static Window getWindow(PreferenceHandler p)
	{
		if (p instanceof FramePreferenceHandler)
		{
			return ((FramePreferenceHandler) p).getFrame();
		}

		if (p instanceof Window)
		{
			return (Window) p;
		}

		if (p instanceof Component)
		{
			return SwingUtilities.getWindowAncestor((Component) p);
		}

		return null;
	}

	/**
	 * Returns the handler for the given window, the live handler recorded last when the window
	 * is null or has no handler, or null when no handler is recorded.
	 */
	static synchronized PreferenceHandler getPreferenceHandler(Window w)
	{
		PreferenceHandler last = null;

		for (int i = handlers.size() - 1; i >= 0; i--)
		{
			PreferenceHandler p = (PreferenceHandler) ((WeakReference) handlers.get(i)).get();
			if (p == null)
			{
				handlers.remove(i);
				continue;
			}

			if (w != null && getWindow(p) == w)
			{
				return p;
			}

			if (last == null)
			{
				last = p;
			}
		}

		return last;
	}

	/**
	 * Asks the chosen handler for its preferences on the event thread. Does nothing when no
	 * handler is recorded.
	 */
	public static void showPreferencesWindow()
	{
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

		// A dialog or popup window counts as the frame that owns it.
		while (w != null && getPreferenceHandlerFor(w) == null && w.getOwner() != null)
		{
			w = w.getOwner();
		}

		if (w == null || getPreferenceHandlerFor(w) == null)
		{
			w = WindowManager.getForemost();
		}

		final PreferenceHandler p = getPreferenceHandler(w);
		if (p == null)
		{
			return;
		}

		if (SwingUtilities.isEventDispatchThread())
		{
			p.preferencesRequested();
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					p.preferencesRequested();
				}
			});
		}
	}

	/**
	 * Returns the handler recorded for exactly this window, or null.
	 */
	private static PreferenceHandler getPreferenceHandlerFor(Window w)
	{
		PreferenceHandler p = getPreferenceHandler(w);
		if (p != null && getWindow(p) == w)
		{
			return p;
		}

		return null;
	}
}
