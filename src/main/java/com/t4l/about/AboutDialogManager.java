package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

/**
 * This class provides the About Dialog Manager. It installs a platform About
 * handler where one is available and otherwise supplies a menu item that
 * shows the About dialog.
 *
 **/
public class AboutDialogManager
{
	/**
	 * This is set by the first Mac call. Every later Mac call returns null without building
	 * another handler.
	 */
	private static boolean calledBefore = false;

	/**
	 * @param strings is the "default" strings.
	 * @return the About menu item, or null if a platform About handler was
	 *         installed or one was already created on the Mac.
	 */
	public static LocalizedMenuItem createAboutMenuItem(
	        JFrame host,
	        URL imgSource,
	        TrialPeriodRegistrar registrar,
	        Strings strings,
	        String menuItemNameKey,
	        String dialogNameKey,
	        LocalizedString text )
	{

		// On the Mac, the given host is replaced by a new JFrame that is not made visible here,
		// and the dialog is owned by that frame.
		if ( OSTricks.usingMac )
		{
			if ( calledBefore )
			{
				return null;
			}
			else
			{
				host = new JFrame();
				calledBefore = true;
			}
		}

		AboutDialogHandler dialogHandler =
		        new SimpleAboutDialogHandler(
		                host,
		                imgSource,
		                registrar,
		                strings,
		                dialogNameKey,
		                text );
		FrameAboutHandler frameAbout =
		        new FrameAboutHandler( host, dialogHandler, true );
		Action aboutAction = addAboutDialogHandler( frameAbout, menuItemNameKey );
		if ( aboutAction == null )
		{
			return null;
		}
		else
		{
			// A null strings is replaced only for the menu item. The dialog handler above received
			// the value as passed.
			if ( strings == null )
			{
				strings = Strings.getDefaultStrings();
			}
			return new LocalizedMenuItem( aboutAction, strings, menuItemNameKey );
		}
	}

	/**
	 * Tries a Mac141AboutHandler, then a Mac131AboutHandler. If either can be
	 * created, no action is needed and null is returned; otherwise an action
	 * that requests the About dialog is returned, named by nameKey.
	 */
	private static Action addAboutDialogHandler(
	        final AboutDialogHandler dialog,
	        String nameKey )
	{
		// Mac141AboutHandler is tried before Mac131AboutHandler. Any Throwable from one falls
		// through to the next. If either constructor succeeds, that counts as the platform handler
		// being installed, so no menu action is made.
		try
		{
			Mac141AboutHandler mac141about = new Mac141AboutHandler( dialog );
			return null;
		}
		catch ( Throwable ignore )
		{
			//who cares what that error was ... on to the next about druid
		}
		try
		{
			Mac131AboutHandler mac131about = new Mac131AboutHandler( dialog );
			return null;
		}
		catch ( Throwable ignore )
		{
			//who cares what that error was ... on to the next about druid
		}

		Action aboutAction = new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				dialog.aboutDialogRequested();
			}
		};
		// NAME holds the key, not localized text. LocalizedMenuItem is given the same key.
		aboutAction.putValue( Action.NAME, nameKey );
		return aboutAction;
	}

}
